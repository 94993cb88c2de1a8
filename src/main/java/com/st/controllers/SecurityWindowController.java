/*
 * JavaFX controller for a window of security-feature tabs, wired to FXML through its @FXML fields.
 * initialize runs once after the FXML fields are injected. It installs listeners on tab selection,
 * on the shared connection flag and on the imported-file list, then prepares the device,
 * debug-authentication and X-CUBE package views. X-CUBE package information is read from disk, and
 * the change log is fetched asynchronously and drawn back on the JavaFX thread. Static fields hold
 * file paths and file lists that outlive any single controller instance. The small inner classes
 * are row models for the window's TableViews.
 */
package com.st.controllers;
import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.app.Main;
import com.st.controllers.SecurityWindow.RDPRegWithPwdController;
import com.st.controllers.SecurityWindow.XCubeConstants;
import com.st.controllers.SecurityWindow.XCubeLicenseDialog;
import com.st.controllers.SecurityWindow.XCubeUtility;
import com.st.controllers.Translation.LanguageUtility;
import com.st.ob.FastRomOptionBytes;
import com.st.updaterManager.Utility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import java.awt.Desktop;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.SystemUtils;

/**
 * Many fields are static, so their values are shared by every instance of this controller and
 * persist when the window's FXML is loaded again.
 */
public class SecurityWindowController implements Initializable {

    /**
     * Fast ROM widgets, set up through showHideFastROMTab during initialize.
     */
    @FXML
    public Tab FastRomOptionBytesTab;
    @FXML
    private ScrollPane FastROMScroll;
    @FXML
    private TabPane FastRomTabPane;
    @FXML
    private TabPane FeaturesTabs;

    @FXML
    private Tab FastRomTab;
//    parent hosting fast rom controller root
    Parent fastRom = null;
//    fastrom controller instance
    public static FastRomController fastRomController = null;
//    controls multi call of FAST ROM switch case
    public static boolean isFastROMTabOpen = false;
    
    @FXML
    private TextField PasswordRDP1First;
    @FXML
    private TextField PasswordRDP1Second;
    @FXML
    private TextField PasswordRDP1Third;
    @FXML
    private TextField PasswordRDP1Forth;
    /**
     * A static flag shared across instances, starting false.
     */
    public static boolean test = false;
    @FXML
    public static String PasswRDP1First = "";
    /**
     * The RDP1 and RDP2 password parts are static strings, so a value set from one controller
     * instance is visible to any later instance.
     */
    public static String PasswRDP1Second = "";
    public static String PasswRDP1Third = "";
    public static String PasswRDP1Forth = "";
    @FXML
    private Button LockRDP1;
    @FXML
    private Button UnlockRDP1;
    @FXML
    private TextField OEM1status;
    @FXML
    private TextField otpAddress;
    @FXML
    private Button DisablePswdRDP1;
    /**
     * Created with the controller instance, so it exists before FXML injection and initialize run.
     */
    final ToggleGroup group = new ToggleGroup();

    @FXML
    private TextField PasswordRDP2First;
    @FXML
    private TextField PasswordRDP2Second;
    @FXML
    private TextField PasswordRDP2Third;
    @FXML
    private TextField PasswordRDP2Forth;

    public static String PasswRDP2First = "";
    public static String PasswRDP2Second = "";
    public static String PasswRDP2Third = "";
    public static String PasswRDP2Forth = "";
    @FXML
    private Button LockRDP2;
    @FXML
    private Button UnlockRDP2;
    @FXML
    private TextField OEM2status;
    @FXML
    private Button DisablePswdRDP2;

    @FXML
    private TextField AuthID;
    @FXML
    public Tab RDPRegPswd;
    @FXML
    HBox CobraPicture;

    public static String Authh = "";

    @FXML
    public Tab SFI;

    @FXML
    private RadioButton sfiWithLicense;

    @FXML
    private RadioButton sfiWithHsm;

    private ToggleGroup togo;

    @FXML
    public Hyperlink TPCHypLink;
    @FXML
    public Hyperlink Eye;

    @FXML
    public Hyperlink releaseNoteLink;

    @FXML
    public Hyperlink mpuSspUtilReleaseNote;

    @FXML
    private Button browseSfiLicenseFile;

    @FXML
    private Button browseMcsvFile;

    @FXML
    private Button browseEcsvFile;

    @FXML
    private ComboBox<String> sfiLicenseFile;

    // RSSe X-CUBE import button
    @FXML
    public Button importRSSePBtn;

    // RSSe X-CUBE upgrade button
    @FXML
    public Button xCubeRSSeUpgradeBtn;

    // RSSe X-CUBE release version
    @FXML
    public Label RSSeVersion;

    // RSSe X-CUBE package selection status
    @FXML
    public Label RSSePkgStatus;

    @FXML
    public TextField rssePackage;

    @FXML
    private TextFlow xCubeLogContent;

    @FXML
    private TextFlow sspLogContent;

    @FXML
    private TitledPane mainChanges;

    @FXML
    private TitledPane sspMainChanges;

    /**
     * The selected SFI, MCSV and ECSV paths are static, and each has a static list beside it so
     * that earlier selections survive between window instances.
     */
    public static String filePathLicense;
    public static String filePathMcsv;
    public static String filePathEcsv;
    public static ArrayList<String> sfiLicenseFilesList = new ArrayList<String>();

    /**
     * Paths and history lists for the key, certificate, password and OTP selections are static as
     * well, for the same persistence reason.
     */
    public static String filePathOBKey;
    public static String filePathDAKey;
    public static String filePathDACert;
    public static String filePathDAPwd;
    public static String folderPathPWD;
    public static String folderPathOTP = "";
    public static ArrayList<String> OBKEYFilesList = new ArrayList<String>();
    public static ArrayList<String> DAKEYFilesList = new ArrayList<String>();
    public static ArrayList<String> DACertFilesList = new ArrayList<String>();
    public static ArrayList<String> DAPwdFilesList = new ArrayList<String>();
    public static ArrayList<String> PwdDirectoryList = new ArrayList<String>();
    public static ArrayList<String> otpDirectoryList = new ArrayList<String>();

    @FXML
    private CheckBox otpLockCheckbox;

    @FXML
    private ComboBox<String> OBKeyFile;

    @FXML
    private ComboBox<String> DAKeyFile;
    @FXML
    private ComboBox<String> DACertFile;
    @FXML
    private ComboBox<String> DAPwdFile;

    @FXML
    private ComboBox<String> HashPath;

    @FXML
    private ComboBox<String> otpPathCombobox;

    @FXML
    public HBox Pwd1Hbx;

    @FXML
    public HBox Pwd2Hbx;

    @FXML
    public HBox OEM1Hbx;

    @FXML
    public HBox OEM2Hbx;

    @FXML
    public HBox disPwdHBx1;

    @FXML
    public HBox disPwdHBx2;

    @FXML
    private PasswordField PasswordProv;

    @FXML
    private TextField disp;

    @FXML
    private Button BrowsePassword;

    @FXML
    private Button otpBrowseFolderButton;

    @FXML
    private Button otpStartProvisionningButton;
    @FXML
    private Button browseSfiFile;
    @FXML
    private Button browseRSSeFile;
    @FXML
    private Button browseobk;

    @FXML
    private ComboBox<String> selectSfiFile;
    public static String filePathSFI;
    public static ArrayList<String> sfiFilesList = new ArrayList<String>();

    // Use for X-CUBE-RSSe
    @FXML
    public ComboBox<String> selectRSSeFile;
    /**
     * The support object uses the imported RSSe file list as its event source. initialize
     * subscribes setSelectRSSeFile to it, so any property change fired on it refreshes the RSSe
     * file selection. Because it is static, every instance that runs initialize adds one more
     * subscriber.
     */
    public static List<File> selectedRSSeFile = new ArrayList<>();
    private static final ObservableList<File> importedRSSeFiles = FXCollections.observableArrayList();
    // event listener on imported RSSe file list content change
    private static final PropertyChangeSupport propRSSeFiles = new PropertyChangeSupport(importedRSSeFiles);
    private static boolean rsseImported = false;

    @FXML
    private ComboBox<String> selectMcsvFile;

    @FXML
    private ComboBox<String> selectEcsvFile;
    public static String filePathRSSe;
    public static ArrayList<String> RSSeFilesList = new ArrayList<String>();
    public static ArrayList<String> mcsvFilesList = new ArrayList<String>();
    public static ArrayList<String> ecsvFilesList = new ArrayList<String>();

    @FXML
    public HBox RSSE;
    @FXML
    public VBox SfiInputVBoX;
    @FXML
    public HBox MCSV_HBox;
    @FXML
    public HBox ECSV_HBox;

    @FXML
    private TextField externalLoader;

    public static String externaLoader = "";

    @FXML
    private Button certificate;

    @FXML
    private Text ProductId;

    @FXML
    private Spinner<Integer> hsmSlotID;

    @FXML
    private Button hsmGetInfo;

    @FXML
    private TableView<HsmModel> hsmInfo;

    @FXML
    private TableView<HsmModel> sspHsmInfo;

    @FXML
    private TableColumn hsmHeader;
    @FXML
    private TableColumn hsmInfos;

    /**
     * Backing list for rows of the hsmInfo table.
     */
    ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();

    @FXML
    private TableView<ParsedInfoModel> ParsedSFIInfo;

    /**
     * Backing list for the ParsedSFIInfo table, whose columns are Index, Type, Size and Address.
     */
    ObservableList<ParsedInfoModel> ParsedSFIData = FXCollections.observableArrayList();

    @FXML
    private TableColumn Index;
    @FXML
    private TableColumn Type;
    @FXML
    private TableColumn Size;
    @FXML
    private TableColumn Address;

    @FXML
    private Button startSfiProgramming;

    // STM32MPUSSP
    @FXML
    public Tab SSP;

    @FXML
    private Button browseSspLicenseFile;

    @FXML
    private ComboBox<String> sspLicenseFile;
    public static ArrayList<String> sspLicenseFilesList = new ArrayList<String>();

    // Use for STM32MPUSSP
    @FXML
    private Button browseSspFile;

    @FXML
    private ComboBox<String> selectSspFile;
    public static ArrayList<String> sspFilesList = new ArrayList<String>();
    public static String filePathSSP;

    @FXML
    private ComboBox<String> selectTfaFile;
    /**
     * This static SSP path is separate from the instance field tfaFile below, so updating one does
     * not update the other.
     */
    public static String filePathTFA;

    @FXML
    private Button browseTfaFile;
    public static ArrayList<String> tfaFilesList = new ArrayList<String>();

    @FXML
    private Button startSspProgramming;

    @FXML
    private RadioButton sspWithLicense;

    @FXML
    private RadioButton sspWithHsm;

    private ToggleGroup ssptogo;

    @FXML
    private Spinner<Integer> sspHsmSlotID;

    ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();

    @FXML
    private Text sspProductId;
    @FXML
    private Button mpuGetLicense;

    /** TFA file path. */
    public String tfaFile = "";

    @FXML
    public Hyperlink sspTPCHypLink;
    public static String sspFilePathLicense;

    @FXML
    private Text sspActualPhase;

    // STM32MPUSSP-Util X-CUBE import button
    @FXML
    public Button importMpuSspBtn;

    // STM32MPUSSP-Util X-CUBE upgrade button
    @FXML
    public Button mpuSSPUtilBtn;

    // STM32MPUSSP-Util X-CUBE release version
    @FXML
    public Label mpuSspUtilVersion;

    // STM32MPUSSP-Util X-CUBE package selection status
    @FXML
    public Label mpuSSpUtilStatus;

    @FXML
    public TextField mpuSspUtil;

    // KB
    @FXML
    private Button KB;

    // CB
    @FXML
    private Button CB;

    // BP
    @FXML
    private Button BP;

    // BS
    @FXML
    private Button BS;

    // BD
    @FXML
    private Button BD;

    // BC
    @FXML
    private Button BC;

    // V1 pane
    @FXML
    private VBox V1;

    // V2 pane
    @FXML
    private VBox V2;

    // V3 pane
    @FXML
    private VBox V3;

    // V4 pane
    @FXML
    private VBox V4;

    // Mustang pane
    @FXML
    private VBox Mustang;

    // Little pane
    @FXML
    private VBox Little;

    // BlueNRG pane
    @FXML
    private VBox BlueNRG;

    // H1 pane
    @FXML
    private HBox H1;

    // H2 pane
    @FXML
    private HBox H2;

    // H3 pane
    @FXML
    private HBox H3;

    // H4 pane
    @FXML
    private HBox H4;

    // s1 pane
    @FXML
    private HBox s1;

    // s2 pane
    @FXML
    private HBox s2;

    // s3 pane
    @FXML
    private HBox s3;
    // s3b pane
    @FXML
    private HBox s3b;

    // e3b pane
    @FXML
    private HBox e3b;

    // e1 pane
    @FXML
    private HBox e1;

    // e2 pane
    @FXML
    private HBox e2;

    // e3 pane
    @FXML
    private HBox e3;

    // Object key provisioning Tab.
    @FXML
    private Tab OBKeyProv;

    @FXML
    ScrollPane sp;

    @FXML
    public Label description;

    @FXML
    public Label desc;
    @FXML
    public Button DApwdbrowse;

    @FXML
    private TableView<parsed> obk;

    @FXML
    private TableView<permissions> check;

    @FXML
    private TableView<permissions> fake;

    @FXML
    private TableView<parsed> DiscoveryTab;

    @FXML
    private ComboBox deviceCbx;

    /**
     * Backing lists for the name/value tables and for the permission rows.
     */
    ObservableList<parsed> parsedData = FXCollections.observableArrayList();

    ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();

    ObservableList<permissions> permissionData = FXCollections.observableArrayList();

    @FXML
    public Tab DA;

    /**
     * The Programmer singleton. Its isMPU flag decides whether the RSSe widgets or the STM32MPUSSP
     * widgets are updated in the X-CUBE methods below.
     */
    private Programmer prog = Programmer.getInstance();
    private ConfigController configController = null;

    /**
     * Starts null and is dereferenced on every tab-selection change, so it must be assigned before
     * the user can switch tabs.
     */
    private MainWindowController mainController = null;

    private RDPRegWithPwdController rdpRegWithPwdController = new RDPRegWithPwdController();

    /**
     * A static connection flag shared by all instances. initialize reads its current value and
     * then listens for later changes.
     */
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

    /**
     * Set by initializeXCubeInformation from getXCubePackage. Its value decides which package path
     * and version are displayed.
     */
    private Path xCubePath = null;

    /**
     * get reference to settings controller
     * 
     * @param controller : settings controller
     */
    public void getInstance(ConfigController controller) {
        // Despite the name, this stores the given settings controller rather than returning
        // anything.
        configController = controller;
    }

