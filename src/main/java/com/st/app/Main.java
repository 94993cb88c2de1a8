/*
 * Boots the JavaFX desktop front end, decides whether to show a usage-statistics consent dialog,
 * then opens the main programmer window and saves the user's session when that window closes.
 * Control runs main → launch → start. start resolves the install directory and ini settings, loads
 * translations, then checks analytics keys to choose between openUsageStatisticsWindow and
 * openCubeProgrammmerWindow. The dialog path opens the main window only after the dialog hides, or
 * at once if the dialog is skipped or fails to load. On close, static fields from many controllers
 * are gathered into a properties file, usage events are sent and the JVM exits.
 */
package com.st.app;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.ExternalWindowController;
import com.st.controllers.ImportExportSettingsController;
import com.st.controllers.MainWindowController;
import com.st.controllers.OtpWindowController;
import com.st.controllers.ProgrammingWindowController;
import com.st.controllers.SWVWindowController;
import com.st.controllers.SecurityWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.controllers.Translation.LanguageWindowController;
import com.st.controllers.UsageStatisticsWindowController;
import com.st.controllers.WBWindowController;
import com.st.edition.EditionWindow;
import com.st.registers.SvdWindow;
import com.st.updaterManager.GuiConstants;
import com.st.updaterManager.Utility;

import java.awt.SplashScreen;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;

/**
 * JavaFX entry point. The static fields are shared with the rest of the program, so start must run
 * before anything reads parentStage.
 */
public class Main extends Application {

    /**
     * Set only by main from its first command-line argument, before launch, so start sees the
     * final value.
     */
    static boolean isDebug = false;

    /**
     * Holds the primary stage handed to start. It is assigned before any window is built, so it is
     * non-null by the time other code could use it.
     */
    public static Stage parentStage = null;

    /**
     * Shared static Properties instance. The close handler does not write to it; it fills a
     * separate local Properties of its own.
     */
    public static Properties prop = new Properties();

