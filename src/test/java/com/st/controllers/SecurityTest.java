/*
 * Drives the security panel of the application end to end, the way a user would, against the
 * devices behind the numbered probes. Every test opens the panel through open(), which may connect
 * a probe first. Buttons whose handlers show modal dialogs are fired with later() and the dialog
 * is then closed with answer(). File choosers are filled in by xdotool shell scripts started
 * through sh(). Results are read from the log text written since mark() ran, from table cells, and
 * from the colour of the main progress bar. tidy() cancels any dialog still open and disconnects,
 * so each test starts from a disconnected application.
 */
package com.st.controllers;

import com.st.AppHarness;
import com.st.api.Programmer;
import com.st.updaterManager.Utility;
import com.sun.jna.Memory;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** The security panel on the simulated devices: its tabs, RDP regression with password, SFI, HSM, SSP, packages,
 * provisioning, debug authentication, Fast ROM and the package-creator links */
class SecurityTest extends AppHarness {
    /**
     * Native programmer interface, used to read memory and write option bytes directly, which sets
     * up or checks device state outside the panel.
     */
    static final Programmer P = Programmer.getInstance();
    /**
     * Eight bytes of sample firmware; written little-endian at an address they read back as the
     * word 0x04030201.
     */
    static final byte[] CODE = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Temporary directory created once per class; each test's images, keys and licences are
     * written into it by file().
     */
    static Path DIR;
    /** the log length at the start of the test */
    static int from;
    /**
     * The update server process started by serve(); it is destroyed in the RSSe package test's
     * finally block.
     */
    static Process server;
    /** shell: the GTK file chooser, a window of the program not among $3 (those shown before), waited for (10 s) and focused */
    static final String CHOOSER = "xdotool mousemove 0 0; B=\" $3 \"; f() { for x in $(xdotool search --onlyvisible --class '[Jj]ava'); do case \"$B\" in *\" $x \"*) ;; *) echo $x;; esac; done; };"
            + "for i in $(seq 100); do w=$(f | head -1); [ -n \"$w\" ] && break; sleep 0.1; done; [ -n \"$w\" ] || exit 1; xdotool windowfocus --sync $w;";
    /**
     * Runs CHOOSER, then types $1 into the new chooser and confirms it. A save dialog (where $2 is
     * "save") gets ctrl+a so the typed path replaces the proposed name; an open dialog gets the
     * location bar instead. Return is pressed up to four times, 0.8 s apart, until the chooser
     * window is gone, which gives exit 0. If it is still open after that, Escape closes it and the
     * script exits 1, which fails choose().
     */
    static final String PICK = CHOOSER + "if [ $2 = save ]; then xdotool key ctrl+a; else xdotool key ctrl+l Escape alt+Home; sleep 0.5; xdotool key ctrl+l; fi;"
            + "xdotool type --delay 10 \"$1\"; sleep 0.8; for i in 1 2 3 4; do xdotool search --onlyvisible --class '[Jj]ava' | grep -qx $w || exit 0; xdotool key Return; sleep 0.8; done;"
            + "xdotool key Escape; exit 1";

    @BeforeAll
    static void dir() throws Exception {
        // Made once for all tests, so files written by one test, such as user.obk, are still there
        // when a later step reads them back.
        DIR = Files.createTempDirectory("sec");
    }

    @BeforeEach
    void mark() throws Exception {
        // Storing the log length here lets logged() compare only text produced by the current
        // test.
        from = log().length();
    }

    @AfterEach
    void tidy() throws Exception {
        // Cancels every dialog still open, so a failed assertion does not leave a modal window
        // that blocks the next test; disconnecting afterwards returns the application to a known
        // state.
        while (fx(SecurityTest::dialog) != null) {
            answer(false);
        }
        disconnect();
    }

    // ---------------------------------------------------------------- helpers


    /** Waits for a modal dialog, presses its OK (else its cancel) button and gives its text */
    static String answer(boolean ok) throws Exception {
        // The dialog is looked up again on the FX thread after the wait, because the one seen
        // during the wait may be checked off that thread.
        waitUntil("a dialog", () -> dialog() != null);
        DialogPane p = fx(SecurityTest::dialog);
        Window w = fx(() -> p.getScene().getWindow());
        fx(() -> {
            // The filter keeps buttons whose cancel flag differs from ok. With ok = true this
            // picks the first non-cancel button; with ok = false it picks the first cancel button.
            // A dialog that has only one kind falls back to its first button.
            ButtonType b = p.getButtonTypes().stream().filter(t -> t.getButtonData().isCancelButton() != ok).findFirst()
                    .orElse(p.getButtonTypes().get(0));
            ((Button) p.lookupButton(b)).fire();
            return null;
        });
        // Waiting for the window to close makes the next step run only after the handler has gone
        // past showAndWait and acted on the choice.
        waitUntil("dialog closed", () -> !w.isShowing());
        // The content text is still readable after the dialog closes, so the caller can assert on
        // the message it showed.
        return p.getContentText();
    }

    /** Fires a control later, so that a modal dialog it opens does not block the test */
    static void later(String id) throws Exception {
        ButtonBase b = node(id);
        // Firing through runLater returns at once instead of waiting for the handler. A handler
        // that shows a dialog and waits for it would otherwise hold the test thread that must
        // answer that dialog.
        Platform.runLater(b::fire);
    }

    /** Fires a browse button and types the path into the file chooser it opens, as the user does */
    static void choose(String id, Object path, boolean save) throws Exception {
        // The windows already shown are recorded before the button fires, so the script can pick
        // out the chooser as the one new window.
        String before = windows();
        later(id);
        // The arguments become $1 (path), $2 ("save" or "open") and $3 (the earlier window list)
        // of PICK. A non-zero exit means the chooser never appeared or never closed.
        assertEquals(0, sh(PICK, path.toString(), save ? "save" : "open", before).waitFor(), "file chooser");
    }

    /** The windows of the program shown now */
    static String windows() throws Exception {
        // xdotool prints one window id per line; turning newlines into spaces gives the
        // space-separated list that CHOOSER matches with " $x ".
        return new String(new ProcessBuilder("xdotool", "search", "--onlyvisible", "--class", "[Jj]ava").start().getInputStream()
                .readAllBytes()).replace('\n', ' ');
    }

