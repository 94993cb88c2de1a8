/*
 * UI tests for the memory editor window, its file tabs and comparison views, the main window's
 * memory tools and the calculator, run against the live application that AppHarness provides.
 * Actions run on the JavaFX thread in one of two ways: on waits for them, and later posts them
 * without waiting when they open a modal dialog, which alert then answers from the test thread.
 * choose drives native file choosers by typing paths with xdotool through sh. Device memory is set
 * up and checked with poke and peek straight through the library, so a UI operation is judged by
 * the bytes it leaves on the device. The editor window, its controller statics and the library
 * object are singletons shared between tests, so tests disconnect, close their tabs or reset flags
 * by reflection, and file() rewrites the test files in DIR on every call.
 */
package com.st.edition;

import com.st.AppHarness;
import com.st.api.Programmer;
import com.st.controllers.CalculatorWindowController;
import com.st.controllers.EditionController;
import com.st.controllers.MainWindowController;
import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Memory and file editor, comparisons, memory operations of the main window and the calculator */
class EditionTest extends AppHarness {
    /**
     * Library singleton used by poke and peek to reach device memory directly, without the editor,
     * so tests can prepare and check bytes apart from what the UI shows.
     */
    static final Programmer PRG = Programmer.getInstance();
    /**
     * Folder under the harness's target directory where file() writes the generated firmware files
     * and where the save tests write their output.
     */
    static final File DIR = new File(TARGET, "j12");
    /**
     * RED is the inline style that comparison grids give to differing cells. GREEN_BAR and RED_BAR
     * are progress-bar accents that progress() strings are compared with, to tell a passed
     * operation from a failed one.
     */
    static final String RED = "-fx-background-color: #FFC8C8", GREEN_BAR = "-fx-accent: #BACB16", RED_BAR = "-fx-accent: #AE0158";

    /**
     * Like Runnable, but allowed to throw checked exceptions, so UI actions that use reflection or
     * file I/O can be passed around as values.
     */
    interface Act {
        void run() throws Exception;
    }

    /** Runs on the JavaFX thread and waits */
    static void on(Act a) throws Exception {
        // Wraps the action as a value-returning call that yields null, so it fits the harness's
        // fx.
        fx(() -> {
            a.run();
            return null;
        });
    }

