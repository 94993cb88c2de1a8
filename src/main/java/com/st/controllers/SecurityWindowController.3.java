/*
 * Drives a security window: it forwards RDP lock, unlock and password-disable requests to
 * RDPRegWithPwdController, and it sets up the SFI tab with its license, SFI, RSSe, MCSV and ECSV
 * file pickers and an HSM info table. Most actions read the password text fields and pass them
 * straight to that controller, then clear fields depending on its return value.
 * initializeSFIinterface must run after configController is set and after the FXML fields are
 * injected, because it reads configController.isConnected and configController.b.deviceId. Static
 * lists and paths keep the file history and the selections between runs of initializeSFIinterface,
 * and the browse handlers append to them.
 */
package com.st.controllers;
import com.st.controllers.SecurityWindow.RDPRegWithPwdController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.updaterManager.Utility;
import java.io.File;
import java.util.ArrayList;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The FXML-injected controls are only usable after loading; the static fields are shared by every
 * instance of this controller.
 */
public class SecurityWindowController implements Initializable {
    @FXML
    private TextField PasswordRDP1First;
    @FXML
    private TextField PasswordRDP1Second;
    @FXML
    private TextField PasswordRDP1Third;
    @FXML
    private TextField PasswordRDP1Forth;
    @FXML
    public static String PasswRDP1First = "";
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
    private Button DisablePswdRDP1;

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
    public Tab SFI;

    //With license or HSM
    @FXML
    private RadioButton sfiWithLicense;

    @FXML
    private RadioButton sfiWithHsm;

    /**
     * Recreated by every call to initializeSFIinterface so that the two radio buttons are mutually
     * exclusive.
     */
    private ToggleGroup togo;

    //Link to Open STM32 Trusted Package Creator
    @FXML
    public Hyperlink TPCHypLink;

    @FXML
    private ComboBox<String> sfiLicenseFile;
    /**
     * Remembered selections, written by the combo-box editor listeners and the browse handlers and
     * used to reselect an entry when the lists are refilled.
     */
    public static String filePathLicense;
    public static String filePathMcsv;
    public static String filePathEcsv;
    /**
     * History of license paths; initializeSFIinterface copies it into the combo box.
     */
    public static ArrayList<String> sfiLicenseFilesList = new ArrayList<>();

    @FXML
    private Button browseSfiFile;

    @FXML
    private Button browseRSSeFile;

    @FXML
    private ComboBox<String> selectSfiFile;
    public static String filePathSFI;
    /**
     * Kept in step with the selectSfiFile items by browseSfiFile, which removes index 0 from both
     * lists together.
     */
    public static ArrayList<String> sfiFilesList = new ArrayList<>();


    @FXML
    public ComboBox<String> selectRSSeFile;

    @FXML
    private ComboBox<String> selectMcsvFile;

    @FXML
    private ComboBox<String> selectEcsvFile;
    public static String filePathRSSe;
    /**
     * The RSSe list is kept in step with its combo box by selectRSSeFile; the MCSV and ECSV lists
     * are only read here to refill their combo boxes.
     */
    public static ArrayList<String> RSSeFilesList = new ArrayList<>();
    public static ArrayList<String> mcsvFilesList = new ArrayList<>();
    public static ArrayList<String> ecsvFilesList = new ArrayList<>();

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
    /**
     * After initializeSFIinterface runs it holds the last entry of
     * ExternalWindowController.selectedExtLoaders; when that list is empty it keeps its previous
     * value.
     */
    public static String externaLoader = "";


    //HSM Content
    @FXML
    private Spinner<Integer> hsmSlotID;

    @FXML
    private TableView<HsmModel> hsmInfo;

    @FXML
    private TableColumn hsmHeader;

    @FXML
    private TableColumn hsmInfos;

    /**
     * Backs hsmInfo; its size feeds the max-height binding, so adding rows makes the table taller.
     */
    ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();

    @FXML
    private ComboBox deviceCbx;

    /**
     * Row model for the HSM table: the header column holds a translated label and the info column
     * holds its value, each stored in a string property behind plain getters and setters.
     */
    public class     HsmModel{
        private SimpleStringProperty header;
        private SimpleStringProperty info;
        public HsmModel(String header, String info) {
            this.header = new SimpleStringProperty(header);
            this.info = new SimpleStringProperty(info);
        }
        public String getHeader() {return this.header.get();}
        public void setHeader(String fName) {this.header.set(fName);}
        public String getInfo() {return this.info.get();}
        public void setInfo(String fName) {this.info.set(fName);}
    }

    /**
     * Selection model that makes the HSM table read-only for selection: it reports no selected
     * cells, says every cell is unselected, and ignores cell selection and arrow-key moves.
     */
    private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S> {
        public TableNoSelection(TableView<S> tableView) { super(tableView); }

        /**
         * An empty list means nothing is ever highlighted.
         */
        @Override public ObservableList<TablePosition> getSelectedCells() {return FXCollections.emptyObservableList();}
        @Override public boolean isSelected(int row, TableColumn<S, ?> column) {return false;}
        @Override public void select(int row, TableColumn<S, ?> column) {}
        @Override public void clearAndSelect(int row, TableColumn<S, ?> column) {}
        @Override public void clearSelection(int row, TableColumn<S, ?> column) {}
        @Override public void selectLeftCell() {}
        @Override public void selectRightCell() {}
        @Override public void selectAboveCell() {}
        @Override public void selectBelowCell() {}
    }

    private ConfigController configController=null;
    private MainWindowController mainController=null;
    /**
     * Created along with the controller, so the null checks in the RDP handlers never skip the
     * call in the shown code.
     */
    private RDPRegWithPwdController rdpRegWithPwdController = new RDPRegWithPwdController();
    /**
     * Separate from configController.isConnected, which is the flag the methods below consult.
     */
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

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
        TPCHypLink.setOnAction(event -> _lambda$initializeSFIinterface$15(TPC, OpenLink, PathTPC, event));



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

}