    static Process sh(String script, String... args) throws Exception {
        // Builds sh -c script sh args..., so "sh" becomes $0 and the first argument is $1. For
        // example, choose passes (path, "open", before), and the script sees $1 = path, $2 = open,
        // $3 = before.
        String[] cmd = new String[args.length + 4];
        System.arraycopy(new String[]{"sh", "-c", script, "sh"}, 0, cmd, 0, 4);
        System.arraycopy(args, 0, cmd, 4, args.length);
        // inheritIO sends the script's output and errors to the test console, and the caller waits
        // on the returned process for its exit code.
        return new ProcessBuilder(cmd).inheritIO().start();
    }

    /** Connects to the MPU, cancelling the layout file chooser its first connection opens */
    static void connectMpu() throws Exception {
        // The script starts before connect(5) because the chooser opens while the connection is
        // being made; it waits up to 10 s for the chooser and presses Escape. Empty $1 and $2 are
        // passed only so the window list lands in $3.
        Process p = sh(CHOOSER + "xdotool key Escape", "", "", windows());
        connect(5);
        // Waiting for the script makes sure the chooser was handled before the test goes on to use
        // the panel.
        p.waitFor();
    }

    /** Connects to the device of the probe at RDP level 1, accepting the read-out unprotection (level 0) offered */
    static void connectUnprotecting(int probe) throws Exception {
        fx(() -> {
            // Interface 0 and the probe index are chosen in the connection controls before
            // connecting, as the user would do.
            cfg.targetInterface.getSelectionModel().select(0);
            ((ComboBox<?>) field(cfg, "serialNumber")).getSelectionModel().select(probe);
            return null;
        });
        later("connection");
        // Accepting the read-out protection dialog is what lets the connection go on, by
        // unprotecting the device; waitUntil then confirms it ended up connected.
        assertTrue(answer(true).startsWith("Device is under Read Out Protection"));
        waitUntil("connected", () -> cfg.isConnected);
    }

    /** Connects to the device of the probe (none if negative), opens the security panel and the tab */
    static void open(int probe, int tab) throws Exception {
        // Probe 5 goes through connectMpu because its first connection opens a file chooser that
        // must be dismissed; a negative probe keeps whatever connection state exists.
        if (probe == 5) {
            connectMpu();
        } else if (probe >= 0) {
            connect(probe);
        }
        // The tab index is applied after the panel opens; which tabs are enabled depends on the
        // connected device, as tabsFollowTheConnectedDevice checks.
        click("sec");
        fx(() -> {
            ((TabPane) node("FeaturesTabs")).getSelectionModel().select(tab);
            return null;
        });
    }

    static void type(String id, String text) throws Exception {
        // The node is looked up first and its text is set on the FX thread; typing sets the whole
        // field content at once, with no key events.
        TextInputControl t = node(id);
        fx(() -> {
            t.setText(text);
            return null;
        });
    }

    static String text(String id) throws Exception {
        Node n = node(id);
        // Labels, text fields and combo boxes give their own text. A TextFlow gives the joined
        // text of its children, each of which must be a Text. Any other node is cast to Text. The
        // result is trimmed, so padding in a label does not affect comparisons.
        return fx(() -> n instanceof Labeled l ? l.getText() : n instanceof TextInputControl t ? t.getText()
                : n instanceof ComboBox<?> c ? String.valueOf(c.getValue()) : n instanceof TextFlow f
                ? f.getChildren().stream().map(x -> ((Text) x).getText()).collect(Collectors.joining()) : ((Text) n).getText()).trim();
    }

    /** Waits until the control shows the text */
    static void shows(String id, String expected) throws Exception {
        // Lookup failures count as not yet shown, so a control that only appears later is retried
        // until waitUntil gives up.
        waitUntil(id + " = " + expected, () -> {
            try {
                return text(id).equals(expected);
            } catch (Exception e) {
                return false;
            }
        });
    }

    static boolean shown(String id) throws Exception {
        // Reads the controller's field by name, so the id must match a field of the security
        // controller and not only a node id.
        Node n = (Node) field(main.getSecurityController(), id);
        // Visible, enabled and attached to a scene are all required; a hidden box, a disabled
        // button and a detached node all count as not shown.
        return fx(() -> n.isVisible() && !n.isDisabled() && n.getScene() != null);
    }

    static boolean on(String tab) throws Exception {
        SecurityWindowController s = main.getSecurityController();
        // A tab counts as on when it is not disabled; it may still be unselected.
        return !fx(() -> ((Tab) field(s, tab)).isDisabled());
    }

    /** The log lines written since the test started */
    static String logged() throws Exception {
        String l = log();
        // Math.min guards against a log shorter than the mark, in which case the whole log is
        // returned rather than an exception thrown.
        return l.substring(Math.min(from, l.length()));
    }

