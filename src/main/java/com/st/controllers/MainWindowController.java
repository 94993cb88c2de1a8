/*
 * Hosts the main window and ties the other panels together. A static initializer fills the shared
 * fields of many controllers from the saved properties before any window is built. initialize
 * connects the native library's log and progress callbacks, the two progress signals and the
 * live-update timer to the log area and progress bar. Panels are loaded from FXML through a
 * controller factory, wire, which hands each new controller its cross-references. Most panels are
 * cached, but the core panel is rebuilt on each show. Memory operations run on daemon threads, and
 * their UI updates go back to the JavaFX thread through fx.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.IProgrammer.MSGTYPE;
import com.st.api.Programmer;
import com.st.app.Main;
import com.st.controllers.Translation.LanguageUtility;
import com.st.controllers.Translation.LanguageWindowController;
import com.st.edition.EditionWindow;
import com.st.ob.FastRomOptionBytes;
import com.st.ob.OptionBytesWindow;
import com.st.registers.SvdAdapter;
import com.st.registers.SvdWindow;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.UpdateManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.IntSupplier;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;

/**
 * Main window: the left bar of panel buttons, the panel shown in the centre, the connection panel
 * (ConfigWindow.fxml), the log and the progress bar. It builds the other panels and windows, hands their
 * controllers the references they need, and holds the state the other classes share (last-used folders,
 * progress signals, sizes, project settings), restored from the config.properties written by Main at exit.
 */
public class MainWindowController implements Initializable {

    /* Shared state: Main saves it at exit, restoreSettings reads it back */
    public static HostServices services;
    /**
     * Started by checkForUpdates once the updater has been copied locally.
     */
    public static Process UpdaterProcess;
    /**
     * Initial folders of the file choosers. restoreSettings sets them from the saved paths, and a
     * chooser applies one only while it is still a directory.
     */
    public static File lastOpenFileDir, lastOpenFileDirWB, lastBinOpenFileDir, lastDir, lastOpenFileSFI, lastOpenFileSFIlicense,
            lastOpenFileRSSe, lastOpenFileMcsv, lastOpenFileEcsv, lastOpenFileOBKey, lastOpenFileSSP, lastOpenFileSSPlicense,
            lastOpenFileTFA, lastOpenFileDAPwd, lastOpenFileDAKey, lastOpenFileDACert, lastOpenDirectoryPwd, lastOpenDirectoryOTP;
    public static String lastFile;
    /** divider positions of the connection panel and of the log */
    public static String configSize = "0.7", logSize = "0.75";
    /**
     * Set by wire the first time the external loaders controller is created.
     */
    public static boolean isExternalWindowCreated = false;
    /** progress events of the updater and of the Fast ROM database download (shown in the log and the progress bar) */
    public static PropertyChangeSupport progressBarDialogSignal = new PropertyChangeSupport(MainWindowController.class),
            fastROMProgressBarDialogSignal = new PropertyChangeSupport(MainWindowController.class);
    /** Fast ROM database download window (FastRomDBWindow.fxml) and its controller, shown by FastRomController */
    public static Parent FastROMDBCheck;
    /**
     * Filled by wire through its DownloadProgress branch when FastRomDBWindow.fxml is loaded in
     * initialize.
     */
    public static DownloadProgress fastROMDBWndController;
    /** option bytes and device id of the last imported project settings */
    public static Map<String, String> optionBytesSetting;
    public static String projectSettingsDeviceID;

    static {
        // Runs once, when the class is first used, so the static fields of the other controllers
        // hold the saved values before any FXML, including the connection panel, is loaded.
        restoreSettings();
    }

    /* Left bar, log and progress */
    @FXML
    public Button memEdit, prog, ob, el, sec, otp, core, wb, swv, sigfox, faultAnalyzer, svd, massErase;
    @FXML
    public CheckBox live;
    @FXML
    public ProgressBar progressBar;
    @FXML
    public Label percent;
    @FXML
    private VBox leftBar, logPanel;
    @FXML
    private SplitPane configSplit, logSplit;
    @FXML
    private StackPane contentPane;
    @FXML
    private ScrollPane logScroll;
    @FXML
    private TextFlow logFlow;
    @FXML
    private ComboBox<Integer> verbosity;
    @FXML
    private Button cancelButton;
    @FXML
    private Label connectedLed;
    /**
     * Injected by the FXML loader before initialize, which calls it straight away, so the main
     * FXML must include the connection panel.
     */
    @FXML
    private ConfigController configController;

    /* Panels, their controllers, and which one is shown */
    public OptionBytesWindow optionBytes;
    public SvdWindow svdWindow;
    public Parent fault;
    /**
     * An inner class, so it reaches this instance's optionBytes field at the moment it is called,
     * including a window built after this object.
     */
    public OptionBytesTabs optionBytesTabsController = new OptionBytesTabs();
    public CalculatorWindowController CalculatorController;
    /**
     * show resets all the panel flags except isAddServicesSelect and isOptionBytesCompactView, so
     * at most one of the reset flags is true after a show.
     */
    public boolean isOTPWinOpen, isSecurityWinOpen, isMcuCoreWinOpen, isWBWinOpen, isSigFoxWinOpen, isSWVWinOpen, isSvdWinOpen,
            isFaultAnalyzeWinOpen, isOBWinOpen, isAddServicesSelect, isOptionBytesCompactView;
    private SecurityWindowController securityController;
    private ProgrammingWindowController progController;
    private ExternalWindowController externalController;
    private OtpWindowController otpController;
    private WBWindowController wbController;
    /**
     * Panels built by panel(), keyed by FXML file name. A failed load is not stored, so it is
     * retried on the next click.
     */
    private final Map<String, Parent> panels = new HashMap<>();
    private ResourceBundle bundle;
    /**
     * Non-null only while the fill dialog is open, so closeFillMemoryWindow can close it from
     * another thread.
     */
    private Dialog<ButtonType> fillDialog;
    private Timeline liveTimer;