    /**
     * Shows the consent dialog if the stored answer asks for it, and always hands control to
     * openCubeProgrammmerWindow when it goes that way. A missing FXML resource throws
     * NullPointerException from requireNonNull, which only the last catch handles, so in that case
     * no window opens.
     */
    private void openUsageStatisticsWindow(Stage mainStage) {
        ResourceBundle bundle = LanguageUtility.createResourceBundle();
        FXMLLoader usageStatisticsLoader = new FXMLLoader();

        usageStatisticsLoader.setResources(bundle);
        // icon
        Image settingsImage = new Image("/images/Icon24.png");
        try {
            Parent usageStatistics;
            // try-with-resources closes the FXML stream as soon as the node tree is built. The
            // controller becomes available from the loader only after this load.
            try (InputStream fxmlStream = Objects.requireNonNull(this.getClass().getResource("/fxml/UsageStatisticsWindow.fxml")).openStream()) {
                usageStatistics = usageStatisticsLoader.load(fxmlStream);
            }
            UsageStatisticsWindowController usageStatisticsController = usageStatisticsLoader.getController();
            // Same check as in start: on macOS the preferences list file is created and analytics
            // initialised if the file is absent. An IOException here becomes a RuntimeException,
            // which the outer catch(Exception) only prints, so the main window never opens.
            if (SystemUtils.IS_OS_MAC) {
                String sPropertyListFile = SystemUtils.USER_HOME + "/Library/Preferences/com.st.library.plist";
                File tempFile = new File(sPropertyListFile);

                if (!tempFile.exists()) {
                    try {
                        AnalyticsManager.createPropertylistFile();
                        AnalyticsManager.initAnalytics();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            // The dialog's controller reports the stored answer. Only null, an empty string or
            // "remindme" in any case are treated specially below.
            String sNotAskAgain = usageStatisticsController.notAskAgainStatus();

            Stage stage = new Stage();
            stage.setTitle(LanguageUtility.getTranslatedMessage("Usage statistics"));
            // Application-modal and always on top, so the user cannot reach other windows of the
            // application while the dialog is up.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setAlwaysOnTop(true);
            stage.setScene(new Scene(usageStatistics));
            stage.setResizable(false);
            stage.getIcons().add(settingsImage);

            // Shows the dialog only when the stored answer is empty or "remindme". For example,
            // "RemindMe" matches through compareToIgnoreCase and shows it. Null or any other value
            // skips the dialog and goes straight to the main window.
            if (sNotAskAgain != null && (sNotAskAgain.compareToIgnoreCase("remindme") == 0 || sNotAskAgain.isEmpty())) {
                if (SystemUtils.IS_OS_MAC) {
                    if (!AnalyticsManager.isAnalyticsEnabled()) {
                        AnalyticsManager.initAnalytics();
                    }
                }
                stage.show();
                // show does not block, so the main window is opened from the hiding event instead.
                // It reuses the primary stage passed in, and any failure there is only printed.
                stage.getScene().getWindow().setOnHiding(event -> {
                    try {
                        openCubeProgrammmerWindow(mainStage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                // No dialog needed, so the main window opens at once on the primary stage. An
                // exception from it falls through to the last catch.
                openCubeProgrammmerWindow(mainStage);
            }
        } catch (IOException e) {
            // A failed FXML read still lets the application continue: it skips consent and opens
            // the main window. A second failure there is printed and swallowed.
            System.out.println("Unable to load UsageStatisticsWindow.fxml");
            try {
                openCubeProgrammmerWindow(mainStage);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the JavaFX thread. Any failure while resolving the install directory returns before
     * translations or windows load, so no window is shown at all.
     */
    @Override
    public void start(Stage stage) throws Exception {
        parentStage = stage;
        try {
            if (!isDebug) {
                // Release mode derives the binary directory from the class's code source. A jar or
                // class folder at /opt/app/lib/gui.jar gives /opt/app/lib. setIniParameters is
                // then read relative to it.
                Utility.cubeProgrammerBinPath = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile().getAbsolutePath();
                Utility.setIniParameters();
            } else {
                // Debug mode uses the JVM working directory instead. This lets the code run from
                // an IDE where the code source is not next to the installed binaries.
                Utility.cubeProgrammerBinPath = System.getProperty("user.dir");
                Utility.setIniParameters();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // load translation file if exist
        LanguageUtility.loadTranslatorFile();
        // macOS keeps its analytics choice in a per-user preferences list file. It is created, and
        // analytics initialised, the first time it is missing, before any key is queried.
        if (SystemUtils.IS_OS_MAC) {
            String sPropertyListFile = SystemUtils.USER_HOME + "/Library/Preferences/com.st.library.plist";
            File tempFile = new File(sPropertyListFile);
            if (!tempFile.exists()) {
                try {
                    AnalyticsManager.createPropertylistFile();
                    AnalyticsManager.initAnalytics();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            MainWindowController.services = getHostServices();
            // Only the presence of the enable key matters on macOS. With no key, analytics is set
            // ENABLED and the dialog is offered. With the key present, the main window opens
            // directly.
            if (!AnalyticsManager.isAnalyticsEnabledKeyExists("isEnableSTM32CUBEPRG")) {
                AnalyticsManager.setAnalyticsStatus("ENABLED");
                openUsageStatisticsWindow(stage);
                // Because the dialog's show is non-blocking, this ask-again flag is written right
                // after the dialog appears, before the user answers it.
                AnalyticsManager.setAskAgainStatus("true");
            } else {
                openCubeProgrammmerWindow(stage);
            }
        } else {
            // Host services are handed to the main controller before any branch, so links can be
            // opened from whichever window comes first.
            MainWindowController.services = getHostServices();
            String sAskAgainStatus = AnalyticsManager.askAgainStatus();
            // First-run case, with neither the enable key nor the CLI disable key present.
            // Analytics defaults to ENABLED and the consent dialog is shown.
            if (!AnalyticsManager.isAnalyticsEnabledKeyExists("isEnableSTM32CUBEPRG") && !AnalyticsManager.isAnalyticsEnabledKeyExists("isDisableStm32cubeprgCliAnalytics")) {
                AnalyticsManager.setAnalyticsStatus("ENABLED");
                openUsageStatisticsWindow(stage);
                AnalyticsManager.setAskAgainStatus("true");
            } else if (AnalyticsManager.isAnalyticsEnabledKeyExists("isEnableSTM32CUBEPRG") && sAskAgainStatus.isEmpty() && !AnalyticsManager.isAnalyticsEnabledKeyExists("isDisableStm32cubeprgCliAnalytics")) {
                AnalyticsManager.setAnalyticsStatus("ENABLED");
                openUsageStatisticsWindow(stage);
                AnalyticsManager.setAskAgainStatus("true");
            } else {
                // Both keys present: the main window opens without a dialog and the ask-again flag
                // is cleared. The analytics status is left untouched here.
                if (AnalyticsManager.isAnalyticsEnabledKeyExists("isEnableSTM32CUBEPRG") && AnalyticsManager.isAnalyticsEnabledKeyExists("isDisableStm32cubeprgCliAnalytics")) {
                    openCubeProgrammmerWindow(stage);
                    AnalyticsManager.setAskAgainStatus("false");
                } else {
                    // Only the CLI disable key present: the GUI status is forced to DISABLED and
                    // never asked again before the window opens. The final else covers an existing
                    // enable key with a non-empty stored answer, which just opens the window.
                    if (AnalyticsManager.isAnalyticsEnabledKeyExists("isDisableStm32cubeprgCliAnalytics")) {
                        AnalyticsManager.setAnalyticsStatus("DISABLED");
                        AnalyticsManager.setAskAgainStatus("false");
                        openCubeProgrammmerWindow(stage);
                    } else {
                        openCubeProgrammmerWindow(stage);
                    }
                }
            }
        }
    }

    /**
     * Builds the main scene into the given stage and installs the close handler that saves
     * settings. A main-window FXML read failure exits the platform instead of throwing.
     */
    public void openCubeProgrammmerWindow(Stage stage) throws Exception {
        ResourceBundle bundle = LanguageUtility.createResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        Parent root = null;
        // The loader gets the same translation bundle as the dialog, so both windows use the
        // language loaded in start.
        try (InputStream fxmlStream = Objects.requireNonNull(this.getClass().getResource("/fxml/MainWindow.fxml")).openStream()) {
            root = fxmlLoader.load(fxmlStream);
        } catch (IOException e) {
            System.out.println("Unable to load MainWindow");
            // Without the main window there is nothing to show, so the JavaFX runtime is asked to
            // exit and the rest of setup is skipped.
            Platform.exit();
            return;
        }
        if (root != null) {
            // The initial size is 1200×665, but the minimum height set below is 700. Once the
            // minimums apply, the window cannot stay shorter than 700.
            Scene scene = new Scene(root, 1200, 665);
            scene.getStylesheets().add(Objects.requireNonNull(this.getClass().getResource("/styles/root.css")).toExternalForm());
            stage.getIcons().addAll(new Image("/images/Icon16.png"),
                    new Image("/images/Icon24.png"),
                    new Image("/images/Icon32.png"),
                    new Image("/images/Icon48.png"),
                    new Image("/images/Icon64.png"),
                    new Image("/images/Icon128.png"),
                    new Image("/images/Icon256.png"));
            stage.setScene(scene);
            stage.setTitle("STM32CubeProgrammer");
            stage.setMinHeight(700);
            stage.setMinWidth(1024);

            MainWindowController.services = getHostServices();
            //FOR ACTION KEYS SHORTCUTS
            EditionWindow editionWindow = EditionWindow.getInstance();
            // getSelectedItem is evaluated once here. The scene's key handler stays bound to the
            // content of the tab selected at this moment, and later tab changes do not rebind it.
            // A tab must already be selected, or this line throws.
            scene.onKeyPressedProperty().bind(editionWindow.tabs.getSelectionModel().getSelectedItem().getContent().onKeyPressedProperty());
        }
        // Runs when the user closes the window. It can veto the close; otherwise it saves all
        // remembered paths and options, reports usage events and ends the JVM.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                try {
                    // Process.exitValue throws IllegalThreadStateException while the process is
                    // still alive. This is how a running updater is detected without waiting for
                    // it.
                    if (MainWindowController.UpdaterProcess != null) {
                        MainWindowController.UpdaterProcess.exitValue();
                    }
                } catch (IllegalThreadStateException ex) {
                    System.out.println("Updater tool process is still running");
                    Utility.showMsg("Exit STM32CubePRG", GuiConstants.Updater_Window_Check_Opened);
                    // Consuming the event cancels the close, so the window stays open and nothing
                    // is saved until the updater has ended.
                    we.consume(); 
                    return;
                }

                // A fresh local set, so only the keys set below end up in the file. Keys stored by
                // earlier runs but not set here are dropped when the file is overwritten.
                Properties prop = new Properties();
                OutputStream output = null;
                // save a properties
                Programmer.getInstance().cancel();
                try {
                    // Windows stores the file under a vendor folder in the user's home; other
                    // systems use a hidden dot folder there. The Windows mkdirs result is ignored,
                    // so a failure surfaces as an IOException from newOutputStream.
                    if (SystemUtils.IS_OS_WINDOWS) {
                        new File(System.getProperty("user.home") + "/STMicroelectronics/STM32CubeProgrammer").mkdirs();
                        output = Files.newOutputStream(Paths.get(System.getProperty("user.home") + "/STMicroelectronics/STM32CubeProgrammer/config.properties"));
                    } else {
                        File dir = new File(System.getProperty("user.home") + "/.STM32CubeProgrammer");
                        // If the hidden folder neither exists nor can be created, output stays
                        // null. The properties are still built but store is skipped below, with no
                        // error.
                        if (dir.exists() || dir.mkdirs()) {
                            output = Files.newOutputStream(Paths.get(System.getProperty("user.home") + "/.STM32CubeProgrammer/config.properties"));
                        }
                    }

                    // set the properties value
                    // conf
                    prop.setProperty("interface", Integer.toString(ConfigController.lastInterface));
                    // edit
                    String iniAddresses = "";
                    // Each list below is flattened with the same pattern: a comma goes before
                    // every element except the first. The addresses [0x08000000, 0x20000000]
                    // become "0x08000000,0x20000000", and an empty list stores "".
                    for (int i = 0; i < EditionController.addresses.size(); i++) {
                        iniAddresses += ((iniAddresses.isEmpty()) ? "" : ",") + EditionController.addresses.get(i);
                    }
                    prop.setProperty("addresses", iniAddresses);
                    //dwnlod
                    String iniDownloadFile = "";
                    String iniWBDownloadFile = "";
                    // The programming window's file list and the wireless-stack file list are
                    // joined separately. The wireless-stack list is joined again further down for
                    // a second key.
                    for (int i = 0; i < ProgrammingWindowController.filesList.size(); i++) {
                        iniDownloadFile += ((iniDownloadFile.isEmpty()) ? "" : ",") + ProgrammingWindowController.filesList.get(i);
                    }
                    prop.setProperty("downloadFileList", iniDownloadFile);
                    for (int i = 0; i < WBWindowController.filesList.size(); i++) {
                        iniWBDownloadFile += ((iniWBDownloadFile.isEmpty()) ? "" : ",") + WBWindowController.filesList.get(i);
                    }
                    // Single-path keys are written only when a value exists. Properties rejects
                    // null values, so a null would otherwise throw NullPointerException and abort
                    // the save.
                    if (ProgrammingWindowController.filePath != null) {
                        prop.setProperty("lastDownloadFile", ProgrammingWindowController.filePath);
                    }
                    prop.setProperty("downloadFileWB", iniWBDownloadFile);
                    String iniLastWbStack = "";
                    // The wireless-stack list is null-checked only here. The loop above it already
                    // called size() on the same list, so it must be non-null by this point.
                    if (WBWindowController.filesList != null) {

                        for (int i = 0; i < WBWindowController.filesList.size(); i++) {
                            iniLastWbStack += ((iniLastWbStack.isEmpty()) ? "" : ",") + WBWindowController.filesList.get(i);
                        }
                        prop.setProperty("lastWbStack", iniLastWbStack);
                    }
                    // An empty start address is left out rather than stored as an empty string.
                    // The comparison is written with the literal first, so a null field does not
                    // throw; a null field still reaches setProperty, though.
                    if (!"".equals(WBWindowController.wbStartAddressField)) {
                        prop.setProperty("lastWbStackLoadAddress", WBWindowController.wbStartAddressField);
                    }
                    if (MainWindowController.lastOpenFileDir != null) {
                        prop.setProperty("readFileLastPath", MainWindowController.lastOpenFileDir.getAbsolutePath());
                    }
                    if (MainWindowController.lastOpenFileDirWB != null) {
                        prop.setProperty("readFileLastPathWB", MainWindowController.lastOpenFileDirWB.getAbsolutePath());
                    }
                    //security-OB Key Provisioning
                    String iniOBKeyFiles = "";
                    for (int i = 0; i < SecurityWindowController.OBKEYFilesList.size(); i++) {
                        iniOBKeyFiles += ((iniOBKeyFiles.isEmpty()) ? "" : ",") + SecurityWindowController.OBKEYFilesList.get(i);
                    }
                    prop.setProperty("OBKeyProvisioning", iniOBKeyFiles);
                    if (SecurityWindowController.filePathOBKey != null) {
                        prop.setProperty("lastOBKeyPath", SecurityWindowController.filePathOBKey);
                    }
                    //security-DA Key File
                    String iniDAKeyFiles = "";
                    for (int i = 0; i < SecurityWindowController.DAKEYFilesList.size(); i++) {
                        iniDAKeyFiles += ((iniDAKeyFiles.isEmpty()) ? "" : ",") + SecurityWindowController.DAKEYFilesList.get(i);
                    }
                    prop.setProperty("DAKeyFile", iniDAKeyFiles);
                    if (SecurityWindowController.filePathDAKey != null) {
                        prop.setProperty("lastDAKeyPath", SecurityWindowController.filePathDAKey);
                    }
                    // sec cert
                    String iniCertFiles = "";
                    for (int i = 0; i < SecurityWindowController.DACertFilesList.size(); i++) {
                        iniCertFiles += ((iniCertFiles.isEmpty()) ? "" : ",") + SecurityWindowController.DACertFilesList.get(i);
                    }
                    prop.setProperty("DACertFile", iniCertFiles);
                    if (SecurityWindowController.filePathDACert != null) {
                        prop.setProperty("lastDACertPath", SecurityWindowController.filePathDACert);
                    }
                    //sec pwd file
                    String iniPwdFiles = "";
                    for (int i = 0; i < SecurityWindowController.DAPwdFilesList.size(); i++) {
                        iniPwdFiles += ((iniPwdFiles.isEmpty()) ? "" : ",") + SecurityWindowController.DAPwdFilesList.get(i);
                    }
                    prop.setProperty("DAPwdFile", iniPwdFiles);
                    if (SecurityWindowController.filePathDAPwd != null) {
                        prop.setProperty("lastDAPwdPath", SecurityWindowController.filePathDAPwd);
                    }
                    // security SFI
                    String iniSFILicense = "";
                    String iniSFIFiles = "";
                    String iniRSSeFile = "";
                    String iniMcsvFile = "";
                    String iniEcsvFile = "";
                    // SFI license file
                    for (int i = 0; i < SecurityWindowController.sfiLicenseFilesList.size(); i++) {
                        iniSFILicense += ((iniSFILicense.isEmpty()) ? "" : ",") + SecurityWindowController.sfiLicenseFilesList.get(i);
                    }
                    prop.setProperty("SFILicense", iniSFILicense);
                    if (SecurityWindowController.filePathLicense != null) {
                        prop.setProperty("lastLicensePath", SecurityWindowController.filePathLicense);
                    }
                    // SFI files
                    for (int i = 0; i < SecurityWindowController.sfiFilesList.size(); i++) {
                        iniSFIFiles += ((iniSFIFiles.isEmpty()) ? "" : ",") + SecurityWindowController.sfiFilesList.get(i);
                    }
                    prop.setProperty("SFIFiles", iniSFIFiles);
                    if (SecurityWindowController.filePathSFI != null) {
                        prop.setProperty("lastSFIPath", SecurityWindowController.filePathSFI);
                    }
                    // SFI RSSe file
                    for (int i = 0; i < SecurityWindowController.RSSeFilesList.size(); i++) {
                        iniRSSeFile += ((iniRSSeFile.isEmpty()) ? "" : ",") + SecurityWindowController.RSSeFilesList.get(i);
                    }
                    prop.setProperty("RSSeFiles", iniRSSeFile);
                    if (SecurityWindowController.filePathRSSe != null) {
                        prop.setProperty("lastRSSePath", SecurityWindowController.filePathRSSe);
                    }
                    // SFI mcsv file
                    for (int i = 0; i < SecurityWindowController.mcsvFilesList.size(); i++) {
                        iniMcsvFile += ((iniMcsvFile.isEmpty()) ? "" : ",") + SecurityWindowController.mcsvFilesList.get(i);
                    }
                    prop.setProperty("mcsvFiles", iniMcsvFile);
                    if (SecurityWindowController.filePathMcsv != null) {
                        prop.setProperty("lastMcsvPath", SecurityWindowController.filePathMcsv);
                    }
                    // SFI ecsv file
                    for (int i = 0; i < SecurityWindowController.ecsvFilesList.size(); i++) {
                        iniEcsvFile += ((iniEcsvFile.isEmpty()) ? "" : ",") + SecurityWindowController.ecsvFilesList.get(i);
                    }
                    prop.setProperty("ecsvFiles", iniEcsvFile);
                    if (SecurityWindowController.filePathEcsv != null) {
                        prop.setProperty("lastEcsvPath", SecurityWindowController.filePathEcsv);
                    }
                    // SSP license file
                    String iniSSPLicense = "";
                    String iniSSPFiles = "";
                    String iniTFAFile = "";
                    for (int i = 0; i < SecurityWindowController.sspLicenseFilesList.size(); i++) {
                        iniSSPLicense += ((iniSSPLicense.isEmpty()) ? "" : ",") + SecurityWindowController.sspLicenseFilesList.get(i);
                    }

                    prop.setProperty("SSPLicense", iniSSPLicense);
                    // Written unconditionally, so currentLanguage must be non-null here or
                    // setProperty throws and the rest of the save is lost.
                    prop.setProperty("currentLanguage", LanguageWindowController.currentLanguage);
                    if (SecurityWindowController.sspFilePathLicense != null) {
                        prop.setProperty("sspLastLicensePath", SecurityWindowController.sspFilePathLicense);
                    }
                    // SSP files
                    for (int i = 0; i < SecurityWindowController.sspFilesList.size(); i++) {
                        iniSSPFiles += ((iniSSPFiles.isEmpty()) ? "" : ",") + SecurityWindowController.sspFilesList.get(i);
                    }
                    prop.setProperty("SSPFiles", iniSSPFiles);
                    if (SecurityWindowController.filePathSSP != null) {
                        prop.setProperty("lastSSPPath", SecurityWindowController.filePathSSP);
                    }
                    // TFA files
                    for (int i = 0; i < SecurityWindowController.tfaFilesList.size(); i++) {
                        iniTFAFile += ((iniTFAFile.isEmpty()) ? "" : ",") + SecurityWindowController.tfaFilesList.get(i);
                    }
                    prop.setProperty("TFAFiles", iniTFAFile);
                    if (SecurityWindowController.filePathTFA != null) {
                        prop.setProperty("lastTFAPath", SecurityWindowController.filePathTFA);
                    }
                    // Binary Operations
                    if (MainWindowController.lastBinOpenFileDir != null) {
                        // A stored directory is written with toString, unlike the other
                        // directories, which use getAbsolutePath. A relative path here is
                        // therefore kept as it is.
                        prop.setProperty("readBinDirLastPath", MainWindowController.lastBinOpenFileDir.toString());
                    }
                    if (MainWindowController.lastFile != null) {
                        prop.setProperty("readLastOpenFile", MainWindowController.lastFile);
                    }
                    if (!"".equals(ProgrammingWindowController.AddressField)) {
                        prop.setProperty("lastAddress", ProgrammingWindowController.AddressField);
                    }
                    // Last selected com port
                    if (ConfigController.lastCOM != null) {
                        prop.setProperty("lastCOM", ConfigController.lastCOM);
                    }
                    String sExtLoaders = "";
                    // Selected and imported external loaders are kept under separate keys, each
                    // comma-joined the same way as the file lists.
                    for (int iIdx = 0; iIdx < ExternalWindowController.selectedExtLoaders.size(); iIdx++) {
                        sExtLoaders += ((sExtLoaders.isEmpty()) ? "" : ",") + ExternalWindowController.selectedExtLoaders.get(iIdx);
                    }
                    prop.setProperty("SelectedExtLoaders", sExtLoaders);

                    String iExtLoaders = "";
                    for (int iIdx = 0; iIdx < ExternalWindowController.importedExtLoaders.size(); iIdx++) {
                        iExtLoaders += ((iExtLoaders.isEmpty()) ? "" : ",") + ExternalWindowController.importedExtLoaders.get(iIdx);
                    }
                    prop.setProperty("ImportedExtLoaders", iExtLoaders);

                    String iniImportedProject = "";
                    for (int i = 0; i < ImportExportSettingsController.importedProjects.size(); i++) {
                        iniImportedProject += ((iniImportedProject.isEmpty()) ? "" : ",") + ImportExportSettingsController.importedProjects.get(i);
                    }
                    prop.setProperty("ImportedProjects", iniImportedProject);
                    if (MainWindowController.lastDir != null) {
                        prop.setProperty("logLastPath", MainWindowController.lastDir.getAbsolutePath());
                    }
                    // save parameters for connection menu
                    // swd connection baudrate reset access port
                    prop.setProperty("connectionMode", Integer.toString(ConfigController.cMode));
                    prop.setProperty("resetMode", Integer.toString(ConfigController.rMode));
                    prop.setProperty("speed", Integer.toString(ConfigController.speedFlashing));
                    prop.setProperty("accessPort", Integer.toString(ConfigController.accPort));
                    prop.setProperty("baudrate", Integer.toString(ConfigController.bRate));
                    // save jlink parameters
                    prop.setProperty("connectionModeJLK", Integer.toString(ConfigController.cModejlk));
                    prop.setProperty("resetModeJlk", Integer.toString(ConfigController.rModejlk));
                    prop.setProperty("accessPortJlk", Integer.toString(ConfigController.accPortjlk));
                    // save value for verify skip reset ...
                    prop.setProperty("verify", Boolean.toString(ProgrammingWindowController.verifyCheck));
                    prop.setProperty("skip", Boolean.toString(ProgrammingWindowController.skipCheck));
                    prop.setProperty("reset", Boolean.toString(ProgrammingWindowController.resetCheck));
                    prop.setProperty("fullChipErase", Boolean.toString(ProgrammingWindowController.fullChipEraseCheck));
                    prop.setProperty("downloadOptions", Boolean.toString(ProgrammingWindowController.programmingOptionEnableCheck));
                    //save obenable state
                    prop.setProperty("obEnable", Boolean.toString(ProgrammingWindowController.obEnableCheck));
                    if (ProgrammingWindowController.obCommand != null) {
                        prop.setProperty("obCommands", ProgrammingWindowController.obCommand);
                    }
                    //save size configuration
                    prop.setProperty("ConfigSize", MainWindowController.configSize);
                    prop.setProperty("LogSize", MainWindowController.logSize);
                    //save loaders filter
                    if (MainWindowController.isExternalWindowCreated) {
                        if (ExternalWindowController.filterSearch != null) {
                            prop.setProperty("LoadersFilter", ExternalWindowController.filterSearch);
                        }
                    }
                    //save last selected device and peripheral for SVD
                    prop.setProperty("lastDeviceId", String.valueOf(SvdWindow.lastDeviceId));
                    prop.setProperty("lastSvdDevice", SvdWindow.lastSvdDevice);
                    prop.setProperty("lastSvdPeriph", String.valueOf(SvdWindow.lastSelectedPeriph));
                    // save swv parameters
                    prop.setProperty("SWVFreq", Double.toString(SWVWindowController.systemClock));
                    // The SWV port is skipped when empty. The log path is skipped while it still
                    // holds the value "default". equals is called on the field, so a null there
                    // throws.
                    if (!SWVWindowController.portValue.equals("")) {
                        prop.setProperty("SWVPort", SWVWindowController.portValue);
                    }
                    prop.setProperty("SWVActivateColor", Boolean.toString(SWVWindowController.activateColors));
                    if (SWVWindowController.lastDir != null) {
                        prop.setProperty("lastSWVDir", SWVWindowController.lastDir.getAbsolutePath());
                    }
                    if (!SWVWindowController.filePath.equals("default")) {
                        prop.setProperty("lastSWVLogPath", SWVWindowController.filePath);
                    }

                    //Save Otp settings:
                    if (!OtpWindowController.lastOtpDownloadPath.equals("")) {
                        prop.setProperty("lastOtpDownloadPath", OtpWindowController.lastOtpDownloadPath);
                    }
                    if (!OtpWindowController.lastOtpDownloadStartID.equals("")) {
                        prop.setProperty("lastOtpDownloadStartID", OtpWindowController.lastOtpDownloadStartID);
                    }
                    if (!OtpWindowController.lastOtpLockChecked.equals("")) {
                        prop.setProperty("lastOtpLockCheck", OtpWindowController.lastOtpLockChecked);
                    }
                    // write properties to the config file
                    if (output != null) {
                        prop.store(output, null);
                    }
                } catch (IOException io) {
                    System.out.println("Unable to save properties file");
                    io.printStackTrace();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                //send report with os name and release info
                if (!Utility.getProgrammerVersion(Utility.cubePrgPath()).contains("-RC") && Utility.getProgrammerVersion(Utility.cubePrgPath()).contains("-")) {
                    AnalyticsManager.sendGuiRequest("tool version", Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0], false);
                    AnalyticsManager.sendGuiRequest("ReleaseNumber", Utility.getProgrammerVersion(Utility.cubePrgPath()), false);
                } else {
                    AnalyticsManager.sendGuiRequest("tool version", Utility.getProgrammerVersion(Utility.cubePrgPath()), false);
                }
                // Marks this session as GUI mode. Every event sends false as the last argument
                // except the architecture event, the last one sent, which passes true.
                AnalyticsManager.sendGuiRequest("CubePRG_GI_PRGMode", "GUI", false);
                if (!Utility.getOs().isEmpty()) {
                    AnalyticsManager.sendGuiRequest("os", Utility.getOs(), false);
                }
                String sArch = Utility.getMachineArch();
                // The OS and architecture events are skipped when the utility returns empty
                // strings.
                if (!sArch.isEmpty()) {
                    AnalyticsManager.sendGuiRequest("CubePRG_GI_OSArchitecture", sArch, true);
                }
                try {
                    // Calls the base Application.stop, a no-op hook, directly, since System.exit
                    // below skips the normal JavaFX shutdown. A failure is rethrown unchecked.
                    Main.super.stop();
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
                // With the JLINK interface and wait-for-connection on, the probe is disconnected
                // explicitly before the process ends.
                if (ConfigController.isJLINKInterface && ConfigController.waitForConnection.getValue()) {
                    Programmer.getInstance().cubeProgrammer.disconnect();
                }
                // Ends the JVM at once, so nothing after this handler runs, including JavaFX's own
                // stop.
                System.exit(0);

            }
        });

        // Shown only after the scene and close handler are set up. On Windows the splash screen is
        // closed afterwards, and only if one was configured, since getSplashScreen returns null
        // otherwise.
        stage.show();
        if (SystemUtils.IS_OS_WINDOWS) {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }
        }
    }

    /**
     * Recognises only a first argument equal to DEBUG in any case, such as "debug" or "Debug". Any
     * other or extra arguments pass to launch unchanged.
     */
    public static void main(String[] args) {
        if (args.length != 0) {
            String argDBG = args[0];
            if (argDBG.equalsIgnoreCase("DEBUG")) {
                isDebug = true;
            }
        }

        // Clears the updater log before the toolkit starts, so it runs once per process before any
        // window exists.
        Utility.cleanupUpdaterGuiLog();

        // Starts the JavaFX runtime, which creates this class and calls start on the JavaFX
        // thread. It returns only when the platform exits.
        launch(args);
    }
}
