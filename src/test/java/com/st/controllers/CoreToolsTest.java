/*
 * Exercises the CPU core panel, fault analyzer, wireless-stack panel, register viewer and SWV
 * viewer against simulated devices through the shared harness. Tests set up target state directly
 * through the Programmer singleton (flash writes with SectorEdit, register writes, option bytes,
 * resets), then click panel controls and compare the panel's fields with values read back
 * natively. Controls that open a modal alert are fired with Platform.runLater so the test thread
 * stays free to answer the alert. Background jobs are awaited by watching for the panels' named
 * worker threads to end. A hook run before and after each test cancels leftover alerts and
 * disconnects, so every test starts disconnected.
 */
package com.st.controllers;

import com.st.AppHarness;
import com.st.api.Programmer;
import com.st.registers.SvdModel;
import com.st.registers.SvdWindow;
import com.sun.jna.Memory;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.*;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

/** CPU core panel, fault analyzer, wireless stack panel, register viewer and SWV viewer on the simulated devices */
class CoreToolsTest extends AppHarness {
    /**
     * Shared programmer singleton; tests use it to write flash, set registers, reset and read back
     * what a panel changed.
     */
    static final Programmer P = Programmer.getInstance();
    /**
     * Thread names of the panels' background jobs; result() waits until no live thread carries any
     * of them, so a job run under another name is not waited for.
     */
    static final Set<String> WORKERS = Set.of("Read State", "Firmware upgrade", "Firmware delete", "Anti Roll-Back", "Fus Start",
            "Start Wireless Stack", "Update Authentication Key", "Lock Authentication Key", "Write user key",
            "Load registers window", "Read registers");

    /**
     * Runs before and after each test: cancels open dialogs one at a time, then disconnects, so a
     * test left in a dialog or connected does not affect the next.
     */
    @BeforeEach
    @AfterEach
    void closeDialogs() throws Exception {
        while (fx(CoreToolsTest::dialog) != null) {
            answer(ButtonType.CANCEL);
        }
        disconnect();
    }

