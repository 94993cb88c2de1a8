/*
 * End-to-end tests that drive the programming panel of the running app on simulated devices: they
 * pick files by firing drop events, set fields and check boxes through controller fields read by
 * reflection, press buttons, then wait for lines in the app log and check device memory, the
 * progress display and the file history. The static fields p and mark are shared by every helper,
 * so open must run before f, press or tick, and mark must be reset before a job whose log lines
 * are awaited. Jobs run off the FX thread, so each test waits on log text or on a button becoming
 * enabled again before it asserts.
 */
package com.st.controllers;

import com.st.AppHarness;
import com.st.api.Programmer;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;
import com.sun.jna.ptr.PointerByReference;
import javafx.application.Platform;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Erasing and programming panel and external loaders, on the simulated devices */
class ProgrammingTest extends AppHarness {
    /**
     * Controller of the panel opened last; every name lookup in f resolves against it, so it must
     * be refreshed whenever the panel is rebuilt.
     */
    static ProgrammingWindowController p;
    /**
     * Character offset into the log text; newLog returns only what was written after it.
     */
    static int mark;

    /** connects to the device and opens the panel from the left bar */
    static void open(int device) throws Exception {
        // A negative index leaves the app with no device connected.
        if (device < 0) disconnect(); else connect(device);
        click("prog");
        p = (ProgrammingWindowController) field(main, "progController");
        // Taken after connecting and opening, so the connection messages are left out of newLog.
        mark = log().length();
    }

    static <T> T f(String name) throws Exception {
        // The cast is unchecked, so a wrong expected type fails only where the caller assigns or
        // uses the value, with a ClassCastException.
        return (T) field(p, name);
    }

    static void press(String name) throws Exception {
        ButtonBase b = f(name);
        fx(() -> { b.fire(); return null; });
    }

    /** fires without waiting: the handler may show a modal dialog */
    static void pressLater(String name) throws Exception {
        ButtonBase b = f(name);
        // Pair it with answer, which waits for the dialog this fire opens and closes it.
        Platform.runLater(b::fire);
    }

    static void tick(String name, boolean on) throws Exception {
        CheckBox c = f(name);
        // Fires only when the state differs, so the box's own handler runs just as it would on a
        // user click, and a second call with the same value does nothing.
        if (fx(c::isSelected) != on) press(name);
    }

    static void text(String name, String value) throws Exception {
        TextField t = f(name);
        // Only sets the text; nothing validates it until a start or erase button reads it.
        fx(() -> { t.setText(value); return null; });
    }