    /** Starts the update server's stand-in on a free port and points the program at it */
    static void serve() throws Exception {
        File out = new File(TARGET, "stub-server-sec");
        // Port 0 lets the system pick a free port. The socket is closed before the server starts
        // so the server can bind that same port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        out.mkdirs();
        ProcessBuilder b = new ProcessBuilder("sh", "stubs/server/start.sh", out.getPath(), "" + port)
                .redirectErrorStream(true).redirectOutput(new File(out, "server.log"));
        // Running with the test's own Java keeps the start script independent of whatever
        // JAVA_HOME the environment has.
        b.environment().put("JAVA_HOME", System.getProperty("java.home"));
        server = b.start();
        waitUntil("server", () -> {
            try {
                // The log file may not exist yet or may still be empty; a read error counts as not
                // ready, and the wait ends once the server prints "Serving".
                return Files.readString(out.toPath().resolve("server.log")).contains("Serving");
            } catch (Exception e) {
                return false;
            }
        });
        System.setProperty("javax.net.ssl.trustStore", new File(out, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("update.server", "https://127.0.0.1:" + port);
    }

    /** Waits for the log line, then gives the result shown by the progress bar: "ok", "failed" or "none" */
    static String result(String logLine) throws Exception {
        // An empty logLine is always contained in the log, so result("") skips this wait and only
        // waits for the background work.
        waitUntil(logLine, () -> {
            try {
                return logged().contains(logLine);
            } catch (Exception e) {
                return false;
            }
        });
        // Background threads named "Program S..." or "Get ..." must finish first, so the progress
        // bar has its final colour when it is read.
        waitUntil("background work", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Program S") || t.getName().startsWith("Get ")));
        String style = fx(() -> ((ProgressBar) field(main, "progressBar")).getStyle());
        // The bar's inline style holds a colour. One hex value maps to "ok", another to "failed",
        // and a style with neither gives "none".
        return style.contains("BACB16") ? "ok" : style.contains("AE0158") ? "failed" : "none";
    }

    /** The text of a table cell as shown */
    static String cell(String table, int row, int col) throws Exception {
        TableView<?> t = (TableView<?>) field(main.getSecurityController(), table);
        // getCellData gives the cell's value; String.valueOf turns a missing value into "null" and
        // not an exception.
        return fx(() -> String.valueOf(t.getColumns().get(col).getCellData(row)));
    }

    static int rows(String table) throws Exception {
        TableView<?> t = (TableView<?>) field(main.getSecurityController(), table);
        // Counts the table's items; 0 confirms a table was cleared after a failure.
        return fx(() -> t.getItems().size());
    }

    static Path file(String name, byte[] data) throws Exception {
        // Files with the same name overwrite each other inside DIR; tests rely on this when they
        // reuse names such as rsse.bin or key.pem.
        Path f = DIR.resolve(name);
        Files.write(f, data);
        return f;
    }

    /** A secure image of the stand-in format: "SFI1" or "SSP1", count, firmware ID, then items of little-endian words */
    static Path image(String name, String magic, String fw, int count, Object... items) throws Exception {
        // The header is 4 magic bytes, a 4-byte count and the firmware ID padded or cut to 16
        // bytes, 24 bytes in all. Items follow: an Integer adds 4 little-endian bytes and a byte[]
        // is copied as is. The 4096-byte buffer is trimmed to position(), so an image with three
        // 20-byte segments is 84 bytes long.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // The count is written as given, without being checked against the number of items.
        b.put(magic.getBytes()).putInt(count).put(Arrays.copyOf(fw.getBytes(), 16));
        for (Object i : items) {
            if (i instanceof Integer v) {
                b.putInt(v);
            } else {
                b.put((byte[]) i);
            }
        }
        return file(name, Arrays.copyOf(b.array(), b.position()));
    }

    /** An SFI segment: type letter, address and data */
    static byte[] seg(char type, int addr, byte[] data) {
        // Layout: one type byte, three zero bytes, the 4-byte address, the 4-byte data length,
        // then the data. A segment of CODE is 12 + 8 = 20 bytes; an empty pause or resume segment
        // is 12 bytes.
        return ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).put(new byte[3])
                .putInt(addr).putInt(data.length).put(data).array();
    }

    /** An OB key file: destination, size, encryption flag, then the key */
    static Path obk(String name, int dest, int encrypt, String key) throws Exception {
        // The size field is the key's character count, so "0123456789ABCDEF" gives a 28-byte file
        // whose table shows size 0x00000010.
        return file(name, ByteBuffer.allocate(12 + key.length()).order(ByteOrder.LITTLE_ENDIAN).putInt(dest)
                .putInt(key.length()).putInt(encrypt).put(key.getBytes()).array());
    }

    /** Closes the debug port of the connected device behind a debug authentication configuration, disconnected */
    static void closeWith(String config) throws Exception {
        // Provisions the configuration as an unencrypted key at the destination used for debug
        // authentication. Writing PRODUCT_STATE then closes the device, and the panel later finds
        // it closed through discovery while disconnected.
        assertEquals(0, P.OBkeyProv(new WString(obk("da.obk", 0x0FFD0100, 0, config).toString())));
        assertEquals(0, P.WriteOptionBytes("-ob PRODUCT_STATE=0x72"));
        disconnect();
    }

    /** Selects the permission row as the user does */
    static void permit(int row) throws Exception {
        // The check table's column 1 holds radio buttons as cell data; firing one on the FX thread
        // selects that permission as a click would.
        TableView<?> t = (TableView<?>) field(main.getSecurityController(), "check");
        fx(() -> {
            ((RadioButton) t.getColumns().get(1).getCellData(row)).fire();
            return null;
        });
    }

    static int read32(int addr) {
        PointerByReference p = new PointerByReference();
        // A non-zero status fails the test, so callers only ever see a word that was actually
        // read.
        assertEquals(0, P.ReadMemory(addr, p, 4));
        // The four bytes read are taken as one int, so bytes 1, 2, 3, 4 at the address read back
        // as 0x04030201.
        return p.getValue().getInt(0);
    }

    static void reconnected() throws Exception {
        // The first wait can pass on a connection flag that has not yet dropped. The half-second
        // pause and second wait make the test go on only once the device is connected again after
        // the operation.
        waitUntil("reconnected", () -> cfg.isConnected);
        Thread.sleep(500);
        waitUntil("reconnected", () -> cfg.isConnected);
    }

    // ---------------------------------------------------------------- tabs

    @Test
    void tabsFollowTheConnectedDevice() throws Exception {
        // Each open switches devices on the same panel, so the asserts check that the enabled tabs
        // and shown boxes are recomputed for each newly connected device.
        open(0, 0);                                     // 0x413: no secure feature but the RDP tab
        assertTrue(on("RDPRegPswd"));
        assertFalse(on("SFI") || on("OBKeyProv") || on("SSP") || on("DA"));
        open(2, 1);                                     // 0x484: SFI with module files, OB keys
        assertTrue(on("SFI") && on("OBKeyProv") && !on("SSP"));
        assertTrue(shown("MCSV_HBox") && shown("ECSV_HBox") && shown("selectRSSeFile"));
        assertTrue(shown("Mustang") && !shown("Little"));
        open(1, 1);                                     // 0x482: SFI with RSSe only, its family chosen
        assertTrue(on("SFI") && !on("OBKeyProv"));
        assertFalse(shown("MCSV_HBox") || shown("ECSV_HBox"));
        // The family combo box is filled in from the connected device and disabled; once
        // disconnected it becomes editable again, as the last assert checks.
        assertEquals("STM32U5", fx(() -> ((ComboBox<?>) node("deviceCbx")).getValue()));
        assertTrue(fx(() -> node("deviceCbx").isDisabled()));
        open(8, 2);                                     // 0x474: password provisioning
        assertTrue(on("OBKeyProv") && shown("Little") && !shown("Mustang"));
        open(5, 4);                                     // 0x500 MPU: SSP only
        assertTrue(on("SSP"));
        assertFalse(on("SFI") || on("RDPRegPswd") || on("OBKeyProv") || on("DA"));
        // Disconnecting enables debug authentication, since its discovery works on a device that
        // cannot be connected.
        disconnect();                                   // disconnected: discovery of debug authentication
        assertTrue(on("DA"));
        assertFalse(fx(() -> node("deviceCbx").isDisabled()));
    }

    // ---------------------------------------------------------------- RDP regression with password

    @Test
    void rdpLevel1PasswordLocksUnlocksAndIsDisabled() throws Exception {
        open(1, 0);                                     // 0x482: two 32-bit words
        // With two words only, the third and fourth fields stay hidden for this device.
        assertFalse(shown("PasswordRDP1Third") || shown("PasswordRDP1Forth"));
        assertEquals("not active", text("OEM1status"));
        type("PasswordRDP1First", "0x1234abcd");
        // A second word with fewer than 8 hex digits is refused by the size check; the zero-padded
        // "0x00005678" below passes.
        type("PasswordRDP1Second", "0x5678");
        later("LockRDP1");
        assertEquals("For U5 and WBA : Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits", answer(true));
        type("PasswordRDP1Second", "0x00005678");
        later("LockRDP1");
        assertEquals("Locking the RDP regression from level 1 with a password.", answer(true));
        // Locking makes the application reconnect, after which the status label shows the key as
        // active.
        reconnected();
        shows("OEM1status", "active");
        // Raises protection directly through the programmer, so the unlock below has something to
        // regress.
        assertEquals(0, P.WriteOptionBytes("-ob RDP=0xBB"));
        // A key differing only in the last digit is refused by the device, which shows as a failed
        // progress bar.
        type("PasswordRDP1Second", "0x00005679");
        later("UnlockRDP1");
        answer(true);
        assertEquals("failed", result("Wrong OEM1 key: RDP regression refused"));
        type("PasswordRDP1Second", "0x00005678");
        later("UnlockRDP1");
        assertEquals("Unlocking the RDP regression from level 1 with a password.", answer(true));
        assertEquals("ok", result("OEM1 key accepted: RDP level 1 -> 0, flash erased"));
        later("DisablePswdRDP1");
        assertEquals("Disable the RDP regression with a password.", answer(true));
        reconnected();
        shows("OEM1status", "not active");
        // Disabling the key also clears the first password field.
        assertEquals("", text("PasswordRDP1First"));
        assertTrue(logged().contains("OEM1 key disabled"));
    }

    @Test
    void rdpLevel2PasswordUnlocksWhileDisconnected() throws Exception {
        open(1, 0);                                     // 0x482 over ST-LINK
        type("PasswordRDP2First", "0xCAFE0001");
        type("PasswordRDP2Second", "0xCAFE0002");
        later("LockRDP2");
        assertEquals("Locking the RDP regression from level 2 with a password.", answer(true));
        reconnected();
        shows("OEM2status", "active");
        // Refreshing asks the device for its authentication ID, which is derived from the locked
        // key.
        click("refreshAuthID");
        assertEquals("0x9A", text("AuthID"));             // 1 + (sum of the key bytes) % 254
        assertEquals(0, P.WriteOptionBytes("-ob RDP=0xCC"));
        // The level 2 unlock is sent with no connection, so it goes through the probe while
        // disconnected.
        disconnect();
        later("UnlockRDP2");
        assertEquals("Unlocking the RDP regression from level 2 with a password.", answer(true));
        assertEquals("ok", result("OEM2 key accepted: RDP level 2 -> 1"));
        // After the regression the device is protected, so connecting needs the unprotecting
        // dialog accepted.
        connectUnprotecting(1);
        later("DisablePswdRDP2");
        answer(true);
        reconnected();
        shows("OEM2status", "not active");
        click("refreshAuthID");
        // With the key disabled, the refreshed ID falls back to the dash placeholder.
        assertEquals("0x---", text("AuthID"));
        // The empty log line makes this wait only for the background job, then requires a green
        // progress bar.
        assertEquals("ok", result(""));
    }

    @Test
    void rdpLevel2PasswordOfTwoWordsIsSentWhileConnected() throws Exception {
        open(1, 0);                                     // 0x482 over ST-LINK: two 32-bit words
        // Locks the key directly, without raising the protection level. Unlocking from the panel
        // while connected then reports that the device is not at level 2. The final
        // DisablePswdRDP2 clears the key again.
        assertEquals(1, P.LockRDP2(0xCAFE0003L, 0xCAFE0004L, 0, 0));
        type("PasswordRDP2First", "0xCAFE0003");
        type("PasswordRDP2Second", "0xCAFE0004");
        later("UnlockRDP2");
        answer(true);
        assertEquals("ok", result("OEM2 key accepted; the device is not at RDP level 2"));
        assertEquals(1, P.DisablePswdRDP2());
    }

    @Test
    void rdpLevel2PasswordOfFourWordsUnlocksOverJLink() throws Exception {
        open(6, 0);                                     // 0x459: four 32-bit words
        assertEquals("STM32U0", fx(() -> ((ComboBox<?>) node("deviceCbx")).getValue()));
        assertTrue(shown("PasswordRDP2Third") && shown("PasswordRDP2Forth"));
        // The fourth word has only 7 hex digits, so the first lock is refused with the 128-bit
        // size message; the corrected value is typed before the second attempt.
        String[] words = {"0x00000001", "0x00000002", "0x00000003", "0x0000004"};
        for (int i = 0; i < 4; i++) {
            type("PasswordRDP2" + new String[]{"First", "Second", "Third", "Forth"}[i], words[i]);
        }
        later("LockRDP2");
        assertEquals("For U0 and U3 : Your OEM2 key must be composed of 128 bits: first, Second, Third & Forth Size must be 32 bits", answer(true));
        type("PasswordRDP2Forth", "0x00000004");
        later("LockRDP2");
        answer(true);
        reconnected();
        shows("OEM2status", "active");
        assertEquals(0, P.WriteOptionBytes("-ob RDP=0xCC"));
        disconnect();
        fx(() -> {
            // The unlock then runs through the J-Link interface, chosen by its serial, instead of
            // ST-LINK.
            cfg.targetInterface.setValue("J-Link / Flasher ");
            ((ComboBox<String>) field(cfg, "serialNumberJlink")).setValue("600000006");
            return null;
        });
        later("UnlockRDP2");
        answer(true);
        // Over this interface the unlock shows a second dialog asking for a power cycle before the
        // result is logged.
        assertEquals("Please perform a power cycle by powering off then on your device.", answer(true));
        assertEquals("ok", result("OEM2 key accepted: RDP level 2 -> 1"));
        connectUnprotecting(6);
        // Clears the key through the programmer, so the device ends without a level 2 password.
        assertEquals(1, P.DisablePswdRDP2());
    }

    // ---------------------------------------------------------------- HSM, chip certificate and product ID, SFI

    @Test
    void hsmInformationLicenceCertificateAndProductId() throws Exception {
        open(1, 1);
        click("hsmGetInfo");
        // Row 0 holds the firmware ID label and value; rows 2 to 4 hold the state, version and
        // supported mode values in column 1.
        assertEquals("Firmware ID: SIM-HSM-SLOT-01", cell("hsmInfo", 0, 0) + " " + cell("hsmInfo", 0, 1));
        assertEquals("OPERATIONAL_STATE 2 SFI", cell("hsmInfo", 2, 1) + " " + cell("hsmInfo", 3, 1) + " " + cell("hsmInfo", 4, 1));
        // The counter is read before the licence is taken, since each licence drawn from the HSM
        // lowers it by one.
        int counter = Integer.parseInt(cell("hsmInfo", 1, 1));
        Path lic = DIR.resolve("hsm.bin");
        choose("hsmLicense", lic, true);
        assertEquals("ok", result("Licence for this chip written to " + lic));
        assertEquals("SLIC", new String(Files.readAllBytes(lic), 0, 4));
        click("hsmGetInfo");
        assertEquals(String.valueOf(counter - 1), cell("hsmInfo", 1, 1));
        Path cert = DIR.resolve("chip.bin");
        choose("certificate", cert, true);
        assertEquals("ok", result("Chip certificate written to " + cert));
        // The regex keeps only the word after "Product ID: " at the end of the certificate text,
        // and that word must match the product ID button's output.
        String id = Files.readString(cert).replaceAll("(?s).*Product ID: (\\w+)\\s*", "$1");
        click("chipProductId");
        assertEquals(id, text("ProductId"));
        assertTrue(id.startsWith("482"));
        fx(() -> {
            ((Spinner<Integer>) node("hsmSlotID")).getValueFactory().setValue(3);
            return null;
        });
        later("hsmGetInfo");
        assertEquals("Failed to get HSM info!", answer(true));
        assertEquals(0, rows("hsmInfo"));
    }

    @Test
    void sfiImageIsListedAndInstalledWithALicenceOrTheHsm() throws Exception {
        open(1, 1);
        Path lic = DIR.resolve("sfi-licence.bin");
        // A licence is first drawn from the HSM and saved, so the licence-file mode below has a
        // licence for this chip to use.
        choose("hsmLicense", lic, true);
        result("Licence for this chip written to");
        choose("browseRSSeFile", file("rsse.bin", CODE), false);
        // Three segments: firmware at 0x08010000, then an empty pause and an empty resume. The
        // table shows them as rows 0 to 2, with row 0 giving index 1, type, 8 bytes and the
        // address.
        Path img = image("app.sfi", "SFI1", "SIM-HSM-SLOT-01", 3, seg('F', 0x08010000, CODE), seg('P', 0, new byte[0]), seg('R', 0, new byte[0]));
        choose("browseSfiFile", img, false);
        assertEquals("1 Firmware 8 0x8010000", cell("ParsedSFIInfo", 0, 0) + " " + cell("ParsedSFIInfo", 0, 1) + " "
                + cell("ParsedSFIInfo", 0, 2) + " " + cell("ParsedSFIInfo", 0, 3));
        assertEquals("Pause Resume", cell("ParsedSFIInfo", 1, 1) + " " + cell("ParsedSFIInfo", 2, 1));
        choose("browseSfiLicenseFile", lic, false);
        click("startSfiProgramming");
        assertEquals("ok", result("SFI: secure firmware installed (3 segments)"));
        // Reading the flash back confirms the segment was written: CODE read little-endian is
        // 0x04030201.
        assertEquals(0x04030201, read32(0x08010000));
        fx(() -> {
            ((RadioButton) node("sfiWithHsm")).fire();
            return null;
        });
        byte[] other = {9, 9, 9, 9};
        choose("browseSfiFile", image("app2.sfi", "SFI1", "SIM-HSM-SLOT-01", 1, seg('F', 0x08020000, other)), false);
        click("startSfiProgramming");
        assertEquals("ok", result("SFI: secure firmware installed (1 segments)"));
        assertEquals(0x09090909, read32(0x08020000));
    }

    // ---------------------------------------------------------------- SSP

    @Test
    void sspIsProgrammedOnTheMpuWithItsHsmLicenceCertificateAndProductId() throws Exception {
        open(5, 4);
        fx(() -> {
            ((Spinner<Integer>) node("sspHsmSlotID")).getValueFactory().setValue(2);
            return null;
        });
        click("sspHsmGetInfo");
        assertEquals("SIM-HSM-SLOT-02 SSP", cell("sspHsmInfo", 0, 1) + " " + cell("sspHsmInfo", 4, 1));
        // The TF-A file is picked first, since the licence, certificate and product ID steps below
        // come after it.
        choose("browseTfaFile", file("tf-a.stm32", CODE), false);
        Path lic = DIR.resolve("ssp-licence.bin");
        choose("mpuGetLicense", lic, true);
        assertEquals("ok", result("Licence for this chip written to " + lic));
        Path cert = DIR.resolve("mpu-cert.bin");
        choose("mpuCertificate", cert, true);
        assertEquals("ok", result("Chip certificate written to " + cert));
        // Phase 0x1 before provisioning; after reconnecting, the next phase 0x2 confirms the OTP
        // words were programmed.
        shows("sspActualPhase", "0x1");
        click("mpuProductId");
        String id = Files.readString(cert).replaceAll("(?s).*Product ID: (\\w+)\\s*", "$1");
        shows("sspProductId", id);
        // Items are pairs of OTP word number and value, so the count of 2 covers words 93 and 94.
        Path ssp = image("otp.ssp", "SSP1", "SIM-HSM-SLOT-02", 2, 93, 0xA5A5A5A5, 94, 0x5A5A5A5A);
        choose("browseSspFile", ssp, false);
        choose("browseSspLicenseFile", lic, false);
        later("startSspProgramming");
        assertEquals("Start SSP...\nDo you confirm ?", answer(true));
        assertEquals("ok", result("SSP: 2 OTP words provisioned and locked"));
        // The MPU must be reconnected after provisioning, through connectMpu, to read the new
        // phase.
        connectMpu();
        shows("sspActualPhase", "0x2");
        fx(() -> {
            ((RadioButton) node("sspWithHsm")).fire();
            ((Spinner<Integer>) node("sspHsmSlotID")).getValueFactory().setValue(2);
            return null;
        });
        later("startSspProgramming");
        answer(true);
        assertEquals("failed", result("SSP: OTP word 93 is out of range or locked"));
    }

    // ---------------------------------------------------------------- debug authentication

    @Test
    void debugAuthenticationWithKeyAndCertificateOpensAndClosesDebugThenRegresses() throws Exception {
        // TrustZone is enabled before closing, so discovery offers the certificate mode for this
        // device.
        connect(2);                                     // 0x484 with TrustZone: certificate mode
        assertEquals(0, P.WriteOptionBytes("-ob TZEN=0xB4"));
        closeWith("KEY-ID-0001");
        // A negative probe keeps the closed device disconnected, and BD runs discovery on it.
        open(-1, 3);
        click("BD");
        assertEquals("Certificate ST_LIFECYCLE_CLOSED 0x484", cell("DiscoveryTab", 0, 1) + " " + cell("DiscoveryTab", 2, 1)
                + " " + cell("DiscoveryTab", 3, 1));
        // Before the key and certificate are loaded, only the first steps are shown; the
        // permission table V4 appears once BC has checked them.
        assertTrue(shown("V1") && shown("V2") && !shown("V4"));
        choose("KB", file("key.pem", CODE), false);
        // The certificate text names the same key ID that closeWith provisioned.
        choose("CB", file("da.b64", "CERT FOR KEY-ID-0001".getBytes()), false);
        click("BC");
        assertTrue(shown("V4"));
        assertEquals("Secure Intrusive Debug (Level1)", cell("check", 3, 0));
        // Row 3 is the secure intrusive debug permission asserted above; BS sends it and the
        // device reconnects open.
        permit(3);
        click("BS");
        waitUntil("connected", () -> cfg.isConnected);
        assertTrue(logged().contains("Debug authentication succeeded: debug opened"));
        disconnect();
        later("closeDebug");
        assertEquals("Do you want to close debug ?", answer(true));
        assertTrue(logged().contains("Debug closed"));
        later("connection");                            // closed again: the connection finds it protected
        // The cancel button is pressed, so the test stays disconnected and runs discovery again
        // for the regression.
        assertTrue(answer(false).startsWith("Device is under Read Out Protection"));
        assertFalse(cfg.isConnected);
        click("BD");
        choose("KB", file("key.pem", CODE), false);
        click("BC");
        // Row 7 asks for a full regression, which erases the device and leaves it open, as the log
        // line checks.
        permit(7);
        click("BS");
        waitUntil("connected", () -> cfg.isConnected);
        assertTrue(logged().contains("Full regression done: device erased and open"));
        // Clearing TrustZone returns the device to its state before the test.
        assertEquals(0, P.WriteOptionBytes("-ob TZEN=0xC3"));
    }

    @Test
    void debugAuthenticationWithPasswordRegressesTheDevice() throws Exception {
        connect(8);                                     // 0x474: password mode
        // The password provisioned by closeWith must match the content of password.bin below for
        // the regression to succeed.
        closeWith("dapass01");
        open(-1, 3);
        click("BD");
        assertEquals("Password ST_LIFECYCLE_CLOSED 0x474", cell("DiscoveryTab", 0, 1) + " " + cell("DiscoveryTab", 2, 1)
                + " " + cell("DiscoveryTab", 3, 1));
        assertEquals("Full Regression", text("BP"));
        // Password mode shows the password step V3 and hides the key step V1, and its button is
        // labelled "Full Regression".
        assertTrue(shown("V3") && !shown("V1"));
        choose("DApwdbrowse", file("password.bin", "dapass01".getBytes()), false);
        click("BP");
        waitUntil("connected", () -> cfg.isConnected);
        assertTrue(logged().contains("Full regression done: device erased and open"));
    }

    // ---------------------------------------------------------------- provisioning

    @Test
    void obKeyFileIsShownAndProvisioned() throws Exception {
        open(2, 2);                                     // 0x484
        choose("browseobk", obk("user.obk", 0x0FFD0200, 1, "0123456789ABCDEF"), false);
        // Row 0 column 0 is the destination label. The destination, size and encryption flag
        // values are in column 1 of rows 0 to 2, and the last is trimmed before comparing.
        assertEquals("Destination 0x0ffd0200 0x00000010 00000001", cell("obk", 0, 0) + " " + cell("obk", 0, 1) + " "
                + cell("obk", 1, 1) + " " + cell("obk", 2, 1).trim());
        click("startObkProv");
        assertEquals("ok", result("OB key provisioned: 16 bytes at 0x0FFD0200, encrypted"));
        // The first 20 bytes of user.obk keep the 12-byte header claiming 16 bytes but only 8 key
        // bytes, so provisioning is refused.
        choose("browseobk", file("short.obk", Arrays.copyOf(Files.readAllBytes(DIR.resolve("user.obk")), 20)), false);
        click("startObkProv");
        assertEquals("failed", result("Invalid OBK file: 20 bytes for a 16-byte key"));
    }

    @Test
    void passwordIsProvisionedOnceWithItsFile() throws Exception {
        open(8, 2);                                     // 0x474
        // Provisioning writes to OTP, which survives between runs. A top byte of 0x5A means a
        // password is already stored, and the checks below then depend on this flag.
        boolean fresh = read32(0x08FFF000) >>> 24 != 0x5A;
        Path dir = Files.createDirectories(DIR.resolve("pwd"));
        choose("BrowsePassword", dir, false);
        type("PasswordProv", "abc");
        later("startPwdProv");
        // "abc" is 3 bytes, below the 4-byte minimum; "pass1234" is 8 bytes and passes.
        assertEquals("Password Size must be between 4 and 16 Bytes", answer(true));
        // Eye swaps the masked field for the plain one, which shows the text already typed.
        click("Eye");
        assertTrue(shown("disp") && !shown("PasswordProv"));
        assertEquals("abc", text("disp"));
        type("disp", "pass1234");
        click("startPwdProv");
        if (fresh) {
            assertTrue(logged().contains("Password provisioned; password file written to " + dir.resolve("password.bin")));
            // The password file holds the raw password bytes, with nothing added.
            assertEquals("pass1234", Files.readString(dir.resolve("password.bin")));
            assertEquals(0x5A087034, read32(0x08FFF000));  // OTP: written mark, length, first and last bytes
        }
        assertTrue(logged().contains(fresh ? "Option bytes successfully programmed" : "A password is already provisioned"));
    }

    @Test
    void blueNrgOtpIsProvisionedFromACFileAndLocked() throws Exception {
        // Disconnects first, since this device is reached through UART and its serial port.
        disconnect();
        fx(() -> {
            cfg.targetInterface.setValue("UART");
            ((ComboBox<String>) field(cfg, "port")).setValue("/dev/ttySIM10");
            return null;
        });
        click("connection");                            // BlueNRG over its bootloader
        waitUntil("connected", () -> cfg.isConnected);
        open(-1, 2);
        assertTrue(shown("BlueNRG") && !shown("Mustang") && !shown("Little"));
        type("otpAddress", "0x10001800");
        click("otpStartProvisionningButton");
        // Provisioning with no file chosen is refused before any write.
        assertEquals("Invalid file path, only *.c is accepted.", answer(true));
        // The bytes are parsed from the C array initializer, so 0x11, 0x22, 0x33, 0x44 read back
        // little-endian as 0x44332211.
        choose("otpBrowseFolderButton", file("key.c", "const uint8_t key[] = {0x11, 0x22, 0x33, 0x44};".getBytes()), false);
        fx(() -> {
            ((CheckBox) node("otpLockCheckbox")).setSelected(true);
            return null;
        });
        click("otpStartProvisionningButton");
        result("4 bytes provisioned at 0x10001800, area locked");
        assertEquals(0x44332211, read32(0x10001800));
        // With the lock box ticked, a second run is refused because the area is now locked.
        click("otpStartProvisionningButton");
        result("The OTP area is locked");
        // "G" is not a hex digit, so the address check fails before any write.
        type("otpAddress", "0x1000180G");
        click("otpStartProvisionningButton");
        assertEquals("Invalid address.", answer(true));
    }

    // ---------------------------------------------------------------- Fast ROM tab, package creator links

    @Test
    void fastRomTabShowsItsPanelWithoutTheLog() throws Exception {
        open(0, 5);
        Node log = (Node) field(main, "logPanel");
        // Tab 5 is the Fast ROM tab, and selecting it hides the log panel of the main window.
        assertEquals("FastRomTab", fx(() -> ((TabPane) node("FeaturesTabs")).getSelectionModel().getSelectedItem().getId()));
        assertFalse(fx(log::isVisible));
        assertNotNull(fx(() -> ((ScrollPane) node("FastROMScroll")).getContent()));
        // On the MPU the Fast ROM tab is disabled and the log panel is visible again.
        open(5, 0);
        assertTrue(fx(log::isVisible));
        assertFalse(on("FastRomTab"));
    }

    @Test
    void packageCreatorLinksTellItIsMissing() throws Exception {
        open(1, 1);
        later("TPCHypLink");
        // Both package creator links, on the SFI tab and on the SSP tab, report the same failure
        // here.
        assertEquals("Cannot launch TPC for the current install package", answer(true));
        open(5, 4);
        later("sspTPCHypLink");
        assertEquals("Cannot launch TPC for the current install package", answer(true));
    }

    // ---------------------------------------------------------------- X-CUBE-RSSe package

    @Test
    void rssePackageIsImportedCheckedAndUpgradedBehindTheLicence() throws Exception {
        // The archive's entries sit under a folder with the package's name, so importing unpacks
        // them to pkg. The CSV maps die IDs 0x482 and 0x484 to their folder and file.
        Path zip = DIR.resolve("rsse.zip"), pkg = Path.of(Utility.getProgrammerPath(), "X-CUBE-RSSe", "X-CUBE-RSSe_1.0.0");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String[] e : new String[][]{{"Release_Notes.html", "<h1>X-CUBE-RSSe v1.0.0</h1>"},
                    {"RSSe/RSSe.csv", "Die,Folder,Type,File,Comment\n0x482,U5,bin,u5.bin,-\n0x484,H5,bin,h5.bin,-\n"},
                    {"RSSe/U5/u5.bin", "u5"}, {"RSSe/H5/h5.bin", "h5"}}) {
                z.putNextEntry(new ZipEntry(pkg.getFileName() + "/" + e[0]));
                z.write(e[1].getBytes());
            }
        }
        open(1, 1);
        // Before serve() runs, no server answers, so the status shows a failed connection.
        shows("RSSePkgStatus", "Server status: Connection failed !");
        choose("importRSSePBtn", zip, false);
        shows("RSSeVersion", "Version : v1.0.0");
        assertTrue(logged().contains("The X-CUBE-RSSe  package is imported successfully."));
        // After the import, the file listed for the connected 0x482 device comes from the package;
        // switching to 0x484 lists the H5 file.
        shows("selectRSSeFile", pkg.resolve("RSSe/U5/u5.bin").toString());
        open(2, 1);                                     // the files of the connected device, read from the package
        shows("selectRSSeFile", pkg.resolve("RSSe/H5/h5.bin").toString());
        try {
            serve();
            // Switching to another tab and back makes the panel ask the server again, now that
            // update.server is set.
            open(-1, 0);
            open(-1, 1);
            shows("RSSePkgStatus", "Package status: New version v2.1.0 available for download");
            assertTrue(shown("xCubeRSSeUpgradeBtn") && shown("mainChanges"));
            fx(() -> {
                ((TitledPane) node("mainChanges")).setExpanded(true);
                return null;
            });
            shows("xCubeLogContent", "X-CUBE-RSSe v2.1.0\n- Stand-in package of the local update server");
            later("xCubeRSSeUpgradeBtn");
            // Declining the licence agreement must stop the upgrade before any download starts.
            assertTrue(answer(false).startsWith("The package is provided under the terms of the licence agreement"));
            assertFalse(logged().contains("Downloading"));
            later("xCubeRSSeUpgradeBtn");
            answer(true);
            // After the licence is accepted, a second dialog reports the download and
            // installation, and the status and version labels then update.
            assertEquals("The X-CUBE-RSSe package was downloaded and installed", answer(true));
            shows("RSSePkgStatus", "Package status: Up-to-date");
            shows("RSSeVersion", "Version : v2.1.0");
        } finally {
            if (server != null) {
                server.destroy();
            }
            // Only the server and update.server are reset; the trust store properties stay set for
            // the rest of the run.
            System.clearProperty("update.server");
        }
    }

