/*
 * Checks a first start through Main itself on a fresh home folder. It wipes the preferences and
 * settings folders, expects the usage statistics window alone, accepts it, connects and opens
 * every panel, picks another interface and closes the main window. The close writes the settings
 * file and ends in System.exit, which keepJvm turns into an exception. A child JVM then runs this
 * class's main, which starts the program again and prints what it restored for the parent to
 * match.
 */
package com.st;

import com.st.api.Programmer;
import com.st.app.Main;
import com.st.controllers.ConfigController;
import com.st.edition.EditionWindow;
import com.st.updaterManager.Utility;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.st.AppHarness.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The start through Main itself, on a fresh home folder: usage statistics first, then the main window, every panel
 * reachable, and the settings saved at exit come back at the next start (a second program started in a child JVM).
 */
class StartTest {
    /**
     * Home folder of this JVM, handed to the child JVM so that both read and write the same
     * settings.
     */
    static final File HOME = new File(System.getProperty("user.home"));
    static final File CONFIG = new File(com.st.utility.Utility.getConfigFilePath());

    /** Starts the program the way Main.start does (the stand-in library of the install layout is loaded first) */
    static void startMain() throws Exception {
        Utility.cubeProgrammerBinPath = new File(TARGET, "bin").getPath();
        Programmer.getInstance();
        // Platform.startup throws if the JavaFX toolkit already runs in this JVM; this class does
        // not extend AppHarness, so no BeforeAll starts the toolkit before this call.
        Platform.startup(() -> { });
        fx(() -> {
            stage = new Stage();
            new Main().start(stage);
            return null;
        });
    }

    /**
     * Titles of all windows in the order Window.getWindows lists them: a window that is not a
     * Stage gives an empty entry, and a Stage with no title gives "null".
     */
    static List<String> titles() throws Exception {
        return fx(() -> {
            List<String> t = new ArrayList<>();
            Window.getWindows().forEach(w -> t.add(w instanceof Stage s ? String.valueOf(s.getTitle()) : ""));
            return t;
        });
    }

    @Test
    void firstStartAsksForUsageStatisticsThenEveryPanelOpensAndSettingsComeBack() throws Exception {
        // Deletes the ~/.java preferences tree and the settings folder depth-first. Sorting paths
        // in reverse puts a/b/c before a/b, so each folder is already empty when File.delete
        // reaches it. A folder that does not exist yet raises NoSuchFileException and is skipped.
        for (File dir : new File[]{new File(HOME, ".java"), CONFIG.getParentFile()}) {
            try (var files = Files.walk(dir.toPath())) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            } catch (java.nio.file.NoSuchFileException ignored) {
            }
        }
        startMain();
        // Before consent is given the main stage is not shown, so the list holds the usage
        // statistics window alone.
        assertEquals(List.of("Usage statistics"), titles(), "only the usage statistics window at first");
        click("acceptBtn");
        // The main window counts as built once its scene holds #leftBar.
        waitUntil("main window", () -> stage.isShowing() && stage.getScene().lookup("#leftBar") != null);
        // main and cfg are the static fields of AppHarness, filled here because
        // AppHarness.startProgram never runs for this class.
        main = EditionWindow.getInstance().mainwindowcontroller;
        cfg = (ConfigController) field(main, "configController");

        fx(() -> { ((ComboBox<?>) field(cfg, "shared")).getSelectionModel().select(1); return null; }); // Shared: Enabled
        connect(0);
        StackPane content = (StackPane) field(main, "contentPane");
        // Each button must replace the single child of contentPane. The wait compares against the
        // child from before the click, so a button whose panel does not change times out.
        for (String button : new String[]{"prog", "ob", "el", "sec", "core", "swv", "faultAnalyzer", "memEdit"}) {
            Node before = fx(() -> content.getChildren().get(0));
            click(button);
            waitUntil(button + " panel", () -> content.getChildren().size() == 1 && content.getChildren().get(0) != before);
        }
        disconnect();

        fx(() -> {
            // Interface index 2, which the saved file must show as interface=2 and the next start
            // must restore.
            cfg.targetInterface.getSelectionModel().select(2);
            return null;
        });
        keepJvm();
        // Moment of the close, used below to wait out the exit that follows it.
        long closed = System.currentTimeMillis();
        try {
            fx(() -> {
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                return null;
            });
        } catch (Exception expected) {
            // the close handler ends with System.exit
        }
        // The close handler has written the settings file by this point.
        String saved = Files.readString(CONFIG.toPath());
        assertTrue(saved.contains("interface=2"), saved);

        // The child gets the same home folder and target, so it reads this run's settings and
        // install layout. -Djava.security.manager=allow is the switch recent JDKs require before a
        // program may install a SecurityManager at runtime.
        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.security.manager=allow", "-Duser.home=" + HOME, "-Dapp.target=" + TARGET,
                "-cp", System.getProperty("java.class.path"), StartTest.class.getName())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full output pipe.
        String out = new String(next.getInputStream().readAllBytes());
        assertTrue(next.waitFor(60, TimeUnit.SECONDS));
        Thread.sleep(Math.max(0, closed + 6000 - System.currentTimeMillis())); // the analytics flush exits 5 s after the close
        // The security manager stays in place until then, so a System.exit from the closed
        // program's exit path throws instead of ending this JVM.
        System.setSecurityManager(null);
        // windows=1 and usage=false mean the second start went straight to the main window;
        // interface=2 and shared=1 are the choices made above.
        assertTrue(out.contains("windows=1 usage=false interface=2 shared=1"), out);
    }

    /** The next start, in its own JVM: prints the windows it opened and the interface and Shared its connection panel show */
    public static void main(String[] args) throws Exception {
        // Runs in the child JVM: starts the program as the parent did, gives its windows a second
        // to open, then prints one line for the parent to match.
        startMain();
        Thread.sleep(1000);
        cfg = (ConfigController) field(EditionWindow.getInstance().mainwindowcontroller, "configController");
        System.out.println("windows=" + titles().size() + " usage=" + titles().contains("Usage statistics") + " interface=" + fx(() -> cfg.targetInterface.getSelectionModel().getSelectedIndex())
                + " shared=" + fx(() -> ((ComboBox<?>) field(cfg, "shared")).getSelectionModel().getSelectedIndex()));
        // Exits explicitly so the running JavaFX thread does not keep the child alive and the
        // parent's waitFor returns.
        System.exit(0);
    }
}