    public TabPane getFeaturesTabs() {
        return FeaturesTabs;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // placeholder displayed when the table is empty
        ParsedSFIInfo.setPlaceholder(new Label(LanguageUtility.getTranslatedMessage("No content in table")));

        // event listener on features tab selection change
        FeaturesTabs.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
                // Tabs are matched by position, not by identity. Selecting the sixth tab (index 5)
                // hides the log panel and any other tab shows it, so reordering the tabs in FXML
                // changes this behaviour.
                if (newValue.intValue() == 5) {
                    mainController.hideLogPanel();
                } else {
                    mainController.displayLogPanel();
                }
                // Display X-CUBE release version on tab selection
                if (newValue.intValue() == 1 || newValue.intValue() == 4) {
                    checkXCubeVersion();
                }
            }
        });

        // The SSP tab starts disabled whatever the connection state is.
        SSP.setDisable(true);

        initDevice();
        showHideFastROMTab();
        initializeDebugAuth();
        initializeXCubeInformation();
        // The argument is true when no device is connected or the first deviceCbx entry is
        // selected. For example, connected with entry 2 selected gives false. Because it reads
        // deviceCbx, this call comes after initDevice.
        updateRDPRegTab(
                !isConnected.get() || (deviceCbx.getSelectionModel().getSelectedIndex() == 0));

        // The device can be chosen only while disconnected. The listener added next reacts to
        // later connection changes.
        deviceCbx.setDisable(isConnected.get());
        isConnected.addListener((observable, oldValue, newValue) -> onDeviceSelectionChanged(
                observable, oldValue, newValue));

        // event listener on select rsse file list content change
        propRSSeFiles.addPropertyChangeListener(evt -> setSelectRSSeFile());

        // Both change-log panes start hidden. Their expansion listeners handle what happens when
        // the user opens them.
        mainChanges.setVisible(false);
        mainChanges.expandedProperty()
                .addListener((observable, oldValue, newValue) -> onXCubeLogTabSelected(observable,
                        oldValue, newValue));

        sspMainChanges.setVisible(false);
        sspMainChanges.expandedProperty()
                .addListener((observable, oldValue, newValue) -> onSspLogTabSelected(observable,
                        oldValue, newValue));
    }

    /**
     * Display main changes downloaded from the X-CUBE server
     */
    private void displayXCubeMainChanges() {
        // Clear the previous log content
        if (!prog.isMPU) {
            xCubeLogContent.getChildren().clear();
        } else {
            sspLogContent.getChildren().clear();

        }

        // Add a paragraph break (line feed)
        sspLogContent.getChildren().add(new Text("\n"));
        xCubeLogContent.getChildren().add(new Text("\n"));

        // Asynchronously extract and display main changes
        String xCubeUrlServer = XCubeUtility.getXCubeUrlServer();
        // For a non-MPU device the URL is the server base followed by "X-CUBE-RSSE/changeLog.txt";
        // for an MPU device the folder is "STM32MPUSSP-UTIL/".
        xCubeUrlServer = xCubeUrlServer + (!prog.isMPU ? "X-CUBE-RSSE/" : "STM32MPUSSP-UTIL/") + "changeLog.txt";

        // The callback runs when the download completes, off the JavaFX Application Thread, so it
        // must not touch nodes directly.
        XCubeUtility.extractMainChangesAsync(xCubeUrlServer).thenAccept(changes -> {
            // Update UI on JavaFX Application Thread
            Platform.runLater(() -> {
                if (changes != null) {
                    // Display the extracted content
                    for (int i = 0; i < changes.length(); i++) {
                        char ch = changes.charAt(i);
                        if (prog.isMPU) {
                            sspLogContent.getChildren().add(new Text(String.valueOf(ch)));
                        } else {
                            xCubeLogContent.getChildren().add(new Text(String.valueOf(ch)));
                        }

                    }
                } else {
                    // A null result hides the change-log pane for the active family instead of
                    // showing an empty one.
                    if (prog.isMPU) {
                        sspMainChanges.setVisible(false);
                    } else {
                        mainChanges.setVisible(false);
                    }
                }
            });
        });
    }

    /**
     * Initialize X-CUBE information 
     */
    private void initializeXCubeInformation() {

        if ((FeaturesTabs.getSelectionModel().getSelectedIndex() == 1 || FeaturesTabs.getSelectionModel().getSelectedIndex() == 4)) {
            checkXCubeVersion();
        }
        //  Check existing XCube pack
        Optional<Path> path = getXCubePackage();
        // Optional.get throws NoSuchElementException when the Optional is empty, so
        // getXCubePackage must return a present path here.
        xCubePath = path.get();

        // release note link action
        mpuSspUtilReleaseNote.setOnAction(event -> openXCubeReleaseNoteFromA(event));
        releaseNoteLink.setOnAction(event -> openXCubeReleaseNoteFromB(event));
        // The release-note links are shown only when SystemUtils reports a Windows host, and their
        // actions are set just above.
        releaseNoteLink.setVisible(SystemUtils.IS_OS_WINDOWS);
        mpuSspUtilReleaseNote.setVisible(SystemUtils.IS_OS_WINDOWS);
        // An empty package directory resets the active family's version and status to "--", clears
        // the path field with a prompt, and disables its release-note link.
        if (XCubeUtility.isDirectoryEmpty(path.get())) {
            if (Programmer.getInstance().isMPU) {

                mpuSspUtilVersion.setText(LanguageUtility.getTranslatedMessage("Current version: --"));
                mpuSSpUtilStatus.setText(LanguageUtility.getTranslatedMessage("Current status: --"));
                mpuSspUtil.clear();
                mpuSspUtil.setPromptText(LanguageUtility.getTranslatedMessage("No STM32MPUSSP-UTIL package selected"));
                mpuSspUtilReleaseNote.setDisable(true);
            } else {
                RSSeVersion.setText(LanguageUtility.getTranslatedMessage("Current version: --"));
                RSSePkgStatus.setText(LanguageUtility.getTranslatedMessage("Current status: --"));
                rssePackage.clear();
                rssePackage.setPromptText(LanguageUtility.getTranslatedMessage("No X-CUBE-RSSe package selected"));
                releaseNoteLink.setDisable(true);
            }
        } else {
            if (!Programmer.getInstance().isMPU) {

                // The existence check means a stale path leaves the fields as they were rather
                // than showing a missing package.
                if (xCubePath != null) {
                    if (Files.exists(xCubePath)) {
                        // The displayed path appends a backslash-separated folder name, while the
                        // release-notes path below uses a forward slash.
                        rssePackage.setText(xCubePath + "\\RSSe");
                        // The version is read by a Programmer call from Release_Notes.html inside
                        // the package. The path is wrapped in a JNA WString, a wide-character
                        // string for native calls.
                        RSSeVersion.setText(
                                LanguageUtility.getTranslatedMessage("Current version :") + " "
                                        + prog.readPersoDataRsseVersion(
                                                new WString(xCubePath + "/Release_Notes.html")));
                        releaseNoteLink.setDisable(false);
                    }
                }

            } else {
                if (xCubePath != null) {
                    if (Files.exists(xCubePath)) {
                        // The MPU branch mirrors the RSSe one and uses the same release-notes
                        // reader, but writes to the STM32MPUSSP widgets.
                        mpuSspUtil.setText(xCubePath + "\\SSP");
                        mpuSspUtilVersion.setText(
                                LanguageUtility.getTranslatedMessage("Current version :") + " "
                                        + prog.readPersoDataRsseVersion(
                                                new WString(xCubePath + "/Release_Notes.html")));
                        mpuSspUtilReleaseNote.setDisable(false);
                    }
                }
            }
        }

    }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Methods">
    //----------------------------------------------------------------------------
  private void checkXCubeVersion() {
    // A one-element array so the asynchronous callbacks below can append to or replace the text,
    // which a plain local variable captured by a lambda would not allow.
    String[] upgradeStatus = {LanguageUtility.getTranslatedMessage("Package status: ")};
    String localXCubePath = "";
    // With no known package folder, an empty path is passed, so the utility compares against no
    // local package.
    if (xCubePath != null) {
      localXCubePath = xCubePath.toString();
    }

    // Until the result arrives, the upgrade button and change notes for the current mode are
    // hidden and the label shows only the bare prefix.
    if(prog.isMPU){
      sspMainChanges.setVisible(false);
      mpuSSPUtilBtn.setVisible(false);
      mpuSSpUtilStatus.setText(LanguageUtility.getTranslatedMessage("Package status:"));
    }else{
      mainChanges.setVisible(false);
      xCubeRSSeUpgradeBtn.setVisible(false);
      RSSePkgStatus.setText(LanguageUtility.getTranslatedMessage("Package status:"));
    }
    String configFile = XCubeUtility.getXCubeUrlServer()
            + "Config/xcubeConfig.json";
    CompletableFuture<Boolean> isNewVersionFuture =
            XCubeUtility.checkXCubeVersion(localXCubePath, configFile,!prog.isMPU);
    // The future may complete off the JavaFX thread, so every control update below is wrapped in
    // Platform.runLater.
    isNewVersionFuture.thenAccept(isNewVersion -> {
      // If the server could not be reached, the connection-failure text replaces the status and
      // the upgrade controls stay hidden.
      if(!XCubeUtility.isServerConnected){
        Platform.runLater(() -> {
          if(prog.isMPU){
            mpuSSpUtilStatus.setText(LanguageUtility.getTranslatedMessage("Server status: Connection failed !"));
          }else{
            RSSePkgStatus.setText(LanguageUtility.getTranslatedMessage("Server status: Connection failed !"));
          }
        });
        return;
      }
      Platform.runLater(() -> {
        // For example, with a newer server version the label reads "Package status: New version v"
        // followed by serverVersion and " available for download"; otherwise it ends in
        // "Up-to-date".
        upgradeStatus[0] += isNewVersion
                ? LanguageUtility.getTranslatedMessage("New version v")
                + XCubeUtility.serverVersion
                + LanguageUtility.getTranslatedMessage(" available for download")
                : LanguageUtility.getTranslatedMessage("Up-to-date");
        if(!prog.isMPU ) {
          RSSePkgStatus.setText(upgradeStatus[0]);
          // The button and the change notes appear only when a new version exists, so an
          // up-to-date install shows just the status text.
          xCubeRSSeUpgradeBtn.setVisible(isNewVersion);
          xCubeRSSeUpgradeBtn.setDisable(!isNewVersion);
          mainChanges.setVisible(isNewVersion);
        }else{
          mpuSSpUtilStatus.setText(upgradeStatus[0]);
          mpuSSPUtilBtn.setVisible(isNewVersion);
          mpuSSPUtilBtn.setDisable(!isNewVersion);
          sspMainChanges.setVisible(isNewVersion);
        }
      });
    }).exceptionally(ex -> {
      // Any failure in the check replaces the whole status with the error constant instead of
      // appending to the prefix, and hides the upgrade controls.
      upgradeStatus[0] = XCubeConstants.Info_PackageStatus_Error;
      Platform.runLater(() -> {
        if(!prog.isMPU) {
          RSSePkgStatus.setText(upgradeStatus[0]);
          xCubeRSSeUpgradeBtn.setVisible(false);
          mainChanges.setVisible(false);
        } else {
          mpuSSpUtilStatus.setText(upgradeStatus[0]);
          mpuSSPUtilBtn.setVisible(false);
          sspMainChanges.setVisible(false);
        }
      });
      return null;
    });
  }

  /**
   * this function selects in the comboBox device the one detected after the connection
   * with the board
   */
  public void initSelectedDevice(){
    if(configController != null && configController.isConnected){
      // Matching is a case-insensitive substring test of the board name against each item, in list
      // order. For example, a board named "STM32U575" contains "stm32u5" and selects STM32U5. Only
      // the first match is used, and the password fields are then refreshed for it.
      String boardName = Programmer.byteArrayToString(configController.b.name);
      for(Object item : deviceCbx.getItems()){
        if(boardName.toLowerCase().contains(item.toString().toLowerCase())){
          deviceCbx.setValue(item);
          updateRDPRegWithPassFields();
          break;
        }
      }
    }
  }

  /**
   * This function allows setting a custom list of files containing the RSSe files
   * data to be shown in the combo box
   * @param newFiles the new list of files to be set
   * 
   */
  public static void setImportedRSSeFiles(List<File> newFiles) {
    // The old contents are copied before clearing, so the change event carries the previous and
    // new lists; PropertyChangeSupport sends no event when the two are equal.
    List<File> oldFiles = new ArrayList<>(importedRSSeFiles);
    importedRSSeFiles.clear();
    importedRSSeFiles.addAll(newFiles);
    rsseImported = true;
    propRSSeFiles.firePropertyChange("importedRSSeFiles", oldFiles, newFiles);

  }

    /**
    * loads the imported files into the RSSe combo Box (or the TFA combo Box
    * for MPU devices), then clears the imported list
    */
   private void loadRSSeFiles() {
     // The boxes are cleared at once, but refilling runs later on the FX thread. A file goes to
     // selectRSSeFile in non-MPU mode and to selectTfaFile in MPU mode, and the first entry of
     // each non-empty box is selected.
     selectRSSeFile.getItems().clear();
     selectTfaFile.getItems().clear();
     Platform.runLater(() -> {
       for (File file : importedRSSeFiles) {
         if(!Programmer.getInstance().isMPU) {
          selectRSSeFile.getItems().add(file.getAbsolutePath());
         }else{
           selectTfaFile.getItems().add(file.getAbsolutePath());
         }
       }
       if(!selectRSSeFile.getItems().isEmpty()) {
         selectRSSeFile.getSelectionModel().selectFirst();
       }
       if(!selectTfaFile.getItems().isEmpty()) {
         selectTfaFile.getSelectionModel().selectFirst();
       }
       // Emptying the list and the flag means each import is shown only once; the next
       // setSelectRSSeFile falls back to getDataFiles.
       importedRSSeFiles.clear();
       rsseImported = false;
     });
  }

    /**
    * this function disables the password, OEM status and disable password
    * fields of the RDPReg tab when status is {@code true}, enables them otherwise
   * @param status true when no device is selected, false otherwise
    */
   private void updateRDPRegTab(boolean status){
     // A single flag drives all six rows, so they are always enabled or disabled together.
     Pwd1Hbx.setDisable(status);
     Pwd2Hbx.setDisable(status);
     OEM1Hbx.setDisable(status);
     OEM2Hbx.setDisable(status);
     disPwdHBx1.setDisable(status);
     disPwdHBx2.setDisable(status);

  }

  /**
    * this functions opens the release note file for X-CUBE-RSSe package
   * @param xcubePath the path of X-CUBE-RSSe package
   * */
  private void openReleaseNote(Path xcubePath){
        // A null path or a missing Release_Notes.html returns silently, with no log message.
        if(xcubePath == null){
          return;
        }
        String releaseNoteFile = xcubePath + "/Release_Notes.html";
        if(!Files.exists(Paths.get(releaseNoteFile))){
          return;
        }
        try {
            // Linux and macOS open the file through the main controller's hyperlink helper, other
            // systems through java.awt.Desktop; an IOException from either is logged as an error.
            if ( SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
                mainController.openHyperLinkLinux(releaseNoteFile);
            } else {
                Desktop.getDesktop().open(new File(releaseNoteFile));
            }
        } catch (IOException e) {
            mainController.addLogMessage(IProgrammer.MSGTYPE.Error, true,
                    "Unable to open the release note file");
        }
    }

  /**
   * This function looks for the newest xcube package directory
   * @return the path of the newest xcube package directory, or the path of the
   * package base folder if none is found
   */
    private Optional<Path> getXCubePackage(){
      // The Optional returned here is never empty: when no versioned subfolder is found, or the
      // search throws IOException, the base package folder itself is returned.
      String subFolder = prog.isMPU ? "STM32MPUSSP-UTIL/" : "X-CUBE-RSSe/";
      try {
        Optional<Path> newestDirectory =
                XCubeUtility.getNewestXCubeDirectory(
                        Utility.getProgrammerPath() + subFolder);
        if (newestDirectory.isPresent()) {
          String xCubePath = newestDirectory.get().toString();
          return Optional.of(Paths.get(xCubePath));
        }else {
          // The subfolder name is appended straight to the programmer path string, with no
          // separator added here.
          return Optional.of(Paths.get(Utility.getProgrammerPath() + subFolder));
        }
      } catch(IOException e){
        return Optional.of(Paths.get(Utility.getProgrammerPath() + subFolder));
      }
    }


    /**
     * this function loads RSSe files into comboBox or checks the device id
     * to load them
     */
    public void setSelectRSSeFile() {
        // Nothing happens without a config controller. Imported files take priority over files
        // looked up for the current device ID.
        if(configController != null) {
            if (rsseImported) {
                loadRSSeFiles();
            } else {
                String deviceID = configController.getDeviceID();
                getDataFiles(deviceID);
                if(prog.isMPU){
                  if(configController.isConnected) {
                    // When connected in MPU mode, browsing for a TFA file is allowed only if the
                    // device ID string is exactly "0x500" or "0x501"; when disconnected, it is
                    // always allowed.
                    browseTfaFile.setDisable(deviceID.compareTo("0x500") != 0
                            && deviceID.compareTo("0x501") != 0);
                  }else{
                    browseTfaFile.setDisable(false);
                  }
                }
            }
        }
    }

    private void initDevice() {
        // The tab starts disabled because the placeholder at index 0 is not a device; the action
        // handler re-evaluates it on every selection.
        updateRDPRegTab(true);
        deviceCbx.getItems().addAll("- Select Device -", "STM32U5",
                "STM32WBA", "STM32U3", "STM32U0");
        deviceCbx.setOnAction(event -> {
            updateRDPRegWithPassFields();
        });
    }

  /**
   * function who sets the textfield of the interface according to the devices
   */
    private void updateRDPRegWithPassFields() {
      // The disable buttons are made visible again on every call, so hiding them for STM32U3 does
      // not carry over to the next device chosen.
      DisablePswdRDP1.setVisible(true);
      DisablePswdRDP2.setVisible(true);
      String selectedItem = (String) deviceCbx.getSelectionModel()
              .getSelectedItem();
      // Only the placeholder at index 0 disables the tab; any real device enables it.
      updateRDPRegTab(deviceCbx.getSelectionModel().getSelectedIndex() == 0);
      // A device missing from mapDevicePwdWith keeps -1 and hits the default branch, which leaves
      // field visibility as it was.
      int iPwdNbr = -1;
      if(com.st.utility.Utility.mapDevicePwdWith.containsKey(selectedItem)){
        iPwdNbr = com.st.utility.Utility.mapDevicePwdWith.get(selectedItem);
      }
      switch (iPwdNbr) {
        // A width of 2 shows two fields per password and a width of 4 shows all four; any other
        // value changes nothing.
        case 2:
          PasswordRDP1Third.setVisible(false);
          PasswordRDP1Forth.setVisible(false);
          PasswordRDP2Third.setVisible(false);
          PasswordRDP2Forth.setVisible(false);
          break;
        case 4:
          PasswordRDP1Third.setVisible(true);
          PasswordRDP1Forth.setVisible(true);
          PasswordRDP2Third.setVisible(true);
          PasswordRDP2Forth.setVisible(true);
          //Hide the disable PSWD1 and PSWD2 buttons for U3
          if (selectedItem.compareToIgnoreCase("STM32U3") == 0) {
            DisablePswdRDP1.setVisible(false);
            DisablePswdRDP2.setVisible(false);
          }
          break;
        default:
          break;
      }
    }
    //</editor-fold>

  /**
   * This function displays FAST ROM tab when the fastrom file exists in the
   * bin folder of the associated Cube Programmer
   */
  private void showHideFastROMTab() {
    // The tab depends on a regular file named fastrom under the programmer's bin folder; a
    // directory of that name does not count.
    File fastROMFile = new File(Utility.cubePrgPath()+"/bin/fastrom");
    if (fastROMFile.exists() && fastROMFile.isFile()) {
      // The contains check keeps a second copy of the tab from being added; remove does nothing
      // when the tab is already absent.
      if (!FeaturesTabs.getTabs().contains(FastRomTab)) {
        FeaturesTabs.getTabs().add(FastRomTab);
      }
    } else {
      FeaturesTabs.getTabs().remove(FastRomTab);
    }
  }

  @FXML
  public void initializeFastROMInterface(){
    // The FXML is loaded at most once. If loading throws, fastRom stays null and the next call
    // tries again, while the tab's enabled state is still updated.
    if(fastRom == null){          
      try {
        FXMLLoader fastRomWindowLoader = new FXMLLoader(getClass()
         .getResource("/fxml/FastRomWindow.fxml"));
        // The main window's translation bundle is passed on only when present, so the FAST ROM
        // view uses the same language.
        if(mainController.getTranslationBundle() != null){
          fastRomWindowLoader.setResources(mainController.getTranslationBundle());
        }
        fastRom = fastRomWindowLoader.load();
        fastRomController = fastRomWindowLoader.getController();
        fastRomController.setMainController(mainController); 
        FastROMScroll.setContent(fastRom);               
      } catch (IOException e) {
        System.out.println("Unable to load FastRomWindow");
      }
    }
    // The FAST ROM tab is disabled in MPU mode, whether or not the view loaded.
    if(prog.isMPU){
      FastRomTab.setDisable(true);
    }else{
      FastRomTab.setDisable(false);
    }
  }

  public void openOptionBytesTab(FastRomOptionBytes optionBytes, boolean bOpenOBTab) {
    // The option-bytes tab is brought to the front only on request, but its content is replaced
    // with the new panel every time.
    if (bOpenOBTab) {
        SingleSelectionModel<Tab> selectionModel = FastRomTabPane.getSelectionModel();
        selectionModel.select(FastRomOptionBytesTab);
    }
    VBox vbox = new VBox();
    // A JavaFX node can have only one parent, so adding the panel to a fresh VBox detaches it from
    // wherever it was before.
    vbox.getChildren().add(optionBytes);
    FastRomOptionBytesTab.setContent(vbox);
  }

  public void editFastRomOptWindProperty() {
    // Does nothing until initializeFastROMInterface has created the FAST ROM controller.
    if(fastRomController != null) {
      fastRomController.setFastRomOptWindOpened(true);
    }
  }

  /**
   * This function controls the textfield to allow entering only hex values
   * and initializes the listener for each textfiel
   */
  public void initializeRDPRegwithPasssword() {
    // Each field gets a filter listener first, then its saved value, then a listener that copies
    // the text into the static string. Because that last listener is added after setText,
    // restoring the value cannot feed back into the saved string.
    PasswordRDP1First.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable,
                          String oldValue,
                          String newValue) {
        //Allow only hex
        if (!newValue.matches("[0-9a-fA-F]*")) {
          // Text containing a non-hex character is stripped of everything except hex digits and x;
          // for example, typing "12G4" leaves "124". The setText call triggers this listener again
          // with the cleaned text.
          PasswordRDP1First.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
        }
      }
    });
    PasswordRDP1First.setText(PasswRDP1First);
    PasswordRDP1First.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable,
                          String oldValue,
                          String newValue) {
        // Every accepted edit is stored at once, so the value survives when the window is rebuilt.
        PasswRDP1First = PasswordRDP1First.getText();
      }
    });
 
    PasswordRDP1Second.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable,
                          String oldValue,
                          String newValue) {
        //Allow only hex
        if (!newValue.matches("[0-9a-fA-F]*")) {
          PasswordRDP1Second.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
        }
      }
    });
    PasswordRDP1Second.setText(PasswRDP1Second);
    PasswordRDP1Second.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable,
                          String oldValue,
                          String newValue) {
        PasswRDP1Second = PasswordRDP1Second.getText();
      }
    });
 
    // The third and fourth fields are wired only while connected to a device whose ID is one of
    // these three values. Otherwise they are neither restored nor saved. This method dereferences
    // configController, so that controller must already be set.
    if (configController.isConnected && (configController.b.deviceId == 1161
            || configController.b.deviceId == 1113
            || configController.b.deviceId == 1108)) {
      PasswordRDP1Third.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue,
                            String newValue) {
          //Allow only hex
          if (!newValue.matches("[0-9a-fA-F]*")) {
            PasswordRDP1Third.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
          }
        }
      });
      // The saved value is restored after the filter is attached, so stored text passes through
      // the same hex cleanup.
      PasswordRDP1Third.setText(PasswRDP1Third);
      PasswordRDP1Third.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue,
                            String newValue) {
          PasswRDP1Third = PasswordRDP1Third.getText();
        }
      });

  
      PasswordRDP1Forth.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue,
                            String newValue) {
          //Allow only hex
          if (!newValue.matches("[0-9a-fA-F]*")) {
            PasswordRDP1Forth.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
          }
        }
      });
      PasswordRDP1Forth.setText(PasswRDP1Forth);
      PasswordRDP1Forth.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue,
                            String newValue) {
          PasswRDP1Forth = PasswordRDP1Forth.getText();
        }
      });
    }
    //=====================RDP2============================//
    PasswordRDP2First.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable,
                          String oldValue,
                          String newValue) {
        //Allow only hex
        if (!newValue.matches("[0-9a-fA-F]*")) {
          PasswordRDP2First.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
        }
      }
    });
    PasswordRDP2First.setText(PasswRDP2First);
    PasswordRDP2First.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable,
                          String oldValue,
                          String newValue) {
        PasswRDP2First = PasswordRDP2First.getText();
      }
    });
    PasswordRDP2Second.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable,
                          String oldValue,
                          String newValue) {
        //Allow only hex
        if (!newValue.matches("[0-9a-fA-F]*")) {
          PasswordRDP2Second.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
        }
      }
    });
    PasswordRDP2Second.setText(PasswRDP2Second);
    PasswordRDP2Second.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable,
                          String oldValue,
                          String newValue) {
        PasswRDP2Second = PasswordRDP2Second.getText();
      }
    });
    // Uses the same three device IDs as the RDP1 block, so both passwords always show the same
    // number of active fields.
    if (configController.isConnected && (configController.b.deviceId == 1161
            || configController.b.deviceId == 1113
            || configController.b.deviceId == 1108)) {
      PasswordRDP2Third.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue, String newValue) {
          //Allow only hex
          if (!newValue.matches("[0-9a-fA-F]*")) {
            PasswordRDP2Third.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
          }
        }
      });
      PasswordRDP2Third.setText(PasswRDP2Third);
      PasswordRDP2Third.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue,
                            String newValue) {
          PasswRDP2Third = PasswordRDP2Third.getText();
        }
      });
      PasswordRDP2Forth.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue,
                            String newValue) {
          //Allow only hex
          if (!newValue.matches("[0-9a-fA-F]*")) {
            PasswordRDP2Forth.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
          }
        }
      });
      PasswordRDP2Forth.setText(PasswRDP2Forth);
      PasswordRDP2Forth.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable,
                            String oldValue,
                            String newValue) {
          PasswRDP2Forth = PasswordRDP2Forth.getText();
        }
      });
    }
    // The authentication ID is restored from the static Authh; no listener in this method writes
    // it back.
    AuthID.setText(Authh);
    //setting OEM status
    if (configController.isConnected) {
      getOEMStatus();
    } else {
      OEM1status.setText("");
      OEM2status.setText("");
    }
  }

    /**
     * Sends the four RDP1 password fields, with the lock button, to the RDP controller.
     */
    @FXML
    private void lockRDP1(ActionEvent event) {
        if (rdpRegWithPwdController != null) {
            String pwdRDP1Third = PasswordRDP1Third.getText();
            String pwdRDP1Forth = PasswordRDP1Forth.getText();
            // When both extra fields are hidden, a fixed literal is sent in place of their text,
            // so the controller always gets four values.
            if (!PasswordRDP1Third.isVisible() && !PasswordRDP1Forth.isVisible()) {
                pwdRDP1Third = "0xBADFOOD";
                pwdRDP1Forth = "0xBADFOOD";
            }
            rdpRegWithPwdController.lockRDP1(LockRDP1, PasswordRDP1First.getText(), PasswordRDP1Second.getText(), pwdRDP1Third, pwdRDP1Forth);
        }
    }

    /**
     * Asks the RDP controller to disable the RDP1 password and clears the fields after a non-zero
     * result.
     */
    @FXML
    private void disablePasswordRDP1(ActionEvent event) {
        if (rdpRegWithPwdController != null) {
            int disablePasswordRDP1 = rdpRegWithPwdController.disablePasswordRDP1(DisablePswdRDP1);
            // Clearing needs a non-zero result and non-empty static first and second passwords;
            // for example, a result of 1 with PasswRDP1First empty leaves every field untouched.
            if (disablePasswordRDP1 != 0 && (!PasswRDP1First.isEmpty() && !PasswRDP1Second.isEmpty())) {
                PasswordRDP1First.setText("");
                PasswordRDP1Second.setText("");
                // Only these device ids also clear the third and fourth fields, and only when
                // their static copies are non-empty.
                if ((configController.b.deviceId == 1161) || (configController.b.deviceId == 1113) || (configController.b.deviceId == 1108)) {
                    if (!PasswRDP1Third.isEmpty() && !PasswRDP1Forth.isEmpty()) {
                        PasswordRDP1Third.setText("");
                        PasswordRDP1Forth.setText("");
                    }
                }
            }
        }
    }

    /**
     * Unlike lockRDP1, this passes the third and fourth field texts even when those fields are
     * hidden.
     */
    @FXML
    private void unlockRDP1(ActionEvent event) {
        if (rdpRegWithPwdController != null) {
            rdpRegWithPwdController.unlockRDP1(UnlockRDP1, PasswordRDP1First.getText(), PasswordRDP1Second.getText(), PasswordRDP1Third.getText(), PasswordRDP1Forth.getText());
        }
    }

    /**
     * The RDP controller's status array must have at least two entries: index 0 fills OEM1status
     * and index 1 fills OEM2status.
     */
    private void getOEMStatus() {
        if (rdpRegWithPwdController != null) {
            String[] oemStatus = rdpRegWithPwdController.getOEMStatus();
            OEM1status.setText(oemStatus[0]);
            OEM2status.setText(oemStatus[1]);
        }
    }

    @FXML
    private void lockRDP2(ActionEvent event) {
        if (rdpRegWithPwdController != null) {
            rdpRegWithPwdController.lockRDP2(LockRDP2, PasswordRDP2First.getText(), PasswordRDP2Second.getText(), PasswordRDP2Third.getText(),PasswordRDP2Forth.getText());
        }
    }

    /**
     * Unlock for RDP2 also passes how many passwords the selected device uses.
     */
    @FXML
    private void unlockRDP2(ActionEvent event) {
        String selectedItem = (String) deviceCbx.getSelectionModel().getSelectedItem();
        // Defaults to 2 when the selected device name has no entry in mapDevicePwdWith; for
        // example, an unmapped name sends 2, while a mapped name sends its stored count.
        int iPwdNbr = 2;
        if (com.st.utility.Utility.mapDevicePwdWith.containsKey(selectedItem)) {
            iPwdNbr = com.st.utility.Utility.mapDevicePwdWith.get(selectedItem);
        }
        if (rdpRegWithPwdController != null) {
            rdpRegWithPwdController.unlockRDP2(UnlockRDP2, PasswordRDP2First.getText(), PasswordRDP2Second.getText(), PasswordRDP2Third.getText(), PasswordRDP2Forth.getText(), iPwdNbr);
        }
    }

    /**
     * Works like disablePasswordRDP1 but on the RDP2 fields and static copies.
     */
    @FXML
    private void disablePasswordRDP2(ActionEvent event) {
        if (rdpRegWithPwdController != null) {
            int disablePasswordRDP2 = rdpRegWithPwdController.disablePasswordRDP2(DisablePswdRDP2);
            if (disablePasswordRDP2 != 0 && (!PasswRDP2First.isEmpty() && !PasswRDP2Second.isEmpty())) {
                PasswordRDP2First.setText("");
                PasswordRDP2Second.setText("");
                if ((configController.b.deviceId == 1161) || (configController.b.deviceId == 1113) || (configController.b.deviceId == 1108)) {
                    if (!PasswRDP2Third.isEmpty() && !PasswRDP2Forth.isEmpty()) {
                        PasswordRDP2Third.setText("");
                        PasswordRDP2Forth.setText("");
                    }
                }
            }
        }
    }

    /**
     * The RDP controller writes the refreshed ID into the AuthID field.
     */
    @FXML
    private void refreshAuthID(ActionEvent event) {
        if (rdpRegWithPwdController != null) {
            rdpRegWithPwdController.refreshAuthID(AuthID);
        }
    }

    /**
     * Prepares the SFI tab. It clears the HSM state, enables the tab only for supported connected
     * devices, shows or hides the MCSV and ECSV inputs, refills the file combo boxes from the
     * static history, sets up the HSM table and the package-creator link, and applies the chosen
     * external loader.
     */
    public void initializeSFIinterface() {

        clearHSM();
        togo = new ToggleGroup();
        sfiWithLicense.setToggleGroup(togo);
        sfiWithHsm.setToggleGroup(togo);
        // SFI tab stays disabled unless a supported device is connected
        SFI.setDisable(true);
        // When nothing is connected, the tab stays disabled and the MCSV and ECSV rows keep
        // whatever state they had before.
        if(configController.isConnected){
            // For any listed id, the tab is enabled and disableComponents adjusts the RSSe and
            // loader controls; any other id keeps the tab disabled.
            if( (configController.b.deviceId == 1104) ||
                    (configController.b.deviceId == 1152) ||
                    (configController.b.deviceId == 1155) ||
                    (configController.b.deviceId == 1045) ||
                    (configController.b.deviceId == 1122) ||
                    (configController.b.deviceId == 1138) ||
                    (configController.b.deviceId == 1170) ||
                    (configController.b.deviceId == 1154) ||
                    (configController.b.deviceId == 1153) ||
                    (configController.b.deviceId == 1175) ||
                    (configController.b.deviceId == 1120) ||
                    (configController.b.deviceId == 1129) ||
                    (configController.b.deviceId == 1128) ||
                    (configController.b.deviceId == 1145) ||
                    (configController.b.deviceId == 1127) ||
                    (configController.b.deviceId == 1109) ||
                    (configController.b.deviceId == 1142) ||
                    (configController.b.deviceId == 1156) ||
                    (configController.b.deviceId == 1157) ||
                    (configController.b.deviceId == 1144) ||
                    (configController.b.deviceId == 1108) ||
                    (configController.b.deviceId == 1200))
            {
                SFI.setDisable(false) ;
                disableComponents();
            }
            // Show the MCSV and ECSV file inputs only for this device
            if(configController.b.deviceId == 1156) {
                // The contains checks stop the same node from being added twice, which JavaFX
                // rejects, and make repeated calls harmless.
                if (!SfiInputVBoX.getChildren().contains(MCSV_HBox)) {
                    SfiInputVBoX.getChildren().add(MCSV_HBox);
                }
                if (!SfiInputVBoX.getChildren().contains(ECSV_HBox)) {
                    SfiInputVBoX.getChildren().add(ECSV_HBox);
                }
            } else {
                // Ensure MCSV and ECSV files are hidden for other devices
                if (SfiInputVBoX.getChildren().contains(MCSV_HBox)) {
                    SfiInputVBoX.getChildren().remove(MCSV_HBox);
                }
                if (SfiInputVBoX.getChildren().contains(ECSV_HBox)) {
                    SfiInputVBoX.getChildren().remove(ECSV_HBox);
                }
            }
        }
        //Restore previously used license files
        if(!sfiLicenseFilesList.isEmpty()) {
            // Appends the remembered paths and then selects the remembered license path if
            // present; otherwise it selects the last entry, so with three paths and no match index
            // 2 is chosen.
            for (int i = 0; i < sfiLicenseFilesList.size(); i++) {
                sfiLicenseFile.getItems().add(sfiLicenseFilesList.get(i));
            }
            if (sfiLicenseFile.getItems().contains(filePathLicense)) {
                sfiLicenseFile.getSelectionModel().select(filePathLicense);
            } else {
                sfiLicenseFile.getSelectionModel().select(sfiLicenseFile.getItems().size() - 1);
            }
        }
        // The listener copies the selection model's current item, not the typed text, into the
        // static path whenever the editor text changes.
        sfiLicenseFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                filePathLicense = sfiLicenseFile.getSelectionModel().getSelectedItem();
            }
        });

        // Same refill-and-select pattern for SFI files.
        if(!sfiFilesList.isEmpty()) {
            for (int i = 0; i < sfiFilesList.size(); i++) {
                selectSfiFile.getItems().add(sfiFilesList.get(i));
            }
            if (selectSfiFile.getItems().contains(filePathSFI)) {
                selectSfiFile.getSelectionModel().select(filePathSFI);
            } else {
                selectSfiFile.getSelectionModel().select(selectSfiFile.getItems().size() - 1);
            }
        }
        selectSfiFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                filePathSFI = selectSfiFile.getSelectionModel().getSelectedItem();
            }
        });

        // Same pattern for MCSV files; these only appear for device 1156.
        if(!mcsvFilesList.isEmpty()) {
            for (int i = 0; i < mcsvFilesList.size(); i++) {
                selectMcsvFile.getItems().add(mcsvFilesList.get(i));
            }
            if (selectMcsvFile.getItems().contains(filePathMcsv)) {
                selectMcsvFile.getSelectionModel().select(filePathMcsv);
            } else {
                selectMcsvFile.getSelectionModel().select(selectMcsvFile.getItems().size() - 1);
            }
        }
        selectMcsvFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                filePathMcsv = selectMcsvFile.getSelectionModel().getSelectedItem();
            }
        });

        // Same pattern for ECSV files.
        if(!ecsvFilesList.isEmpty()) {
            for (int i = 0; i < ecsvFilesList.size(); i++) {
                selectEcsvFile.getItems().add(ecsvFilesList.get(i));
            }
            if (selectEcsvFile.getItems().contains(filePathEcsv)) {
                selectEcsvFile.getSelectionModel().select(filePathEcsv);
            } else {
                selectEcsvFile.getSelectionModel().select(selectEcsvFile.getItems().size() - 1);
            }
        }
        selectEcsvFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                filePathEcsv = selectEcsvFile.getSelectionModel().getSelectedItem();
            }
        });

        //Initialize HSM Slot ID spinner
        hsmSlotID.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9));
        // Slot IDs range from 1 to 9 and start at 1.
        hsmSlotID.getValueFactory().setValue(1);

        // Five label rows with empty values; the labels go through the translation lookup.
        hsmData.addAll(new HsmModel(LanguageUtility.getTranslatedMessage("Firmware ID:"),""),
                new HsmModel(LanguageUtility.getTranslatedMessage("Max Counter:"),""),
                new HsmModel(LanguageUtility.getTranslatedMessage("HSM Status:"),""),
                new HsmModel(LanguageUtility.getTranslatedMessage("Version:"),""),
                new HsmModel(LanguageUtility.getTranslatedMessage("Type:"),""));
        hsmInfo.setItems(hsmData);
        // Hide the table header once the skin is available
        hsmInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() { @Override public void changed(ObservableValue<? extends Skin<?>> observable,Skin<?> oldValue, Skin<?> newValue) {
            // The header row node only exists once a skin is installed, so it is found by its type
            // selector inside the skin listener, then collapsed to zero height and hidden.
            Pane header = (Pane) hsmInfo.lookup("TableHeaderRow"); header.setMaxHeight(0); header.setMinHeight(0); header.setPrefHeight(0);header.setVisible(false); } });
        // Replaces the default model so clicks never highlight rows.
        hsmInfo.setSelectionModel(new TableNoSelection<>(hsmInfo));
        // A fixed row height makes the height binding exact.
        hsmInfo.setFixedCellSize(30);
        // The max height is 30 px per row plus 2, so the five rows give 30 × 5 + 2 = 152 px; the
        // binding updates when rows are added or removed.
        hsmInfo.maxHeightProperty().bind(hsmInfo.fixedCellSizeProperty().multiply(Bindings.size(hsmInfo.getItems())).add(2));
        hsmHeader.setStyle("-fx-font-size: 12;-fx-font-weight: bold; -fx-text-fill: #03234B");
        hsmInfos.setStyle(("-fx-font-size: 12 ;-fx-text-fill: #03234B;-fx-alignment: CENTER;"));

        //Open STM32 Trusted Package Creator
        String currentDirectory =  System.getProperty("user.dir");
        // The executable is looked up in the process working directory, given by user.dir.
        String PathTPC = currentDirectory.concat("/STM32TrustedPackageCreator.exe");
        final File TPC =  new File(PathTPC);
        MainWindowController OpenLink=new MainWindowController();

        TPCHypLink.setTooltip(new Tooltip(LanguageUtility.getTranslatedMessage("Open STM32 Trusted Package Creator")));
        // The click is delegated with the resolved file, its path and a fresh MainWindowController
        // instance.
        TPCHypLink.setOnAction(event -> launchTpc(TPC, OpenLink, PathTPC, event));



        int iIdx=0;
        //Initialize external Loader name
        for(iIdx=0;iIdx<ExternalWindowController.selectedExtLoaders.size();iIdx++) {
            // Each pass overwrites the field, so only the last entry remains; for example, loaders
            // [A, B] leave B.
            externaLoader = ExternalWindowController.selectedExtLoaders.get(iIdx);
        }
        // An empty selection clears the text field but does not reset the static externaLoader.
        if(ExternalWindowController.selectedExtLoaders.isEmpty()) {
            externalLoader.setText("");
        }
        else{
            externalLoader.setText(externaLoader);
            // The loader is pushed to the config controller only when neither isStlinkTarget nor
            // isJlinkTarget is true, a device is connected and the id is not 1157.
            if(!configController.isStlinkTarget() && !configController.isJlinkTarget() && configController.isConnected
                    && configController.b.deviceId != 1157 )
                configController.setExtLoaderOBL(externaLoader);
        }
    }

    /**
     * Adjusts the RSSe row and the external loader field for the connected device;
     * initializeSFIinterface calls it only for supported ids.
     */
    public void disableComponents()
    {

        if(configController.isConnected) {
            // RSSe stays enabled except for ids 1104, 1152 and 1155; for example, 1156 enables it
            // and 1152 disables it.
            if ((configController.b.deviceId != 1104) && (configController.b.deviceId != 1152) && (configController.b.deviceId != 1155)) {
                RSSE.setDisable(false);
            } else
                RSSE.setDisable(true);
        }else
            RSSE.setDisable(false);

        if(configController.isConnected) {
            // For 1104 the loader text is cleared and the field locked, so no loader name stays
            // shown for that device.
            if (configController.b.deviceId == 1104) {
                externalLoader.setText("");
                externalLoader.setDisable(true);
            } else
                externalLoader.setDisable(false);
        }else
            RSSE.setDisable(false);

    }

    /**
     * Opens a chooser filtered to .sfi and .sfix files, records the pick in the history and the
     * combo box, then always runs SFIParsedInfo.
     */
    @FXML
    private void browseSfiFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open File to program"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("SFI/SFIx files"), "*.sfi", "*.sfix"));
        // Starts in the last used folder only if it still exists on disk.
        if ((MainWindowController.lastOpenFileSFI != null) && (MainWindowController.lastOpenFileSFI.exists()))
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFI);
        // Returns null when the dialog is cancelled, which skips all history updates.
        File file = fileChooser.showOpenDialog(browseSfiFile.getScene().getWindow());
        if (file != null) {
            if (!selectSfiFile.getItems().contains(file.getAbsolutePath())) {
                // The history is capped at 11 entries: at 11, the oldest is removed before the
                // add, so the count returns to 11; at 10, the add simply makes 11.
                if (selectSfiFile.getItems().size() > 10) {
                    sfiFilesList.remove(0);
                    selectSfiFile.getItems().remove(0);
                }
                sfiFilesList.add(file.getAbsolutePath());
                selectSfiFile.getItems().add(file.getAbsolutePath());
            }
            // Remembers the folder for the next dialog, whether or not the path was already
            // listed.
            MainWindowController.lastOpenFileSFI = file.getParentFile();
            selectSfiFile.getSelectionModel().select(file.getAbsolutePath());
            filePathSFI = file.getAbsolutePath();
        }
        // Runs even when the dialog was cancelled, so parsing then uses whatever SFI path was
        // already set.
        SFIParsedInfo(actionEvent);
    }

    /**
     * Same chooser flow as browseSfiFile but for RSSe .bin files, with its own history and folder,
     * and no parsing step afterwards.
     */
    @FXML
    private void selectRSSeFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open File to program"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("RSSe files"), "*.bin"));
        if ((MainWindowController.lastOpenFileRSSe != null) && (MainWindowController.lastOpenFileRSSe.exists()))
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileRSSe);
        // Cancelling leaves the list, the selection and filePathRSSe unchanged.
        File file = fileChooser.showOpenDialog(browseRSSeFile.getScene().getWindow());
        if (file != null) {
            if (!selectRSSeFile.getItems().contains(file.getAbsolutePath())) {
                // Uses the same 11-entry cap, removing index 0 from the static list and from the
                // combo box together.
                if (selectRSSeFile.getItems().size() > 10) {
                    RSSeFilesList.remove(0);
                    selectRSSeFile.getItems().remove(0);
                }
                RSSeFilesList.add(file.getAbsolutePath());
                selectRSSeFile.getItems().add(file.getAbsolutePath());
            }
            MainWindowController.lastOpenFileRSSe = file.getParentFile();
            selectRSSeFile.getSelectionModel().select(file.getAbsolutePath());
            filePathRSSe = file.getAbsolutePath();
        }
    }
	
	/**
	 * Open a file chooser to search for license files
	 * Button -> Browse
	 */
	@FXML
    private void browseSfiLicenseFile(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open License File"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("License files"), "*.bin"));
		//Set the initial directory for fileChooser to the last used load/save directory
		if(MainWindowController.lastOpenFileSFIlicense!=null && MainWindowController.lastOpenFileSFIlicense.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFIlicense);
		}
		
		// The dialog returns null when cancelled, in which case nothing below changes.
		File file = fileChooser.showOpenDialog(browseSfiLicenseFile.getScene().getWindow());
		if (file != null) {
			// A path already in the list is only reselected, not added a second time.
			if (sfiLicenseFile.getItems().contains(file.getAbsolutePath()) == false) {
				// Caps the list: adding is allowed while it holds 10 or fewer items, so it grows
				// to 11. After that the oldest item at index 0 is dropped from both the combo box
				// and the static list before the new path is appended, keeping the count at 11.
				if (sfiLicenseFile.getItems().size()<=10) {
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());
				}
				else {
					sfiLicenseFilesList.remove(0);
					sfiLicenseFile.getItems().remove(0);
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());
				}
			}
			// Remembered so that the next license dialog opens in the same folder.
			MainWindowController.lastOpenFileSFIlicense=file.getParentFile();
			sfiLicenseFile.getSelectionModel().select(file.getAbsolutePath());
			filePathLicense = file.getAbsolutePath() ; 	
		}
	}
	
	/**
	 * Open a file chooser to search for mcsv files
	 * Button -> Browse
	 */
	@FXML
    private void browseMcsvFile(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Modules File"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Modules files"), "*.mcsv"));
		//Set the initial directory for fileChooser to the last used load/save directory
		if(MainWindowController.lastOpenFileMcsv!=null && MainWindowController.lastOpenFileMcsv.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileMcsv);
		}
		
		File file = fileChooser.showOpenDialog(browseMcsvFile.getScene().getWindow());
		if (file != null) {
			// Same de-duplication and 11-entry cap as the license list, applied to the module file
			// combo box and mcsvFilesList together.
			if (selectMcsvFile.getItems().contains(file.getAbsolutePath()) == false) {
				if (selectMcsvFile.getItems().size()<=10) {
					mcsvFilesList.add(file.getAbsolutePath());
					selectMcsvFile.getItems().add(file.getAbsolutePath());
				}
				else {
					mcsvFilesList.remove(0);
					selectMcsvFile.getItems().remove(0);
					mcsvFilesList.add(file.getAbsolutePath());
					selectMcsvFile.getItems().add(file.getAbsolutePath());
				}
			}
			MainWindowController.lastOpenFileMcsv=file.getParentFile();
			selectMcsvFile.getSelectionModel().select(file.getAbsolutePath());
			filePathMcsv = file.getAbsolutePath() ; 	
		}
	}
	
	@FXML
    private void SFIParsedInfo(ActionEvent actionEvent) {
   	// Parsing needs a selected SFI path; a missing or empty selection shows an error owned by the
   	// browse button's window and stops.
   	String sfiFile = selectSfiFile.getSelectionModel().getSelectedItem();
   	
   	if(sfiFile == null || sfiFile.isEmpty()) {
       Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Please select a proper sfi file"), ButtonType.OK);
       message.initOwner(browseSfiFile.getScene().getWindow());
       message.setHeaderText(null);
       
       message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
       
       message.showAndWait();	
       return;	
   	}	
   	// Paths are wrapped as wide strings for the programmer calls.
   	WString sfiFilepath = new WString(sfiFile);
   	
	// Progress is set to 0 and then -1 before the parse, and the parse itself runs on the calling
	// thread.
	mainController.setProgress(0);	
	mainController.setProgress(-1);
	
	// The parse result decides only the progress display: success gives 1 with 100%, failure gives
	// 2 with 0%. The segment list below is fetched in either case.
	boolean status = prog.SFIParsedInfo(sfiFilepath);
		
	if(status) {
		// The update is queued to the JavaFX application thread, so it runs after this handler
		// returns.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				mainController.setProgress(1);
				mainController.percent.setText("100%");
			};
		});
	}
	else {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
			Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Could not parse the file!"), ButtonType.OK);
		       message.initOwner(Main.parentStage);
		       message.showAndWait();
		       mainController.setProgress(2);
		       mainController.percent.setText("0%");
			};
		});
	}
	
    ParsedSFIData.clear();
    
   	// Segment information is requested again from the same path rather than taken from the parse
   	// result.
   	IProgrammer.sfiSegmentInformation[] segInfo = prog.getSfiSegmentInfo(sfiFilepath);
   	if (segInfo == null) {
   		return;
   	}
   
   	String[] TypeSegment = new String[segInfo.length];
   	
   	for(int i = 0 ; i < segInfo.length ; i++) {
   		// Each segment's type code is mapped to a display label; a code not listed in the switch
   		// is shown as the raw string.
   		String type = Programmer.byteArrayToString(segInfo[i].sfiType);
   		
   		switch (type) {

			case "F": 
				TypeSegment[i] = "Firmware";
				break;
			case "C": 
				// The embedded newline splits the label over two lines within the fixed-height
				// row.
				TypeSegment[i] = "Option \n Bytes" ;
    			break;    			
			case "P": 
				TypeSegment[i] = "Pause";
    			break;
    			    			
			case "R": 
				TypeSegment[i] = "Resume";
    			break;
    			
			case "K": 
				TypeSegment[i] = "Key";
    			break;
    			
			case "E": 
				TypeSegment[i] = "External \n Firmware";
    			break;
    			
			case "O": 
				TypeSegment[i] = "OBKey";
    			break;
    			
			case "M": 
				TypeSegment[i] = "Module SMI";
				break;
    			
    		default:
				TypeSegment[i] = type;

    			break;
    	}
    }
    
    for(int i = 0 ; i < segInfo.length ; i++) {		
    	// Index is 1-based, and the address is upper-case hex with no zero padding. For example,
    	// 0x8000000 becomes "0x8000000", and a negative int such as -1 becomes "0xFFFFFFFF"
    	// because toHexString treats it as unsigned.
    	ParsedInfoModel SFIParsedData = new ParsedInfoModel(i+1 , TypeSegment[i] , segInfo[i].sfiSize , "0x"+Integer.toHexString(segInfo[i].sfiAddress).toUpperCase());		
    	ParsedSFIData.addAll(SFIParsedData);
    	// Setting the same list on each pass leaves the table showing ParsedSFIData. The height
    	// bound below is 40 per row plus 20, so 3 segments give a maximum height of 140.
    	ParsedSFIInfo.setItems(ParsedSFIData);
   	}
    
  //remove the header of the table   	
    ParsedSFIInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() {  		
		@Override
		public void changed(ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue) {
			// The header row exists only once the skin is created, so it is looked up in the skin
			// listener; its heights are forced to zero and it is hidden.
			Pane header = (Pane) ParsedSFIInfo.lookup("TableHeaderRow");
		    header.setMaxHeight(0);  
		    header.setMinHeight(0);
		    header.setPrefHeight(0);
		    header.setVisible(false);
		}  		
	});
    
    // remove the selection models
    ParsedSFIInfo.setSelectionModel(new TableNoSelection<ParsedInfoModel>(ParsedSFIInfo));
    
  // keep the rows at a fixed, default, size
    ParsedSFIInfo.setFixedCellSize(40);
    
  // bind the height of the table to the number of items(rows) on the table
	ParsedSFIInfo.maxHeightProperty().bind(ParsedSFIInfo.fixedCellSizeProperty().multiply(Bindings.size(ParsedSFIInfo.getItems())).add(20)); //20 is the padding

	// Column styles are reapplied on every parse; only the Type column is bold.
	Index.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
	Type.setStyle("-fx-text-fill: #03234B;-fx-font-weight: bold; -fx-font-size: 12;-fx-alignment: CENTER;");
	Size.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
	Address.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
		
	}
	
	/**
	 * Program the selected SFI file through the programmer
	 * Button -> START
	 */
	@FXML
    private void programSfi(ActionEvent actionEvent) {
		// Everything here requires the connection flag on the config controller; otherwise the
		// final branch only shows an error.
		if (configController.isConnected == true ) {
			String sfiFile = selectSfiFile.getSelectionModel().getSelectedItem();
			if(sfiFile == null || sfiFile.isEmpty()) {
			       Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Please select a proper sfi file"), ButtonType.OK);
			       message.setHeaderText(null);
			       message.initOwner(startSfiProgramming.getScene().getWindow());
			  
			       message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			       
			       message.showAndWait();
			       	return;	
			       }	
				WString sfiFilepath = new WString(sfiFile);
				
				String licenseFile = sfiLicenseFile.getSelectionModel().getSelectedItem(); 
				
				// A license file is mandatory only while the license option is selected.
				if((licenseFile == null || licenseFile.isEmpty()) && sfiWithLicense.isSelected()) {
			    	    Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Please select a proper License file"), ButtonType.OK);
			            message.initOwner(browseSfiLicenseFile.getScene().getWindow());
			            message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			            
			            message.showAndWait();
			            return;	
					    }
				
				// Only a selected license path with the license option on is passed on. In every
				// other case, including HSM mode with a license still selected in the combo box,
				// the path stays null.
				WString licenseFilePath=null;
				
				if ( licenseFile!=null && sfiWithLicense.isSelected() )
					licenseFilePath = new WString(licenseFile);
				else if ( (licenseFile==null && !sfiWithLicense.isSelected()) || sfiWithHsm.isSelected() )
					licenseFilePath = null;
							
		    	WString rsseFilepath=null;
		    	
				// The RSSe file is required only while its combo box is enabled; when it is
				// disabled, null is passed.
				if(selectRSSeFile.isDisabled()==false) {
			    	if (selectRSSeFile.getValue() == null || selectRSSeFile.getValue().isEmpty() ) {
			    		Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Please select a proper RSSe file"), ButtonType.OK);
			    		message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			    		message.showAndWait();
		       			return;
			    	}
			    	rsseFilepath = new WString(selectRSSeFile.getValue());
				}

				WString mcsvFilepath=null;
				// Module and extension CSV paths are read only when their rows are currently
				// children of the input box. A missing selection passes null without an error.
				if(SfiInputVBoX.getChildren().contains(MCSV_HBox)) {
					String mcsvFile = selectMcsvFile.getSelectionModel().getSelectedItem();
		  			if(mcsvFile != null) {
		  				mcsvFilepath = new WString(mcsvFile);
		  			}
				}
				
				WString ecsvFilepath=null;
				if(SfiInputVBoX.getChildren().contains(ECSV_HBox)) {
					String ecsvFile = selectEcsvFile.getSelectionModel().getSelectedItem();
		  			if(ecsvFile != null) {
		  				ecsvFilepath = new WString(ecsvFile);
		  			}
				}
				
				// The slot is passed whatever the license or HSM choice; protocol is always 0.
				int hsmSlot = hsmSlotID.getValue();
				
				int protocol = 0;
				
	  		    
	  		  // Selected probe-port index; the version check below applies only to indexes 0 and
	  		  // 1.
	  		  int Interface = configController.stlinkPort.getSelectionModel().getSelectedIndex();
	  		  
				/*********** SFI on device 0x484 through ST-LINK: check the SFSP version ***********/
				if( (sfiFile.endsWith(".sfi") || sfiFile.endsWith(".SFI") ) &&
						configController.b.deviceId == 0x484 && 
						configController.isStlinkTarget() && 
						(Interface == 0 || Interface == 1) )
				{
					// For .sfi files on the device id tested here over the probe, a 4-byte word is
					// read from a fixed register. If it equals the specific value tested,
					// programming is refused with an error; any other value lets programming
					// continue.
					int sfspVersion = 0;
					int sfspVersionRegister = 0x0BF960CC;
					PointerByReference dataSFSP = new PointerByReference();
					
					prog.ReadMemory(sfspVersionRegister, dataSFSP, 4);
					sfspVersion = dataSFSP.getValue().getInt(0);
					
					if(sfspVersion == 0x00010100) {
						
						Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("[H5]: SFI is not yet supported via JTAG interface!\n Only Bootloader interfaces for current device configuration."), ButtonType.OK);
			            message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			            message.showAndWait();
						return;
					}
				}

				/*********** SFIX SUPPORT FOR U5 NOT ALLOWED ***********/
				else if((sfiFile.endsWith(".sfix")|| sfiFile.endsWith(".SFIX") )&&
						configController.b.deviceId == 0x455){
	
					// .sfix files are refused outright for the device id tested in this branch,
					// which is reached only when the first check did not match.
					Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("SFIx is not supported for STM32U535/STM32U545 products"), ButtonType.OK);
		            message.setHeaderText(null);
					message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		            message.showAndWait();
					return;
				}
	  
				// The connection monitor is stopped before the background task starts and
				// restarted in the task's succeeded handler.
				mainController.setProgress(0);	
			    configController.stopConnectionMonitor();
			    
		       	mainController.setProgress(-1);
		       	// Copies the chosen paths into local final variables so the anonymous Task can
		       	// capture them.
		       	WString finalRsseFilepath = rsseFilepath;
		       	WString finalLicenseFilePath = licenseFilePath ;
		       	WString finalMcsvFilepath = mcsvFilepath;
				WString finalEcsvFilepath = ecsvFilepath;
		    	
		    	// call() runs the blocking programming call on the worker thread. JavaFX invokes
		    	// succeeded() on the application thread, so it may update the UI directly.
		    	Task<Integer> sfiTask = new Task<Integer>() {
		            @Override
		            protected Integer call() throws Exception {
		            	int status = prog.programSfi(sfiFilepath, finalLicenseFilePath, finalRsseFilepath , hsmSlot, protocol, finalMcsvFilepath, finalEcsvFilepath);
		            	return status;	            
		            }
			            
		        @Override
			    protected void succeeded() {
		        	configController.startConnectionMonitor();
		        	// A non-zero status counts as failure and shows progress 2 with 0%; zero shows
		        	// progress 1 with 100%.
		        	if (getValue()!=0) {
		        		mainController.setProgress(2);
						mainController.percent.setText("0%");
		        	}else {
		        		mainController.setProgress(1);
    		            mainController.percent.setText("100%");
		        	}
		        }	
			    };

				// The usage event is sent before the worker thread starts.
				AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureProgramming_SFI_SFIx", "true", false);
				Thread sfiThread = new Thread(sfiTask, "Program SFI");
				// As a daemon thread, the worker does not keep the JVM alive if the application
				// exits during programming.
				sfiThread.setDaemon(true);
				sfiThread.start();
				return;	
				}
		else {
			Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("You should connect before trying SFI/SFIx operation"), ButtonType.OK);
    	    message.setHeaderText(null);
		    message.initOwner(startSfiProgramming.getScene().getWindow());
		    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	        message.showAndWait();
		}	
	}



	/**
	 * Must be called before any handler runs; it also passes the controller on to
	 * rdpRegWithPwdController.
	 */
	public void setConfigController(ConfigController controller) {
		configController  = controller;
		rdpRegWithPwdController.setConfigController(configController);

	}

	/**
	 * Must be called before any handler that reports progress; it also passes the controller on to
	 * rdpRegWithPwdController.
	 */
	public void setMainWindowController(MainWindowController mainController) {
		this.mainController  = mainController;
		rdpRegWithPwdController.setMainController(mainController);

	}

	@FXML
	private void getCertificate(ActionEvent actionEvent) {
		// A save dialog is used because the chosen file is the destination for the certificate
		// read from the chip.
		FileChooser fileChooser = new FileChooser();
		// Set extension filter
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Certificate files (*.bin)"), "*.bin");
		fileChooser.getExtensionFilters().add(extFilter);

		//Set the initial directory for fileChooser to the last used load/save directory
		if(MainWindowController.lastOpenFileDir!=null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}

		// Show save file dialog
		File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());


		// Cancelling the dialog returns before any progress change.
		if (file != null) {
		} else { 
			return;
		}

		mainController.setProgress(0);		
		mainController.setProgress(-1);
    	
    		// Read the chip certificate into the chosen file
    	int status = prog.getChipCertificate(new WString(file.getAbsolutePath()));
    	// Status 0 means success; any other value shows progress 2 with 0%. The read runs on the
    	// application thread, so the UI waits for it to finish.
    	if ( status == 0 ) {
	    	Platform.runLater(new Runnable() {
				@Override
				public void run() {
					mainController.setProgress(1);
					mainController.percent.setText("100%");
				};
			});
    	}
       	else
       	{
       		Platform.runLater(new Runnable() {
   				@Override
   				public void run() {
   		       mainController.setProgress(2);
   		       mainController.percent.setText("0%");
   				};});
       	}
    	// The directory is remembered whether or not the read succeeded.
    	MainWindowController.lastOpenFileDir = file.getParentFile();
    	
    	return;
	}

	/**
	 * method that get an HSM license from the device
	 * 
	 * @param actionEvent
	 */
	@FXML
	private void GetLicense(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(
				LanguageUtility.getTranslatedMessage("License files (*.bin)"), "*.bin");
		fileChooser.getExtensionFilters().add(extFilter);
		// The last folder is reused only while it still exists on disk; otherwise the chooser
		// opens at its default location.
		if (mainController.lastOpenFileDir != null && this.mainController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(mainController.lastOpenFileDir);
		}
		File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());
		// Cancelling the dialog returns before the progress bar is touched.
		if (file == null)
			return;
		mainController.setProgress(0.0);
		mainController.setProgress(-1.0);
		// The slot number comes from the spinner, and the target path goes to native code as a
		// wide string; a status of 0 is the only value handled as success.
		int status = prog.getHSMLicense(this.hsmSlotID.getValue(), new WString(file.getAbsolutePath()));
		if (status == 0) {
			Platform.runLater(new Runnable() {
				public void run() {
					mainController.setProgress(1.0);
					mainController.percent.setText("100%");
				}
			});
		} else {
			Platform.runLater(new Runnable() {
				public void run() {
					mainController.setProgress(2.0);
					mainController.percent.setText("0%");
				}
			});

		}
		// Updated on failure as well as success, so the next dialog opens in the same folder.
		mainController.lastOpenFileDir = file.getParentFile();
	}

	/**
	 * method that gets the device product id
	 * 
	 * @param actionEvent
	 */
	@FXML
	private void getProductID(ActionEvent actionEvent) {
		mainController.setProgress(0.0);
		mainController.setProgress(-1.0);
		// Both -1 and -5 are handled as failure codes; any other value is decoded.
		long getProductID = prog.getProductID();
		if (getProductID != -1 && getProductID != -5) {
			String converted = "";
			// Each pair of hex digits becomes one character, and the result is then reversed. For
			// example 0x3141 gives "3141", then '1' (0x31) and 'A' (0x41) give "1A", which
			// reverses to "A1". The lowest byte therefore ends up as the first character.
			String temp = Long.toHexString(getProductID);
			StringBuilder output = new StringBuilder();
			for (int i = 0; i < temp.length(); i += 2) {
				String str = temp.substring(i, i + 2);
				output.append((char) Integer.parseInt(str, 16));
			}
			StringBuilder sb = new StringBuilder(output);
			converted = String.valueOf(sb.reverse());
			this.ProductId.setText("" + converted);
			Platform.runLater(new Runnable() {
				public void run() {
					mainController.setProgress(1.0);
					mainController.percent.setText("100%");

				}

			});

		} else {
			// On failure the progress bar is updated directly rather than through
			// Platform.runLater.
			this.ProductId.setText("-");
			mainController.setProgress(2.0);
			mainController.percent.setText("0%");

		}
	}

	/**
	 * Clears both the backing list and the table's own items.
	 */
	private void clearSSP() {
		sspHsmData.clear();
		sspHsmInfo.getItems().clear();
	}

	/**
	 * The null checks let this run even before FXML injection has filled these fields.
	 */
	private void clearHSM() {
		if (hsmData != null)
			hsmData.clear();
		if (hsmInfo != null)
			hsmInfo.getItems().clear();
	}

	/**
	 * method that uses to get HSM info from the device
	 * 
	 * @param actionEvent
	 */
	@FXML
	private void refreshHSM(ActionEvent actionEvent) {
		// The table is cleared first, so any failure below leaves it empty. Each query uses the
		// spinner's current slot, and the first failure shows an alert and stops.
		clearHSM();
		String fwID = "";
		String maxCounter = "";
		String hsmState = "";
		String Version = "";
		String Type = "";
		fwID = prog.getHsmFirmwareID(hsmSlotID.getValue());
		// Failure signals differ by query: the firmware id fails as null, the counter as 0, and
		// state, version and type as an empty string.
		if (fwID == null) {
			Alert message = new Alert(Alert.AlertType.ERROR,
					LanguageUtility.getTranslatedMessage("Failed to get HSM info!"));
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		int Counter = prog.getHsmCounter(hsmSlotID.getValue());
		if (Counter == 0) {
			Alert message = new Alert(Alert.AlertType.ERROR,
					LanguageUtility.getTranslatedMessage("Failed to get Counter!"));
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		maxCounter = Integer.toString(Counter);
		String State = prog.getHsmState(hsmSlotID.getValue());
		if ("".equals(State)) {
			Alert message = new Alert(Alert.AlertType.ERROR,
					LanguageUtility.getTranslatedMessage("Failed to get State!"));
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		hsmState = State;
		String HSMVersion = prog.getHsmVersion(hsmSlotID.getValue());
		if ("".equals(HSMVersion)) {
			Alert message = new Alert(Alert.AlertType.ERROR,
					LanguageUtility.getTranslatedMessage("Failed to get HSM Version!"));
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		Version = HSMVersion;
		String HSMType = prog.getHsmType(hsmSlotID.getValue());
		if ("".equals(HSMType)) {
			Alert message = new Alert(Alert.AlertType.ERROR,
					LanguageUtility.getTranslatedMessage("Failed to get HSM Type!"));
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		Type = HSMType;
		// Rows are added only after all five queries succeed, always in the same order.
		hsmData.clear();
		hsmData.addAll(new HsmModel("Firmware ID:", fwID), new HsmModel("Max counter:", maxCounter),
				new HsmModel("HSM Status:", hsmState), new HsmModel("Version:", Version),
				new HsmModel("Type:", Type));
	}

	/**
	 * method that uses to Debug Authentication
	 */
	@FXML
	private void DebugAuth() {
		// These values stay in place when a combo box has no items; a non-empty box replaces its
		// default with its current selection.
		String pwd = "aaaaaaa";
		String key = "bbbbbbb";
		String certif = "cccccc";
		String per = "ddddd";
		if (DAPwdFile.getItems().size() != 0) {
			pwd = DAPwdFile.getSelectionModel().getSelectedItem();
		}
		if (DAKeyFile.getItems().size() != 0) {
			key = DAKeyFile.getSelectionModel().getSelectedItem();
		}
		if (DACertFile.getItems().size() != 0) {
			certif = DACertFile.getSelectionModel().getSelectedItem();
		}
		int i = 0;
		String str = "";
		// Builds one '0'/'1' character per row in row order. For example, selecting rows 0 and 3
		// gives "10010000".
		if (!permissionData.isEmpty()) {
			int count = 0;
			for (i = 0; i < 8; i++) {
				permissions p = permissionData.get(i);
				boolean b = p.select.isSelected();
				if (b) {
					str += "1";
					count = i;
				} else {
					str += "0";
				}
			}
			per = str;

		}
		// Each value is written at offset 0 of a Programmer-owned native buffer. Nothing is sent
		// to the device here; the values only wait in those buffers for the next reader.
		Pointer p1 = prog.getPwdPointer();
		p1.setString(0, pwd);
		Pointer p2 = prog.getKeyPointer();
		p2.setString(0, key);
		Pointer p3 = prog.getCertPointer();
		p3.setString(0, certif);
		Pointer p4 = prog.getPerPointer();
		p4.setString(0, per);
		Pointer p5 = prog.getDiscoveryPointer();
		p5.setInt(0, 11);
	}

	@FXML
	public void Discovery() throws InterruptedException {

		// Any result other than CANCEL continues, so dismissing the dialog another way also
		// proceeds.
		String warning = LanguageUtility.getTranslatedMessage("Please make sure that you have already connected "
				+ "H5 board with product state: \"provisioned\", \"closed\" or \"TZ closed\". \n"
				+ "Otherwise CubeProgrammer could crash !");
		warning += "\n" + LanguageUtility.getTranslatedMessage("To recover you can perform a \"Power off/on\" operation"
				+ " and try again.");
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, warning);
		alert.setHeaderText(null);
		alert.initOwner(LockRDP1.getScene().getWindow());
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.CANCEL)
			return;
		// Discovery is refused while configController reports a live connection.
		if (configController.isConnected) {
			Alert message = new Alert(Alert.AlertType.ERROR,
					LanguageUtility.getTranslatedMessage("please disconnect and retry to discover !"));
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();

		} else {

			mainController.progressBar.setStyle("-fx-accent: white");
			mainController.progressBar.setProgress(0);
			mainController.percent.setText("0%");
			BD.setDisable(true);
			// The counter starts at 1 and is shared with whichever button handler is installed
			// below.
			AtomicInteger c = new AtomicInteger();
			c.set(1);
			// Debug-auth setup runs before the worker thread starts.
			initializeDebugAuth();
			auth t = new auth();
			t.start();
			// busy-wait until the discovery thread finishes
			while (t.isAlive()) {
			}
			// These pointers are fetched only after the worker thread has finished, so po already
			// holds the discovery result.
			Pointer p1 = prog.getPwdPointer();
			Pointer p2 = prog.getKeyPointer();
			Pointer p3 = prog.getCertPointer();
			Pointer p4 = prog.getPerPointer();
			Pointer p5 = prog.getCountPointer();
			Pointer po = prog.getDiscoveryPointer();
			mainController.progressBar.setProgress(100);
			mainController.progressBar.setStyle("-fx-accent: #BACB16");
			mainController.percent.setText("100%");

			int counting = 0;

			// The value at po selects the layout. 1 shows e1, s3b, V3 and H3; 2 shows e1, s2, s3,
			// V1, H1, V2 and H2; any other value changes nothing and installs no handler.
			po.getInt(0);

			if (po.getInt(0) == 1) {
				e1.setManaged(true);
				e1.setVisible(true);
				s3b.setManaged(true);
				s3b.setVisible(true);

				// Both modes use the same eight rows, and their order must match the bit order
				// DebugAuth builds.
				permissionData.clear();
				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),
						new permissions("Non-Secure Intrusive Debug (Level2)"),
						new permissions("Non-Secure Intrusive Debug (Level3)"),
						new permissions("Secure Intrusive Debug (Level1)"),
						new permissions("Secure Intrusive Debug (Level2)"),
						new permissions("Secure Intrusive Debug (Level3)"), new permissions("Partial Regression"),
						new permissions("Full Regression"));
				check.setItems(permissionData);

				permissions p = permissionData.get(1);

				check.setFixedCellSize(40.0);

				check.setMinWidth(400);
				V1.setVisible(false);
				V1.setManaged(false);
				H1.setVisible(false);
				H1.setManaged(false);
				V2.setVisible(false);
				V2.setManaged(false);
				H2.setVisible(false);
				H2.setManaged(false);
				V3.setVisible(true);
				V3.setManaged(true);
				H3.setVisible(true);
				H3.setManaged(true);
				V4.setVisible(false);
				// In this mode V4 and H4 are hidden but still managed, so they keep their layout
				// space; mode 2 hides them without changing their managed flag.
				V4.setManaged(true);
				H4.setVisible(false);
				H4.setManaged(true);

			}
			if (po.getInt(0) == 2) {
				e1.setManaged(true);
				e1.setVisible(true);
				s2.setManaged(true);
				s2.setVisible(true);
				s3.setManaged(true);
				s3.setVisible(true);

				permissionData.clear();
				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),
						new permissions("Non-Secure Intrusive Debug (Level2)"),
						new permissions("Non-Secure Intrusive Debug (Level3)"),
						new permissions("Secure Intrusive Debug (Level1)"),
						new permissions("Secure Intrusive Debug (Level2)"),
						new permissions("Secure Intrusive Debug (Level3)"), new permissions("Partial Regression"),
						new permissions("Full Regression"));
				check.setItems(permissionData);

				permissions p = permissionData.get(1);

				check.setFixedCellSize(40.0);

				check.setMinWidth(400);
				V1.setVisible(true);
				V1.setManaged(true);
				H1.setVisible(true);
				H1.setManaged(true);
				V2.setVisible(true);
				V2.setManaged(true);
				H2.setVisible(true);
				H2.setManaged(true);
				V3.setVisible(false);
				V3.setManaged(false);
				H3.setVisible(false);
				H3.setManaged(false);
				V4.setVisible(false);
				H4.setVisible(false);
			}
			if (po.getInt(0) == 2)

			{
				// In mode 2, the BS button is given the counter, pointers p2 to p5 and the
				// discovery pointer.
				BS.setOnAction((ActionEvent event) -> discoverySetup(c, p2, p3, p4, p5, po, event));

			}
			if (po.getInt(0) == 1) {

				po.setInt(0, 1);

				// These holders start with the same defaults DebugAuth uses and are captured by
				// the BP handler. Because AtomicReference is mutable, the handler can change them
				// between clicks.
				AtomicReference<String> pwd = new AtomicReference<>();
				AtomicReference<String> key = new AtomicReference<>();
				AtomicReference<String> certif = new AtomicReference<>();
				AtomicReference<String> per = new AtomicReference<>();
				c.get();
				pwd.set("aaaaaaa");
				key.set("bbbbbbb");
				certif.set("cccccc");
				per.set("ddddd");
				BP.setOnAction((ActionEvent event) -> discoveryWithPasswords(c, pwd, key, certif, per, p1, p2, p3, p4,
						po, event));

			}

		}

	}

	@FXML
	void Lock() {
		// Sends fixed default strings with mode argument 3 and the serial currently selected in
		// configController.
		AtomicReference<String> pwd = new AtomicReference<>();
		AtomicReference<String> key = new AtomicReference<>();
		AtomicReference<String> certif = new AtomicReference<>();
		AtomicReference<String> per = new AtomicReference<>();
		pwd.set("aaaaaaa");
		key.set("bbbbbbb");
		certif.set("cccccc");
		per.set("ddddd");
		{

			WString a = new WString(pwd.get());
			WString b = new WString(key.get());
			WString c = new WString(certif.get());
			WString d = new WString(per.get());
			// Relies on configController being set and on selectedSerial holding the target's
			// serial.
			WString SN = new WString(configController.selectedSerial);
			prog.DebugAuth(a, b, c, d, 3, SN);

		}

	}

	@FXML
	void LockConfirm() {
		// The buttons are relabelled, and only OK leads to Lock; CANCEL or an empty result does
		// nothing.
		Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION,
				LanguageUtility.getTranslatedMessage("Do you want to close debug ?"));
		alert1.setHeaderText(null);
		alert1.initOwner(UnlockRDP1.getScene().getWindow());
		((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL))
				.setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
		((Button) alert1.getDialogPane().lookupButton(ButtonType.OK))
				.setText(LanguageUtility.getTranslatedMessage("Apply"));
		Optional<ButtonType> result1 = alert1.showAndWait();
		if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
		} else if (result1.isPresent() && result1.get() == ButtonType.OK) {
			Lock();
		}
	}

	@FXML
	void otpStartProvisionning() {
    // The whole body runs later on the FX thread, so the alerts, the button toggling and the
    // blocking Programmer call all happen there.
    Platform.runLater(() -> {
      long otp_start_address = 0L;
      try {
        // Long.decode accepts decimal, "0x" or "#" hex, and leading-zero octal. For example
        // "0x0800F000" gives 134279168 and "010" gives 8. Text it cannot parse shows an alert and
        // stops.
        otp_start_address = Long.decode(otpAddress.getText().trim()).longValue();
      } catch (Exception e) {
        Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Invalid address."));
        message.setHeaderText(null);
        message.initOwner(otpBrowseFolderButton.getScene().getWindow());
        message.showAndWait();
        return;
      } 
      // Rejects an empty path and any path that does not end in ".c", checked case-insensitively.
      if (folderPathOTP.isEmpty() || !folderPathOTP.toLowerCase().endsWith(".c")) {
        Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Invalid file path, only *.c is accepted."));
        message.setHeaderText(null);
        message.initOwner(otpBrowseFolderButton.getScene().getWindow());
        message.showAndWait();
        return;
      } 
      WString folderPathOTPWString = new WString(folderPathOTP);
      // The button is disabled only for the duration of the call and is re-enabled whatever the
      // call returns.
      otpStartProvisionningButton.setDisable(true);
      this.prog.OtpProvisionnigLock(folderPathOTPWString, otp_start_address, otpLockCheckbox.isSelected());
      otpStartProvisionningButton.setDisable(false);
    });
	}

	@FXML
	void passwordProv() {

		WString b = new WString(folderPathPWD);
		WString a;
		// The password comes from whichever field is currently managed, which Display keeps
		// consistent.
		if (PasswordProv.isManaged()) {
			a = new WString(PasswordProv.getText());
		} else {
			a = new WString(disp.getText());
		}

		// Length is counted in UTF-8 bytes, not characters. "pass" is 4 bytes and accepted, "ééé"
		// is 6 bytes and accepted, and "abc" is 3 bytes and rejected.
		ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(a.toString());
	    int capacity = byteBuffer.remaining();
	    System.out.println("Password Size in Bytes: "+byteBuffer.remaining());
	    
	    if (capacity>=4 && capacity<=16) {
	    	boolean status = this.prog.ProvisioningOTP(a, b);
	    	if(status) {
	    		// After successful provisioning, the lockbl option byte is written on every device
	    		// id except 0x486.
	    		if(this.configController.b.deviceId!=0x486) {
	    			this.prog.WriteOptionBytes("-ob lockbl=0x1");
	    		}
	    	}
	    	
	    }else{
	        Alert message = new Alert(Alert.AlertType.ERROR,
	    			LanguageUtility.getTranslatedMessage("Password Size must be between 4 and 16 Bytes"));
	        message.setHeaderText(null);
	        message.initOwner(LockRDP1.getScene().getWindow());
	        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	        message.showAndWait();
	    }
	    
	}
	// toggle between masked and plain password display
	@FXML
	void Display () {
		// The text is copied across before the swap, so both fields hold the same password. The
		// managed flag then marks the active field for passwordProv.
		if (PasswordProv.isManaged()) {
			disp.setText(PasswordProv.getText());
			PasswordProv.setVisible(false);
			PasswordProv.setManaged(false);
			disp.setVisible(true);
			disp.setManaged(true);
 
		} 
		else {
			PasswordProv.setText(disp.getText());
			PasswordProv.setVisible(true);
			PasswordProv.setManaged(true);
			disp.setVisible(false);
			disp.setManaged(false);
		 
		}
	}
	// Folder and file choosers
			@FXML
			void BrowseFolder () {
		        // Opens a directory picker over the window that holds BrowsePassword; a cancelled
		        // dialog returns null and nothing changes.
		        DirectoryChooser Chooser = new DirectoryChooser();
		        Chooser.setTitle(LanguageUtility.getTranslatedMessage("Open chosen directory"));
		        File file = Chooser.showDialog(BrowsePassword.getScene().getWindow());
		        if (file != null) {
		        	// A path already in the list is not added again, but it is still selected and
		        	// remembered below.
		        	if (!HashPath.getItems().contains(file.getAbsolutePath())) {
		        		// The size check runs before the add, so the list can grow to 11 entries.
		        		// After that, each new path evicts the oldest at index 0; for example,
		        		// choosing a 12th path removes the first one and appends the new one,
		        		// leaving 11.
		        		if (HashPath.getItems().size()<= 10) {
		        			PwdDirectoryList.add(file.getAbsolutePath());
		        			HashPath.getItems().add(file.getAbsolutePath());
		        			
		        		}else {
		        			PwdDirectoryList.remove(0);
		        			HashPath.getItems().remove(0);
		        			PwdDirectoryList.add(file.getAbsolutePath());
		        			HashPath.getItems().add(file.getAbsolutePath());
		        		}
		        		
		        	}
		        	// Stores the parent of the chosen folder, not the folder itself, on
		        	// MainWindowController for later dialogs.
		        	MainWindowController.lastOpenDirectoryPwd =  file.getParentFile();
		        	HashPath.getSelectionModel().select(file.getAbsolutePath());
	                folderPathPWD = file.getAbsolutePath();

		        }
		    }
			
			@FXML
			void otpBrowseFolder () {
				// Picks a single .c file rather than a folder, filtered by extension; the title
				// and the filter label are translated at call time.
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Choose") + " .c"+ LanguageUtility.getTranslatedMessage("File"));
				
	            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("C files"), "*.c"));
	            File file = fileChooser.showOpenDialog(otpBrowseFolderButton.getScene().getWindow());
	            if (file != null) {
		        	// Same rules as BrowseFolder: no duplicates, growth to 11 entries, then
		        	// oldest-first eviction from both the combo box and otpDirectoryList.
		        	if (!otpPathCombobox.getItems().contains(file.getAbsolutePath())) {
		        		if (otpPathCombobox.getItems().size()<= 10) {
		        			otpDirectoryList.add(file.getAbsolutePath());
		        			otpPathCombobox.getItems().add(file.getAbsolutePath());
		        		}else {
		        			otpDirectoryList.remove(0);
		        			otpPathCombobox.getItems().remove(0);
		        			otpDirectoryList.add(file.getAbsolutePath());
		        			otpPathCombobox.getItems().add(file.getAbsolutePath());
		        		}
		        	}
		        	// Unlike BrowseFolder, this sets no static path field; only the selection and
		        	// the parent directory are kept.
		        	MainWindowController.lastOpenDirectoryOTP =  file.getParentFile();
		        	otpPathCombobox.getSelectionModel().select(file.getAbsolutePath());
	            }
			}
			
			/**
			 * Exposes BP to callers; Disco rewrites its label and its action handler on each
			 * discovery.
			 */
			public Button getBP() {
				return this.BP;
			}
			

			
			@FXML
			public void Disco() throws InterruptedException {
				// Discovery is refused while configController reports a connection; the user has
				// to disconnect first.
				if(configController.isConnected) {
					Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("please disconnect and retry to discover !"));
					message.setHeaderText(null);
					message.initOwner(LockRDP1.getScene().getWindow());
					message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					message.showAndWait();
				}else {
					// Starts at 1 and is held in an AtomicInteger, so the button handlers created
					// below can capture it while its value stays changeable.
					AtomicInteger retry = new AtomicInteger();
					retry.set(1);
					// Called before the combo boxes are refilled, and again on each error path
					// below.
					initializeDebugAuth();
					// Copies the static list into the combo box without duplicates, then restores
					// the remembered path, falling back to the last item when that path is null or
					// missing.
					if (!DAKEYFilesList.isEmpty()) {
		                for (int i = 0; i<DAKEYFilesList.size();i++) {
		                	if (!DAKeyFile.getItems().contains(DAKEYFilesList.get(i))) {
		                		DAKeyFile.getItems().add(DAKEYFilesList.get(i));
		                	}
		                }
		                if (DAKeyFile.getItems().contains(filePathDAKey)) {
		                	DAKeyFile.getSelectionModel().select(filePathDAKey);
		                }else {
		                	DAKeyFile.getSelectionModel().select(DAKeyFile.getItems().size()-1);
		                }
	            	}
					// Every Disco call adds one more listener. Each listener copies the currently
					// selected item, not the typed text, into filePathDAKey, so the stored value
					// can be null.
					DAKeyFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
				        @Override
				        public void changed(final ObservableValue<? extends String> observable,
				                final String oldValue, final String newValue) {
				        	filePathDAKey = DAKeyFile.getSelectionModel().getSelectedItem();
				        }
				    });
					
					// Same refill-and-restore steps as for the key list.
					if (!DACertFilesList.isEmpty()) {
		                for (int i = 0; i<DACertFilesList.size();i++) {
		                	if (!DACertFile.getItems().contains(DACertFilesList.get(i))) {
		                		DACertFile.getItems().add(DACertFilesList.get(i));
		                	}
		                }
		                if (DACertFile.getItems().contains(filePathDACert)) {
		                	DACertFile.getSelectionModel().select(filePathDACert);
		                }else {
		                	DACertFile.getSelectionModel().select(DACertFile.getItems().size()-1);
		                }
		            	
					
	            	}
					DACertFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
				        @Override
				        public void changed(final ObservableValue<? extends String> observable,
				                final String oldValue, final String newValue) {
				        	filePathDACert = DACertFile.getSelectionModel().getSelectedItem();
				        }
				    });
	                
	                // Same refill-and-restore steps for the password files.
	                if (!DAPwdFilesList.isEmpty()) {
	                	for (int i = 0; i<DAPwdFilesList.size();i++) {
		                	if (!DAPwdFile.getItems().contains(DAPwdFilesList.get(i))) {
		                		DAPwdFile.getItems().add(DAPwdFilesList.get(i));
		                	}
		                }
		                if (DAPwdFile.getItems().contains(filePathDAPwd)) {
		                	DAPwdFile.getSelectionModel().select(filePathDAPwd);
		                }else {
		                	DAPwdFile.getSelectionModel().select(DAPwdFile.getItems().size()-1);
		                }
	            	}
					DAPwdFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
				        @Override
				        public void changed(final ObservableValue<? extends String> observable,
				                final String oldValue, final String newValue) {
				        	filePathDAPwd = DAPwdFile.getSelectionModel().getSelectedItem();
				        }
				    });
					
					
					// These four fixed strings are wrapped as wide strings for the native call;
					// the atomic holders themselves are also handed to the button handlers.
					AtomicReference<String> pwd = new 	AtomicReference<String>("aaaaaaa");
					AtomicReference<String> key = new	AtomicReference<String>("bbbbbbb");
					AtomicReference<String> certif = new	AtomicReference<String>("cccccc");
					AtomicReference<String> per = new	AtomicReference<String>("ddddd");
					WString pwdString = new WString(pwd.get());
					WString keyString = new WString(key.get());
					WString certString = new WString(certif.get());
					WString permString = new WString(per.get());
					// refresh runs right before selectedSerial is read. A null serial shows an
					// error and skips everything else, because the rest of the method sits in the
					// else branch.
					configController.refresh();
					if(configController.selectedSerial == null) {
						Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Failed to communicate with target !"));
						message.setHeaderText(null);
						message.initOwner(LockRDP1.getScene().getWindow());
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
						message.showAndWait();
						initializeDebugAuth();
					}else {
						WString SN = new WString(configController.selectedSerial);
						// The mode argument 2 is passed unchanged. Results are not returned by
						// this call; they are read back afterwards through the pointer getters on
						// prog.
						prog.DebugAuth(pwdString, keyString, certString, permString, 2,SN);
						
						Pointer Permissions =prog.getPermission();
						Pointer PNumber =prog.getPermissionsNumber();
						if(Permissions==null)
							System.out.print("\n No permissions received ! \n ");
						// getStringArray reads consecutive native string pointers until it meets a
						// NULL entry, while PNumber supplies the count used to index the result,
						// so the two have to agree.
						String[] PermissionArray= Permissions.getStringArray(0);
	
	
						for (int index = 0; index<PNumber.getInt(0);index++ ) {
							System.out.print("\n"+ PermissionArray[index] +"\n");
						}
									
					     
					    Pointer PDevice = prog.getDevicePointer();
					    Pointer Pcycle = prog.getcyclePointer();
					    Pointer Pcrypto = prog.getCryptoPointer();
					    Pointer PSoc = prog.getSoc1();
					   
					    int device = PDevice.getInt(0);
					    
				        // With a device value of 0 the table shows dashes for every field; the
				        // check further down then shows an error and returns.
				        if (device == 0) {
				        	discoveryParams.clear();
				            discoveryParams.addAll(
								 	new parsed("Locking Mechanism","--"),
								 	new parsed("Soc ID","--"),
					    	    	new parsed("Life Cycle","--"),
								 	new parsed("Device ID", "--"));
					    	 DiscoveryTab.setItems(discoveryParams);
					    	 DiscoveryTab.setSelectionModel(new TableNoSelection<>(DiscoveryTab));

					    	 DiscoveryTab.setFixedCellSize(45);
				        }
				        // Only the exact device value 1158 gives BP the first label; every other
				        // value, including 0, gets the second.
				        if (device ==1158 ) {
				        	BP.setText(LanguageUtility.getTranslatedMessage("Open Debug"));
				        }else {
				        	BP.setText(LanguageUtility.getTranslatedMessage("Full Regression"));
				        }
				        
				        int Soc1 = PSoc.getInt(0);
					         
					    // Each SoC word is shown as eight upper-case hex digits. toHexString drops
					    // leading zeros, so the switch pads with 8 minus the length; for example,
					    // 0x1A3 gives "1a3" (length 3), padded with "00000" to 0x000001A3.
					    // Negative values already have eight digits and fall to the default, which
					    // adds no padding.
					    String val = Integer.toHexString(Soc1);
					    String rep="";
					    int hexLength=val.length();
					     switch(hexLength){
						    case 1 :
						    	rep = "0000000";
						    	break;
						    case 2 :
						        rep = "000000";
						        break;
						    case 3 :
						    	rep = "00000";
						    	break;
						    case 4 :
						        rep = "0000";
						        break;
						    case 5 :
						    	rep = "000";
						    	break;
						    case 6 :
						        rep = "00";
						        break;
						    case 7 :
						    	rep = "0";
						    	break;
						    default: 
						       rep = "";
					     }
				         
					     // S1 to S3 end with a space and S4 does not, so the joined Soc ID reads
					     // as four space-separated words.
					     String S1 = "0x"+rep+Integer.toHexString(Soc1).toUpperCase()+" ";
				         // PSoc is reused for each remaining word, and the same padding switch
				         // runs for Soc2, Soc3 and Soc4.
				         PSoc = prog.getSoc2();
				         int Soc2 = PSoc.getInt(0);
				         val = Integer.toHexString(Soc2);
					     rep="";
					     hexLength=val.length();
					     switch(hexLength){
						    case 1 :
						    	rep = "0000000";
						    	break;
						    case 2 :
						        rep = "000000";
						        break;
						    case 3 :
						    	rep = "00000";
						    	break;
						    case 4 :
						        rep = "0000";
						        break;
						    case 5 :
						    	rep = "000";
						    	break;
						    case 6 :
						        rep = "00";
						        break;
						    case 7 :
						    	rep = "0";
						    	break;
						    default: 
						       rep = "";
					     }
				         String S2 = "0x"+rep+Integer.toHexString(Soc2).toUpperCase()+" ";

				         PSoc = prog.getSoc3();
				         int Soc3 = PSoc.getInt(0);
				         val = Integer.toHexString(Soc3);
					     rep="";
					     hexLength=val.length();
					     switch(hexLength){
						    case 1 :
						    	rep = "0000000";
						    	break;
						    case 2 :
						        rep = "000000";
						        break;
						    case 3 :
						    	rep = "00000";
						    	break;
						    case 4 :
						        rep = "0000";
						        break;
						    case 5 :
						    	rep = "000";
						    	break;
						    case 6 :
						        rep = "00";
						        break;
						    case 7 :
						    	rep = "0";
						    	break;
						    default: 
						       rep = "";
					     }
				         String S3 = "0x"+rep+Integer.toHexString(Soc3).toUpperCase()+" ";
				        
				         PSoc = prog.getSoc4();
				         int Soc4 = PSoc.getInt(0);
				         val = Integer.toHexString(Soc4);
					     rep="";
					     hexLength=val.length();
					     switch(hexLength){
						    case 1 :
						    	rep = "0000000";
						    	break;
						    case 2 :
						        rep = "000000";
						        break;
						    case 3 :
						    	rep = "00000";
						    	break;
						    case 4 :
						        rep = "0000";
						        break;
						    case 5 :
						    	rep = "000";
						    	break;
						    case 6 :
						        rep = "00";
						        break;
						    case 7 :
						    	rep = "0";
						    	break;
						    default: 
						       rep = "";
					     }
				         String S4 = "0x"+rep+Integer.toHexString(Soc4).toUpperCase();
				         if (S4.length()==1) {
				        	 rep = "0000000";
				         }
					    // This branch returns, so no code below runs unless there is a cycle
					    // pointer and a nonzero device value.
					    if(Pcycle==null || device == 0) {
					    	Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Failed to communicate with target !"));
							message.setHeaderText(null);
							message.initOwner(LockRDP1.getScene().getWindow());
							message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
							message.showAndWait();
							initializeDebugAuth();
							return;
					    }else {
				         
				         // Both values are read as NUL-terminated C strings starting at offset 0
				         // of their native buffers.
				         String cycle = Pcycle.getString(0);
				         String crypto = Pcrypto.getString(0);
				         
				         String crp = crypto;
				         
				         String cryptoCopy = crypto;
				         String Crypto_Key = "Ecdsa-P256 SHA256";
				         String Crypto_Password = "ST Password";
				         
				         String Cycle_Open = "ST_LIFECYCLE_OPEN";
				         
				         
				         Pointer pwdPointer = prog.getPwdPointer();
				         Pointer keyPointer = prog.getKeyPointer();
				         Pointer certPointer = prog.getCertPointer();
				         Pointer permPointer = prog.getPerPointer();
				         Pointer countPointer = prog.getCountPointer();
				         // For example, device 1157 becomes "0x485"; this string, not the int, is
				         // what the permission branch compares against later.
				         String deviceHex = "0x"+Integer.toHexString(device).toUpperCase();
				         discoveryParams.clear();
						     
				         // A crypto string that matches one of the two known values becomes a
				         // short label for the table. Any other value is shown as received, and
				         // neither mode branch below runs.
				         if (crypto.equals(Crypto_Key))
				        	 crp = "Certificate";
				         if (crypto.equals(Crypto_Password))
				        	 crp = "Password";
				        	 
						 discoveryParams.clear();
				         // Replaces any earlier rows with the four discovered values in a fixed
				         // order; the no-selection model stops rows from being highlighted.
				         discoveryParams.addAll(
						 	new parsed("Locking Mechanism",crp),
						 	new parsed("Soc ID",S1+S2+S3+S4),
			    	    	new parsed("Life Cycle",cycle),
						 	new parsed("Device ID", deviceHex));
			    	 	DiscoveryTab.setItems(discoveryParams);
			    	 	DiscoveryTab.setSelectionModel(new TableNoSelection<>(DiscoveryTab));
			    	 	DiscoveryTab.setFixedCellSize(45);
	
				         

				         
				      
					     
					     
					     
					     
				
				   		 // Certificate mode builds one permission row for each entry received from
				   		 // the device.
				   		 if (crypto.equals(Crypto_Key)) {
			    	 		 e1.setManaged(true);
			    	 		 e1.setVisible(true);
				    	     s2.setManaged(true);
				    	     s2.setVisible(true);
				    	     s3.setManaged(true);
				    	     s3.setVisible(true);
				    		 permissionData.clear();

				   			for (int Pcounter = 0; Pcounter<PNumber.getInt(0);Pcounter++) {
								System.out.print("\n"+ PermissionArray[Pcounter] +"\n");
								permissionData.add(new permissions(PermissionArray[Pcounter]));
							}
							 	
				   			
				
							// For every device except 0x485 the radio buttons join group, which
							// makes the choice exclusive; for 0x485 each button can be set on its
							// own.
							if (!deviceHex.equals("0x485")) {
							for (int ind = 0; ind<PNumber.getInt(0);ind++ ) {
								System.out.print("\n"+ PNumber.getInt(0) +"\n");
									if(permissionData.isEmpty()) {
										System.out.print("\n DA permissions are empty \n");
									}else {
										permissionData.get(ind).select.setToggleGroup(group);
									}
							}
							}
				   			
							 check.setItems(permissionData);
							 // Requires at least two received permissions; with fewer, get(1)
							 // throws IndexOutOfBoundsException and the layout below is not
							 // updated.
							 permissions p =permissionData.get(1);
							 check.setFixedCellSize(40);
							 check.setMinWidth(400);					    		 
				   			 // Shows the V1/H1 and V2/H2 panes and hides V3/H3 and removes them
				   			 // from layout; V4 and H4 are only made invisible, and their managed
				   			 // flag is left as it was.
				   			 V1.setVisible(true);
				   			 V1.setManaged(true);
				   			 H1.setVisible(true);
				   			 H1.setManaged(true);
				   			
				   		 	 V2.setVisible(true);
				   			 V2.setManaged(true);
				   			 H2.setVisible(true);
				   			 H2.setManaged(true);
				   		 	 V3.setVisible(false);
				   			 V3.setManaged(false);
				   			 H3.setVisible(false);
				   			 H3.setManaged(false);
				   		 	 V4.setVisible(false);
				   		 	 H4.setVisible(false);
				   		 	 // Replaces any earlier handler on BS, so only values from the latest
				   		 	 // discovery are used. The handler captures the lifecycle string, the
				   		 	 // open-lifecycle name, the fixed strings, PNumber, the native
				   		 	 // pointers and the serial.
				   		 	 BS.setOnAction(event -> {
				   		 		
				   		 	
				   				onDiscoDebugAuth(retry, cycle, Cycle_Open, pwd,key,certif,PNumber, per,keyPointer,certPointer,permPointer,countPointer,SN, event);
				   		 		});
				    	 }
				     
					     // Password mode uses eight fixed permission rows and never joins them to
					     // group, so their radio buttons act independently.
					     if (crypto.equals(Crypto_Password)) {
				        	 e1.setManaged(true);
				        	 e1.setVisible(true);
				    		 s3b.setManaged(true);
				        	 s3b.setVisible(true);
				    		 permissionData.clear();
				    		 permissionData.addAll(
				    				 new permissions("Non-Secure Intrusive Debug (Level1)"),
				    				 new permissions("Non-Secure Intrusive Debug (Level2)"),
				    				 new permissions("Non-Secure Intrusive Debug (Level3)"),
				    				 new permissions("Secure Intrusive Debug (Level1)"),
				    				 new permissions("Secure Intrusive Debug (Level2)"),
				    				 new permissions("Secure Intrusive Debug (Level3)"),
				    				 new permissions("Partial Regression"),
				    				 new permissions("Full Regression"));
					 
					 
					 		
						     check.setItems(permissionData);
							 // p is the second fixed row, "Non-Secure Intrusive Debug (Level2)",
							 // and it is the row passed to the BP handler.
							 permissions p =permissionData.get(1);
							 check.setFixedCellSize(40);
							 check.setMinWidth(400);
				
				   			

					    	 // The inverse of certificate mode: V1/H1 and V2/H2 are hidden and
					    	 // removed from layout, and V3/H3 are shown. V4/H4 stay invisible but
					    	 // managed, so they still take up space.
					    	 V1.setVisible(false);
		    	             V1.setManaged(false);
							 V2.setVisible(false);
							 V2.setManaged(false);
				    		 
				    		 H1.setVisible(false);
							 H1.setManaged(false);
				    		 H2.setVisible(false);
			    	         H2.setManaged(false);
			    	         
			    	         V3.setVisible(true);
			    	         V3.setManaged(true);
			    	         H3.setVisible(true);
			    	         H3.setManaged(true);
			    	         
			    	         V4.setVisible(false);
			    	         V4.setManaged(true);
			    	         H4.setVisible(false);
			    	         H4.setManaged(true);
			    	         // Replaces BP's handler on each password-mode discovery. This handler
			    	         // receives p and pwdPointer, where the BS handler receives PNumber
			    	         // and the count pointer.
			    	         BP.setOnAction(event -> {
			    	        				 onDiscoDebugAuthWithPermissions(retry, cycle, Cycle_Open, pwd,key,certif,p, per,pwdPointer,keyPointer,certPointer,permPointer,SN, event);  
			    				    			} 
			    				    		);
					     }
					     
					}
					}
				}
			}
	    
	    /**
	     * Proceeds only when both DAKeyFile and DACertFile have a selected item; the password
	     * choice is not checked here. On success it disables BC and swaps which step rows are
	     * shown (s1, e2, s3 on; e1, s2, e3 off) and reveals V4 and H4.
	     */
	    @FXML
		private void Continue(){

	    	if ((((DAKeyFile.getSelectionModel()
	                .getSelectedItem()!=null))) &&
	    		(((DACertFile.getSelectionModel()
	                .getSelectedItem()!=null)))) 
	    	{
	    	BC.setDisable(true);
	    	s1.setVisible(true);
			s1.setManaged(true);
			e1.setVisible(false);
			e1.setManaged(false);
			s2.setVisible(false);
			
			s2.setManaged(false);
			e2.setVisible(true);
			e2.setManaged(true);
			s3.setVisible(true);
			s3.setManaged(true);
			e3.setVisible(false);
			e3.setManaged(false);
			V4.setVisible(true);
			V4.setManaged(true);
			H4.setVisible(true);
			H4.setManaged(true);
	    
	    	}
	    	else
	    	{
	    		//show warning alert
	            Alert message = new Alert(AlertType.ERROR,LanguageUtility.getTranslatedMessage("please enter the correct file paths"));
				message.setHeaderText(null);
				// Owning the alert by this window keeps it in front of the security window. This
				// requires LockRDP1 to be attached to a shown scene.
				message.initOwner(LockRDP1.getScene().getWindow());  
				message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				message.showAndWait();
	    	
	    	}
	    	  	
	    	
		}
	    
	    
	    /**
	     * The main progress bar is reset to 0 before the chooser opens, so it is cleared even when
	     * the dialog is cancelled. Only a picked file changes the s1/e1 and s3b/e3b rows.
	     */
	    @FXML
		 void PwdBrowse(ActionEvent event) {
	    	mainController.progressBar.setProgress(0.0);
	    	mainController.progressBar.setStyle("-fx-accent: #BACB16");
	    	mainController.percent.setText("0%");
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Password File"));
			fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Password files"), "*.bin"));
			// The chooser starts in the last used folder only if that folder still exists;
			// otherwise it opens in its default location.
			if (MainWindowController.lastOpenFileDAPwd != null) {
				if (MainWindowController.lastOpenFileDAPwd.exists()) {
					fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDAPwd);
				}
			}
			File file = fileChooser.showOpenDialog(DApwdbrowse.getScene().getWindow());
			if (file != null) {
				setDAPwdFile(file);
				s1.setVisible(false);
				s1.setManaged(false);
				e1.setVisible(true);
				e1.setManaged(true);
				s3b.setVisible(true);
				s3b.setManaged(true);
				e3b.setVisible(false);
				e3b.setManaged(false);
			}
	    }
	    
	    
	    /**
	     * Adds the path only if the combo box does not already hold it, and removes the oldest
	     * entry first once the box is over ten items. For example, with 10 items the size check
	     * passes and the box grows to 11; with 11 items index 0 is removed and the new path is
	     * appended, so the size stays at 11. A path that is already listed is still selected and
	     * its folder remembered.
	     */
	    public void setDAPwdFile(File file) {
	    	if(!(DAPwdFile.getItems().contains(file.getAbsolutePath()))){
	    		if (DAPwdFile.getItems().size() <=10 ){
	    			DAPwdFilesList.add(file.getAbsolutePath());
	    			DAPwdFile.getItems().add(file.getAbsolutePath());
	    		}
	    		else{
	    			DAPwdFilesList.remove(0);
	    			DAPwdFile.getItems().remove(0);
	    			DAPwdFilesList.add(file.getAbsolutePath());
	    			DAPwdFile.getItems().add(file.getAbsolutePath());
	    		}
	    	}
	    	// Remembering the parent folder makes the next PwdBrowse chooser open where this file
	    	// was found.
	    	MainWindowController.lastOpenFileDAPwd = file.getParentFile();
	    	DAPwdFile.getSelectionModel().select(file.getAbsolutePath());
	    	filePathDAPwd = file.getAbsolutePath();
	    }
	    
	    
	    /**
	     * Same flow as PwdBrowse for .pem key files, but it leaves the progress bar and step rows
	     * alone. The chosen path ends up selected in DAKeyFile and stored in filePathDAKey, which
	     * Continue later checks through the combo selection.
	     */
	    @FXML
		 void keybrowse(ActionEvent event) { 
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Key File"));
			fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Key files"), "*.pem"));
			if (mainController.lastOpenFileDAKey != null) {
				if (mainController.lastOpenFileDAKey.exists()) {
					fileChooser.setInitialDirectory(mainController.lastOpenFileDAKey);
				}
			}
			File file = fileChooser.showOpenDialog(KB.getScene().getWindow());
			if (file != null) {
				
				
		   	  	  // Same eleven-entry cap as setDAPwdFile: append while the box holds ten or
		   	  	  // fewer, otherwise drop index 0 from both the static list and the combo box
		   	  	  // before appending.
		   	  	  if(!(DAKeyFile.getItems().contains(file.getAbsolutePath()))){
		        		if (DAKeyFile.getItems().size() <=10 ){

		        		DAKEYFilesList.add(file.getAbsolutePath());
		                DAKeyFile.getItems().add(file.getAbsolutePath());
		        		}
		        		else{ 
		        			DAKEYFilesList.remove(0);
		        			DAKeyFile.getItems().remove(0);
		        			DAKEYFilesList.add(file.getAbsolutePath());
		        			DAKeyFile.getItems().add(file.getAbsolutePath());
		        		}
		        			}
		   	  
				mainController.lastOpenFileDAKey = file.getParentFile();
				DAKeyFile.getSelectionModel().select(file.getAbsolutePath());
				filePathDAKey = file.getAbsolutePath();
	  	
			}
			
		}
	    
	    
	    /**
	     * Certificate counterpart of keybrowse. The filter accepts the three listed extensions
	     * under one label, and the result fills DACertFile and filePathDACert.
	     */
	    @FXML
		 void certbrowse(ActionEvent event) { 
	    	FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Certificate File"));
			fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Certificate files"),
					"*.b64", "*.cert", "*.EcdsaP256"));

			if (mainController.lastOpenFileDACert != null) {
				if (mainController.lastOpenFileDACert.exists()) {
					fileChooser.setInitialDirectory(mainController.lastOpenFileDACert);
				}
			}
			File file = fileChooser.showOpenDialog(CB.getScene().getWindow());
			if (file != null) {
				
				
		   	  	  if(!(DACertFile.getItems().contains(file.getAbsolutePath()))){
		        		if (DACertFile.getItems().size() <=10 ){
		        		DACertFilesList.add(file.getAbsolutePath());
		                DACertFile.getItems().add(file.getAbsolutePath());
		        		}
		        		else{
		        			DACertFilesList.remove(0);
		        			DACertFile.getItems().remove(0);
		        			DACertFilesList.add(file.getAbsolutePath());
		        			DACertFile.getItems().add(file.getAbsolutePath());
		        		}
		        			}
			
			mainController.lastOpenFileDACert = file.getParentFile();
			DACertFile.getSelectionModel().select(file.getAbsolutePath());
			filePathDACert = file.getAbsolutePath();
	  	
			}
	    	
	    } 
	    
	    
	    /**
	     * Puts the debug-authentication view back in its first state. BC is enabled, every s/e
	     * step row and every V/H box is hidden, and the password selection is cleared. The
	     * permission and discovery tables are then set up.
	     */
	    public void initializeDebugAuth(){
	    	String s =new String( LanguageUtility.getTranslatedMessage("Used to lock device once the debug has been")+"\n"
	        		+ LanguageUtility.getTranslatedMessage("opened through Debug Authentication process.")+"\n"
	        		+ LanguageUtility.getTranslatedMessage("Applicable only when the feature is available."));
	        desc.setText(s);
	        desc.setStyle(String.valueOf(10));
	        BD.setStyle("-fx-font-size:16; -fx-font-weight:bold"); 
	        fake.setVisible(false);
	        BC.setDisable(false);
	    	s1.setManaged(false);
		    s1.setVisible(false);
			s2.setManaged(false);
			s2.setVisible(false);
			s3.setManaged(false);
			s3.setVisible(false);
			s3b.setVisible(false);
			s3b.setManaged(false);
			e1.setManaged(false);
			e1.setVisible(false);
			e2.setManaged(false);
			e2.setVisible(false);
			e3.setManaged(false);
			e3.setVisible(false);
			e3b.setVisible(false);
			e3b.setManaged(false);
		    DAPwdFile.getSelectionModel().clearSelection();
		    V1.setVisible(false);
		    V1.setManaged(false);
		    H1.setVisible(false);
	    	H1.setManaged(false);
	    	V2.setVisible(false);
	    	V2.setManaged(false);
	    	H2.setVisible(false);
	    	H2.setManaged(false);
	    	V3.setVisible(false);
	    	V3.setManaged(false);
	    	H3.setVisible(false);
	    	H3.setManaged(false);
	    	V4.setVisible(false);
	    	V4.setManaged(false);
	    	H4.setVisible(false);
	    	H4.setManaged(false);

	    	
	    	permissionData.clear();
			// New columns are built on every call, but they are added to the check table only
			// while it has no columns. Later calls therefore leave the columns already shown
			// unchanged.
			TableColumn Permission = new TableColumn(LanguageUtility.getTranslatedMessage(" Permission "));
	    	TableColumn Select = new TableColumn(LanguageUtility.getTranslatedMessage("Select"));
	        if(check.getColumns().isEmpty()){
	        	check.getColumns().addAll( Permission, Select);
	        }
	        Permission.setCellValueFactory(new PropertyValueFactory<permissions, String>("name"));
	        Select.setCellValueFactory(new PropertyValueFactory<permissions, String>("select"));
	        Permission.setMinWidth(300);
	        check.setFixedCellSize(40);
	        check.setMinWidth(400);
	        
	        // DiscoveryTab gets its name/value columns only once. Its rows are rebuilt on every
	        // call as four placeholder entries whose value is "--".
	        if (DiscoveryTab.getColumns().isEmpty()) {
	            TableColumn name = new TableColumn(LanguageUtility.getTranslatedMessage("name"));
	            TableColumn value = new TableColumn((LanguageUtility.getTranslatedMessage("value")));
	            value.setMinWidth(230);
	            name.setMinWidth(60);
		        DiscoveryTab.getColumns().addAll(name, value);
	            name.setCellValueFactory(new PropertyValueFactory<discoveryParams, String>("name"));
	            value.setCellValueFactory(new PropertyValueFactory<discoveryParams, String>("value"));
	          }
	        	discoveryParams.clear();
	        	discoveryParams.addAll(new parsed(LanguageUtility.getTranslatedMessage("Locking Mechanism"),"--"), 
  		     	new parsed(LanguageUtility.getTranslatedMessage("Soc ID"),"--"), 
  		    	new parsed(LanguageUtility.getTranslatedMessage("Life Cycle"),"--"), 
  		    	new parsed(LanguageUtility.getTranslatedMessage("Device ID"),"--"));
  		    	
  		    	DiscoveryTab.setItems(discoveryParams);
  		    	DiscoveryTab.setFixedCellSize(45);
	        
	    }
	    /**
	     * Empties both the row data and the columns of obk, so initializeProvisionningInterface
	     * can add one fresh name/value column pair on each call without duplicates.
	     */
	    private void clearProv(){
	    parsedData.clear();
	    obk.getItems().clear();
	    obk.getColumns().clear(); 
        }
	    /**
	     * Starts with the OB key tab disabled and enables it only on a connected target. Then, in
	     * order, it restores the saved OB key paths, hooks the editor listener, writes the
	     * description and rebuilds the obk table. The table part runs whether or not a target is
	     * connected.
	     */
	    public void initializeProvisionningInterface(){
	    	clearProv();
	    	OBKeyProv.setDisable(true);	        	
	        if(configController.isConnected){
	        	BlueNRG.setVisible(false);
	        	BlueNRG.setManaged(false);
	        	// This branch is taken when the link is ST-LINK or DFU, when the first port entry
	        	// is the "No COM detected" text, or when the device ID is not a BlueNrgSpirit one.
	        	// Because of short-circuit evaluation, the port list and device ID are examined
	        	// only when neither interface flag is set.
	        	if((ConfigController.isSTLINKInterface||ConfigController.isDFUInterface) || configController.port.getItems().get(0)=="No COM detected" || !(com.st.utility.Utility.isBlueNrgSpirit(configController.b.deviceId))){
	        	// Within that branch, only the five listed device IDs enable the tab. 0x474 and
	        	// 0x486 show the Little box, while 0x478, 0x484 and 0x485 show Mustang. For
	        	// example, 0x484 enables the tab with Mustang visible; any other ID leaves the tab
	        	// disabled and both boxes unchanged.
	        	if(configController.b.deviceId==0x474||configController.b.deviceId==0x484||configController.b.deviceId==0x485||configController.b.deviceId==0x478||configController.b.deviceId==0x486){
	        		OBKeyProv.setDisable(false);
	        	if(configController.b.deviceId!=0x474&&configController.b.deviceId!=0x486){
	        		Mustang.setVisible(true);
	        		Mustang.setManaged(true);
	        		Little.setVisible(false);
	        		Little.setManaged(false);	
	        		}
	        	else{
	        		Mustang.setVisible(false);
	        		Mustang.setManaged(false);
	        		Little.setVisible(true);
	        		Little.setManaged(true);
	        		}
	        	 }}else{OBKeyProv.setDisable(false);
	        	 Mustang.setVisible(false);
	        	 Mustang.setManaged(false);
	        	 Little.setVisible(false);
	        	 Little.setVisible(false);
	        	 Little.setManaged(false);	
	        	 BlueNRG.setVisible(true);
	        	 BlueNRG.setManaged(true);
	        	 otpPathCombobox.setOnAction(e->onOtpPathChanged(e));
	        	
	        	
	        }
	        	// The MPU check runs after the device branches, so it disables the tab even when a
	        	// branch above enabled it.
	        	if(prog.isMPU){
	        		OBKeyProv.setDisable(true);
	        		}	
	        }
	        
	     // restoring the list of OB key files already chosen
	        if(!(OBKEYFilesList.isEmpty())){
	        	// Copies the saved OB key paths into the combo box in their stored order. It then
	        	// selects filePathOBKey if it is among them, otherwise the last, most recently
	        	// added entry.
	        	for(int i=0;i<OBKEYFilesList.size();i++){
	        		OBKeyFile.getItems().add( OBKEYFilesList.get(i));	
	        	}
	        	if(OBKeyFile.getItems().contains(filePathOBKey))
	        	OBKeyFile.getSelectionModel().select(filePathOBKey);
	        	else
	        		OBKeyFile.getSelectionModel().select(OBKeyFile.getItems().size() - 1);
	        	}
	
	        OBKeyFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(ObservableValue<? extends String> observable,
	        String oldValue, String newValue) {
	        	// The path comes from the selection model rather than the typed text, so
	        	// filePathOBKey follows the selected item whenever the editor text changes.
	        	filePathOBKey = OBKeyFile.getSelectionModel().getSelectedItem();
	        	
	        }
	        });
		        disp.setVisible(false);
		        disp.setManaged(false);	
		        Button OBKP = new Button();
		        OBKP.setAlignment(Pos.BOTTOM_RIGHT);
			 	String s = new String(LanguageUtility.getTranslatedMessage("•The OB key file is used to program OBKey content.")+"\n\n" +
		                		LanguageUtility.getTranslatedMessage("•OBKey files are generated by STM32 Trusted Package Creator based on XML template.")+"\n\n"+
		                		LanguageUtility.getTranslatedMessage("•OBK file info:")+"\n\n"+"\t"+
		                        LanguageUtility.getTranslatedMessage("1) Destination address: OBKey physical address.")+"\n\t" +
		                	    LanguageUtility.getTranslatedMessage("2) DoEncrypt: whether it’s needed to request OBKey encryption or not.")+"\n\t"+
		                		LanguageUtility.getTranslatedMessage("3) Size: OBKey size to be programmed."));
		        	        description.setText(s);
		        	        description.setStyle(String.valueOf(10));
		        	       		        	 
		        // clearProv has just removed the old columns, so this pair is the only one in obk.
		        // The property names resolve through parsed's getters.
		        TableColumn  name = new TableColumn (LanguageUtility.getTranslatedMessage("name"));
		        TableColumn  value = new TableColumn (LanguageUtility.getTranslatedMessage("value"));	            	 
		        obk.getColumns().addAll(name, value);
		            	 
		        name.setCellValueFactory(new PropertyValueFactory<parsed, String>("name"));
		        value.setCellValueFactory(new PropertyValueFactory<parsed, String>("value"));
		    
		        
		        // Three placeholder rows with empty values, in the order Destination, Size, Do
		        // Encrypt.
		        parsedData.addAll(new parsed(LanguageUtility.getTranslatedMessage("Destination"),""), new parsed(LanguageUtility.getTranslatedMessage("Size"),""), new parsed(LanguageUtility.getTranslatedMessage("Do Encrypt"),""));
		    	obk.setItems(parsedData);		    	    
		        obk.setFixedCellSize(80);
		        Eye.setOnAction(e->onDisplayAction(e));
	        	      
	        	
	    }
	    
	    /**
	     * Sends the currently selected OB key path to the native programmer as a JNA wide string.
	     * The progress bar is set to 0.75 with a "50%" label before the blocking call and moved to
	     * full afterwards.
	     */
	    @FXML
		public void startprov(){
	    	String File = OBKeyFile.getSelectionModel()
	    	        .getSelectedItem();
	    	WString obkFilepath = new WString(File);
	    		mainController.progressBar.setProgress(0.75);
	    		mainController.progressBar.setStyle("-fx-accent: #BACB16");
	    		mainController.percent.setText("50%");
	     		// A return value of 0 is treated as success. Any other value still fills the bar
	     		// to 100% and only switches its accent color, without showing an alert.
	     		int prov = prog.OBkeyProv( obkFilepath);
	     		if(prov==0){
	        		
	    			mainController.progressBar.setProgress(1.0);
	    	    	mainController.progressBar.setStyle("-fx-accent: #BACB16");
	    	    	mainController.percent.setText("100%");
	        	}else{
	        		
	    			mainController.progressBar.setProgress(1.0);
	    	    	mainController.progressBar.setStyle("-fx-accent: #AE0158");
	    	    	mainController.percent.setText("100%");
	        	}
	     	
	     } 	

    /**
     * Lets the user pick an .obk file, records it in the recent list, then reads its first 12
     * bytes as three 32-bit fields, shows them in the obk table and writes the third to the
     * discovery pointer.
     */
    @FXML
    void browseobkfile(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open OBKey File"));
        //Set extension filter
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("OBKey files"), "*.obk"));
        // Reopens the dialog in the last folder used, only if that folder still exists.
        if(MainWindowController.lastOpenFileOBKey != null){
            if(MainWindowController.lastOpenFileOBKey.exists()){
                fileChooser.setInitialDirectory(MainWindowController.lastOpenFileOBKey);
            }
        }
        File f = fileChooser.showOpenDialog(browseobk.getScene().getWindow());
        if (f != null) {
            // A path already listed is not added again; it is only selected below.
            if(!OBKeyFile.getItems().contains(f.getAbsolutePath())){
                // With up to 10 items the path is appended, so the list can reach 11; at 11 the
                // oldest entry is dropped first, keeping the size at 11.
                if(OBKeyFile.getItems().size() <=10){
                    OBKEYFilesList.add(f.getAbsolutePath());
                    OBKeyFile.getItems().add(f.getAbsolutePath());
                }else{
                    // Index 0 is the oldest path because new ones are always appended, and the
                    // static list is trimmed together with the combo box so both stay aligned.
                    OBKEYFilesList.remove(0);
                    OBKeyFile.getItems().remove(0);
                    OBKEYFilesList.add(f.getAbsolutePath());
                    OBKeyFile.getItems().add(f.getAbsolutePath());
                }
            }
            // Remembers the parent folder so the next dialog starts there.
            MainWindowController.lastOpenFileOBKey = f.getParentFile();
            OBKeyFile.getSelectionModel().select(f.getAbsolutePath());
            filePathOBKey = f.getAbsolutePath();

            // The selection was just set to the chosen path, so this reads the same file back.
            String selectedPath=OBKeyFile.getSelectionModel().getSelectedItem();
            File file=new File(selectedPath);
            try {
                // Obtained before the file is opened; if this or any later step throws, the catch
                // below prints the trace and the table keeps whatever it last held.
                Pointer pointer = prog.getDiscoveryPointer();

                FileInputStream fis = new FileInputStream(file);
                int r=0;
                String dest="";
                String size="";
                String encrypt="";
                String ch="";
                // each field is a little-endian 32-bit word, built up as a hex string
                for(int i=0;i<4;i++){
                    r = fis.read();
                    char rr = (char)r;
                    ch=Integer.toHexString(rr);
                    // Pads single hex digits so every byte takes two characters, e.g. 0x8 becomes
                    // "08".
                    if(r<0x10){
                        ch="0"+ch;
                    }
                    // Prepending reverses byte order: bytes 00 10 00 08 build "08001000", giving
                    // "0x08001000".
                    dest=ch+dest;
                }
                dest="0x"+dest;
                for(int i=0;i<4;i++){
                    r = fis.read();
                    char rr=(char)r;
                    ch=Integer.toHexString(rr);
                    if(r<0x10){
                        ch="0"+ch;
                    }
                    size=ch+size;
                }
                size="0x"+size;
                for(int i=0;i<4;i++){
                    r = fis.read();
                    char rr=(char)r;
                    ch=Integer.toHexString(rr);
                    if(r<0x10){
                        ch="0"+ch;
                    }
                    encrypt=ch+encrypt;
                }
                // Kept without the leading spaces or a 0x prefix so it can be parsed below; the
                // shown value only gets two spaces for display.
                String copy_enc = encrypt;
                encrypt="  "+encrypt;

                // Clearing first makes a second pick replace the three rows instead of adding to
                // them.
                parsedData.clear();
                parsedData.addAll(new parsed("Destination",dest),
                                  new parsed("Size",size),
                                  new parsed("Do Encrypt",encrypt));
                obk.setItems(parsedData);
                // Set on every pick, which replaces any earlier model with a fresh no-selection
                // one.
                obk.setSelectionModel(new TableNoSelection<>(obk));
                obk.setFixedCellSize(80);
                // The stream is closed before parsing, so a parse failure below does not leave it
                // open.
                fis.close();
                // Parsed as a decimal string: bytes 01 00 00 00 give "00000001", which yields 1;
                // hex letters in the text make parseInt throw, which lands in the catch.
                int enc = Integer.parseInt(copy_enc);

                // Writes the parsed value at offset 0 of the memory returned by
                // getDiscoveryPointer.
                pointer.setInt(0,enc);
            }  catch (Exception e) {
                // Failures are only printed; no dialog tells the user.
                e.printStackTrace();
            }

        }
    }

    /**
     * Resets the HSM table to blank values, then asks the programmer for five values of the
     * spinner's slot in a fixed order; the first failure shows an error dialog and returns,
     * leaving the blank rows.
     */
    @FXML
    private void refreshSspHSM(ActionEvent actionEvent) {
        String fwID = "";
        String maxCounter = "";
        String hsmState = "";
        String Version = "";
        String Type = "";

        // Blank rows appear at once, so a failed query never leaves stale values from an earlier
        // slot on screen.
        sspHsmData.clear();
        sspHsmData.addAll(new HsmModel("Firmware ID:",""),
                          new HsmModel("Max counter:",""),
                          new HsmModel("HSM Status:",""),
                          new HsmModel("Version:",""),
                          new HsmModel("Type:",""));
        sspHsmInfo.setItems(sspHsmData);

        // A null firmware ID is the failure case; each later query runs only if the earlier ones
        // succeeded.
        String FirmwareId = prog.getHsmFirmwareID(sspHsmSlotID.getValue());

        if(FirmwareId != null){
            fwID = FirmwareId;

        }else{
            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Failed to get HSM info!"));
            message.setHeaderText(null);
            // Owning the alert by the window keeps the dialog on top of it; showAndWait blocks the
            // handler until it is dismissed.
            message.initOwner(hsmGetInfo.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        int Counter = prog.getHsmCounter(sspHsmSlotID.getValue());

        // A counter of 0 is treated as a failure, so a slot reporting 0 shows the error instead of
        // a value.
        if(Counter != 0){
            maxCounter = Integer.toString(Counter);
        }else{
            Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Failed to get Counter!"));
            message.setHeaderText(null);
            message.initOwner(hsmGetInfo.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        String State = prog.getHsmState(sspHsmSlotID.getValue());
        // An empty state string is the failure case for this and the next two queries.
        if(State != ""){
            hsmState = State;
        }else{
            Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Failed to get State!"));
            message.setHeaderText(null);
            message.initOwner(hsmGetInfo.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        String HSMVersion = prog.getHsmVersion(sspHsmSlotID.getValue());
        if(HSMVersion != ""){
            Version = HSMVersion;
        }else{
            Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Failed to get HSM Version!"));
            message.setHeaderText(null);
            message.initOwner(hsmGetInfo.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        String HSMType = prog.getHsmType(sspHsmSlotID.getValue());
        if(HSMType != ""){
            Type = HSMType;
        }else{
            Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Failed to get HSM Type!"));
            message.setHeaderText(null);
            message.initOwner(hsmGetInfo.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // The table already shows sspHsmData, so replacing the list's contents updates the view
        // without calling setItems again.
        sspHsmData.clear();
        sspHsmData.addAll(new HsmModel("Firmware ID:",fwID),
                          new HsmModel("Max counter:",maxCounter),
                          new HsmModel("HSM Status:",hsmState),
                          new HsmModel("Version:",Version),
                          new HsmModel("Type:",Type));
    }

    /**
     * Picks a .bin license file and records it with the same cap-at-11 recent-list rules as the
     * OBKey picker.
     */
    @FXML
    private void browseSspLicenseFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open License File"));
        //Set extension filter
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("License files"), "*.bin"));
        if(MainWindowController.lastOpenFileSSPlicense !=null){
            if(MainWindowController.lastOpenFileSSPlicense.exists()){
                fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSSPlicense);
            }
        }
        File file = fileChooser.showOpenDialog(browseSspLicenseFile.getScene().getWindow());
        if (file != null) {
            if(!sspLicenseFile.getItems().contains(file.getAbsolutePath())){
                // Same rule as for OBKey files: append up to 11 entries, then drop the oldest
                // before appending.
                if(sspLicenseFile.getItems().size() <=10){
                    sspLicenseFilesList.add(file.getAbsolutePath());
                    sspLicenseFile.getItems().add(file.getAbsolutePath());
                }else{
                    sspLicenseFilesList.remove(0);
                    sspLicenseFile.getItems().remove(0);
                    sspLicenseFilesList.add(file.getAbsolutePath());
                    sspLicenseFile.getItems().add(file.getAbsolutePath());
                }
            }

            // Folder and path are saved statically so the dialog and the combo selection can be
            // restored later.
            MainWindowController.lastOpenFileSSPlicense = file.getParentFile();
            sspLicenseFile.getSelectionModel().select(file.getAbsolutePath());
            sspFilePathLicense = file.getAbsolutePath();

        }

    }

    /**
     * Picks an .ssp or .bin file to program, with the same recent-list, folder and selection
     * handling as the license picker.
     */
    @FXML
    private void browseSspFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open SSP file to program"));
        //Set extension filter
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("SSP files"), "*.ssp","*.bin"));
        // Each picker keeps its own last folder in MainWindowController, so the four dialogs do
        // not share a starting directory.
        if(MainWindowController.lastOpenFileSSP != null){
            if(MainWindowController.lastOpenFileSSP.exists()){
                fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSSP);
            }
        }
        File file = fileChooser.showOpenDialog(browseSspFile.getScene().getWindow());
        if (file != null) {
            if(!selectSspFile.getItems().contains(file.getAbsolutePath())){
                if(selectSspFile.getItems().size() <=10){
                    sspFilesList.add(file.getAbsolutePath());
                    selectSspFile.getItems().add(file.getAbsolutePath());
                }else{
                    sspFilesList.remove(0);
                    selectSspFile.getItems().remove(0);
                    sspFilesList.add(file.getAbsolutePath());
                    selectSspFile.getItems().add(file.getAbsolutePath());
                }
            }

            MainWindowController.lastOpenFileSSP = file.getParentFile();
            selectSspFile.getSelectionModel().select(file.getAbsolutePath());
            filePathSSP = file.getAbsolutePath();

        }

    }


    /**
     * Picks a .stm32 or .bin TFA file and stores it in tfaFilesList and filePathTFA with the same
     * rules as the other pickers.
     */
    @FXML
    private void browseTfaFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open File to program"));
        //Set extension filter
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("TFA-SSP files"), "*.stm32","*.bin"));
        if(MainWindowController.lastOpenFileTFA != null){
            if(MainWindowController.lastOpenFileTFA.exists()){
                fileChooser.setInitialDirectory(MainWindowController.lastOpenFileTFA);
            }
        }
        File file = fileChooser.showOpenDialog(browseTfaFile.getScene().getWindow());
        if (file != null) {
            if(!selectTfaFile.getItems().contains(file.getAbsolutePath())){
                if(selectTfaFile.getItems().size() <=10){
                    tfaFilesList.add(file.getAbsolutePath());
                    selectTfaFile.getItems().add(file.getAbsolutePath());
                }else{
                    tfaFilesList.remove(0);
                    selectTfaFile.getItems().remove(0);
                    tfaFilesList.add(file.getAbsolutePath());
                    selectTfaFile.getItems().add(file.getAbsolutePath());
                }
            }
            MainWindowController.lastOpenFileTFA = file.getParentFile();
            selectTfaFile.getSelectionModel().select(file.getAbsolutePath());
            filePathTFA = file.getAbsolutePath();
        }

    }



    /*****************************************************
     *
     * Iniatialisation de l'interface sécurité
     *
     ****************************************************/

    public  void initializeSSPinterface(){
        clearSSP();
        // Only an MPU disables the RDP tab, so it comes back for any other target or none.
        RDPRegPswd.setDisable(false);
        // configController is dereferenced here, so it must be set before this method runs; when
        // it reports no connection only the DA tab is enabled again.
        if (configController.isConnected) {

        // DA is disabled whenever a device is connected, whatever its kind.
        if(DA != null){
            DA.setDisable(true);
        }

            //MPU Interface security tabs initialization
            if(prog.isMPU){
                // SSP is enabled first and then disabled again for flash-less devices, so only
                // MPUs with flash keep it.
                SSP.setDisable(false);

                if(prog.isFlashLess){
                    SSP.setDisable(true);
                }

                // The other security tabs do not apply to MPUs and are disabled, each only if the
                // layout defines it.
                if(SFI != null){
                    SFI.setDisable(true);
                }

                if(RDPRegPswd != null){
                    RDPRegPswd.setDisable(true);
                }
                if(OBKeyProv!= null){
                    OBKeyProv.setDisable(true);
                }


                // Groups the two radio buttons so choosing license or HSM mode is exclusive; a new
                // group is made on every call.
                ssptogo = new ToggleGroup();
                sspWithLicense.setToggleGroup(ssptogo);
                sspWithHsm.setToggleGroup(ssptogo);


                //remplir les liste des composant
                if(!sspLicenseFilesList.isEmpty()){
                    // Restores the recent paths from the static list, then selects the last path
                    // picked if it is still listed, otherwise the newest entry.
                    for (int i=0;i<sspLicenseFilesList.size();i++){
                        sspLicenseFile.getItems().add(sspLicenseFilesList.get(i));
                    }
                    // The saved path can be missing from the list, for example when it was trimmed
                    // out as the oldest entry.
                    if(sspLicenseFile.getItems().contains(sspFilePathLicense)){
                        sspLicenseFile.getSelectionModel().select(sspFilePathLicense);
                    }else{
                        // Falls back to the last index, which is the most recently added path.
                        sspLicenseFile.getSelectionModel().select(sspLicenseFile.getItems().size()-1);
                    }
                }

                if(!sspFilesList.isEmpty()){

                    for (int i=0;i<sspFilesList.size();i++){
                        selectSspFile.getItems().add(sspFilesList.get(i));
                    }
                    if(selectSspFile.getItems().contains(filePathSSP)){
                        selectSspFile.getSelectionModel().select(filePathSSP);
                    }else{
                        selectSspFile.getSelectionModel().select(selectSspFile.getItems().size()-1);
                    }
                }

                if(!tfaFilesList.isEmpty()){

                    for (int i=0;i<tfaFilesList.size();i++){
                        selectTfaFile.getItems().add(tfaFilesList.get(i));
                    }
                    if(selectTfaFile.getItems().contains(filePathTFA)){
                        selectTfaFile.getSelectionModel().select(filePathTFA);
                    }else{
                        selectTfaFile.getSelectionModel().select(selectTfaFile.getItems().size()-1);
                    }
                }
                // Slot IDs range from 1 to 9 and start at 1; refreshSspHSM reads this value for
                // every query.
                sspHsmSlotID.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9));
                sspHsmSlotID.getValueFactory().setValue(1);

                //add empty HSM rows and set the table items
                sspHsmData.addAll(new HsmModel("Firmware ID:",""),
                                  new HsmModel("Max Counter:",""),
                                  new HsmModel("HSM Status:",""),
                                  new HsmModel("Version:",""),
                                  new HsmModel("Type:",""));
                sspHsmInfo.setItems(sspHsmData);

                // The header row only exists after the skin is created, so it is hidden from a
                // skin listener rather than right away; shrinking its heights to 0 keeps it from
                // taking space.
                sspHsmInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() {
                    @Override public void changed(ObservableValue<? extends Skin<?>> observable,
                                                  Skin<?> oldValue,
                                                  Skin<?> newValue) {
                        Pane header = (Pane) sspHsmInfo.lookup("TableHeaderRow");
                        header.setMaxHeight(0);
                        header.setMinHeight(0);
                        header.setPrefHeight(0);
                        header.setVisible(false);
                    }
                });
                // Rows of this table cannot be selected.
                sspHsmInfo.setSelectionModel(new TableNoSelection<>(sspHsmInfo));
                sspHsmInfo.setFixedCellSize(30);
                // The height limit follows fixed cell size times item count plus 2, e.g. 30 and 5
                // rows give 152 pixels.
                sspHsmInfo.maxHeightProperty().bind(sspHsmInfo.fixedCellSizeProperty().multiply(Bindings.size(sspHsmInfo.getItems())).add(2));
                hsmHeader.setStyle("-fx-font-size: 12;-fx-font-weight: bold; -fx-text-fill: #03234B");
                hsmInfos.setStyle("-fx-font-size: 12 ;-fx-text-fill: #03234B;-fx-alignment: CENTER;");

                // SSP actual phase

                int phaseID = -1;
                // The phase ID comes straight from the programmer; -1 is only the value before the
                // call.
                phaseID = prog.getSspActualPhaseID();

                // Shown as uppercase hex, e.g. 31 gives "0x1F" and -1 gives "0xFFFFFFFF".
                sspActualPhase.setText("0x"+Integer.toHexString(phaseID).toUpperCase());

                //Links to TPC tools installed

                 String currentDirectory = System.getProperty("user.dir");
                 // The tool is looked up in the process's working directory, so the link depends
                 // on where the application was started.
                 String PathTPC = currentDirectory.concat("/STM32TrustedPackageCreator.exe");
                 File TPC = new File(PathTPC);
                 new MainWindowController();
                 // The click handler gets the file and its path and decides what to do with them
                 // when the link is used.
                 sspTPCHypLink.setOnAction(event -> onTpcLaunch(TPC, PathTPC, event));

        }else{
            // A connected device that is not an MPU gets no SSP tab.
            SSP.setDisable(true);
        }
        }else{
            // Reached only when no device is connected; DA is enabled again if the layout has it.
            if(DA != null){
                DA.setDisable(false);
            }
        }

    }

  /**
   * Validates the SSP, license and tfa selections in that order, stopping at the first missing one
   * with an error dialog, then asks for confirmation and runs prog.programSsp on a daemon thread.
   */
  @FXML
  private void programSsp(ActionEvent actionEvent) {

    // Get filename selected for SSP
    String sspFile = selectSspFile.getSelectionModel().getSelectedItem();
    if (sspFile == null || sspFile.isEmpty()) {
      Alert message =
          new Alert(
              Alert.AlertType.ERROR,
              LanguageUtility.getTranslatedMessage("Please select a proper ssp file"));
      message.setHeaderText(null);
      message.initOwner(startSspProgramming.getScene().getWindow());
      message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
      message.showAndWait();
      return;
    }

    WString sspFilepath = new WString(sspFile);

    // Get filename selected for License
    String licenseFile = sspLicenseFile.getSelectionModel().getSelectedItem();
    // A license file is required only in license mode; in HSM mode an empty selection is accepted.
    if ((licenseFile == null || licenseFile.isEmpty()) && (sspWithLicense.isSelected())) {
      Alert message =
          new Alert(
              Alert.AlertType.ERROR,
              LanguageUtility.getTranslatedMessage("Please select a proper License file"));
      message.initOwner(browseSspLicenseFile.getScene().getWindow());
      message.setHeaderText(null);
      message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
      message.showAndWait();
      return;
    }

    // Stays null unless license mode is on with a file chosen, so HSM mode passes a null license
    // path to programSsp.
    WString licenseFilePath = null;
    if (licenseFile != null && (sspWithLicense.isSelected())) {
      licenseFilePath = new WString(licenseFile);
    } else if ((licenseFile == null && !sspWithLicense.isSelected()) || sspWithHsm.isSelected()) {
      licenseFilePath = null;
    }

    // Get filename selected for tfa
    WString tfaFilepath = null;
    String tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
    if (tfaFile == null || tfaFile.isEmpty()) {
      Alert message =
          new Alert(
              Alert.AlertType.ERROR,
              LanguageUtility.getTranslatedMessage("Please select a proper tfa-ssp file"));
      message.setHeaderText(null);
      message.initOwner(browseTfaFile.getScene().getWindow());
      message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
      message.showAndWait();
      return;
    }

    // Only an explicit CANCEL aborts; any other result, including an empty one, goes on to
    // programming.
    Alert alert2 =
        new Alert(
            Alert.AlertType.CONFIRMATION,
            LanguageUtility.getTranslatedMessage("Start SSP...\nDo you confirm ?"));
    alert2.setHeaderText(null);
    alert2.initOwner(startSspProgramming.getScene().getWindow());
    alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
    Optional<ButtonType> result2 = alert2.showAndWait();
    if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
      return;
    }

    tfaFilepath = new WString(tfaFile);

    // Read on the FX thread before the task starts so the worker never touches the spinner.
    int hsmSlot = sspHsmSlotID.getValue();
    mainController.setProgress(0);
    // The monitor stays off for the whole run; succeeded() restarts it.
    configController.stopConnectionMonitor();
    mainController.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
    // The path variables are assigned more than once and so are not effectively final; these
    // copies let the anonymous Task capture them.
    WString finalTfaFilepath = tfaFilepath;
    WString finalLicenseFilePath = licenseFilePath;
    Task<Integer> sspTask =
        new Task<Integer>() {
          @Override
          protected Integer call() throws Exception {
            // Runs on the background thread; the returned status becomes getValue() in
            // succeeded().
            int status =
                prog.programSsp(sspFilepath, finalLicenseFilePath, finalTfaFilepath, hsmSlot);
            return status;
          }

          // Called on the FX thread; a non-zero status is treated as failure and resets the
          // percent to 0%, zero shows 100%, and the phase text is cleared either way.
          @Override
          protected void succeeded() {
            configController.startConnectionMonitor();
            if (this.getValue() != 0) {
              mainController.setProgress(2.0);
              mainController.percent.setText("0%");
              sspActualPhase.setText("-");
            } else {
              mainController.setProgress(1.0);
              mainController.percent.setText("100%");
              sspActualPhase.setText("-");
            }
          }
        };
    AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureProgramming_SSP", "true", false);
    // Daemon, so a running operation does not keep the JVM alive after the window closes.
    Thread sspThread = new Thread(sspTask, "Program SSP");
    sspThread.setDaemon(true);
    sspThread.start();
  }

  /**
   * Asks where to save a .bin file, then runs prog.getMpuChipCertificate with that path and the
   * selected tfa file, showing the device's SSP phase on success.
   */
  @FXML
  private void getMpuCertificate(ActionEvent actionEvent) {

    FileChooser fileChooser = new FileChooser();

    // Set extension filter
    FileChooser.ExtensionFilter extFilter =
        new FileChooser.ExtensionFilter(
            LanguageUtility.getTranslatedMessage("Certificate files (*.bin)"), "*.bin");
    fileChooser.getExtensionFilters().add(extFilter);

    // Reuses the last folder from any file dialog in the app when it still exists.
    if (MainWindowController.lastOpenFileDir != null
        && MainWindowController.lastOpenFileDir.exists()) {
      fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
    }

    // Show save file dialog
    File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());

    // Closing the dialog without a file leaves the progress bar and the tfa field untouched.
    if (file == null) {
      return;
    }
    mainController.setProgress(0);
    mainController.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);

    // Null becomes an empty string so the WString built in call() always has text.
    tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
    if (tfaFile == null) {
      tfaFile = "";
    }

    Task<Integer> cerTask =
        new Task<Integer>() {
          @Override
          protected Integer call() throws Exception {
            int ret =
                prog.getMpuChipCertificate(new WString(file.getAbsolutePath()), new WString(tfaFile));
            return ret;
          }

          @Override
          protected void succeeded() {
            configController.startConnectionMonitor();
            if (this.getValue() != 0) {
              mainController.setProgress(2.0);
              mainController.percent.setText("0%");
            } else {
              mainController.setProgress(1.0);
              mainController.percent.setText("100%");
              int phaseID = -1;
              // Shown as upper-case hex, e.g. 26 becomes "0x1A" and -1 becomes "0xFFFFFFFF".
              phaseID = prog.getSspActualPhaseID();
              sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());
            }
          }
        };
    Thread cerThread = new Thread(cerTask, "Get Certificate");
    cerThread.setDaemon(true);
    cerThread.start();

    // Set right after the thread starts, whatever the task's outcome, so the next dialog opens in
    // this folder.
    MainWindowController.lastOpenFileDir = file.getParentFile();
  }

  /**
   * Same flow as getMpuCertificate, but the save path, the HSM slot and the tfa file go to
   * prog.getHsmMpuLicense.
   */
  @FXML
  private void getMpuLicense(ActionEvent actionEvent) {

    FileChooser fileChooser = new FileChooser();

    // Set extension filter
    FileChooser.ExtensionFilter extFilter =
        new FileChooser.ExtensionFilter(
            LanguageUtility.getTranslatedMessage("License files (*.bin)"), "*.bin");
    fileChooser.getExtensionFilters().add(extFilter);

    if (MainWindowController.lastOpenFileDir != null
        && MainWindowController.lastOpenFileDir.exists()) {
      fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
    }

    // Show save file dialog
    File file = fileChooser.showSaveDialog(mpuGetLicense.getScene().getWindow());

    if (file == null) {
      return;
    }

    mainController.setProgress(0);
    mainController.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);

    tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
    if (tfaFile == null) {
      tfaFile = "";
    }

    Task<Integer> licenseTask =
        new Task<Integer>() {
          @Override
          protected Integer call() throws Exception {
            // The spinner value is read here when the task runs, not when the button is pressed.
            int status =
                prog.getHsmMpuLicense(
                    sspHsmSlotID.getValue(),
                    new WString(file.getAbsolutePath()),
                    new WString(tfaFile));
            return status;
          }

          @Override
          protected void succeeded() {
            configController.startConnectionMonitor();
            if (this.getValue() != 0) {
              mainController.setProgress(2.0);
              mainController.percent.setText("0%");

            } else {
              mainController.setProgress(1.0);
              mainController.percent.setText("100%");
              int phaseID = -1;
              phaseID = prog.getSspActualPhaseID();
              sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());
            }
          }
        };
    Thread licenseThread = new Thread(licenseTask, "Get License");
    licenseThread.setDaemon(true);
    licenseThread.start();

    MainWindowController.lastOpenFileDir = file.getParentFile();
  }

  /**
   * Runs prog.getMpuProductID with no file dialog; the native call fills getProductID, which
   * succeeded() reads back.
   */
  @FXML
  private void getMpuProductID(ActionEvent actionEvent) {

    mainController.setProgress(0);
    mainController.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
    // Filled by the native call; its target is only read in succeeded() after a zero status.
    PointerByReference getProductID = new PointerByReference();

    tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
    if (tfaFile == null) {
      tfaFile = "";
    }

    Task<Integer> pidTask =
        new Task<Integer>() {
          @Override
          protected Integer call() throws Exception {
            int ret = prog.getMpuProductID(getProductID, new WString(tfaFile));
            return ret;
          }

          @Override
          protected void succeeded() {
            configController.startConnectionMonitor();
            if (this.getValue() != 0) {
              // On failure the product ID text is reset to "-".
              sspProductId.setText("-");
              mainController.setProgress(2.0);
              mainController.percent.setText("0%");
            } else {
              // A non-empty result keeps only its first eight characters; an empty one displays
              // "0x0".
              String tt = getProductID.getValue().getString(0);
              if (!tt.isEmpty()) {
                String pid = getProductID.getValue().getString(0).substring(0, 8);
                sspProductId.setText("" + pid);
              } else {
                sspProductId.setText("0x0");
              }
              mainController.setProgress(1.0);
              mainController.percent.setText("100%");
              int phaseID = -1;
              phaseID = prog.getSspActualPhaseID();
              sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());
            }
          }
        };

    Thread pidThread = new Thread(pidTask, "Get PID");
    pidThread.setDaemon(true);
    pidThread.start();
  }

  /**
   * Hides the main log panel while the tab at index 5 is selected and shows it for any other tab,
   * keeping the static flag in step; it does nothing until mainController is set.
   */
  public void updateLogPanel() {
    if (mainController != null) {
      if ((FeaturesTabs.getSelectionModel().getSelectedIndex() == 5)) {
        mainController.hideLogPanel();
        isFastROMTabOpen = true;
      } else {
        mainController.displayLogPanel();
        isFastROMTabOpen = false;
      }
    }
  }

  public static boolean isFastROMTabOpened() {
    return isFastROMTabOpen;
  }

  /**
   * Refreshes the widgets of whichever family is active (RSSe or MPU SSP, chosen by prog.isMPU)
   * from the current package folder; isImported only controls whether a success message is logged.
   */
  private void updateXCubeInformation(boolean isImported) {

    // update releaseNote link
    Path releaseNotePath = Paths.get(getXCubePackage().get() + "/Release_Notes.html");
    File relaseNoteFile = new File(releaseNotePath.toString());

    // Both branches read the version out of the package's Release_Notes.html; if that file is
    // absent only an error is logged and the version label and link keep their old state.
    if (relaseNoteFile.exists()) {

      if (!prog.isMPU) {
        releaseNoteLink.setDisable(false);
        releaseNoteLink.setText(LanguageUtility.getTranslatedMessage("Current release note"));
        RSSeVersion.setText(
            LanguageUtility.getTranslatedMessage("Version :")
                + " "
                + prog.readPersoDataRsseVersion(
                    new WString(getXCubePackage().get().toString() + "/Release_Notes.html")));
      } else {
        mpuSspUtilReleaseNote.setDisable(false);
        mpuSspUtilReleaseNote.setText(LanguageUtility.getTranslatedMessage("Current release note"));
        mpuSspUtilVersion.setText(
            LanguageUtility.getTranslatedMessage("Version :")
                + " "
                + prog.readPersoDataRsseVersion(
                    new WString(getXCubePackage().get().toString() + "/Release_Notes.html")));
      }

      if (isImported)
        mainController.addLogMessage(
            IProgrammer.MSGTYPE.GreenInfo,
            true,
            "The %s package is imported successfully.",
            prog.isMPU ? "STM32MPUSSP-UTIL " : "X-CUBE-RSSe ");

    } else {
      mainController.addLogMessage(
          IProgrammer.MSGTYPE.Error,
          true,
          "The RSSe binaries are missing in this %s package.",
          prog.isMPU ? "STM32MPUSSP-UTIL " : "X-CUBE-RSSe ");
    }

    // update data files paths
    String deviceID = configController.getDeviceID();
    // Data file lists are rebuilt for the connected device even when the release notes are
    // missing.
    getDataFiles(deviceID);

    Optional<Path> path = getXCubePackage();

    // update package path text field
    if (path.isPresent() && !XCubeUtility.isDirectoryEmpty(path.get())) {
      // The path field is filled only for a present, non-empty package folder, with the RSSe or
      // SSP subfolder appended.
      if (!prog.isMPU) rssePackage.setText(path.get() + "/RSSe");
      else mpuSspUtil.setText(path.get() + "/SSP");
    }
  }

  /**
   * Lets the user pick a .zip, deletes any package already in xCubePath, unzips the new one there
   * on a worker thread, then refreshes the UI back on the FX thread.
   */
  private void importXCubePackage() {

    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(
        LanguageUtility.getTranslatedMessage("Choose")
            + " "
            + (prog.isMPU ? "STM32MPUSSP-UTIL " : "X-CUBE-RSSe ")
            + LanguageUtility.getTranslatedMessage("package"));

    fileChooser
        .getExtensionFilters()
        .add(
            new FileChooser.ExtensionFilter(
                LanguageUtility.getTranslatedMessage("Package"), "*.zip", "*.ZIP"));

    if (MainWindowController.lastOpenFileDir != null
        && MainWindowController.lastOpenFileDir.exists()) {
      fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
    }

    Window ownerWindow;

    if (!prog.isMPU) ownerWindow = importRSSePBtn.getScene().getWindow();
    else ownerWindow = importMpuSspBtn.getScene().getWindow();

    File file = fileChooser.showOpenDialog(ownerWindow);
    // Nothing happens when the dialog is cancelled or when no package location is known yet.
    if (file != null && xCubePath != null) {
      if (Files.exists(xCubePath)) {
        // The combo for the active family is emptied only when deletion succeeds, since its
        // entries pointed into the deleted folder.
        if (XCubeUtility.deleteXCube(xCubePath)) {
          if (prog.isMPU) selectTfaFile.getItems().clear();
          else selectRSSeFile.getItems().clear();
          xCubePath = getXCubePackage().get();
        }
      }

      // Both paths are wrapped before going async, so the unzip uses the location as it stands
      // now.
      WString extractedZipDir = new WString(xCubePath.toString());
      WString zipFile = new WString(file.getAbsolutePath());
      // Runs on the common fork-join pool so the FX thread stays responsive during extraction.
      CompletableFuture.supplyAsync(
              () -> {
                return XCubeUtility.unzipXCube(zipFile, extractedZipDir);
              })
          .thenAccept(
              status -> {
                if (status && Files.exists(xCubePath)) {
                  // UI updates must happen on the FX thread, so both outcomes are posted back with
                  // runLater.
                  Platform.runLater(
                      () -> {
                        updateXCubeInformation(true);
                        xCubePath = getXCubePackage().get();

                        // The online version check runs only when XCubeUtility.isServerConnected
                        // is set.
                        if (XCubeUtility.isServerConnected) {
                          checkXCubeVersion();
                        }
                      });
                } else {
                  Platform.runLater(
                      () ->
                          mainController.addLogMessage(
                              IProgrammer.MSGTYPE.Error,
                              true,
                              "Unable to import the %s package",
                              prog.isMPU ? "STM32MPUSSP-UTIL " : "X-CUBE-RSSe "));
                }
              });
    }
  }
    /**
     * Manage X-CUBE-RSSe / STM32MPUSSP-UTIL package upgrade
     */
    @FXML
    private void upgradeXCubePackage() {
        // Show the confirmation popup
        XCubeLicenseDialog licenseDialog = new XCubeLicenseDialog((Stage) xCubeRSSeUpgradeBtn.getScene().getWindow());
        // showAndWait blocks until the dialog closes, so isAccepted reflects the user's final
        // choice.
        licenseDialog.showAndWait();
        // Return if the upgrade is declined
        if(!licenseDialog.isAccepted())    return;


        // The server base URL is extended with a package-specific folder name, one for MPU targets
        // and another for the rest.
        String xCubeUrlServer = XCubeUtility.getXCubeUrlServer()+ (!prog.isMPU? "X-CUBE-RSSE/" :  "STM32MPUSSP-UTIL/");


        // Disabling the matching button keeps a second download from starting while this one runs;
        // it is re-enabled only on failure and hidden on success.
        if (prog.isMPU)
            mpuSSPUtilBtn.setDisable(true);
        else
            xCubeRSSeUpgradeBtn.setDisable(true);

        // Download the package in the same place of the current package
        CompletableFuture<XCubeUtility.DownloadResult> downloadStatus = null;
        mainController.addLogMessage(IProgrammer.MSGTYPE.Normal,true,"Downloading the %s in progress...",prog.isMPU? "STM32MPUSSP-UTIL "
                :  "X-CUBE-RSSe ");
        // With no known install path nothing is downloaded, and downloadStatus stays null, which
        // sends control to the error branch at the end.
        if(xCubePath != null) {
            // The last argument is true for the non-MPU package; the download lands in the same
            // folder as the current package.
            downloadStatus = XCubeUtility.downloadXCubePackage(xCubeUrlServer, xCubePath.getParent().toString(), !prog.isMPU);
        }

        if(downloadStatus != null) {
            // The callback runs when the future completes, which may be off the JavaFX thread,
            // hence the Platform.runLater wrappers around the widget changes.
            downloadStatus.thenAccept(downloadResult -> {
                if(downloadResult.isSucceed()) {
                    mainController.addLogMessage(IProgrammer.MSGTYPE.GreenInfo,true, downloadResult.getMessage());
                    Platform.runLater(() -> {
                        com.st.utility.Utility.messagePopup(Alert.AlertType.INFORMATION, downloadResult.getMessage(),
                                prog.isMPU? "STM32MPUSSP-UTIL "
                                        :  "X-CUBE-RSSe upgrade", null, true, false);
                        if (prog.isMPU){
                            mpuSSPUtilBtn.setVisible(false);
                            mpuSSpUtilStatus.setText(LanguageUtility.getTranslatedMessage("Package status: Up-to-date"));
                            sspMainChanges.setVisible(false);
                        }

                        else {
                            xCubeRSSeUpgradeBtn.setVisible(false);
                            mainChanges.setVisible(false);
                            RSSePkgStatus.setText(LanguageUtility.getTranslatedMessage("Package status: Up-to-date"));
                        }


                        // After success the package information is refreshed and xCubePath is
                        // resolved again, so a later upgrade targets the new package; if
                        // getXCubePackage returns empty, the old path is kept.
                        updateXCubeInformation(false);
                        final Optional<Path> path = getXCubePackage();
                        path.ifPresent(value -> xCubePath = value);

                        sspMainChanges.setVisible(false);
                    });
                } else {
                    // On failure the button is re-enabled so the user can retry, and the message
                    // is both logged and shown in a popup.
                    Platform.runLater(() -> {
                        if (prog.isMPU)
                            mpuSSPUtilBtn.setDisable(false);
                        else
                            xCubeRSSeUpgradeBtn.setDisable(false);
                        mainController.addLogMessage(IProgrammer.MSGTYPE.Error,false,downloadResult.getMessage());
                        com.st.utility.Utility.messagePopup(Alert.AlertType.ERROR, downloadResult.getMessage(),"Error", null, true, false);
                    });
                }
            });
        } else {
            // Reached only when xCubePath was null; the same format string feeds the log and,
            // through String.format, the popup.
            mainController.addLogMessage(IProgrammer.MSGTYPE.Error,true,XCubeConstants.Error_PackageDownload_Failed,prog.isMPU? "STM32MPUSSP-UTIL "
                    :  "X-CUBE-RSSe ");
            com.st.utility.Utility.messagePopup(Alert.AlertType.ERROR, String.format(XCubeConstants.Error_PackageDownload_Failed,
                    prog.isMPU? "STM32MPUSSP-UTIL "
                            :  "X-CUBE-RSSe "), "Error", null, true);
        }
    }

    /**
     * This handler and openSSPXCubePackage both delegate to importXCubePackage, so the MPU and
     * non-MPU views share one import path.
     */
    @FXML
    private void openXCubeFile(){
        importXCubePackage();
    }

    @FXML
    private void openSSPXCubePackage() {
        importXCubePackage();
    }

    /**
     * Reads a CSV shipped inside the installed package and fills the file combo box for rows whose
     * die ID, column 0, equals selectedDevice ignoring case; getXCubePackage() must return a
     * present path. Column 1 names a subfolder and column 3 a file name under the package's SSP or
     * RSSe folder. Example: with dataPath ending in /RSSe/, the row 'X,dev,a,f.bin,b' and
     * selectedDevice 'x' give the file /RSSe/dev/f.bin.
     */
    private void getDataFiles(String selectedDevice) {

        String dataPath = getXCubePackage().get().toString();
        String csvFilePath;

        if(Programmer.getInstance().isMPU) {
            dataPath += "/SSP/";
            csvFilePath = dataPath + "SSP.csv";
        }
        else {
            dataPath += "/RSSe/";
            csvFilePath = dataPath + "RSSe.csv";
        }

        File csvFile = new File(csvFilePath);
        // A missing CSV leaves the combo box and the lists untouched.
        if(!csvFile.exists())
            return;

        try (BufferedReader br = new BufferedReader(new FileReader(csvFilePath))) {

            // Skip header
            String line = br.readLine();

            // Items are cleared only after the CSV has opened, so a file that fails to open keeps
            // the previous choices; the static lists are not cleared here.
            if(Programmer.getInstance().isMPU)
                selectTfaFile.getItems().clear();
            else
                selectRSSeFile.getItems().clear();

            // The first readLine consumed the header; this one fetches the first data row, and
            // every path through the loop must read the next line before continuing, or the loop
            // would never end.
            line = br.readLine();
            while(line != null) {

                final String[] columns = line.split(",");

                // Skip rows with too few columns
                if(columns.length < 5) {
                    // Rows that split into fewer than five fields, blank lines included, are
                    // skipped.
                    line = br.readLine();
                    continue;
                }

                final String dieId = columns[0];

                // Only get features files for the current hardware
                if(dieId.compareToIgnoreCase(selectedDevice) == 0) {
                    final String device = columns[1];
                    final String fileRSSe = columns[3];

                    final File rsseFile = new File(dataPath + device + '/' + fileRSSe);

                    if( !rsseFile.getAbsolutePath().isEmpty() ) {
                        if(Programmer.getInstance().isMPU) {
                            // Duplicates are filtered separately for the combo box, which holds
                            // absolute paths, and for the list, which holds the path as built,
                            // since the two can differ in form.
                            if (!selectTfaFile.getItems().contains(rsseFile.getAbsolutePath()))
                                selectTfaFile.getItems().add(rsseFile.getAbsolutePath());
                            if (!tfaFilesList.contains(dataPath + device + '/' + fileRSSe))
                                tfaFilesList.add(dataPath + device + '/' + fileRSSe);
                        }
                        else {
                            if (!selectRSSeFile.getItems().contains(rsseFile.getAbsolutePath()))
                                selectRSSeFile.getItems().add(rsseFile.getAbsolutePath());
                            if(!selectedRSSeFile.contains(rsseFile))
                                selectedRSSeFile.add(rsseFile);
                        }
                    }
                }

                line = br.readLine();
            }

        } catch(IOException ee) {
            // A read error returns without selecting anything, leaving any rows already added in
            // place.
            return;
        }

        // Selection is deferred to the JavaFX thread and picks the first row added, or nothing if
        // no row matched.
        Platform.runLater(() -> {
            if(Programmer.getInstance().isMPU)
                selectTfaFile.getSelectionModel().selectFirst();
            else
                selectRSSeFile.getSelectionModel().selectFirst();
        });
    }
    /**
     * Lets the user pick a .ecsv or .csv module file, keeps it in a capped list of recent picks
     * and records it as filePathEcsv.
     */
    @FXML
    private void browseEcsvFile(ActionEvent actionEvent) {
        final FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open external Modules File"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Modules files"), "*.ecsv", "*.csv"));

        // Reopens in the folder of the previous pick, shared through
        // MainWindowController.lastOpenFileEcsv, but only if that folder still exists.
        if (MainWindowController.lastOpenFileEcsv != null && MainWindowController.lastOpenFileEcsv.exists()) {
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileEcsv);
        }
        final File file = fileChooser.showOpenDialog(browseEcsvFile.getScene().getWindow());

        // A cancelled dialog returns null and changes nothing.
        if (file != null) {
            if(!selectEcsvFile.getItems().contains(file.getAbsolutePath())){
                // Adding is allowed while the box holds up to ten entries, so it can grow to
                // eleven; after that, the oldest entry at index 0 is dropped from both lists
                // before the new one is appended. Example: with 11 items, a new file removes item
                // 0 and the count stays at 11.
                if(selectEcsvFile.getItems().size() <= 10 ){
                    ecsvFilesList.add(file.getAbsolutePath());
                    selectEcsvFile.getItems().add(file.getAbsolutePath());
                }
                else
                {
                    ecsvFilesList.remove(0);
                    selectEcsvFile.getItems().remove(0);
                    ecsvFilesList.add(file.getAbsolutePath());
                    selectEcsvFile.getItems().add(file.getAbsolutePath());
                }

            }
            // A path already listed is not added again, but it is still selected and becomes the
            // current file.
            MainWindowController.lastOpenFileEcsv = file.getParentFile();
            selectEcsvFile.getSelectionModel().select(file.getAbsolutePath());
            filePathEcsv = file.getAbsolutePath();


        }
    }
    /**
     * Starts the program at PathTPC with the arguments '-tab ssp 0' when the TPC file exists; the
     * existence check uses TPC, not PathTPC. An error dialog appears when the file is missing or
     * when starting the process throws.
     */
    private void onTpcLaunch(File TPC, String PathTPC, ActionEvent event) {


        if(!TPC.exists())
        {
            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Cannot launch TPC for the current install package"));
            message.initOwner(TPCHypLink.getScene().getWindow());
            message.setHeaderText(null);
            message.showAndWait();
            return;
        }
        // Launch the TPC for the corresponding package
        try {
            Runtime.getRuntime().exec(PathTPC + " -tab ssp 0");
        } catch(Exception e){
            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Cannot launch TPC for the current install package"));
            message.initOwner(sspTPCHypLink.getScene().getWindow());
            message.setHeaderText(null);
            message.showAndWait();
        }

    }
    private void onDisplayAction(ActionEvent event) {
        Display();
    }
    /**
     * Keeps the combo text, trimmed, only when it ends in '.c'; any other value resets
     * folderPathOTP to empty. The endsWith test runs on the untrimmed value, so a path ending in
     * '.c ' with a trailing space is rejected.
     */
    private void onOtpPathChanged(ActionEvent event) {

        folderPathOTP=(otpPathCombobox.getValue().endsWith(".c")? otpPathCombobox.getValue().trim():"");

    }

    /**
     * Runs one debug-authentication attempt with the password, key and certificate files chosen in
     * the DA combo boxes, only when retry is 1 and cycle differs from Cycle_Open. An open cycle
     * shows an error and resets the view; any other case asks the user to run discovery first. The
     * caller's AtomicReferences carry the chosen values out, and its native Pointers receive
     * copies of the strings before prog.DebugAuth is called.
     */
    private void onDiscoDebugAuthWithPermissions(AtomicInteger retry, String cycle, String Cycle_Open, AtomicReference pwd, AtomicReference key, AtomicReference certif, permissions perm, AtomicReference per, Pointer pwdPtr, Pointer keyPtr, Pointer certifPtr, Pointer perPtr, WString SN, ActionEvent event) {

        String str = "";
        int i=0;
        if((retry.get()==1) && (!cycle.equals(Cycle_Open)) ){

            // Without a selected password file the attempt stops before anything is set or sent.
            if(DAPwdFile.getSelectionModel().getSelectedItem() ==null ){
                Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("please enter the correct file path"));
                message.setHeaderText(null);
                message.initOwner(LockRDP1.getScene().getWindow());
                message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                message.showAndWait();
                return;
            }

            // Each reference is overwritten only when its combo box has items; otherwise the value
            // passed in by the caller is kept.
            if(DAPwdFile.getItems().size()!=0){
                mainController.progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                pwd.set(DAPwdFile.getSelectionModel().getSelectedItem());

            }

            if (DAKeyFile.getItems().size()!=0){
                key.set(DAKeyFile.getSelectionModel().getSelectedItem());

            }
            if (DACertFile.getItems().size()!=0){
                certif.set(DACertFile.getSelectionModel().getSelectedItem());

            }
            // Builds one character per permission row, '1' if its RadioButton is selected; the
            // loop always reads exactly eight rows. Example: rows 0 and 2 selected gives
            // '10100000'.
            if(!permissionData.isEmpty())
            {
                for(i=0;i<8;i++){
                    permissions permission = permissionData.get(i);
                    boolean bool = permission.select.isSelected();
                    if(bool){
                        str+="1";
                    }else
                    {
                        str+="0";
                    }
                } per.set(str);
            }


            if(DAPwdFile.getSelectionModel().getSelectedItem() != null)
            {
                // Pointer.setString writes each string into native memory at offset 0, so every
                // Pointer must be large enough for its value.
                pwdPtr.setString(0L,((String) pwd.get()));
                String res = pwdPtr.getString(10);
            }
            keyPtr.setString(0L,((String)key.get()));
            certifPtr.setString(0L,((String) certif.get()));
            String res2 = certifPtr.getString(0);
            perPtr.setString(0L,((String) per.get()));


            WString PWD = new WString((String) pwd.get());
            WString KEY = new WString((String) key.get());
            WString CERTIF = new WString((String) certif.get());
            WString PER = new WString((String)per.get());
            int AUTHCMODULE=1;
            // AUTHCMODULE is passed as 1, and the return value is not used; what follows depends
            // only on a password file being selected.
            prog.DebugAuth(PWD,KEY,CERTIF,PER,AUTHCMODULE,SN);

            if(DAPwdFile.getSelectionModel().getSelectedItem() != null)
            {
                // Marks the step as done by showing s1 and e3b and hiding e1 and s3b.
                s1.setVisible(true);        s1.setManaged(true);
                e1.setVisible(false);       e1.setManaged(false);
                s3b.setVisible(false);      s3b.setManaged(false);
                e3b.setVisible(true);       e3b.setManaged(true);
                // The three-second pause comes before configController disconnects and reconnects
                // the target.
                try {
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                configController.disconnect();
                configController.connect();
                BD.setDisable(false);
                // Resetting retry to 0 sends any further attempt to the 'Discover' error branch
                // until the caller sets it back to 1.
                retry.set(0);
                mainController.progressBar.setProgress(100);
                mainController.progressBar.setStyle("-fx-accent: #BACB16");
                mainController.percent.setText("100%");
                // initializeDebugAuth also runs after the open-cycle error below, so both outcomes
                // end in the same view reset.
                initializeDebugAuth();
            }
        }else if (cycle.equals(Cycle_Open)){

            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("You Can't perform Debug authentication with an 'OPEN' target !"));
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
            initializeDebugAuth();
        }else {

            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("please click on Discover button"));
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
        }
    }

    /**
     * Same attempt as onDiscoDebugAuthWithPermissions, except that the number of permission rows
     * is read from native memory at PNumber, each selected permission's name is also registered
     * through prog.setPermission with a running index, and the reconnect depends on DebugAuth
     * returning 1. No selected password file is required here.
     */
    private void onDiscoDebugAuth(AtomicInteger retry, String cycle, String Cycle_Open, AtomicReference pwd, AtomicReference key, AtomicReference certif, Pointer PNumber, AtomicReference per, Pointer keyPtr, Pointer certifPtr, Pointer perPtr, Pointer countPtr, WString SN, ActionEvent event) {

        String str = "";
        int i=0;
        if(retry.get()==1 && (!cycle.equals(Cycle_Open))){

            mainController.progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

            if(DAPwdFile.getItems().size()!=0)
                pwd.set(DAPwdFile.getSelectionModel().getSelectedItem());
            if (DAKeyFile.getItems().size()!=0)
                key.set(DAKeyFile.getSelectionModel().getSelectedItem());
            if (DACertFile.getItems().size()!=0)
                certif.set(DACertFile.getSelectionModel().getSelectedItem());

            // count starts at -1 and is raised before each setPermission call, so the first
            // selected permission gets index 0. Afterwards count equals the number of selected
            // rows minus one, or -1 when none is selected. Example: rows 1 and 4 selected get
            // indexes 0 and 1, and count ends at 1.
            int count = -1;
            if(!permissionData.isEmpty())
            {
                // PNumber.getInt(0L) is read again on every iteration, and its value must not
                // exceed the size of permissionData.
                for(i=0;i<PNumber.getInt(0L);i++){
                    permissions poo = permissionData.get(i);
                    boolean bool = poo.select.isSelected();
                    if(bool){
                        str+="1";
                        count+=1;
                        prog.setPermission(new WString(poo.getName()),count);
                    }else
                        str+="0";

                }
                per.set(str);
            }
            // checking status
            Pointer aux = prog.getPermission();
            // Reads the registered permissions back as a wide-string array and prints them to
            // standard output.
            for (String test : aux.getWideStringArray(0)) {
                System.out.print("\n current status"+test+ "\n");
            }

            keyPtr.setString(0L,((String)key.get()));

            WString PWD = new WString((String) pwd.get());
            WString KEY = new WString((String) key.get());
            WString CERTIF = new WString((String) certif.get());
            WString PER = new WString((String)per.get());
            certifPtr.setString(0L,((String) certif.get()));
            String res2 = certifPtr.getString(0);
            perPtr.setString(0L,((String) per.get()));
            String res3 = perPtr.getString(0);
            // countPtr receives the final count, so native code sees -1 when no permission was
            // chosen.
            countPtr.setInt(0L,count);


            int AUTHCMODULE=1;
            int status = prog.DebugAuth(PWD,KEY,CERTIF,PER,AUTHCMODULE,SN);
            // The step boxes switch, showing s2 and e3 and hiding e2 and s3, whatever DebugAuth
            // returned.
            s2.setVisible(true);        s2.setManaged(true);
            e2.setVisible(false);       e2.setManaged(false);
            s3.setVisible(false);       s3.setManaged(false);
            e3.setVisible(true);        e3.setManaged(true);

            try {
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only a status of 1 triggers the disconnect and reconnect; BD, retry and the progress
            // bar are reset in every case.
            if(status ==1) {
                configController.disconnect();
                configController.connect();
            }
            int res = keyPtr.getInt(0);


            BD.setDisable(false);
            retry.set(0);
            mainController.progressBar.setProgress(100);
            mainController.progressBar.setStyle("-fx-accent: #BACB16");
            mainController.percent.setText("100%");
            initializeDebugAuth();
        }else if (cycle.equals(Cycle_Open)){
            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("You Can't perform Debug authentication with an 'OPEN' target !"));
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
            initializeDebugAuth();
        }else {
            // Reached when retry is not 1 and the cycle is not open, meaning no attempt has been
            // armed by discovery.
            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("please click on Discover button"));
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
        }
    }

    /**
     * Copies the chosen file names into the caller's AtomicReferences, writes them and the
     * permission bits into the given native buffers, then raises the discovery flag and
     * reconnects. Either alert returns early and leaves all pointers and the state untouched.
     */
    private void discoveryWithPasswords(AtomicInteger discoverState, AtomicReference pwd, AtomicReference key, AtomicReference certif, AtomicReference permissionBits
            , Pointer pwdPointer, Pointer keyPointer, Pointer certPointer, Pointer perPointer, Pointer discoveryPointer, ActionEvent event) {

        // Only state 1 allows setup to go on; any other value shows the "click Discover" alert in
        // the else branch.
        if (discoverState.get() == 1) {

            // The password file is required here, unlike in discoverySetup.
            if (DAPwdFile.getSelectionModel().getSelectedItem() == null) {
                Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("please enter the correct file path"));
                message.setHeaderText(null);
                message.initOwner(LockRDP1.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            } else {

                // A progress of -1 makes the JavaFX bar indeterminate. An empty combo leaves its
                // reference holding what the caller put there, and that value is written to native
                // memory below.
                if (DAPwdFile.getItems().size() != 0) {
                    mainController.progressBar.setProgress(-1);
                    pwd.set(DAPwdFile.getSelectionModel().getSelectedItem());
                }
                if (DAKeyFile.getItems().size() != 0) {
                    key.set(DAKeyFile.getSelectionModel().getSelectedItem());
                }
                if (DACertFile.getItems().size() != 0) {
                    certif.set(DACertFile.getSelectionModel().getSelectedItem());
                }

                permissions permission;
                int i = 0;
                String bits = "";

                // one '1'/'0' character per permission row
                if (!permissionData.isEmpty()) {
                    // Reads rows 0 to 7 in table order, so permissionData must hold at least eight
                    // rows. For example, if only rows 0 and 3 are selected, the string is
                    // "10010000".
                    for (i = 0; i < 8; i++) {

                        permission = permissionData.get(i);
                        boolean selected = permission.select.isSelected();
                        if (selected) {
                            bits = bits + "1";
                        } else {
                            bits = bits + "0";
                        }
                    }

                    // Left unset when there are no rows, so perPointer then receives whatever the
                    // reference already held.
                    permissionBits.set(bits);
                }

                if (DAPwdFile.getSelectionModel().getSelectedItem() != null) {
                    // JNA setString writes the string at offset 0 followed by a terminating NUL,
                    // so the native buffer must be large enough for the whole file name.
                    pwdPointer.setString(0, (String) pwd.get());
                    String s = pwdPointer.getString(10);
                }

                // The key and certificate are written even when their combos were empty, using
                // whatever the references already hold.
                keyPointer.setString(0, (String) key.get());

                certPointer.setString(0, (String) certif.get());
                String s = certPointer.getString(0);

                perPointer.setString(0, (String) permissionBits.get());

                // The flag is set to 1 first and raised to 11 below only while a password is
                // selected.
                discoveryPointer.setInt(0, 1);

                if (this.DAPwdFile.getSelectionModel().getSelectedItem() != null) {
                    // This is the same value 11 that getInput and discoverySetup write after they
                    // store their inputs.
                    discoveryPointer.setInt(0, 11);

                    // Swaps the step indicators: s1 and e3b are shown, e1 and s3b are hidden.
                    // setManaged(false) also takes the hidden boxes out of layout, so they use no
                    // space.
                    s1.setVisible(true);
                    s1.setManaged(true);
                    e1.setVisible(false);
                    e1.setManaged(false);
                    s3b.setVisible(false);
                    s3b.setManaged(false);
                    e3b.setVisible(true);
                    e3b.setManaged(true);

                    // The disconnect and connect run only after every buffer and the flag have
                    // been written.
                    configController.disconnect();
                    configController.connect();

                    BD.setDisable(false);
                    discoveryPointer.getInt(0);

                    // With the state back at 0, another call shows the "click Discover" alert
                    // until discovery sets the state to 1 again.
                    discoverState.set(0);
                    // Any progress of 1 or more draws a full bar, and the percent label is set to
                    // match.
                    mainController.progressBar.setProgress(100);
                    mainController.progressBar.setStyle("-fx-accent: #BACB16");
                    mainController.percent.setText("100%");

                }

            }
        } else {
            Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("please click on Discover button"));
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
    }

    /**
     * Follows the flow of discoveryWithPasswords but without a password. Empty combos fall back to
     * fixed default strings. It writes the key, certificate and bits to native buffers, stores the
     * index of the last selected permission in countPointer and sets the flag to 11.
     */
    private void discoverySetup(AtomicInteger discoverState, Pointer keyPointer, Pointer certPointer, Pointer perPointer, Pointer countPointer, Pointer discoveryPointer, ActionEvent event) {

        if (discoverState.get() == 1) {
            mainController.progressBar.setProgress(-1);
            String pwd, key, certif, permissionBits;

            // These defaults are kept only when a combo has no items; a combo that has items but
            // no selection gives null instead.
            pwd = "aaaaaaa";
            key = "bbbbbbb";
            certif = "cccccc";
            permissionBits = "ddddd";

            if (DAPwdFile.getItems().size() != 0) {
                pwd = DAPwdFile.getSelectionModel().getSelectedItem();
            }
            if (DAKeyFile.getItems().size() != 0) {
                key = DAKeyFile.getSelectionModel().getSelectedItem();
            }
            if (DACertFile.getItems().size() != 0) {
                certif = DACertFile.getSelectionModel().getSelectedItem();
            }

            permissions permission;
            int i = 0;
            String bits = "";
            // index of the last selected permission, 20 when none is selected
            int count = 20;

            if (!permissionData.isEmpty()) {
                // Example: if rows 1 and 4 are selected, the string is "01001000" and count is 4,
                // the last index the loop set. If nothing is selected, the string is "00000000"
                // and count stays 20.
                for (i = 0; i < 8; i++) {

                    permission = permissionData.get(i);
                    boolean selected = permission.select.isSelected();

                    if (selected) {
                        bits = bits + "1";
                        count = i;
                    } else {
                        bits = bits + "0";
                    }
                }
                // With no rows, the fixed default string set above is written instead.
                permissionBits = bits;
            }

            keyPointer.setString(0, key);

            certPointer.setString(0, certif);
            String s = certPointer.getString(0);

            perPointer.setString(0, permissionBits);

            s = perPointer.getString(0);

            // Writes the computed index as an int at offset 0 of countPointer.
            countPointer.setInt(0, count);

            discoveryPointer.setInt(0, 11);

            // Shows s2 and e3 and hides e2 and s3, removing the hidden boxes from layout.
            s2.setVisible(true);
            s2.setManaged(true);
            e2.setVisible(false);
            e2.setManaged(false);
            s3.setVisible(false);
            s3.setManaged(false);
            e3.setVisible(true);
            e3.setManaged(true);

            // As in discoveryWithPasswords, the state returns to 0, so a new discovery is needed
            // before another setup.
            discoverState.set(0);
            i = keyPointer.getInt(0);
            BD.setDisable(false);
            mainController.progressBar.setProgress(100);
            mainController.progressBar.setStyle("-fx-accent: #BACB16");
            mainController.percent.setText("100%");
        } else {
            Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("please click on Discover button"));
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
    }

    /**
     * Shows an error when the TPC file does not exist. Otherwise it asks the main window's
     * services to open PathTPC.
     */
    private void launchTpc(File TPC, MainWindowController OpenLink, String PathTPC, ActionEvent event) {
        if (!TPC.exists()) {

            Alert v = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("Cannot launch TPC for the current install package"));
            v.initOwner(TPCHypLink.getScene().getWindow());
            v.setHeaderText(null);
            v.initOwner(Main.parentStage);
            v.showAndWait();
            return;
        } else {
            // showDocument gets PathTPC, not the File's path, so both arguments must point to the
            // same location for the existence check to mean anything.
            MainWindowController.services.showDocument(PathTPC);
        }
    }

    /**
     * Both release-note handlers do the same thing: pass xCubePath to openReleaseNote.
     */
    private void openXCubeReleaseNoteFromA(ActionEvent event) {
        openReleaseNote(xCubePath);
    }

    private void openXCubeReleaseNoteFromB(ActionEvent event) {
        openReleaseNote(xCubePath);
    }

    /**
     * Builds the log content only when the tab becomes selected and its text flow is still empty,
     * so switching back to the tab does not append the content again.
     */
    private void onSspLogTabSelected(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue && sspLogContent.getChildren().isEmpty()) {
            displayXCubeMainChanges();
        }
    }

    /**
     * Same lazy rule for the xCube log tab: content is built only while xCubeLogContent has no
     * children.
     */
    private void onXCubeLogTabSelected(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue && xCubeLogContent.getChildren().isEmpty()) {
            displayXCubeMainChanges();
        }
    }

    /**
     * On every change it refreshes the file selection and the RDP tab, passing true when the first
     * device entry is selected. When newValue is true it initialises the device and locks the
     * combo, and when false it unlocks the combo.
     */
    private void onDeviceSelectionChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

        setSelectRSSeFile();
        updateRDPRegTab(deviceCbx.getSelectionModel().getSelectedIndex() == 0);

        if (newValue) {
            initSelectedDevice();
            // The package family (X-CUBE-RSSe or STM32MPUSSP-UTIL) follows the connected device.
            initializeXCubeInformation();
            deviceCbx.setDisable(true);
        } else {
            deviceCbx.setDisable(false);
        }

        // FastRomTab is disabled whenever prog reports an MPU, and enabled otherwise.
        FastRomTab.setDisable(prog.isMPU);
    }

    /**
     * Row model for the ParsedSFIInfo table. As a non-static inner class, each instance needs an
     * enclosing controller instance to be created. Each value sits in a JavaFX property, and the
     * setters change the wrapped property's value rather than replacing the property.
     */
    public class ParsedInfoModel {

        private SimpleIntegerProperty Index;
        private SimpleStringProperty Type;
        private SimpleIntegerProperty Size;
        private SimpleStringProperty Address;

        public ParsedInfoModel(int Index, String Type, int Size, String Address) {
            this.Index = new SimpleIntegerProperty(Index);
            this.Type = new SimpleStringProperty(Type);
            this.Size = new SimpleIntegerProperty(Size);
            this.Address = new SimpleStringProperty(Address);

        }

        public int getIndex() {
            return Index.get();
        }

        public void setIndex(int Index) {
            this.Index.set(Index);
        }

        public String getType() {
            return Type.get();
        }

        public void setType(String Type) {
            this.Type.set(Type);
        }

        public int getSize() {
            return Size.get();
        }

        public void setSize(int Size) {
            this.Size.set(Size);
        }

        public String getAddress() {
            return Address.get();
        }

        public void setAddress(String Address) {
            this.Address.set(Address);
        }

    }

    /**
     * A header/info row model, typed for both the hsmInfo and sspHsmInfo tables. Its setters
     * update the existing properties in place.
     */
    public class HsmModel {

        private SimpleStringProperty header;
        private SimpleStringProperty info;

        public HsmModel(String header, String info) {
            this.header = new SimpleStringProperty(header);
            this.info = new SimpleStringProperty(info);
        }

        public String getHeader() {
            return header.get();
        }

        public void setHeader(String header) {
            this.header.set(header);
        }

        public String getInfo() {
            return info.get();
        }

        public void setInfo(String info) {
            this.info.set(info);
        }

    }

    /**
     * A name/value row model, typed for the obk and DiscoveryTab tables. Its properties are
     * public, so they can also be changed without the setters.
     */
    public class parsed {
        public SimpleStringProperty name;
        public SimpleStringProperty value;

        public parsed(String name, String value) {
            this.name = new SimpleStringProperty(name);
            this.value = new SimpleStringProperty(value);

        }

        public String getName() {
            return name.get();
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public String getValue() {
            return value.get();
        }

        public void setValue(String value) {
            this.value.set(value);
        }
    }

    /**
     * Permission row model for the check and fake tables. Each row carries its own RadioButton
     * beside the name.
     */
    public class permissions {
        public SimpleStringProperty name;
        public RadioButton select;

        public permissions(String name) {
            this.name = new SimpleStringProperty(name);
            // Each row gets a fresh RadioButton that is not placed in any ToggleGroup here, so
            // selecting one row's button does not clear the others.
            this.select = new RadioButton();

        }

        public String getName() {
            return name.get();
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public RadioButton getSelect() {
            return select;
        }

        public void setSelect(RadioButton select) {
            // Replaces the row's button object itself, so a table cell still showing the old
            // button will not reflect the new one until it is redrawn.
            this.select = select;
        }

    }

    /**
     * Holds no state. The same identifier also names the ObservableList field above, which Java
     * allows because types and fields live in separate namespaces.
     */
    public class discoveryParams {
        public discoveryParams() {

        }
    }

	
	/**
	 * Selection model that ignores every request: no cell is ever reported selected, and select,
	 * clear and arrow-navigation calls do nothing, so the segment table cannot be selected by the
	 * user.
	 */
	private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S>{
		 public TableNoSelection(TableView<S> tableView) {
			 super(tableView);
		 }
		 @Override
		 public ObservableList<TablePosition> getSelectedCells() {
			 return FXCollections.emptyObservableList();
		 }
		 @Override
		 public boolean isSelected(int row, TableColumn<S, ?> column) {
			 return false;
		 }
		 @Override
		 public void select(int row, TableColumn<S, ?> column) {
		 }
		 @Override
		 public void clearAndSelect(int row, TableColumn<S, ?> column) {
		 }
		 @Override
		 public void clearSelection(int row, TableColumn<S, ?> column) {
		 }
		 @Override
		 public void selectLeftCell() {
		 }
		 @Override
		 public void selectRightCell() {
		 }
		 @Override
		 public void selectAboveCell() {
		 }
		 @Override
		 public void selectBelowCell() {
		 }
	}

    /**
     * Reads the native discovery flag. A value of 1 rebuilds the eight rows and shows V3/H3 only.
     * A value of 2 rebuilds them and shows V1/H1 and V2/H2. Any other value changes nothing.
     */
    class disco extends Thread {

        @Override
        public void run() {

            Pointer discoveryPointer = prog.getDiscoveryPointer();
            if (discoveryPointer.getInt(0) == 1) {
                // Clearing first ensures exactly eight rows, the count the encoding loops read.
                permissionData.clear();
                permissionData.addAll(
                        new permissions("Non-Secure Intrusive Debug (Level1)"),
                        new permissions("Non-Secure Intrusive Debug (Level2)"),
                        new permissions("Non-Secure Intrusive Debug (Level3)"),
                        new permissions("Secure Intrusive Debug (Level1)"),
                        new permissions("Secure Intrusive Debug (Level2)"),
                        new permissions("Secure Intrusive Debug (Level3)"),
                        new permissions("Partial Regression"),
                        new permissions("Full Regression"));
                check.setItems(permissionData);
                permissions permission = permissionData.get(1);

                // Sets a fixed row height of 40 pixels and a minimum table width of 400.
                check.setFixedCellSize(40);
                check.setMinWidth(400);

                V1.setVisible(false);
                V1.setManaged(false);
                H1.setVisible(false);
                H1.setManaged(false);

                V2.setVisible(false);
                V2.setManaged(false);
                H2.setVisible(false);
                H2.setManaged(false);

                V3.setVisible(true);
                V3.setManaged(true);
                H3.setVisible(true);
                H3.setManaged(true);

                // V4 and H4 are hidden but stay managed, so they still take up layout space.
                V4.setVisible(false);
                V4.setManaged(true);
                H4.setVisible(false);
                H4.setManaged(true);

            }

            // Reads the native flag again rather than using else, so this check sees the current
            // value.
            if (discoveryPointer.getInt(0) == 2) {
                permissionData.clear();
                permissionData.addAll(
                        new permissions("Non-Secure Intrusive Debug (Level1)"),
                        new permissions("Non-Secure Intrusive Debug (Level2)"),
                        new permissions("Non-Secure Intrusive Debug (Level3)"),
                        new permissions("Secure Intrusive Debug (Level1)"),
                        new permissions("Secure Intrusive Debug (Level2)"),
                        new permissions("Secure Intrusive Debug (Level3)"),
                        new permissions("Partial Regression"),
                        new permissions("Full Regression"));
                check.setItems(permissionData);
                permissions permission = permissionData.get(1);

                check.setFixedCellSize(40);
                check.setMinWidth(400);

                V1.setVisible(true);
                V1.setManaged(true);
                H1.setVisible(true);
                H1.setManaged(true);

                V2.setVisible(true);
                V2.setManaged(true);
                H2.setVisible(true);
                H2.setManaged(true);

                V3.setVisible(false);
                V3.setManaged(false);
                H3.setVisible(false);
                H3.setManaged(false);

                // Only visibility changes here; V4 and H4 keep whatever managed state they had.
                V4.setVisible(false);
                H4.setVisible(false);

            }
        }
    }

    /**
     * Gathers input like discoverySetup but changes nothing in the UI. It applies defaults for
     * empty combos and builds the eight-row bit string. It writes the password, key, certificate
     * and bits into the Programmer's native buffers, and sets the discovery flag to 11 only after
     * all of them are filled.
     */
    class getInput extends Thread {

        @Override
        public void run() {
            String pwd, key, certif, permissionBits;

            pwd = "aaaaaaa";
            key = "bbbbbbb";
            certif = "cccccc";
            permissionBits = "ddddd";

            if (DAPwdFile.getItems().size() != 0) {
                pwd = DAPwdFile.getSelectionModel().getSelectedItem();
            }
            if (DAKeyFile.getItems().size() != 0) {
                key = DAKeyFile.getSelectionModel().getSelectedItem();
            }
            if (DACertFile.getItems().size() != 0) {
                certif = DACertFile.getSelectionModel().getSelectedItem();
            }

            permissions permission;
            int i = 0;
            String bits = "";

            if (!permissionData.isEmpty()) {
                for (i = 0; i < 8; i++) {

                    permission = permissionData.get(i);
                    boolean selected = permission.select.isSelected();
                    if (selected) {
                        bits = bits + "1";
                    } else {
                        bits = bits + "0";
                    }
                }

                permissionBits = bits;
            }

            // Each pointer is fetched from prog when it is written rather than passed in.
            Pointer pwdPointer = prog.getPwdPointer();
            pwdPointer.setString(0, pwd);

            Pointer keyPointer = prog.getKeyPointer();
            keyPointer.setString(0, key);

            Pointer certPointer = prog.getCertPointer();
            certPointer.setString(0, certif);

            Pointer perPointer = prog.getPerPointer();
            perPointer.setString(0, permissionBits);

            Pointer discoveryPointer = prog.getDiscoveryPointer();
            discoveryPointer.setInt(0, 11);
        }
    }

    /**
     * Calls DebugAuth with fixed strings and the selected serial, and keeps the return code in its
     * result field for a caller to read after the thread ends.
     */
    class auth extends Thread {

        int result;

        @Override
        public void run() {
            // Thread.interrupted() also clears the interrupt flag. An interrupted thread skips the
            // whole body, so the result field stays 0.
            if (!Thread.interrupted()) {

                Pointer discoveryPointer = prog.getDiscoveryPointer();

                // A flag of 1 shows the abort error, and authentication then goes ahead anyway.
                if (discoveryPointer.getInt(0) == 1) {

                    Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("You cannot abort authentication !"));

                    message.setHeaderText(null);
                    message.initOwner(LockRDP1.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                }

                String pwd, key, certif, permissionBits;

                pwd = "aaaaaaa";
                key = "bbbbbbb";
                certif = "cccccc";
                permissionBits = "ddddd";

                // WString passes each value to the native call as a wide-character string.
                WString pwdString = new WString(pwd);
                WString keyString = new WString(key);
                WString certString = new WString(certif);
                WString perString = new WString(permissionBits);
                // The selected serial comes from configController, which must be non-null at this
                // point.
                WString SN = new WString(configController.selectedSerial);

                // 99 stays the result when DebugAuth throws, after the communication error alert
                // is shown.
                int result = 99;

                try {
                    result = prog.DebugAuth(pwdString, keyString, certString, perString, 2, SN);

                } catch (Exception e) {

                    Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("Communication error"));
                    message.setHeaderText(null);
                    message.initOwner(LockRDP1.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();

                }

                // The local variable hides the field inside run, so this line copies the outcome
                // out to the field.
                this.result = result;

            }
        }
    }
}