    /* Choices of the compare dialogs */
    private String selectedFile, startAddress = com.st.utility.Utility.STM32_FLASH_START;
    /**
     * Initial value of the Data width combo of the fill dialog; it is not written back from the
     * dialog.
     */
    private int selectedDataWidth = 32;

    /** Window showing the progress of a download */
    public interface DownloadProgress {
        void updateProgressBar();
    }

    /** Refreshes the option-bytes panel (after a connection and after an import of project settings) */
    public class OptionBytesTabs {
        public void manualRefreshOptionBytesTab() {
            if (optionBytes != null) {
                optionBytes.setupOptionBytesWindow(false);
            }
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        bundle = resources;
        Programmer programmer = Programmer.getInstance();
        programmer.callbacks.initProgressBar = () -> setProgress(0);
        // Maps the native message type as an index into MSGTYPE, so -1 or an index past the last
        // constant falls back to Normal. Trailing whitespace and newlines are stripped because
        // addLogMessage adds its own newline.
        programmer.callbacks.logMessage = (type, msg) -> addLogMessage(type >= 0 && type < MSGTYPE.values().length
                ? MSGTYPE.values()[type] : MSGTYPE.Normal, false, String.valueOf(msg).stripTrailing());
        // The library reports progress in percent, so 50 becomes 0.5; 100 becomes 1.0, which
        // setProgress also shows in the success colour.
        programmer.callbacks.loadBar = (level, phase, progress) -> setProgress(progress / 100.0);
        programmer.setDisplayCallbacks();
        // GetCancelPointer is called once at start-up; cancelProgress later calls the library's
        // cancel.
        programmer.GetCancelPointer();
        verbosity.getItems().addAll(1, 2, 3);
        // Selects the first item, level 1. The level only changes when the user picks another one
        // in changeVerbosity.
        verbosity.getSelectionModel().select(0);

        // The connection panel gets this controller before anything else, because the panels built
        // later reach each other through it.
        configController.setMainController(this);
        EditionWindow edition = EditionWindow.getInstance();
        edition.setMainController(this);
        edition.setConfigController(configController);
        contentPane.getChildren().setAll(edition);

        // Ties layout to visibility, so a button hidden by setWbVisibility, setSigfoxVisibility or
        // setSvdVisibility also gives up its space in the bar.
        leftBar.getChildren().forEach(n -> n.managedProperty().bind(n.visibleProperty()));
        configSplit.setDividerPositions(Double.parseDouble(configSize));
        logSplit.setDividerPositions(Double.parseDouble(logSize));
        configSplit.getDividers().get(0).positionProperty().addListener((o, a, v) -> configSize = v.toString());
        // The log divider is saved only while the log is visible. hideLogPanel moves it to 1, and
        // that position must not replace the user's size.
        logSplit.getDividers().get(0).positionProperty().addListener((o, a, v) -> {
            if (logPanel.isVisible()) {
                logSize = v.toString();
            }
        });
        // Each tick compares the memory shown with a fresh read. The timeline repeats until
        // liveUpdate stops it.
        liveTimer = new Timeline(new KeyFrame(Duration.seconds(1), e -> edition.compareData()));
        liveTimer.setCycleCount(Animation.INDEFINITE);
        live.selectedProperty().addListener((o, a, v) -> liveUpdate(null));
        PropertyChangeListener signal = e -> {
            switch (e.getPropertyName()) {
                // Progress arrives in percent, so 40 becomes 0.4. Both setProgress and
                // addLogMessage move to the JavaFX thread themselves, so events from background
                // threads are handled.
                case "Dialog_SetProgress" -> setProgress(((Number) e.getNewValue()).doubleValue() / 100);
                case "Dialog_SetText", "Dialog_SetErrorText" -> addLogMessage(MSGTYPE.Normal, true, String.valueOf(e.getNewValue()));
                default -> { }
            }
        };
        progressBarDialogSignal.addPropertyChangeListener(signal);
        fastROMProgressBarDialogSignal.addPropertyChangeListener(signal);
        // Loaded now so the database window and its controller are ready before FastRomController
        // shows it.
        FastROMDBCheck = load("FastRomDBWindow.fxml");
        // usage statistics of this run, then those kept by earlier runs and by the command line
        background("Analytics", () -> {
            AnalyticsManager.initAnalytics();
            AnalyticsManager.sendBackupRequest();
            AnalyticsManager.sendCliRequest();
            AnalyticsManager.synchronizeAnalyticsWithUpdater();
        });
    }