    // ---------------------------------------------------------------- refusals and faults the jobs rest on

    @Test
    void sfiRefusesBadImagesForeignLicencesAndTheDebugPortOfOldH5() throws Exception {
        open(1, 1);
        choose("browseSfiFile", file("junk.sfi", CODE), false);
        // Eight bytes without a header cannot be parsed, so a dialog appears, the table stays
        // empty and the job logs a failure.
        assertEquals("Could not parse the file!", answer(true));
        assertEquals(0, rows("ParsedSFIInfo"));
        assertEquals("failed", result("Not a valid secure firmware image"));
        choose("browseRSSeFile", file("rsse.bin", CODE), false);
        choose("browseSfiFile", image("ok.sfi", "SFI1", "SIM-HSM-SLOT-01", 1, seg('F', 0x08030000, CODE)), false);
        // A licence built from its magic, firmware ID and 16 other bytes is not tied to this chip,
        // so installation is refused.
        choose("browseSfiLicenseFile", file("other.bin", ("SLIC" + "SIM-HSM-SLOT-01\0" + "0123456789abcdef").getBytes()), false);
        click("startSfiProgramming");
        assertEquals("failed", result("The licence is not for this chip and firmware"));
        open(2, 1);                                     // 0x484 over ST-LINK: refused while its SFSP is 1.1.0
        Memory v = new Memory(4);
        v.setInt(0, 0x00010100);
        // Writes the version word into the device's memory so the panel reads an old version and
        // refuses SFI through the debug port.
        assertEquals(0, P.SectorEdit(0x0BF960CC, v, 4));
        fx(() -> {
            ((RadioButton) node("sfiWithHsm")).fire();
            return null;
        });
        choose("browseSfiFile", image("h5.sfi", "SFI1", "SIM-HSM-SLOT-01", 1, seg('F', 0x08030000, CODE)), false);
        later("startSfiProgramming");
        assertTrue(answer(true).startsWith("[H5]: SFI is not yet supported via JTAG interface!"));
        // Writing the higher version word lets the same device accept SFI, here with its module
        // files added.
        v.setInt(0, 0x00020000);
        assertEquals(0, P.SectorEdit(0x0BF960CC, v, 4));
        choose("browseMcsvFile", file("m.mcsv", CODE), false);
        choose("browseEcsvFile", file("e.ecsv", CODE), false);
        click("startSfiProgramming");
        assertEquals("ok", result("SFI: secure firmware installed (1 segments)"));
    }

