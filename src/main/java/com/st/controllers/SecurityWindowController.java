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
import com.st.api.Programmer;
import com.st.controllers.SecurityWindow.RDPRegWithPwdController;
import com.st.controllers.SecurityWindow.XCubeUtility;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.WString;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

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
        isConnected.addListener((observable, oldValue, newValue) -> _lambda$initialize$0(
                observable, oldValue, newValue));

        // event listener on select rsse file list content change
        propRSSeFiles.addPropertyChangeListener(evt -> setSelectRSSeFile());

        // Both change-log panes start hidden. Their expansion listeners handle what happens when
        // the user opens them.
        mainChanges.setVisible(false);
        mainChanges.expandedProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$initialize$2(observable,
                        oldValue, newValue));

        sspMainChanges.setVisible(false);
        sspMainChanges.expandedProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$initialize$3(observable,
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
        mpuSspUtilReleaseNote.setOnAction(event -> _lambda$initializeXCubeInformation$6(event));
        releaseNoteLink.setOnAction(event -> _lambda$initializeXCubeInformation$7(event));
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

}
