/*
 * Drives the connection panel the way a user would, against the simulated probes and devices. It
 * checks what the panel shows, what it logs and what the shared Programmer holds afterwards. Small
 * helpers look up the config controller's private controls by field name and read or change them
 * inside fx(...), so the JavaFX thread does every control access and the caller gets the result
 * after it ran. All tests share one running application and one connection, so many start with
 * off() to wait out a pending connect and then disconnect. Several put the combos back to ST-LINK,
 * SWD or default settings before returning, and waits on connects, dialogs and threads go through
 * waitUntil polling.
 */
package com.st.controllers;

import com.st.AppHarness;
import com.st.api.Programmer;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.PointerByReference;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.*;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The connection panel: interfaces, probes, settings, connect/disconnect and the connect result codes */
class ConfigControllerTest extends AppHarness {
    /**
     * The application's own programmer singleton; tests call its native API directly to prepare a
     * device (flash words, option bytes, a lost interface) and to read back what a connect stored
     * in it, such as the J-Link serial or the UART delay.
     */
    static final Programmer P = Programmer.getInstance();

    /**
     * Reads a private field of the config controller through the harness and casts it to the type
     * the caller assigns it to; the cast is unchecked, so a wrong type only fails with
     * ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T f(String name) throws Exception {
        return (T) field(cfg, name);
    }

    /**
     * Takes any Labeled, so both labels and the connect button's text can be read; the read runs
     * on the JavaFX thread.
     */
    static String txt(String label) throws Exception {
        Labeled l = f(label);
        return fx(l::getText);
    }

    static Object val(String combo) throws Exception {
        ComboBox<?> c = f(combo);
        return fx(c::getValue);
    }

    /**
     * Copies the items on the JavaFX thread so the caller holds a snapshot that later panel
     * changes do not alter; List.copyOf throws on a null item.
     */
    static List<?> items(String combo) throws Exception {
        ComboBox<?> c = f(combo);
        return fx(() -> List.copyOf(c.getItems()));
    }

    /** Sets a combo as the user does (its handler runs) */
    @SuppressWarnings("unchecked")
    static void set(String combo, Object value) throws Exception {
        // Typed as ComboBox<Object> so one helper can set String and Integer values alike, such as
        // a port name or 57600 baud.
        ComboBox<Object> c = f(combo);
        fx(() -> {
            c.setValue(value);
            return null;
        });
    }

    /**
     * isVisible reports the node's own flag only, not whether a parent pane is shown.
     */
    static boolean shown(String pane) throws Exception {
        Node n = f(pane);
        return fx(n::isVisible);
    }

    /**
     * fire() flips the check box and raises its action event as a click does, so the panel's
     * handler runs; setSelected would change only the state.
     */
    static void toggle(String checkBox) throws Exception {
        CheckBox c = f(checkBox);
        fx(() -> {
            c.fire();
            return null;
        });
    }

    /**
     * setText raises no action event; the tests count on the panel reading the field when connect
     * is clicked.
     */
    static void text(String field, String value) throws Exception {
        TextField t = f(field);
        fx(() -> {
            t.setText(value);
            return null;
        });
    }

    static Button connection() throws Exception {
        return f("connection");
    }

    /** Connect button clicked, waits until connected and the first memory read is over */
    static void connectNow() throws Exception {
        // The connect button stays disabled while the connection work runs, so ready() marks its
        // end; the log is passed as the failure message to show why a connect did not succeed.
        click("connection");
        ready();
        assertTrue(cfg.isConnected, log());
    }

    /** waits until the connect button can be used again */
    static void ready() throws Exception {
        Button b = connection();
        waitUntil("connect button enabled", () -> !b.isDisable());
    }

    /**
     * Waits first so a disconnect never overlaps a connect still running from the previous step.
     */
    static void off() throws Exception {
        ready();
        disconnect();
    }