    @Test
    void importedRssePackageFilesAreListedAtOnce() throws Exception {
        open(1, 1);
        Path f = file("imported.bin", CODE);
        fx(() -> {
            // The static setter is called on the FX thread; the listed file must show without the
            // panel being reopened.
            SecurityWindowController.setImportedRSSeFiles(List.of(f.toFile()));
            return null;
        });
        shows("selectRSSeFile", f.toString());
    }

    @Test
    void mpuProductIdFailureIsShownOnTheSspTab() throws Exception {
        open(1, 1);
        click("chipProductId");
        // The MCU's product ID is kept, so the end of the test can check that the MPU failure did
        // not overwrite it.
        String mcu = text("ProductId");
        open(5, 4);
        Path tfa = file("gone.stm32", CODE);
        choose("browseTfaFile", tfa, false);
        // Deleting the TF-A file after it is chosen makes the product ID job fail when it opens
        // it, leaving the SSP label at "-".
        Files.delete(tfa);
        click("mpuProductId");
        assertEquals("failed", result("Cannot open file " + tfa));
        shows("sspProductId", "-");
        assertEquals(mcu, text("ProductId"));
    }

    @Test
    void debugAuthenticationRefusesTargetsWithoutItOrOpen() throws Exception {
        open(-1, 3);
        fx(() -> {
            ((ComboBox<?>) field(cfg, "serialNumber")).getSelectionModel().select(0);
            return null;
        });
        later("BD");                                    // 0x413 has no debug authentication
        assertEquals("Failed to communicate with target !", answer(true));
        fx(() -> {
            ((ComboBox<?>) field(cfg, "serialNumber")).getSelectionModel().select(8);
            return null;
        });
        click("BD");                                    // 0x474 open
        assertEquals("ST_LIFECYCLE_OPEN", cell("DiscoveryTab", 2, 1));
        choose("DApwdbrowse", file("password.bin", "dapass01".getBytes()), false);
        later("BP");
        assertEquals("You Can't perform Debug authentication with an 'OPEN' target !", answer(true));
        // After the refusal the discovery table's state cell is reset to "--".
        assertEquals("--", cell("DiscoveryTab", 2, 1));
    }
}