    /**
     * Restores, before the connection panel is built (it registers the saved loaders at once), the loaders
     * folder and the values Main saved in config.properties at the last exit
     */
    private static void restoreSettings() {
        com.st.utility.Utility.initializeMapDevicePwdWith();
        // Set before the config file is read, so the loaders folder is registered even when there
        // is no saved configuration.
        Programmer.getInstance().setLoadersPath(ExternalWindowController.getLoadersPath());
        try (InputStream in = com.st.utility.Utility.createConfigFile()) {
            if (in == null) {
                // No saved file leaves every field at its default.
                return;
            }
            // Any exception below stops the rest of the restore. Values read before the failing
            // key keep their saved values, and the rest keep their defaults.
            Main.prop.load(in);
            ConfigController.lastInterface = num("interface", ConfigController.lastInterface);
            ConfigController.lastCOM = text("lastCOM", ConfigController.lastCOM);
            ConfigController.cMode = num("connectionMode", ConfigController.cMode);
            ConfigController.rMode = num("resetMode", ConfigController.rMode);
            ConfigController.speedFlashing = num("speed", ConfigController.speedFlashing);
            ConfigController.accPort = num("accessPort", ConfigController.accPort);
            ConfigController.bRate = num("baudrate", ConfigController.bRate);
            ConfigController.cModejlk = num("connectionModeJLK", ConfigController.cModejlk);
            ConfigController.rModejlk = num("resetModeJlk", ConfigController.rModejlk);
            ConfigController.accPortjlk = num("accessPortJlk", ConfigController.accPortjlk);
            // Saved lists are merged into the lists already in memory without duplicating entries.
            list("addresses", EditionController.addresses);
            list("downloadFileList", ProgrammingWindowController.filesList);
            ProgrammingWindowController.filePath = text("lastDownloadFile", ProgrammingWindowController.filePath);
            ProgrammingWindowController.AddressField = text("lastAddress", ProgrammingWindowController.AddressField);
            ProgrammingWindowController.verifyCheck = flag("verify", ProgrammingWindowController.verifyCheck);
            ProgrammingWindowController.skipCheck = flag("skip", ProgrammingWindowController.skipCheck);
            ProgrammingWindowController.resetCheck = flag("reset", ProgrammingWindowController.resetCheck);
            ProgrammingWindowController.fullChipEraseCheck = flag("fullChipErase", ProgrammingWindowController.fullChipEraseCheck);
            ProgrammingWindowController.programmingOptionEnableCheck = flag("downloadOptions", ProgrammingWindowController.programmingOptionEnableCheck);
            ProgrammingWindowController.obEnableCheck = flag("obEnable", ProgrammingWindowController.obEnableCheck);
            ProgrammingWindowController.obCommand = text("obCommands", ProgrammingWindowController.obCommand);
            list("lastWbStack", WBWindowController.filesList);
            WBWindowController.wbStartAddressField = text("lastWbStackLoadAddress", WBWindowController.wbStartAddressField);
            lastOpenFileDir = dir("readFileLastPath");
            lastOpenFileDirWB = dir("readFileLastPathWB");
            lastBinOpenFileDir = dir("readBinDirLastPath");
            lastDir = dir("logLastPath");
            lastFile = text("readLastOpenFile", null);
            configSize = text("ConfigSize", configSize);
            logSize = text("LogSize", logSize);
            list("OBKeyProvisioning", SecurityWindowController.OBKEYFilesList);
            SecurityWindowController.filePathOBKey = text("lastOBKeyPath", null);
            list("DAKeyFile", SecurityWindowController.DAKEYFilesList);
            SecurityWindowController.filePathDAKey = text("lastDAKeyPath", null);
            list("DACertFile", SecurityWindowController.DACertFilesList);
            SecurityWindowController.filePathDACert = text("lastDACertPath", null);
            list("DAPwdFile", SecurityWindowController.DAPwdFilesList);
            SecurityWindowController.filePathDAPwd = text("lastDAPwdPath", null);
            list("SFILicense", SecurityWindowController.sfiLicenseFilesList);
            SecurityWindowController.filePathLicense = text("lastLicensePath", null);
            list("SFIFiles", SecurityWindowController.sfiFilesList);
            SecurityWindowController.filePathSFI = text("lastSFIPath", null);
            list("RSSeFiles", SecurityWindowController.RSSeFilesList);
            SecurityWindowController.filePathRSSe = text("lastRSSePath", null);
            list("mcsvFiles", SecurityWindowController.mcsvFilesList);
            SecurityWindowController.filePathMcsv = text("lastMcsvPath", null);
            list("ecsvFiles", SecurityWindowController.ecsvFilesList);
            SecurityWindowController.filePathEcsv = text("lastEcsvPath", null);
            list("SSPLicense", SecurityWindowController.sspLicenseFilesList);
            SecurityWindowController.sspFilePathLicense = text("sspLastLicensePath", null);
            list("SSPFiles", SecurityWindowController.sspFilesList);
            SecurityWindowController.filePathSSP = text("lastSSPPath", null);
            list("TFAFiles", SecurityWindowController.tfaFilesList);
            SecurityWindowController.filePathTFA = text("lastTFAPath", null);
            list("SelectedExtLoaders", ExternalWindowController.selectedExtLoaders);
            list("ImportedExtLoaders", ExternalWindowController.importedExtLoaders);
            ExternalWindowController.filterSearch = text("LoadersFilter", ExternalWindowController.filterSearch);
            list("ImportedProjects", ImportExportSettingsController.importedProjects);
            // The device id and peripheral are saved as ints and narrowed back to short here.
            SvdWindow.lastDeviceId = (short) num("lastDeviceId", SvdWindow.lastDeviceId);
            SvdWindow.lastSvdDevice = text("lastSvdDevice", SvdWindow.lastSvdDevice);
            SvdWindow.lastSelectedPeriph = (short) num("lastSvdPeriph", SvdWindow.lastSelectedPeriph);
            // The frequency is saved as text and must parse as a double, or the restore stops
            // here.
            SWVWindowController.systemClock = Double.parseDouble(text("SWVFreq", "" + SWVWindowController.systemClock));
            SWVWindowController.portValue = text("SWVPort", SWVWindowController.portValue);
            SWVWindowController.activateColors = flag("SWVActivateColor", SWVWindowController.activateColors);
            SWVWindowController.lastDir = dir("lastSWVDir");
            SWVWindowController.filePath = text("lastSWVLogPath", SWVWindowController.filePath);
            OtpWindowController.lastOtpDownloadPath = text("lastOtpDownloadPath", OtpWindowController.lastOtpDownloadPath);
            OtpWindowController.lastOtpDownloadStartID = text("lastOtpDownloadStartID", OtpWindowController.lastOtpDownloadStartID);
            OtpWindowController.lastOtpLockChecked = text("lastOtpLockCheck", OtpWindowController.lastOtpLockChecked);
        } catch (Exception e) {
            System.out.println("Unable to restore the saved settings: " + e);
        }
    }

