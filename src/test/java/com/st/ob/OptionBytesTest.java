/*
 * End-to-end tests that drive the programmer's option bytes, factory reset and OTP panels against
 * simulated devices, each chosen by a probe index. Results are checked in the UI and by reading
 * device words through the native library. Handlers that may open modal dialogs are started with
 * later, answer then finds and presses the dialog's button, and until polls the UI until it
 * reaches the expected state. Native file choosers are driven with xdotool keystrokes. Device
 * option bytes stay changed between tests, so tests restore them with ob in finally blocks and
 * clear the static project-settings fields they set. Tests record the log length before an action
 * so that only newer messages can satisfy a wait.
 */
package com.st.ob;

import com.st.AppHarness;
import com.st.Recovery.Operation;
import com.st.api.Programmer;
import com.st.controllers.MainWindowController;
import com.st.controllers.OtpWindowController;
import com.st.models.OtpRegister;
import com.sun.jna.ptr.PointerByReference;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Option bytes panel, factory reset, default DA-config provisioning and OTP panel on the simulated devices */
@SuppressWarnings("unchecked")
class OptionBytesTest extends AppHarness {
    /**
     * Shared native programmer; every direct call on it below is made inside fx.
     */
    static final Programmer P = Programmer.getInstance();

    static void sh(String... cmd) throws Exception {
        // Blocks until the external command exits, with its output sent to the test's own streams;
        // used for xdotool, which acts on native chooser windows that are not JavaFX scenes.
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    /** Runs a handler on the JavaFX thread without waiting (it may open a modal dialog) */
    interface Action {
        void run() throws Exception;
    }

    static void later(Action handler) {
        Platform.runLater(() -> {
            try {
                handler.run();
            } catch (Exception e) {
                // Rethrown unchecked because a Runnable cannot throw checked exceptions; the
                // failure is raised on the JavaFX thread, not in the calling test.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Like Action but yielding a boolean, so checks can call throwing helpers such as fx, field
     * and node without try blocks.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check, run on the JavaFX thread, holds (a failing check counts as not yet) */
    static void until(String what, Check check) throws Exception {
        waitUntil(what, () -> {
            try {
                return check.ok();
            } catch (Exception e) {
                // An exception means the UI is not ready yet, e.g. w() is still null before the
                // panel opens, so polling goes on.
                return false;
            }
        });
    }

    /** Text of a dialog: its content text, else its texts */
    static String text(DialogPane p) {
        // Some dialogs put their message in Text nodes of custom content instead of contentText;
        // joining every Text node with spaces lets answer match either form.
        return p.getContentText() != null ? p.getContentText()
                : p.lookupAll("Text").stream().map(n -> ((Text) n).getText()).collect(Collectors.joining(" "));
    }

    /** Waits for the dialog whose text contains part and presses its button; returns the dialog's text */
    static String answer(String part, String button) throws Exception {
        // One-element array so the lambda can pass the text out; the text is taken before the
        // button is fired.
        String[] seen = {null};
        until("dialog \"" + part + "\"", () -> {
            // Scans showing windows whose root is a DialogPane; the first one whose text contains
            // part and has a button labelled exactly button wins, so part must identify one dialog
            // among those open.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane p && text(p).contains(part))
                    for (ButtonType b : p.getButtonTypes())
                        if (p.lookupButton(b) instanceof Button k && k.getText().equals(button)) {
                            seen[0] = text(p);
                            k.fire();
                            return true;
                        }
            // Not found yet: a dialog opened through later may still be on its way.
            return false;
        });
        return seen[0];
    }

    /** Types the path into the file chooser with this title that is opening, as the user does */
    static void choose(String title, String path) throws Exception {
        // Waits up to 20 seconds for a visible window whose name is exactly title (the pattern is
        // anchored at both ends) and focuses it, so the keys below reach the chooser.
        sh("timeout", "20", "xdotool", "search", "--sync", "--onlyvisible", "--name", "^" + title + "$", "windowfocus", "--sync");
        Thread.sleep(300);
        // ctrl+l opens the chooser's location entry so that the whole path can be typed in one go.
        sh("xdotool", "key", "ctrl+l");
        sh("xdotool", "type", "--delay", "10", path);
        // Pause so the typed path is in the field before Return confirms it.
        Thread.sleep(500);
        sh("xdotool", "key", "Return");
    }

    /** A field of a 32-bit word of the device (an option register), read through the native library */
    static int bits(int address, int offset, int width) throws Exception {
        // Reads 4 bytes at address, and any nonzero return fails the test; the 0xFFFFFFFFL mask
        // keeps the word unsigned, so a set bit 31 does not sign-extend into the shift.
        long word = fx(() -> {
            PointerByReference p = new PointerByReference();
            assertEquals(0, P.ReadMemory(address, p, 4));
            return p.getValue().getInt(0) & 0xFFFFFFFFL;
        });
        // Shift binds tighter than &, so the field is shifted down and then masked to width bits:
        // offset 9, width 3 on word 0x400 gives (0x400 >> 9) & 0x7 = 2.
        return (int) (word >> offset & ((1L << width) - 1));
    }

    /** Writes option bytes directly, as another tool would (setting up or restoring a device) */
    static void ob(String cmd) throws Exception {
        // Bypasses the panel, which keeps showing the old values until Read is pressed; the
        // command doubles as the failure message.
        assertEquals(0, (int) fx(() -> P.WriteOptionBytes(cmd)), cmd);
    }

    static OptionBytesWindow w() {
        // Null until openOb has opened the panel.
        return main.optionBytes;
    }

    /** Connects and opens the option bytes panel with the left-bar button */
    static void openOb(int probe) throws Exception {
        connect(probe);
        click("ob");
        // The panel counts as ready once it is in a scene and its Apply button is set.
        until("option bytes panel", () -> w() != null && w().apply != null && w().getScene() != null);
    }

    static Node find(String name) throws Exception {
        // The compact view keeps its cells in a list on the panel; the table view is searched for
        // table cells, which exist only for rendered rows, which is why control expands and
        // scrolls first.
        List<?> cells = w().isCompact ? (List<?>) field(w(), "optionBytesCells") : List.copyOf(w().lookupAll(".table-cell"));
        for (Object c : cells)
            if (((TableCell<?, ?>) c).getItem() instanceof Bit b && b.getName().equals(name))
                return ((TableCell<?, ?>) c).getGraphic();
        // Null means the row is not rendered yet or no bit has that name; control keeps polling.
        return null;
    }

    /** The control of an option bit in the panel, its titled pane opened and its row scrolled to as the user does */
    static Node control(String name) throws Exception {
        until("control of " + name, () -> {
            // Collapsed panes and rows that are out of view have no cells, so every pane is
            // expanded and every table is scrolled to the row named name before the search.
            w().lookupAll(".titled-pane").forEach(n -> ((TitledPane) n).setExpanded(true));
            for (Node n : w().lookupAll(".table-view")) {
                TableView<OptionBytesModel> t = (TableView<OptionBytesModel>) n;
                t.getItems().stream().filter(m -> m.getName().equals(name)).findFirst().ifPresent(t::scrollTo);
            }
            // Forces CSS and layout now, so that the cells are created within this same check
            // instead of on a later pulse.
            w().applyCss();
            w().layout();
            return find(name) != null;
        });
        // Looked up again because the check only returns a boolean.
        return fx(() -> find(name));
    }

    /** Sets an option bit's control as the user does (check box, combo box entry, hex text, or the address field) */
    static void set(String name, Object value) throws Exception {
        control(name);
        fx(() -> {
            Node n = find(name);
            // value must fit the control: a Boolean for a check box, a String otherwise. Any other
            // control is taken to be the address control, an HBox whose second child HBox holds
            // the address TextField at index 1, as used for SBRV.
            if (n instanceof CheckBox c)
                c.setSelected((Boolean) value);
            else if (n instanceof ComboBox<?> c)
                ((ComboBox<String>) c).getSelectionModel().select((String) value);
            else if (n instanceof TextField t)
                t.setText((String) value);
            else
                ((TextField) ((HBox) ((HBox) n).getChildren().get(1)).getChildren().get(1)).setText((String) value);
            return null;
        });
    }

    static String value(String name) throws Exception {
        Node n = control(name);
        // A check box gives "true" or "false"; the address control joins the TextField of each
        // child HBox with a space, e.g. "0x3d000 0x080f4000".
        return fx(() -> n instanceof CheckBox c ? "" + c.isSelected() : n instanceof ComboBox<?> c ? (String) c.getValue()
                : n instanceof TextField t ? t.getText() : ((HBox) n).getChildren().stream().map(h -> ((TextField) ((HBox) h).getChildren().get(1)).getText()).collect(Collectors.joining(" ")));
    }

    /** The log written since the given length */
    static String logSince(int length) throws Exception {
        // Callers save log().length() before acting, so messages from earlier steps or tests
        // cannot satisfy a wait.
        return log().substring(length);
    }

    /** Presses Apply, answers the confirmations (text, button pairs) and, unless cancelled, waits for the device's answer */
    static void apply(String... dialogs) throws Exception {
        int before = log().length();
        // Fired through later because Apply may open a modal confirmation, which would block a
        // call that waits for the handler to finish.
        later(() -> w().apply.fire());
        // dialogs holds pairs of text and button, in the order the dialogs appear.
        for (int i = 0; i < dialogs.length; i += 2)
            answer(dialogs[i], dialogs[i + 1]);
        // A final Cancel means nothing is written and there is no success message to wait for; any
        // other ending must produce one.
        if (dialogs.length == 0 || !dialogs[dialogs.length - 1].equals("Cancel"))
            until("option bytes programmed", () -> logSince(before).contains("Option bytes successfully programmed"));
    }

    /** The showing factory reset popup, null if none */
    static Stage popup() {
        // Matched by exact title among the showing stages.
        return (Stage) Window.getWindows().stream().filter(x -> x.isShowing() && x instanceof Stage t && "Factory Reset Operations".equals(t.getTitle()))
                .findFirst().orElse(null);
    }

    /** Read ▸ Reset MCU to Factory Settings, then Start Factory Reset; returns each step with its status once done, the popup closed */
    static List<String> factoryReset(String... dialogs) throws Exception {
        // Item 2 of the reset menu, the third of the three entries that
        // showsOptionBytesInTablesAndCompactView checks.
        later(() -> w().reset.getItems().get(2).fire());
        until("factory reset popup", () -> popup() != null);
        // Fetched once so that later checks read the same table object.
        TableView<Operation> table = fx(() -> (TableView<Operation>) popup().getScene().getRoot().lookup(".table-view"));
        click("startFactoryReset");
        for (int i = 0; i < dialogs.length; i += 2)
            answer(dialogs[i], dialogs[i + 1]);
        // Done means no operation is still PENDING and the popup's second button is enabled again;
        // after a failed step the remaining steps read ABORTED, not PENDING.
        until("factory reset done", () -> table.getItems().stream().noneMatch(o -> o.resultProperty().get() == Operation.ResultStatus.PENDING)
                && !((Button) popup().getScene().getRoot().lookupAll(".button").toArray()[1]).isDisable());
        return fx(() -> {
            // Each step reads as title=result and is collected before the popup's second button is
            // fired.
            List<String> steps = table.getItems().stream().map(o -> o.titleProperty().get() + "=" + o.resultProperty().get()).toList();
            ((Button) popup().getScene().getRoot().lookupAll(".button").toArray()[1]).fire();
            return steps;
        });
    }

    // ------------------------------------------------------------------ option bytes

    @Test
    void showsOptionBytesInTablesAndCompactView() throws Exception {
        // Probe 0 is the plain device that most option bytes tests use; its defaults are RDP 0xAA,
        // BOR_LEV 3 and nWRP 0xfff.
        openOb(0);
        assertEquals(List.of("Read Out Protection", "BOR Level", "User Configuration", "Write Protection"),
                fx(() -> w().lookupAll(".titled-pane").stream().map(n -> ((TitledPane) n).getText()).toList()));
        assertEquals("AA", value("RDP"));
        // RDP is a combo box offering exactly three values.
        assertEquals(List.of("AA", "BB", "CC"), fx(() -> List.copyOf(((ComboBox<?>) find("RDP")).getItems())));
        assertEquals("true", value("WDG_SW"));
        assertTrue(fx(() -> w().lookupAll(".table-view").stream().flatMap(t -> ((TableView<OptionBytesModel>) t).getItems().stream())
                .anyMatch(m -> m.getDescription().equals("Watchdog selection\n\nUnchecked : Hardware watchdog\nChecked     : Software watchdog\n"))));
        // nWRP is a hex text field shown in lowercase.
        assertEquals("0xfff", value("nWRP"));
        assertEquals(List.of("Import current MCU OptionBytes", "Export current MCU OptionBytes", "Reset MCU to Factory Settings"),
                fx(() -> w().reset.getItems().stream().map(i -> i.getText()).toList()));
        // Unlock is hidden on this device; unlocksTheChipThatOffersIt shows it on probe 3.
        assertFalse(fx(() -> w().unlockchip.isVisible()));
        // The first CheckMenuItem of the main menu bar is taken as the compact view switch.
        CheckMenuItem compact = fx(() -> (CheckMenuItem) ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> i instanceof CheckMenuItem).findFirst().get());
        // Selection is flipped first and then the item is fired, because fire only sends the
        // action event and does not toggle a CheckMenuItem.
        Action toggle = () -> fx(() -> {
            compact.setSelected(!compact.isSelected());
            compact.fire();
            return null;
        });
        toggle.run();
        try {
            assertTrue(w().isCompact);
            // Four FlowPanes, one for each of the four groups, and the first starts with the RDP
            // label.
            until("compact view", () -> w().lookupAll("FlowPane").size() == 4);
            assertTrue(fx(() -> ((FlowPane) w().lookupAll("FlowPane").toArray()[0]).getChildren().get(0).lookup(".label") instanceof Label l
                    && l.getText().equals("RDP")));
            assertEquals("AA", value("RDP"));
            assertEquals("true", value("nRST_STOP"));
        } finally {
            // Switches back to the table view even when an assertion fails, so later tests search
            // table cells.
            toggle.run();
        }
        assertFalse(w().isCompact);
        disconnect();
    }

    @Test
    void readButtonReadsTheDeviceAgain() throws Exception {
        // BOR_LEV is written behind the panel's back; the shown value stays 3 until Read reads the
        // device again.
        openOb(0);
        assertEquals("3", value("BOR_LEV"));
        try {
            ob("-ob BOR_LEV=1 nWRP=0xF0F");
            assertEquals("3", value("BOR_LEV"));
            click("read");
            assertEquals("1", value("BOR_LEV"));
            assertEquals("0xf0f", value("nWRP"));
        } finally {
            // Restores the probe 0 defaults that the other tests assert.
            ob("-ob BOR_LEV=3 nWRP=0xFFF");
        }
        disconnect();
    }

    @Test
    void editsEachKindOfControlAndApplies() throws Exception {
        // Probe 4 offers every control kind: check box, combo box, hex text and the address field.
        openOb(4);
        try {
            set("nBOOT0", false);
            set("BOR_LEV", "2");
            // SBRV shows a raw value next to its address: 0x3d000 × 4 + 0x08000000 = 0x080f4000.
            assertEquals("0x3d000 0x080f4000", value("SBRV"));
            set("SBRV", "0x08001000");
            // Typing an address fills in the raw value, (0x08001000 − 0x08000000) / 4 = 0x400, but
            // not at once, hence the wait.
            until("value from address", () -> value("SBRV").equals("0x400 0x08001000"));
            set("WRP1A_STRT", "0x10");
            apply();
            // The command lists only the changed bits, in panel order and with the panel's exact
            // spacing.
            assertTrue(log().contains("Option byte command : -ob  nBOOT0=0  BOR_LEV=2 SBRV=0x400 WRP1A_STRT=0x10 "), log());
            // Device check: nBOOT0 is bit 27 and BOR_LEV bits 9–11 of one word, SBRV the low 18
            // bits of another, and WRP1A_STRT the low byte of a third.
            assertEquals(0, bits(0x58004020, 27, 1));
            assertEquals(2, bits(0x58004020, 9, 3));
            assertEquals(0x400, bits(0x58004030, 0, 18));
            assertEquals(0x10, bits(0x5800402C, 0, 8));
            assertEquals("false", value("nBOOT0"));
            assertEquals("0x10", value("WRP1A_STRT"));
        } finally {
            // Restores probe 4's starting values.
            ob("-ob nBOOT0=1 BOR_LEV=0 SBRV=0x3D000 WRP1A_STRT=0xFF");
        }
        disconnect();
    }

    @Test
    void applyAsksTheDeviceSpecificConfirmations() throws Exception {
        openOb(0);
        set("RDP", "CC");
        // The level 2 warning is cancelled, so the RDP byte (bits 8–15) still reads 0xAA.
        apply("When enabling read protection level 2", "Cancel");
        assertEquals(0xAA, bits(0x40023C14, 8, 8));
        // Probe 6 asks two confirmations for BOOT_LOCK, and both are accepted.
        openOb(6);
        try {
            set("BOOT_LOCK", true);
            apply("When enabling BOOT_LOCK while read protection", "OK", "Are you sure ?", "OK");
            assertEquals(1, bits(0x40022080, 16, 1));
            set("RDP", "BB");
            // With BOOT_LOCK set, raising RDP shows a different warning; it is cancelled, so RDP
            // stays 0xAA.
            apply("When enabling read protection level 1 while BOOT_LOCK is set", "Cancel");
            assertEquals(0xAA, bits(0x40022020, 0, 8));
        } finally {
            ob("-ob BOOT_LOCK=0");
        }
        disconnect();
    }

    @Test
    void exportsAndImportsOptionBytesAsJson() throws Exception {
        openOb(0);
        // The file is deleted so that its appearance marks the end of the export; item 1 of the
        // reset menu exports.
        Path json = Files.createTempFile("ob", ".json");
        Files.delete(json);
        later(() -> w().reset.getItems().get(1).fire());
        choose("Choose File", json.toString());
        until("exported", () -> Files.exists(json));
        String text = fx(() -> Files.readString(json));
        // Values are written as decimals: 170 is RDP 0xAA and 4095 is nWRP 0xFFF.
        assertTrue(text.contains("\"deviceId\" : 1043") && text.contains("\"RDP\" : 170") && text.contains("\"nWRP\" : 4095"), text);
        // BOR_LEV becomes 1 and nWRP is renamed to an unknown bit, so the import must report both
        // the bit it lacks and the one it does not know.
        Files.writeString(json, text.replace("\"BOR_LEV\" : 3", "\"BOR_LEV\" : 1").replace("\"nWRP\" : 4095", "\"FOO\" : 1"));
        try {
            later(() -> w().reset.getItems().get(0).fire());
            choose("Choose File", json.toString());
            String warning = answer("Not all values were imported", "OK");
            assertTrue(warning.contains("[nWRP]") && warning.contains("[FOO]"), warning);
            assertEquals("1", value("BOR_LEV"));
            apply();
            // BOR_LEV is bits 2–3 of the probe 0 option word.
            assertEquals(1, bits(0x40023C14, 2, 2));
        } finally {
            ob("-ob BOR_LEV=3");
        }
        disconnect();
    }

    @Test
    void importRefusesAnotherDeviceAndMalformedJson() throws Exception {
        openOb(0);
        Path json = Files.createTempFile("ob", ".json");
        // A device id other than the connected one's brings up the origin warning; the handler is
        // given the path directly, skipping the chooser.
        Files.writeString(json, "{\"deviceId\": 1106, \"bitNameToValue\": {\"RDP\": 187}}");
        later(() -> w().importCurrentMcuObHandler(json.toString()));
        answer("the imported Option Bytes originated from a different device!", "OK");
        // Right device, but a string where a number belongs.
        Files.writeString(json, "{\"deviceId\": 1043, \"bitNameToValue\": {\"RDP\": \"level 1\"}}");
        later(() -> w().importCurrentMcuObHandler(json.toString()));
        answer("Malformed Option Bytes JSON file, aborting import.", "OK");
        // Neither import queued a change, so the write command is still only its prefix.
        assertEquals("-ob ", w().getWriteCmd());
        disconnect();
    }

    @Test
    void reportsAFailedExportAndAFailedImportFromProjectSettings() throws Exception {
        openOb(0);
        Path dir = Files.createTempDirectory("ob");
        // The parent directory does not exist, so the write fails.
        later(() -> w().exportCurrentMcuObHandler(dir.resolve("missing").resolve("ob.json").toString()));
        answer("Unable to write Option Bytes JSON file.", "OK");
        // The panel's current values as a settings map of bit name to text.
        Map<String, String> settings = fx(() -> w().getOptionBytesSettings());
        settings.remove("WDG_SW");                      // settings saved without one of the bits
        try {
            // Static fields hold the project settings the panel imports from; cleared in finally
            // so later tests start without any.
            MainWindowController.optionBytesSetting = settings;
            MainWindowController.projectSettingsDeviceID = "0x413";
            fx(() -> {
                // Loads those settings into the panel before its import button is pressed.
                w().updateOBTab(true);
                return null;
            });
            later(() -> w().importOB.fire());
            // One missing bit fails the whole load and leaves no change pending.
            answer("Loading option bytes settings from the imported project settings is failed.", "OK");
            assertEquals("-ob ", w().getWriteCmd());
        } finally {
            MainWindowController.optionBytesSetting = null;
        }
        disconnect();
    }

    @Test
    void takesOptionBytesFromProjectSettings() throws Exception {
        openOb(0);
        Map<String, String> settings = fx(() -> w().getOptionBytesSettings());
        // Keys are bit names; RDP and nWRP are lowercase hex, the rest decimal.
        assertEquals(Map.of("RDP", "aa", "BOR_LEV", "3", "WDG_SW", "1", "nRST_STOP", "1", "nRST_STDBY", "1", "nWRP", "0xfff"), settings);
        settings.put("BOR_LEV", "2");
        settings.put("nWRP", "0xff0");
        try {
            MainWindowController.optionBytesSetting = settings;
            MainWindowController.projectSettingsDeviceID = "0x449";
            fx(() -> {
                w().updateOBTab(true);
                return null;
            });
            later(() -> w().importOB.fire());
            // A project device id other than the connected one's is refused; with 0x413 the load
            // is accepted.
            answer("does not match with the connected device", "OK");
            MainWindowController.projectSettingsDeviceID = "0x413";
            later(() -> w().importOB.fire());
            answer("Loading option bytes from", "OK");
            assertEquals("2", value("BOR_LEV"));
            apply();
            // BOR_LEV is bits 2–3 and nWRP bits 16–27 of the probe 0 option word.
            assertEquals(2, bits(0x40023C14, 2, 2));
            assertEquals(0xFF0, bits(0x40023C14, 16, 12));
        } finally {
            MainWindowController.optionBytesSetting = null;
            ob("-ob BOR_LEV=3 nWRP=0xFFF");
        }
        disconnect();
    }

    @Test
    void unlocksTheChipThatOffersIt() throws Exception {
        openOb(3);
        // On probe 3 the unlock button appears only after RDP is raised and read back.
        ob("-ob RDP=0xBB");
        try {
            click("read");
            assertTrue(fx(() -> w().unlockchip.isVisible()));
            later(() -> w().unlockchip.fire());
            // Declined, so RDP stays 0xBB.
            answer("Are you sure you want to unlock chip", "Do Not Apply");
            assertEquals(0xBB, bits(0x40001010, 0, 8));
            int before = log().length();
            later(() -> w().unlockchip.fire());
            answer("Are you sure you want to unlock chip", "Unlock chip");
            // Unlock is finished once the log reports it and the progress label reaches 100%.
            until("unlocked", () -> logSince(before).contains("Unlock chip done") && main.percent.getText().equals("100%"));
            assertEquals(0xAA, bits(0x40001010, 0, 8));
        } finally {
            ob("-ob RDP=0xAA");
        }
        disconnect();
    }

    // ------------------------------------------------------------------ factory reset

    @Test
    void factoryResetOfTrustZoneDevice() throws Exception {
        openOb(1);
        // TrustZone is enabled and the BOR and boot bits are moved off their defaults, so each
        // reset step has work to do.
        ob("-ob TZEN=1 BOR_LEV=2 nSWBOOT0=0");
        click("read");
        assertEquals(List.of("Performing system reset.=PASSED", "Boot Address checks and manipulations.=PASSED", "Setting RDP to DC=PASSED",
                "Setting TZEN=0 and RDP=0xAA=PASSED", "Check & Reset Option Bytes=PASSED", "Refreshing Option Bytes.=PASSED"), factoryReset());
        // RDP returns to 0xAA, bits 8–10 to 0, bit 26 to 1 and bit 31 to 0.
        assertEquals(0xAA, bits(0x40022040, 0, 8));
        assertEquals(0, bits(0x40022040, 8, 3));
        assertEquals(1, bits(0x40022040, 26, 1));
        assertEquals(0, bits(0x40022040, 31, 1));
        // The last step refreshes the panel, so it already shows BOR_LEV 0.
        assertEquals("0", value("BOR_LEV"));
        disconnect();
    }

    @Test
    void factoryResetOfProductStateDevice() throws Exception {
        // Probe 2 has a product state; from its default state the reset takes four steps.
        openOb(2);
        ob("-ob BOR_LEV=1");
        click("read");
        assertEquals(List.of("Performing system reset.=PASSED", "Setting TZEN=B4=PASSED", "Check & Reset Option Bytes=PASSED",
                "Refreshing Option Bytes.=PASSED"), factoryReset());
        // BOR bits cleared; bits 24–31 of the second word read 0xC3.
        assertEquals(0, bits(0x40022050, 0, 2));
        assertEquals(0xC3, bits(0x40022070, 24, 8));
        // Product state 0x17 makes the reset provision the default DA-Config first, adding five
        // steps.
        ob("-ob PRODUCT_STATE=0x17");
        click("read");
        int before = log().length();
        assertEquals(List.of("Performing system reset.=PASSED", "Setting TZEN=C3=PASSED", "Provisioning using default ST defined DA-Config=PASSED",
                "Disconnecting & Switching to DA security context=PASSED", "Intialising security context=PASSED",
                "Performing discovery and regression=PASSED", "Setting TZEN=B4=PASSED", "Check & Reset Option Bytes=PASSED",
                "Refreshing Option Bytes.=PASSED"), factoryReset());
        // The log shows that a key was provisioned and regression completed.
        assertTrue(logSince(before).contains("OB key provisioned: 16 bytes") && logSince(before).contains("Full regression done"), logSince(before));
        // The product state byte, bits 8–15, is back at 0xED.
        assertEquals(0xED, bits(0x40022050, 8, 8));
        assertEquals(0xC3, bits(0x40022070, 24, 8));
        disconnect();
    }

    @Test
    void factoryResetRefusesUnsupportedAndUnregressedDevicesAndStopsAtAFailedStep() throws Exception {
        openOb(1);
        ob("-ob TZEN=1");
        // With BOOT_LOCK set the TZEN/RDP write fails; its error dialog is answered and the later
        // steps are ABORTED.
        ob("-ob BOOT_LOCK=1");
        click("read");
        try {
            assertEquals(List.of("Performing system reset.=PASSED", "Boot Address checks and manipulations.=PASSED", "Setting RDP to DC=PASSED",
                    "Setting TZEN=0 and RDP=0xAA=FAILED", "Check & Reset Option Bytes=ABORTED", "Refreshing Option Bytes.=ABORTED"),
                    factoryReset("Error writing option bytes expression : -ob RDP=0xAA TZEN=0", "OK"));
            // RDP keeps the value the earlier step wrote.
            assertEquals(0xDC, bits(0x40022040, 0, 8));
        } finally {
            // BOOT_LOCK is cleared first so that the full restore can be written.
            ob("-ob BOOT_LOCK=0");
            ob("-ob RDP=0xAA TZEN=0 nSWBOOT0=1 nBOOT0=1");
        }
        openOb(0);
        // Probe 0's device is refused before any popup opens.
        later(() -> w().reset.getItems().get(2).fire());
        answer("Device 0x413 not supported for factory reset operation.", "OK");
        openOb(8);
        // Product state 0x17 on probe 8 without DA regression is refused; the app then disconnects
        // and opens the security panel on its DA tab, and no popup is left.
        ob("-ob PRODUCT_STATE=0x17");
        try {
            click("read");
            later(() -> w().reset.getItems().get(2).fire());
            answer("Please perform DA regression before attempting to factory reset.", "OK");
            until("DA tab of the security panel", () -> !cfg.isConnected && main.isSecurityWinOpen
                    && main.getSecurityController().getFeaturesTabs().getSelectionModel().getSelectedItem() == main.getSecurityController().DA);
            assertNull(fx(OptionBytesTest::popup));
        } finally {
            // Reconnects, since the refusal left the device disconnected, so the product state can
            // be restored.
            openOb(8);
            ob("-ob PRODUCT_STATE=0xED");
        }
        disconnect();
    }

    @Test
    void provisionsTheDefaultDaConfigAfterApply() throws Exception {
        openOb(2);
        try {
            set("PRODUCT_STATE", "17");
            // Cancelling the DA-Config question writes nothing; the product state stays 0xED.
            apply("Do you want to provision a Default DA-Config ?", "Cancel");
            assertEquals(0xED, bits(0x40022050, 8, 8));
            set("PRODUCT_STATE", "72");
            set("NSBOOTADD", "0x08100000");
            int before = log().length();
            // Choosing 72 asks to move to provisioning; once that is confirmed and the DA-Config
            // declined, a warning follows.
            apply("Do you confirm to move to provisioning state ?", "YES", "Do you want to provision a Default DA-Config ?", "NO",
                    "To not BLOCk the device, set a DA-Config !", "OK");
            // The confirmed state is written as PRODUCT_STATE=23, i.e. 0x17, and NSBOOTADD as the
            // address shifted right by 8: 0x08100000 >> 8 = 0x81000.
            assertTrue(logSince(before).contains("Option byte command : -ob  PRODUCT_STATE=23 NSBOOTADD=0x81000 "), logSince(before));
            assertEquals(0x17, bits(0x40022050, 8, 8));
            assertEquals(0x81000, bits(0x400220C0, 8, 24));
            // Set back to 0xED directly and read again so the last apply starts from it.
            ob("-ob PRODUCT_STATE=0xED");
            click("read");
            set("PRODUCT_STATE", "17");
            // This time the default DA-Config is accepted and provisioned; the log names its
            // address.
            apply("Do you want to provision a Default DA-Config ?", "YES", "Default DA_config: It contains a ST defined DA provisioning", "OK");
            until("provisioned", () -> logSince(before).contains("OB key provisioned: 16 bytes at 0x0FFD0100 (debug authentication configuration)"));
            assertEquals(0x17, bits(0x40022050, 8, 8));
        } finally {
            ob("-ob PRODUCT_STATE=0xED NSBOOTADD=0x80000");
        }
        disconnect();
    }

    // ------------------------------------------------------------------ OTP

    static OtpWindowController otp() throws Exception {
        // Null until the OTP panel has first been opened.
        return (OtpWindowController) field(main, "otpController");
    }

    static TreeTableView<OtpRegister> table() throws Exception {
        return node("otpPartitionTable");
    }

    /** Connects (the file chooser of the first MPU connection cancelled) and opens the OTP panel with the left-bar button */
    static void openOtp(int probe, int words) throws Exception {
        // Started without waiting: for up to 8 seconds it watches for an "Open file" window and
        // presses Escape in it while connect runs.
        new ProcessBuilder("timeout", "8", "xdotool", "search", "--sync", "--onlyvisible", "--name", "^Open file$", "windowfocus", "--sync", "key", "Escape").start();
        connect(probe);
        // The OTP button is enabled only once the connection is ready.
        until("OTP button", () -> !main.otp.isDisable());
        // The table root from an earlier opening, if any, so the wait needs a freshly read table
        // rather than the old one.
        Object old = otp() == null ? null : ((TreeTableView<?>) field(otp(), "otpPartitionTable")).getRoot();
        click("otp");
        // words is the expected number of top-level rows: 96 on probe 5 and 368 on probe 9.
        until("OTP words read", () -> table().getRoot() != old && table().getRoot().getChildren().size() == words);
    }

    static OtpRegister row(int i) throws Exception {
        // Rows count in tree order, so an expanded word's fields shift the indices after it.
        return fx(() -> table().getTreeItem(i).getValue());
    }

    /** The cell of a column at a row, scrolled to as the user does (on the JavaFX thread) */
    static TreeTableCell<OtpRegister, String> cell(String column, int i) throws Exception {
        // Rows are virtualised; scrolling to three rows above i keeps row i among the rendered
        // cells, and layout creates them now.
        table().scrollTo(Math.max(0, i - 3));
        table().layout();
        for (Node n : table().lookupAll(".tree-table-cell"))
            if (n instanceof TreeTableCell<?, ?> t && t.getIndex() == i && column.equals(t.getTableColumn().getId()))
                return (TreeTableCell<OtpRegister, String>) t;
        throw new AssertionError("no cell " + column + " " + i);
    }

    /** Edits the value of a word, or (field) of its first field, opened, as the user does: double click, type, Enter */
    static void edit(int word, boolean field, String value) {
        later(() -> {
            // A field edit expands the word, whose first field becomes row word+1; a word edit
            // leaves the expansion as it was.
            table().getTreeItem(word).setExpanded(field || table().getTreeItem(word).isExpanded());
            TreeTableCell<OtpRegister, String> c = cell("valueCol", field ? word + 1 : word);
            // startEdit puts a TextField in the cell; the Enter key event commits as a user would,
            // which runs the panel's checks.
            c.startEdit();
            TextField t = (TextField) c.getGraphic();
            t.setText(value);
            t.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /** The OTP partition read through the native library: version, global state, then value and status of each word */
    static int[] partition() throws Exception {
        return fx(() -> {
            PointerByReference p = new PointerByReference();
            assertEquals(0, P.ReadOtpPartition(p));
            // 1024 ints hold 2 header ints plus value and status of up to 511 words; 368 words
            // need 738.
            return p.getValue().getIntArray(0, 1024);
        });
    }

    static int[] otpWord(int i) throws Exception {
        // Word i's value and status sit at 2+2i and 3+2i; word 13 gives indices 28 and 29.
        return java.util.Arrays.copyOfRange(partition(), 2 + 2 * i, 4 + 2 * i);
    }

    static void otpApply(String... dialogs) throws Exception {
        // Fired through later since it opens a confirmation; unlike apply, nothing here waits for
        // the write.
        later(() -> ((Button) node("apply")).fire());
        for (int i = 0; i < dialogs.length; i += 2)
            answer(dialogs[i], dialogs[i + 1]);
    }

    @Test
    void showsTheOtpWords() throws Exception {
        openOtp(5, 96);
        assertEquals(List.of("2", "0x00000000", "Provisioning"), fx(() -> List.of(((Label) node("oVersion")).getText(),
                ((Label) node("oGlobalState")).getText(), ((Label) node("oState")).getText())));
        // Probe 5 has 96 words; word 0 is CFG0 and unlocked.
        assertEquals("CFG0 OTP0 No", row(0).getOtpName() + " " + row(0).getOtpWord() + " " + row(0).getOtpLock());
        OtpRegister uid = row(13);
        assertEquals("UID0 OTP13 Yes Permanent write lock", uid.getOtpName() + " " + uid.getOtpWord() + " " + uid.getOtpLock() + " " + uid.getOtpDecode().strip());
        // Values appear as 0x plus eight uppercase hex digits.
        assertEquals(String.format("0x%08X", otpWord(13)[0]), uid.getOtpValue());
        assertEquals(OtpRegister.ACCESS_TYPE.R_ONLY_ACCESS, uid.getOtpAccessType());
        // The first field of word 16 is a decoded package code.
        OtpRegister pkg = fx(() -> table().getTreeItem(16).getChildren().get(0).getValue());
        assertEquals("PKG 0x4 LFBGA354", pkg.getOtpWord() + " " + pkg.getOtpValue() + " " + pkg.getOtpDecode());
        assertEquals("reserved", row(1).getOtpName());
        assertFalse(fx(() -> node("getHashButton").isVisible()));
        // UID0 is already locked, so its lock box is disabled; word 60's is still enabled.
        assertTrue(fx(() -> cell("lockCol", 13).getGraphic().isDisable()));
        assertFalse(fx(() -> cell("lockCol", 60).getGraphic().isDisable()));
        disconnect();
    }

    @Test
    void readButtonReadsTheOtpAgain() throws Exception {
        openOtp(5, 96);
        assertEquals("0x00000000", row(60).getOtpValue());
        // Written behind the panel, which shows the new value only after Read.
        fx(() -> P.ExecuteOtpWriteCmd("-otp write word=60 value=0x5A"));
        click("read");
        until("word 60 read again", () -> row(60).getOtpValue().equals("0x0000005A"));
        disconnect();
    }

    @Test
    void editsWordAndFieldLocksAndApplies() throws Exception {
        openOtp(5, 96);
        // Word 70 gets a new value and word 71 only a lock.
        edit(70, false, "0x12345678");
        fx(() -> {
            ((CheckBox) cell("lockCol", 71).getGraphic()).fire();
            return null;
        });
        edit(18, true, "0x1");
        // Field value 1 turns word 18 into 0x2000, so this field is bit 13 (1 << 13).
        until("parent word recomputed", () -> row(18).getOtpValue().equals("0x00002000"));
        // Row 19 is that first field, visible now that word 18 is expanded.
        assertEquals("PRODUCT_BELOW_2V5", row(19).getOtpWord());
        int before = log().length();
        otpApply("This operation cannot be reverted", "OK");
        until("written and locked", () -> logSince(before).contains("OTP write done") && logSince(before).contains("OTP lock done"));
        assertEquals(0x12345678, otpWord(70)[0]);
        assertEquals(0x2000, otpWord(18)[0]);
        // Bit 30 of the status marks a locked word.
        assertEquals(0x40000000, otpWord(71)[1] & 0x40000000);
        until("table read again", () -> row(70).getOtpValue().equals("0x12345678") && row(71).getOtpLock().equals("Yes"));
        disconnect();
    }

    @Test
    void otpEditsCheckValuesAndFieldsAndLockAllAsksTwice() throws Exception {
        openOtp(5, 96);
        // Not hex, then over 32 bits, then a value too wide for the one-bit field: each is refused
        // with its own dialog.
        edit(72, false, "zz");
        answer("Invalid hexadecimal value", "OK");
        edit(72, false, "0x123456789");
        answer("Invalid OTP width value", "OK");
        edit(18, true, "0x2");
        answer("Invalid OTP value field width", "OK");
        String word = row(18).getOtpValue();
        edit(18, true, "0x1");
        // Setting and clearing the field changes only 0x2000 in the word's current value.
        until("field set in its word", () -> row(18).getOtpValue().equals(String.format("0x%08X", Long.decode(word) | 0x2000)));
        edit(18, true, "0x0");
        until("field cleared in its word", () -> row(18).getOtpValue().equals(String.format("0x%08X", Long.decode(word) & ~0x2000)));
        // Only the last value of word 18 is queued.
        assertTrue(fx(() -> field(otp(), "cmdWrite").toString()).endsWith("word=18 value=" + String.format("0x%08X", Long.decode(word) & ~0x2000) + " "));
        CheckBox all = node("allLockCheckBox");
        fx(() -> {
            all.fire();
            return null;
        });
        // Lock-all marks every word locked in the table.
        assertEquals("Yes", row(72).getOtpLock());
        // Lock-all asks a second confirmation; cancelling it writes nothing, so word 72's status
        // stays 0.
        otpApply("This operation cannot be reverted", "OK", "Lock all OTP words is checked", "Cancel");
        fx(() -> {
            all.fire();
            return null;
        });
        assertEquals("No", row(72).getOtpLock());
        assertEquals(0, otpWord(72)[1]);
        disconnect();
    }

    @Test
    void otpWordEditedTwiceWritesTheLastValueOnly() throws Exception {
        openOtp(5, 96);
        edit(74, false, "4294967296");                  // decimal, 33 bits
        answer("Invalid OTP width value", "OK");
        edit(74, false, "1");
        // The value is queued exactly as typed, here decimal 1.
        until("first value pending", () -> field(otp(), "cmdWrite").toString().contains("word=74 value=1 "));
        edit(74, false, "0X2");
        // The new text replaces the queued value rather than adding a second write.
        until("second value pending", () -> field(otp(), "cmdWrite").toString().contains("word=74 value=0X2 "));
        int before = log().length();
        otpApply("This operation cannot be reverted", "OK");
        until("written", () -> logSince(before).contains("OTP write "));
        assertEquals(2, otpWord(74)[0]);
        until("table read again", () -> row(74).getOtpValue().equals("0x00000002"));
        disconnect();
    }

    @Test
    void downloadsAFileIntoTheOtp() throws Exception {
        openOtp(5, 96);
        Path bin = Files.createTempFile("otp", ".bin");
        // Eight bytes form two words, 0x11111111 then 0x22222222.
        Files.write(bin, new byte[] {0x11, 0x11, 0x11, 0x11, 0x22, 0x22, 0x22, 0x22});
        TextField file = node("oFileField"), start = node("oStartWordID");
        fx(() -> {
            file.setText(bin.toString());
            start.setText("");
            return null;
        });
        later(() -> ((Button) start.getScene().lookup("#oDownloadButton")).fire());
        // An empty start word is refused, and so is "8O", which contains a letter O.
        answer("Start word ID for OTP programming is empty", "OK");
        fx(() -> {
            start.setText("8O");
            return null;
        });
        later(() -> ((Button) start.getScene().lookup("#oDownloadButton")).fire());
        answer("Invalid start word ID", "OK");
        fx(() -> {
            // The lock box is cleared and then fired, which checks it and runs its handler, so the
            // download also locks the words.
            start.setText("80");
            ((CheckBox) node("oLockCheckBox")).setSelected(false);
            ((CheckBox) node("oLockCheckBox")).fire();
            return null;
        });
        later(() -> ((Button) start.getScene().lookup("#oDownloadButton")).fire());
        answer("This operation cannot be reverted", "OK");
        until("downloaded", () -> row(81).getOtpValue().equals("0x22222222") && row(81).getOtpLock().equals("Yes"));
        // Word 80 holds the first four bytes and has its lock bit 30 set.
        assertArrayEquals(new int[] {0x11111111, 0x40000000}, otpWord(80));
        // Unchecks the lock option again.
        fx(() -> {
            ((CheckBox) node("oLockCheckBox")).fire();
            return null;
        });
        disconnect();
    }

    @Test
    void savesThePartitionAndExportsTheTable() throws Exception {
        openOtp(5, 96);
        Path bin = Files.createTempFile("otp", ".bin"), txt = Files.createTempFile("otp", ".txt");
        // Deleted so that the choosers create the files under these names.
        Files.delete(bin);
        Files.delete(txt);
        later(() -> ((Button) table().getScene().lookup("#savePartitionButton")).fire());
        choose("Save file", bin.toString());
        answer("Save OTP partition is done successfully", "OK");
        byte[] saved = Files.readAllBytes(bin);
        // 96 words of 4 bytes each, in little-endian order.
        assertEquals(96 * 4, saved.length);
        assertEquals(otpWord(13)[0], java.nio.ByteBuffer.wrap(saved, 13 * 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        later(() -> ((Button) table().getScene().lookup("#savePartitionTextButton")).fire());
        choose("Save file", txt.toString());
        answer("Export OTP table is done successfully", "OK");
        List<String> lines = Files.readAllLines(txt);
        // The 96 words plus two other lines; word 13 is on line index 15.
        assertEquals(98, lines.size());
        // Columns are padded to 50 and 15 characters and separated by " | ".
        assertEquals(String.format("%-50s | %-15s | %-15s | %-15s | %-15s", "UID0", "OTP13", row(13).getOtpValue(), "0x40000000", "Yes"), lines.get(15));
        disconnect();
    }

    @Test
    void printsTheOtpHashOfAFlashLessDevice() throws Exception {
        // Probe 9 has 368 words, version 3, and shows the hash button.
        openOtp(9, 368);
        assertEquals("3", fx(() -> ((Label) node("oVersion")).getText()));
        int before = log().length();
        click("getHashButton");
        until("hash", () -> logSince(before).contains("OTP hash"));
        // Recomputes the hash from the word values alone, each as 4 little-endian bytes, and
        // compares it as uppercase hex.
        java.nio.ByteBuffer words = java.nio.ByteBuffer.allocate(368 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int[] p = partition();
        for (int i = 0; i < 368; i++)
            words.putInt(p[2 + 2 * i]);
        String hash = java.util.HexFormat.of().withUpperCase().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(words.array()));
        assertTrue(logSince(before).contains("OTP hash (SHA-256 of the 368 words): " + hash), logSince(before));
        disconnect();
    }
}
