package com.st;

import com.st.app.Main;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.edition.EditionWindow;
import com.st.updaterManager.Utility;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program once per test run the way Main does (install layout of target/, the stand-in native library in
 * target/lib, a home folder under target/) and gives the tests the main window, its controllers and a few helpers.
 */
public abstract class AppHarness {
    protected static Stage stage;
    protected static MainWindowController main;
    protected static ConfigController cfg;
    protected static final File TARGET = new File(System.getProperty("app.target", "target")).getAbsoluteFile();

    @BeforeAll
    static void startProgram() throws Exception {
        if (stage != null) {
            return;
        }
        new File(com.st.utility.Utility.getConfigFilePath()).delete(); // no settings saved by an earlier test JVM
        Utility.cubeProgrammerBinPath = new File(TARGET, "bin").getPath();
        Utility.setIniParameters();
        CompletableFuture<Void> started = new CompletableFuture<>();
        Platform.startup(() -> started.complete(null));
        started.get(30, TimeUnit.SECONDS);
        fx(() -> {
            LanguageUtility.loadTranslatorFile();
            stage = new Stage();
            Main.parentStage = stage;
            new Main().openCubeProgrammmerWindow(stage);
            stage.show();
            main = EditionWindow.getInstance().mainwindowcontroller;
            cfg = (ConfigController) field(main, "configController");
            return null;
        });
    }

    /** The showing dialog, null if none */
    protected static DialogPane dialog() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane p)
                return p;
        return null;
    }

    /** Fires the item of the main window's menu bar with this text */
    protected static void menu(String text) throws Exception {
        fx(() -> {
            for (Menu m : ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus()) {
                for (MenuItem i : m.getItems()) {
                    if (text.equals(i.getText())) {
                        i.fire();
                        return null;
                    }
                }
            }
            throw new AssertionError("no menu item " + text);
        });
    }

    /** Turns the program's System.exit into an exception, so that the test JVM lives on */
    protected static void keepJvm() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test keeps the JVM");
            }
        });
    }

    /** Runs work on the JavaFX thread and waits for its result */
    protected static <T> T fx(Callable<T> work) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return work.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Waits (up to 30 s) until the condition, checked on the JavaFX thread, holds */
    protected static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what + "\nlog:\n" + log());
            }
            Thread.sleep(100);
        }
    }

    /** A node of any open window, by fx:id */
    @SuppressWarnings("unchecked")
    protected static <T extends Node> T node(String id) throws Exception {
        return fx(() -> {
            for (Window w : Window.getWindows()) {
                Node n = w.getScene() == null ? null : w.getScene().getRoot().lookup("#" + id);
                if (n != null) {
                    return (T) n;
                }
            }
            throw new AssertionError("no node #" + id);
        });
    }

    /** Fires a button (or menu-less control) of the program by fx:id */
    protected static void click(String id) throws Exception {
        ButtonBase b = node(id);
        fx(() -> {
            b.fire();
            return null;
        });
    }

    /** The text of the log panel */
    protected static String log() throws Exception {
        return fx(() -> {
            StringBuilder s = new StringBuilder();
            ((TextFlow) field(main, "logFlow")).getChildren().forEach(n -> s.append(((Text) n).getText()));
            return s.toString();
        });
    }

    /** Connects over ST-LINK (SWD) to the simulated device of the probe at this index, as the user does */
    protected static void connect(int probe) throws Exception {
        disconnect();
        fx(() -> {
            cfg.targetInterface.getSelectionModel().select(0);
            ((ComboBox<?>) field(cfg, "serialNumber")).getSelectionModel().select(probe);
            cfg.stlinkPort.getSelectionModel().select(0);
            return null;
        });
        click("connection");
        waitUntil("connected", () -> cfg.isConnected);
    }

    protected static void disconnect() throws Exception {
        if (fx(() -> cfg.isConnected)) {
            click("connection");
            waitUntil("disconnected", () -> !cfg.isConnected);
        }
    }

    /** A private field of one of the program's objects */
    protected static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
