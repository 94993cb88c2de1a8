/*
 * Backs the security window: it checks whether a newer X-CUBE-RSSe or STM32MPUSSP-UTIL package
 * exists, fills the RSSe or TFA file pickers, and drives the RDP password and OEM status fields
 * along with the FAST ROM tabs. Whether the programmer is in MPU mode (prog.isMPU) decides which
 * package folder, status label, upgrade button and file combo box are used. Password text typed by
 * the user is mirrored into static strings, so a later controller instance can restore it in
 * initializeRDPRegwithPasssword. RSSe files can be pushed in through the static
 * setImportedRSSeFiles. The next setSelectRSSeFile call moves them into the combo boxes and then
 * empties the shared list.
 */
package com.st.controllers;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.SecurityWindow.XCubeConstants;
import com.st.controllers.SecurityWindow.XCubeUtility;
import com.st.controllers.Translation.LanguageUtility;
import com.st.ob.FastRomOptionBytes;
import com.st.updaterManager.Utility;

import java.awt.Desktop;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.SystemUtils;

public class SecurityWindowController implements Initializable {
  //<editor-fold defaultstate="collapsed" desc="Fx Controls">
  @FXML public Tab FastRomOptionBytesTab;
  @FXML private ScrollPane FastROMScroll ;

  @FXML private TabPane FastRomTabPane;
  @FXML private TabPane FeaturesTabs;
  @FXML private Tab FastRomTab;

  /**
   * Static, so every instance shares the controller of whichever FAST ROM view was loaded last; it
   * stays null until initializeFastROMInterface loads the FXML successfully.
   */
  public static FastRomController fastRomController = null;
    
  //RDP1 Password
  @FXML private TextField PasswordRDP1First ;
  @FXML private TextField PasswordRDP1Second;
  @FXML private TextField PasswordRDP1Third ;
  @FXML private TextField PasswordRDP1Forth ;
	
  /**
   * These static copies outlive the controller; each is updated on every edit of its text field
   * and written back into that field when the listeners are installed.
   */
  @FXML public static String PasswRDP1First = "";
  public static String PasswRDP1Second = "";
  public static String PasswRDP1Third = "";
  public static String PasswRDP1Forth = "";
	
  @FXML private TextField OEM1status ;
  @FXML private Button DisablePswdRDP1 ;

  //RDP2 Password
  @FXML private TextField PasswordRDP2First ;
  @FXML private TextField PasswordRDP2Second;
  @FXML private TextField PasswordRDP2Third ;
  @FXML private TextField PasswordRDP2Forth ;
	
  public static String PasswRDP2First = "";
  public static String PasswRDP2Second = "";
  public static String PasswRDP2Third = "";
  public static String PasswRDP2Forth = "";
	
  @FXML private TextField OEM2status ;
  @FXML private Button DisablePswdRDP2 ;
	
  // For Auth ID
  @FXML private TextField AuthID;
  public static String Authh="";

  @FXML public Button xCubeRSSeUpgradeBtn;
  @FXML public Label RSSePkgStatus;
  @FXML private TitledPane mainChanges;
  @FXML private TitledPane sspMainChanges;
  @FXML public HBox Pwd1Hbx ;
  @FXML public HBox Pwd2Hbx ;
  @FXML public HBox OEM1Hbx ;
  @FXML public HBox OEM2Hbx ;
  @FXML public HBox disPwdHBx1 ;
  @FXML public HBox disPwdHBx2 ;
  @FXML public ComboBox<String> selectRSSeFile;
  /**
   * Files handed in through setImportedRSSeFiles wait here until loadRSSeFiles copies their
   * absolute paths into a combo box and clears the list.
   */
  private static final ObservableList<File> importedRSSeFiles =
          FXCollections.observableArrayList();
  private static final PropertyChangeSupport propRSSeFiles = 
          new PropertyChangeSupport(importedRSSeFiles);
  /**
   * Set when files are imported and reset once loadRSSeFiles has consumed them; it makes
   * setSelectRSSeFile prefer the imported files over getDataFiles.
   */
  private static boolean rsseImported = false;

  @FXML private ComboBox<String> selectTfaFile;
  @FXML private Button browseTfaFile;

  @FXML public Button mpuSSPUtilBtn;
  @FXML public Label mpuSSpUtilStatus;



  @FXML  private ComboBox deviceCbx ;
  //</editor-fold>
    
  Parent fastRom = null;

  //<editor-fold defaultstate="collapsed" desc="Variables">
  private Programmer prog = Programmer.getInstance();
  private ConfigController configController = null;
  private MainWindowController mainController = null;
  public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

  private Path xCubePath = null;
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
    propRSSeFiles.firePropertyChange("importedRSSeFiles", oldFiles, newFiles);
    rsseImported = true;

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
    
}