    private static String text(String key, String def) {
        return Main.prop.getProperty(key, def);
    }

    private static int num(String key, int def) {
        // A missing key falls back to the default's text. A non-numeric value throws
        // NumberFormatException, which ends restoreSettings through its catch.
        return Integer.parseInt(text(key, Integer.toString(def)));
    }

    private static boolean flag(String key, boolean def) {
        // Anything but "true", ignoring case, reads as false, so a damaged value switches the
        // option off instead of failing.
        return Boolean.parseBoolean(text(key, Boolean.toString(def)));
    }

    private static File dir(String key) {
        String path = text(key, null);
        return path == null ? null : new File(path);
    }

    /** Adds the comma-separated items saved under key to the list */
    private static void list(String key, List<String> to) {
        // Splits the comma-joined text; an absent key gives "" and so no items. For example,
        // "a.bin,,b.bin" adds a.bin and b.bin and skips the empty part, and items already in the
        // list are not added again.
        for (String item : text(key, "").split(",")) {
            if (!item.isEmpty() && !to.contains(item)) {
                to.add(item);
            }
        }
    }

    private static String tr(String text) {
        return LanguageUtility.getTranslatedMessage(text);
    }

    /** Runs the UI work on the JavaFX thread (now if already there) */
    private static void fx(Runnable work) {
        if (Platform.isFxApplicationThread()) {
            work.run();
        } else {
            Platform.runLater(work);
        }
    }

    private static void background(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        // Daemon, so a running background task does not keep the JVM alive once the window is
        // closed.
        thread.setDaemon(true);
        thread.start();
    }

    /* ------------------------------- log and progress ------------------------------- */

    /**
     * Appends a line to the log (red for errors, orange for warnings, green for green info)
     * @param translate translate the text before formatting it with args
     */
    public void addLogMessage(IProgrammer.MSGTYPE type, boolean translate, String message, Object... args) {
        // logFlow is null until the FXML loader has injected it, so messages that arrive before
        // then, like LogNoDisplay ones, are dropped.
        if (type == MSGTYPE.LogNoDisplay || logFlow == null) {
            return;
        }
        String text = translate ? tr(message) : message;
        // Translated first, then formatted, so a translation must keep the same %s placeholders.
        // Without args the text is not formatted, so a '%' coming from the library is printed as
        // is.
        Text line = new Text((args.length > 0 ? String.format(text, args) : text) + "\n");
        line.setFill(switch (type) {
            case Error, ErrorNoPopup -> Color.RED;
            case Warning, WarningNoPopup -> Color.DARKORANGE;
            case GreenInfo, GreenInfoNoPopup -> Color.GREEN;
            default -> Color.BLACK;
        });
        // The Text node is built on the calling thread but added on the JavaFX thread. Setting
        // vvalue to 1 keeps the view scrolled to the newest line.
        fx(() -> {
            logFlow.getChildren().add(line);
            logScroll.setVvalue(1);
        });
    }

    /**
     * Progress bar: -1 busy, 0 reset, 1 success (green), 2 failure (red), otherwise the fraction done
     */
    public void setProgress(double value) {
        fx(() -> {
            // Only 1 and 2 change the accent colour; any other value clears the style. The bar is
            // capped at 1, so 2 also shows a full bar, 0.37 shows 37%, and -1 shows an
            // indeterminate bar with no percent.
            progressBar.setStyle(value == 1 ? "-fx-accent: #BACB16" : value == 2 ? "-fx-accent: #AE0158" : "");
            progressBar.setProgress(value < 0 ? ProgressBar.INDETERMINATE_PROGRESS : Math.min(value, 1));
            percent.setText(value < 0 ? "" : (int) (Math.min(value, 1) * 100) + "%");
        });
    }

    public void disableCancel(boolean disable) {
        fx(() -> cancelButton.setDisable(disable));
    }

    @FXML
    private void onCancel() {
        cancelProgress();
    }

    /** Stops the running operation (automatic mode) and gives back the automatic-mode button, the connection panel and live update */
    public void cancelProgress() {
        // The library is always told to cancel. isAutoMode false marks a running automatic mode,
        // so only then is the button reset to its start text and are the connection panel and live
        // update enabled again.
        Programmer.getInstance().cancel();
        setProgress(0);
        if (progController != null && !progController.isAutoMode) {
            progController.isAutoMode = true;
            progController.startAutomaticMode.setText(tr("Start automatic mode"));
            progController.startAutomaticMode.setStyle("");
            configController.disableAllConfigComponents(false);
            live.setDisable(false);
        }
    }

    @FXML
    private void changeVerbosity() {
        Programmer.getInstance().setVerbosityLevel(verbosity.getValue());
    }