    /** Runs on the JavaFX thread without waiting (for what opens a modal dialog) */
    static void later(Act a) {
        // Used when the action shows a modal dialog: the action does not return until the dialog
        // closes, so waiting for it would hang. The test thread answers the dialog with alert().
        Platform.runLater(() -> {
            try {
                a.run();
            } catch (Exception e) {
                // Checked exceptions are wrapped so the lambda fits Runnable; the failure is
                // thrown on the FX thread, and the test thread does not receive it.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * ec and grid read through this on every call, so they follow the current grid after a width
     * change replaces it; changesDataWidth checks that the grid becomes a Grid16.
     */
    static EditionWindow ew() {
        return EditionWindow.getInstance();
    }

    static EditionController ec() {
        return ew().editControl;
    }

    static Grid32 grid() {
        return ec().getGrid();
    }

    /** Writes bytes to the device through the library */
    static void poke(int addr, int... b) {
        // Native buffer holding the low 8 bits of each int, so 0xAB and -85 write the same byte.
        Memory m = new Memory(b.length);
        for (int i = 0; i < b.length; i++)
            m.setByte(i, (byte) b[i]);
        // SectorEdit returns 0 on success; any other code fails the test at once.
        assertEquals(0, PRG.SectorEdit(addr, m, b.length));
    }

    /** Device bytes read back through the library */
    static byte[] peek(int addr, int n) {
        // ReadMemory stores in p a pointer to n bytes; getByteArray copies them into a Java array.
        PointerByReference p = new PointerByReference();
        assertEquals(0, PRG.ReadMemory(addr, p, n));
        return p.getValue().getByteArray(0, n);
    }

    /**
     * The checked exception from the harness's log() is rethrown unchecked so this can be used
     * inside waitUntil conditions.
     */
    static boolean logged(String text) {
        try {
            return log().contains(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String progress() {
        // Style and percentage are joined into one string so a single comparison checks both;
        // GREEN_BAR + "100%" means finished and passed.
        return main.progressBar.getStyle() + main.percent.getText();
    }


    /** Waits for a dialog, presses its button whose text starts with button (null: the first) and returns its text */
    static String alert(String button) throws Exception {
        // Polls first because the dialog comes from an action posted with later() and may not
        // exist yet.
        waitUntil("a dialog", () -> dialog() != null);
        return fx(() -> {
            DialogPane p = dialog();
            // Dialogs that put their message in the header leave the content empty, so the header
            // is the fallback. The text is taken before the button fires, because firing closes
            // the dialog.
            String text = p.getContentText() == null || p.getContentText().isEmpty() ? p.getHeaderText() : p.getContentText();
            // Button types are mapped to their rendered buttons so the match is on the visible
            // text; when no button matches, orElseThrow fails the test.
            p.getButtonTypes().stream().map(t -> (Button) p.lookupButton(t)).filter(b -> button == null || b.getText().startsWith(button))
                    .findFirst().orElseThrow().fire();
            return text;
        });
    }

    static String sh(String cmd) throws Exception {
        // Standard error is merged into the output so one read drains the process. Reading the
        // output before waitFor keeps a full pipe from blocking the child.
        Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out.trim();
    }

    static List<String> windows() throws Exception {
        // Ids of the visible windows, split on whitespace. Empty output yields one empty id;
        // choose never takes it for a new window, because the empty id is already in its starting
        // list too.
        return List.of(sh("xdotool search --onlyvisible --name ''").split("\\s+"));
    }

    /** Opens native file/folder choosers with opener and types the paths in them (one per chooser) as the user does */
    static void choose(Act opener, File... paths) throws Exception {
        // Snapshot taken before the chooser opens; any id not in it is taken to be the chooser.
        List<String> old = new ArrayList<>(windows());
        // Posted without waiting because a native chooser keeps the opener from returning until it
        // closes.
        later(opener);
        for (File path : paths) {
            String id = "";
            // Waits up to 100 polls of 100 ms, about 10 s, for a new window to appear.
            for (int i = 0; i < 100 && id.isEmpty(); i++) {
                Thread.sleep(100);
                id = windows().stream().filter(w -> !old.contains(w)).findFirst().orElse("");
            }
            assertFalse(id.isEmpty(), "no file chooser");
            // Everything visible now counts as old, so a second chooser, as in comparing two
            // files, is only matched by a window opened after this point.
            old.addAll(windows());
            // Focuses the chooser, opens its location entry with Ctrl+L, selects any text already
            // there, types the path slowly and confirms. The sleeps give the native dialog time to
            // react to each key.
            sh("xdotool windowfocus --sync " + id + "; sleep 0.3; xdotool key ctrl+l; sleep 0.3; xdotool key ctrl+a; xdotool type --delay 20 '"
                    + path + "'; sleep 0.5; xdotool key Return");
            // Gives the chooser up to 3 s to close; if it is still listed after that, one more
            // Return is sent.
            for (int i = 0; i < 30 && windows().contains(id); i++)
                Thread.sleep(100);
            if (windows().contains(id))
                sh("xdotool key Return");
        }
    }

    /** The rendered cell of a table at row and visible leaf column col */
    static IndexedCell<?> cell(TableView<?> t, int row, int col) {
        // A table only has cells for the rows in view, so the row is scrolled to and laid out
        // before the rendered nodes are searched.
        t.scrollTo(row);
        t.layout();
        // lookupAll returns reused cells of every row and column, so both the row index and the
        // visible leaf column must match.
        for (Node n : t.lookupAll(".table-cell"))
            if (n instanceof TableCell<?, ?> c && c.getIndex() == row && c.getTableColumn() == t.getVisibleLeafColumn(col))
                return c;
        throw new AssertionError("no cell " + row + "," + col);
    }

    static String style(TableView<?> t, int row, int col) throws Exception {
        // Read on the FX thread because cells are scene-graph nodes.
        return fx(() -> cell(t, row, col).getStyle());
    }

    /** Edits a cell as the user does: start editing, type, Enter */
    static void edit(TableView<?> t, int row, int col, String text) {
        // Posted with later because committing an invalid value shows a modal alert.
        later(() -> {
            IndexedCell<?> c = cell(t, row, col);
            c.startEdit();
            // While editing, the cell's editor is taken to be the TextField set as its graphic;
            // the ActionEvent stands for Enter and commits the text.
            TextField f = (TextField) c.getGraphic();
            f.setText(text);
            f.fireEvent(new ActionEvent());
        });
    }

    /** Right-clicks a cell and fires the item of its context menu whose text starts with item */
    static void menu(TableView<?> t, int row, int col, String item) {
        later(() -> {
            // A single click with the secondary button held and no modifiers. The loop below finds
            // the context menu that the cell shows in response.
            cell(t, row, col).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1, false, false,
                    false, false, false, false, true, false, false, true, null));
            // Copied to an array first, because hiding a menu removes it from the window list
            // while the list is being walked.
            for (Window w : Window.getWindows().toArray(new Window[0]))
                if (w instanceof ContextMenu m && w.isShowing()) {
                    // The menu is hidden before its item fires, as a real click on an item would
                    // do.
                    m.hide();
                    m.getItems().stream().filter(i -> i.getText().startsWith(item)).findFirst().orElseThrow().fire();
                }
        });
    }

    /** Ctrl+key pressed in the grid of a tab */
    static Act key(Tab t, KeyCode k) {
        // Of the four modifier flags after the key code (shift, control, alt, meta), only control
        // is set, so k stands for Ctrl+k sent to the tab's table view.
        return () -> t.getContent().lookup(".table-view").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, true, false, false));
    }

    /** A menu item of the main window's menu bar */
    static MenuItem tool(String text) {
        // Searches only the items directly under each top menu; a missing text throws.
        return ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    static void waitRead() throws Exception {
        // Lets the read start and disable Read first; polling at once could pass before the read
        // has begun.
        Thread.sleep(200);
        // The wait only ends when Read is enabled again and no dialog is open, so a popup raised
        // by the read keeps it waiting.
        waitUntil("read done", () -> !ec().getRead().isDisabled() && dialog() == null);
    }

    /** Types address and size in the main tab and presses Read */
    static Act typeRead(String address, String size) {
        return () -> {
            // The editor text and the size are set directly rather than typed; Read then uses them
            // as typed values.
            ec().addressField.getEditor().setText(address);
            ec().sizeField.setText(size);
            ec().getRead().fire();
        };
    }

    static void read(String address, String size) throws Exception {
        on(typeRead(address, size));
        waitRead();
    }

    /** Types an address in the main tab's address box and presses Enter */
    static void address(String a) throws Exception {
        on(() -> {
            // An ActionEvent on the combo box stands for Enter in the address box, which reads
            // using the current size.
            ec().addressField.getEditor().setText(a);
            ec().addressField.fireEvent(new ActionEvent());
        });
        waitRead();
    }

    static void width(ComboBox<String> box, int i) throws Exception {
        // Indexes 0, 1 and 2 give the 8-, 16- and 32-bit grids, as changesDataWidth shows.
        on(() -> box.getSelectionModel().select(i));
        waitRead();
    }

    /** rows, first address, first cell */
    static String rows(Grid32 g) throws Exception {
        // For example, 0x20 bytes at 0x08000010 starting with 10 11 12 13 give "2 0x08000010
        // 13121110": 16 bytes per row, and the first 32-bit cell shown little-endian.
        return fx(() -> g.data.size() + " " + g.data.get(0).getAddress() + " " + g.data.get(0).getZero());
    }

    /** Connects (ST-LINK) with the main memory tab shown and waits for the read that follows */
    static void connectMain(int probe) throws Exception {
        on(() -> {
            // Set before connecting so that the read following the connection shows the first
            // 0x400 bytes of flash.
            ec().addressField.getEditor().setText("0x08000000");
            ec().sizeField.setText("0x400");
        });
        connect(probe);
        on(() -> {
            // Shows the editor and its main tab so that grid() refers to the grid the read fills.
            main.goToMemoryEditionTab();
            ew().tabs.getSelectionModel().select(ew().mainMemoryTab);
        });
        waitRead();
    }

    // ---------------------------------------------------------------- device memory

    @Test
    void readsMemoryAtAddressAndSize() throws Exception {
        connectMain(0);
        // Connecting alone has already filled the grid at the address set in connectMain.
        assertEquals(0x08000000L, Long.decode(fx(() -> grid().data.get(0).getAddress())), "read after connecting");
        poke(0x08000010, 0x10, 0x11, 0x12, 0x13, 0x41, 0x42);
        // The row's second word holds 41 42 and then two bytes that read FF, hence FFFF4241, with
        // the text column showing ....AB.
        read("0x08000010", "0x20");
        assertEquals("2 0x08000010 13121110", rows(grid()));
        assertEquals("FFFF4241 ....AB", fx(() -> grid().data.get(0).getFour() + " " + grid().data.get(0).getAscii().substring(0, 6)));
        // 0x100 bytes make 16 rows of 16.
        read("0x20000000", "0x100");
        assertTrue(rows(grid()).startsWith("16 0x20000000 "));
        // A bare 0x has no digits and is refused with a popup.
        later(typeRead("0x", "0x10"));
        assertEquals("Invalid address", alert(null));
        address("0x08000000");
        disconnect();
    }

    @Test
    void clampsSizeToFlashEnd() throws Exception {
        // Each case reads past the end of its flash. For example, 0x080FFF00 + 0x400 goes past
        // 0x08100000, the end of 1 MB from 0x08000000, so the size is cut to 0x08100000 -
        // 0x080FFF00 = 0x100. Do Not Apply keeps the size as typed.
        String[][] cases = { // probe, address, size, button, size after
                {"0", "0x080FFF00", "0x400", "Apply", "0x100"}, // 1 MB
                {"1", "0x0C1FFFF0", "0x40", "Apply", "0x10"}, // TrustZone: bank at 0x0C000000
                {"6", "0x0807FFF0", "0x40", "Do Not Apply", "0x40"}, // 256 KB: bank 1 ends at 0x0807FFFF
                {"4", "0x080F3000", "0x2000", "Apply", "0x1000"}}; // wireless: user flash ends at the secure start (SFSA 0xF4)
        for (String[] c : cases) {
            connectMain(Integer.parseInt(c[0]));
            later(typeRead(c[1], c[2]));
            assertTrue(alert(c[3]).startsWith("You have exceeded the maximum size"));
            waitRead();
            assertEquals(c[4], fx(() -> ec().sizeField.getText()));
            // The row count follows the size that was kept: 0x100 / 16 = 16 rows starting at the
            // typed address.
            assertTrue(rows(grid()).startsWith(Integer.decode(c[4]) / 16 + " " + c[1] + " "));
        }
        disconnect();
    }

    @Test
    void changesDataWidth() throws Exception {
        connectMain(0);
        poke(0x08000000, 1, 2, 3, 4);
        read("0x08000000", "0x40");
        width(ec().dataWidth, 1);
        assertTrue(grid() instanceof Grid16);
        // Each column count is the cells per row plus two: 8+2 for 16-bit and 16+2 for 8-bit. 0201
        // is bytes 01 02 read little-endian.
        assertEquals("10 4 0x08000000 0201", fx(() -> grid().getColumns().size()) + " " + rows(grid()));
        width(ec().dataWidth, 0);
        assertEquals("18 4 0x08000000 01", fx(() -> grid().getColumns().size()) + " " + rows(grid()));
        // changeWidth(2) goes through the window instead of the combo box and still gives 4+2
        // columns of 32-bit words.
        on(() -> ew().changeWidth(2));
        waitRead();
        assertEquals("6 4 0x08000000 04030201", fx(() -> grid().getColumns().size()) + " " + rows(grid()));
        disconnect();
    }

    /** Types a pattern in the find box, presses Enter and returns the message shown */
    static String find(String pattern) throws Exception {
        // A popup is expected in every case, both for a match count and for an error.
        later(() -> {
            ec().findField.setText(pattern);
            ec().findField.fireEvent(new ActionEvent());
        });
        return alert(null);
    }

    @Test
    void findsValue() throws Exception {
        connectMain(0);
        poke(0x08000000, 0x78, 0x56, 0x34, 0x12, 0, 0, 0, 0, 0x78, 0x56, 0x34, 0x12);
        read("0x08000000", "0x40");
        // The words 78 56 34 12 at offsets 0 and 8 match 0x12345678 twice. 0x1234 does not fit the
        // 32-bit width, and a value without 0x is refused.
        String[][] cases = {{"0x12345678", "Pattern : 0x12345678\n2 data matching [from 0x8000000 to 0x8000040]"},
                {"0x1234", "Invalid value. Data width = 32-bit !"}, {"12345678", "Hex value should start with 0x"},
                {"0xCAFEBABE", "No Data Found"}};
        for (String[] c : cases) {
            assertEquals(c[1], find(c[0]));
            if (c[0].equals("0x12345678"))
                assertEquals("-fx-background-color: #bacbac", style(grid(), 0, 1));
        }
        width(ec().dataWidth, 0);
        // In the 8-bit grid, 0x78 matches the same two bytes at offsets 0 and 8.
        assertTrue(find("0x78").startsWith("Pattern : 0x78\n2 data matching"));
        width(ec().dataWidth, 2);
        disconnect();
    }

    @Test
    void clearsFindAndValidatesOnceOnFirstRead() throws Exception {
        connectMain(0);
        poke(0x08000000, 0x78, 0x56, 0x34, 0x12);
        read("0x08000000", "0x40");
        assertTrue(find("0x12345678").startsWith("Pattern : 0x12345678"));
        later(() -> { // an empty find clears the highlights
            ec().findField.setText("");
            ec().findField.fireEvent(new ActionEvent());
        });
        // The highlight is checked on row 0, column 1, the word that matched.
        waitUntil("highlight cleared", () -> dialog() == null && cell(grid(), 0, 1).getStyle().isEmpty());
        on(() -> EditionController.sizeandaddress = false); // as at the first read after a start
        later(() -> {
            ec().addressField.getEditor().setText("0x");
            // Enter in the size box with an invalid address typed.
            ec().sizeField.fireEvent(new ActionEvent());
        });
        assertEquals("Invalid address", alert(null));
        // waitRead only ends when no dialog is open, so a second popup would make it time out.
        waitRead(); // one popup only
        address("0x08000000");
        disconnect();
    }

    @Test
    void keepsAddressHistory() throws Exception {
        connectMain(0);
        // Ten distinct full addresses, from 0x08010000 to 0x080A0000.
        for (int i = 1; i <= 10; i++) {
            String a = String.format("0x08%02X0000", i);
            address(a);
            assertEquals(a, fx(() -> grid().data.get(0).getAddress()));
        }
        // A short address is not added to the history.
        address("0x8000");
        // After ten entries the history holds nine, with the newest last at index 8; the combo box
        // lists the same entries.
        assertEquals(9, EditionController.addresses.size());
        assertEquals("0x080A0000", EditionController.addresses.get(8));
        assertFalse(EditionController.addresses.contains("0x8000"), "only full 8-digit addresses");
        assertEquals(EditionController.addresses, fx(() -> ec().addressField.getItems()));
        disconnect();
    }

    @Test
    void editsCellInHex() throws Exception {
        connectMain(0);
        // new int[32] writes 32 zero bytes.
        poke(0x08000000, new int[32]);
        read("0x08000000", "0x20");
        // Row 1, column 2 is the second word of row 1, at 0x08000014; AB ends up as its low byte.
        edit(grid(), 1, 2, "AB");
        waitUntil("written", () -> peek(0x08000014, 4)[0] == (byte) 0xAB);
        waitRead();
        assertEquals("000000AB", fx(() -> grid().data.get(1).getFour()));
        width(ec().dataWidth, 0);
        // In the 8-bit grid, column 16 is the last byte of row 0, at 0x0800000F.
        edit(grid(), 0, 16, "7");
        waitUntil("byte written", () -> peek(0x0800000F, 1)[0] == 7);
        waitRead();
        width(ec().dataWidth, 1);
        // In the 16-bit grid, column 2 is the half-word at 0x08000002, stored little-endian, so BE
        // lands in its upper byte.
        edit(grid(), 0, 2, "BEEF");
        waitUntil("half-word written", () -> peek(0x08000002, 2)[1] == (byte) 0xBE);
        waitRead();
        width(ec().dataWidth, 2);
        // Text that is not hex, and nine digits for an 8-digit cell, are both refused.
        for (String bad : new String[] {"XYZ", "123456789"}) {
            edit(grid(), 0, 1, bad);
            assertEquals("Invalid value", alert(null));
        }
        waitRead();
        disconnect();
    }

    @Test
    void editsRowAsAscii() throws Exception {
        connectMain(0);
        read("0x08000100", "0x20");
        // Row 1, column 5 is the text column for 0x08000110. The zero-width space is outside
        // ASCII, and the test expects it to be stored as '.'.
        edit(grid(), 1, 5, "Hi\u200B!");
        waitUntil("written", () -> new String(peek(0x08000110, 16)).equals("Hi.!000000000000"));
        waitRead();
        assertEquals("Hi.!000000000000", fx(() -> grid().data.get(1).getAscii()));
        // 17 characters do not fit a 16-byte row.
        edit(grid(), 0, 5, "x".repeat(17));
        assertEquals("Invalid value", alert(null));
        waitRead();
        disconnect();
    }

    @Test
    void copiesCutsPastesAndSendsToCalculator() throws Exception {
        connectMain(0);
        poke(0x08000200, 0x44, 0x33, 0x22, 0x11);
        read("0x08000200", "0x20");
        // Copy places the word as shown, 11223344 for the bytes 44 33 22 11.
        menu(grid(), 0, 1, "Copy");
        waitUntil("copied", () -> "11223344".equals(Clipboard.getSystemClipboard().getString()));
        // Cut clears the word on the device; its first byte reads back as FF, that is, -1.
        menu(grid(), 0, 1, "Cut");
        waitUntil("cut", () -> peek(0x08000200, 4)[0] == -1);
        waitRead();
        // Paste goes into row 1, column 3, the word at 0x08000218.
        menu(grid(), 1, 3, "Paste");
        waitUntil("pasted", () -> peek(0x08000218, 4)[0] == 0x44);
        waitRead();
        assertEquals("11223344", fx(() -> grid().data.get(1).getEight()));
        // The previous controller is kept so that a newly opened calculator can be told apart by
        // identity.
        Object old = main.CalculatorController;
        menu(grid(), 1, 3, "Send to Calculator");
        // 0x11223344 is 287454020 in decimal.
        waitUntil("calculator", () -> main.CalculatorController != old && main.CalculatorController.decimalValueField.getText().equals("287454020"));
        assertEquals("0x11223344", fx(() -> main.CalculatorController.hexaValueField.getText()));
        hide(main.CalculatorController);
        disconnect();
    }

    @Test
    void readsAllFlash() throws Exception {
        // Pairs of probe index and expected full size; 0x40000 is 256 KB.
        for (int[] c : new int[][] {{4, 0xF4000}, {6, 0x40000}}) { // wireless: up to the secure flash start
            connectMain(c[0]);
            // Read all is found by its text among the Read split button's items.
            later(() -> ec().getRead().getItems().stream().filter(i -> "Read all".equals(i.getText())).findFirst().orElseThrow().fire());
            waitRead();
            assertEquals("0x" + Integer.toHexString(c[1]), fx(() -> ec().sizeField.getText()));
            // 0xF4000 / 16 = 62464 rows, starting at 0x08000000.
            assertTrue(rows(grid()).startsWith(c[1] / 16 + " 0x08000000 "));
        }
        disconnect();
    }

    @Test
    void savesDeviceMemoryToFile() throws Exception {
        connectMain(0);
        poke(0x08000300, 1, 2, 3, 4, 5);
        read("0x08000300", "0x10");
        DIR.mkdirs();
        // Expected content for each format: raw bytes, an Intel HEX data record and an S3 record.
        // The 0x10 bytes read hold the five written bytes followed by FF, and the bin file must be
        // exactly 16 bytes long.
        for (String[] c : new String[][] {{"bin", "\1\2\3\4\5\u00FF"}, {"hex", ":100300000102030405FF"}, {"srec", "S315080003000102030405FF"}}) {
            File f = new File(DIR, "mem." + c[0]);
            f.delete();
            // Item 0 of the Read menu saves the range shown.
            choose(() -> ec().getRead().getItems().get(0).fire(), f);
            waitUntil("saved " + f, f::exists);
            String t = Files.readString(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(t.contains(c[1]) && (t.length() == 16 || !c[0].equals("bin")), t);
        }
        disconnect();
    }

    @Test
    void opensMoreMemoryTabs() throws Exception {
        // Disconnected first so the tab opens with no device.
        disconnect();
        MenuButton plus = fx(() -> (MenuButton) field(ew(), "plus"));
        // Item 1 of the + menu opens a device memory tab.
        on(() -> plus.getItems().get(1).fire());
        Tab t = fx(EditionTest::sel);
        assertEquals("Device memory", t.getText());
        connect(0);
        on(() -> plus.getItems().get(1).fire());
        Tab t2 = fx(EditionTest::sel);
        // With a device connected, the new tab fills itself with rows.
        waitUntil("rows in the new tab", () -> t2.getContent().lookup(".table-view") instanceof Grid32 g && !g.data.isEmpty());
        close(t2);
        close(t);
        disconnect();
    }

    @Test
    void liveUpdateHighlightsChangedBytes() throws Exception {
        connectMain(0);
        poke(0x08000400, new int[8]);
        read("0x08000400", "0x20");
        // The sleep gives live mode time to read the range before the device byte changes.
        on(() -> main.live.setSelected(true));
        Thread.sleep(1500);
        poke(0x08000404, 0x5A);
        waitUntil("live read", () -> "0000005A".equals(grid().data.get(0).getFour()));
        Thread.sleep(300);
        // Only the changed word at 0x08000404, column 2, gets the highlight; column 1 did not
        // change.
        assertEquals("-fx-background-color: #ffe0ea", style(grid(), 0, 2));
        assertNotEquals("-fx-background-color: #ffe0ea", style(grid(), 0, 1));
        on(() -> main.live.setSelected(false));
        waitRead();
        disconnect();
    }

    // ---------------------------------------------------------------- files

    static String rec(String head, int sum, int... d) {
        // Builds one record line from a head made of the record start, byte count, address and,
        // for Intel HEX, the type, plus the byte sum of that head. Intel HEX records end with the
        // two's complement of the total, S-records with the one's complement. For example,
        // ":04200000" has a head sum of 0x04+0x20 = 0x24; B0..B3 add 0x2C6, giving 0x2EA, and
        // -0x2EA & 0xFF = 0x16.
        StringBuilder b = new StringBuilder(head);
        for (int x : d) {
            b.append(String.format("%02X", x));
            sum += x;
        }
        // %n ends every record with the platform line separator.
        return b.append(String.format("%02X%n", head.startsWith(":") ? -sum & 0xFF : ~sum & 0xFF)).toString();
    }

    /** Test files: fw.bin (0x40 bytes), fw.hex (0x08001000: 16 bytes, 0x08002000: 4), fw2.hex, fw.srec (0x08003000: 8), parts.tsv */
    static File file(String name) throws Exception {
        // Every test file is rewritten on each call, so a file left changed by an earlier test is
        // restored; name only chooses which file is returned.
        DIR.mkdirs();
        byte[] bin = new byte[0x40];
        for (int i = 0; i < bin.length; i++)
            bin[i] = (byte) (i * 3);
        Files.write(new File(DIR, "fw.bin").toPath(), bin);
        // The data bytes A0..AF sum to 0xA78; adding the head's 0x20 gives 0xA98, so the checksum
        // is 0x100 - 0x98 = 0x68.
        String a = rec(":10100000", 0x20, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xAC, 0xAD, 0xAE, 0xAF);
        // The extended linear address 0x0800 places the two records at 0x08001000 and 0x08002000;
        // the end-of-file record follows them.
        Files.writeString(new File(DIR, "fw.hex").toPath(), ":020000040800F2\n" + a + rec(":04200000", 0x24, 0xB0, 0xB1, 0xB2, 0xB3)
                + ":00000001FF\n");
        // fw2 changes the data byte A5 to 55. Since the sum drops by 0x50, its checksum rises from
        // 0x68 to 0xB8, so that byte is the only difference.
        Files.writeString(new File(DIR, "fw2.hex").toPath(), ":020000040800F2\n" + a.replace("A4A5A6", "A455A6").replace("68\n", "B8\n")
                + ":00000001FF\n");
        // The S3 head's count 0x0D and address 08 00 30 00 sum to 0x45.
        Files.writeString(new File(DIR, "fw.srec").toPath(), rec("S30D08003000", 0x45, 0xC0, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7));
        // Three partitions, two of them marked P; the binaries they name are written next to the
        // table.
        Files.writeString(new File(DIR, "parts.tsv").toPath(), "#Opt\tId\tName\tType\tIP\tOffset\tBinary\n"
                + "-\t0x01\tfsbl1-boot\tBinary\tnone\t0x0\ta.bin\nP\t0x03\tssbl-boot\tBinary\tnone\t0x0\tb.bin\n"
                + "P\t0x04\tfsbl1\tBinary\tmmc0\t0x00080000\ta.bin\n");
        Files.write(new File(DIR, "a.bin").toPath(), new byte[100]);
        Files.write(new File(DIR, "b.bin").toPath(), new byte[200]);
        return new File(DIR, name);
    }

    static Tab sel() {
        return ew().tabs.getSelectionModel().getSelectedItem();
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T in(Tab t, String id) {
        // Unchecked cast: the caller's variable type decides the node type, and a wrong type only
        // fails where the result is used.
        return (T) t.getContent().lookup(id);
    }

    /** The Read ▾ menu item of a file tab */
    static MenuItem item(Tab t, String text) {
        return ((SplitMenuButton) in(t, "#read")).getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    /** The two grids of a comparison tab */
    static Grid32 compared(Tab t, int i) throws Exception {
        // The comparison tab is taken to be a VBox whose third child is an HBox of the two grids;
        // index 0 is the memory or first file.
        return fx(() -> (Grid32) ((HBox) ((VBox) t.getContent()).getChildren().get(2)).getChildren().get(i));
    }

    /** Opens a file in a tab with "+" > Open file */
    static Tab open(String name) throws Exception {
        // Item 0 of the + menu opens a file.
        MenuButton plus = fx(() -> (MenuButton) field(ew(), "plus"));
        choose(() -> plus.getItems().get(0).fire(), file(name));
        waitUntil("tab " + name, () -> sel().getText().equals(name));
        return fx(EditionTest::sel);
    }

    /** Closes a tab with its context menu, else with its close button */
    static void close(Tab t) throws Exception {
        on(() -> {
            // File tabs carry a context menu with Close tab; the remove-and-CLOSED_EVENT branch
            // handles tabs without one.
            if (t.getContextMenu() != null)
                t.getContextMenu().getItems().stream().filter(i -> "Close tab".equals(i.getText())).findFirst().orElseThrow().fire();
            else {
                ew().tabs.getTabs().remove(t);
                Event.fireEvent(t, new Event(Tab.CLOSED_EVENT));
            }
        });
    }

    /** Puts back the "Open file" button tab that opening a file removes (as at a new start of the program) */
    static void openFileTab() throws Exception {
        on(() -> {
            // The tab field and its builder are private, so reflection is used; the tab is only
            // rebuilt when missing, so it is never doubled.
            if (!ew().tabs.getTabs().contains((Tab) field(ew(), "openFileTab"))) {
                java.lang.reflect.Method m = EditionWindow.class.getDeclaredMethod("makeOpenFileButton");
                m.setAccessible(true);
                m.invoke(ew());
            }
        });
    }

    @Test
    void opensFileIntoTab() throws Exception {
        openFileTab();
        File hex = file("fw.hex");
        // The Open file button is used here; later files are opened through + and Ctrl+O.
        choose(() -> ew().openFileButton.fire(), hex);
        waitUntil("hex tab", () -> sel().getText().equals("fw.hex"));
        Tab t = fx(EditionTest::sel);
        Grid32 g = in(t, ".table-view");
        // fw.hex has two segments, and each starts its own row.
        assertEquals("2 0x08001000 A3A2A1A0 0x08002000", rows(g) + " " + fx(() -> g.data.get(1).getAddress()));
        // Column 0 of the second segment's row carries the shading.
        assertEquals("-fx-background-color: #C0D7EF", style(g, 1, 0), "second segment shaded");
        assertTrue(logged("Number of segments: 2"));
        assertEquals("Download", fx(() -> ((SplitMenuButton) in(t, "#read")).getText()));
        close(t);
        Tab s = open("fw.srec");
        assertEquals("1 0x08003000 C3C2C1C0", rows(in(s, ".table-view")));
        // Ctrl+O in a file tab opens another file.
        choose(key(s, KeyCode.O), file("fw.bin"));
        waitUntil("bin tab", () -> sel().getText().equals("fw.bin"));
        Tab bt = fx(EditionTest::sel);
        // fw.bin loads at 0x08000000: 0x40 bytes in 4 rows.
        assertEquals("4 0x08000000 09060300", rows(in(bt, ".table-view")));
        on(() -> bt.getContextMenu().getItems().stream().filter(i -> "Close other tabs".equals(i.getText())).findFirst().orElseThrow().fire());
        assertEquals(3, fx(() -> ew().tabs.getTabs().size()));
        on(() -> { // dropped on the tabs
            // The Dragboard is built through internal JavaFX helpers so that a drop with a file
            // list can be faked.
            Dragboard db = com.sun.javafx.scene.input.DragboardHelper.createDragboard(com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent c = new ClipboardContent();
            // One existing file and one missing file: the existing one opens as a new tab and the
            // missing one is only logged.
            c.putFiles(List.of(hex, new File(DIR, "missing.hex")));
            db.setContent(c);
            ew().tabs.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
        });
        assertEquals("fw.hex 4", fx(() -> sel().getText() + " " + ew().tabs.getTabs().size()));
        assertTrue(logged("Cannot open file " + DIR + "/missing.hex"));
        close(fx(EditionTest::sel));
        close(bt);
    }

    @Test
    void showsTsvPartitionTable() throws Exception {
        Tab t = open("parts.tsv");
        Grid32 g = in(t, ".table-view");
        // A partition table gets 8 columns, with Select first; ids are shown without the leading
        // zero, so 0x01 appears as 0x1.
        assertEquals("8 Select", fx(() -> g.getColumns().size() + " " + g.getColumns().get(0).getText()));
        assertEquals("3 0x1 ssbl-boot 0x00080000", fx(() -> g.data.size() + " " + g.data.get(0).getId() + " " + g.data.get(1).getName()
                + " " + g.data.get(2).getOffset()));
        // Address reads do not apply to partitions: the address box and Read are disabled, and a
        // field for the binaries folder is present.
        assertTrue(fx(() -> ((ComboBox<?>) in(t, "#addressField")).isDisabled() && item(t, "Read").isDisable() && in(t, "#binDirPath") != null));
        assertTrue(logged("Number of partitions: 3"));
        main.lastBinOpenFileDir = TARGET; // the folder chooser starts there
        // browseFile opens a folder chooser; the chosen folder is shown and remembered as the last
        // binaries folder.
        choose(() -> ew().browseFile.fire(), DIR);
        waitUntil("binaries folder", () -> DIR.getPath().equals(EditionWindow.TFselectFile.getText()));
        assertEquals(DIR, main.lastBinOpenFileDir);
        // Item 0 of the tab's context menu is the save action.
        later(() -> t.getContextMenu().getItems().get(0).fire());
        assertEquals("TSV files saving not supported", alert(null));
        close(t);
    }

    @Test
    @SuppressWarnings("unchecked")
    void redisplaysAnotherRangeOfFile() throws Exception {
        Tab t = open("fw.hex");
        TextField size = in(t, "#sizeField");
        // Four bytes from 0x08001008 are A8..AB, which fill one row.
        Act range = () -> {
            ((ComboBox<?>) in(t, "#addressField")).getEditor().setText("0x08001008");
            size.setText("0x4");
        };
        on(() -> {
            range.run();
            item(t, "Read").fire();
        });
        assertEquals("1 0x08001008 ABAAA9A8", rows(in(t, ".table-view")));
        // The width change rereads with the current fields; the next read of 0x08002000 keeps the
        // size 0x4 and starts with B0.
        width(in(t, "#dataWidth"), 0);
        on(() -> {
            ((ComboBox<?>) in(t, "#addressField")).getEditor().setText("0x08002000");
            item(t, "Read").fire();
        });
        assertTrue(in(t, ".table-view") instanceof Grid8);
        assertEquals("1 0x08002000 B0", rows(in(t, ".table-view")));
        // 0x09000000 lies outside the file's data.
        later(() -> {
            ((ComboBox<?>) in(t, "#addressField")).getEditor().setText("0x09000000");
            size.fireEvent(new ActionEvent());
        });
        assertEquals("Address out of range", alert(null));
        close(t);
    }

    @Test
    void programsOpenedFile() throws Exception {
        connectMain(0);
        Tab t = open("fw.bin");
        SplitMenuButton rd = in(t, "#read");
        // Item 3 of the Read menu holds the field for the address where a binary file is
        // downloaded.
        TextField a = fx(() -> (TextField) ((CustomMenuItem) rd.getItems().get(3)).getContent().lookup(".text-field"));
        on(() -> {
            a.setText("0x08004000");
            // Download programs the 0x40 bytes at 0x08004000; the last one, at 0x0800403F, is
            // 0x3F*3 = 0xBD.
            rd.fire();
        });
        waitUntil("programmed", () -> peek(0x0800403C, 4)[3] == (byte) (0x3F * 3));
        waitUntil("done", () -> progress().endsWith("100%"));
        on(() -> { // typed in the menu's address box
            // The menu is shown and hidden around the change, as when the user types in the box.
            rd.show();
            a.setText("0x08Z");
            rd.hide();
        });
        later(rd::fire);
        assertEquals("Invalid address", alert(null));
        close(t);
        Tab h = open("fw.hex");
        SplitMenuButton hr = in(h, "#read");
        // For a hex file the address comes from the file, so the box is disabled and shows its
        // start, 0x8001000.
        assertEquals("true 0x8001000", fx(() -> {
            TextField f = (TextField) ((CustomMenuItem) hr.getItems().get(3)).getContent().lookup(".text-field");
            return f.isDisabled() + " " + f.getText();
        }));
        disconnect();
        later(key(h, KeyCode.D)); // connects first
        // Waits for both the connection and the last byte of the second segment.
        waitUntil("hex programmed", () -> cfg.isConnected && peek(0x08002000, 4)[3] == (byte) 0xB3);
        assertEquals((byte) 0xA0, peek(0x08001000, 1)[0]);
        close(h);
        disconnect();
    }

    @Test
    void verifiesDeviceAgainstFile() throws Exception {
        connectMain(0);
        Tab t = open("fw.srec");
        // fw.srec is programmed first so that device and file match.
        on(((SplitMenuButton) in(t, "#read"))::fire);
        waitUntil("programmed", () -> peek(0x08003007, 1)[0] == (byte) 0xC7);
        on(() -> item(t, "Verify").fire());
        waitUntil("verified", () -> progress().equals(GREEN_BAR + "100%"));
        // One byte is changed so that the next verify fails at exactly that address.
        poke(0x08003004, 0);
        // Ctrl+V runs the verify.
        later(key(t, KeyCode.V));
        waitUntil("verify failed", () -> progress().startsWith(RED_BAR));
        assertTrue(logged("Verification failed at address 0x08003004"));
        close(t);
        disconnect();
    }

    @Test
    void savesOpenedFileAs() throws Exception {
        Tab t = open("fw.hex");
        File bin = new File(DIR, "out.bin"), srec = new File(DIR, "out.srec"), hex = new File(DIR, "out.hex");
        // One output file per format; for hex, a dialog asks for the start address.
        for (File f : new File[] {bin, srec, hex}) {
            f.delete();
            choose(() -> item(t, "Save As ...").fire(), f);
            if (f == hex) {
                waitUntil("start address", () -> dialog() != null);
                on(() -> ((TextField) dialog().lookup(".text-field")).setText("0x08010000"));
                alert("OK");
            }
            waitUntil("saved " + f, f::exists);
        }
        byte[] b = Files.readAllBytes(bin.toPath());
        // The bin spans 0x08001000 to 0x08002003, which is 0x1004 bytes, with the gap between the
        // segments filled with FF.
        assertEquals("1004 a0 ff b0", String.format("%x %x %x %x", b.length, b[0], b[16], b[0x1000]));
        assertTrue(Files.readString(srec.toPath()).contains("S30908002000B0B1B2B3"));
        // Start 0x08010000 gives the extended address record 0801 first: its bytes sum to 0x0F, so
        // the checksum is 0xF1.
        assertTrue(Files.readString(hex.toPath()).startsWith(":020000040801F1\n:10000000A0A1"));
        close(t);
    }

    @Test
    void refusesInvalidHexStartAddressOnSave() throws Exception {
        Tab t = open("fw.hex");
        File hex = new File(DIR, "bad.hex");
        hex.delete();
        choose(() -> item(t, "Save As ...").fire(), hex);
        waitUntil("start address", () -> dialog() != null);
        on(() -> ((TextField) dialog().lookup(".text-field")).setText("0x08Z"));
        // OK is accepted first; the address is then refused with a second popup and no file is
        // written.
        alert("OK");
        assertEquals("Invalid address", alert(null));
        assertFalse(hex.exists());
        close(t);
    }

    @Test
    void comparesMemoryWithFile() throws Exception {
        connectMain(0);
        byte[] bin = Files.readAllBytes(file("fw.bin").toPath());
        int[] dev = new int[bin.length];
        // Device copy of fw.bin with bytes 4 and 0x29 changed to 0x77.
        for (int i = 0; i < bin.length; i++)
            dev[i] = i == 4 || i == 0x29 ? 0x77 : bin[i] & 0xFF;
        poke(0x08005000, dev);
        // compareMemoryToFile shows a chooser, then a form asking for the device start address.
        choose(main::compareMemoryToFile, file("fw.bin"));
        waitUntil("form", () -> dialog() != null);
        on(() -> ((TextField) dialog().lookup(".text-field")).setText("0x08005000"));
        alert("OK");
        waitUntil("comparison tab", () -> sel().getText().equals("Comparison fw.bin"));
        Tab t = fx(EditionTest::sel);
        Grid32 mem = compared(t, 0), f = compared(t, 1);
        waitUntil("memory read", () -> mem.data.size() == 4);
        // Both sides hold 4 rows; on the device, bytes 4 to 7 are 77 0F 12 15, shown
        // little-endian.
        assertEquals("4 09060300 15120F77", fx(() -> f.data.size() + " " + f.data.get(0).getZero() + " " + mem.data.get(0).getFour()));
        // Byte 4 is in word 1, column 2 of the memory grid; byte 0x29 is in row 2, word 2, column
        // 3. The file grid has no address column, so byte 4 is in its column 1.
        assertEquals(RED, style(mem, 0, 2));
        assertEquals(RED, style(f, 0, 1)); // no address column
        assertEquals(RED, style(mem, 2, 3));
        assertNotEquals(RED, style(mem, 0, 1));
        close(t);
        disconnect();
        // Without a device, the same steps end with no comparison tab.
        choose(main::compareMemoryToFile, file("fw.bin"));
        alert("OK");
        Thread.sleep(500);
        assertFalse(fx(() -> sel().getText().startsWith("Comparison")), "no comparison without a device");
    }

    @Test
    void comparesTwoFiles() throws Exception {
        // A partition table given as the first file is refused.
        choose(main::compareTwoFiles, file("parts.tsv"), file("fw.hex"));
        waitUntil("tsv refused", () -> logged("TSV Files are not supported in the comparison operation"));
        choose(main::compareTwoFiles, file("fw.hex"), file("fw2.hex"));
        waitUntil("comparison tab", () -> sel().getText().equals("Comparison fw.hex / fw2.hex"));
        Tab t = fx(EditionTest::sel);
        Grid32 a = compared(t, 0), b = compared(t, 1);
        // fw.hex has two rows and fw2.hex one; their first words are the same.
        assertEquals("2 0x08001000 A3A2A1A0 1 0x08001000 A3A2A1A0", rows(a) + " " + rows(b));
        // The changed byte at offset 5 falls in word 1, column 2, in both grids.
        assertEquals(RED, style(b, 0, 2));
        assertEquals(RED, style(a, 0, 2));
        assertNotEquals(RED, style(b, 0, 1));
        width(in(t, "#dataWidth"), 0);
        Grid32 b8 = compared(t, 1);
        assertEquals("1 0x08001000 A0", rows(b8));
        // In the 8-bit grid, byte 5 is in column 6, because column 0 holds the address.
        assertEquals(RED, style(b8, 0, 6));
        assertNotEquals(RED, style(b8, 0, 5));
        close(t);
    }

    @Test
    void handlesTabsAndShortcuts() throws Exception {
        connectMain(0);
        Tab a = open("fw.srec"), b = open("fw.hex");
        int n = fx(() -> ew().tabs.getTabs().size());
        // Ctrl+C on a file tab closes it.
        later(key(b, KeyCode.C));
        Thread.sleep(500);
        assertEquals(n - 1, fx(() -> ew().tabs.getTabs().size()), "Ctrl+C closes one tab");
        // Ctrl+B opens the option bytes window; the harness's click on memEdit then comes back
        // before Ctrl+L runs a blank check.
        later(key(a, KeyCode.B));
        waitUntil("option bytes", () -> main.isOBWinOpen);
        click("memEdit");
        later(key(a, KeyCode.L));
        waitUntil("blank check", () -> logged("Flash memory is"));
        close(a);
        // The main tab refuses the same shortcut with a popup.
        later(key(ew().mainMemoryTab, KeyCode.C));
        assertTrue(alert(null).startsWith("Closing the main tab is not possible"));
        disconnect();
    }

    // ---------------------------------------------------------------- main window, MPU

    @Test
    @SuppressWarnings("unchecked")
    void fillsMemory() throws Exception {
        connectMain(0);
        poke(0x08007000, new int[0x20]);
        read("0x08007000", "0x20");
        // First a valid fill of 0x10 bytes, then an empty size, which is refused.
        for (String size : new String[] {"0x10", ""}) {
            later(() -> tool("Fill memory").fire());
            waitUntil("fill form", () -> dialog() != null);
            on(() -> {
                // In scene order, the form's text fields are address, size and value; the combo
                // box sets an 8-bit width.
                Object[] f = dialog().lookupAll(".text-field").toArray();
                ((TextField) f[0]).setText("0x08007000");
                ((TextField) f[1]).setText(size);
                ((TextField) f[2]).setText("0xA5");
                ((ComboBox<Integer>) dialog().lookup(".combo-box")).setValue(8);
            });
            alert("OK");
            waitRead();
        }
        waitUntil("refused", () -> progress().startsWith(RED_BAR));
        assertTrue(logged("Fill memory: missing parameter"));
        // 0xA5 read as a signed byte is -91; the byte just past the 0x10 filled bytes stays 0.
        assertEquals("-91 0", peek(0x0800700F, 1)[0] + " " + peek(0x08007010, 1)[0]);
        // The whole of row 0 holds A5, its last word included, while row 1 keeps its zeros.
        assertEquals("A5A5A5A5 00000000", fx(() -> grid().data.get(0).getC() + " " + grid().data.get(1).getZero()));
        disconnect();
    }

    @Test
    void massErasesAndChecksBlank() throws Exception {
        connectMain(6);
        // One programmed byte makes the flash not blank, and the blank check reports its address.
        poke(0x08000010, 1);
        later(() -> tool("Blank check").fire());
        waitUntil("not blank", () -> logged("first programmed byte at 0x08000010") && progress().startsWith(RED_BAR));
        // Mass erase asks first; after Cancel the byte must still read 1.
        later(main.massErase::fire);
        alert("Cancel");
        Thread.sleep(500);
        assertEquals(1, peek(0x08000010, 1)[0]);
        later(main.massErase::fire);
        alert("OK");
        waitUntil("erased", () -> peek(0x08000010, 1)[0] == -1);
        waitRead();
        assertEquals("FFFFFFFF", fx(() -> grid().data.get(1).getZero()));
        later(() -> tool("Blank check").fire());
        waitUntil("blank", () -> logged("Flash memory is blank") && progress().startsWith(GREEN_BAR));
        disconnect();
    }

    @Test
    void opensLastTsvAndProgramsMpu() throws Exception {
        disconnect();
        // The last file and the binaries folder are set as if left by an earlier run.
        MainWindowController.lastFile = file("parts.tsv").getPath();
        main.lastBinOpenFileDir = DIR;
        on(() -> {
            // Reset by reflection so that this run opens the last table again.
            java.lang.reflect.Field f = EditionWindow.class.getDeclaredField("openLastTsvDirectlyAlreadyDone");
            f.setAccessible(true);
            f.set(ew(), false); // once per start of the program
        });
        openFileTab();
        connect(5);
        waitUntil("last tsv opened", () -> sel().getText().equals("parts.tsv"));
        Tab t = fx(EditionTest::sel);
        assertEquals(DIR.getPath(), fx(() -> EditionWindow.TFselectFile.getText()));
        assertTrue(fx(() -> ec().getRead().getItems().get(0).isDisable()), "no Save As on an MPU");
        on(((SplitMenuButton) in(t, "#read"))::fire);
        // Download programs only the partitions marked P; fsbl1 takes the 100 bytes of a.bin to
        // mmc0.
        waitUntil("programmed", () -> progress().equals(GREEN_BAR + "100%"));
        assertTrue(logged("Partition fsbl1 (0x04, mmc0 at 0x00080000): 100 bytes"));
        assertFalse(logged("Partition fsbl1-boot"), "only the partitions marked P");
        close(t);
        disconnect();
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsMpuPartitionsOverDfu() throws Exception {
        disconnect();
        // Interface index 3 with port USB5; index 0 is put back at the end.
        on(() -> cfg.targetInterface.getSelectionModel().select(3));
        click("usbRefresh");
        on(() -> ((ComboBox<String>) field(cfg, "usbPort")).getSelectionModel().select("USB5"));
        click("connection");
        // Over this connection the main tab is titled Partitions and lists partitions instead of
        // memory.
        waitUntil("partitions", () -> cfg.isConnected && "Partitions".equals(ew().mainMemoryTab.getText()) && !grid().data.isEmpty());
        // The last partition row; the grid has 5 columns.
        assertEquals("5 OTP 0xf2 384 B RW", fx(() -> {
            GridModel32 r = grid().data.get(grid().data.size() - 1);
            return String.join(" ", "" + grid().getColumns().size(), r.getName(), r.getId(), r.getSize(), r.getUnit(), r.getRights());
        }));
        assertTrue(fx(() -> ec().addressField.isDisabled() && ec().sizeField.isDisabled()));
        disconnect();
        on(() -> cfg.targetInterface.getSelectionModel().select(0));
    }

    // ---------------------------------------------------------------- calculator

    static CalculatorWindowController calculator() throws Exception {
        // Waits for a different controller by identity, because the field still holds the one from
        // an earlier calculator.
        Object old = main.CalculatorController;
        later(() -> tool("Calculator").fire());
        waitUntil("calculator", () -> main.CalculatorController != old);
        return main.CalculatorController;
    }

    /** Presses the calculator's button whose text is text */
    static void press(CalculatorWindowController c, String text) {
        // Searches the calculator scene's buttons by exact text. The press is posted without
        // waiting because some buttons open dialogs or choosers.
        later(() -> c.hexaValueField.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire());
    }

    static void hide(CalculatorWindowController c) throws Exception {
        on(() -> c.hexaValueField.getScene().getWindow().hide());
    }

    static String info(CalculatorWindowController c) throws Exception {
        // Device name and flash size; with no device both are empty, which leaves a single space.
        return fx(() -> c.flashMemoryInfo.getText() + " " + c.flashMemorySize.getText());
    }

    @Test
    void convertsNumbersInCalculator() throws Exception {
        CalculatorWindowController c = calculator();
        on(() -> c.decimalValueField.setText("255"));
        // 255 sets bits 0 to 7, so bit 7's label reads 1 and bit 8's reads 0; characters 15 to 17
        // of bit 7's style are expected to read red.
        assertEquals("0xFF 11111111 1 0 red", fx(() -> c.hexaValueField.getText() + " " + c.binaryValueField.getText() + " "
                + c.labelBit07.getText() + " " + c.labelBit08.getText() + " " + c.labelBit07.getStyle().substring(15, 18)));
        // Setting bit 31 adds 2^31: 2147483648 + 255 = 2147483903, which is 0x800000FF.
        on(c.checkBoxBit31::fire);
        assertEquals("2147483903 0x800000FF", fx(() -> c.decimalValueField.getText() + " " + c.hexaValueField.getText()));
        // Editing the binary field also updates the decimal and hex fields.
        on(() -> c.binaryValueField.setText("101"));
        assertEquals("5 0x5", fx(() -> c.decimalValueField.getText() + " " + c.hexaValueField.getText()));
        press(c, "Reset");
        waitUntil("reset", () -> c.decimalValueField.getText().equals("0") && !c.checkBoxBit00.isSelected());
        // Posted with later because a popup follows.
        later(() -> c.hexaValueField.setText("12"));
        assertEquals("Hex value should start with 0x", alert(null));
        // 33 binary digits exceed 32 bits.
        later(() -> c.binaryValueField.setText("1".repeat(33)));
        assertEquals("Max Bin width must not exceed a length of 32 bits !", alert(null));
        hide(c);
    }

    @Test
    void typesHexValueKeyByKeyInCalculator() throws Exception {
        CalculatorWindowController c = calculator();
        try {
            // Each partial text is posted separately, as when the value is typed one key at a
            // time; none of these prefixes may raise the missing-0x error.
            for (String typed : new String[] {"", "0", "0x", "0x1", "0x1F"}) {
                later(() -> c.hexaValueField.setText(typed));
            }
            waitUntil("typed", () -> c.decimalValueField.getText().equals("31"));
            assertNull(fx(AppHarness::dialog), "no error while the value is typed");
        } finally {
            // Any popup left over is answered so that it cannot block later tests.
            while (fx(AppHarness::dialog) != null) {
                alert(null);
            }
            hide(c);
        }
    }

    @Test
    void showsDeviceInCalculator() throws Exception {
        // Probes 6 and 0 have different flash sizes: 256 KB is 0x40000 and 1 MB is 0x100000.
        connect(6);
        CalculatorWindowController c = calculator();
        assertEquals("STM32U0xx 256 KB - 0x40000", info(c));
        hide(c);
        connect(0);
        c = calculator();
        assertEquals("STM32F40x/F41x 1 MB - 0x100000", info(c));
        hide(c);
        disconnect();
        c = calculator();
        assertEquals(" ", info(c));
        hide(c);
    }

    @Test
    void computesFileChecksum() throws Exception {
        CalculatorWindowController c = calculator();
        choose(() -> press(c, "Browse"), file("fw.hex"));
        waitUntil("path", () -> c.fileChecksumPath.getText().endsWith("fw.hex"));
        press(c, "Calculate");
        // The checksum is the byte sum: A0..AF give 0xA78, B0..B3 add 0x2C6, for a total of 0xD3E.
        waitUntil("checksum", () -> logged("Segments total checksum : 0x00000D3E"));
        assertTrue(logged("Checksum  = 0x00000A78"));
        // An empty path and a missing file are both refused with popups.
        for (String[] bad : new String[][] {{"", "Binary file Path is empty"}, {DIR + "/none.hex", "Binary file does not exist"}}) {
            on(() -> c.fileChecksumPath.setText(bad[0]));
            press(c, "Calculate");
            assertEquals(bad[1], alert(null));
        }
        on(() -> c.fileChecksumPath.setText(file("parts.tsv").getPath()));
        press(c, "Calculate");
        waitUntil("tsv refused", () -> logged("File format not supported !"));
        hide(c);
    }

    @Test
    void computesFlashChecksum() throws Exception {
        connect(0);
        // Bytes 1 to 16 sum to 136, which is 0x88.
        poke(0x08006000, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        CalculatorWindowController c = calculator();
        // A value without 0x and one with nine digits are refused before the valid address is
        // used.
        for (String[] in : new String[][] {{"08006000", "Hex value should start with 0x"},
                {"0x080060000", "Max Hex address must not exceed a length of 8 digits !"}, {"0x08006000", null}}) {
            on(() -> {
                c.flashChecksumAddress.setText(in[0]);
                c.flashChecksumSize.setText("0x10");
            });
            press(c, "Flash checksum");
            if (in[1] != null)
                assertEquals(in[1], alert(null));
        }
        waitUntil("checksum", () -> logged("Flash checksum : 0x00000088"));
        assertTrue(logged("Checksum of 16 bytes at 0x08006000: 0x00000088"));
        press(c, "Blank check");
        waitUntil("blank check", () -> logged("Flash memory is not blank"));
        press(c, "Fill memory");
        // The fill form has neither content nor header text, so alert returns null.
        assertNull(alert("Cancel"), "the fill form");
        hide(c);
        disconnect();
        CalculatorWindowController d = calculator();
        // With no device, both actions refuse with the same popup.
        for (String b : new String[] {"Flash checksum", "Fill memory"}) {
            press(d, b);
            assertEquals("Device is disconnected, please connect to device !", alert(null));
        }
        hide(d);
    }
}