    /** ST-LINK with the probe at this index and this port */
    static void stlink(int probe, String port) throws Exception {
        // The probe is picked by index because items read like "serial | board"; the port is set
        // after the probe, since each probe has its own port list (probe 1 lists only JTAG and
        // SWD, probe 0 also the bridge buses).
        off();
        set("targetInterface", "ST-LINK");
        ComboBox<String> sn = f("serialNumber");
        fx(() -> {
            sn.getSelectionModel().select(probe);
            return null;
        });
        set("stlinkPort", port);
    }


    /** Waits for a dialog, presses its button and gives its text */
    static String answer(ButtonType button) throws Exception {
        // The dialog must offer this button type: lookupButton gives null otherwise and fire()
        // throws. The content text is read from the same pane after the press.
        waitUntil("a dialog", () -> dialog() != null);
        return fx(() -> {
            DialogPane p = dialog();
            ((Button) p.lookupButton(button)).fire();
            return p.getContentText();
        });
    }

    /**
     * ReadMemory must return 0; it points p at a 4-byte buffer whose int is read in native byte
     * order, so an erased word reads as -1.
     */
    static int read32(int address) {
        PointerByReference p = new PointerByReference();
        assertEquals(0, P.ReadMemory(address, p, 4));
        return p.getValue().getInt(0);
    }

    /**
     * mark is a log length taken before an action, so the result holds only the text logged since.
     */
    static String sinceMark(int mark) throws Exception {
        return log().substring(mark);
    }

