/*
 * Stand-in for the external ST-LINK firmware upgrade tool (Drivers/FirmwareUpgrade/STLinkUpgrade.jar beside the
 * program's bin folder, started with the bundled JRE). The simulated probes have no firmware to upgrade: it only
 * says so in a small window (on the console when there is no display).
 */
public class STLinkUpgrade {
    public static void main(String[] args) {
        String text = "ST-LINK firmware upgrade: the simulated probes have no firmware to upgrade";
        System.out.println(text);
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            javax.swing.SwingUtilities.invokeLater(() -> {
                javax.swing.JFrame f = new javax.swing.JFrame("ST-LINK upgrade");
                f.add(new javax.swing.JLabel(text));
                f.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
                f.pack();
                f.setVisible(true);
            });
        }
    }
}
