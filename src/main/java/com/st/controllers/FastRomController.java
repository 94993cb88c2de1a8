/*
 * Keeps a local SQLite part database up to date and uses it to drive a JavaFX form that builds a
 * zip package for one selected part. initialize shows a shared download window and starts a
 * DownloadDBFastROMThread with this controller. downloadDataBase always finishes in updateUi,
 * which sets jdbUrl and wires the cascading family, line and part combo boxes. Firmware picked by
 * the user is held in three structures that must stay in step: dataList for the table rows,
 * listOfFiles for the files to copy, and firmwaresMap for the script's load addresses.
 * generateZipFolder then writes the option list, the information file, the script and the firmware
 * into one archive, and the generate button stays disabled until every required input is present.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.st.files.FileData;
import com.st.files.FileType;
import com.st.models.DataModel;
import com.st.ob.FastRomOptionBytes;
import com.st.updaterManager.ConnectionResult;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.GuiConstants;
import com.st.updaterManager.ServerAccessManage;
import com.st.updaterManager.Utility;
import com.sun.jna.WString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class FastRomController implements Initializable {

    
    //Global options
    private final int packageAttributeId = 85;
    /**
     * Each id picks one cpn_has_attribute row per part inside setCpnInfo. The numbers are database
     * keys, so changing one changes which stored value lands in the matching text field.
     */
    private final int packingAttributeId = 134;
    private final int switchedModeAttributeId = 94;
    private final int flashAttributeId = 62;
    private final int ramAttributeId = 596;
    private final int tempMaxAttributeId = 81;
    private final int tempMinAttributeId = 82;
    private final int cryptoAttributeId = 795;
    private final int dieIdAttributeId = 806;
    
    
    @FXML
    private VBox cpnInfoBox;
    @FXML
    private VBox markingBox;
    @FXML
    private VBox fastRomFields;
    @FXML
    private HBox oemBox;
    @FXML
    private HBox contactBox;
    @FXML
    private HBox phoneBox;
    @FXML
    private HBox emailBox;
    @FXML
    private HBox adressBox;
    @FXML
    private HBox referenceBox;
    @FXML
    private HBox firmwareBox;
    @FXML
    private HBox versionVB;
    @FXML
    private TextField cpnPackage;
    @FXML
    private TextField switchedMode;
    @FXML
    private TextField temp;
    @FXML
    private TextField packingType;
    @FXML
    private TextField ramSize;
    @FXML
    private TextField flashSize;
    @FXML
    private TextField crypto;
    @FXML
    private TextField marking;
    @FXML
    private TextField contact;
    @FXML
    private TextField address;
    @FXML
    private TextField phone;
    @FXML
    private TextField reference;
    @FXML
    private TextField cubeprgVersion;
    @FXML
    private TextField oem;
    @FXML
    private TextField email;
    @FXML
    private TableView<DataModel> firmwareTable;
    @FXML
    private TableColumn fileName;
    @FXML
    private TableColumn fileDestination;
    @FXML
    private TableColumn fileSize;
    @FXML
    private Button removeFirmwareBtn;
    @FXML
    private Button addFirmwareBtn;
    @FXML
    private Button generateBtn;
    @FXML
    private TextField deviceId;
    @FXML
    private TextField cpnInfo;
    @FXML
    private ComboBox<String> selectFamily;
    @FXML
    private ComboBox<String> selectLine;
    @FXML
    private ComboBox<String> selectCpn;
    @FXML
    private Label info;
    @FXML
    private CheckBox encryptionCbx;
    
    /**
     * Created lazily by initOptionBytesTab. The deviceId listener sets it back to null so a fresh
     * instance is built for the new device. While it is null, the script and the option list leave
     * out their option-byte sections.
     */
    private FastRomOptionBytes optionBytes = null ;

    public static ArrayList<String> filesList = new ArrayList();
    /**
     * Maps a firmware file's absolute path to its start address, or to an empty string for formats
     * whose segments carry their own addresses. generateScriptFile writes one "-d" line per entry.
     * Because this is a HashMap, the order of those lines is not the order in which files were
     * added.
     */
    Map<String, String> firmwaresMap = new HashMap<>();
    public static String filePath = "";

    /**
     * Stays null until updateUi finds the database file. Most query helpers return an empty or
     * default result while it is null.
     */
    private String jdbUrl = null;
    /**
     * Written by generateOptionListFile and read by generateInfoFile, so the option list must be
     * generated before the information file.
     */
    private String optionListFile = "";
    private String programmerPath = "";
    private boolean dbDownloaded = false;
    /**
     * Holds the table rows, one per binary file or one per segment of other formats. It is also a
     * dependency of the generate-button binding, so adding or removing rows re-evaluates that
     * button.
     */
    private ObservableList<DataModel> dataList = FXCollections.observableArrayList();
    /**
     * Holds the source files that are copied into the zip. addFirmware refuses a file that is
     * already here, using File equality.
     */
    private final List<File> listOfFiles = new ArrayList<>();
    private MainWindowController oMainController  = null;
     /**
      * Set to true by editOptionBytes. The generate button requires it to be true.
      */
     private final SimpleBooleanProperty fastRomOptWindOpenedProperty = new SimpleBooleanProperty(false);
    /**
     * Shared by every instance. It is created once under the class lock, and volatile lets other
     * threads see the assigned stage.
     */
    private static volatile Stage fastROMDBStage = null;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        firmwareTable.setPlaceholder(new Label(LanguageUtility.getTranslatedMessage("No content in table")));
        versionVB.setVisible(false);
        encryptionCbx .setVisible(false);
        // Fills the version field from the working directory before the form is used, because the
        // option-list title reads that field.
        setCubePrgVersion();
        info.setVisible(false); 
        fastRomFields.setDisable(false); 
        programmerPath = Utility.getProgrammerPath();
        // The download window is shown before the thread starts, so its progress bar is already
        // visible when the download signals arrive.
        openFastROMDBWindow();
        DownloadDBFastROMThread thread = new DownloadDBFastROMThread(this);
        thread.start(); 
    }
    
    
    /**
     * Resets the info banner and re-enables the fields. It shows the download window again only
     * when SecurityWindowController reports the tab as opened.
     */
    public void initUi() {
        info.setVisible(false); 
        fastRomFields.setDisable(false); 
        if(SecurityWindowController.isFastROMTabOpened()){
            openFastROMDBWindow();
        }
    }

    
       /**
        * Runs on whatever thread completes the download future. Every change to a control is
        * wrapped in Platform.runLater because JavaFX controls may only be touched on the FX
        * thread.
        */
       private void updateUi() {
        File database = new File(programmerPath+"DB-Finder/cube-finder-db.db");

        //UI update
        if(!database.exists()){
            Platform.runLater(() -> {
                info.setText(LanguageUtility.getTranslatedMessage("Database file not found !"));
                info.setVisible(true);
                fastRomFields.setDisable(true);
            });
        }else{
            // Assigned before the runLater block so the queries run inside it see the URL.
            // setFamilies must come first because the line and part lists depend on its selection.
            jdbUrl = "jdbc:sqlite:" + programmerPath+"DB-Finder/cube-finder-db.db";
            Platform.runLater(() -> {
            setFamilies();
            initCpnList();
            initDeviceId();
            initFirmwareTable();
            initMarkingField();
            initGenerateBtn();
            });
        }  
    }
    
    /**
     * Installs the part-selection handler. A null selection clears and re-enables the info fields.
     * Otherwise the handler scans the bin/FastROM_Data_Base folder for a file whose name contains
     * the part's device id. On a match it fills the info fields. With no match it disables the
     * inputs and shows "Device not yet supported". If the folder does not exist, nothing changes.
     */
    public  void initCpnList(){
        selectCpn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                if(selectCpn.getSelectionModel().getSelectedItem() == null){
                    disableInfo(false);
                    clearCpnInfo();
                    info.setVisible(false);
                } else {
                    String fastRomDataBasePath = Utility.cubePrgPath() + File.separator + "bin" + File.separator + "FastROM_Data_Base";
                    // Backslashes become forward slashes so the folder path has one separator
                    // style on every platform.
                    fastRomDataBasePath = fastRomDataBasePath.replace("\\", "/");
                    File fastRomDataBaseFolder = new File(fastRomDataBasePath);
                    // Vérifier si le dossier FastROM_Data_Base existe
                    if (fastRomDataBaseFolder.exists() && fastRomDataBaseFolder.isDirectory()) {
                        // Parcourir les fichiers dans le dossier FastROM_Data_Base
                        File[] fastRomDataBaseFiles = fastRomDataBaseFolder.listFiles();                                                  
                        boolean fileFound = false;
                        for (File file : fastRomDataBaseFiles) {
                            // getDeviceId(String) runs a database query for each file in the
                            // folder. requireNonNull throws if that query returns null, which
                            // happens only while jdbUrl is null.
                            if (file.getName().contains(Objects.requireNonNull(getDeviceId(selectCpn.getSelectionModel().getSelectedItem())))) {
                                info.setVisible(false); 
                                disableInfo(false);
                                setCpnInfo(selectCpn.getSelectionModel().getSelectedItem());
                                fileFound = true;
                                break;
                            }
                        }
                        if (!fileFound) {
                            disableInfo(true);
                            info.setText(LanguageUtility.getTranslatedMessage("Device not yet supported !"));
                            info.setVisible(true);
                        }
                    }
                }
            }
        });
    }
    
    public  void initGenerateBtn() { 
    // The lambda is recomputed whenever any listed observable changes. Passing dataList itself as
    // a dependency makes adding or removing firmware rows re-enable or disable the button.
    BooleanBinding allFieldsFilled = Bindings.createBooleanBinding(
            () -> !oem.getText().isEmpty() &&
                   !email.getText().isEmpty() &&
                   !contact.getText().isEmpty() &&
                   !phone.getText().isEmpty() &&
                   !address.getText().isEmpty() &&
                   !reference.getText().isEmpty() &&
                   (dataList.size() > 0) && 
                   fastRomOptWindOpenedProperty.get() &&
                   selectFamily.getSelectionModel().getSelectedItem() != null &&
                   selectLine.getSelectionModel().getSelectedItem() != null &&
                   selectCpn.getSelectionModel().getSelectedItem() != null,
            oem.textProperty(), email.textProperty(), contact.textProperty(),
            phone.textProperty(), address.textProperty(), reference.textProperty(),
            dataList ,fastRomOptWindOpenedProperty(), 
            selectFamily.getSelectionModel().selectedItemProperty(),
            selectLine.getSelectionModel().selectedItemProperty(),
            selectCpn.getSelectionModel().selectedItemProperty()
    );
      // bind replaces any earlier binding, so removeFirmware can call initGenerateBtn again
      // without unbinding first.
      generateBtn.disableProperty().bind(allFieldsFilled.not());
    }
     
    public  void initMarkingField() {
        // Limits the marking to three characters, which may be word characters, dot, slash, space
        // or hyphen. Calling setText inside the listener fires it again with the corrected value.
        // For example, typing "ABCD" is cut to "ABC". Typing "AB#" fails the regex and reverts to
        // "AB".
        marking.textProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue.length() > 3) {
                    marking.setText(newValue.substring(0, 3));
                }
                String regex = "[\\w./ -]*";
                if (!newValue.matches(regex)) {
                   marking.setText(oldValue);
                }
             
        });
    }
    
    public void initDeviceId(){
    // Any change of device id discards the current option bytes and rebuilds them through
    // initOptionBytesTab(false), so they always belong to the part now shown.
    deviceId.textProperty().addListener((observable, oldValue, newValue) -> {
        if (oldValue !=  newValue) {
            optionBytes = null;
            initOptionBytesTab(false);
        }
     });
    }
    
    /**
     * PropertyValueFactory maps each column to the DataModel property of the same name: fileName,
     * size and destination. The selection and click handlers treat rows as one group when their
     * names match up to two characters past the first dot. For example, "app.hex / segment[1]" and
     * "app.hex / segment[2]" both cut to "app.he", so selecting one selects every segment of that
     * file.
     */
    private void initFirmwareTable() {
        //File Name Column Initialisation
        fileName.setCellValueFactory(new PropertyValueFactory<DataModel, String>("fileName"));
        fileSize.setCellValueFactory(new PropertyValueFactory<DataModel, String>("size"));
        fileDestination.setCellValueFactory(new PropertyValueFactory<DataModel, String>("destination"));
        
         // Enable multiple selection for the TableView
        firmwareTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        firmwareTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
        if (newValue == null) {
            firmwareTable.getSelectionModel().clearSelection();
            removeFirmwareBtn.setDisable(true);
        } else {
            // Enable the delete button when there is a selection
            removeFirmwareBtn.setDisable(false);

            // Get the selected item
            DataModel selectedItem = newValue;

            // Look for other occurrences of the same item and select them
            for (DataModel item : firmwareTable.getItems()) {
                if (item.getFileName().substring(0, item.getFileName().indexOf(".")+3).equals(selectedItem.getFileName().substring(0, selectedItem.getFileName().indexOf(".")+3))){
                    firmwareTable.getSelectionModel().select(item);
                }
               
            }

        }
      });
        
      // Repeats the grouping on each click, starting from the first selected row. This covers
      // clicks on a row that is already selected, where the selection listener does not fire.
      firmwareTable.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() >= 1 &&
                    firmwareTable.getSelectionModel().getSelectedItems().size() >= 1) {

                // Get the selected item
                DataModel selectedItem = firmwareTable.getSelectionModel().getSelectedItems().get(0);

                // Look for other occurrences of the same item and select them
                for (DataModel item : firmwareTable.getItems()) {
                    System.out.println(item.getFileName());
                    if(item.getFileName().substring(0, item.getFileName().indexOf(".")+3).equals(selectedItem.getFileName().substring(0, selectedItem.getFileName().indexOf(".")+3))) {
                        firmwareTable.getSelectionModel().select(item);
                    }
                    
                }
            }
        });
      
      // Shows the file's absolute path as a tooltip. A row matches a file in listOfFiles when the
      // file name contains the row text or the part of it before the first dot. A segment row
      // "app.hex / segment[1]" therefore matches "app.hex" through "app". Text is set only on a
      // match.
      fileName.setCellFactory(new Callback<TableColumn<DataModel, String>, TableCell<DataModel, String >>() {
            @Override
            public TableCell<DataModel, String> call(TableColumn<DataModel, String> fileName) {
                return new TableCell<DataModel, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            for(File f : listOfFiles) {
                                if(f.getName().contains(item) || f.getName().contains(item.substring(0, item.indexOf(".")))) {
                                    Tooltip tooltip = new Tooltip(f.getAbsolutePath());  
                                    setTooltip(tooltip);
                                    setText(item);
                                } 
                            }
                        } else {
                            setTooltip(null);
                            setText(null);
                        }
                    }
                };
            }
        });
    }
    
    /**
     * The address comes from the update.server system property or a built-in default. When the
     * connection check succeeds there are three branches. A missing folder is created and the
     * database downloaded. An empty folder gets a fresh download. Otherwise the database is
     * downloaded again only if the server's last-modified day is after the stored update day. A
     * failed check only sends one of two messages, depending on whether a local database exists.
     * updateUi runs at the end of every branch.
     */
    public void downloadDataBase(){
        // Server file address
        String serverFileAddress = System.getProperty("update.server", "https://updates.example") + "/packs/cube-finder-db/cube-finder-db.zip";
        // Using HTTP (According to the file address)
        ServerAccessManage serverAccessManager = new ServerAccessManage();
        // Testing Internet connexion, perform result as response header to read (Connection)
        CompletableFuture<ConnectionResult> connectResultFuture = serverAccessManager.checkConnectionAsync(serverFileAddress, 2);
        connectResultFuture.thenAccept(result -> {
            HttpURLConnection urlConnection = result.getConnection();
            boolean bConnectStatus = result.isSuccess();
            if (bConnectStatus) {
                File databaseFolder= new File(programmerPath+"DB-Finder");
                File fastromUpdDate= new File(programmerPath+"DB-Finder/fastromUpdateDate");
                LocalDate updateDate = LocalDate.now();
                if (!databaseFolder.exists() ) {
                    boolean bStatus = databaseFolder.mkdirs();
                    if(bStatus) {
                        // The if statement's body is the whole try block, so the date file is
                        // written only when the download and unzip succeed.
                        if (downloadCubeFinderDb(serverAccessManager,programmerPath+"DB-Finder", serverFileAddress))
                        try{
                            // createNewFile returns false when the file already exists. In that
                            // case the date is not written and an error is logged instead.
                            boolean fastromUpdDateCreated = fastromUpdDate.createNewFile();
                            if(fastromUpdDateCreated){
                                try (FileWriter writer = new FileWriter(fastromUpdDate)) {
                                    writer.write(updateDate.toString());
                                } catch (IOException e) {
                                     oMainController.addLogMessage(IProgrammer.MSGTYPE.Error, true,  "Unable to download the FastROM database");
                                }
                                } else {
                                    oMainController.addLogMessage(IProgrammer.MSGTYPE.Error, true,  "Unable to create the 'fastromUpdateDate' file");
                                }   
                            } catch (IOException e) {
                                oMainController.addLogMessage(IProgrammer.MSGTYPE.Error, true,  "Unable to download the FastROM database");
                            }
                    }
                } else {
                    // The folder exists but is empty. The download runs again, and FileWriter with
                    // append set to false overwrites any stored date.
                    if(Objects.requireNonNull(databaseFolder.list()).length == 0) {
                        if (downloadCubeFinderDb(serverAccessManager,programmerPath+"DB-Finder", serverFileAddress))
                        try (FileWriter writer = new FileWriter(fastromUpdDate, false)) {
                            writer.write(updateDate.toString());
                            } catch (IOException e) {
                                oMainController.addLogMessage(IProgrammer.MSGTYPE.Error, true,  "Unable to download the FastROM database");
                            }
                    } else {
                        // Check last Modification date:
                        File localDataBase = new File(programmerPath+"DB-Finder/cube-finder-db.db");
                        // getLastModified returns 0 when there is no connection or no header. That
                        // becomes the epoch day, which is never after a stored day, so without the
                        // header a re-download happens only when no stored day can be read.
                        long lastModified = 0;
                        if(urlConnection != null){
                            lastModified = urlConnection.getLastModified();
                        }                                    
                        // Convertir la date de dernière modification en LocalDate
                        LocalDate lastModifiedDate = Instant.ofEpochMilli(lastModified) .atZone(ZoneId.systemDefault()).toLocalDate();
                        // Lire la date de mise à jour à partir du fichier fastromUpdateDate
                        LocalDate dateFromFile = null;
                        if (fastromUpdDate.exists()) {
                            try (BufferedReader reader = Files.newBufferedReader(Paths.get(fastromUpdDate.getPath()), StandardCharsets.UTF_8)) {
                                String storedDate = reader.readLine();
                                if (storedDate != null) {
                                    // LocalDate.parse expects the ISO form that LocalDate.toString
                                    // wrote into the file. A malformed line throws an unchecked
                                    // exception, which ends up in the exceptionally handler below.
                                    dateFromFile = LocalDate.parse(storedDate);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Comparer les dates et télécharger uniquement si la date de dernière modification du fichier en ligne est après la date de mise à jour
                        if (dateFromFile == null || lastModifiedDate.isAfter(dateFromFile)) {
                            // The old database is removed before the download, so a failed
                            // download leaves no database and updateUi shows "Database file not
                            // found".
                            localDataBase.delete();
                            if (downloadCubeFinderDb(serverAccessManager, programmerPath+"DB-Finder", serverFileAddress))
                            try (FileWriter writer = new FileWriter(fastromUpdDate, false)) {
                                writer.write(updateDate.toString());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                           
                        } else {
                             // The local copy is current, so only an information text is sent to
                             // the progress dialog, using the same property name the other
                             // branches send.
                             if(MainWindowController.fastROMProgressBarDialogSignal != null) {
                                    MainWindowController.fastROMProgressBarDialogSignal.firePropertyChange("Dialog_SetText", 100, GuiConstants.Info_CheckDBFastROMCte );
                            }
                        }
                    }    
                }   
            }else {
                   if(new File(programmerPath+"DB-Finder/cube-finder-db.db").exists()) {
                        if(MainWindowController.fastROMProgressBarDialogSignal != null) {
                            MainWindowController.fastROMProgressBarDialogSignal.firePropertyChange("Dialog_SetText", 100, GuiConstants.Error_FilesLoadServerConnexionCte1);
                        }
                    } else {
                        if(MainWindowController.fastROMProgressBarDialogSignal != null) {
                            MainWindowController.fastROMProgressBarDialogSignal.firePropertyChange("Dialog_SetText", 100, GuiConstants.Error_FilesLoadServerConnexionCte);
                        }
                 }
            }
            updateUi();
        }).exceptionally(ex -> {
            oMainController.addLogMessage(IProgrammer.MSGTYPE.Error, true,  "Unable to download the FastROM database");
            return null;
        });
    }
    
    /**
     * A static method, so the stage is shared by every controller instance. The Stage and Scene
     * are built only once because the one shared FastROMDBCheck root can belong to only one Scene
     * at a time. Later calls refresh the progress bar and show the same stage again.
     */
    private static void openFastROMDBWindow() {
    
        if (MainWindowController.FastROMDBCheck == null) {
            System.out.println("Unable to open FastROM DB check Window");
            return;
        }

        Image settingsImage = new Image(Objects.requireNonNull(FastRomController.class.getResourceAsStream("/images/Icon24.png")));

        synchronized (FastRomController.class) {
            if (fastROMDBStage == null) {
                    fastROMDBStage = new Stage();
                    fastROMDBStage.setTitle(LanguageUtility.getTranslatedMessage("Database download"));
                    fastROMDBStage.setResizable(false);
                    fastROMDBStage.getIcons().add(settingsImage);
                    fastROMDBStage.setScene(new Scene(MainWindowController.FastROMDBCheck));
            }
        }

        if (MainWindowController.fastROMDBWndController != null) {
            MainWindowController.fastROMDBWndController.updateProgressBar();
        }

        fastROMDBStage.show();
    }

   
    
    /**
     * Proceeds only when readHttpFile returns the code 10. After a successful unzip it deletes
     * every entry in the folder, including the downloaded zip, except the database and the date
     * file. It returns true only on that path. A different code, a failed unzip or an IOException
     * all return false.
     */
    private static boolean downloadCubeFinderDb(ServerAccessManage serverAccessManager, String databasePath, String serverFileAddress){
         // Read server file
        int iCode = serverAccessManager.readHttpFile(serverFileAddress, databasePath, MainWindowController.fastROMProgressBarDialogSignal);
        // Check server return code
        if(iCode == 10) {
            // Unzip file
            try {   
                boolean bStatus = FileManager.unzipFile(databasePath+"/cube-finder-db.zip", databasePath, MainWindowController.fastROMProgressBarDialogSignal, false);
                if (bStatus) {
                    // Remove everything except the database and the update date file
                    File[] files = new File(databasePath).listFiles();
                for (File file : files) {
                    if (!(file.getName().equals("cube-finder-db.db") || file.getName().equals("fastromUpdateDate")) ) { // Check if the file or folder needs to be retained
                        com.st.utility.Utility.deleteRecursive(file); // Delete the file or folder
                    }
                }
                return true;
            }
            } catch (IOException e) {
                 e.printStackTrace();
            }
        } 
        return false;
    }

   
    public String getDeviceId(){
        return   deviceId.getText();
    }

   /**
    * Takes the canonical working directory, removes every "bin" substring and switches to forward
    * slashes before asking Utility for the version. For example, "C:\tool\bin" becomes "C:/tool/".
    */
   private void setCubePrgVersion() {

    String softwarePath = null;
    String pathname;
    try {
        pathname = new File("." ).getCanonicalPath();
        softwarePath = pathname;
    } catch (IOException e) {
        e.printStackTrace();
    }
    System.out.println(softwarePath);
    softwarePath = softwarePath.replaceAll("bin", "");
    softwarePath = softwarePath.replace("\\", "/");
    String softVersion = Utility.getProgrammerVersion(softwarePath);
    cubeprgVersion.setText(softVersion);
}

    /**
     * Once the main controller is set, the option-bytes tab is built if none exists yet, so
     * initOptionBytesTab has a controller to open the tab in.
     */
    public void setMainController(MainWindowController oMainCtl){
        this.oMainController  = oMainCtl;
         if (optionBytes == null){
             initOptionBytesTab(false);
         }
    }
    
    public static FastRomController getInstance(){
        return new FastRomController();
    }
    
    /**
     * Reads the distinct attribute-119 values that match the LIKE pattern, then drops names
     * containing "MP", "N6" or "L1". On a database error it prints a message and returns whatever
     * rows were collected before the failure.
     */
    private List<String> getListOfFamilies() {
        List<String> families = new ArrayList<>();
        if (jdbUrl == null) return families;
        try {
            // Load SQLite JDBC driver
            Class.forName("org.sqlite.JDBC");
            // Establish connection
            Connection connection = DriverManager.getConnection(jdbUrl);
           
            String query = "SELECT DISTINCT strValue as series\n" +
                            "FROM rpn_has_attribute AS rha\n" +
                            "WHERE rha.strValue LIKE \"STM32%Series\"\n" +
                            "AND rha.attribute_id = 119 ";

            
             Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(query);

            // Fetch family names
            while (rs.next()) {
                String family = rs.getString("series");
                families.add(family);
            }
            rs.close();
            statement.close();
            connection.close();
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println("Error connecting to SQLite database");
        }
         // Exclude the MP, N6 and L1 series
         if(families.size() > 0) {

            Iterator<?> itr = families.iterator();

             while(itr.hasNext()) {
                 String family = (String)itr.next();
                if (family.contains("MP") || family.contains("N6") || family.contains("L1")) {
                    itr.remove();
                }
            }
        }
         
        return families;
    }
    
       /**
        * Builds the line prefix from the family name: one family name maps to a fixed prefix, and
        * every other name is cut at its first space. For example, "ABC Series" gives the pattern
        * "ABC%", matched against attribute-117 values.
        */
       private List<String> getListOfLines(String family) {
           String lineFamily = "";
           if(family.equals("STM32L4 Series"))
               lineFamily = "STM32L4x";
           else
           {
                int pos = family.indexOf(" ");                    
                lineFamily = family.substring(0, pos);
           }
       List<String> lines = new ArrayList<>();
       if (jdbUrl == null) return lines;
       try {
           Class.forName("org.sqlite.JDBC");
           Connection connection = DriverManager.getConnection(jdbUrl);

           String query = "";

           // This family has its own query with two fixed patterns and no placeholder. That is why
           // the setString call below is skipped for it: binding parameter 1 on a query without a
           // "?" would throw an SQLException.
           if(family.equals("STM32L4+ Series")) {
               query = "SELECT DISTINCT strValue\n" +
                       "FROM rpn_has_attribute AS rha\n" +
                       "WHERE (rha.strValue LIKE \"STM32L4P%\" OR rha.strValue LIKE \"STM32L4R%\")\n" +
                       "AND rha.attribute_id = 117";
           } else {
               query = "SELECT DISTINCT strValue \n" +
                       "FROM rpn_has_attribute AS rha\n" +
                       "WHERE rha.strValue LIKE ?\n" +
                       "AND rha.attribute_id = 117";
           }



           PreparedStatement statement = connection.prepareStatement(query);
           if(!family.equals("STM32L4+ Series")) {
               statement.setString(1, lineFamily + "%");
           }
           ResultSet rs = statement.executeQuery();

           // Fetch line names
           while (rs.next()) {
               String line = rs.getString("strValue");
               lines.add(line);
           }
           rs.close();
           statement.close();
           connection.close();
       } catch (SQLException | ClassNotFoundException e) {
           System.out.println("Error connecting to SQLite database");
           e.printStackTrace();
       }
       return lines;
   }

    /**
     * Returns parts whose attribute 73 equals "Active" and that are linked through rpn_has_cpn to
     * an rpn whose attribute 117 equals the given line. The same attribute 117 supplies the line
     * names in getListOfLines, so the two lists line up. A null line binds SQL NULL, and "= NULL"
     * matches no row.
     */
    private List<String> getListOfCpn(String line) {
        List<String> cpnList = new ArrayList<>();
        if (jdbUrl == null) return cpnList;
        try {
            Class.forName("org.sqlite.JDBC");
            Connection connection = DriverManager.getConnection(jdbUrl);

           String query = "SELECT cpn FROM cpn \n" +
                    "INNER JOIN cpn_has_attribute ON  cpn_has_attribute.cpn_id=cpn.id AND cpn_has_attribute.attribute_id = 73 AND cpn_has_attribute.strValue = \"Active\"\n" +
                    "WHERE cpn.id IN (SELECT cpn_id FROM rpn_has_cpn\n" +
                   "WHERE rpn_id IN (SELECT rpn.id FROM rpn\n" +
                     "INNER JOIN rpn_has_attribute AS rha ON rpn.id=rha.rpn_id AND rha.attribute_id=117 AND rha.strValue = ?))";
        

                PreparedStatement statement = connection.prepareStatement(query);
                statement.setString(1, line);
                ResultSet rs = statement.executeQuery();

            // Fetch cpn names
            while (rs.next()) {
                String family = rs.getString("cpn");
                cpnList.add(family);
            }
            rs.close();
            statement.close();
            connection.close();
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println("Error connecting to SQLite database");
            e.printStackTrace();
        }
        return cpnList; 
    }
    
    /**
     * attributeId is an int, so joining it into the SQL text adds only digits, while the part name
     * is bound as a parameter. If several rows match, the last one wins. No rows gives an empty
     * string, and a null jdbUrl gives null.
     */
    private String getStringCpnInfo(String cpn, int attributeId) {
        String cpnInfo = new String();
        if (jdbUrl == null) return null;
        try {
            // Load SQLite JDBC driver
            Class.forName("org.sqlite.JDBC");
            // Establish connection
            Connection connection = DriverManager.getConnection(jdbUrl);
            
           String query = "SELECT strValue\n" +
                    "FROM cpn_has_attribute\n" +
                    "WHERE attribute_id = " + attributeId + " AND cpn_id = (SELECT id FROM cpn WHERE cpn = ?)";
        

                PreparedStatement statement = connection.prepareStatement(query);
                statement.setString(1, cpn);
                ResultSet rs = statement.executeQuery();

            // Fetch attribute value
            while (rs.next()) {
                cpnInfo = rs.getString("strValue");
            }
            rs.close();
            statement.close();
            connection.close();
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println("Error connecting to SQLite database");
            e.printStackTrace();
        }
        return cpnInfo;
    }
    
    
    /**
     * Works like getStringCpnInfo but reads the value with getInt. It returns 0 when there are no
     * rows or jdbUrl is null.
     */
    private int getIntCpnInfo(String cpn, int attributeId) {
        int cpnInfo = 0;
        if (jdbUrl == null) return 0;
        try {
            // Load SQLite JDBC driver
            Class.forName("org.sqlite.JDBC");
            // Establish connection
            Connection connection = DriverManager.getConnection(jdbUrl);
            
           String query = "SELECT strValue\n" +
                    "FROM cpn_has_attribute\n" +
                    "WHERE attribute_id = " + attributeId + " AND cpn_id = (SELECT id FROM cpn WHERE cpn = ?)";
        

                PreparedStatement statement = connection.prepareStatement(query);
                statement.setString(1, cpn);
                ResultSet rs = statement.executeQuery();

            // Fetch attribute value
            while (rs.next()) {
                cpnInfo = rs.getInt("strValue");
            }
            rs.close();
            statement.close();
            connection.close();
        } catch (SQLException | ClassNotFoundException e) {
            System.out.println("Error connecting to SQLite database");
            e.printStackTrace();
        }
        return cpnInfo;
    }

   /**
    * Reads attribute 806, which may hold several values separated by ";". The first three
    * characters of the first value are prefixed with "0x". For example, "abcd;efgh" gives "0xabc".
    * No rows returns an empty string, and a null jdbUrl returns null.
    */
   private String getDeviceId(String cpn) {
    String dieId = new String();
    if (jdbUrl == null) return null;
    try {
        // Load SQLite JDBC driver
        Class.forName("org.sqlite.JDBC");
        // Establish connection
        Connection connection = DriverManager.getConnection(jdbUrl);
            
        String query = "SELECT strValue\n" +
                "FROM cpn_has_attribute\n" +
                "WHERE attribute_id = 806 AND cpn_id = (SELECT id FROM cpn WHERE cpn = ?)";

        PreparedStatement statement = connection.prepareStatement(query);
        statement.setString(1, cpn);
        ResultSet rs = statement.executeQuery();

        // Fetch DieId information
        while (rs.next()) {
            String multiValue = rs.getString("strValue");
            String[] values = multiValue.split(";");
            String firstValue = values[0];
            dieId = "0x"+firstValue.substring(0, 3);
            // Just consider the first value
        }
        rs.close();
        statement.close();
        connection.close();
    } catch (SQLException | ClassNotFoundException e) {
        System.out.println("Error connecting to SQLite database");
        e.printStackTrace();
    }
    return dieId;
}

       /**
        * Uses the same filter as getListOfCpn but counts rows. It does not check jdbUrl, since
        * setLines calls it only after the families have been loaded from the database.
        */
       private int countActiveCpnForLine(String line) {
       int count = 0;
       try {
           Class.forName("org.sqlite.JDBC");
           Connection connection = DriverManager.getConnection(jdbUrl);

           String query = "SELECT COUNT(*) FROM cpn \n" +
                   "INNER JOIN cpn_has_attribute ON  cpn_has_attribute.cpn_id=cpn.id AND cpn_has_attribute.attribute_id = 73 AND cpn_has_attribute.strValue = \"Active\"\n" +
                   "WHERE cpn.id IN (SELECT cpn_id FROM rpn_has_cpn WHERE rpn_id IN (SELECT rpn.id FROM rpn\n" +
                   "INNER JOIN rpn_has_attribute AS rha ON rpn.id=rha.rpn_id AND rha.attribute_id=117 AND rha.strValue = ?))";

           PreparedStatement statement = connection.prepareStatement(query);
           statement.setString(1, line);
           ResultSet rs = statement.executeQuery();

           // Fetch count
           while (rs.next()) {
               count = rs.getInt(1);
           }
           rs.close();
           statement.close();
           connection.close();
       } catch (SQLException | ClassNotFoundException e) {
           System.out.println("Error connecting to SQLite database");
           e.printStackTrace();
       }
       return count;
   }
    
    
    private void setFamilies() {
        List<String> families = getListOfFamilies();
        // An empty result leaves the previous items in place.
        if(!families.isEmpty())
            selectFamily.setItems(FXCollections.observableArrayList(families));
    }
    
    /**
     * Clears the list first, then removes any line with no active part, so every line offered
     * yields at least one part in setCpn. This runs one count query, on its own connection, for
     * each line.
     */
    private void setLines(String family) {
        selectLine.setItems(null);
        List<String> lines = getListOfLines(family);
        int countCpn = 0;
        if(lines.size() > 0) {
          Iterator itr = lines.iterator();
          while(itr.hasNext()) {
                String line = (String)itr.next();
                countCpn = countActiveCpnForLine(line);
               if (countCpn == 0) {
                   itr.remove();
              }
          }
        }
        if(!lines.isEmpty())
            selectLine.setItems(FXCollections.observableArrayList(lines));
    }
    
    private void setCpn(String line) {
        selectCpn.setItems(null);
        List<String> cpnList = getListOfCpn(line);
        // With no parts the items stay null after the clear above, so the combo box shows nothing.
        if(!cpnList.isEmpty())
            selectCpn.setItems(FXCollections.observableArrayList(cpnList));
        
    }
    
    /**
     * Each field comes from a separate query. The temperature range is built from two int
     * attributes: min -40 and max 85 give "[-40°C , 85°C]". Crypto shows "Yes" for any non-empty
     * value. The device id is set last because its listener resets the option bytes for the new
     * part.
     */
    private void setCpnInfo(String cpn) {
        
        cpnInfo.setText(selectCpn.getSelectionModel().getSelectedItem());
        cpnPackage.setText(getStringCpnInfo(cpn, packageAttributeId));
        packingType.setText(getStringCpnInfo(cpn, packingAttributeId));
        
        // isEmpty would throw on null, but this method is reached only after updateUi has set
        // jdbUrl, so the lookup returns a string here.
        if(getStringCpnInfo(cpn, switchedModeAttributeId).isEmpty()) {
            switchedMode.setText("-----");
        }
        else {
            switchedMode.setText(getStringCpnInfo(cpn, switchedModeAttributeId));
        }
        
         flashSize.setText(String.valueOf(getIntCpnInfo(cpn, flashAttributeId)) + " KB");
         ramSize.setText(String.valueOf(getIntCpnInfo(cpn, ramAttributeId)) + " KB");
         temp.setText("["+ String.valueOf(getIntCpnInfo(cpn, tempMinAttributeId)) + "°C" + " , " +String.valueOf(getIntCpnInfo(cpn, tempMaxAttributeId)) + "°C"+ "]");
         
        if(getStringCpnInfo(cpn, cryptoAttributeId).isEmpty()) {
            crypto.setText("No");
        }
        else {
             crypto.setText("Yes");
        }
        deviceId.setText(getDeviceId(cpn));
    }

    /**
     * Clearing deviceId also fires its listener, which rebuilds the option bytes. switchedMode is
     * set to null, and generateOptionListFile checks for that case.
     */
    private void clearCpnInfo() {
        cpnPackage.clear();
        packingType.clear();
        switchedMode.setText(null);
        flashSize.clear();
        ramSize.clear();
        temp.clear();
        deviceId.clear();
        cpnInfo.clear();
        crypto.clear();
    }
    
   
    
    @FXML
    private void changeLine(ActionEvent actionEvent) {
        // Guards against a null family, since clearing the selection can also fire this handler.
        if(selectFamily.getSelectionModel().getSelectedItem() != null)
            setLines(selectFamily.getSelectionModel().getSelectedItem());
    }
    
    @FXML
    private void changeCpn(ActionEvent actionEvent) {
       setCpn(selectLine.getSelectionModel().getSelectedItem());
    }
    
    /**
     * An empty address means the popup gave no address, so the file is ignored completely. The
     * size is shown with three decimals, and ".000" is removed. For example, 2048 bytes gives "2"
     * and 1536 bytes gives "1.500". The row, the file and the map entry are added together so
     * removeFirmware can undo all three.
     */
    private void addBinaryFile(File file, String startAdress, ObservableList<DataModel> dataList) {
        if(!startAdress.isEmpty()) {  // Just in case that the value is still empty
            String fileSize = String.format("%.3f", (file.length() / 1024.0));
            if (fileSize.endsWith(".000")) {
                fileSize = fileSize.substring(0, fileSize.length() - 4);
            }
            DataModel dataModel = new DataModel(file.getName(), fileSize + " KB", startAdress);
            
            dataList.add(dataModel);
           
            listOfFiles.add(file);
            if(!firmwaresMap.containsValue(file.getAbsolutePath())){
                firmwaresMap.put(file.getAbsolutePath(), startAdress);
            }
            
            firmwareTable.setItems(dataList);
        }
    }
    
    /**
     * showAndWait blocks until the modal window closes. Only then are addFile and the address from
     * validateBinFirmware read. If the window cannot be loaded, a message is printed and nothing
     * is added.
     */
    private void showPopup(File file) {
        try {
            // Create a resource bundle for the current language
            ResourceBundle bundle = LanguageUtility.createResourceBundle();

            // Create an FXMLLoader with the resource bundle
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(bundle);
                // Load the firmware window FXML file
            VBox root = loader.load(Objects.requireNonNull(getClass().getResource("/fxml/FastRomFirmwareWindow.fxml")).openStream());

                // Get the controller of the firmware window
            FastRomFirmwareController controller = loader.getController();

                // Pass the reference of this controller to the firmware window controller
            controller.setFastRomController(this);
            controller.fileName.setText(LanguageUtility.getTranslatedMessage("Please specify the starting address for the file :") + " " + file.getName());

            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(LanguageUtility.getTranslatedMessage("FastROM Window"));
            stage.getIcons().add(new Image("/images/Icon128.png"));
            stage.setScene(new Scene(root));
            stage.showAndWait();

            if (controller.addFile) {

                addBinaryFile(file, controller.validateBinFirmware(new ActionEvent()), dataList);
                stage.close();
            } else {
                stage.close();
            }
        } catch (IOException e) {
                System.out.println("Unable to open FastRomFirmwareWindow.");
        }
    }
   
    
   
    @FXML
    private void addFirmware(ActionEvent actionEvent) {
        final FileChooser firmwareFileChooser = new FileChooser();
        firmwareFileChooser.setTitle(LanguageUtility.getTranslatedMessage("Choose Firmware File"));
        firmwareFileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Firmware files"), "*.bin", "*.binary", "*.BIN", "*.BINARY", "*.hex", "*.HEX", "*.srec", "*.SREC", "*.s19", "*.S19", "*.elf", "*.ELF", "*.out", "*.OUT", "*.axf", "*.AXF"));
        final File file = firmwareFileChooser.showOpenDialog(addFirmwareBtn.getScene().getWindow());
        // Accepts only an existing regular file that is not already in listOfFiles. Binary files
        // need a start address from the popup, while other formats carry their addresses in their
        // segments.
        if(file != null && file.exists() && file.isFile() && !listOfFiles.contains(file)) {
            if(file.getName().toUpperCase().endsWith(".BIN") || file.getName().toUpperCase().endsWith(".BINARY")) {
                showPopup(file);
            } else {   
                listOfFiles.add(file);
                if(!firmwaresMap.containsValue(file.getAbsolutePath())){
                    firmwaresMap.put(file.getAbsolutePath(), "");
                }
                com.st.files.FileManager fileManager = new com.st.files.FileManager();
                // The path is passed as a JNA WString, and the result is cast to FileData so its
                // segment list can be read.
                FileType fileType = fileManager.openFile(new WString(file.getAbsolutePath()));
                FileData fileData = (FileData) fileType;
                for(int i = 0; i < fileData.getSegments().size() + 0; i++) {
                    //setting the file name and file size
                    String fileSize = String.format("%.3f", (fileData.getSegments().get(i).getSize() / 1024.0));
                    if (fileSize.endsWith(".000")) {
                         fileSize = fileSize.substring(0, fileSize.length() - 4);
                    }
                    // Each segment becomes its own row named "file / segment[n]", counting from 1.
                    // The address is written in uppercase hex, so 32768 becomes "0x8000".
                    DataModel  dataModel =  new DataModel(file.getName()+" / segment[" + (i + 1) + "]", fileSize + " KB",  new String("0x").concat(String.format("%X", fileData.getSegments().get(i).getAddress())));

                    dataList.add(dataModel);
                    firmwareTable.setItems(dataList);
                }
            }
           System.out.println(listOfFiles);
        }     
    }
    
    @FXML
    private void removeFirmware(ActionEvent actionEvent) {
        // Get the selected items from the TableView
        List<DataModel> selectedData = firmwareTable.getSelectionModel().getSelectedItems();

        // Create a list to store the removed data models
        List<DataModel> removedData = new ArrayList<>();

        // Collect the selected items that are in the data list
        for (int i = 0; i < selectedData.size(); i++) {
            DataModel model = selectedData.get(i);
            if (dataList.contains(model)) {        
                removedData.add(model);
            }
        }

        // Remove the corresponding File object from the listOfFiles lsit
        Iterator<File> iterator = listOfFiles.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            for (int j = 0; j < removedData.size(); j++) {
                String fileName = removedData.get(j).getFileName();
                // A file matches a removed row by exact name, or by the name cut two characters
                // past the first dot. Removing any one segment row therefore removes the file and
                // its map entry.
                if (file.getName().equals(fileName) ||
                file.getName().substring(0, file.getName().indexOf(".")+3).equals(fileName.substring(0, fileName.indexOf(".")+3))) {
                    iterator.remove();
                    firmwaresMap.remove(file.getAbsolutePath());
                    break;
                }
            }
        }

        // Remove the selected data from the data list
        for (Iterator<DataModel> it = dataList.iterator(); it.hasNext();) {
            DataModel dataModel = it.next();
            for (int j = 0; j < removedData.size(); j++) {
                String fileName = removedData.get(j).getFileName();
                // The same matching rule removes every row of the file, so a file's segment rows
                // disappear together.
                if (dataModel.getFileName().equals(fileName) ||
                dataModel.getFileName().substring(0, dataModel.getFileName().indexOf(".")+3).equals(fileName.substring(0, fileName.indexOf(".")+3))) {
                    it.remove();
                    break;
                }
            }
        }

        // Clear the selection in the TableView and update the data list in the TableView
        firmwareTable.setItems(dataList);
        firmwareTable.getSelectionModel().clearSelection();
        firmwareTable.requestFocus();
        // When the table is empty, the button binding is built again.
        if(dataList.isEmpty()) {
            initGenerateBtn();
        }
        System.out.println("listOfFiles : " + listOfFiles);
        System.out.println("Data List size : " + dataList.size());
    }
    
    public void addScriptFile(String filePath) {
   
    }
    

    @FXML
    private boolean createZipFile(List<File> filesToZip, String zipFilePath) {
        try {
            FileOutputStream fos = new FileOutputStream(zipFilePath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            
            for (File file : filesToZip) {
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zos.putNextEntry(zipEntry);
                
                FileInputStream fis = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }
                
                fis.close();
                zos.closeEntry();
            }
            
            zos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * The entry name is only the base name, so a second file with the same base name makes
     * putNextEntry throw a ZipException. generateZipFolder catches it and shows its error dialog.
     */
    private void addToZipFile(File fileToAdd, ZipOutputStream zos) throws IOException {
        String fileName = fileToAdd.getName();
        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);
        FileInputStream fis = new FileInputStream(fileToAdd);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = fis.read(buffer)) > 0) {
            zos.write(buffer, 0, length);
        }
        zos.closeEntry();
        fis.close();
    }
    
    @FXML
    private void generateZipFolder(ActionEvent actionEvent) throws IOException {
         try {    
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle(LanguageUtility.getTranslatedMessage("Choose Zip Destination"));
            File selectedDirectory = directoryChooser.showDialog(null);
            if(selectedDirectory != null) {
                // If the target exists, a counter is added until the name is free. For example,
                // "FastROM_A_B.zip" becomes "FastROM_A_B(1).zip", then "(2)", and so on.
                String zipFileName = "FastROM_" + oem.getText() + "_" + cpnInfo.getText() + ".zip";
                String zipFilePath = selectedDirectory.getAbsolutePath() + File.separator + zipFileName;
                int increment = 1;
                while(new File(zipFilePath).exists()){
                    zipFileName = "FastROM_" + oem.getText() + "_" + cpnInfo.getText() + "(" + increment +").zip";
                    zipFilePath = selectedDirectory.getAbsolutePath() + File.separator + zipFileName;
                    increment++;
                }
                // Write files and folder to a zip.
                FileOutputStream fos = new FileOutputStream(zipFilePath);
                ZipOutputStream zos = new ZipOutputStream(fos);
                
                // Generate Option List
                generateOptionListFile(zos);
                generateInfoFile(zos);
                generateScriptFile(zos);
                 
                // Add firmware files to the zip
                for (File fileToAdd : listOfFiles) {
                    // Files that no longer exist on disk are skipped without a message.
                    if (fileToAdd.exists()) {
                        addToZipFile(fileToAdd, zos);
                    }
                }

                zos.close();
                fos.close();
                System.out.println("The zip file is created successfully !");
                Utility.showMsg("Zip File Generated", "The zip file is created successfully !");
                // Device analytics are sent only for a non-empty id without "-". The series is the
                // family name up to its first space, so "ABC Series" sends "ABC".
                if (!deviceId.getText().isEmpty() && !deviceId.getText().contains("-")) {
                    String sDeviceName = Programmer.getInstance().getDeviceName(deviceId.getText());
                    if(sDeviceName !=null && !sDeviceName.isEmpty()) {
                        AnalyticsManager.sendGuiRequest("CubePRG_SI_DeviceID", deviceId.getText() + " - " + sDeviceName, false);
                    } else {
                        AnalyticsManager.sendGuiRequest("CubePRG_SI_DeviceID", deviceId.getText(), false);
                    }
                    String series = selectFamily.getSelectionModel().getSelectedItem();
                    if(!series.isEmpty() && series.split(" ").length > 0 ) {
                        series = series.split(" ")[0];
                        AnalyticsManager.sendGuiRequest("series", series, false);
                    }
                }
                AnalyticsManager.sendGuiRequest("CubePRG_PF_FastROM", "true", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("An error occurred while generating the zip file.");
            Utility.showMsg("Zip File Generated", "An error occurred while generating the zip file !");
        }
    }
    
    /**
     * Returns true only for two exact line names, compared with case as written, and false when no
     * line is selected.
     */
    public boolean setIsValueLine() {
        String selectedItem = selectLine.getSelectionModel().getSelectedItem();
        return selectedItem != null
                && (selectedItem.equals("STM32G0x0 Value line") ||
                selectedItem.equals("STM32F0x0 Value Line"));
    }


    /**
     * Builds the option bytes only when none exist, then asks the main controller, if one is set,
     * to show the tab. bOpenOBTab is passed through unchanged.
     */
    public void initOptionBytesTab(boolean bOpenOBTab) {        
        if (optionBytes == null){
            this.optionBytes = new FastRomOptionBytes(this, oMainController);
        } else {
            System.out.println("optionBytes are null");             
        }  
            if (this.oMainController != null) {
                oMainController.openOptionBytesTab(optionBytes, bOpenOBTab);
            }
    }

    public void setFastRomOptWindOpened(boolean value) {
        fastRomOptWindOpenedProperty.set(value);
    }

    /**
     * Exposed as a property so initGenerateBtn can list it as a binding dependency.
     */
    public BooleanProperty fastRomOptWindOpenedProperty() {
        return fastRomOptWindOpenedProperty;
    }

    @FXML
    private void editOptionBytes(ActionEvent actionEvent) {
        // Opening the tab also marks the option-bytes window as opened, which is one of the
        // generate button's conditions.
        initOptionBytesTab(true);
        setFastRomOptWindOpened(true);
    }
    
    private void generateScriptFile(ZipOutputStream zos) throws IOException {
        String fileName = "ProgrammingScript.prg";
        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);

        // The writer wraps the zip stream and is flushed but never closed, because closing it
        // would also close the zip stream and stop later entries.
        OutputStreamWriter osw = new OutputStreamWriter(zos);
        osw.write("-c port=COMx\n");

        // Writing firmware files to scriptFile
        for (Map.Entry<String, String> entry : firmwaresMap.entrySet()) {
            String firmwareFileName = entry.getKey();
            String startAddress = entry.getValue();
            osw.write("-d " + firmwareFileName + " " + startAddress + "\n");
        }

        if(optionBytes != null){
            String[][] orders = optionBytes.loadOptionBytesOrder();
            // Sorting the orders array based on the order values
            Arrays.sort(orders, new Comparator<String[]>() {
                @Override
                public int compare(String[] o1, String[] o2) {
                    if (isInteger(o1[1]) && isInteger(o2[1])) {
                        return Integer.compare(Integer.parseInt(o1[1]), Integer.parseInt(o2[1]));
                    } else {
                        return o1[1].compareTo(o2[1]);
                    }
                }
            });

            String script = "-ob";
            String previousValue = orders[0][1];
                    String obCommand = optionBytes.getObCommand(); // Récupérer la valeur de obCommand depuis la méthode getObCommand()

             System.out.println(obCommand);
            String[] commands = obCommand.split(" ");
            // For each pair, the first obCommand token containing the command is added. A new
            // "-ob" line starts whenever the order value changes. For example, orders A/1, B/1,
            // C/2 with tokens "A=0 B=1 C=3" produce "-ob A=0 B=1", then a new line "-ob C=3".
            for (int i = 0; i < orders.length; i++) {
                String command = orders[i][0];
                String order = orders[i][1];

                for (int j = 0; j < commands.length; j++) {
                    if (commands[j].contains(command)) {
                        if (!order.equals(previousValue)) {
                            script += "\n-ob " + commands[j];
                        } else {
                            script += " " + commands[j];
                        }
                        previousValue = order;
                        break;
                    }
                }
            }

            System.out.println(script);
            osw.write(script + "\n");
        }
        osw.flush();
        zos.closeEntry();
    }
    
    /**
     * Returns true only when Integer.parseInt accepts the whole string.
     */
    private static boolean isInteger(String s) {
    try {
        Integer.parseInt(s);
        return true;
    } catch (NumberFormatException e) {
        return false;
    }
}

    private void generateOptionListFile(ZipOutputStream zos)throws IOException {
        // The device name is the first nine characters of the selected part and appears in both
        // the file name and the title.
        String deviceName = selectCpn.getSelectionModel().getSelectedItem().substring(0,9);
        optionListFile = "Option_list-"+deviceName+".txt";

        // Get the current date
        LocalDate date = LocalDate.now();

        String title = "\t\t"+deviceName+" MICROCONTROLLER PROGRAMMING SERVICE OPTION LIST" +
                "\n\t\t\t(Creation date: "+date+" -- v"+cubeprgVersion.getText()+")";
        String customerInfo = "-----------------------------\n" +
                "Customer information:\n" +
                "-----------------------------\n" +
                "Customer: "  + oem.getText()  + "\n" +
                "Contact: "   + contact.getText() + "\n" +
                "Phone: "     + phone.getText()   + "\n" +
                "E-mail: "    + email.getText()   + "\n" +
                "Adress: "    + address.getText() + "\n" +
                "Reference: " + reference.getText() + "\n\n";
        String cpnInfo = "-----------------------------\n" +
                "Package information:\n" +
                "-----------------------------\n" +
                "Family: " +selectFamily.getSelectionModel().getSelectedItem() + "\n" +
                "Line: " +selectLine.getSelectionModel().getSelectedItem() + "\n" +
                "Cpn: "  +selectCpn.getSelectionModel().getSelectedItem() + "\n" +
                "DeviceId: " + deviceId.getText()  + "\n" +
                "Package: "  + cpnPackage.getText() + "\n" +
                "Standard Temp. Range (Please refer to datasheet for specific sales conditions): " + (temp.getText()) + "\n" +
                "Conditioning: " + packingType.getText() + "\n" +
                "Device Flash Size: " + flashSize.getText() + "\n" +
                "Device RAM Size: "+  ramSize.getText() + "\n" +
                "Cryptography: "+crypto.getText()+"\n";
     
        String optionBytesInfo = "";

        if(optionBytes != null) {
            optionBytesInfo = optionBytes.loadOptionBytesInfo();
        }

        // Writing the option list to the zip
        String fileName = "Option_list-"+deviceName+".txt";
        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);
        OutputStreamWriter osw = new OutputStreamWriter(zos);
        osw.write(title);
        osw.write("\n\n");
        osw.write(customerInfo);
        osw.write(cpnInfo);

        // The SMPS line is written only when switchedMode is neither null nor the "-----"
        // placeholder set by setCpnInfo.
        if(switchedMode.getText() != null && !switchedMode.getText().equals("-----")) {
           osw.write("SMPS Option: "+switchedMode.getText() + "\n");
        }
        if(marking.getText() != null && !marking.getText().isEmpty()) {
            osw.write("Special Marking: " + "\""+marking.getText()+"\"" + "\n");
        }

        osw.write("\n");
        // The option-byte section is added only when loadOptionBytesInfo returned text. The writer
        // is flushed, not closed, to keep the zip stream open.
        if(!optionBytesInfo.isEmpty()) {
            osw.write("-----------------------------\n" +
                    "User Option Bytes:\n" +
                    "-----------------------------\n");
            osw.write(optionBytesInfo);
            osw.write("\n\n");
            osw.write("Please refer to the device reference manual for more information.\n");
        }
        osw.flush();
        zos.closeEntry();
    }
    
    private void generateInfoFile(ZipOutputStream zos)throws IOException {
        // Writing Information to infoFile
        String fileName = "Information.txt";
        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);

        OutputStreamWriter osw = new OutputStreamWriter(zos);
        osw.write("Options List:\n\n");
        osw.write("\tFile name: "+ optionListFile+"\n\n");
        osw.write("Firmware files:\n");
        int iId = 1;
        String seg = new String();
        // Segment rows are split at "/". The part after it starts with a space that substring(1)
        // removes, so "app.hex / segment[2]" is listed as "app.hex " followed by "segment[2]:".
        // Numbering starts at 1 in table order.
        for (DataModel item : firmwareTable.getItems()) {
            if(item.getFileName().split("/").length > 1) {
                osw.write("\n\t" + iId + "- " + item.getFileName().split("/")[0] + "\n");
                seg = item.getFileName().split("/")[1];
                osw.write("\t\t" + seg.substring(1) + ":\n");
            } else {
                osw.write("\n\t" + iId + "- " + item.getFileName() + "\n");
            }
            osw.write("\t\t  Size: " + item.getSize() + "\n");
            osw.write("\t\t  Destination: " + item.getDestination() + "\n");
            iId++;
        }
        osw.write("\nScript File:\n\t" + "File name: ProgrammingScript.prg\n");
        osw.write("\t\tNote: beta version not to be used for programming\n");
        osw.flush();
        zos.closeEntry();
    }
    
    private void clearAll() {
        selectCpn.getItems().clear();
        selectLine.getItems().clear();
        selectFamily.getSelectionModel().clearSelection();
        oem.clear();
        contact.clear();
        phone.clear();
        email.clear();
        address.clear();
        reference.clear();
        crypto.clear();

        if(!marking.getText().isEmpty())
            marking.clear();

        // Clear the data list and update the TableView
        dataList.clear();
        firmwareTable.setItems(dataList);
        listOfFiles.clear();
    }
    
    /**
     * true disables every listed box and false enables them. The part handler passes true when no
     * matching file is found.
     */
    private void disableInfo(boolean supportedDevice) {
        cpnInfoBox.setDisable(supportedDevice);
        oemBox.setDisable(supportedDevice);
        contactBox.setDisable(supportedDevice);
        phoneBox.setDisable(supportedDevice);
        emailBox.setDisable(supportedDevice);
        adressBox.setDisable(supportedDevice);
        referenceBox.setDisable(supportedDevice);
        markingBox.setDisable(supportedDevice);
        firmwareBox.setDisable(supportedDevice);
    }
     
}