    /** fx(...) for conditions: without checked exceptions */
    static <T> T on(Callable<T> work) {
        try {
            return fx(work);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    /** Waits for the modal alert, answers it and returns its text */
    static String answer(ButtonType button) throws Exception {
        waitUntil("an alert", () -> dialog() != null);
        String text = fx(() -> {
            DialogPane p = dialog();
            Button b = (Button) p.lookupButton(button);
            (b != null ? b : (Button) p.lookupButton(p.getButtonTypes().get(0))).fire();
            return p.getContentText();
        });
        fx(() -> null);
        return text;
    }

    /** Fires a control later, so that a modal alert it opens does not block the test */
    static void later(String id) throws Exception {
        ButtonBase b = node(id);
        Platform.runLater(b::fire);
    }

    /** Types into a text field and presses Enter (later, as above) */
    static void enter(String id, String text) throws Exception {
        TextField t = node(id);
        Platform.runLater(() -> {
            t.setText(text);
            t.fireEvent(new ActionEvent());
        });
    }

    /**
     * Works for text fields and text areas alike.
     */
    static String text(String id) throws Exception {
        return fx(() -> ((TextInputControl) node(id)).getText());
    }

    /** Waits for the panel's background work, then gives the result shown by the progress bar: "ok" or "failed" */
    static String result() throws Exception {
        // Polls all live threads by name; the progress bar colour then tells the outcome, and a
        // style with neither code gives "none".
        waitUntil("background work", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> WORKERS.contains(t.getName())));
        String style = fx(() -> ((ProgressBar) field(main, "progressBar")).getStyle());
        return style.contains("BACB16") ? "ok" : style.contains("AE0158") ? "failed" : "none";
    }

    /**
     * Reads a core register by index into a 4-byte buffer; the tests use index 15 for the PC, 0
     * for R0 and 7 for R7.
     */
    static int reg(int i) {
        Memory m = new Memory(4);
        P.readCortexReg(i, m);
        return m.getInt(0);
    }

    /**
     * ReadMemory must return 0; the int is read in native byte order, so erased flash reads -1.
     */
    static int read32(int addr) {
        PointerByReference p = new PointerByReference();
        assertEquals(0, P.ReadMemory(addr, p, 4));
        return p.getValue().getInt(0);
    }

    /**
     * A tiny firmware in the flash of device 0: stack 0x20001000, reset handler 0x08000100 (NOP, NOP, B .), every fault
     * handler at 0x08000200 (B .), erased flash at 0x08000300
     */
    static void firmware() {
        // 0x304 bytes filled with 0xFF, so everything not written below stays erased, including
        // the word at 0x300.
        byte[] f = new byte[0x304];
        Arrays.fill(f, (byte) 0xFF);
        // Vector table: initial stack, then the reset handler and five fault handlers, each
        // handler address plus one, as Cortex-M vectors carry the Thumb bit.
        int[] words = {0x20001000, 0x08000101, 0x08000201, 0x08000201, 0x08000201, 0x08000201, 0x08000201};
        for (int i = 0; i < words.length; i++) {
            for (int b = 0; b < 4; b++) {
                // Byte b of word i, lowest first: 0x20001000 is stored as 00 10 00 20,
                // little-endian as the target reads it.
                f[i * 4 + b] = (byte) (words[i] >> 8 * b);
            }
        }
        // Two 16-bit NOPs and a branch to itself, little-endian; all six bytes go to 0x100, the
        // last two alone to 0x200.
        byte[] code = {0x00, (byte) 0xBF, 0x00, (byte) 0xBF, (byte) 0xFE, (byte) 0xE7};
        System.arraycopy(code, 0, f, 0x100, 6);
        System.arraycopy(code, 4, f, 0x200, 2);
        Memory m = new Memory(f.length);
        m.write(0, f, 0, f.length);
        // SectorEdit writes the buffer at the start of flash and must return 0.
        assertEquals(0, P.SectorEdit(0x08000000, m, f.length));
    }

    // ---------------------------------------------------------------- CPU core panel

    @Test
    void coreOpensHaltedRunsHaltsAndSteps() throws Exception {
        connect(0);
        firmware();
        P.SystemReset();
        click("core");
        assertEquals("HALTED", P.GetCoreState());
        assertEquals("Halted", text("CoreState"));
        assertEquals("0x8000100", text("PC"));
        assertEquals("0x20001000", text("SP"));
        assertEquals("0x1000000", text("EPSR"));
        assertEquals("Cortex-M4", text("CoreID"));
        click("Step");
        assertEquals("0x8000102", text("PC"));
        assertEquals(0x08000102, reg(15));
        click("Run");
        assertEquals("RUNNING", P.GetCoreState());
        assertEquals("Running", text("CoreState"));
        assertEquals("--", text("PC"));
        assertTrue(fx(() -> node("R0").isDisabled()));
        click("Halt");
        assertEquals("HALTED", P.GetCoreState());
        assertEquals("0x8000102", text("PC"));
        assertFalse(fx(() -> node("R0").isDisabled()));
    }

    @Test
    void coreResetsRestartFromTheResetVector() throws Exception {
        connect(0);
        firmware();
        click("core");
        for (String reset : new String[]{"SystemReset", "CoreReset", "HardWareReset"}) {
            // PC is moved off the reset handler and SWV marked configured before each reset, so
            // the checks show that the reset restored the PC and cleared the flag while leaving
            // the core running.
            P.writeCortexRegistres(15, 0x08000104);
            SWVWindowController.swvConfigured = true;
            click(reset);
            assertEquals("Running", text("CoreState"), reset);
            assertEquals("--", text("R0"));
            assertEquals("RUNNING", P.GetCoreState());
            assertEquals(0x08000100, reg(15), reset);
            assertFalse(SWVWindowController.swvConfigured);
            click("ReadCoreReg");
        }
    }

    /**
     * Values are hex: 0x1234abcd is accepted and shown in upper case, and bare 10 means 0x10. Nine
     * hex digits exceed 32 bits and are refused with R7 left as before; an upper-case 0X prefix is
     * refused too.
     */
    @Test
    void coreWritesARegisterAndRefusesABadValue() throws Exception {
        connect(0);
        click("core");
        enter("R0", "0x1234abcd");
        waitUntil("R0 written", () -> reg(0) == 0x1234ABCD);
        assertEquals("0x1234ABCD", text("R0"));
        enter("R7", "10");                              // bare digits are hexadecimal
        waitUntil("R7 written", () -> reg(7) == 0x10);
        assertEquals("0x10", text("R7"));
        enter("R7", "0x123456789");
        assertEquals("Invalid value", answer(ButtonType.OK));
        assertEquals(0x10, reg(7));
        enter("LR", "0X10");
        assertEquals("Invalid value", answer(ButtonType.OK));
    }

    /**
     * Device 7 with TZEN=1 shows the core as Secure, and after TzenRegression the next register
     * read shows Non-secure. On the Cortex-M4 of device 0 the field shows "-" and is disabled.
     */
    @Test
    void coreShowsTheSecurityStateOfCortexM33() throws Exception {
        connect(7);                                     // 0x472, TrustZone device
        assertEquals(0, P.WriteOptionBytes("-ob TZEN=1"));
        click("core");
        assertEquals("Secure", text("cpuSecurityState"));
        assertFalse(fx(() -> node("cpuSecurityLabel").isDisabled()));
        assertEquals(0, P.TzenRegression());
        click("ReadCoreReg");
        assertEquals("Non-secure", text("cpuSecurityState"));
        connect(0);                                     // Cortex-M4: no security state
        click("core");
        assertEquals("-", text("cpuSecurityState"));
        assertTrue(fx(() -> node("cpuSecurityState").isDisabled()));
    }

    // ---------------------------------------------------------------- fault analyzer

    @Test
    void faultIsShownByTheCorePanelAndTheAnalyzer() throws Exception {
        connect(0);
        firmware();
        click("core");
        click("SystemReset");
        click("faultAnalyzer");
        click("analyzeBtn");
        assertTrue(fx(() -> ((TextArea) node("resultArea")).getText()).startsWith("No fault detected"));
        click("core");
        enter("PC", "0x08000300");                      // erased flash: undefined instruction
        waitUntil("PC written", () -> reg(15) == 0x08000300);
        click("Run");
        click("Halt");
        assertEquals("0x3", text("IPSR"));
        assertEquals("0x8000200", text("PC"));
        // Fired later because Run opens a modal alert that the test must answer.
        later("Run");
        assertTrue(answer(ButtonType.OK).contains("Unable to run application"));
        assertEquals("HALTED", P.GetCoreState());
        click("faultAnalyzer");
        click("analyzeBtn");
        String r = fx(() -> ((TextArea) node("resultArea")).getText());
        assertTrue(r.contains("Undefined instruction (UNDEFINSTR)"), r);
        assertTrue(r.contains("Forced hard fault"), r);
        assertTrue(r.contains("Faulting instruction address: 0x08000300"), r);
        assertTrue(r.contains("Interrupt position: 3"), r);
        assertFalse(r.contains("No fault detected"), r);
    }

    /**
     * The analyze button is enabled only while connected and follows a disconnect and reconnect
     * with the panel open.
     */
    @Test
    void analyzeButtonFollowsTheConnection() throws Exception {
        connect(0);
        click("faultAnalyzer");
        assertFalse(fx(() -> node("analyzeBtn").isDisabled()));
        disconnect();
        assertTrue(fx(() -> node("analyzeBtn").isDisabled()));
        connect(0);
        assertFalse(fx(() -> node("analyzeBtn").isDisabled()));
    }

    // ---------------------------------------------------------------- wireless stack panel

    static Path image(boolean fus, int major, int minor, int sectors) throws Exception {
        byte[] d = new byte[64];
        int i = d.length - 1;
        byte[] foot = fus ? new byte[]{0x21, (byte) 0x92, 0x27, 0x32} : new byte[]{(byte) 0x91, 0x29, 0x37, 0x23};
        System.arraycopy(foot, 0, d, i - 3, 4);
        d[i - 4] = (byte) major;
        d[i - 5] = (byte) minor;
        d[i - 10] = 1;
        d[i - 11] = (byte) sectors;
        Path p = Files.createTempFile(fus ? "fus" : "stack", ".bin");
        Files.write(p, d);
        return p;
    }

    /**
     * Connects device 4 and opens the wireless-stack panel, returning its controller from the main
     * window.
     */
    static WBWindowController wb() throws Exception {
        connect(4);
        click("wb");
        return (WBWindowController) field(main, "wbController");
    }

    /** Picks a file in one of the panel's file combos, as the browse button leaves it */
    static void pick(String combo, Path file) throws Exception {
        ComboBox<String> c = node(combo);
        fx(() -> {
            c.getItems().add(file.toString());
            c.getSelectionModel().select(file.toString());
            return null;
        });
    }

    /**
     * Starts the FUS, deletes any stack and installs this one at 0x080F2000; the install is
     * expected to return nonzero, and later version reads show it in place.
     */
    static void install(Path stack) {
        P.startFus();
        P.firmwareDelete();
        assertNotEquals(0, P.firmwareUpgrade(new WString(stack.toString()), 0x080F2000, 1, 1, 0));
    }

    @Test
    void wbIdentifiesFusAndStackImages() throws Exception {
        wb();
        pick("selectFirmFile", image(true, 1, 3, 1));
        assertEquals("FUS V1.3.0.0", text("binTypeField"));
        pick("selectFirmFile", image(false, 1, 17, 2));
        assertEquals("STACK V1.17.0", text("binTypeField"));
        Path junk = Files.createTempFile("junk", ".bin");
        Files.write(junk, new byte[40]);
        pick("selectFirmFile", junk);
        assertEquals("--", text("binTypeField"));
    }

    @Test
    void wbReadsTheFusState() throws Exception {
        wb();
        P.startFus();
        P.firmwareDelete();
        click("readState");
        assertEquals("ok", result());
        assertEquals("FUS_IDLE", text("fusStateField"));
        assertEquals("FUS_NO_ERROR", text("fusStatusField"));
        int v = read32(0x20010010);
        assertEquals("v" + (v >>> 24) + "." + (v >> 16 & 0xFF) + "." + (v >> 8 & 0xFF) + "." + (v & 0xFF), text("fusVersionField"));
        assertEquals("v0.0.0.0", text("stackVersionField"));
        assertEquals("NA", text("SecureFlashStartAddressField"));
        install(image(false, 1, 17, 2));
        P.startFus();
        click("readState");
        assertEquals("ok", result());
        assertEquals("v1.17.0.0", text("stackVersionField"));
        assertEquals("0x80F2000", text("SecureFlashStartAddressField"));
        P.startWirelessStack();
        click("readState");
        assertEquals("ok", result());
        assertEquals("FUS_NOT_RUNNING", text("fusStatusField"));
        assertEquals("", text("fusVersionField"));
    }

    /**
     * In automatic mode the 64-byte stack goes just below the installed one, at 0x080F0000, and
     * the stack version word becomes 0x01120000, that is 1 << 24 | 18 << 16 for v1.18.
     */
    @Test
    void wbUpgradesAutomaticallyOrAtAGivenAddress() throws Exception {
        wb();
        install(image(false, 1, 17, 2));
        pick("selectFirmFile", image(false, 1, 18, 2));
        fx(() -> {
            ((CheckBox) node("AutoMode")).setSelected(true);
            ((CheckBox) node("Verify")).setSelected(true);
            return null;
        });
        click("firmwareUpgrade");                       // automatic: just below the installed stack
        assertEquals("ok", result());
        assertTrue(log().contains("Stack v1.18.0 installed at 0x080F0000 (64 bytes), verified"), log());
        assertEquals(0x01120000, read32(0x20010014));
        // AutoMode is turned off here, so the typed start address is used from now on.
        click("AutoMode");
        enter("startAddressField", "0x08000000");       // below the first allowed address
        later("firmwareUpgrade");
        assertTrue(answer(ButtonType.OK).startsWith("Invalid Address"));
        enter("startAddressField", "0x080E0000");       // room below the installed stack
        click("firmwareUpgrade");
        assertEquals("ok", result());
        assertTrue(log().contains("installed at 0x080E0000"));
        enter("startAddressField", "0x080E1000");       // overlaps the installed stack: delete it?
        later("firmwareUpgrade");
        assertTrue(answer(ButtonType.CANCEL).contains("Do you want to delete the current installed stack?"));
        assertEquals("failed", result());
        later("firmwareUpgrade");
        answer(ButtonType.OK);
        assertEquals("ok", result());
        assertTrue(log().contains("installed at 0x080E1000"));
        // 0xE1 matches the low byte of 0x080E1000 >> 12, which is 0x080E1.
        assertEquals(0xE1, read32(0x58004080) & 0xFF);
        // Adding 0x10000 raises the second byte, the minor, by one, e.g. 0x01030000 becomes
        // 0x01040000; the FUS image built from those bytes is then installed with AutoMode back
        // on.
        int fus = read32(0x20010010) + 0x10000;         // a newer FUS
        pick("selectFirmFile", image(true, fus >>> 24, fus >> 16 & 0xFF, 1));
        click("AutoMode");
        click("firmwareUpgrade");
        assertEquals("ok", result());
        assertEquals(fus, read32(0x20010010));
    }

    /**
     * With AutoMode off, a start address typed without 0x is taken as hex; after the job the panel
     * still watches the link, so unplugging the probe disconnects without a click.
     */
    @Test
    void wbStartAddressWithoutPrefixIsHexAndTheLinkIsWatchedAfterwards() throws Exception {
        wb();
        install(image(false, 1, 17, 2));
        pick("selectFirmFile", image(false, 1, 18, 2));
        if (fx(() -> ((CheckBox) node("AutoMode")).isSelected())) {
            click("AutoMode");
        }
        int mark = log().length();
        enter("startAddressField", "080E0000");         // the field lets hex digits through
        click("firmwareUpgrade");
        waitUntil("installed", () -> on(() -> log().substring(mark).contains("installed at 0x080E0000")));
        assertEquals("ok", result());
        P.DeleteInterface();                            // the probe is unplugged after the job over ST-LINK
        waitUntil("disconnected by itself", () -> !cfg.isConnected);
    }

    /**
     * Deleting clears the stack version word and erases the stack's flash, so it reads -1; a
     * second delete has nothing to remove and fails.
     */
    @Test
    void wbDeletesTheStack() throws Exception {
        wb();
        install(image(false, 1, 17, 2));
        click("firmwareDelete");
        assertEquals("ok", result());
        assertEquals(0, read32(0x20010014));
        assertEquals(-1, read32(0x080F2000));
        click("firmwareDelete");                        // nothing left to delete
        assertEquals("failed", result());
        assertTrue(log().contains("No wireless stack to delete"));
    }

    /**
     * Starting the stack without one installed fails; after an install both start buttons work,
     * and getRSSstate reports whether the stack or the FUS runs.
     */
    @Test
    void wbStartsTheFusOrTheStack() throws Exception {
        wb();
        P.startFus();
        P.firmwareDelete();
        click("startWSstack");                          // no stack installed
        assertEquals("failed", result());
        install(image(false, 1, 17, 2));
        P.startFus();
        click("startWSstack");
        assertEquals("ok", result());
        // Single-element arrays receive the state and status strings from getRSSstate.
        String[] state = new String[1], status = new String[1];
        P.getRSSstate(state, status);
        assertEquals("WIRELESS_STACK_RUNNING", state[0]);
        click("startFus");
        assertEquals("ok", result());
        P.getRSSstate(state, status);
        assertEquals("FUS_IDLE", state[0]);
    }

    /**
     * Declining anti-rollback leaves an older 1.16 stack installable; once applied, installing
     * 1.16 over 1.17 in automatic mode fails and is logged.
     */
    @Test
    void wbAntiRollbackRefusesOlderStacks() throws Exception {
        wb();
        install(image(false, 1, 17, 2));
        later("antiRollBack");
        answer(ButtonType.CANCEL);                      // "Do Not Apply"
        assertNotEquals(0, P.firmwareUpgrade(new WString(image(false, 1, 16, 2).toString()), 0x080E0000, 1, 1, 0));
        install(image(false, 1, 17, 2));
        later("antiRollBack");
        answer(ButtonType.OK);
        assertEquals("ok", result());
        pick("selectFirmFile", image(false, 1, 16, 2));
        fx(() -> {
            ((CheckBox) node("AutoMode")).setSelected(true);
            return null;
        });
        click("firmwareUpgrade");
        assertEquals("failed", result());
        assertTrue(log().contains("Anti-rollback: this stack is older than the allowed one"));
    }

    /**
     * With the key combo emptied, update gives an Empty file path alert. A 64-byte key then
     * updates, locking asks for confirmation, and a locked key refuses further updates.
     */
    @Test
    void wbUpdatesAndLocksTheAuthenticationKey() throws Exception {
        wb();
        ComboBox<String> keys = node("selectAuthKeyFile");
        fx(() -> {
            keys.getItems().clear();
            return null;
        });
        later("updateKey");                             // no key file chosen
        assertTrue(answer(ButtonType.OK).startsWith("Empty file path"));
        Path key = Files.createTempFile("auth", ".bin");
        Files.write(key, new byte[64]);
        pick("selectAuthKeyFile", key);
        click("updateKey");
        assertEquals("ok", result());
        later("lockKey");
        answer(ButtonType.OK);
        assertEquals("ok", result());
        click("updateKey");                             // the key cannot change any more
        assertEquals("failed", result());
        assertTrue(log().contains("The authentication key is locked"));
    }

    @Test
    void wbWritesUserKeys() throws Exception {
        wb();
        Path key = Files.createTempFile("user", ".bin");
        Files.write(key, new byte[16]);
        pick("selectUserKeyFile", key);
        // Each row pairs a key type with its expected result; the log names the type in lower case
        // with the key length.
        for (String[] t : new String[][]{{"Simple", "ok"}, {"Master", "ok"}, {"Encrypted", "ok"}}) {
            fx(() -> {
                ((ComboBox<String>) node("userKeyType")).getSelectionModel().select(t[0]);
                return null;
            });
            click("writeKey");
            assertEquals(t[1], result(), t[0]);
            assertTrue(log().contains("(" + t[0].toLowerCase() + ", 16 bytes) stored"), t[0]);
        }
        // The same file is rewritten with 10 bytes, so writeKey reads the new length.
        Files.write(key, new byte[10]);                 // a user key has 16 or 32 bytes
        click("writeKey");
        assertEquals("failed", result());
    }

    /**
     * Imports WB settings from JSON while the panel is open. Exceptions escaping on any thread go
     * to a temporary handler and fail the test, and the imported address and verify flag must
     * reach the panel.
     */
    @Test
    void wbSettingsImportWithThePanelOpen() throws Exception {
        wb();
        pick("selectFirmFile", image(false, 1, 17, 2));
        Path file = Files.writeString(Files.createTempFile("project", ".json"),
                "{\"WBSettings\":{\"startAddress\":\"0x080C0000\",\"verifyDownload\":\"true\"}}");
        menu("Import/Export settings");
        ComboBox<String> projects = node("projectCbx");
        fx(() -> {
            projects.setValue(file.toString());         // as the browse button leaves it
            return null;
        });
        Throwable[] thrown = {null};
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        try {
            click("importBtn");
            assertTrue(log().contains("Project settings imported from " + file));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(thrown[0], () -> thrown[0].toString());
        assertEquals("0x080C0000", text("startAddressField"));
        assertTrue(fx(() -> ((CheckBox) node("Verify")).isSelected()));
        fx(() -> {
            projects.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void wbOverUartOpensLimitedToTheBootloader() throws Exception {
        // The main window caches panels by FXML name; removing the entry and clearing the static
        // wbSettings makes the panel build fresh after a UART connect. Over UART the anti-rollback
        // and FUS start buttons are disabled while Read State stays enabled.
        Map<?, ?> panels = (Map<?, ?>) field(main, "panels");
        fx(() -> panels.remove("WBWindow.fxml"));      // the panel opens for the first time after connecting
        WBWindowController.wbSettings = null;           // and no project was imported before
        fx(() -> {
            cfg.targetInterface.setValue("UART");
            ((ComboBox<String>) field(cfg, "port")).setValue("/dev/ttySIM4");
            return null;
        });
        click("connection");
        waitUntil("connected", () -> cfg.isConnected);
        click("wb");
        assertTrue(fx(() -> node("antiRollBack").isDisabled() && node("startFus").isDisabled()));
        assertFalse(fx(() -> node("readState").isDisabled()));
        disconnect();
        fx(() -> panels.remove("WBWindow.fxml"));      // the other tests open it anew over ST-LINK
    }

    // ---------------------------------------------------------------- register viewer

    static SvdWindow svd(String file) throws Exception {
        click("svd");
        SvdWindow s = (SvdWindow) field(main, "svdWindow");
        ComboBox<String> devices = (ComboBox<String>) field(s, "deviceListCombo");
        if (!file.equals(fx(devices::getValue))) {
            waitUntil("device list", devices::isShowing);
            fx(() -> {
                devices.getSelectionModel().select(file);
                devices.hide();
                return null;
            });
        }
        waitUntil("registers", () -> tree(s).getRoot() != null && !tree(s).getRoot().getChildren().isEmpty());
        return s;
    }

    static TreeTableView<SvdModel> tree(SvdWindow s) {
        return on(() -> (TreeTableView<SvdModel>) field(s, "tree"));
    }

    static ComboBox<String> periphs(SvdWindow s) {
        return on(() -> (ComboBox<String>) field(s, "periphs"));
    }

    /**
     * A negative fieldIdx means the register row itself, otherwise its field child; the result
     * joins name, value, access and address with |.
     */
    static String row(SvdWindow s, int reg, int fieldIdx) {
        return on(() -> {
            TreeItem<SvdModel> r = tree(s).getRoot().getChildren().get(reg);
            SvdModel m = (fieldIdx < 0 ? r : r.getChildren().get(fieldIdx)).getValue();
            return m.getInfo().getName() + "|" + m.getValue() + "|" + m.getAccess() + "|" + m.getAddress();
        });
    }

    /** Edits a value cell as the user does: start editing, type, Enter */
    static void edit(SvdWindow s, int reg, int fieldIdx, String value) throws Exception {
        fx(() -> {
            TreeTableView<SvdModel> t = tree(s);
            TreeItem<SvdModel> r = t.getRoot().getChildren().get(reg);
            // Expanding and laying out first gives the field rows a table index for getRow; column
            // 1 holds the values.
            r.setExpanded(true);
            t.layout();
            t.edit(t.getRow(fieldIdx < 0 ? r : r.getChildren().get(fieldIdx)), t.getColumns().get(1));
            return null;
        });
        waitUntil("cell editing", () -> tree(s).lookup(".text-field") != null); // the cell may be laid out on the next pulse
        TextField f = fx(() -> (TextField) tree(s).lookup(".text-field"));
        // Typed later, since Enter may open a modal alert that the test answers.
        Platform.runLater(() -> {
            f.setText(value);
            f.fireEvent(new ActionEvent());
        });
    }

    /**
     * The SIM file lists 5 peripherals. MODER shows its value as 8 hex digits, and field MODE1
     * (bits 2 and 3) is (moder >> 2) & 3, e.g. 3 for 0xABFFFFFF; a write-only register shows
     * WriteOnly as its value. Device 4 loads its own file, SIM_WB, opening on FLASH with SFSA
     * matching the low byte at 0x58004080.
     */
    @Test
    void svdLoadsTheDeviceFileAndShowsRegisters() throws Exception {
        connect(0);
        SvdWindow s = svd("SIM");
        fx(() -> {
            periphs(s).getSelectionModel().select("GPIOA");
            return null;
        });
        assertEquals(5, fx(() -> periphs(s).getItems().size()));
        int moder = read32(0x48000000);
        assertEquals(String.format("MODER|0x%08X|ReadWrite|@ 0x48000000", moder), row(s, 0, -1));
        assertEquals("MODE1 : bits [2:3]|0x" + (moder >> 2 & 3) + "|ReadWrite|", row(s, 0, 1));
        assertEquals("IDR|0x00000000|ReadOnly|@ 0x48000010", row(s, 1, -1));
        assertEquals("BSRR|WriteOnly|WriteOnly|@ 0x48000018", row(s, 3, -1));
        fx(() -> {
            periphs(s).getSelectionModel().select("SCB");
            return null;
        });
        assertEquals("CPUID|0x410FC241|ReadOnly|@ 0xE000ED00", row(s, 0, -1));
        connect(4);                                     // another device: its own file
        SvdWindow wb = svd("SIM_WB");
        assertEquals("FLASH", fx(() -> periphs(wb).getValue()));
        assertTrue(row(wb, 1, 0).startsWith("SFSA : bits [0:7]|0x" + String.format("%02X", read32(0x58004080) & 0xFF)));
        assertTrue(row(wb, 0, 0).startsWith("RDP : bits [0:7]|0xAA|ReadOnly"));
    }

    @Test
    void svdEditsKeepFieldsAndRegisterConsistentAndApply() throws Exception {
        connect(0);
        // MODER starts as 0xABFFFFFF, so each field edit can be checked against known bits.
        P.SectorEdit(0x48000000, new Memory(4) {{ setInt(0, 0xABFFFFFF); }}, 4);
        SvdWindow s = svd("SIM");
        fx(() -> {
            periphs(s).getSelectionModel().select("GPIOA");
            return null;
        });
        edit(s, 0, 0, "0x1");                           // MODE0 = 1
        // Setting MODE0, bits 0 and 1, from 3 to 1 clears bit 1: 0xABFFFFFF becomes 0xABFFFFFD.
        waitUntil("field edited", () -> row(s, 0, -1).startsWith("MODER|0xABFFFFFD"));
        assertEquals("MODE0 : bits [0:1]|0x1|ReadWrite|", row(s, 0, 0));
        edit(s, 0, 1, "0x4");                           // too wide for 2 bits
        assertEquals("Invalid value: Check field bit width", answer(ButtonType.OK));
        edit(s, 0, -1, "12x");
        assertEquals("Invalid value", answer(ButtonType.OK));
        edit(s, 0, -1, "0xABFFFFF1");                   // register edit updates its fields
        // 0xF1 >> 2 is 0x3C, and & 3 gives 0 for MODE1.
        waitUntil("register edited", () -> row(s, 0, 1).startsWith("MODE1 : bits [2:3]|0x0"));
        edit(s, 1, -1, "0x1");                          // IDR is read-only
        assertEquals("This field is read only", answer(ButtonType.OK));
        assertEquals(0xABFFFFFF, read32(0x48000000));   // nothing written before Apply
        fx(() -> {
            ((Button) field(s, "apply")).fire();
            return null;
        });
        waitUntil("applied", () -> read32(0x48000000) == 0xABFFFFF1);
        P.SectorEdit(0x48000014, new Memory(4) {{ setInt(0, 3); }}, 4);   // the target changes ODR
        // The reset button reads the peripheral again from the target, so the changed ODR shows
        // while MODER keeps the applied value.
        fx(() -> {
            ((Button) field(s, "reset")).fire();
            return null;
        });
        assertEquals("ok", result());
        waitUntil("read", () -> row(s, 2, -1).startsWith("ODR|0x00000003"));
        assertEquals("MODER|0xABFFFFF1|ReadWrite|@ 0x48000000", row(s, 0, -1));
    }

    /**
     * -1 fits neither a 2-bit field nor the register size; both edits are refused and the register
     * row is unchanged.
     */
    @Test
    void svdRefusesNegativeValues() throws Exception {
        connect(0);
        SvdWindow s = svd("SIM");
        fx(() -> {
            periphs(s).getSelectionModel().select("GPIOA");
            return null;
        });
        String moder = row(s, 0, -1);
        edit(s, 0, 1, "-1");                            // MODE1, 2 bits
        assertEquals("Invalid value: Check field bit width", answer(ButtonType.OK));
        edit(s, 0, -1, "-1");
        assertEquals("Invalid value: Check register size", answer(ButtonType.OK));
        assertEquals(moder, row(s, 0, -1));
    }

    @Test
    void svdSearchSwitchesPeripheral() throws Exception {
        connect(0);
        SvdWindow s = svd("SIM");
        MenuButton options = (MenuButton) field(s, "searchOptions");
        CheckBox whole = (CheckBox) ((CustomMenuItem) options.getItems().get(0)).getContent();
        CheckBox periphOnly = (CheckBox) ((CustomMenuItem) options.getItems().get(1)).getContent();
        // Each row holds the search text, the state of the first and second option boxes, and the
        // peripheral expected afterwards. Rows run in order, so a row whose search does not switch
        // expects the peripheral left by the row before it, as CFSR with the second box checked
        // stays on ITM.
        String[][] cases = {{"tcr", "false", "false", "ITM"}, {"CFSR", "false", "true", "ITM"}, {"CFSR", "false", "false", "SCB"},
                {"MODE", "true", "false", "SCB"}, {"mode", "false", "false", "GPIOA"}, {"DCB", "true", "true", "DCB"}};
        for (String[] c : cases) {
            fx(() -> {
                whole.setSelected(Boolean.parseBoolean(c[1]));
                periphOnly.setSelected(Boolean.parseBoolean(c[2]));
                return null;
            });
            enter("searchField", c[0]);
            waitUntil(Arrays.toString(c), () -> c[3].equals(periphs(s).getValue()));
            assertEquals(c[3], fx(() -> periphs(s).getValue()), Arrays.toString(c));
        }
    }

    /**
     * Runs xdotool, merges its error stream into its output and reads it all before waitFor, so a
     * full pipe cannot stall the process.
     */
    static String xdo(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** Opens the program's native save dialog and answers it with this path (focus it, type the path, Enter) */
    static void saveAs(Runnable open, String path) throws Exception {
        // Window ids visible before the dialog opens; a new visible window whose geometry is not
        // 1x1 is taken as the dialog, polled every 200 ms for up to 100 rounds, about 20 seconds.
        Set<String> before = Set.copyOf(Arrays.asList(xdo("search", "--onlyvisible", "--name", "").split("\\s+")));
        Platform.runLater(open);
        String dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(200);
            for (String w : xdo("search", "--onlyvisible", "--name", "").split("\\s+")) {
                if (!before.contains(w) && !xdo("getwindowgeometry", w).matches("(?s).*Geometry: 1x1.*")) {
                    dialog = w;
                }
            }
        }
        assertNotNull(dialog, "no file dialog");
        xdo("windowfocus", "--sync", dialog);
        // Selects all first so the typed path replaces the name the dialog proposes.
        xdo("key", "ctrl+a");
        xdo("type", "--delay", "10", path);
        xdo("key", "Return");
    }

    /**
     * Saving the ITM peripheral writes only ITM with its current register values; saving the whole
     * device writes every peripheral and is waited for through its named save thread. The viewer
     * then remembers the chosen folder in lastDir.
     */
    @Test
    void svdSavesThePeripheralOrTheWholeDevice() throws Exception {
        connect(0);
        SvdWindow s = svd("SIM");
        fx(() -> {
            periphs(s).getSelectionModel().select("ITM");
            return null;
        });
        MenuButton save = (MenuButton) field(s, "saveToFile");
        Path dir = Files.createTempDirectory("svd");
        File one = dir.resolve("itm.log").toFile(), all = dir.resolve("all.log").toFile();
        saveAs(() -> save.getItems().get(0).fire(), one.getPath());
        waitUntil("peripheral saved", one::exists);
        String text = Files.readString(one.toPath());
        assertTrue(text.startsWith("ITM @0xE0000000"), text);
        assertTrue(text.contains(String.format("TCR                      @0xE0000E80 = 0x%08X", read32(0xE0000E80))), text);
        assertFalse(text.contains("GPIOA"));
        saveAs(() -> save.getItems().get(1).fire(), all.getPath());
        waitUntil("device saved", () -> all.length() > 0 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Save device to file")));
        text = Files.readString(all.toPath());
        for (String p : new String[]{"GPIOA @0x48000000", "GPIOB @0x48000400", "ITM @", "SCB @", "DCB @"}) {
            assertTrue(text.contains(p), p);
        }
        assertEquals(dir.toFile(), SvdWindow.lastDir);
    }

    // ---------------------------------------------------------------- SWV

    static TextFlow output() {
        return on(() -> node("output"));
    }

    /**
     * Before starting, an empty clock is refused and 1 is too slow; with 16 the SWV setup logs
     * 16000000 Hz, so the field is in MHz. With colours on, the target's hello lines are red,
     * green or olive, and the log file keeps them too.
     */
    @Test
    void swvShowsThePrintfOfTheRunningTarget() throws Exception {
        connect(0);
        firmware();
        P.SystemReset();
        click("swv");
        SWVWindowController v = (SWVWindowController) field(cfg, "SWVWindow");
        File logFile = new File(text("logFileField"));
        logFile.delete();
        enter("clockField", "");
        later("startBtn");
        assertEquals("Invalid system clock value", answer(ButtonType.OK));
        enter("clockField", "1");                       // too slow for the SWO clock
        later("startBtn");
        assertEquals("Frequency error", answer(ButtonType.OK));
        enter("clockField", "16");
        fx(() -> {
            v.colorsChk.setSelected(true);
            v.portCbx.setValue("0");
            return null;
        });
        click("startBtn");
        waitUntil("printf lines", () -> output().getChildren().size() >= 6);
        assertTrue(SWVWindowController.swvConfigured);
        assertTrue(log().contains("SWV configured: core clock 16000000 Hz"));
        fx(() -> {
            for (var n : output().getChildren()) {
                Text t = (Text) n;
                if (t.getText().contains("Hello from the target")) {
                    assertTrue(Set.of(Color.RED, Color.GREEN, Color.OLIVE).contains(t.getFill()), t.getText());
                }
            }
            return null;
        });
        click("stopBtn");                               // pause: nothing more comes
        // The line count is sampled 100 ms after stopping and again 400 ms later; equal counts
        // show the output stopped.
        Thread.sleep(100);
        int n = fx(() -> output().getChildren().size());
        Thread.sleep(400);
        assertEquals(n, fx(() -> output().getChildren().size()));
        assertTrue(Files.readString(logFile.toPath()).contains("] Hello from the target"));
        // With colours off and the output cleared, restarting shows the new lines in black.
        click("colorsChk");
        click("clearBtn");
        assertEquals(0, fx(() -> output().getChildren().size()));
        click("startBtn");                              // resumes without configuring again
        waitUntil("more lines", () -> output().getChildren().size() >= 2);
        assertEquals(Color.BLACK, fx(() -> ((Text) output().getChildren().get(0)).getFill()));
        click("stopBtn");
    }
}
