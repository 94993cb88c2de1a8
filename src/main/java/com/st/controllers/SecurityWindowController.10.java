/*
 * Backs a JavaFX security window whose FXML-injected combo boxes, labels and HBoxes are read and
 * toggled by handlers that pick files, build debug-authentication inputs and upgrade a downloaded
 * package. Almost every branch splits on prog.isMPU: when it is true the code uses the SSP folder,
 * the TFA list and the MPU widgets, and otherwise the RSSe folder, the RSSe list and the other
 * widgets. Chosen paths are kept both in combo boxes and in static lists and strings, so every
 * instance of this controller shares them. The debug-authentication handlers copy the chosen paths
 * and a permission bit string into native Pointers and WStrings, call prog.DebugAuth, then reset
 * the step HBoxes, the progress bar and the connection through configController and
 * mainController, which must be set before those handlers run.
 */
package com.st.controllers;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.SecurityWindow.XCubeConstants;
import com.st.controllers.SecurityWindow.XCubeLicenseDialog;
import com.st.controllers.SecurityWindow.XCubeUtility;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class SecurityWindowController implements Initializable {

    public static boolean test = false;

    @FXML
    private Button LockRDP1;

    @FXML
    public Button xCubeRSSeUpgradeBtn;
    @FXML
    public Label RSSePkgStatus;


    @FXML
    private TitledPane mainChanges;
    @FXML
    private TitledPane sspMainChanges;



    /**
     * Set to the absolute path of the last file picked in browseEcsvFile; being static, it
     * outlives this controller instance.
     */
    public static String filePathEcsv;
    /* -------------------------- PATH ------------------------ */
    public static String folderPathOTP = "";

    /* ------------------------------------------------------------------------------
          DebugAuthentication configuration
      ------------------------------------------------------------------------------ */
    /* -------------------------- the Debug Authentication ---------------------- */
    @FXML
    private ComboBox<String> DAKeyFile;
    @FXML
    private ComboBox<String> DACertFile;
    @FXML
    private ComboBox<String> DAPwdFile;

    @FXML
    private ComboBox<String> otpPathCombobox;

    /* --------------------------- the RSSE Authentication ---------------------- */
    @FXML
    public ComboBox<String> selectRSSeFile;
    /**
     * Filled by getDataFiles with the File objects listed for the matching device; this class only
     * adds to it, skipping entries already present.
     */
    public static List<File> selectedRSSeFile = new ArrayList<>();

    /* --------------------------- Ecsv File configuration -----------------------*/
    @FXML
    private ComboBox<String> selectEcsvFile;
    /**
     * Tracks the items of selectEcsvFile: browseEcsvFile always adds to and drops the oldest entry
     * from both together.
     */
    public static ArrayList<String> ecsvFilesList = new ArrayList<>();

    /* --------------------------- Supported Features table ----------------------*/
    ObservableList<permissions> permissionData = FXCollections.observableArrayList();

    /* --------------------------- TFA File configuration -----------------------*/
    @FXML
    private ComboBox<String> selectTfaFile;
    /**
     * MPU counterpart of selectedRSSeFile, holding path strings as built from the CSV rather than
     * absolute paths; getDataFiles only adds entries not already present.
     */
    public  static ArrayList<String> tfaFilesList = new ArrayList<>();


    /*                                  HBox                                              */

    @FXML
    private HBox s1;
    /**
     * s1/e1 and s3b/e3b are swapped by onDiscoDebugAuthWithPermissions, and s2/e2 and s3/e3 by
     * onDiscoDebugAuth; each swap sets visible and managed together, so hidden boxes take no
     * layout space.
     */
    @FXML
    private HBox s2;
    @FXML
    private HBox s3;
    @FXML
    private HBox s3b;
    @FXML
    private HBox e3b;
    @FXML
    private HBox e1;
    @FXML
    private HBox e2;
    @FXML
    private HBox e3;

    /**
     * Its isMPU flag selects every package-specific branch below, though getDataFiles calls
     * Programmer.getInstance() again each time.
     */
    private Programmer prog = Programmer.getInstance();
    /* -------------------------- Config controller ----------------------- */
    private ConfigController configController = null;

    /* -------------------------- Main controller ------------------------- */
    private MainWindowController mainController = null;

    /**
     * Path of the installed package; upgradeXCubePackage downloads into its parent folder and
     * downloads nothing while it is null.
     */
    private Path xCubePath = null;


    /**
     * Row model for permissionData: a display name held in a JavaFX property plus a RadioButton
     * whose selected state becomes one '1' or '0' character in the permission string built by the
     * debug-authentication handlers. As a non-static inner class, each row is tied to a controller
     * instance.
     */
    public class permissions {
        public SimpleStringProperty name;
        public RadioButton select;

        public permissions(String name) {
            this.name = new SimpleStringProperty(name);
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
            // Replaces the RadioButton reference itself; the handlers read isSelected from
            // whichever button is stored here.
            this.select = select;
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

                    });
                    sspMainChanges.setVisible(false);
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



    /*                                      Listeners                                   */

    @FXML
    private Button browseEcsvFile;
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
    @FXML
    public Hyperlink TPCHypLink;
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

    @FXML
    public Hyperlink sspTPCHypLink;
    @FXML
    public Button mpuSSPUtilBtn;
    @FXML
    public Label mpuSSpUtilStatus;


    @FXML
    private Button BD;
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
                    permissions permission = (permissions) permissionData.get(i);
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
                    permissions poo = (permissions) permissionData.get(i);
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
            // Reads the registered permissions back as a wide-string array and prints its first
            // two entries to standard output.
            String test[] = aux.getWideStringArray(0);
            System.out.print("\n current status"+test[0]+ "\n");
            System.out.print("\n current status"+test[1]+ "\n");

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

}