    /**
     * Wraps the checked exception of log() so the check can sit inside a waitUntil condition.
     */
    static boolean logged(int mark, String text) {
        try {
            return log().substring(mark).contains(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A failed connect leaves this colour code in the progress bar's style; CoreToolsTest.result
     * reads the same code as "failed".
     */
    static boolean failedRed() throws Exception {
        return fx(() -> main.progressBar.getStyle().contains("AE0158"));
    }

    /**
     * Walks the ST-LINK settings that depend on the probe: the list holds 11 probes, probe 1
     * offers JTAG and SWD at 4000 kHz, and probe 0 adds SPI, I2C and CAN, lists 24000 first and
     * picks 8000. Each bus shows its own sub-pane, and the I2C speed mode narrows the baud list:
     * Standard gives only 100, Fast gives 100 and 400.
     */
    @Test
    void stlinkProbesPortsAndSettings() throws Exception {
        off();
        set("targetInterface", "ST-LINK");
        assertTrue(shown("stlinkConfig"));
        assertFalse(shown("uartConfig") || shown("jlinkConfig") || shown("usbConfig"));
        click("stlinkRefresh");
        List<?> probes = items("serialNumber");
        assertEquals(11, probes.size());
        assertEquals("0668FF041300000000004937 | SIM-BOARD-413", probes.get(0));
        stlink(1, "SWD");
        assertEquals("V2J45S7", txt("firmwareVersion"));
        assertEquals("3.29 V", txt("targetVoltage"));
        assertEquals(List.of("JTAG", "SWD"), items("stlinkPort"));
        assertEquals(4000, val("frequency"));
        stlink(0, "SWD");
        assertEquals(List.of("JTAG", "SWD", "SPI", "I2C", "CAN"), items("stlinkPort"));
        assertEquals(24000, items("frequency").get(0));
        assertEquals(8000, val("frequency"));
        set("stlinkPort", "I2C");
        assertTrue(shown("i2cConfig"));
        assertFalse(shown("debugConfig"));
        set("speedMode", "Standard");
        assertEquals(List.of(100), items("i2cBaudrate"));
        set("speedMode", "Fast");
        assertEquals(List.of(100, 400), items("i2cBaudrate"));
        set("stlinkPort", "CAN");
        assertTrue(shown("canConfig"));
        assertEquals(125, val("canBaudrate"));
        set("stlinkPort", "SPI");
        assertTrue(shown("spiConfig"));
        set("stlinkPort", "SWD");
        set("mode", "Under reset");
        // Choosing the Under reset mode moves the reset mode to hardware reset; both combos are
        // then put back to Normal and Software reset for the next tests.
        assertEquals("Hardware reset", val("resetMode"));
        set("mode", "Normal");
        set("resetMode", "Software reset");
    }

    /**
     * The interface item is "J-Link / Flasher " with a trailing space and must be set exactly so.
     * UART lists 11 ports; a pulse on RTS enables the delay field holding 200, and Low disables
     * it. Read unprotect and TrustZone regression exclude each other over UART and over DFU:
     * checking one disables the other, unchecking enables it again.
     */
    @Test
    void jlinkUartUsbListsAndSettings() throws Exception {
        off();
        set("targetInterface", "J-Link / Flasher ");
        assertTrue(shown("jlinkConfig"));
        assertFalse(shown("stlinkConfig"));
        assertEquals("600000000", items("serialNumberJlink").get(0), "J-Link probes listed at start-up");
        set("jlinkMode", "Under reset");
        assertEquals("Hardware reset", val("jlinkResetMode"));
        set("jlinkMode", "Normal");
        set("jlinkResetMode", "Software reset");

        set("targetInterface", "UART");
        assertTrue(shown("uartConfig"));
        assertEquals("UART configuration", txt("configTitle"));
        assertEquals(11, items("port").size());
        assertEquals("/dev/ttySIM0", items("port").get(0));
        TextField delay = f("DelayRtsDtr");
        set("RTS", "Positive pulse");
        assertEquals("200", fx(delay::getText));
        assertFalse(delay.isDisable());
        set("RTS", "Low");
        assertTrue(delay.isDisable());
        toggle("readUnprotect");
        assertTrue(((CheckBox) f("tzenRegression")).isDisable());
        toggle("readUnprotect");
        assertFalse(((CheckBox) f("tzenRegression")).isDisable());

        set("targetInterface", "USB");
        assertTrue(shown("usbConfig"));
        assertEquals("USB0", items("usbPort").get(0));
        set("usbPort", "USB2");
        // Picking a DFU port fills in that device's serial number.
        assertEquals("048403359002", txt("usbSN"));
        toggle("dfuTzenRegression");
        assertTrue(((CheckBox) f("dfuReadUnprotect")).isDisable());
        toggle("dfuTzenRegression");
        assertFalse(((CheckBox) f("dfuReadUnprotect")).isDisable());
        set("targetInterface", "ST-LINK");
    }

    /**
     * Probe 1 over SWD reaches a device whose eight identity fields are shown after the connect.
     * The main buttons are enabled except OTP, which the MPU test sees enabled;
     * checkDeviceConnection gives 1 while connected and 0 after the disconnect, when the device ID
     * shows "_" again.
     */
    @Test
    void stlinkConnectShowsTheDeviceAndDisconnectClearsIt() throws Exception {
        stlink(1, "SWD");
        connectNow();
        assertEquals(List.of("STM32U575/585", "MCU", "0x482", "Rev X", "2 MB", "Cortex-M33", "0x92", "SIM-BOARD-482"),
                List.of(txt("deviceName"), txt("deviceType"), txt("deviceId"), txt("revisionId"), txt("flashSize"),
                        txt("cpuType"), txt("bootloaderVersion"), txt("boardRpn")));
        assertEquals("Disconnect", connection().getText());
        for (Button b : List.of(main.prog, main.ob, main.el, main.massErase, main.core, main.swv)) {
            // The button's id is the failure message, naming the one left disabled.
            assertFalse(b.isDisable(), b.getId());
        }
        assertTrue(main.otp.isDisable());
        assertTrue(log().contains("ST-LINK SWD: connected to device ID 0x482"));
        assertEquals(1, P.checkDeviceConnection());
        click("connection");
        waitUntil("disconnected", () -> !cfg.isConnected);
        assertEquals("_", txt("deviceId"));
        assertEquals("Connect", connection().getText());
        assertEquals(0, P.checkDeviceConnection());
    }

    /**
     * Each bridge bus connects in turn and reports device ID 0x484 with no bootloader or revision
     * value, then disconnects before the next bus.
     */
    @Test
    void bridgeBusesReachTheDeviceBehindTheProbe() throws Exception {
        connect(2);
        off(); // the bridge now leads to the device of probe 2
        // The I2C address is typed once before the loop, as the I2C connect needs one; SPI and CAN
        // connect with it left in place.
        text("i2cAddress", "0x38");
        for (String bus : List.of("SPI", "I2C", "CAN")) {
            set("stlinkPort", bus);
            connectNow();
            assertEquals("0x484", txt("deviceId"));
            assertEquals("--", txt("bootloaderVersion"));
            assertEquals("--", txt("revisionId"));
            assertTrue(log().contains(bus + " bootloader: connected to device ID 0x484"));
            off();
        }
        set("stlinkPort", "SWD");
    }

    /**
     * The J-Link connect must raise no read-failure dialog and must set the static connected flag
     * the project settings read. It stores the serial from the combo text as the number 600000001
     * and leaves SWV disabled, with revision and bootloader shown as "--".
     */
    @Test
    void jlinkConnectIsNoStlinkConnect() throws Exception {
        connect(0);
        click("core");                                  // the CPU core panel is read over J-Link too
        off();
        set("targetInterface", "J-Link / Flasher ");
        set("serialNumberJlink", "600000001");
        connectNow();
        assertNull(fx(ConfigControllerTest::dialog), "no read failure shown");
        assertTrue(ImportExportSettingsController.isConnected.get(), "project settings know the device is connected");
        assertEquals("0x482", txt("deviceId"));
        assertEquals("--", txt("revisionId"));
        assertEquals("--", txt("bootloaderVersion"));
        assertTrue(main.swv.isDisable(), "SWV needs an ST-LINK");
        assertEquals(600000001, P.jlinkparams.serialNumberJlk);
        off();
        click("memEdit");
    }

    /**
     * The chosen port, baud rate and parity appear in the log, parity in lower case; baud and
     * parity are put back afterwards, while the interface stays on UART.
     */
    @Test
    void uartConnectUsesThePortSettings() throws Exception {
        off();
        set("targetInterface", "UART");
        set("port", "/dev/ttySIM3");
        set("baudrate", 57600);
        set("parity", "Odd");
        connectNow();
        assertTrue(log().contains("Port /dev/ttySIM3, 57600 baud, parity odd"));
        assertEquals("0x497", txt("deviceId"));
        assertEquals("--", txt("bootloaderVersion"));
        off();
        set("baudrate", 115200);
        set("parity", "Even");
    }

    /**
     * A DFU connect on USB8 reads the device ID and a 128 KB flash size, and logs the DFU
     * connection.
     */
    @Test
    void usbDfuConnect() throws Exception {
        off();
        set("targetInterface", "USB");
        set("usbPort", "USB8");
        connectNow();
        assertEquals("0x474", txt("deviceId"));
        assertEquals("128 KB", txt("flashSize"));
        assertTrue(log().contains("USB DFU: connected to device ID 0x474"));
        off();
    }

    /**
     * DeleteInterface takes the probe away under a live connection; the panel must notice without
     * a click, so the wait needs both the flag cleared and the button text back at Connect.
     */
    @Test
    void lostLinkDisconnectsByItself() throws Exception {
        connect(0);
        ready();
        P.DeleteInterface(); // the probe is unplugged
        Button b = connection();
        waitUntil("disconnected", () -> !cfg.isConnected && b.getText().equals("Connect"));
        assertEquals("_", txt("deviceId"));
    }

    /**
     * A known word is written at the start of flash before RDP=0xBB protects it. Cancelling the
     * protection dialog leaves the panel disconnected. Accepting it unprotects with a mass erase,
     * so the word reads back as -1 (all bits set) and the reconnect finds the device again.
     */
    @Test
    void readOutProtectionFoundAtConnectIsRemoved() throws Exception {
        connect(0);
        ready();
        Memory m = new Memory(4);
        m.setInt(0, 0x12345678);
        assertEquals(0, P.SectorEdit(0x08000000, m, 4));
        assertEquals(0, P.WriteOptionBytes("-ob RDP=0xBB"));
        off();
        click("connection");
        assertTrue(answer(ButtonType.CANCEL).contains("Read Out Protection"));
        ready();
        assertFalse(cfg.isConnected);
        click("connection");
        answer(ButtonType.OK);
        Button b = connection();
        waitUntil("reconnected", () -> cfg.isConnected && !b.isDisable());
        assertTrue(log().contains("Read-out unprotect done"));
        assertEquals(-1, read32(0x08000000), "mass erased");
        assertEquals("0x413", txt("deviceId"));
        off();
    }

    /**
     * Probe 6 over JTAG proposes 21333 kHz; the connect lowers it to 8000 kHz, and the combo then
     * shows the value actually used.
     */
    @Test
    void frequencyTheDeviceCannotTakeIsAdjusted() throws Exception {
        stlink(6, "JTAG");
        assertEquals(21333, val("frequency"));
        connectNow();
        assertEquals(8000, val("frequency"));
        assertTrue(log().contains("connected at 8000 kHz"));
        assertTrue(log().contains("ST-LINK JTAG: connected to device ID 0x459"));
        off();
    }

    /**
     * TrustZone is turned on over ST-LINK, then a DFU connect with TZEN regression asks twice:
     * first a confirmation naming TZEN, then the success message, before the panel connects again
     * by itself.
     */
    @Test
    void trustZoneRegressionOverDfu() throws Exception {
        connect(7);
        ready();
        assertEquals(0, P.WriteOptionBytes("-ob TZEN=1"));
        off();
        set("targetInterface", "USB");
        set("usbPort", "USB7");
        toggle("dfuTzenRegression");
        click("connection");
        assertTrue(answer(ButtonType.OK).contains("TZEN"));
        assertEquals("Disabling TrustZone successfully Done", answer(ButtonType.OK));
        Button b = connection();
        waitUntil("reconnected", () -> cfg.isConnected && !b.isDisable());
        // optr & 0xFF keeps the low byte, expected 0xAA; optr >>> 31 keeps bit 31, and the
        // unsigned shift gives 1 rather than -1 when it is set, so 0 means TrustZone is off.
        int optr = read32(0x40022040);
        assertEquals(0xAA, optr & 0xFF);
        assertEquals(0, optr >>> 31, "TrustZone disabled");
        off();
        toggle("dfuTzenRegression");
    }

    /**
     * The USB5 device connects as an MPU; its partition list holds an OTP entry, and the OTP
     * button is enabled with it.
     */
    @Test
    void mpuPartitionsAreListedOverUsb() throws Exception {
        off();
        set("targetInterface", "USB");
        set("usbPort", "USB5");
        connectNow();
        assertEquals("MPU", txt("deviceType"));
        assertEquals("0x500", txt("deviceId"));
        assertTrue(cfg.partitionInfoG.stream().anyMatch(p -> p.partitionName.equals("OTP")));
        assertFalse(main.otp.isDisable());
        off();
    }

    /**
     * The upgrade button logs its start and launches a separate java process, which is killed at
     * the end so it does not outlive the test.
     */
    @Test
    void upgradeButtonStartsTheUpgradeTool() throws Exception {
        off();
        set("targetInterface", "ST-LINK");
        click("upgrade");
        assertTrue(log().contains("Start STLinkUpgrade..."));
        waitUntil("upgrade tool started", () -> tool() != null);
        ProcessHandle tool = tool();
        assertTrue(tool.info().command().orElse("").endsWith("java"));
        tool.destroy();
    }

    /**
     * Looks only at direct children of the test JVM; a child whose arguments the OS does not
     * report counts as having none, so it never matches the jar.
     */
    static ProcessHandle tool() {
        return ProcessHandle.current().children().filter(p -> List.of(p.info().arguments().orElse(new String[0]))
                .stream().anyMatch(a -> a.endsWith("Drivers/FirmwareUpgrade/STLinkUpgrade.jar"))).findFirst().orElse(null);
    }

    /** Opens the project-settings window as the menu does; gives its project list */
    static ComboBox<String> projectSettings() throws Exception {
        // The opener is private in MainWindowController, so it is called by reflection inside fx;
        // node then finds the project combo in the new window.
        Method open = MainWindowController.class.getDeclaredMethod("openImportExportSettings");
        open.setAccessible(true);
        fx(() -> open.invoke(main));
        return node("projectCbx");
    }

    /**
     * Adds the path to the combo and selects it, as the browse button leaves it, before clicking
     * import.
     */
    static void importProject(ComboBox<String> projects, File file) throws Exception {
        fx(() -> {
            projects.getItems().add(file.getPath());
            projects.setValue(file.getPath());
            return null;
        });
        click("importBtn");
    }

    static void close(ComboBox<String> projects) throws Exception {
        fx(() -> {
            projects.getScene().getWindow().hide();
            return null;
        });
    }

    /**
     * J-Link settings are exported to a fresh JSON file, changed in the panel, then imported
     * again; the import has to restore interface, mode and reset mode. The file name carries
     * System.nanoTime so runs do not reuse a file.
     */
    @Test
    void connectionSettingsRoundTripThroughProjectSettings() throws Exception {
        off();
        set("targetInterface", "J-Link / Flasher ");
        set("serialNumberJlink", "600000002");
        set("jlinkMode", "Hot plug");
        set("jlinkResetMode", "Core reset");
        connectNow();
        ComboBox<String> projects = projectSettings();
        Button export = node("exportBtn");
        File file = new File(System.getProperty("java.io.tmpdir"), "connection-" + System.nanoTime() + ".json");
        Platform.runLater(export::fire); // the save dialog blocks the JavaFX thread: it is answered with the keyboard
        // The shell script needs xdotool and an X display: it waits with --sync until the save
        // dialog is visible, focuses it, types the path slowly and presses Return; waitFor holds
        // the test until the script ends.
        new ProcessBuilder("sh", "-c", "w=$(xdotool search --sync --onlyvisible --name 'Export project settings'); "
                + "xdotool windowfocus --sync $w; xdotool type --delay 20 '" + file + "'; sleep 1; xdotool key Return")
                .inheritIO().start().waitFor();
        waitUntil("exported", file::exists);
        off();
        set("jlinkMode", "Normal");
        set("jlinkResetMode", "Software reset");
        set("targetInterface", "UART");
        importProject(projects, file);
        ComboBox<String> mode = f("jlinkMode");
        // The test polls for the restored mode before checking the other combos.
        waitUntil("imported", () -> "Hot plug".equals(mode.getValue()));
        assertEquals("J-Link / Flasher ", val("targetInterface"));
        assertEquals("Core reset", val("jlinkResetMode"));
        close(projects);
        // The temp file is removed and the combos reset to defaults for later tests.
        file.delete();
        set("jlinkMode", "Normal");
        set("jlinkResetMode", "Software reset");
        set("targetInterface", "ST-LINK");
    }

    /**
     * With programming options, full erase, option bytes and serial cleared, automatic mode only
     * creates the ST-LINK interface and waits for a target, and the panel stays disconnected while
     * a device is handled. The second click stops the mode; the wait also needs the start button
     * enabled again.
     */
    @Test
    void automaticModeCreatesTheTargetWithoutConnecting() throws Exception {
        stlink(4, "SWD");
        click("prog");
        ProgrammingWindowController p = (ProgrammingWindowController) field(main, "progController");
        // Each option is fired only when selected, since fire toggles it.
        for (String option : List.of("programmingOptionEnable", "fullChipErase", "obEnable", "serialCheckbox")) {
            CheckBox c = (CheckBox) field(p, option);
            if (fx(c::isSelected)) {
                fx(() -> { c.fire(); return null; });
            }
        }
        // Log length before starting, so the checks see only automatic-mode output.
        int mark = log().length();
        click("startAutomaticMode");
        waitUntil("a device handled", () -> logged(mark, "Automatic mode: device 1 (0x495)"));
        assertTrue(logged(mark, "STLINK interface created, waiting for a target"));
        assertFalse(cfg.isConnected);
        click("startAutomaticMode");
        Button start = (Button) field(p, "startProgram");
        waitUntil("stopped", () -> logged(mark, "Automatic mode stopped") && !start.isDisable());
        click("memEdit");
    }

    /* ---------------- rules, branches and error paths ---------------- */

    @Test
    void mistakesTheConnectChecksAreShown() throws Exception {
        // An I2C address of bare "0x" is refused before any connect, with a dialog and the failure
        // colour on the progress bar.
        stlink(0, "I2C");
        text("i2cAddress", "0x");
        click("connection");
        assertTrue(answer(ButtonType.OK).startsWith("Invalid address"));
        ready();
        assertFalse(cfg.isConnected);
        assertTrue(failedRed());
        set("stlinkPort", "SWD");

        set("targetInterface", "USB");
        // A VID no device has leaves one placeholder entry and no serial; connecting then logs
        // that no target was found.
        text("usbVID", "0x1234");
        click("usbRefresh");
        assertEquals(List.of("No DFU detected"), items("usbPort"));
        assertEquals("_", txt("usbSN"));
        int mark = log().length();
        click("connection");
        ready();
        assertFalse(cfg.isConnected);
        assertTrue(sinceMark(mark).contains("no target found"));
        assertTrue(failedRed());
        text("usbVID", "0x");                           // emptied: the default VID is listed
        click("usbRefresh");
        assertEquals(11, items("usbPort").size());
        // The explicit VID 0x0483 lists 11 devices, as the emptied field did.
        text("usbVID", "0x0483");
        click("usbRefresh");
        assertEquals(11, items("usbPort").size());
        set("targetInterface", "ST-LINK");
    }

    @Test
    void bootloaderConnectToAProtectedDevice() throws Exception {
        // Collects exceptions thrown uncaught on any thread during the scenario; the list is
        // copy-on-write because the handler may run on another thread while the test reads it. The
        // old handler is put back in finally, and the test fails on the first collected exception.
        List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e)); // e.g. the panel changed off the JavaFX thread
        try {
            protectedBootloader();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals(0, errors.size(), () -> errors.get(0).toString());
    }

    /**
     * Over UART the protected device refuses the connect and asks for read unprotect; with it
     * checked the connect unprotects and succeeds. Over DFU, read unprotect ends with a
     * power-cycle message, after which the panel is connected again without another click.
     * Protection is set again over ST-LINK before each part.
     */
    void protectedBootloader() throws Exception {
        connect(3);
        ready();
        assertEquals(0, P.WriteOptionBytes("-ob RDP=0xBB"));
        off();
        set("targetInterface", "UART");
        set("port", "/dev/ttySIM3");
        click("connection");
        assertTrue(answer(ButtonType.OK).contains("reconnect with Read Unprotect enabled"));
        ready();
        assertFalse(cfg.isConnected);
        toggle("readUnprotect");
        connectNow();
        assertEquals("0x497", txt("deviceId"));
        assertTrue(log().contains("Read-out unprotect done"));
        off();
        toggle("readUnprotect");

        connect(3);
        ready();
        assertEquals(0, P.WriteOptionBytes("-ob RDP=0xBB"));
        off();
        set("targetInterface", "USB");
        set("usbPort", "USB3");
        toggle("dfuReadUnprotect");
        click("connection");
        assertEquals("Please Power off Power on your device.", answer(ButtonType.OK));
        ready();
        assertTrue(cfg.isConnected, "connected again after the regression");
        assertEquals("0x497", txt("deviceId"));
        off();
        toggle("dfuReadUnprotect");
        set("targetInterface", "ST-LINK");
    }

    /**
     * The DFU read-unprotect box appears in the connection settings map as the string "true". The
     * JSON then sets USB settings while ST-LINK is shown; importing must tick the DFU box and
     * select USB2 without touching the UART read-unprotect box.
     */
    @Test
    void usbSettingsAreTheDfuOptions() throws Exception {
        off();
        set("targetInterface", "USB");
        toggle("dfuReadUnprotect");
        assertEquals("true", fx(() -> cfg.getConnectionSettings().get("ReadUnprotect")));
        toggle("dfuReadUnprotect");
        File file = File.createTempFile("usb", ".json");
        Files.writeString(file.toPath(), "{\"ConnectionSettings\":[{\"TargetInterface\":\"USB\",\"Port\":\"USB2\",\"PID\":"
                + "\"0xDF11\",\"VID\":\"0x0483\",\"ReadUnprotect\":\"true\",\"TZENRegression\":\"false\"}]}");
        set("targetInterface", "ST-LINK");
        ComboBox<String> projects = projectSettings();
        importProject(projects, file);
        CheckBox rdu = f("dfuReadUnprotect");
        waitUntil("imported", rdu::isSelected);
        assertEquals("USB2", val("usbPort"));
        assertFalse(((CheckBox) f("readUnprotect")).isSelected());
        close(projects);
        file.delete();
        // setSelected clears the box without firing its action, unlike toggle.
        fx(() -> {
            rdu.setSelected(false);
            return null;
        });
        set("targetInterface", "ST-LINK");
    }

    @Test
    void uartDelayOutOfRangeOrEmptyIsTheDefault() throws Exception {
        off();
        set("targetInterface", "UART");
        set("port", "/dev/ttySIM0");
        set("RTS", "Negative pulse");
        // An empty delay, 0 and 20000 are each replaced by the 200 default without a popup, and
        // 0100 afterwards is taken as 100.
        for (String typed : List.of("", "0", "20000")) {
            text("DelayRtsDtr", typed);
            connectNow();
            assertNull(fx(ConfigControllerTest::dialog), "no popup for " + typed);
            assertEquals(200, P.usartparams.DelayRtsDtr);
            off();
        }
        text("DelayRtsDtr", "0100");                    // a leading zero is no octal number
        connectNow();
        assertEquals(100, P.usartparams.DelayRtsDtr);
        off();
        set("RTS", "Low");
        set("targetInterface", "ST-LINK");
    }

    @Test
    void aSerialListedTwiceIsListedOnce_more() throws Exception {
        off();
        set("targetInterface", "ST-LINK");
        // sim_twin_probe is an exported function of the simulated library: passing 1 makes it list
        // the first probe twice, and the finally block passes 0 again so later refreshes see
        // distinct serials even if the assertion fails. While it is on, the first two entries are
        // equal; after it is off they differ.
        NativeLibrary lib = NativeLibrary.getInstance(new File(TARGET, "lib/libCubeProgrammer_API.so").getPath());
        lib.getFunction("sim_twin_probe").invoke(new Object[]{1});
        try {
            click("stlinkRefresh");
            List<?> probes = items("serialNumber");
            assertEquals(probes.get(0), probes.get(1));
        } finally {
            lib.getFunction("sim_twin_probe").invoke(new Object[]{0});
        }
        click("stlinkRefresh");
        assertNotEquals(items("serialNumber").get(0), items("serialNumber").get(1));
    }
}