    @FXML
    private void saveLog() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Log (*.log)", "*.log"));
        if (lastDir != null && lastDir.isDirectory()) {
            chooser.setInitialDirectory(lastDir);
        }
        File file = chooser.showSaveDialog(Main.parentStage);
        if (file == null) {
            return;
        }
        lastDir = file.getParentFile();
        StringBuilder log = new StringBuilder();
        // Every child of the log is a Text added by addLogMessage, so their texts joined give the
        // log, newlines included.
        logFlow.getChildren().forEach(n -> log.append(((Text) n).getText()));
        try {
            Files.writeString(file.toPath(), log);
        } catch (IOException e) {
            // A write failure is only logged, and the log on screen is kept.
            addLogMessage(MSGTYPE.Error, true, "Unable to save the log file");
        }
    }

    public void hideLogPanel() {
        // Hidden first so the divider listener sees an invisible log and keeps the saved logSize.
        // Position 1 then gives all the height to the content.
        logPanel.setVisible(false);
        logSplit.setDividerPositions(1);
    }

    public void displayLogPanel() {
        if (!logPanel.isVisible()) {
            // Restores the last saved divider position, and only when the log was hidden, so an
            // open log keeps its current size.
            logPanel.setVisible(true);
            logSplit.setDividerPositions(Double.parseDouble(logSize));
        }
    }

    /** Live update: re-reads the memory every second while ticked and highlights the bytes that changed */
    public void liveUpdate(ActionEvent event) {
        // Tells the memory panel whether to highlight changes before the timer starts or stops.
        EditionWindow.getInstance().compareDataOn(live.isSelected());
        if (live.isSelected()) {
            liveTimer.play();
        } else {
            liveTimer.stop();
            // live reads keep the memory panel disabled: give it back
            EditionWindow.getInstance().disableRead(false);
            // Stopping live update also disables the cancel button.
            disableCancel(true);
        }
    }

    public void setConnectedLed(boolean connected) {
        fx(() -> {
            connectedLed.setText(tr(connected ? "Connected" : "Not connected"));
            connectedLed.setStyle("-fx-text-fill: " + (connected ? "#3CB44A" : "#AE0158"));
        });
    }

    /* ------------------------------- left bar state ------------------------------- */

    private static void disable(Node node, boolean disable) {
        // Despite their names, the set...Visibility methods above take a disable flag and only
        // grey out the button. The three that follow take a visible flag and hide the button,
        // which also frees its space.
        fx(() -> node.setDisable(disable));
    }

    public void setObVisibility(boolean disable) {
        disable(ob, disable);
    }

    public void setProgVisibility(boolean disable) {
        disable(prog, disable);
    }

    public void setElVisibility(boolean disable) {
        disable(el, disable);
    }

    public void setMassEraseVisibility(boolean disable) {
        disable(massErase, disable);
    }

    public void setMCUCoreVisibility(boolean disable) {
        disable(core, disable);
    }

    public void setFaultAnalyzerisibility(boolean disable) {
        disable(faultAnalyzer, disable);
    }

    public void setWbVisibility(boolean visible) {
        fx(() -> wb.setVisible(visible));
    }

    public void setSigfoxVisibility(boolean visible) {
        fx(() -> sigfox.setVisible(visible));
    }

    public void setSvdVisibility(boolean visible) {
        fx(() -> svd.setVisible(visible));
    }

    public void activateSWV(boolean enable) {
        // The activate methods take an enable flag and invert it into a disable flag.
        disable(swv, !enable);
    }

    public void activateWB(boolean enable) {
        disable(wb, !enable);
    }

    public void activateOtpMPU(boolean enable) {
        disable(otp, !enable);
    }

    /** No PMIC panel exists, so there is nothing to enable */
    public void activatePmic(boolean enable) {
    }

    /** Called when the connection monitor starts or stops; nothing in the program says what it refreshes */
    public void refreshGlitchesMonitor() {
    }

    /** On bootloader interfaces, enables the wireless-stack commands the bootloader supports and disables the others */
    public void mainEnableWbForBootloader() {
        if (wbController != null) {
            // Both calls run in this order on the JavaFX thread, so the second can turn off what
            // the first turned on for commands the bootloader does not support.
            fx(() -> {
                wbController.enableWbForBootloader();
                wbController.disableWbForBootloader();
            });
        }
    }

    /** Unregisters the loaders added for the option-byte loader (kept neither as selected nor as imported) */
    public void cleanupAllExtLoadersOBL() {
        ExternalWindowController.external_loader_info_List.removeIf(loader -> {
            String path = Programmer.byteArrayToString(loader.filePath);
            // A loader is kept when its file name is in selectedExtLoaders or its full path is in
            // importedExtLoaders, the same keys the external loaders panel uses. Every other
            // registered loader is removed from the library and from the list.
            boolean obl = !ExternalWindowController.selectedExtLoaders.contains(new File(path).getName())
                    && !ExternalWindowController.importedExtLoaders.contains(path);
            if (obl) {
                Programmer.getInstance().removeExternalLoader(path, 0);
            }
            return obl;
        });
        // Runs after the list has been pruned, so the displayed loader name reflects only the
        // loaders that remain.
        configController.setExternalLoaderName();
    }

    /* ------------------------------- panels ------------------------------- */

