package com.st.edition;

import com.st.AppHarness;
import com.st.api.Programmer;
import com.st.controllers.EditionController;
import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class EditionTest extends AppHarness {
    static final Programmer PRG = Programmer.getInstance();
    static final File DIR = new File(TARGET, "j12");

    static EditionWindow ew() {
        return EditionWindow.getInstance();
    }

    static EditionController ec() {
        return ew().editControl;
    }

    static Grid32 grid() {
        return ec().getGrid();
    }

    static void later(Runnable r) {
        Platform.runLater(r);
    }

    /** Writes bytes to the device (through the library, as the memory editor does) */
    static void poke(int addr, int... b) {
        Memory m = new Memory(b.length);
        for (int i = 0; i < b.length; i++)
            m.setByte(i, (byte) b[i]);
        assertEquals(0, PRG.SectorEdit(addr, m, b.length));
    }

    /** Device bytes read back through the library */
    static byte[] peek(int addr, int n) {
        PointerByReference p = new PointerByReference();
        assertEquals(0, PRG.ReadMemory(addr, p, n));
        return p.getValue().getByteArray(0, n);
    }

    static DialogPane dialog() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane p)
                return p;
        return null;
    }

    /** Waits for an alert, presses the button whose text starts with button (null: the first) and returns its text */
    static String alert(String button) throws Exception {
        waitUntil("an alert", () -> dialog() != null);
        return fx(() -> {
            DialogPane p = dialog();
            String text = p.getContentText() == null || p.getContentText().isEmpty() ? p.getHeaderText() : p.getContentText();
            for (ButtonType t : p.getButtonTypes()) {
                Button b = (Button) p.lookupButton(t);
                if (button == null || b.getText().startsWith(button)) {
                    b.fire();
                    break;
                }
            }
            return text;
        });
    }

    static String sh(String cmd) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out.trim();
    }

    /** Opens a native file/folder chooser with opener and picks path in it as the user types it */
    static void choose(Runnable opener, File path) throws Exception {
        String before = sh("xdotool search --onlyvisible --name ''"), id = "";
        later(opener);
        for (int i = 0; i < 100 && id.isEmpty(); i++) {
            Thread.sleep(100);
            for (String w : sh("xdotool search --onlyvisible --name ''").split("\\s+"))
                if (!before.contains(w))
                    id = w;
        }
        assertFalse(id.isEmpty(), "no file chooser");
        sh("xdotool windowfocus --sync " + id + "; sleep 0.3; xdotool key ctrl+l; sleep 0.3; xdotool key ctrl+a; xdotool type --delay 20 '" + path + "'; sleep 0.5; xdotool key Return");
        for (int i = 0; i < 30 && !sh("xdotool search --onlyvisible --name ''").equals(before); i++)
            Thread.sleep(100);
        if (!sh("xdotool search --onlyvisible --name ''").equals(before))
            sh("xdotool key Return");
    }

    /** The rendered cell of a table at row, visible leaf column col */
    static IndexedCell<?> cell(TableView<?> t, int row, int col) throws Exception {
        return fx(() -> {
            t.scrollTo(row);
            t.layout();
            for (Node n : t.lookupAll(".table-cell"))
                if (n instanceof TableCell<?, ?> c && c.getIndex() == row && c.getTableColumn() == t.getVisibleLeafColumn(col))
                    return c;
            throw new AssertionError("no cell " + row + "," + col);
        });
    }

    /** Edits a cell as the user does: start editing, type, Enter */
    static void edit(TableView<?> t, int row, int col, String text) throws Exception {
        IndexedCell<?> c = cell(t, row, col);
        later(() -> {
            c.startEdit();
            TextField f = (TextField) c.getGraphic();
            f.setText(text);
            f.fireEvent(new ActionEvent());
        });
    }

    /** Right-clicks a node and fires the item of its context menu whose text starts with item */
    static void menu(Node n, String item) {
        later(() -> {
            n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1, false, false, false,
                    false, false, false, true, false, false, true, null));
            for (Window w : Window.getWindows().toArray(new Window[0]))
                if (w instanceof ContextMenu m && w.isShowing()) {
                    m.hide();
                    m.getItems().stream().filter(i -> i.getText().startsWith(item)).findFirst().orElseThrow().fire();
                }
        });
    }

    /** Fires the Read ▾ item of the selected tab whose text starts with item */
    static void readMenu(EditionController c, String item) {
        later(() -> c.getRead().getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire());
    }

    /** Reads address/size on the main tab with the Read button and waits for rows */
    static void read(String address, String size) throws Exception {
        fx(() -> {
            ec().addressField.getEditor().setText(address);
            ec().sizeField.setText(size);
            ec().getRead().fire();
            return null;
        });
        waitRead();
    }

    static void waitRead() throws Exception {
        Thread.sleep(200);
        try {
        waitUntil("read done", () -> !ec().getRead().isDisabled() && dialog() == null);
        } catch (Throwable e) { sh("import -window root /tmp/j12e.png"); System.out.println("DBGR " + fx(() -> dialog() == null ? "-" : dialog().getContentText())); Thread.getAllStackTraces().forEach((t, st) -> { if (t.getName().contains("JavaFX Application")) for (StackTraceElement x : st) System.out.println("DBGS " + x); }); throw e; }
    }

    static String rows(Grid32 g) throws Exception {
        return fx(() -> g.data.size() + " " + g.data.get(0).getAddress() + " " + g.data.get(0).getZero());
    }

    static void connectMain(int probe) throws Exception {
        fx(() -> {
            ec().addressField.getEditor().setText("0x08000000");
            ec().sizeField.setText("0x400");
            return null;
        });
        connect(probe);
        fx(() -> {
            main.goToMemoryEditionTab();
            ew().tabs.getSelectionModel().select(ew().mainMemoryTab);
            return null;
        });
        waitRead();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void readsMemoryAtAddressAndSize() throws Exception {
        connectMain(0);
        assertEquals(fx(() -> Long.decode(ec().addressField.getEditor().getText())), Long.decode(fx(() -> grid().data.get(0).getAddress())));
        poke(0x08000010, 0x10, 0x11, 0x12, 0x13, 0x41, 0x42);
        read("0x08000010", "0x20");
        assertEquals("2 0x08000010 13121110", rows(grid()));
        assertEquals("FFFF4241", fx(() -> grid().data.get(0).getFour()));
        assertTrue(fx(() -> grid().data.get(0).getAscii()).startsWith("....AB"));
        read("0x20000000", "0x100");
        assertEquals("16 0x20000000", rows(grid()).substring(0, 13));
        later(() -> {
            ec().addressField.getEditor().setText("0x");
            ec().getRead().fire();
        });
        assertEquals("Invalid address", alert(null));
        address("0x08000000");
        disconnect();
    }

    @Test
    void clampsSizeToFlashEnd() throws Exception {
        connectMain(0); // 1 MB: bank 1 ends at 0x080FFFFF
        later(() -> {
            ec().addressField.getEditor().setText("0x080FFF00");
            ec().sizeField.setText("0x400");
            ec().getRead().fire();
        });
        assertTrue(alert("Apply").startsWith("You have exceeded the maximum size"));
        waitRead();
        assertEquals("0x100", fx(() -> ec().sizeField.getText()));
        assertEquals("16 0x080FFF00", rows(grid()).substring(0, 13));
        later(() -> ec().getRead().fire());
        waitRead();
        connectMain(6); // 256 KB: bank 1 ends at 0x0807FFFF
        later(() -> {
            ec().addressField.getEditor().setText("0x0807FFF0");
            ec().sizeField.setText("0x40");
            ec().getRead().fire();
        });
        alert("Do Not Apply");
        waitRead();
        assertEquals("0x40", fx(() -> ec().sizeField.getText()));
        assertEquals("4 0x0807FFF0", rows(grid()).substring(0, 12));
        connectMain(4); // wireless: user flash ends at the secure start (SFSA 0xF4)
        later(() -> {
            ec().addressField.getEditor().setText("0x080F3000");
            ec().sizeField.setText("0x2000");
            ec().getRead().fire();
        });
        alert("Apply");
        waitRead();
        assertEquals("0x1000", fx(() -> ec().sizeField.getText()));
        disconnect();
    }

    @Test
    void changesDataWidth() throws Exception {
        connectMain(0);
        poke(0x08000000, 0x01, 0x02, 0x03, 0x04);
        read("0x08000000", "0x40");
        fx(() -> {
            ec().dataWidth.getSelectionModel().select(1);
            return null;
        });
        waitRead();
        assertTrue(grid() instanceof Grid16);
        assertEquals(10, fx(() -> grid().getColumns().size()));
        assertEquals("4 0x08000000 0201", rows(grid()));
        fx(() -> {
            ec().dataWidth.getSelectionModel().select(0);
            return null;
        });
        waitRead();
        assertEquals(18, fx(() -> grid().getColumns().size()));
        assertEquals("4 0x08000000 01", rows(grid()));
        fx(() -> {
            ew().changeWidth(2);
            return null;
        });
        waitRead();
        assertEquals("4 0x08000000 04030201", rows(grid()));
        disconnect();
    }

    @Test
    void findsValue() throws Exception {
        connectMain(0);
        poke(0x08000000, 0x78, 0x56, 0x34, 0x12, 0, 0, 0, 0, 0x78, 0x56, 0x34, 0x12);
        read("0x08000000", "0x40");
        later(() -> {
            ec().findField.setText("0x12345678");
            ec().findField.fireEvent(new ActionEvent());
        });
        assertEquals("Pattern : 0x12345678\n2 data matching [from 0x8000000 to 0x8000040]", alert(null));
        assertEquals("-fx-background-color: #bacbac", fx(() -> cell(grid(), 0, 1).getStyle()));
        later(() -> {
            ec().findField.setText("0x1234");
            ec().findField.fireEvent(new ActionEvent());
        });
        assertEquals("Invalid value. Data width = 32-bit !", alert(null));
        later(() -> {
            ec().findField.setText("12345678");
            ec().findField.fireEvent(new ActionEvent());
        });
        assertEquals("Hex value should start with 0x", alert(null));
        later(() -> {
            ec().findField.setText("0xCAFEBABE");
            ec().findField.fireEvent(new ActionEvent());
        });
        assertEquals("No Data Found", alert(null));
        disconnect();
    }

    @Test
    void keepsAddressHistory() throws Exception {
        connectMain(0);
        for (int i = 1; i <= 10; i++) {
            String a = String.format("0x08%02X0000", i);
            address(a);
            assertEquals(a, fx(() -> grid().data.get(0).getAddress()));
        }
        address("0x8000");
        assertEquals(9, EditionController.addresses.size());
        assertEquals("0x080A0000", EditionController.addresses.get(8));
        assertFalse(EditionController.addresses.contains("0x8000"));
        assertEquals(EditionController.addresses, fx(() -> ec().addressField.getItems()));
        disconnect();
    }

    @Test
    void editsCellInHex() throws Exception {
        connectMain(0);
        poke(0x08000000, new int[32]);
        read("0x08000000", "0x20");
        edit(grid(), 1, 2, "AB");
        waitUntil("written", () -> peek(0x08000014, 4)[0] == (byte) 0xAB);
        waitRead();
        assertEquals("000000AB", fx(() -> grid().data.get(1).getFour()));
        changeWidth(0);
        edit(grid(), 0, 16, "7");
        waitUntil("byte written", () -> peek(0x0800000F, 1)[0] == 7);
        changeWidth(1);
        edit(grid(), 0, 2, "BEEF");
        waitUntil("half-word written", () -> peek(0x08000002, 2)[1] == (byte) 0xBE);
        changeWidth(2);
        edit(grid(), 0, 1, "XYZ");
        assertEquals("Invalid value", alert(null));
        edit(grid(), 0, 1, "123456789");
        assertEquals("Invalid value", alert(null));
        disconnect();
    }

    @Test
    void editsRowAsAscii() throws Exception {
        connectMain(0);
        read("0x08000100", "0x20");
        edit(grid(), 1, 5, "Hi\u200B!");
        waitUntil("written", () -> new String(peek(0x08000110, 16)).equals("Hi.!000000000000"));
        waitRead();
        assertEquals("Hi.!000000000000", fx(() -> grid().data.get(1).getAscii()));
        disconnect();
    }

    @Test
    void copiesCutsPastesAndSendsToCalculator() throws Exception {
        connectMain(0);
        poke(0x08000200, 0x44, 0x33, 0x22, 0x11);
        read("0x08000200", "0x20");
        menu(cell(grid(), 0, 1), "Copy");
        waitUntil("copied", () -> "11223344".equals(javafx.scene.input.Clipboard.getSystemClipboard().getString()));
        menu(cell(grid(), 0, 1), "Cut");
        waitUntil("cut", () -> peek(0x08000200, 4)[0] == -1);
        waitRead();
        menu(cell(grid(), 1, 3), "Paste");
        waitUntil("pasted", () -> peek(0x08000218, 4)[0] == 0x44);
        waitRead();
        assertEquals("11223344", fx(() -> grid().data.get(1).getEight()));
        menu(cell(grid(), 1, 3), "Send to Calculator");
        waitUntil("calculator", () -> main.CalculatorController != null && main.CalculatorController.decimalValueField.getText().equals("287454020"));
        assertEquals("0x11223344", fx(() -> main.CalculatorController.hexaValueField.getText()));
        fx(() -> {
            main.CalculatorController.hexaValueField.getScene().getWindow().hide();
            return null;
        });
        disconnect();
    }

    @Test
    void readsAllFlash() throws Exception {
        connectMain(4); // wireless: up to the secure flash start
        readMenu(ec(), "Read all");
        waitRead();
        assertEquals("0xf4000", fx(() -> ec().sizeField.getText()));
        assertTrue(rows(grid()).startsWith(0xF4000 / 16 + " 0x08000000 "));
        connectMain(6);
        readMenu(ec(), "Read all");
        waitRead();
        assertTrue(rows(grid()).startsWith(0x40000 / 16 + " 0x08000000 "));
        disconnect();
    }

    @Test
    void savesDeviceMemoryToFile() throws Exception {
        connectMain(0);
        poke(0x08000300, 1, 2, 3, 4, 5);
        read("0x08000300", "0x10");
        DIR.mkdirs();
        for (String ext : new String[] {"bin", "hex", "srec"}) {
            File f = new File(DIR, "mem." + ext);
            f.delete();
            choose(() -> ec().getRead().getItems().get(0).fire(), f);
            waitUntil("saved " + f, f::exists);
            String t = Files.readString(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(switch (ext) {
                case "bin" -> t.startsWith("\1\2\3\4\5") && t.length() == 16;
                case "hex" -> t.contains(":10030000" + "0102030405");
                default -> t.contains("S315080003000102030405");
            }, t);
        }
        disconnect();
    }

    @Test
    void opensMoreMemoryTabs() throws Exception {
        disconnect();
        MenuButton plus = fx(() -> (MenuButton) field(ew(), "plus"));
        fx(() -> {
            plus.getItems().get(1).fire();
            return null;
        });
        Tab t = fx(() -> ew().tabs.getSelectionModel().getSelectedItem());
        assertEquals("Device memory", t.getText());
        connect(0);
        fx(() -> {
            ew().tabs.getSelectionModel().select(t);
            plus.getItems().get(1).fire();
            return null;
        });
        Tab t2 = fx(() -> ew().tabs.getSelectionModel().getSelectedItem());
        VBox box = (VBox) t2.getContent();
        waitUntil("rows in the new tab", () -> box.lookup(".table-view") instanceof Grid32 g && g.data != null && !g.data.isEmpty());
        fx(() -> ew().tabs.getTabs().removeAll(t, t2));
        disconnect();
    }

    @Test
    void liveUpdateHighlightsChangedBytes() throws Exception {
        connectMain(0);
        poke(0x08000400, new int[8]);
        read("0x08000400", "0x20");
        fx(() -> {
            main.live.setSelected(true);
            return null;
        });
        Thread.sleep(1500);
        poke(0x08000404, 0x5A);
        waitUntil("live read", () -> "0000005A".equals(grid().data.get(0).getFour()));
        Thread.sleep(300);
        assertEquals("-fx-background-color: #ffe0ea", fx(() -> cell(grid(), 0, 2).getStyle()));
        assertNotEquals("-fx-background-color: #ffe0ea", fx(() -> cell(grid(), 0, 1).getStyle()));
        fx(() -> {
            main.live.setSelected(false);
            return null;
        });
        waitRead();
        disconnect();
    }

    /** Types an address in the address box and presses Enter */
    static void address(String a) throws Exception {
        fx(() -> {
            ec().addressField.getEditor().setText(a);
            ec().addressField.fireEvent(new ActionEvent());
            return null;
        });
        waitRead();
    }

    static void changeWidth(int i) throws Exception {
        fx(() -> {
            ec().dataWidth.getSelectionModel().select(i);
            return null;
        });
        waitRead();
    }

    // ---------------------------------------------------------------- files

    static String rec(String head, int sum, int... d) {
        StringBuilder b = new StringBuilder(head);
        for (int x : d) {
            b.append(String.format("%02X", x));
            sum += x;
        }
        return b.append(String.format("%02X%n", head.startsWith(":") ? -sum & 0xFF : ~sum & 0xFF)).toString();
    }

    /** Test files: fw.bin (0x40 bytes), fw.hex (0x08001000: 16 bytes, 0x08002000: 4), fw.srec (0x08003000: 8), parts.tsv */
    static File file(String name) throws Exception {
        DIR.mkdirs();
        File f = new File(DIR, name);
        byte[] bin = new byte[0x40];
        for (int i = 0; i < bin.length; i++)
            bin[i] = (byte) (i * 3);
        Files.write(new File(DIR, "fw.bin").toPath(), bin);
        Files.writeString(new File(DIR, "fw.hex").toPath(), ":020000040800F2\n"
                + rec(":10100000", 0x20, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xAC, 0xAD, 0xAE, 0xAF)
                + rec(":04200000", 0x24, 0xB0, 0xB1, 0xB2, 0xB3) + ":00000001FF\n");
        Files.writeString(new File(DIR, "fw.srec").toPath(), rec("S30D08003000", 0x0D + 0x08 + 0x30, 0xC0, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7));
        Files.writeString(new File(DIR, "parts.tsv").toPath(), "#Opt\tId\tName\tType\tIP\tOffset\tBinary\n"
                + "-\t0x01\tfsbl1-boot\tBinary\tnone\t0x0\ta.bin\nP\t0x03\tssbl-boot\tBinary\tnone\t0x0\tb.bin\n"
                + "P\t0x04\tfsbl1\tBinary\tmmc0\t0x00080000\ta.bin\n");
        Files.write(new File(DIR, "a.bin").toPath(), new byte[100]);
        Files.write(new File(DIR, "b.bin").toPath(), new byte[200]);
        return f;
    }

    static Tab sel() {
        return ew().tabs.getSelectionModel().getSelectedItem();
    }

    static Tab tab() throws Exception {
        return fx(EditionTest::sel);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T in(Tab t, String id) throws Exception {
        return fx(() -> (T) t.getContent().lookup(id));
    }

    static MenuButton plus() throws Exception {
        return fx(() -> (MenuButton) field(ew(), "plus"));
    }

    /** Opens a file in a tab with "+" > Open file and returns the tab */
    static Tab open(String name) throws Exception {
        File f = file(name);
        MenuButton plus = plus();
        choose(() -> plus.getItems().get(0).fire(), f);
        waitUntil("tab " + name, () -> sel().getText().equals(name));
        return tab();
    }

    /** Closes a tab as the user does (tab context menu > Close tab) */
    static void close(Tab t) throws Exception {
        fx(() -> {
            t.getContextMenu().getItems().stream().filter(i -> i.getText().equals("Close tab")).findFirst().orElseThrow().fire();
            return null;
        });
    }

    static void key(Tab t, javafx.scene.input.KeyCode k) {
        later(() -> t.getContent().fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", k,
                false, true, false, false)));
    }

    @Test
    void opensFileIntoTab() throws Exception {
        File hex = file("fw.hex");
        Button b = fx(() -> ew().openFileButton);
        choose(b::fire, hex);
        waitUntil("hex tab", () -> sel().getText().equals("fw.hex"));
        Tab t = tab();
        Grid32 g = in(t, ".table-view");
        assertEquals("2 0x08001000 A3A2A1A0", rows(g));
        assertEquals("0x08002000", fx(() -> g.data.get(1).getAddress()));
        assertEquals("-fx-background-color: #C0D7EF", fx(() -> cell(g, 1, 0).getStyle()), "second segment shaded");
        assertTrue(log().contains("Number of segments: 2"));
        assertEquals("Download", fx(() -> ((SplitMenuButton) in(t, "#read")).getText()));
        close(t);
        Tab s = open("fw.srec");
        assertEquals("1 0x08003000 C3C2C1C0", rows(in(s, ".table-view")));
        key(s, javafx.scene.input.KeyCode.O);
        File bin = file("fw.bin");
        choose(() -> {}, bin);
        waitUntil("bin tab", () -> sel().getText().equals("fw.bin"));
        Tab bt = tab();
        assertEquals("4 0x08000000 06030000", rows(in(bt, ".table-view")));
        fx(() -> {
            bt.getContextMenu().getItems().stream().filter(i -> i.getText().equals("Close other tabs")).findFirst().orElseThrow().fire();
            return null;
        });
        assertEquals(3, fx(() -> ew().tabs.getTabs().size()));
        javafx.scene.input.Dragboard db = com.sun.javafx.scene.input.DragboardHelper.createDragboard(
                com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
        fx(() -> {
            javafx.scene.input.ClipboardContent c = new javafx.scene.input.ClipboardContent();
            c.putFiles(java.util.List.of(hex, new File(DIR, "missing.hex")));
            db.setContent(c);
            ew().tabs.fireEvent(new javafx.scene.input.DragEvent(javafx.scene.input.DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0,
                    javafx.scene.input.TransferMode.COPY, null, null, null));
            return null;
        });
        assertEquals("fw.hex", tab().getText());
        assertTrue(log().contains("missing.hex"));
        assertEquals(4, fx(() -> ew().tabs.getTabs().size()));
        close(tab());
        close(bt);
        fx(() -> { // puts back the "Open file" button tab that opening a file removed
            java.lang.reflect.Method m = EditionWindow.class.getDeclaredMethod("makeOpenFileButton");
            m.setAccessible(true);
            return m.invoke(ew());
        });
    }
}
