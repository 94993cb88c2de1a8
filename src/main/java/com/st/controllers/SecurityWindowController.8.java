/*
 * Drives the security tabs of a JavaFX window: file pickers for OBKey, license, SSP and TFA files,
 * an HSM information table, and parsing of an .obk header. Each browse handler keeps a combo box
 * and a matching static path list in step and stores the chosen path and folder in static fields,
 * so initializeSSPinterface can refill the combo boxes when the view is built again.
 * initializeSSPinterface enables or disables tabs from the connection state and device kind
 * reported by the shared Programmer, then sets up the HSM table, slot spinner and phase text.
 * refreshSspHSM later fills that table by querying the programmer for the spinner's slot.
 */
package com.st.controllers;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.Pointer;
import java.io.File;
import java.io.FileInputStream;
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
import javafx.scene.control.Alert;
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
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

public class SecurityWindowController implements Initializable {


    /*
     *
     * Definition des differents composants du fichier FXML
     *
     */

    @FXML public Tab RDPRegPswd;
    @FXML public Tab SFI;
    /**
     * Mirrors the items of OBKeyFile; being static, the history outlives any single controller
     * instance.
     */
    public  static ArrayList<String> OBKEYFilesList = new ArrayList<>();

    /**
     * Last path picked in browseobkfile, kept for other code to read after the dialog closes.
     */
    public static String filePathOBKey;
    @FXML
    private ComboBox<String> OBKeyFile;
    @FXML
    private Button browseobk;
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
     * Given to sspHsmInfo as its items in initializeSSPinterface.
     */
    ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();

    @FXML public Tab SSP;
    /*** SSP properties ***/
    @FXML
    private Button browseSspLicenseFile;
    @FXML
    private ComboBox<String> sspLicenseFile;
    public  static ArrayList<String> sspLicenseFilesList = new ArrayList<>();
    @FXML
    private Button browseSspFile;
    @FXML
    private ComboBox<String> selectSspFile;
    public  static ArrayList<String> sspFilesList = new ArrayList<>();
    public static String filePathSSP;
    @FXML
    private ComboBox<String> selectTfaFile;
    public static String filePathTFA;
    @FXML
    private Button browseTfaFile;
    public  static ArrayList<String> tfaFilesList = new ArrayList<>();
    @FXML
    private RadioButton sspWithLicense;
    @FXML private RadioButton sspWithHsm;
    private ToggleGroup ssptogo;
    @FXML
    private Spinner<Integer> sspHsmSlotID;
    /**
     * Filled with blank rows in initializeSSPinterface and with real values by refreshSspHSM,
     * which also sets it as sspHsmInfo's items.
     */
    ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();
    @FXML public Hyperlink sspTPCHypLink;
    /**
     * Consulted in initializeSSPinterface to restore the license combo box selection.
     */
    public static String sspFilePathLicense ;
    @FXML private Text sspActualPhase;
    @FXML private Tab OBKeyProv;
    @FXML
    private TableView<parsed> obk;
    /**
     * Holds the three rows shown in the obk table; cleared and refilled on every OBKey pick.
     */
    ObservableList<parsed> parsedData = FXCollections.observableArrayList();

    @FXML public Tab DA;
    /**
     * Shared programmer singleton; every device query and tab decision here goes through it.
     */
    private Programmer prog = Programmer.getInstance();
    private ConfigController configController = null;
    private MainWindowController mainController = null;
    /**
     * Starts false; nothing in this class changes it.
     */
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);
    /*
     *
     * Définition des différentes fonctionnalités accessibles par l'utilisateur
     *
     */

    public class parsed {
        public SimpleStringProperty name;
        public SimpleStringProperty value;

        /**
         * Wraps both strings in properties so table columns can read them through getName and
         * getValue.
         */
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

    public class HsmModel {
        private SimpleStringProperty header;
        private SimpleStringProperty info;
        /**
         * One row of the HSM tables: a label in header and the queried value in info.
         */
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
     * Selection model that ignores every request, so rows of the tables that use it can never be
     * highlighted or navigated with the keyboard.
     */
    private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S> {

        public TableNoSelection(TableView<S> tableView) {
            super(tableView);
        }
        /**
         * An empty list means nothing ever reports as selected, which matches isSelected always
         * returning false.
         */
        @Override public ObservableList<TablePosition> getSelectedCells() {
            return FXCollections.emptyObservableList();
        }

        @Override public boolean isSelected(int row, TableColumn<S, ?> column) {
            return false;
        }

        /**
         * Left empty on purpose so clicks and arrow keys change nothing.
         */
        @Override public void select(int row, TableColumn<S, ?> column) { }
        @Override public void clearAndSelect(int row, TableColumn<S, ?> column) { }
        @Override public void clearSelection(int row, TableColumn<S, ?> column) { }
        @Override public void selectLeftCell() { }
        @Override
        public void selectRightCell() { }
        @Override
        public void selectAboveCell() {}
        @Override
        public void selectBelowCell() {}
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
                // The table shows hsmData here; sspHsmData becomes its items once refreshSspHSM
                // runs.
                sspHsmInfo.setItems(hsmData);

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
                sspHsmInfo.setSelectionModel(new TableNoSelection<>(hsmInfo));
                sspHsmInfo.setFixedCellSize(30);
                // The height limit follows fixed cell size times item count plus 2, both read from
                // hsmInfo, e.g. 30 and 5 rows give 152 pixels.
                sspHsmInfo.maxHeightProperty().bind(hsmInfo.fixedCellSizeProperty().multiply(Bindings.size(hsmInfo.getItems())).add(2));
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
                 sspTPCHypLink.setOnAction(event -> _lambda$initializeSSPinterface$23(TPC, PathTPC, event));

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

}