    /** Creates a controller and hands it the references its setters take, before its initialize runs */
    private Object wire(Class<?> type) {
        Object c;
        try {
            // Used as the FXML controller factory, so every controller needs a no-argument
            // constructor. A reflection failure becomes an IllegalStateException, which load
            // catches and turns into a null panel.
            c = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (c instanceof ProgrammingWindowController p) {
            progController = p;
            p.setMainController(this);
            p.setConfigController(configController);
            p.setEditionWindow(EditionWindow.getInstance());
            configController.setProgrammingController(p);
            // The external loaders panel may have been built first, with a null programming
            // controller, so it is linked here once this controller exists.
            if (externalController != null) {
                externalController.setProgrammingController(p);
            }
        } else if (c instanceof ExternalWindowController e) {
            externalController = e;
            e.setConfigController(configController);
            // Passes progController as it is now, which is null if the programming panel has not
            // been opened yet.
            e.setProgrammingController(progController);
            configController.setExternalController(e);
            isExternalWindowCreated = true;
        } else if (c instanceof SecurityWindowController s) {
            securityController = s;
            s.getInstance(configController);
            s.setConfigController(configController);
            s.setMainWindowController(this);
        } else if (c instanceof OtpWindowController o) {
            otpController = o;
            o.setMainController(this);
            o.setConfigController(configController);
            configController.setInstanceOTP(o);
        } else if (c instanceof MCUCoreWindowController m) {
            m.getInstance(configController);
            configController.setInstance(m);
        } else if (c instanceof WBWindowController w) {
            wbController = w;
            w.setMainController(this);
            w.getInstance(configController);
            configController.setInstanceWB(w);
        } else if (c instanceof SWVWindowController v) {
            configController.setInstanceSWV(v);
        } else if (c instanceof SigFoxWindowController f) {
            configController.setInstanceSigFox(f);
        } else if (c instanceof FaultAnalyzerWindowController a) {
            configController.setFaultAnalyzerInstance(a);
        } else if (c instanceof CalculatorWindowController k) {
            CalculatorController = k;
            k.setConfigController(configController);
            k.setMainController(this);
        } else if (c instanceof DownloadProgress d) {
            fastROMDBWndController = d;
        } else if (c instanceof LanguageWindowController l) {
            l.setMainController(this);
        } else if (c instanceof ImportExportSettingsController i) {
            // The settings window is rebuilt on each opening, so it gets the programming and
            // wireless controllers that exist at that moment, or null for panels not opened yet.
            i.setConfigController(configController);
            i.setMainController(this);
            i.setProgrammingController(progController);
            i.setWBController(wbController);
        }
        return c;
    }

    /** Loads /fxml/name with the translation bundle; null (and a log line) when it fails */
    private Parent load(String name) {
        // Each load gets a fresh translation bundle and goes through wire, so the controller has
        // its references before its initialize runs.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/" + name), LanguageUtility.createResourceBundle());
        loader.setControllerFactory(this::wire);
        try {
            return loader.load();
        } catch (Exception e) {
            e.printStackTrace();
            addLogMessage(MSGTYPE.Error, false, "Unable to load " + name);
            return null;
        }
    }

    /** The panel of /fxml/name, built on first use */
    private Parent panel(String name) {
        Parent panel = panels.get(name);
        // The load runs only on a cache miss, and only a successful result is stored.
        if (panel == null && (panel = load(name)) != null) {
            panels.put(name, panel);
        }
        return panel;
    }

    private static Label notConnected() {
        return new Label(tr("Please connect to a device first"));
    }

    /** Shows a panel in the centre and clears the open-panel flags; false (nothing changed) for null */
    private boolean show(Node panel) {
        if (panel == null) {
            return false;
        }
        // All panel flags are cleared before the new panel goes in. The caller then sets its own
        // flag from the return value, so it stays false when loading failed.
        isOTPWinOpen = isSecurityWinOpen = isMcuCoreWinOpen = isWBWinOpen = isSigFoxWinOpen = isSWVWinOpen = isSvdWinOpen
                = isFaultAnalyzeWinOpen = isOBWinOpen = false;
        // Showing any panel also brings the log back if it was hidden.
        displayLogPanel();
        contentPane.getChildren().setAll(panel);
        return true;
    }

    public void goToMemoryEditionTab() {
        fx(() -> show(EditionWindow.getInstance()));
    }

    @FXML
    private void showProgrammingWindow() {
        show(panel("ProgrammingWindow.fxml"));
    }

    @FXML
    private void showExternalWindow() {
        show(panel("ExternalWindow.fxml"));
    }

    public void displayOptionBytesWindow() {
        // With no option bytes window, the placeholder label is shown instead; show returns true
        // for it, so the flag is then true as well.
        isOBWinOpen = show(optionBytes != null ? optionBytes : notConnected());
    }

    public void showOptionBytesWindowNoEvent() {
        displayOptionBytesWindow();
    }

    public void showSecurityWindow(ActionEvent event) {
        if (show(panel("SecurityWindow.fxml"))) {
            isSecurityWinOpen = true;
            // The security tabs are refreshed on each display, not only the first, so they follow
            // the device that is connected now.
            initSecurityWindowTabs();
        }
    }

    public SecurityWindowController getSecurityController() {
        return securityController;
    }

    /** Refreshes the security tabs for the connected device */
    public void initSecurityWindowTabs() {
        if (securityController != null) {
            securityController.initSelectedDevice();
            securityController.initializeSFIinterface();
            securityController.initializeDebugAuth();
            securityController.initializeProvisionningInterface();
            securityController.initializeSSPinterface();
            securityController.initializeFastROMInterface();
            securityController.initializeRDPRegwithPasssword();
            securityController.updateLogPanel();
        }
    }

    public void openOptionBytesTab(FastRomOptionBytes optionBytes, boolean openTab) {
        if (securityController != null) {
            securityController.openOptionBytesTab(optionBytes, openTab);
        }
    }

    public void displayOTPWindow() {
        isOTPWinOpen = show(panel("OtpWindow.fxml"));
        // The OTP panel reads the device only when one is connected; otherwise it is just shown.
        if (isOTPWinOpen && configController.isConnected) {
            otpController.initializeWindow();
        }
    }

    /** The core panel halts the core and reads its registers when built, so it is built anew, and only when connected */
    @FXML
    private void showMCUCoreWindow() {
        if (configController.isConnected) {
            // load is used instead of panel, so the core panel is never cached and its controller
            // is created again on each display.
            isMcuCoreWinOpen = show(load("MCUCoreWindow.fxml"));
        } else {
            show(notConnected());
        }
    }

    @FXML
    private void showWBWindow() {
        isWBWinOpen = show(panel("WBWindow.fxml"));
        // Bootloader-only command filtering is applied only to a connected UART or USB target.
        if (isWBWinOpen && configController.isConnected && (configController.isUARTTarget() || configController.isUSBTarget())) {
            mainEnableWbForBootloader();
        }
    }

    @FXML
    private void showSWVWindow() {
        isSWVWinOpen = show(panel("SWVWindow.fxml"));
    }

    @FXML
    private void showSigFoxWindow() {
        isSigFoxWinOpen = show(panel("SigFoxWindow.fxml"));
    }

    public void showFaultAnalyzerWindow(ActionEvent event) {
        // Cached in its own field rather than in panels. A failed load leaves it null, so it is
        // tried again on the next display.
        if (fault == null) {
            fault = load("FaultAnalyzerWindow.fxml");
        }
        isFaultAnalyzeWinOpen = show(fault);
    }

    /** Register viewer over the .svd files of the SVD folder */
    @FXML
    private void showSvdWindow() {
        if (svdWindow == null) {
            // File.list returns null when the folder is missing or unreadable, and that becomes an
            // empty list of names. The window is built once and keeps the file names it was given.
            String[] names = SvdAdapter.getSvdFolder().list((d, n) -> n.endsWith(".svd"));
            svdWindow = new SvdWindow(configController, this, names == null ? new String[0] : names);
        }
        isSvdWinOpen = show(svdWindow);
    }

    /** Opens /fxml/name in a modal window; false when it could not be loaded */
    private boolean window(String name, String title) {
        // Every opening loads the FXML again, so wire sees a new controller and
        // CalculatorController always points to the current window's controller.
        Parent root = load(name);
        if (root == null) {
            return false;
        }
        Stage stage = new Stage();
        stage.setTitle(tr(title));
        stage.initOwner(Main.parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.getIcons().add(new Image("/images/Icon24.png"));
        stage.setScene(new Scene(root));
        stage.show();
        return true;
    }

    public void displayCalculatorWindow() {
        if (window("CalculatorWindow.fxml", "Calculator")) {
            // Runs only after the window has loaded, because CalculatorController is set by wire
            // during that load.
            CalculatorController.initializeCalculator();
        }
    }

    @FXML
    private void openLanguageWindow() {
        window("LanguageWindow.fxml", "Language");
    }

    @FXML
    private void openUsageStatistics() {
        window("UsageStatisticsWindow.fxml", "Usage statistics");
    }

    @FXML
    private void openImportExportSettings() {
        window("ImportExportSettings.fxml", "Import/Export settings");
    }

    @FXML
    private void toggleObCompactView(ActionEvent event) {
        isOptionBytesCompactView = ((CheckMenuItem) event.getSource()).isSelected();
        // Refreshes the option bytes panel with the new view mode; this does nothing if that panel
        // has not been built.
        optionBytesTabsController.manualRefreshOptionBytesTab();
    }

    /** Downloads and starts the updater (kept in UpdaterProcess), and tells when a newer program is out */
    @FXML
    private void checkForUpdates() {
        background("Updater", () -> {
            try {
                // A newer version only triggers a notification. The error line is logged when the
                // updater cannot be copied or when an I/O error occurs, even if a notification was
                // shown.
                if (UpdateManager.checkPrgNewVersion()) {
                    Platform.runLater(() -> UpdateManager.displayNotification(tr("A new version is available")));
                }
                if (UpdateManager.copyUpdater(this)) {
                    UpdaterProcess = new ProcessBuilder(FileManager.LOCAL_UPDATER_PATH + "/Updater").start();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            addLogMessage(MSGTYPE.Error, true, "Unable to check for tool updates.");
        });
    }

    /** Opens a web page with the desktop's opener, or through the host services if that fails */
    public void openHyperLinkLinux(String url) {
        try {
            // "open" on macOS and xdg-open elsewhere. If the command cannot be started, for
            // example when xdg-open is not installed, the host services open the page instead.
            new ProcessBuilder(SystemUtils.IS_OS_MAC ? "open" : "xdg-open", url).start();
        } catch (IOException e) {
            services.showDocument(url);
        }
    }

    public ResourceBundle getTranslationBundle() {
        return bundle;
    }

    /* ------------------------------- memory operations ------------------------------- */

    /** Runs a device operation in the background: progress green when it returns 0 (then the memory is read again), red otherwise */
    private void operation(String name, IntSupplier work) {
        // Set on the caller's thread before the work starts. A result of 0 then shows the success
        // colour and reloads the memory view on the JavaFX thread; any other result shows the
        // failure colour.
        setProgress(-1);
        background(name, () -> {
            int result = work.getAsInt();
            setProgress(result == 0 ? 1 : 2);
            if (result == 0) {
                Platform.runLater(() -> EditionWindow.getInstance().readMainMemory());
            }
        });
    }

    @FXML
    private void onMassErase() {
        massErase(false);
    }

    /** Erases the whole internal flash, or the memory of the external loader chosen on the programming panel */
    public void massErase(boolean external) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, tr("Are you sure you want to erase the whole memory?"));
        confirm.initOwner(Main.parentStage);
        // Closing the dialog without a button counts as cancel.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        List<IProgrammer.externalLoader> loaders = ExternalWindowController.external_loader_info_List;
        // The loader is picked by the index of the start address selected on the programming
        // panel. No selection (-1) or no programming panel gives index 0.
        int i = progController == null ? 0 : Math.max(0, progController.startAddress.getSelectionModel().getSelectedIndex());
        // The loader path is passed only for an external erase with that index in range. With two
        // loaders and index 3, for example, memory is the empty string.
        String memory = external && loaders.size() > i ? Programmer.byteArrayToString(loaders.get(i).filePath) : "";
        operation("Mass erase", () -> Programmer.getInstance().MassErase(memory));
    }

    /** Small OK/Cancel form with one labelled field per row */
    private Dialog<ButtonType> form(String title, String[] labels, Node... fields) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr(title));
        dialog.initOwner(Main.parentStage);
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        // Labels and fields are matched by index, so labels needs at least as many entries as
        // fields.
        for (int i = 0; i < fields.length; i++) {
            grid.addRow(i, new Label(tr(labels[i])), fields[i]);
        }
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        return dialog;
    }

