/*
 * Drives the running program, started once by AppHarness, through the updater, usage statistics,
 * language, Fast ROM and project settings. Updater and database checks run against a local HTTPS
 * server process (stubs/server/start.sh) whose log is parsed to count requests. The program's log
 * is read from a saved length, so only lines written after that mark count. The program's ini
 * file, updater folder, database folder and preferences are shared across tests, so tests that
 * change the proxy, language or consent restore them in finally blocks or at their end. Native
 * file dialogs are answered with xdotool.
 */
package com.st.app;

import com.st.AppHarness;
import com.st.controllers.DownloadDBFastROMThread;
import com.st.controllers.FastRomController;
import com.st.controllers.MainWindowController;
import com.st.controllers.SecurityWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.controllers.Translation.LanguageWindowController;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.GuiConstants;
import com.st.updaterManager.Utility;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Updater (with the update server's stand-in of stubs/server), usage statistics, the Fast ROM window, the language and
 * the project settings, from the menus and panels of the running program
 */
class SettingsTest extends AppHarness {
    /**
     * Working folder of the server process: holds server.log, truststore.p12 and the www tree it
     * serves.
     */
    static final File SRV = new File(TARGET, "stub-server");
    /**
     * UPD is the updater's working folder, holding its version file and Updater.zip; DB is the
     * Fast ROM database folder under the programmer folder.
     */
    static final Path UPD = Path.of(FileManager.LOCAL_UPDATER_PATH), DB = Path.of(Utility.getProgrammerPath(), "DB-Finder");
    /**
     * Java Preferences file of the analytics node, read by pref.
     */
    static final Path PREFS = Path.of(System.getProperty("user.home"), ".java/.userPrefs/com/st/library/analyticscore/prefs.xml");
    /**
     * File the usage statistics append their records to; tests compare its contents before and
     * after an action.
     */
    static final Path RECORDS = Path.of(System.getProperty("user.home"), ".analyticscore/records.txt");
    static Process server;
    /**
     * port serves HTTPS; proxyPort is the proxy the same server process runs, used by iniProxy.
     */
    static int port, proxyPort;

    /**
     * JUnit runs this after the superclass BeforeAll, once the program is already started.
     */
    @BeforeAll
    static void trustServer() {
        System.setProperty("javax.net.ssl.trustStore", new File(SRV, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * The updater is stopped before the server it was talking to.
     */
    @AfterAll
    static void stop() throws Exception {
        stopUpdater();
        stopServer();
    }

    /**
     * Waits for the process to end so its ports are free before the next serve, and clears the
     * address serve set.
     */
    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        System.clearProperty("update.server");
    }

    /** (Re)starts the update server's stand-in on free ports, with these KEY=value settings, and points the program at it */
    static void serve(String... env) throws Exception {
        // Any earlier server is stopped, so each call starts from fresh ports and settings.
        stopServer();
        // freePort binds port 0, which lets the OS pick a free port, then closes the socket so the
        // server can bind that port itself.
        port = freePort();
        proxyPort = freePort();
        SRV.mkdirs();
        // start.sh receives the folder, the HTTPS port and the proxy port; all of its output goes
        // to server.log, which serverLog and requests read.
        ProcessBuilder b = new ProcessBuilder("sh", "stubs/server/start.sh", SRV.getPath(), "" + port, "" + proxyPort)
                .redirectErrorStream(true).redirectOutput(new File(SRV, "server.log"));
        // The server runs on the same JDK as this JVM.
        b.environment().put("JAVA_HOME", System.getProperty("java.home"));
        for (String e : env) {
            // Each setting is split at "=": "UPDATER_VERSION=1.9.0" sets UPDATER_VERSION to 1.9.0
            // in the server's environment.
            b.environment().put(e.split("=")[0], e.split("=")[1]);
        }
        server = b.start();
        // The server is ready once its log contains "Serving".
        waitUntil("server", () -> serverLog().contains("Serving"));
        // update.server points the program at this server.
        System.setProperty("update.server", "https://127.0.0.1:" + port);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String serverLog() {
        return read(new File(SRV, "server.log").toPath());
    }

    /**
     * Counts the matches in the server log. split takes a regex and limit -1 keeps trailing empty
     * parts, so a log "a X b X" split on "X" gives three parts, that is two matches.
     */
    static int requests(String what) {
        return serverLog().split(what, -1).length - 1;
    }

    /**
     * Trimmed file text, or an empty string on any failure, such as a missing file.
     */
    static String read(Path p) {
        try {
            return Files.readString(p).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Log text written since mark; empty when the log is shorter than mark and substring throws.
     */
    static String newLog(int mark) {
        try {
            return log().substring(mark);
        } catch (Exception e) {
            return "";
        }
    }

    /** The texts shown in a window */
    static String texts(Node n) {
        // Depth-first walk through every Parent that collects the text of each Text node, one per
        // line.
        String s = n instanceof Text t ? t.getText() + "\n" : "";
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                s += texts(c);
            }
        }
        return s;
    }

    /**
     * Waits for a showing Stage with exactly this title. The assignment inside the predicate
     * records the match, and its != null test is always true.
     */
    static Stage window(String title) throws Exception {
        Stage[] w = {null};
        waitUntil(title, () -> Window.getWindows().stream().anyMatch(x -> x.isShowing() && x instanceof Stage s
                && title.equals(s.getTitle()) && (w[0] = s) != null));
        return w[0];
    }

    /** Waits for the program's message dialog, closes it with its first button and returns its texts */
    static String message() throws Exception {
        // The dialog's first button is fired on the JavaFX thread after its texts are read.
        waitUntil("a dialog", () -> dialog() != null);
        return fx(() -> {
            DialogPane d = dialog();
            String t = texts(d);
            ((Button) d.lookupButton(d.getButtonTypes().get(0))).fire();
            return t;
        });
    }

    /** Presses the button #id of the window titled title */
    static void press(String title, String id) throws Exception {
        // Looks up the button by fx:id within the window's scene, so the same id in another window
        // is not used.
        Stage w = window(title);
        fx(() -> {
            ((ButtonBase) w.getScene().lookup("#" + id)).fire();
            return null;
        });
    }

    /**
     * Runs a shell command with this JVM's input and output and returns its exit code.
     */
    static int sh(String command) throws Exception {
        return new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
    }

    /** The user picks path in the native file dialog titled title that the button opens (typed with xdotool) */
    static void choose(ButtonBase b, String title, Path path) throws Exception {
        // Fails at once when xdotool is not installed.
        assertEquals(0, sh("command -v xdotool >/dev/null"), "xdotool answers the native file dialogs");
        // The button is fired with runLater, without waiting, because the native dialog it opens
        // blocks its handler until the dialog closes.
        Platform.runLater(b::fire);
        // The title is matched as an anchored regex, so only a window with exactly this title
        // counts.
        String find = "xdotool search --onlyvisible --name '^" + title + "$' >/dev/null";
        // Waits up to 20 s for the dialog to appear, then focuses it.
        sh("timeout 20 " + find.replace("search", "search --sync") + " && " + find.replace(" >/dev/null", "") + " windowfocus --sync");
        // These keys are sent with 0.3 s pauses so the dialog settles before the path is typed
        // over the selected location text.
        for (String keys : new String[]{"alt+Home", "ctrl+l", "ctrl+a"}) {
            sh("xdotool key " + keys + "; sleep 0.3");
        }
        // After Return, if the dialog is still open (Return only entered a folder, for instance),
        // a second Return confirms it.
        sh("xdotool type --delay 20 '" + path + "'; xdotool key Return; sleep 1; " + find + " && xdotool key Return; sleep 1");
        // A dialog still open after this is closed with Escape, and the check fails.
        if (sh(find) == 0) {
            sh("xdotool key Escape");
            fail("the file dialog did not take " + path);
        }
    }

    /**
     * Wraps the checked exceptions of field so lookups can run inside BooleanSupplier and Callable
     * lambdas.
     */
    @SuppressWarnings("unchecked")
    static <T> T f(Object owner, String name) {
        try {
            return (T) field(owner, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* ------------------------------------------ updater ------------------------------------------ */

    static String ini(String section, String key) {
        // Empty when the file, section or key is missing.
        return FileManager.getUpdateIniParameter(section, key);
    }

    /** Help > Check for updates; true when it started the updater (left running until stopUpdater) */
    static boolean update() throws Exception {
        // The previous updater is stopped first, so a new process can be told apart from the old
        // one.
        stopUpdater();
        Process before = MainWindowController.UpdaterProcess;
        int mark = log().length();
        menu("Check for updates");
        // Ends either on a new updater process or on the log line of a failed check; newLog(mark)
        // ignores failures logged before this call.
        waitUntil("update check", () -> MainWindowController.UpdaterProcess != before
                || newLog(mark).contains("Unable to check for tool updates."));
        return MainWindowController.UpdaterProcess != before;
    }

    static void stopUpdater() throws Exception {
        // Child processes are destroyed first, because destroying the parent alone leaves them
        // running.
        Process p = MainWindowController.UpdaterProcess;
        if (p != null && p.isAlive()) {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
            p.waitFor();
        }
    }

    static boolean notice() throws Exception {
        // True when any showing window's texts contain the new-version notice.
        return fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
                && texts(w.getScene().getRoot()).contains("A new version is available")));
    }

    static void hideNotices() throws Exception {
        fx(() -> {
            // Copies the window list, because hiding a window removes it from Window.getWindows
            // while the stream runs.
            new ArrayList<>(Window.getWindows()).stream().filter(w -> texts(w.getScene().getRoot())
                    .contains("A new version is available")).forEach(Window::hide);
            return null;
        });
    }

    /** No updater installed yet */
    static void noUpdater() throws Exception {
        // With the folder removed and the ini version cleared, the next check has to download and
        // install the updater.
        sh("rm -rf " + UPD);
        FileManager.setUpdateIniParameter("Updater", "UpdaterVersion", "");
    }

    @Test
    void checkForUpdatesInstallsStartsAndUpdatesTheUpdater() throws Exception {
        // The server publishes updater 1.9.0 and, by its own default, a programmer version newer
        // than the installed one.
        serve("UPDATER_VERSION=1.9.0");
        noUpdater();
        int mark = log().length();
        hideNotices();
        // The version is written both to the version file in UPD and to the ini.
        assertTrue(update());
        assertEquals("1.9.0", read(UPD.resolve("version")));
        assertEquals("1.9.0", ini("Updater", "UpdaterVersion"));
        assertTrue(newLog(mark).contains("Downloading Updater.zip"));
        // The notice comes from comparing the server's programmer version with the installed one.
        assertTrue(notice(), "the server has a newer program");
        // the main window is not closed while the updater runs
        assertTrue(MainWindowController.UpdaterProcess.isAlive());
        // The close request is posted with runLater, not fx, because its handler shows a blocking
        // dialog that message then answers.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(message().contains(GuiConstants.Updater_Window_Check_Opened));
        // The main window is still showing after that dialog is closed.
        assertTrue(fx(stage::isShowing));

        // up to date: the package is not downloaded again
        long zip = Files.getLastModifiedTime(UPD.resolve("Updater.zip")).toMillis();
        // An unchanged modification time means Updater.zip was not downloaded again.
        assertTrue(update());
        assertEquals(zip, Files.getLastModifiedTime(UPD.resolve("Updater.zip")).toMillis());

        // 2.0.0 is newer than 1.9.0 (versions compared as numbers)
        serve("UPDATER_VERSION=2.0.0", "PRG_VERSION=2.20.0");
        hideNotices();
        assertTrue(update());
        assertEquals("2.0.0", read(UPD.resolve("version")));
        // The notices from the previous check were hidden above, so any notice found here is new.
        assertFalse(notice(), "the program is as new as the server's");
        stopUpdater();
    }

    @Test
    void updaterCheckErrors() throws Exception {
        // the server is down, then back
        stopServer();
        // With no server the check fails and no updater process starts.
        assertFalse(update());
        serve("UPDATER_VERSION=1.9.0");
        noUpdater();
        // Installs 1.9.0, the version the failed checksum check must leave in place.
        assertTrue(update());
        // a package that does not match the published checksum is not installed
        serve("UPDATER_VERSION=3.0.0", "UPDATER_CHECKSUM=00000000000000000000000000000000");
        // Only the log lines of this check are searched for the checksum error.
        int mark = log().length();
        assertFalse(update());
        assertTrue(newLog(mark).contains(GuiConstants.Error_ChecksumCheckFailCte));
        // The failed package was not unzipped over the installed updater.
        assertEquals("1.9.0", read(UPD.resolve("version")));
    }

    @Test
    void updaterIniKeptInStepAtStart() throws Exception {
        // An updater version file that setIniParameters must copy into the ini.
        Files.createDirectories(UPD);
        Files.writeString(UPD.resolve("version"), "1.7.0\n");
        // Values a user could have left in the ini: the proxy and EnableUpdater values must
        // survive setIniParameters, while Server Prod and SoftVersion are rewritten.
        String[][] user = {{"Proxy", "HttpName", "proxy.example"}, {"Proxy", "HttpPort", "3128"}, {"Proxy", "Type", "2"},
                {"Programmer", "EnableUpdater", "false"}, {"Server", "Prod", "1"}, {"Programmer", "SoftVersion", "1.0.0"}};
        for (String[] v : user) {
            FileManager.setUpdateIniParameter(v[0], v[1], v[2]);
        }
        String bin = Utility.cubeProgrammerBinPath;
        try {
            Utility.setIniParameters();
            // Prod goes back to 0 and SoftVersion to 2.20.0, the installed version, while
            // UpdaterVersion comes from the version file written above.
            assertEquals(List.of("proxy.example", "3128", "2", "false", "0", "2.20.0", "1.7.0"), List.of(ini("Proxy", "HttpName"),
                    ini("Proxy", "HttpPort"), ini("Proxy", "Type"), ini("Programmer", "EnableUpdater"), ini("Server", "Prod"),
                    ini("Programmer", "SoftVersion"), ini("Updater", "UpdaterVersion")));
            // an install folder with "bin" inside its path, and a development version (validation server)
            Path other = TARGET.toPath().resolve("cabinet/bin");
            Files.createDirectories(other);
            Files.writeString(other.resolve("version"), "2.21.0-B05\n");
            // An install path containing "bin" in a folder name before its own bin folder; the
            // version is read from that folder's version file.
            Utility.cubeProgrammerBinPath = other.toString();
            Utility.setIniParameters();
            assertEquals("2.21.0-B05", ini("Programmer", "SoftVersion"));
            // With a -B05 version, Prod becomes 1.
            assertEquals("1", ini("Server", "Prod"));
        } finally {
            // Restores the install path and the system proxy, then rewrites the ini so later tests
            // start from it.
            Utility.cubeProgrammerBinPath = bin;
            FileManager.setUpdateIniParameter("Proxy", "Type", "1");
            FileManager.setUpdateIniParameter("Proxy", "HttpName", "");
            Utility.setIniParameters();
        }
    }

    /** The ini's proxy (type 2) is the proxy of the update-server stand-in, used for the server's own address too */
    static void iniProxy() {
        // Type 2 selects the manual proxy, whose host and port are the proxy of the server
        // process.
        FileManager.setUpdateIniParameter("Proxy", "Type", "2");
        FileManager.setUpdateIniParameter("Proxy", "HttpName", "127.0.0.1");
        FileManager.setUpdateIniParameter("Proxy", "HttpPort", "" + proxyPort);
        System.setProperty("http.nonProxyHosts", "");
    }

    @Test
    void updateCheckGoesThroughTheProxyOfTheIni() throws Exception {
        // The proxy is set after serve, because serve picks a new proxyPort.
        serve("UPDATER_VERSION=1.9.0");
        iniProxy();
        try {
            consent("acceptBtn"); // the proxy of the ini is taken, as at start
            assertTrue(update());
            // HTTPS through a proxy opens a CONNECT tunnel, so a CONNECT to the server's port
            // shows the proxy was used.
            assertTrue(requests("CONNECT 127.0.0.1:" + port) > 0, serverLog());
        } finally {
            // Back to the system proxy, taken again on the next consent.
            FileManager.setUpdateIniParameter("Proxy", "Type", "1");
            consent("acceptBtn");
            System.clearProperty("http.nonProxyHosts");
        }
        int before = requests("CONNECT");
        assertTrue(update());
        // Without the ini proxy, no new CONNECT reaches the proxy.
        assertEquals(before, requests("CONNECT"));
        stopUpdater();
    }

    @Test
    void updateCheckGoesThroughTheProxyWithAPlainPassword() throws Exception {
        serve("UPDATER_VERSION=1.9.0");
        iniProxy();
        FileManager.setUpdateIniParameter("Proxy", "User", "ann");
        // The password is written as plain text, not in the encrypted form FieldCrypt reads, and
        // the check must still get through the proxy.
        FileManager.setUpdateIniParameter("Proxy", "Password", "secret"); // not an encrypted one
        try {
            consent("acceptBtn");
            assertTrue(update());
            assertTrue(requests("CONNECT 127.0.0.1:" + port) > 0, serverLog());
        } finally {
            // User and password are cleared along with the proxy type, so later checks connect
            // directly.
            FileManager.setUpdateIniParameter("Proxy", "Type", "1");
            FileManager.setUpdateIniParameter("Proxy", "User", "");
            FileManager.setUpdateIniParameter("Proxy", "Password", "");
            consent("acceptBtn");
            System.clearProperty("http.nonProxyHosts");
            stopUpdater();
        }
    }

    /* -------------------------------------- usage statistics -------------------------------------- */

    /** Settings > Usage statistics, answered with this button */
    static void consent(String button) throws Exception {
        // Opens the window from the Settings menu and answers it with the given button.
        menu("Usage statistics");
        press("Usage statistics", button);
    }

    static String pref(String key) {
        // Java Preferences files hold entries as key="K" value="V"; the key is used as a regex and
        // the first match's value is returned, or null when there is none.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(key + "[^\"]*\" value=\"([^\"]*)\"").matcher(read(PREFS));
        return m.find() ? m.group(1) : null;
    }

    @Test
    void usageStatisticsConsentDecidesWhatIsRecorded() throws Exception {
        // Accepting stores ENABLED and also sets DO_NOT_ASK_ME_AGAIN to true.
        consent("acceptBtn");
        assertEquals("ENABLED", pref("isEnableSTM32CUBEPRG"));
        assertEquals("true", pref("DO_NOT_ASK_ME_AGAIN"));
        // Only records written after this length are checked.
        int mark = read(RECORDS).length();
        connect(0);
        disconnect();
        String recorded = read(RECORDS).substring(mark);
        // With consent, a connection records its protocol interface.
        assertTrue(recorded.contains("register CubePRG_SI_ProtocolInterface="), recorded);

        consent("declineBtn");
        assertEquals("DISABLED", pref("isEnableSTM32CUBEPRG"));
        mark = read(RECORDS).length();
        connect(0);
        disconnect();
        // After declining, a connect and disconnect add no register record.
        assertFalse(read(RECORDS).substring(mark).contains("register"));

        // remind me later: asked again at the next start
        consent("remindBtn");
        // An empty value, as read returns for an empty attribute, so the question is asked again.
        assertEquals("", pref("DO_NOT_ASK_ME_AGAIN"));
        // Consent is accepted again for the tests that follow.
        consent("acceptBtn");
    }

    /* ------------------------------------------ language ------------------------------------------ */

    static void language(String name) throws Exception {
        // Selects the language in the combo box of the Language window and confirms it with okBtn.
        menu("Language");
        Stage w = window("Language");
        fx(() -> {
            ((ComboBox<String>) w.getScene().lookup("#languageCbx")).getSelectionModel().select(name);
            return null;
        });
        press("Language", "okBtn");
    }

    @Test
    void chosenLanguageIsKeptForTheNextStart() throws Exception {
        // The language the next start must come back in.
        language("\u6c49\u8bed");
        // The Import/Export window is found through its projectCbx node and then closed.
        menu("Import/Export settings"); // another window built in between
        fx(() -> {
            ((Stage) ((Node) node("projectCbx")).getScene().getWindow()).close();
            return null;
        });
        menu("Language");
        // The Language window shows the language taken above, not a default.
        ComboBox<String> c = fx(() -> (ComboBox<String>) window("Language").getScene().lookup("#languageCbx"));
        assertEquals("\u6c49\u8bed", fx(c::getValue));
        fx(() -> {
            c.setValue("\u65e5\u672c\u8a9e");
            return null;
        });
        // Cancel drops the changed value, so the language taken above stays.
        press("Language", "cancelBtn"); // not taken
        // exit: the choice is saved, and the next start (its own JVM) reads it
        keepJvm();
        try {
            consent("declineBtn");
            fx(() -> {
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                return null;
            });
        } catch (Exception expected) {
            // the close handler ends with System.exit
        } finally {
            // Removed in finally, so later code in this JVM can exit normally again.
            System.setSecurityManager(null);
        }
        // The child runs this class's main with the same home folder and UTF-8 output, so the
        // language saved at this close reaches it and its non-ASCII texts print intact.
        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8",
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                SettingsTest.class.getName()).redirectErrorStream(true).start();
        // Decoded as UTF-8 to match the child's -Dfile.encoding.
        String out = new String(next.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(next.waitFor(60, TimeUnit.SECONDS));
        // Both the language the child loaded and the one it would save are the one chosen here.
        assertTrue(out.contains("language=Chinese saved=Chinese"), out);
        // its main window's menus and buttons in Chinese: File, Tools, Settings, Help; Memory editing
        assertTrue(out.contains("menus=[\u6587\u4ef6, \u5de5\u5177, \u8bbe\u7f6e, \u5e2e\u52a9] memEdit=\u5b58\u50a8\u5668\u7f16\u8f91"), out);
        // English and consent are restored for the tests that follow.
        language("English");
        consent("acceptBtn");
    }

    /** The next start: the language it builds its windows in, the one it saves at its exit, and its main window's texts */
    public static void main(String[] args) throws Exception {
        // Printed before any window is built, so it shows the language read from the saved
        // settings.
        System.out.println("language=" + LanguageWindowController.getCurrentLanguage() + " saved=" + LanguageWindowController.currentLanguage);
        // Same ini setup as AppHarness.startProgram before the main window opens.
        Utility.cubeProgrammerBinPath = new File(TARGET, "bin").getPath();
        Utility.setIniParameters();
        // Everything runs on the JavaFX thread, and System.exit(0) runs even after an exception,
        // so the parent's waitFor ends.
        Platform.startup(() -> {
            try {
                LanguageUtility.loadTranslatorFile();
                Stage s = new Stage();
                new Main().openCubeProgrammmerWindow(s);
                s.show();
                System.out.println("menus=" + ((MenuBar) s.getScene().getRoot().lookup(".menu-bar")).getMenus().stream().map(Menu::getText).toList()
                        + " memEdit=" + ((Button) s.getScene().lookup("#memEdit")).getText());
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.exit(0);
        });
    }

    /* ------------------------------------------ Fast ROM ------------------------------------------ */

    /** Security > Fast ROM tab; its controller */
    static FastRomController fastRom() throws Exception {
        // The Security panel is opened without a connection.
        disconnect();
        click("sec");
        SecurityWindowController s = main.getSecurityController();
        fx(() -> {
            ((TabPane) f(s, "FeaturesTabs")).getSelectionModel().select((Tab) f(s, "FastRomTab"));
            return null;
        });
        // The first check is over once the static controller exists and either its info label
        // shows (no database) or the family list has been filled.
        waitUntil("Fast ROM view and its first database check", () -> SecurityWindowController.fastRomController != null
                && (((Label) f(SecurityWindowController.fastRomController, "info")).isVisible()
                || !((ComboBox<?>) f(SecurityWindowController.fastRomController, "selectFamily")).getItems().isEmpty()));
        return SecurityWindowController.fastRomController;
    }

    /** The database check of the Fast ROM view, run again as when the view is built, until done holds */
    static void dbCheck(FastRomController f, BooleanSupplier done) throws Exception {
        // initUi resets the view before a new check thread runs, as when the view is built.
        fx(() -> {
            f.initUi();
            return null;
        });
        new DownloadDBFastROMThread(f).start();
        waitUntil("database check", done);
        // The pause and the empty fx call let UI updates posted with runLater run, because the
        // JavaFX thread handles runLater tasks in order.
        Thread.sleep(500);
        fx(() -> null);
    }

    /**
     * The download writes today's date to fastromUpdateDate; LocalDate.toString gives yyyy-MM-dd.
     */
    static boolean stamped() {
        return read(DB.resolve("fastromUpdateDate")).equals(LocalDate.now().toString());
    }

    /** A database downloaded from the server */
    static FastRomController withDatabase() throws Exception {
        // Downloads only when the database file is missing or the family list is empty; otherwise
        // the one already in place is kept.
        FastRomController f = fastRom();
        if (!Files.exists(DB.resolve("cube-finder-db.db")) || fx(() -> ((ComboBox<?>) f(f, "selectFamily")).getItems().isEmpty())) {
            serve();
            sh("rm -rf " + DB);
            dbCheck(f, SettingsTest::stamped);
        }
        return f;
    }

    /**
     * Text of a field of the controller, read on the JavaFX thread.
     */
    static String text(FastRomController f, String name) throws Exception {
        return fx(() -> ((TextInputControl) f(f, name)).getText());
    }

    /**
     * Selecting a family or line fills the next combo box, so picks go in order: family, line,
     * part.
     */
    static void pick(FastRomController f, String combo, String value) throws Exception {
        fx(() -> {
            ((ComboBox<String>) f(f, combo)).getSelectionModel().select(value);
            return null;
        });
    }

    /**
     * A copy of the items, empty when the combo box has none.
     */
    static List<String> items(FastRomController f, String combo) throws Exception {
        return fx(() -> {
            List<String> l = ((ComboBox<String>) f(f, combo)).getItems();
            return l == null ? List.of() : List.copyOf(l);
        });
    }

    @Test
    void fastRomDatabaseIsDownloadedAgainOnlyWhenTheServerHasANewerOne() throws Exception {
        // The server is started after the view is opened and the database folder removed, so the
        // check below starts from scratch.
        FastRomController f = fastRom();
        serve();
        sh("rm -rf " + DB);
        dbCheck(f, SettingsTest::stamped);
        assertEquals(List.of("STM32F4 Series", "STM32U5 Series", "STM32H5 Series", "STM32L4+ Series", "STM32L4 Series",
                "STM32G0 Series"), items(f, "selectFamily"));
        // One GET of the database zip so far.
        assertEquals(1, requests("GET /packs/cube-finder-db/cube-finder-db.zip"));
        // the "Database download" window shows the download's progress, then the result of the next check
        Parent w = window("Database download").getScene().getRoot();
        // The progress bar of the download window ends at 1, full.
        assertEquals(1, fx(() -> ((ProgressBar) w.lookup(".progress-bar")).getProgress()));

        int mark = log().length();
        // A second check on the same day finds the database up to date and downloads nothing.
        dbCheck(f, () -> newLog(mark).contains(GuiConstants.Info_CheckDBFastROMCte));
        assertEquals(1, requests("GET /packs/cube-finder-db/cube-finder-db.zip"));
        // The download window's label shows the up-to-date message.
        assertEquals(GuiConstants.Info_CheckDBFastROMCte, fx(() -> ((Label) w.lookup(".label")).getText()));

        // An old date stamp makes the next check download the database again, so the zip is
        // requested a second time.
        Files.writeString(DB.resolve("fastromUpdateDate"), "2000-01-01");
        dbCheck(f, SettingsTest::stamped);
        assertEquals(2, requests("GET /packs/cube-finder-db/cube-finder-db.zip"));
    }

    @Test
    void fastRomDatabaseErrors() throws Exception {
        // info is the label that shows the database error.
        FastRomController f = fastRom();
        Label info = f(f, "info");
        // a download that cannot be unzipped leaves no database and no date stamp
        serve();
        // The served zip is overwritten with text, so unzipping fails.
        Files.writeString(SRV.toPath().resolve("www/packs/cube-finder-db/cube-finder-db.zip"), "not a zip");
        sh("rm -rf " + DB);
        dbCheck(f, info::isVisible);
        assertEquals("Database file not found !", fx(info::getText));
        assertTrue(fx(() -> ((Node) f(f, "fastRomFields")).isDisabled()));
        // Neither a database nor a date stamp is left, so the next check downloads again.
        assertFalse(Files.exists(DB.resolve("fastromUpdateDate")));
        // so the next check downloads it
        serve();
        dbCheck(f, SettingsTest::stamped);
        // After a good download the error label is hidden and the fields are enabled.
        assertFalse(fx(() -> info.isVisible() || ((Node) f(f, "fastRomFields")).isDisabled()));

        // server down: the local database is used
        stopServer();
        int mark = log().length();
        // The server is down but the local database exists, so the second connection error is
        // logged and the view stays usable.
        dbCheck(f, () -> newLog(mark).contains(GuiConstants.Error_FilesLoadServerConnexionCte1));
        assertFalse(fx(() -> info.isVisible() || ((Node) f(f, "fastRomFields")).isDisabled()));
        // server down and no database
        sh("rm -rf " + DB);
        int mark2 = log().length();
        dbCheck(f, info::isVisible);
        // With no database the plain connection error is logged and shown in the download window.
        assertTrue(newLog(mark2).contains(GuiConstants.Error_FilesLoadServerConnexionCte));
        Parent w = window("Database download").getScene().getRoot();
        assertEquals(GuiConstants.Error_FilesLoadServerConnexionCte, fx(() -> ((Label) w.lookup(".label")).getText()));
        assertEquals("Database file not found !", fx(info::getText));
    }

    @Test
    void fastRomOrderFromPartNumberToZip() throws Exception {
        // A database is needed before any part can be picked.
        FastRomController f = withDatabase();
        pick(f, "selectFamily", "STM32U5 Series");
        pick(f, "selectLine", "STM32U575/585");
        pick(f, "selectCpn", "STM32U575ZIT6Q");
        // Order of the fields: part, device id, package, packing, switched mode, flash, RAM,
        // temperature range, crypto.
        assertEquals(List.of("STM32U575ZIT6Q", "0x482", "LQFP144", "Tape and reel", "SMPS", "2048 KB", "786 KB",
                "[-40\u00b0C , 125\u00b0C]", "Yes"), List.of(text(f, "cpnInfo"), text(f, "deviceId"), text(f, "cpnPackage"),
                text(f, "packingType"), text(f, "switchedMode"), text(f, "flashSize"), text(f, "ramSize"), text(f, "temp"), text(f, "crypto")));

        pick(f, "selectFamily", "STM32F4 Series");
        assertEquals(List.of("STM32F407/417"), items(f, "selectLine")); // the F401 line has no active part
        pick(f, "selectLine", "STM32F407/417");
        assertEquals(List.of("STM32F407VGT6", "STM32F407ZGT6"), items(f, "selectCpn"));
        pick(f, "selectCpn", "STM32F407VGT6");
        // For this part the switched mode shows "-----" and crypto "No".
        assertEquals(List.of("0x413", "-----", "No", "[-40\u00b0C , 85\u00b0C]"), List.of(text(f, "deviceId"),
                text(f, "switchedMode"), text(f, "crypto"), text(f, "temp")));
        // Customer fields; oem names the zip, and reference and marking appear in the option list.
        String[][] customer = {{"oem", "ACME"}, {"contact", "Ann Lee"}, {"phone", "+33 1 23"}, {"email", "ann@acme.example"},
                {"address", "1 Main St"}, {"reference", "PO-42"}, {"marking", "AB1"}};
        for (String[] c : customer) {
            fx(() -> {
                ((TextField) f(f, c[0])).setText(c[1]);
                return null;
            });
        }
        // firmware: a binary at the address the user gives, and a hex file with two segments
        Path dir = Files.createDirectories(TARGET.toPath().resolve("fastrom" + System.nanoTime()));
        // 2048 zero bytes, shown as 2 KB.
        Path bin = Files.write(dir.resolve("app.bin"), new byte[2048]);
        // Intel HEX: each type 04 record sets the upper 16 address bits, 0800 giving 0x08000000
        // and 0801 giving 0x08010000, and each is followed by one 4-byte data record, so the file
        // gives two segments of 0.004 KB.
        Path hex = Files.writeString(dir.resolve("fw.hex"), ":020000040800F2\n:04000000DEADBEEFC4\n:020000040801F1\n"
                + ":040000001122334452\n:00000001FF\n");
        Button add = f(f, "addFirmwareBtn");
        choose(add, "Choose Firmware File", bin);
        // A binary has no address of its own, so the FastROM window asks for one.
        Stage ask = window("FastROM Window");
        for (String a : new String[]{"8020000", "0x08020000"}) { // the address must be 0x-prefixed hexadecimal
            // The window is still open before each try: "8020000" is refused, and "0x08020000" is
            // taken.
            assertTrue(fx(ask::isShowing));
            fx(() -> {
                ((TextField) ask.getScene().lookup("#startAddress")).setText(a);
                ((Button) ask.getScene().lookup(".button")).fire();
                return null;
            });
        }
        choose(add, "Choose Firmware File", hex);
        TableView<com.st.models.DataModel> table = f(f, "firmwareTable");
        // Three rows: the binary and the two segments of the hex file.
        waitUntil("firmware rows", () -> table.getItems().size() == 3);
        assertEquals(List.of("app.bin 2 KB 0x08020000", "fw.hex / segment[1] 0.004 KB 0x8000000", "fw.hex / segment[2] 0.004 KB 0x8010000"),
                fx(() -> table.getItems().stream().map(d -> d.getFileName() + " " + d.getSize() + " " + d.getDestination()).toList()));

        // option bytes of the part, edited in their tab, open the way to the zip
        Button generate = f(f, "generateBtn");
        // Zip generation stays disabled until the option bytes have been edited.
        assertTrue(fx(generate::isDisabled));
        click("editOptionBytesBtn");
        Node[] bor = {null};
        // The option bytes tab is built asynchronously; the wait keeps the BOR_LEV label once it
        // appears.
        waitUntil("option bytes of the part", () -> main.getSecurityController().FastRomOptionBytesTab.getContent()
                .lookupAll(".label").stream().anyMatch(n -> "BOR_LEV".equals(((Label) n).getText()) && (bor[0] = n) != null));
        fx(() -> {
            // The value combo box is the node right after its label in the grid.
            List<Node> row = ((GridPane) bor[0].getParent()).getChildren();
            ((ComboBox<String>) row.get(row.indexOf(bor[0]) + 1)).setValue("2");
            return null;
        });
        // Setting BOR_LEV to 2 enables zip generation; the option list then holds "BOR_LEV = 0x2".
        assertFalse(fx(generate::isDisabled));
        choose(generate, "Choose Zip Destination", dir);
        // The success message dialog is closed by message.
        assertTrue(message().contains("The zip file is created successfully !"));
        // The zip is named FastROM_, then the OEM field, then the part number.
        try (ZipFile zip = new ZipFile(dir.resolve("FastROM_ACME_STM32F407VGT6.zip").toFile())) {
            assertEquals(List.of("Option_list-STM32F407.txt", "Information.txt", "ProgrammingScript.prg", "app.bin", "fw.hex"),
                    zip.stream().map(java.util.zip.ZipEntry::getName).toList());
            String options = new String(zip.getInputStream(zip.getEntry("Option_list-STM32F407.txt")).readAllBytes());
            for (String s : new String[]{"Customer: ACME", "Reference: PO-42", "Cpn: STM32F407VGT6", "DeviceId: 0x413",
                    "Special Marking: \"AB1\"", "BOR_LEV = 0x2"}) {
                assertTrue(options.contains(s), options);
            }
            String script = new String(zip.getInputStream(zip.getEntry("ProgrammingScript.prg")).readAllBytes());
            // The script programs the binary at the address given above and sets BOR_LEV.
            assertTrue(script.contains("-d " + bin + " 0x08020000") && script.contains("BOR_LEV=0x2"), script);
        }
        // removing a segment of the hex file removes the whole file
        fx(() -> {
            // Row 2 is the second segment of fw.hex.
            table.getSelectionModel().clearAndSelect(2);
            ((Button) f(f, "removeFirmwareBtn")).fire();
            return null;
        });
        assertEquals(List.of("app.bin"), fx(() -> table.getItems().stream().map(com.st.models.DataModel::getFileName).toList()));
    }

    @Test
    void fastRomRules() throws Exception {
        // A database is needed before any family can be picked.
        FastRomController f = withDatabase();
        pick(f, "selectFamily", "STM32L4+ Series");
        // Each family lists only its own lines.
        assertEquals(List.of("STM32L4P5", "STM32L4R5"), items(f, "selectLine"));
        pick(f, "selectFamily", "STM32L4 Series");
        assertEquals(List.of("STM32L4x6"), items(f, "selectLine"));
        // a part whose device the Fast ROM service does not support
        pick(f, "selectFamily", "STM32G0 Series");
        pick(f, "selectLine", "STM32G0x0 Value line");
        pick(f, "selectCpn", "STM32G030F6P6");
        assertEquals("Device not yet supported !", fx(() -> ((Label) f(f, "info")).getText()));
        // An unsupported device also disables the part and customer fields.
        assertTrue(fx(() -> ((Node) f(f, "cpnInfoBox")).isDisabled() && ((Node) f(f, "oemBox")).isDisabled()));
        // marking: three characters at most, of letters, digits and ./ -
        TextField marking = f(f, "marking");
        fx(() -> {
            // Clearing the field first makes "AB12" a change that the filter cuts to three
            // characters.
            marking.setText("");
            marking.setText("AB12");
            return null;
        });
        assertEquals("AB1", fx(marking::getText));
        fx(() -> {
            // "*" is not an allowed character, so the whole change is refused and "AB1" stays.
            marking.setText("A*");
            return null;
        });
        assertEquals("AB1", fx(marking::getText));
    }

    /* -------------------------------------- project settings -------------------------------------- */

    @Test
    void projectSettingsExportedAndImportedBack() throws Exception {
        // Probe index 4, whose device the option bytes of the exported project must match below.
        connect(4);
        click("prog");
        click("wb");
        // Controllers of the Erasing & programming panel and the second panel, read through their
        // private fields.
        Object prog = f(main, "progController"), wb = f(main, "wbController");
        CheckBox verify = f(prog, "verifyProgramming"), auto = f(wb, "AutoMode");
        TextField address = f(prog, "addressField"), wbStart = f(wb, "startAddressField");
        // Values that differ from the defaults, so the import below can be told apart from a
        // reset.
        fx(() -> {
            verify.setSelected(true);
            address.setText("0x08004000");
            auto.setSelected(true);
            wbStart.setText("0x080C0000");
            return null;
        });
        menu("Import/Export settings");
        window("Import/Export settings");
        Path file = TARGET.toPath().resolve("project" + System.nanoTime() + ".json");
        choose(node("exportBtn"), "Export project settings", file);
        // The file is written some time after the dialog closes, so the check waits for it.
        waitUntil("exported", () -> Files.exists(file));
        // Values reset, so that only the import can bring them back.
        fx(() -> {
            verify.setSelected(false);
            address.setText("0x08000000");
            auto.setSelected(false);
            wbStart.setText("0x08000000");
            return null;
        });
        choose(node("browseProject"), "Import project settings", file);
        ComboBox<String> projects = node("projectCbx");
        // The chosen file becomes the combo box value once the dialog closes.
        waitUntil("picked", () -> file.toString().equals(projects.getValue()));
        int mark = log().length();
        click("importBtn");
        // The log names the imported file.
        assertTrue(newLog(mark).contains("Project settings imported from " + file));
        assertEquals(List.of(true, "0x08004000", true, "0x080C0000"), fx(() -> List.of(verify.isSelected(),
                address.getText(), auto.isSelected(), wbStart.getText())));
        // the option bytes of the project, on the same device
        click("ob");
        // The button is found by its text.
        Button take = fx(() -> (Button) main.optionBytes.lookupAll(".button").stream()
                .filter(b -> "Take OB from project settings".equals(((Button) b).getText())).findFirst().orElseThrow());
        assertFalse(fx(take::isDisabled));
        // Fired with runLater because it shows a blocking message, which message answers.
        Platform.runLater(take::fire);
        assertTrue(message().contains("done successfully"));
        fx(() -> {
            ((Stage) projects.getScene().getWindow()).close();
            return null;
        });
        // Left disconnected for the tests that follow.
        disconnect();
    }

    @Test
    void projectSettingsErrors() throws Exception {
        // Without a connection the export button stays disabled.
        disconnect();
        menu("Import/Export settings");
        window("Import/Export settings");
        assertTrue(fx(() -> ((Node) node("exportBtn")).isDisabled()), "export needs a connected device");
        // A file that is not valid JSON.
        Path broken = Files.writeString(TARGET.toPath().resolve("broken" + System.nanoTime() + ".json"), "{ not json");
        ComboBox<String> projects = node("projectCbx");
        choose(node("browseProject"), "Import project settings", broken);
        waitUntil("picked", () -> broken.toString().equals(projects.getValue()));
        int mark = log().length();
        click("importBtn");
        // Import reports the failure in the log.
        assertTrue(newLog(mark).contains("Failed to import the project settings"));
        fx(() -> {
            ((Stage) projects.getScene().getWindow()).close();
            return null;
        });
    }
}