    /** waits for the modal dialog, presses its button and returns its text */
    static String answer(ButtonType type) throws Exception {
        // One-element array, because the lambda below cannot assign a local variable.
        DialogPane[] d = new DialogPane[1];
        // The assignment sits inside the condition and yields a non-null pane, so the match stays
        // true and leaves the found pane in d[0].
        waitUntil("a dialog", () -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
                && w.getScene().getRoot() instanceof DialogPane x && (d[0] = x) != null));
        // The text is read before the button fires, because firing closes the dialog.
        return fx(() -> { String t = d[0].getContentText(); ((Button) d[0].lookupButton(type)).fire(); return t; });
    }

    static String newLog() throws Exception {
        return log().substring(mark);
    }

    static void waitLog(String text) throws Exception {
        // Log read errors count as not found yet, so waitUntil keeps polling instead of failing.
        waitUntil(text, () -> { try { return newLog().contains(text); } catch (Exception e) { return false; } });
    }

    /** the user drops files on the panel */
    static void drop(Path... files) throws Exception {
        fx(() -> {
            // Builds a real Dragboard over a local clipboard, so the panel's drop handler receives
            // the same FILES content a user drop would give.
            Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            // Several paths become one drop of several files, as the history test uses.
            db.setContent(Map.of(DataFormat.FILES, Arrays.stream(files).map(Path::toFile).toList()));
            ((javafx.scene.Node) f("ProgrammingPanel")).fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0,
                    TransferMode.COPY, null, null, null));
            return null;
        });
    }

    static Path file(String ext, byte[] data) throws Exception {
        // The extension is the suffix the panel sees, so ".hex" selects hex parsing and ".BINARY"
        // tests a capitalised binary name.
        Path f = Files.createTempFile("fw", ext);
        Files.write(f, data);
        return f;
    }

    static byte[] read(int addr, int n) throws Exception {
        PointerByReference r = new PointerByReference();
        // A non-zero status from the programmer fails the test here, before the pointer is read.
        assertEquals(0, Programmer.getInstance().ReadMemory(addr, r, n));
        // Copies n bytes out of the buffer the call returned.
        return r.getValue().getByteArray(0, n);
    }

    static String progress() throws Exception {
        // Joins the label text and the bar style into one string, for example "100%-fx-accent:
        // #BACB16" after a good run; failed jobs are checked for "#AE0158" in it.
        return fx(() -> ((Label) field(main, "percent")).getText() + ((ProgressBar) field(main, "progressBar")).getStyle());
    }

    /** programs the files picked on the panel and waits for the thread to end */
    static void program(String lastLine) throws Exception {
        // Reset here so waitLog only matches lines from this job and not from an earlier one.
        mark = log().length();
        press("startProgram");
        waitLog(lastLine);
        Button b = f("startProgram");
        // The log line can appear before the job thread ends; the re-enabled button marks the real
        // end.
        waitUntil("programming done", () -> !b.isDisabled());
    }

    /** without a connection the panel still starts the connection monitor after a job: wait until it has given up */
    static void settle(Object monitor) throws Exception {
        // A different thread that is no longer alive shows the panel started a new monitor and it
        // has finished; a read failure just keeps the wait going.
        waitUntil("monitor", () -> { try { Thread t = (Thread) field(cfg, "checkThread"); return t != monitor && !t.isAlive(); }
            catch (Exception e) { return false; } });
    }

    static byte[] fill(int n, int v) {
        byte[] b = new byte[n];
        // The cast keeps the low eight bits, so 0xF0 and 0xFF give the bytes read back from
        // memory.
        Arrays.fill(b, (byte) v);
        return b;
    }

    @Test
    void programsPickedFilesWithOptions() throws Exception {
        open(0);
        Path bin = file(".bin", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // In standard Intel HEX the first record sets the upper address 0x0804 and the second puts
        // four bytes at offset 0x0010, which is why they are read back at 0x08040010.
        Path hex = file(".hex", ":020000040804EE\n:040010001122334442\n:00000001FF\n".getBytes());
        drop(bin);
        ComboBox<String> combo = f("selectFile");
        // A single dropped file becomes the selected file at once.
        assertEquals(bin.toString(), fx(combo::getValue));
        text("addressField", "0x08020000");
        tick("skip", false);
        tick("verifyProgramming", true);
        tick("checksumProgramming", true);
        tick("reset", true);
        program("Start operation");
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, read(0x08020000, 8));
        String l = newLog();
        // The checksum line shows the checksum covers 1048576 bytes from 0x08000000, not only the
        // eight bytes written.
        assertTrue(l.contains("Download verified successfully") && l.contains("Checksum of 1048576 bytes at 0x08000000")
                && l.contains("running from 0x08020000"), l);
        assertEquals("100%-fx-accent: #BACB16", progress());

        drop(hex);
        // For a hex file the address comes from the records, so the address field is disabled.
        assertTrue(fx(() -> ((TextField) f("addressField")).isDisabled()));
        tick("checksumProgramming", false);
        tick("reset", false);
        program("verified");
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44}, read(0x08040010, 4));
        assertFalse(newLog().contains("Checksum"));
        // Both files sit at the end of the history in drop order.
        assertEquals(List.of(bin.toString(), hex.toString()), fx(() -> combo.getItems().subList(combo.getItems().size() - 2, combo.getItems().size())));
        disconnect();
    }

    @Test
    void skipEraseAndVerifyStayOnWhateverTheAutomaticOptions() throws Exception {
        open(0);
        drop(file(".bin", fill(16, 0x0F)));
        text("addressField", "0x08060000");
        tick("skip", false);
        tick("verifyProgramming", true);
        tick("checksumProgramming", false);
        tick("reset", false);
        // Ticking and unticking the automatic download option must leave skip and verify as set
        // above, which the next run proves.
        tick("programmingOptionEnable", true);
        tick("programmingOptionEnable", false);
        program("verified successfully");
        drop(file(".bin", fill(16, 0xF0)));
        text("addressField", "0x08060000");
        // With erase skipped, writing 0xF0 over 0x0F cannot match, and the memory reads back 0x0F
        // & 0xF0 = 0x00, as the next checks show.
        tick("skip", true);
        program("Download verification failed");
        assertTrue(progress().contains("#AE0158"));
        // Every bit cleared, as the failed verify above leaves it.
        assertArrayEquals(fill(16, 0), read(0x08060000, 16));
        tick("skip", false);
        program("verified successfully");
        assertArrayEquals(fill(16, 0xF0), read(0x08060000, 16));
        disconnect();
    }

    @Test
    void binaryFileNamedInCapitalsIsProgrammedAtTheAddress() throws Exception {
        open(0);
        // The extension in capitals is still treated as binary, so the address field stays
        // enabled.
        drop(file(".BINARY", new byte[]{9, 8, 7, 6}));
        assertFalse(fx(() -> ((TextField) f("addressField")).isDisabled()));
        text("addressField", "0x08050000");
        tick("skip", false);
        tick("verifyProgramming", true);
        program("Download verified successfully");
        assertArrayEquals(new byte[]{9, 8, 7, 6}, read(0x08050000, 4));
        disconnect();
    }

    @Test
    void refusesProgrammingMistakes() throws Exception {
        open(0);
        ComboBox<String> combo = f("selectFile");
        // No file selected at all, the first case refused.
        fx(() -> { combo.getSelectionModel().clearSelection(); return null; });
        pressLater("startProgram");
        assertEquals("Empty file path, please select the file to be loaded", answer(ButtonType.OK));
        drop(file(".bin", fill(4, 1)));
        text("addressField", "0x");
        pressLater("startProgram");
        assertEquals("Invalid address", answer(ButtonType.OK));
        TextField a = f("addressField");
        // Pressing Enter in the address field runs the same check and shows the same dialog.
        Platform.runLater(() -> a.fireEvent(new javafx.event.ActionEvent()));
        assertEquals("Invalid address", answer(ButtonType.OK));
        // A well-formed address that the device has no memory at; the refusal comes from the job
        // and lands in the log, not in a dialog.
        text("addressField", "0x30000000");
        program("outside the device memory");
        assertTrue(progress().contains("#AE0158"));
        drop(file(".hex", ":0400100011223344FF\n".getBytes()));
        program("is corrupted (line/record 1)");
        assertTrue(progress().contains("#AE0158"));
        disconnect();
        // Kept so settle can tell the monitor started by the next job from this one.
        Object monitor = field(cfg, "checkThread");
        program("No device connected");
        assertTrue(progress().contains("#AE0158"));
        settle(monitor);
    }

    @Test
    void fileHistoryKeepsTheElevenLatest() throws Exception {
        open(-1);
        Path[] files = new Path[12];
        // Twelve distinct files, one more than the history keeps.
        for (int i = 0; i < 12; i++) files[i] = file(".bin", fill(1, i));
        drop(files);
        // Dropping a file already in the history only selects it again.
        drop(files[5]);
        ComboBox<String> combo = f("selectFile");
        List<String> items = fx(() -> List.copyOf(combo.getItems()));
        // Only the oldest file falls out, and the repeat adds no duplicate and does not change the
        // order.
        assertEquals(Arrays.stream(files).skip(1).map(Path::toString).toList(), items);
        // The static list and the combo stay equal.
        assertEquals(items, ProgrammingWindowController.filesList);
        assertEquals(files[5].toString(), fx(combo::getValue));
    }

    @Test
    void erasesTheTickedInternalSectors() throws Exception {
        open(9);
        // Device 9 has its erase tab disabled, while device 7 enables it.
        assertTrue(fx(() -> p.tabEraseFlash.isDisabled()));
        open(7);
        assertFalse(fx(() -> p.tabEraseFlash.isDisabled()));
        TableView<com.st.models.Sector> t = p.internalSectors;
        assertEquals(256, fx(() -> t.getItems().size()));
        com.st.models.Sector s = fx(() -> t.getItems().get(129));
        // 0x08000000 + 129 × 2K = 0x08040800, so the sectors are 2K each and numbered from 0.
        assertEquals("129 0x08040800 2K", s.getIndex() + " " + s.getAddress() + " " + s.getSize());
        // 8192 bytes fill sectors 0 to 3, so erasing 1 and 2 leaves data on both sides.
        drop(file(".bin", fill(8192, 0x5A)));
        text("addressField", "0x08000000");
        tick("skip", false);
        program("File download complete");
        TableColumn<com.st.models.Sector, CheckBox> col = f("selectCol");
        fx(() -> {
            // The check boxes come from the column's cell values; ticking them selects sectors 1
            // and 2.
            col.getCellObservableValue(1).getValue().setSelected(true);
            col.getCellObservableValue(2).getValue().setSelected(true);
            return null;
        });
        mark = log().length();
        press("eraseButton");
        waitLog("Sector erase finished: 2 sector(s)");
        byte[] m = read(0x08000000, 8192);
        assertArrayEquals(fill(2048, 0x5A), Arrays.copyOfRange(m, 0, 2048));
        // Bytes 2048 to 6143 are sectors 1 and 2, now erased to 0xFF.
        assertArrayEquals(fill(4096, 0xFF), Arrays.copyOfRange(m, 2048, 6144));
        assertArrayEquals(fill(2048, 0x5A), Arrays.copyOfRange(m, 6144, 8192));
        Button b = f("eraseButton");
        waitUntil("erase done", () -> !b.isDisabled());
        assertEquals("100%-fx-accent: #BACB16", progress());
        CheckBox all = f("selectAllInternal");
        fx(() -> { all.fire(); return null; });
        // Select-all puts all 256 sectors in the selection list, and a second fire empties it.
        assertEquals(256, ((List<?>) f("isSelected")).size());
        fx(() -> { all.fire(); return null; });
        assertEquals(0, ((List<?>) f("isSelected")).size());
        disconnect();
        // Disconnecting clears the sector table, and an erase then gives a dialog instead of a
        // job.
        assertEquals(0, fx(() -> t.getItems().size()));
        pressLater("eraseButton");
        assertTrue(answer(ButtonType.OK).startsWith("Device is disconnected"));
    }

    @Test
    void fullChipEraseAsksFirst() throws Exception {
        open(0);
        // Device 0 has 8 sectors.
        assertEquals(8, fx(() -> p.internalSectors.getItems().size()));
        drop(file(".bin", fill(16, 0x33)));
        text("addressField", "0x08000000");
        program("File download complete");
        pressLater("massEraseButton");
        // Cancelling the confirmation must leave memory untouched, which the next read checks.
        assertTrue(answer(ButtonType.CANCEL).contains("erase the whole memory"));
        assertArrayEquals(fill(16, 0x33), read(0x08000000, 16));
        pressLater("massEraseButton");
        answer(ButtonType.OK);
        waitLog("Mass erase successfully achieved");
        assertArrayEquals(fill(16, 0xFF), read(0x08000000, 16));
        // Polled because the progress style can change after the log line appears.
        waitUntil("green", () -> { try { return progress().equals("100%-fx-accent: #BACB16"); } catch (Exception e) { return false; } });
        disconnect();
    }

    @Test
    void externalLoadersSelectedErasedAndProgrammed() throws Exception {
        open(0);
        click("el");
        TableView<ExternalWindowController.Loader> t = node("loadersTable");
        TextField filter = node("filterField");
        // Pairs of filter text and expected row count; "SIM_" matches the two loaders used below.
        for (String[] c : new String[][]{{"zzz", "0"}, {"nor_8", "1"}, {"SIM_", "2"}}) {
            fx(() -> { filter.setText(c[0]); return null; });
            assertEquals(c[1], fx(() -> "" + t.getItems().size()));
        }
        // A sorted copy gives the same order on every run before both are ticked.
        List<ExternalWindowController.Loader> loaders = fx(() -> t.getItems().sorted((x, y) -> x.key.compareTo(y.key)));
        fx(() -> { loaders.forEach(l -> l.selected.set(true)); return null; });
        assertEquals(2, ExternalWindowController.external_loader_info_List.size());
        fx(() -> ((Map<?, ?>) field(main, "panels")).remove("ProgrammingWindow.fxml")); // the panel is built after the ticks
        click("prog");
        p = (ProgrammingWindowController) field(main, "progController");
        ComboBox<String> start = f("startAddress");
        TableView<com.st.models.Sector> ext = f("externalSectors");
        // The first loader's start is picked by default, it has 128 sectors, and both external
        // erase buttons are enabled.
        assertEquals("0x90000000 128 false", fx(() -> start.getValue() + " " + ext.getItems().size() + " "
                + (((Button) f("eraseButton2")).isDisabled() || ((Button) f("massEraseButton2")).isDisabled())));
        fx(() -> { start.setValue("0x70000000"); return null; });
        // Picking the other loader reloads its sectors: 16 of 4K and 63 of 64K, together 4MB.
        assertEquals(79, fx(() -> ext.getItems().size()));
        // Row 16 is the first 64K sector, right after the sixteen 4K ones.
        assertEquals("0x70001000 4K 0x70010000 64K", fx(() -> ext.getItems().get(1).getAddress() + " " + ext.getItems().get(1).getSize()
                + " " + ext.getItems().get(16).getAddress() + " " + ext.getItems().get(16).getSize()));
        tick("skip", false);
        // Address and byte count pairs; 69632 = 64K + 4K reaches into the 64K sector that starts
        // at 0x70010000.
        for (String[] c : new String[][]{{"0x90000000", "16"}, {"0x70000000", "69632"}}) {
            drop(file(".bin", fill(Integer.parseInt(c[1]), 0x77)));
            text("addressField", c[0]);
            program("File download complete");
        }
        TableColumn<com.st.models.Sector, CheckBox> col = f("selectCol2");
        fx(() -> {
            // Selects the second 4K sector and the first 64K sector.
            col.getCellObservableValue(1).getValue().setSelected(true);
            col.getCellObservableValue(16).getValue().setSelected(true);
            return null;
        });
        mark = log().length();
        press("eraseButton2");
        waitLog("External sector erase finished: 2 sector(s)");
        // Only the ticked sectors become 0xFF: 0x70000FFF and 0x70002000 sit in unticked sectors,
        // and the other loader's memory at 0x90000000 is not touched.
        assertArrayEquals(new byte[]{0x77, -1, 0x77, -1, 0x77}, new byte[]{read(0x70000FFF, 1)[0], read(0x70001000, 1)[0],
                read(0x70002000, 1)[0], read(0x70010000, 1)[0], read(0x90000000, 1)[0]});
        Button b = f("eraseButton2");
        waitUntil("erase done", () -> !b.isDisabled());
        pressLater("massEraseButton2");
        answer(ButtonType.OK);
        waitLog("Mass erase of SIM_QSPI_4MB");
        // Mass erase on the selected loader clears 0x70000000 but keeps the other loader's data.
        assertArrayEquals(new byte[]{-1, 0x77}, new byte[]{read(0x70000000, 1)[0], read(0x90000000, 1)[0]});
        click("el");
        // Unticking every loader empties the loader list and the external sector table.
        fx(() -> { loaders.forEach(l -> l.selected.set(false)); filter.setText(""); return null; });
        assertTrue(ExternalWindowController.external_loader_info_List.isEmpty());
        assertEquals(0, fx(() -> ext.getItems().size()));
        String bad = file(".stldr", "start 0x60000000\n".getBytes()).toString(); // imported, but the loader has no size
        Object el = field(main, "externalController");
        // Private methods called by reflection to run an import as the app does.
        java.lang.reflect.Method select = ExternalWindowController.class.getDeclaredMethod("select", ExternalWindowController.Loader.class, boolean.class);
        java.lang.reflect.Method reload = ExternalWindowController.class.getDeclaredMethod("loadLoaders");
        select.setAccessible(true);
        reload.setAccessible(true);
        fx(() -> { select.invoke(el, new ExternalWindowController.Loader(bad, true, null), true); return reload.invoke(el); }); // as importLoader does
        waitLog("not found or invalid");
        // The loader without a size is neither kept as imported nor left ticked in the table.
        assertFalse(ExternalWindowController.importedExtLoaders.contains(bad));
        assertFalse(fx(() -> t.getItems().stream().anyMatch(l -> l.key.equals(bad) || l.selected.get())));
        ExternalWindowController.Loader good = new ExternalWindowController.Loader(
                file(".stldr", "start 0x60000000\nsize 0x10000\nsectors 16 0x1000\n".getBytes()).toString(), true, null);
        fx(() -> { select.invoke(el, good, true); return reload.invoke(el); });
        connect(0);                                     // an imported loader stays listed on the next connection
        // The loader's start address comes from the file's "start" line.
        assertTrue(fx(() -> ExternalWindowController.external_loader_info_List.stream().anyMatch(l -> l.deviceStartAddress == 0x60000000)));
        // Unticked again so later tests start with no external loader.
        fx(() -> select.invoke(el, good, false));
        disconnect();
    }

    /** starts the automatic mode, lets it handle the given number of devices and stops it (with the log panel's Cancel if cancel) */
    static String automatic(int devices, boolean cancel) throws Exception {
        mark = log().length();
        press("startAutomaticMode");
        // The same button switches to a stop label while the mode runs.
        assertEquals("Stop automatic mode", fx(() -> p.startAutomaticMode.getText()));
        String n = "Automatic mode: device " + devices;
        // Stops waiting at the given device whether it succeeded or failed; the caller checks the
        // log for failures.
        waitUntil(n + " done or failed", () -> { try { return newLog().contains(n + " done") || newLog().contains(n + " failed"); } catch (Exception e) { return false; } });
        // Pressing the start button a second time stops the mode, like the log panel's Cancel.
        if (cancel) click("cancelButton"); else press("startAutomaticMode");
        waitLog("Automatic mode stopped");
        Button b = f("startProgram");
        // Both the enabled programming button and the restored label must hold before the next
        // test step.
        waitUntil("automatic mode ended", () -> !b.isDisabled() && p.startAutomaticMode.getText().equals("Start automatic mode"));
        return newLog();
    }

    static void autoOptions(boolean download, boolean erase, boolean ob, boolean serial) throws Exception {
        tick("programmingOptionEnable", download);
        tick("fullChipErase", erase);
        tick("obEnable", ob);
        tick("serialCheckbox", serial);
    }

    @Test
    void automaticModeProgramsDeviceAfterDeviceUntilStopped() throws Exception {
        open(-1);
        fx(() -> {
            // Interface and serial number are chosen with no device connected, so the mode has to
            // connect by itself.
            cfg.targetInterface.getSelectionModel().select(0);
            ((ComboBox<?>) field(cfg, "serialNumber")).getSelectionModel().select(3);
            return null;
        });
        drop(file(".bin", fill(16, 0x42)));
        text("addressField", "0x08000100");
        tick("skip", false);
        tick("verifyProgramming", true);
        tick("reset", true);
        autoOptions(true, true, false, false);
        Object monitor = field(cfg, "checkThread");
        String l = automatic(2, false);
        settle(monitor);
        // The log must show a mass erase, a verified download and a start, with no failure for
        // either device.
        assertTrue(l.contains("device 1 (0x497)") && l.contains("Mass erase done") && l.contains("Download verified successfully")
                && l.contains("Start operation achieved") && !l.contains("failed"), l);
        // The connection controls must be usable again once the mode ends.
        assertFalse(fx(() -> cfg.stlinkPort.isDisabled() || main.live.isDisabled()));
        connect(3);
        // Mass erase left 0xFF below the download address, and the file bytes sit at 0x08000100.
        assertArrayEquals(fill(16, 0xFF), read(0x08000000, 16));
        assertArrayEquals(fill(16, 0x42), read(0x08000100, 16));
        disconnect();

        open(0);
        autoOptions(false, false, true, false);
        text("obField", "-ob BOR_LEV=2");
        // Option bytes only; cancelled from the log panel after one device.
        l = automatic(1, true);
        assertFalse(fx(() -> ((ButtonBase) node("connection")).isDisabled() || main.live.isDisabled()));
        assertTrue(l.contains("Option bytes successfully programmed") && !l.contains("Mass erase") && !l.contains("Download"), l);
        // Writes another value straight through the programmer and expects status 0.
        assertEquals(0, Programmer.getInstance().WriteOptionBytes("-ob BOR_LEV=3"));
        disconnect();
    }
    @Test
    void serialNumberingCountsUpFromTheInitialData() throws Exception {
        open(0);
        autoOptions(false, false, false, true);
        text("serialAddressTextField", "0x08070000");
        text("serialSizeTextField", "4");
        ComboBox<String> order = f("serialDataTypeCbx");
        fx(() -> { order.setValue("Little-endian"); return null; });
        // Three data bytes in a four-byte field.
        text("serialInitialDataTextField", "0x0102FE");
        String l = automatic(2, false);
        // Split gives 3 pieces, so the line appears twice, once for each device.
        assertEquals(3, l.split("Serial number written at 0x08070000 \\(4 bytes\\)").length, l);
        // Second device: 0x0102FE + 1 = 0x0102FF, stored low byte first as FF 02 01 and padded
        // with 00.
        assertArrayEquals(new byte[]{(byte) 0xFF, 2, 1, 0}, read(0x08070000, 4));
        fx(() -> { order.setValue("Big-endian"); return null; });
        automatic(1, false);
        TableColumn<com.st.models.Sector, CheckBox> col = f("selectCol");
        fx(() -> { col.getCellObservableValue(2).getValue().setSelected(true); return null; });
        press("eraseButton");
        waitLog("Sector erase finished: 1 sector(s)");
        // A new start writes the initial data again, now in written order with a 00 pad; the
        // erased sector does not cover 0x08070000, so the bytes remain.
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFE, 0}, read(0x08070000, 4));
        tick("serialCheckbox", false);
        disconnect();
    }
    /** presses start and returns the text of the refusal; the automatic mode stays off */
    static String refused() throws Exception {
        // Not waited for, since the refusal is a modal dialog.
        pressLater("startAutomaticMode");
        String t = answer(ButtonType.OK);
        assertEquals("Start automatic mode", fx(() -> p.startAutomaticMode.getText()));
        return t;
    }

    @Test
    void automaticModeRefusesMistakes() throws Exception {
        open(0);
        autoOptions(true, false, false, false);
        ComboBox<String> combo = f("selectFile");
        fx(() -> { combo.getSelectionModel().clearSelection(); return null; });
        assertEquals("Empty file path, please select the file to be loaded", refused());
        drop(file(".bin", fill(4, 1)));
        text("addressField", "12x");
        assertEquals("Invalid address", refused());
        autoOptions(false, false, true, false);
        text("obField", "-ob BOR_LEV");
        assertTrue(refused().startsWith("Wrong command"));
        assertTrue(progress().contains("#AE0158"));
        autoOptions(false, false, false, true);
        text("serialAddressTextField", "0x08070000");
        // Triples of size, initial data and expected message; 67 exceeds 66, "0x012" has an odd
        // digit count, two bytes do not fit in size 1, then empty fields and non-hex digits.
        String[][] cases = {{"67", "0x01", "Serial Numbering: Serial Data maximum size is 66 bytes! "},
                {"2", "0x012", "Serial Numbering: Initial data length must be even (each byte is represented by two hex characters."},
                {"1", "0x0102", "Serial Numbering: Serial Data longer than size!"}, {"1", "", "Serial Numbering: Empty Initial data field"},
                {"", "0x01", "Serial Numbering: Empty Size field"}, {"2", "0xZZ", "Serial Numbering: Invalid Initial data."}};
        for (String[] c : cases) {
            text("serialSizeTextField", c[0]);
            text("serialInitialDataTextField", c[1]);
            assertEquals(c[2], refused());
        }
        tick("serialCheckbox", false);
        // Interface 1 is refused as J-Link and is set back to 0 right after.
        fx(() -> { cfg.targetInterface.getSelectionModel().select(1); return null; });
        assertTrue(refused().contains("not yet supported for J-Link"));
        fx(() -> { cfg.targetInterface.getSelectionModel().select(0); return null; });
        disconnect();
    }

    @Test
    void importedAutomaticModeSettingsAreUsed() throws Exception {
        open(0);
        drop(file(".bin", fill(16, 0x24)));
        autoOptions(false, false, false, false);
        tick("verifyProgramming", false);
        // All values are strings; download, full-chip erase and verify are on, and the address is
        // 0x08000200.
        Path json = file(".json", ("{\"AutoModeSettings\": {\"skipFlashErase\": \"false\", \"downloadAddress\": \"0x08000200\", "
                + "\"verifyProgramming\": \"true\", \"checksumProgramming\": \"false\", \"runAfterProg\": \"false\", "
                + "\"fullChipErase\": \"true\", \"downloadFile\": \"true\", \"obEnable\": \"false\", \"serialNumber\": \"false\", "
                + "\"size\": \"1\", \"serialNbrAddress\": \"0x\", \"initData\": \"0x00\"}}").getBytes());
        fx(() -> {
            // Opens the settings window through a private method, so its nodes can be found by id.
            java.lang.reflect.Method m = MainWindowController.class.getDeclaredMethod("openImportExportSettings");
            m.setAccessible(true);
            m.invoke(main);
            return null;
        });
        ComboBox<String> project = node("projectCbx");
        fx(() -> { project.setValue(json.toString()); return null; });
        click("importBtn");
        // Hides the settings window so later node lookups do not find its controls.
        fx(() -> { project.getScene().getWindow().hide(); return null; });
        assertEquals("0x08000200", fx(() -> ((TextField) f("addressField")).getText()));
        // These boxes were unticked before the import, so being ticked shows the JSON was applied.
        assertTrue(fx(() -> p.fullChipErase.isSelected() && p.verifyProgramming.isSelected() && p.programmingOptionEnable.isSelected()));
        String l = automatic(1, false);
        assertTrue(l.contains("Mass erase done") && l.contains("Download verified successfully"), l);
        assertArrayEquals(fill(16, 0x24), read(0x08000200, 16));
        disconnect();
    }
}