    private static boolean ok(Dialog<ButtonType> dialog) {
        return dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    private ComboBox<Integer> widthBox() {
        ComboBox<Integer> width = new ComboBox<>();
        width.getItems().addAll(8, 16, 32);
        // Starts at selectedDataWidth, 32 unless changed, and offers only 8, 16 and 32.
        width.setValue(selectedDataWidth);
        return width;
    }

    private File chooseFile(String title) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(tr(title));
        if (lastOpenFileDir != null && lastOpenFileDir.isDirectory()) {
            chooser.setInitialDirectory(lastOpenFileDir);
        }
        File file = chooser.showOpenDialog(Main.parentStage);
        if (file != null) {
            // The folder of the chosen file becomes the next initial folder for every chooser that
            // uses lastOpenFileDir.
            lastOpenFileDir = file.getParentFile();
        }
        return file;
    }

    /** Fills a memory range with a pattern (data width "8", "16" or "32") */
    public void openFillMemoryWindow() {
        // Defaults: the remembered start address, size 0x400 and pattern 0xFF. The texts are
        // passed to the library as typed, so checking them is left to the library.
        TextField start = new TextField(startAddress), size = new TextField("0x400"), pattern = new TextField("0xFF");
        ComboBox<Integer> width = widthBox();
        fillDialog = form("Fill memory", new String[] {"Start address", "Size", "Pattern", "Data width"}, start, size, pattern, width);
        boolean fill = ok(fillDialog);
        // Cleared as soon as the dialog returns, so a later closeFillMemoryWindow does nothing.
        fillDialog = null;
        if (fill) {
            // The width goes to the library as text, "8", "16" or "32".
            operation("Fill memory", () -> Programmer.getInstance().fillMemory(start.getText(), size.getText(), pattern.getText(),
                    width.getValue().toString()));
        }
    }

    public void closeFillMemoryWindow() {
        Platform.runLater(() -> {
            if (fillDialog != null) {
                fillDialog.close();
            }
        });
    }

    /** Blank check of the device memory (the library logs the result; 0 = blank: green, otherwise red) */
    public void checkBlank() {
        setProgress(-1);
        // Same coloured result as operation, but without reloading the memory view afterwards.
        background("Blank check", () -> setProgress(Programmer.getInstance().checkBlank() == 0 ? 1 : 2));
    }

    /** Compares the device memory with a file (a .bin file is placed at the chosen start address) in a new memory tab */
    public void compareMemoryToFile() throws InterruptedException {
        File file = chooseFile("Compare memory with file");
        if (file == null) {
            return;
        }
        TextField address = new TextField(startAddress);
        if (!ok(form("Compare memory with file", new String[] {"Start address"}, address))) {
            return;
        }
        selectedFile = file.getPath();
        // Remembered both as the next dialog default and for computeDifferentDataValues, which the
        // comparison tab calls later.
        startAddress = address.getText();
        EditionController.selectedDataWidth = 32; // the comparison grids open at 32 bits; their own combo changes it
        goToMemoryEditionTab();
        EditionWindow.getInstance().addCompareDeviceFileTab(new Tab(tr("Comparison") + " " + file.getName()), selectedFile, this, configController);
    }

    /** Compares two files in a new memory tab */
    public void compareTwoFiles() {
        File first = chooseFile("Compare two files");
        // The second chooser opens only after a first file was chosen, so one null check covers a
        // cancel of either chooser.
        File second = first == null ? null : chooseFile("Compare two files");
        if (second == null) {
            return;
        }
        EditionController.selectedDataWidth = 32;
        goToMemoryEditionTab();
        EditionWindow.getInstance().addCompareTwoFilesTab(new Tab(tr("Comparison") + " " + first.getName() + " / " + second.getName()),
                first.getPath(), second.getPath(), this, configController);
    }

    public IProgrammer.differentDataValues[] computeDifferentDataValues(int width, String file) {
        // Uses the start address stored by the last compareMemoryToFile, not an argument.
        return Programmer.getInstance().GetDifferentDataValues(file, startAddress, width);
    }

    public IProgrammer.differentDataValues[] computeDifferentFilesData(String firstFile, String secondFile, int width) {
        return Programmer.getInstance().GetFileDifferentDataValues(firstFile, secondFile, width);
    }

    public String getStartAddress() {
        return startAddress;
    }

    /** Data width of the comparison grids (set by their Data width combo) */
    public int getSelectedDataWidth() {
        // Reads EditionController's shared width, which the comparison grids change, rather than
        // this class's selectedDataWidth.
        return EditionController.selectedDataWidth;
    }

    public String getSelectedFile() {
        return selectedFile;
    }
}
