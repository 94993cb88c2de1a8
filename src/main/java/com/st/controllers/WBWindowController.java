/*
 * Drives a JavaFX panel for installing and managing wireless-stack and FUS images on a connected
 * device. It lets the user pick firmware, authentication-key and user-key files, and labels a
 * firmware image from its checksum or from a footer near its end. It computes where a stack image
 * may start from the device id, flash size, the secure flash start (SFSA) register and sizes read
 * from the footer. Each device operation follows the same pattern: disable the panel's controls,
 * which also stops configController's connection monitor, call the Programmer singleton, report
 * through mainController.setProgress, then re-enable controls according to the target type. Recent
 * file lists and the typed start address are static, so they outlive one controller instance.
 * setMainController and getInstance must be called before any handler runs, because handlers
 * dereference mainController and configController.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.st.updaterManager.Utility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;

public class WBWindowController implements Initializable {

    @FXML
    private ComboBox<String> selectFirmFile;
    @FXML
    private ComboBox<String> selectAuthKeyFile;
    @FXML
    private ComboBox<String> selectUserKeyFile;
    @FXML
    public ComboBox<String> userKeyType;
    @FXML
    private Button browseFirmFile;
    @FXML
    private Button browseAuthKeyFile;
    @FXML
    private Button browseUserKeyFile;
    @FXML
    private Tooltip firmwareUpgradeTooltip;
    @FXML
    private Button firmwareUpgrade;
    @FXML
    private Button firmwareDelete;
    @FXML
    private Button antiRollBack;
    @FXML
    private Button startFus;
    @FXML
    private Button startWSstack;
    @FXML
    private Button lockKey;
    @FXML
    private Button writeKey;
    @FXML
    private Button updateKey;
    @FXML
    private Button readState;
    @FXML
    private Tooltip readStateTooltip;
    @FXML
    public CheckBox AutoMode;
    @FXML
    public CheckBox Verify;
    @FXML
    public TextField startAddressField;
    @FXML
    private TextField binTypeField;
    @FXML
    public TextField fusStateField;
    @FXML
    public TextField fusStatusField;
    @FXML
    public TextField fusVersionField;
    @FXML
    public TextField stackVersionField;
    @FXML
    public TextField fusOperatorVersionField;
    @FXML
    public TextField SecureFlashStartAddressField;
    /**
     * Recent-file lists are static, so they survive a new controller instance and loadInputFiles
     * refills the combos from them. addToFileCombo adds and removes at the same positions in a
     * list and its combo to keep the two in step.
     */
    public static ArrayList<String> filesList = new ArrayList<>();
    public static ArrayList<String> authKeyFiles = new ArrayList<>();
    public static ArrayList<String> userKeyFiles = new ArrayList<>();
    /**
     * Static copy of startAddressField's text, written by the second listener in initialize and
     * restored from there when a new controller is built.
     */
    public static String wbStartAddressField = "";
    private Programmer prog = Programmer.getInstance();
    /**
     * Supplied through getInstance and read by nearly every handler for target type, device id,
     * flash size and port index, so it must be set before the panel is used.
     */
    private ConfigController configController;
    /**
     * Set by setMainController; every operation reports its progress through it.
     */
    public MainWindowController mainController;
    /**
     * Path of the file last inspected. binaryType computes its checksum from this path, so callers
     * set it before passing that same file's bytes.
     */
    String filePath = "";
    /**
     * Firmware path for the pending upgrade. The combo editor listener also updates it, and
     * initialize uses it to reselect the earlier choice when it is still listed.
     */
    String firmwareFilePathFwup = "";
    /**
     * A value of -1 means no address has been chosen. upgradeFirmware resets it to -1 and refuses
     * to start an upgrade while it is still -1.
     */
    int addressFwup = -1;
    /**
     * Holds 0 or 2. noAutoMode sets 2 when the user agrees to delete the installed stack, and
     * performFirmwareUpgrade then passes 0 as the first-install flag instead of 1.
     */
    int condition = 0;
    /**
     * Snapshot of the AutoMode check box taken at the start of each handler. updateAutoModeStatus
     * and clearFields use it to decide whether the address field is locked, so they follow the
     * state at the time the operation began.
     */
    boolean autoModeStatus = true;
    /**
     * Set to 1 when Verify is checked at upgrade time and passed as the last argument of
     * firmwareUpgrade; otherwise it is 0.
     */
    int verifyFwup = 0;
    /**
     * Copied from the combo on the FX thread before the worker thread reads it.
     */
    String authKeyFilePath = "";
    String userKeyfilePath = "";
    /**
     * Holds 1, 2 or 3 for Simple, Master or Encrypted, set in writeUserKey. It keeps its previous
     * value if the combo holds any other text.
     */
    byte keyType = 1;
    @FXML
    public Hyperlink PatchWBHypLink;
    @FXML
    public Hyperlink GitHubWBLink;
    @FXML
    public Hyperlink ANHypLink;

    /**
     * Saved panel values keyed by names such as startAddress, AutoMode and fusVersion.
     * setWbSettings applies them to the controls and then empties the map.
     */
    public static Map<String, String> wbSettings = null;
    
    private static final int DORY_DEVICE_ID = 0x495;                                    // Dory
    private static final int LITTLE_DORY_DEVICE_ID = 0x496;                             // Little Dory
    private static final int TINY_DORY_DEVICE_ID = 0x494;                               // Tiny Dory

    /**
     * getFusAddress returns this value. getMAX_START_ADDRESS then caps the end of a stack image at
     * the lower of this address and the end of flash.
     */
    private static final int DORY_FUS_ADDRESS = 0x080F4000;                             // FUS start address
    private static final int TINY_DORY_FUS_ADDRESS = 0x08046000;

    /**
     * getSectorSize picks one of these values by device id. Image sizes, nvm counts and SFSA
     * values are all counted in these units.
     */
    private static final int DORY_SECTOR_SIZE = 0x1000;                                 // Dory chip sector size is 4K
    private static final int TINY_DORY_SECTOR_SIZE= 0x800;                                  // Tiny Dory chip sector size is 2K

    /**
     * Footer signatures are compared backwards from a candidate index i: data[i] is checked
     * against element 0, down to data[i-3] against element 3. In the file, therefore, the bytes
     * appear in the reverse of array order.
     */
    private static final byte FUS_FOOTER []    = {(byte) 0x32, (byte) 0x27, (byte) 0x92, (byte) 0x21};
    /**
     * STACK_FOOTER and STACK_FOOTER_V2 are handled the same way everywhere. Both yield a
     * three-part stack version in binaryType and an image size in getImageSize.
     */
    private static final byte STACK_FOOTER []  = {(byte) 0x23, (byte) 0x37, (byte) 0x29, (byte) 0x91};
    private static final byte STACK_FOOTER_V2 [] = {(byte) 0xB1, (byte) 0x0C, (byte) 0x8B, (byte) 0x99};

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
           
        // Runs on each FXML load. It lengthens the read-state tooltip, refills the combos from the
        // static lists, and installs address filtering and persistence. It then wires drag and
        // drop, the user key types and the link handlers. Any pending wbSettings are applied last,
        // so they override defaults such as AutoMode being checked.
        hackTooltipTiming(readStateTooltip);
        selectFirmFile.setEditable(true);
        //restore displayed file list in FWUP panel
        loadInputFiles();

        //set start Address fields
        startAddressField.textProperty().addListener(new ChangeListener<String>() {
            // Keeps only hex digits and x in the address field. For example, "0x08G0" fails the
            // pattern and is rewritten to "0x080". That text still fails the pattern, but the
            // second replace leaves it unchanged, so no further change event follows.
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("[0-9a-fA-F]*")) {
                    startAddressField.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
                }
            }
        });
        // The restore runs after the filter is installed, so a restored value is filtered too. It
        // runs before the persisting listener is added, so restoring does not write back to
        // wbStartAddressField.
        startAddressField.setText(wbStartAddressField);
        startAddressField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Every edit, including the clearing done by updateAutoModeStatus, is copied to
                // the static field.
                wbStartAddressField = startAddressField.getText();
            }
        });
        
        // Auto mode is the default, so the manual address field starts locked. setWbSettings at
        // the end of initialize may still change the check box.
        AutoMode.setSelected(true);
        startAddressField.setDisable(true);
        
        // This pass runs after loadInputFiles. It reselects the upgrade's earlier firmware when
        // that path is still listed; otherwise it selects the newest entry, which is at the end of
        // the list.
        if (!filesList.isEmpty()) {
            selectFirmFile.getItems().clear();
            for (int i = 0; i < filesList.size(); i++) {
                selectFirmFile.getItems().add(filesList.get(i));
            }
            if (selectFirmFile.getItems().contains(firmwareFilePathFwup)) {
                selectFirmFile.getSelectionModel().select(firmwareFilePathFwup);
            } else {
                selectFirmFile.getSelectionModel().select(selectFirmFile.getItems().size() - 1);
            }
        }
        
        selectFirmFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Any edit of the combo text records the current selection as the upgrade path.
                // upgradeFirmware reads the selection again before it uses the path.
                firmwareFilePathFwup = selectFirmFile.getSelectionModel().getSelectedItem();
            }
        });

        makeDragNDrop();
        
        selectAuthKeyFile.setEditable(true);
        selectUserKeyFile.setEditable(true);
        // These labels must match the cases of the switch in writeUserKey, which maps them to key
        // types 1, 2 and 3.
        userKeyType.getItems().addAll("Simple", "Master", "Encrypted");
        userKeyType.getSelectionModel().select(0);
        
        // This instance is only used for its Linux/macOS link opener. On other systems the links
        // go through MainWindowController's static services.
        MainWindowController OpenLink = new MainWindowController();
        PatchWBHypLink.setTooltip(new Tooltip(LanguageUtility.getTranslatedMessage("Open ST.com to download WB patches")));
        // Each of the three link handlers makes the same operating-system choice before opening
        // its page.
        PatchWBHypLink.setOnAction(event -> {
            if ((SystemUtils.IS_OS_LINUX) || (SystemUtils.IS_OS_MAC)) {
                OpenLink.openHyperLinkLinux("https://www.st.com/en/embedded-software/stm32cubewb.html");
            } else {
                MainWindowController.services.showDocument("https://www.st.com/en/embedded-software/stm32cubewb.html");
            }
        });
        
        GitHubWBLink.setTooltip(new Tooltip(LanguageUtility.getTranslatedMessage("Open GitHub.com to download WB Binaries")));
        GitHubWBLink.setOnAction(event -> {
            if ((SystemUtils.IS_OS_LINUX) || (SystemUtils.IS_OS_MAC)) {
                OpenLink.openHyperLinkLinux("https://github.com/STMicroelectronics/STM32CubeWB/tree/master/Projects/STM32WB_Copro_Wireless_Binaries");
            } else {
                MainWindowController.services.showDocument("https://github.com/STMicroelectronics/STM32CubeWB/tree/master/Projects/STM32WB_Copro_Wireless_Binaries");
            }
        });
        
        ANHypLink.setOnAction(event -> {
            if ((SystemUtils.IS_OS_LINUX) || (SystemUtils.IS_OS_MAC)) {
                OpenLink.openHyperLinkLinux("https://www.st.com/resource/en/application_note/DM00513965-.pdf");
            } else {
                MainWindowController.services.showDocument("https://www.st.com/resource/en/application_note/DM00513965-.pdf");
            }
        });
        
        // Settings saved before this controller was built are applied once, after all defaults are
        // in place.
        if (wbSettings != null) {
            setWbSettings();
        }
    }

    /**
     * Rebuilds the three combos from the static lists, skipping empty strings, and selects the
     * first entry of each. With an empty list the selection stays empty, and the upgrade and key
     * handlers then report a missing file.
     */
    private void loadInputFiles() {
        selectFirmFile.getItems().clear();
        selectAuthKeyFile.getItems().clear();
        selectUserKeyFile.getItems().clear();
        for (String firmware : filesList) {
            if (!firmware.isEmpty()) {
                selectFirmFile.getItems().add(firmware);
            }
        }
        selectFirmFile.getSelectionModel().selectFirst();

        for (String authKeyFile : authKeyFiles) {
            if (!authKeyFile.isEmpty()) {
                selectAuthKeyFile.getItems().add(authKeyFile);
            }
        }
        selectAuthKeyFile.getSelectionModel().selectFirst();
        
        for (String userKeyFile : userKeyFiles) {
            if (!userKeyFile.isEmpty()) {
                selectUserKeyFile.getItems().add(userKeyFile);
            }
        }
        selectUserKeyFile.getSelectionModel().selectFirst();
    }

    /**
     * Must be called before any handler runs, since every operation reports its progress through
     * mainController.
     */
    void setMainController(MainWindowController controller) {
        mainController = controller;
    }
    
    /**
     * Adds a path only once. When the combo already has more than 10 entries, the oldest is
     * dropped from both the combo and the list, so the combo holds at most 11. For example, with
     * 11 entries, index 0 is removed and the new path becomes index 10. A path that is already
     * present is only reselected; its position does not change.
     */
    private void addToFileCombo(String filePath, ComboBox<String> combobox, ArrayList<String> fileList) {
        if (!combobox.getItems().contains(filePath)) {
            if (combobox.getItems().size() > 10) {
                fileList.remove(0);
                combobox.getItems().remove(0);
            }
            fileList.add(filePath);
            combobox.getItems().add(filePath);
        }
        combobox.getSelectionModel().select(filePath);
    }

    /**
     * Labels a firmware image. It first compares the checksum of the file at filePath against four
     * known FUS values. Otherwise it scans data from the end for any footer and builds a version
     * from the bytes just before it. The field stays "--" when nothing matches.
     */
    private void binaryType(byte[] data) throws IOException, NoSuchAlgorithmException {
        binTypeField.setText("--");
        String checkHashValueFUS_1_2_from_0_5_3_directly = "baf65bf930860ed2d4607609b8ce80df";
        String checkHashValueFUS_1_2 = "06dbb3c9a003796470cd339d58523827";
        String checkHashValueFUS_1_1_1 = "fdecad6826b9d3f375c17ce39573f6ce";
        String checkHashValueFUS_0_5_3 = "baf65bf930860ed2d4607609b8ce80df";
        // computeChecksum works from the path, not from data, so filePath must already name the
        // file whose bytes were passed in.
        String checksum = Utility.computeChecksum(filePath);
        if (checksum.equals(checkHashValueFUS_1_2) || checksum.equals(checkHashValueFUS_1_2_from_0_5_3_directly) || checksum.equals(checkHashValueFUS_1_1_1) || checksum.equals(checkHashValueFUS_0_5_3)) {
            if (checksum.equals(checkHashValueFUS_1_2_from_0_5_3_directly)) {
                binTypeField.setText("FUS V1.2.0");
            } else {
                if (checksum.equals(checkHashValueFUS_1_2)) {
                    binTypeField.setText("FUS V1.2.0");
                } else if (checksum.equals(checkHashValueFUS_1_1_1)) {
                    binTypeField.setText("FUS V1.1.1");
                } else if (checksum.equals(checkHashValueFUS_0_5_3)) {
                    binTypeField.setText("FUS V0.5.3");
                }
            }
        } else {
            // The loop has no break, so it continues down to index 3 and each match overwrites the
            // label; the match nearest the start of the file decides. Version parts are printed as
            // signed decimal bytes. For example, bytes 1, 12 and 0 read downward before a stack
            // footer yield "STACK V1.12.0".
            for (int i = data.length - 1; i >= 3; i--) {
                if (data[i] == FUS_FOOTER[0]) {
                    if (data[i - 1] == FUS_FOOTER[1]) {
                        if (data[i - 2] == FUS_FOOTER[2]) {
                            if (data[i - 3] == FUS_FOOTER[3]) {
                                // A FUS label has four parts, taken from data[i-4] down to
                                // data[i-7].
                                binTypeField.setText("FUS V" + data[i - 4] + "." + data[i - 5] + "." + data[i - 6] + "." + data[i - 7]);
                            }
                        }
                    }
                } else {
                    if (data[i] == STACK_FOOTER[0]) {
                        if (data[i - 1] == STACK_FOOTER[1]) {
                            if (data[i - 2] == STACK_FOOTER[2]) {
                                if (data[i - 3] == STACK_FOOTER[3]) {
                                    // A stack label has three parts, taken from data[i-4] down to
                                    // data[i-6].
                                    binTypeField.setText("STACK V" + data[i - 4] + "." + data[i - 5] + "." + data[i - 6]);
                                }
                            }
                        }
                    } else {
                        if (data[i] == STACK_FOOTER_V2[0]) {
                            if (data[i - 1] == STACK_FOOTER_V2[1]) {
                                if (data[i - 2] == STACK_FOOTER_V2[2]) {
                                    if (data[i - 3] == STACK_FOOTER_V2[3]) {
                                        binTypeField.setText("STACK V" + data[i - 4] + "." + data[i - 5] + "." + data[i - 6]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
       
       // Logging only. getStackAddress reads the SFSA register through getSFSAvalue, so the target
       // is accessed each time a file is inspected.
       System.out.println("calculated value in binary type");
       System.out.println(getStackAddress(data));
    }

    /**
     * Reads one 32-bit word from a register address chosen by connection and device, and returns
     * its low byte as the secure flash start in sectors. For example, a word of 0x1234F4 gives
     * 0xF4. It returns 0 when ReadMemory returns non-zero.
     */
    private int getSFSAvalue() {
        int dataWB = 0;
        int valueSFSA = 0;
        int Interface = configController.stlinkPort.getSelectionModel().getSelectedIndex();
        int FLASH_SFR = 0;
        // Ports 0 and 1 of the stlinkPort list, on an isStlinkTarget target, use one address.
        // Ports 2 to 4 and non-stlink targets use a device-specific address instead.
        if ((configController.isStlinkTarget()) && ((Interface == 0) || Interface == 1)) {
            FLASH_SFR = 0x58004080;
        } else {
            if ((!configController.isStlinkTarget()) || (Interface == 2) || (Interface == 3) || (Interface == 4)) {
                if ((configController.b.deviceId == DORY_DEVICE_ID) || (configController.b.deviceId == LITTLE_DORY_DEVICE_ID)){
                    FLASH_SFR = 0x1FFF8070;
                } else {
                    if (configController.b.deviceId == TINY_DORY_DEVICE_ID) {
                        FLASH_SFR = 0x1FFF7870;
                    }
                }
            }
        }
        PointerByReference dataFLASH_SFR = new PointerByReference();
        // A non-zero ReadMemory result is treated as failure here, as it is in readFUSstate, which
        // only uses the buffer when the result is 0.
        if (prog.ReadMemory(FLASH_SFR, dataFLASH_SFR, 4) != 0) return 0;
        dataWB = dataFLASH_SFR.getValue().getInt(0);
        // Only the low 8 bits of the word form the sector count.
        valueSFSA = dataWB & 0x000000FF;
        return valueSFSA;
    }

    @FXML
    private void browseFirmFilePATH(ActionEvent event) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open File to program"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Firmware files"), "*.bin", "*.binary"));
        autoModeStatus = AutoMode.isSelected();
        if ((MainWindowController.lastOpenFileDirWB != null) && (MainWindowController.lastOpenFileDirWB.exists())) {
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDirWB);
        }
        File file = fileChooser.showOpenDialog(browseFirmFile.getScene().getWindow());
        if (file != null) {
            addToFileCombo(file.getAbsolutePath(), selectFirmFile, filesList);
            MainWindowController.lastOpenFileDirWB = file.getParentFile();
            // binaryType reads filePath, so it is set from the entry just selected before the
            // bytes are loaded.
            filePath = selectFirmFile.getSelectionModel().getSelectedItem();
            Path path = Paths.get(filePath);
            byte[] bytes = Files.readAllBytes(path);
            try {
                binaryType(bytes);
                // The strings must match exactly what binaryType writes. Stack V1.11.0 and later
                // are not in this list, so they pass the check.
                String[] OldStack = new String[]{"STACK V1.10.0", "STACK V1.9.0", "STACK V1.8.0", "STACK V1.7.0", "STACK V1.6.0", "STACK V1.5.0", "STACK V1.4.0", "STACK V1.3.0", "STACK V1.2.0", "STACK V1.1.1", "STACK V1.1.0", "STACK V1.0.0"};
                if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                    for (String stack : OldStack) {
                        if (fusVersionField.getText().equals("v1.2.0.0") && binTypeField.getText().equals(stack)) {
                            Alert message = new Alert(Alert.AlertType.WARNING,LanguageUtility.getTranslatedMessage("STM32CubeProgrammer (v2.7 or higher) allows to install only new Wireless Stacks (v1.11.0 or higher).")+" \n"+LanguageUtility.getTranslatedMessage("To install old ones, please Use v2.6.0."));
                            message.setHeaderText(null);
                            message.initOwner(binTypeField.getScene().getWindow());
                            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            message.showAndWait();
                            return;
                        }
                    }
                }
                // Reached only when no warning was shown. It locks or unlocks the address field
                // according to the AutoMode snapshot.
                updateAutoModeStatus();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the autoModeStatus snapshot. In auto mode the field is disabled and emptied, and the
     * persisting listener then empties wbStartAddressField as well.
     */
    private void updateAutoModeStatus() {
        if (autoModeStatus == true) {
            startAddressField.setDisable(true);
            startAddressField.setText("");
        } else {
            startAddressField.setDisable(false);
        }
    }

    /**
     * Same flow as the firmware chooser, but it shares lastOpenFileDir with the user key chooser
     * instead of the firmware directory. updateAutoModeStatus runs even when the dialog is
     * cancelled.
     */
    @FXML
    private void browseAuthKeyFilePATH(ActionEvent event) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Authentication Key file to write"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Authentication Key files"), "*.bin"));
        autoModeStatus = AutoMode.isSelected();
        if ((MainWindowController.lastOpenFileDir != null) && (MainWindowController.lastOpenFileDir.exists())) {
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }
        File file = fileChooser.showOpenDialog(browseAuthKeyFile.getScene().getWindow());
        if (file != null) {
            addToFileCombo(file.getAbsolutePath(), selectAuthKeyFile, authKeyFiles);
            MainWindowController.lastOpenFileDir = file.getParentFile();
        }
        updateAutoModeStatus();
    }

    /**
     * Uses the same directory memory as the authentication key chooser; the chosen file goes into
     * userKeyFiles.
     */
    @FXML
    private void browseUserKeyFilePATH(ActionEvent event) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open User Key file to write"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("User Key files"), "*.bin"));
        autoModeStatus = AutoMode.isSelected();
        if ((MainWindowController.lastOpenFileDir != null) && (MainWindowController.lastOpenFileDir.exists())) {
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }
        File file = fileChooser.showOpenDialog(browseUserKeyFile.getScene().getWindow());
        if (file != null) {
            addToFileCombo(file.getAbsolutePath(), selectUserKeyFile, userKeyFiles);
            MainWindowController.lastOpenFileDir = file.getParentFile();
        }
        updateAutoModeStatus();
    }

    /**
     * Reads FUS state and status on a worker thread. Then, on the FX thread, it fills the version
     * and address fields from device memory, at addresses chosen by device id and target type.
     * Controls stay disabled from the call until the final runLater, which re-enables them by
     * target type.
     */
    @FXML
    public void readFUSstate(ActionEvent event) {
        // One-element arrays let getRSSstate return two strings through its parameters.
        final String[] State = new String[1];
        final String[] Status = new String[1];
        // A single buffer is reused for each ReadMemory call in the FX-thread block below.
        PointerByReference data = new PointerByReference();
        autoModeStatus = AutoMode.isSelected();

        // Every operation sets progress to 0 and then -1 before starting work; 1 and 2 follow
        // non-zero and zero results.
        mainController.setProgress(0);
        mainController.setProgress(-1);
        disableAll(true);
        Thread one = new Thread() {
            public void run() {
                int readStatus = 0;
                readStatus = prog.getRSSstate(State, Status);
                // For getRSSstate, the non-zero result is the path that fills the fields, while
                // zero clears them.
                if (readStatus != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                            fusStateField.setText(State[0]);
                            fusStatusField.setText(Status[0]);

                            // When the status reads FUS_NOT_RUNNING in any letter case, no memory
                            // is read and the four dependent fields are blanked.
                            if (Status[0].equalsIgnoreCase("FUS_NOT_RUNNING")) {
                                fusVersionField.setText("");
                                stackVersionField.setText("");
                                fusOperatorVersionField.setText("");
                                SecureFlashStartAddressField.setText("");
                            } else {
                                // The address depends on device id. For DORY and TINY_DORY it also
                                // depends on whether the target is isStlinkTarget or
                                // isJlinkTarget; LITTLE_DORY uses one address for every target.
                                int fusVersionAddress = 0;

                                if (configController.b.deviceId == LITTLE_DORY_DEVICE_ID){
                                    fusVersionAddress = 0x20008030;
                                } 

                                if (configController.b.deviceId == DORY_DEVICE_ID){
                                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                                        fusVersionAddress = 0x20010010;
                                    } else {
                                        fusVersionAddress = 0x20030030;
                                    }
                                }

                                if (configController.b.deviceId == TINY_DORY_DEVICE_ID) {
                                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                                        fusVersionAddress = 0x20002F10;
                                    } else {
                                        fusVersionAddress = 0x20030030;
                                    }
                                }

                                if (prog.ReadMemory(fusVersionAddress, data, 4) == 0) {
                                    byte fusVersion[] = data.getValue().getByteArray(0, 4);
                                    fusVersionField.setText("v" + Integer.toHexString(fusVersion[3]) + "." + Integer.toHexString(fusVersion[2]) + "." + Integer.toHexString(fusVersion[1]) + "." + Integer.toHexString(fusVersion[0]));
                                }

                                int stackVersionAddress = 0;
                                // Only these two device ids have a stack version address; any
                                // other id shows a dash placeholder.
                                if (configController.b.deviceId == DORY_DEVICE_ID || configController.b.deviceId == TINY_DORY_DEVICE_ID) {
                                    if (configController.b.deviceId == DORY_DEVICE_ID) {
                                        if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                                            stackVersionAddress = 0x20010014;
                                        } else {
                                            stackVersionAddress = 0x20030038;
                                        }
                                    } else {
                                        if (configController.b.deviceId == TINY_DORY_DEVICE_ID) {
                                            if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                                                stackVersionAddress = 0x20002F14;
                                            } else {
                                                stackVersionAddress = 0x20030038;
                                            }
                                        }
                                    }
                                    if (prog.ReadMemory(stackVersionAddress, data, 4) == 0) {
                                        byte stackVersion[] = data.getValue().getByteArray(0, 4);
                                        stackVersionField.setText("v" + Integer.toHexString(stackVersion[3]) + "." + stackVersion[2] + "." + Integer.toHexString(stackVersion[1]) + "." + Integer.toHexString(stackVersion[0]));
                                    }
                                } else {
                                    stackVersionField.setText("  ------");
                                }

                                int fusOperatorVersionAddress = 0;
                                // The operator version is read only on isStlinkTarget or
                                // isJlinkTarget targets, and only for these two device ids; every
                                // other case shows dashes.
                                if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                                    if ((configController.b.deviceId == TINY_DORY_DEVICE_ID) || (configController.b.deviceId == DORY_DEVICE_ID)) {
                                        fusOperatorVersionAddress = 0x08001FFC;
                                        if (prog.ReadMemory(fusOperatorVersionAddress, data, 4) == 0) {
                                            byte fusOpVersion[] = data.getValue().getByteArray(0, 2);
                                            // Uses two bytes: byte 1 is the first part, and byte 0
                                            // is split into its high and low nibbles. For example,
                                            // byte 1 = 0x01 and byte 0 = 0x23 give "v1.2.3".
                                            fusOperatorVersionField.setText("v" + Integer.toHexString(fusOpVersion[1]) + "." + Integer.toHexString(fusOpVersion[0] / 16) + "." + Integer.toHexString(fusOpVersion[0] % 16));
                                        }
                                    } else {
                                        fusOperatorVersionField.setText("  ------");
                                    }
                                } else {
                                    fusOperatorVersionField.setText("  ------");
                                }

                                int addressSFSA = 0;
                                // SFSA is a sector count. For example, 0xF4 sectors of
                                // DORY_SECTOR_SIZE give 0xF4 * 0x1000 + 0x8000000 = 0x80F4000,
                                // shown as "0x80F4000". This call runs on the FX thread, so the
                                // register read happens there.
                                int valueSFSA = getSFSAvalue();
                                if ((configController.b.deviceId == DORY_DEVICE_ID) || (configController.b.deviceId == LITTLE_DORY_DEVICE_ID)) {
                                    addressSFSA = valueSFSA * DORY_SECTOR_SIZE + 0x8000000;
                                } else {
                                    if (configController.b.deviceId == TINY_DORY_DEVICE_ID) {
                                        addressSFSA = valueSFSA * TINY_DORY_SECTOR_SIZE + 0x8000000;
                                    }
                                }
                                SecureFlashStartAddressField.setText("0x" + Integer.toHexString(addressSFSA).toUpperCase());
                                // A stack version of all zeros replaces the computed address with
                                // NA.
                                if (stackVersionField.getText().equals("v0.0.0.0")) {
                                    SecureFlashStartAddressField.setText("NA");
                                }
                            }
                        }
                    });
                } else {
                    // On a zero result, progress goes to 2 and every state field is cleared.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                            fusStateField.clear();
                            fusStatusField.clear();
                            fusVersionField.clear();
                            stackVersionField.clear();
                            fusOperatorVersionField.clear();
                            SecureFlashStartAddressField.clear();
                        }
                    });
                }
                // Queued after the result block, so controls are re-enabled after the fields are
                // filled. isStlinkTarget and isJlinkTarget targets get every control back. Other
                // targets get the bootloader set, which leaves firmwareDelete, antiRollBack and
                // startFus disabled. disableUserKey comes last so it can lock the user key
                // controls again on TINY_DORY_DEVICE_ID.
                Platform.runLater(() -> {
                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                        NotdisableWbForStlink();
                        disableUserKey();
                    } else {
                        if ((!configController.isStlinkTarget()) && (!configController.isJlinkTarget())) {
                            disableAllForBootloader(false);
                            disableUserKey();
                        } else {
                            disableAll(false);
                        }
                    }
                    updateAutoModeStatus();
                });
            }
        };
        // The analytics request is sent on the FX thread before the worker starts, with the value
        // "true".
        AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
        one.setName("Read State");
        one.start();
        
    }
    
    /**
     * Builds an analytics label from the file name. It returns an empty string for an empty path,
     * for any path containing "FUS", or for a name of 17 characters or fewer. Otherwise it drops
     * the first 10 and last 7 characters; for example, a 25-character name yields characters 10 to
     * 17.
     */
    private String getStackName(String sFirmwareFilePath) {
        
        String sStackName = "";
        
        if ((sFirmwareFilePath.isEmpty()) || (sFirmwareFilePath.contains("FUS"))) {
            return sStackName;
        } else {
            
            File file = new File(sFirmwareFilePath);
            
            sStackName = file.getName();
            
            if (sStackName.length() > 17) {
                sStackName = sStackName.substring(10, sStackName.length() - 7);
            } else {
                sStackName = "";
            }
        
            return sStackName;
        }
        
    }

    /**
     * Validates the selection and start address on the FX thread, then runs the install on a
     * worker thread. The order matters: the image is read and its space checked before the address
     * is computed, and the auto or manual checks may change addressFwup and condition before
     * performFirmwareUpgrade reads them.
     */
    @FXML
    private void upgradeFirmware(ActionEvent event) throws IOException {
        // Clears the previous upgrade's parameters so that a run stopped by validation cannot
        // reuse stale values.
        firmwareFilePathFwup = "";
        addressFwup = -1;
        verifyFwup = 0;
        autoModeStatus = AutoMode.isSelected();
        mainController.setProgress(0);

        if (selectFirmFile.getSelectionModel().isEmpty()) {
            showAlert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Empty file path, please select the file to be loaded"));
            return;
        }
        
        firmwareFilePathFwup = selectFirmFile.getSelectionModel().getSelectedItem();
        Path path = Paths.get(firmwareFilePathFwup);
        byte[] data = Files.readAllBytes(path);
        // If this highest allowed start is below 0x8004000, the image cannot fit and the upgrade
        // stops with an error before any address is parsed.
        int MAX_START_ADDRESS = getMAX_START_ADDRESS(data);
        if (!isThereEnoughSpace(MAX_START_ADDRESS)) {
            return;
        }
        
        if (AutoMode.isSelected() == false && startAddressField.getText().isEmpty()) {
            showAlert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Address field is empty"));
            return;
        }
        
        // Auto mode derives the address from the device. Manual mode parses the field as hex after
        // removing one leading 0x; for example, "0x080CC000" gives 0x080CC000. Text that is not
        // hex, such as a bare "x", makes parseInt throw NumberFormatException.
        addressFwup = AutoMode.isSelected() ? getStackAddress(data) : Integer.parseInt(startAddressField.getText().replaceFirst("^0[xX]", ""), 16);
        
        if (AutoMode.isSelected()) {
            // May delete the installed stack and recompute addressFwup when the derived address is
            // below the minimum.
            autoMode(data, addressFwup);
        } else {
            // A rejected manual address sets progress 2 and stops before any device write.
            if (!noAutoMode(data, addressFwup)) {
                mainController.setProgress(2);
                return;
            }
        }

        if (Verify.isSelected() == true) {
            verifyFwup = 1;
        }
        if (addressFwup == -1) {
            showAlert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Empty start address field, please enter the start address"));
            return;
        }

        mainController.setProgress(-1);
        disableAll(true);
        // The worker passes only data. The path, address, verify flag and condition are read from
        // the fields set above.
        Thread upgradeThread = new Thread(() -> {
            int upgradeStatus = performFirmwareUpgrade(data);
            Platform.runLater(() -> {
                // A non-zero result shows progress 1 and zero shows 2. The state fields are
                // cleared either way, so they must be read again afterwards.
                mainController.setProgress(upgradeStatus != 0 ? 1 : 2);

                if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                    NotdisableWbForStlink();
                    disableUserKey();
                } else {
                    disableAllForBootloader(false);
                    disableUserKey();
                }

                clearFields();
            });
        });

        // Sent before the thread starts, with the stack name derived from the file name.
        sendAnalyticsRequest(firmwareFilePathFwup);
        upgradeThread.setName("Firmware upgrade");
        upgradeThread.start();
    }
    
    /**
     * A condition of 2, meaning the user agreed to delete the current stack, passes 0 as the third
     * argument; any other value passes 1. The fourth argument is always 1.
     */
    private int performFirmwareUpgrade(byte[] data) {
        int firstInstall = (condition == 2) ? 0 : 1;
        return prog.firmwareUpgrade(new WString(firmwareFilePathFwup), addressFwup, firstInstall, 1, verifyFwup);
    }
    
    /**
     * Empties the state fields after an upgrade. The address field lock follows autoModeStatus,
     * but unlike updateAutoModeStatus this method leaves the field's text as it is.
     */
    private void clearFields() {
        fusStateField.clear();
        fusStatusField.clear();
        fusVersionField.clear();
        stackVersionField.clear();
        fusOperatorVersionField.clear();
        SecureFlashStartAddressField.clear();
        
        if (autoModeStatus) {
            startAddressField.setDisable(true);
        } else {
            startAddressField.setDisable(false);
        }
    }

    /**
     * Uses "true" as the value when getStackName gives an empty string, and the stack name
     * otherwise.
     */
    private void sendAnalyticsRequest(String firmwareFilePath) {
        String stackName = getStackName(firmwareFilePath);
        if (stackName.isEmpty()) {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
        } else {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", stackName, false);
        }
    }

    /**
     * Returns 0 for any other device id. getMAX_START_ADDRESS then takes the minimum with 0, so
     * the result falls below 0x8004000 and isThereEnoughSpace refuses the install.
     */
    private int getFusAddress() {
        int deviceId = configController.b.deviceId;
        if (deviceId == DORY_DEVICE_ID || deviceId == LITTLE_DORY_DEVICE_ID) {
            return DORY_FUS_ADDRESS;
        } else if (deviceId == TINY_DORY_DEVICE_ID) {
            return TINY_DORY_FUS_ADDRESS;
        }
        return 0;
    }
    
    /**
     * Returns 0 for any other device id, which makes every sector-based product in the address
     * formulas 0.
     */
    private int getSectorSize() {
        int deviceId = configController.b.deviceId;
        if (deviceId == DORY_DEVICE_ID || deviceId == LITTLE_DORY_DEVICE_ID) {
            return DORY_SECTOR_SIZE;
        } else if (deviceId == TINY_DORY_DEVICE_ID) {
            return TINY_DORY_SECTOR_SIZE;
        }
        return 0;
    }
    
    /**
     * Scans from the end for the last footer of any of the three kinds and returns the unsigned
     * byte 11 positions before it as the image size in sectors. For example, 0x28 means 40
     * sectors. Returns 0 when no footer is found.
     */
    private int getImageSize(byte[] data) {
        int imageSize = 0;
        for (int i = data.length - 1; i >= 3; i--) {
            if (matchesFooter(data, i, FUS_FOOTER) || matchesFooter(data, i, STACK_FOOTER) || matchesFooter(data, i, STACK_FOOTER_V2)) {
                imageSize = (data[i - 11] & 0xFF);
                break;
            }
        }
        return imageSize;
    }
    
    /**
     * index must be at least 3; the callers' loops stop at 3 for that reason.
     */
    private boolean matchesFooter(byte[] data, int index, byte[] footer) {
        return data[index]     == footer[0] &&
               data[index - 1] == footer[1] &&
               data[index - 2] == footer[2] &&
               data[index - 3] == footer[3];
    }
    
    /**
     * The stack must end no higher than the lower of two limits: the end of flash (0x8000000 plus
     * flashSize times 1024) and the FUS address. The image's sectors are subtracted from that
     * limit, and so are nvm sectors for a type-2 footer. For example, flashSize 1024 gives
     * 0x8100000, but the FUS address 0x80F4000 is lower. An image of 40 sectors of 0x1000 then
     * gives 0x80CC000, and nvm 4 lowers that to 0x80C8000.
     */
    private int getMAX_START_ADDRESS(byte[] data) {
        final int fusAddress = getFusAddress();
        final int sectorSize = getSectorSize();
        final int imageSize = getImageSize(data);
        final int flashSize = configController.b.flashSize;
        final int userFullFlash = 0x8000000 + flashSize * 1024;
        int MAX_START_ADDRESS = Math.min(userFullFlash, fusAddress) - imageSize * sectorSize;

        for (int i = data.length - 1; i >= 3; i--) {
            if (matchesFooter(data, i, FUS_FOOTER) || matchesFooter(data, i, STACK_FOOTER) || matchesFooter(data, i, STACK_FOOTER_V2)) {
                // footerType and nvm are read as signed bytes at fixed offsets before the same
                // last footer that getImageSize uses.
                final int footerType = data[i - 10];
                if (footerType == 2) {
                    final int nvm = data[i - 18];
                    MAX_START_ADDRESS = MAX_START_ADDRESS - nvm * sectorSize;
                }
                break;
            }
        }
        return MAX_START_ADDRESS;
    }

    /**
     * Places the image so that it ends at the secure flash start, capped by getMAX_START_ADDRESS.
     * For example, SFSA 0xF4 with 0x1000 sectors and a 40-sector image gives 0x80F4000 - 0x28000 =
     * 0x80CC000, then the lower of that and the maximum. An SFSA of 0, which a failed read also
     * returns, gives a result below 0x8004000; autoMode handles that by deleting the stack.
     */
    private int getStackAddress(byte[] data) {
        int startAddress = 0;
        final int SFSAvalue = getSFSAvalue();
        final int SECTOR_SIZE = getSectorSize();
        final int imageSize = getImageSize(data);
        final int MAX_START_ADDRESS = getMAX_START_ADDRESS(data);
        startAddress = Math.min((SFSAvalue * SECTOR_SIZE + 0x8000000 - imageSize * SECTOR_SIZE), MAX_START_ADDRESS);
        return startAddress;
    }

    /**
     * 0x8004000 is the lowest start address accepted here, in noAutoMode and in autoMode.
     */
    private boolean isThereEnoughSpace(int MAX_START_ADDRESS) {
        final int MIN_START_ADDRESS = 0x8004000;
        boolean status = false;
        if (MAX_START_ADDRESS < MIN_START_ADDRESS) {
            showAlert(Alert.AlertType.ERROR, "Wireless stack is too large for this device");
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Accepts a manual address only inside [0x8004000, MAX_START_ADDRESS]. An address above the
     * slot that ends at the current SFSA triggers the delete prompt. For example, with SFSA 0xF4
     * and 40 sectors that slot starts at 0x80CC000, so 0x80D0000 prompts while 0x80C0000 sets
     * condition to 0. OK sets condition to 2 and Cancel aborts. A dialog closed without a button
     * leaves condition unchanged and proceeds.
     */
    private boolean noAutoMode(byte[] data, int START_ADDRESS) {
        boolean status = false;
        final int MAX_START_ADDRESS = getMAX_START_ADDRESS(data);
        final int MIN_START_ADDRESS = 0x8004000;
        
        if ((START_ADDRESS > MAX_START_ADDRESS) || (START_ADDRESS < MIN_START_ADDRESS)) {
            showAlert(Alert.AlertType.ERROR, "Invalid Address. The suitable range is [0x08004000, MAX_START_ADDRESS]");
            return status;
        }
        
        final int SFSA = getSFSAvalue();
        final int SECTOR_SIZE = getSectorSize();
        final int imageSize = getImageSize(data);
        if (START_ADDRESS > (SFSA * SECTOR_SIZE + 0x8000000 - imageSize * SECTOR_SIZE)) {
            Optional<ButtonType> result = showConfirmation("Stack already installed and there is no enough space. Do you want to delete the current installed stack?");
            if (result.isPresent() && result.get() == ButtonType.CANCEL) {
                return status;
            }
            
            if (result.isPresent() && result.get() == ButtonType.OK) {
                condition = 2;
            }
        } else {
            condition = 0;
        }
        
        status = true;
        return status;
    }

    private void showAlert(Alert.AlertType alertType, String message) {
        Alert alert = new Alert(alertType, message);
        alert.setHeaderText(null);
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        alert.initOwner(firmwareUpgrade.getScene().getWindow());
        alert.showAndWait();
    }

    /**
     * Relabels Cancel and OK. The returned Optional is empty when the dialog is closed without
     * pressing a button.
     */
    private Optional<ButtonType> showConfirmation(String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message);
        alert.setHeaderText(null);
        alert.initOwner(firmwareUpgrade.getScene().getWindow());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("NO");
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("YES: Delete");
        return alert.showAndWait();
    }
    
    /**
     * Runs on the FX thread. When the derived address is below 0x8004000, it disables the
     * controls, deletes the installed stack synchronously and recomputes the address, which
     * re-reads SFSA. condition is reset to 0 in every case, so auto mode always passes 1 as the
     * first-install flag.
     */
    private void autoMode(byte[] data, int startAddress) {
        final int MIN_START_ADDRESS = 0x8004000;
        if (startAddress < MIN_START_ADDRESS) {
            disableAll(true);
            int deleteStatus = prog.firmwareDelete();
            Platform.runLater(() -> mainController.setProgress(deleteStatus != 0 ? 1 : 2));
            addressFwup = getStackAddress(data);
        }
        condition = 0;
    }

    /**
     * Deletes the installed stack on a worker thread. Progress follows the result, then controls
     * are restored by target type and the state fields are cleared. Here disableAll and the
     * restore run inside the worker itself.
     */
    @FXML
    private void deleteFirmware(ActionEvent event) {
        mainController.setProgress(0);
        mainController.setProgress(-1);        
        autoModeStatus = AutoMode.isSelected();
        
        Thread one = new Thread() {
            public void run() {
                disableAll(true);
                int deleteStatus = 0;
                deleteStatus = prog.firmwareDelete();
                
                if (deleteStatus != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                        }
                    });
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                        }
                    });
                }
                
                if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                    NotdisableWbForStlink();
                    disableUserKey();
                } else {
                    if ((!configController.isStlinkTarget()) && (!configController.isJlinkTarget())) {
                        disableAllForBootloader(false);
                        disableUserKey();
                    } else {
                        disableAll(false);
                    }
                }
                
                fusStateField.clear();
                fusStatusField.clear();
                fusVersionField.clear();
                stackVersionField.clear();
                fusOperatorVersionField.clear();
                SecureFlashStartAddressField.clear();
                updateAutoModeStatus();
            }
        };
 
        AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
        one.setName("Firmware delete");
        one.start();
        
    }

    /**
     * Asks for confirmation first. Only Cancel aborts, so OK and a dialog closed without a button
     * both proceed to antiRollBack.
     */
    @FXML
    private void enableAntiRollBack(ActionEvent event) {
        autoModeStatus = AutoMode.isSelected();
        
        if (!antiRollBack.isPressed()) {
            Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("If Anti-Rollback needs to be activated, please make sure to activate it with FUS version >= V1.2.0 and after successfully installing a wireless stack (without deleting it). Otherwise, further wireless stack installation will be blocked"));
            alert1.setHeaderText(null);
            alert1.initOwner(antiRollBack.getScene().getWindow());
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Anti-Rollback"));
            Optional<ButtonType> result1 = alert1.showAndWait();
            if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
                return;
            }
            
            mainController.setProgress(0);
            mainController.setProgress(-1);

            Thread one = new Thread() {
                public void run() {
                    disableAll(true);
                    int antiRollBackStatus = 0;
                    antiRollBackStatus = prog.antiRollBack();
                    
                    if (antiRollBackStatus != 0) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    mainController.setProgress(1);
                                }
                            });
                    } else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainController.setProgress(2);
                            }
                        });
                    }
                    
                    // Same restore as the other operations: all controls for isStlinkTarget and
                    // isJlinkTarget targets, the bootloader set otherwise, with the user key lock
                    // applied last.
                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                        NotdisableWbForStlink();
                        disableUserKey();
                    } else if ((!configController.isStlinkTarget()) && (!configController.isJlinkTarget())) {
                            disableAllForBootloader(false);
                            disableUserKey();
                        } else {
                            disableAll(false);
                    }

                    fusStateField.clear();
                    fusStatusField.clear();
                    fusVersionField.clear();
                    stackVersionField.clear();
                    fusOperatorVersionField.clear();
                    SecureFlashStartAddressField.clear();
                    updateAutoModeStatus();
                }
            };

            AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
            one.setName("Anti Roll-Back");
            one.start();
        }
    }

    /**
     * Starts FUS on a worker thread, with the same progress reporting, control restore and field
     * clearing as deleteFirmware.
     */
    @FXML
    private void enableStartFus(ActionEvent event) {
        
        mainController.setProgress(0);
        mainController.setProgress(-1);
        autoModeStatus = AutoMode.isSelected();

        Thread one = new Thread() {
            public void run() {
                disableAll(true);
                int startFusStatus = 0;
                startFusStatus = prog.startFus();
                if (startFusStatus != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                        }
                    });
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                        }
                    });
                }
                
                if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                    NotdisableWbForStlink();
                    disableUserKey();
                } else{
                    if ((!configController.isStlinkTarget()) && (!configController.isJlinkTarget())) {
                            disableAllForBootloader(false);
                            disableUserKey();
                    } else{
                        disableAll(false);
                    }
                }
                
                fusStateField.clear();
                fusStatusField.clear();
                fusVersionField.clear();
                stackVersionField.clear();
                fusOperatorVersionField.clear();
                SecureFlashStartAddressField.clear();
                updateAutoModeStatus();
            }
        };

        AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
        one.setName("Fus Start");
        one.start();
    }

    /**
     * Starts the wireless stack on a worker thread with the same restore sequence as the other
     * operations. This handler sends no analytics request.
     */
    @FXML
    private void startWirelessStack(ActionEvent event) {
        mainController.setProgress(0);
        mainController.setProgress(-1);
        autoModeStatus = AutoMode.isSelected();

        Thread one = new Thread() {
            public void run() {
                disableAll(true);
                int startStackStatus = 0;
                startStackStatus = prog.startWirelessStack();
                if (startStackStatus != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                        }
                    });
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                        }
                    });
                }
                
                if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                    NotdisableWbForStlink();
                    disableUserKey();
                } else {
                    if ((!configController.isStlinkTarget()) && (!configController.isJlinkTarget())) {
                        disableAllForBootloader(false);
                        disableUserKey();
                    } else {
                        disableAll(false);
                    }
                }
                
                fusStateField.clear();
                fusStatusField.clear();
                fusVersionField.clear();
                stackVersionField.clear();
                fusOperatorVersionField.clear();
                SecureFlashStartAddressField.clear();
                updateAutoModeStatus();
            }
        };
        one.setName("Start Wireless Stack");
        one.start();
    }

    /**
     * Copies the selected path before the worker starts, so later changes to the selection do not
     * affect the write. After the call, isStlinkTarget and isJlinkTarget targets get every control
     * back through disableAll(false), so disableUserKey is not applied on that path.
     */
    @FXML
    private void updateAuthKey(ActionEvent event) {

        Programmer programmer = Programmer.getInstance();
        autoModeStatus = AutoMode.isSelected();
        
        if (selectAuthKeyFile.getSelectionModel().isEmpty()) {
            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Empty file path, please select the file to be loaded"));
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.initOwner(updateKey.getScene().getWindow());
            message.showAndWait();
            return;
        }
        
        // The copy is taken on the FX thread; the worker reads only authKeyFilePath.
        authKeyFilePath = new String(selectAuthKeyFile.getSelectionModel().getSelectedItem());

        mainController.setProgress(0);
        mainController.setProgress(-1);

        Thread one = new Thread() {
            public void run() {
                disableAll(true);
                int updateKeyStatus = 0;
                updateKeyStatus = programmer.updateAuthKey(new WString(authKeyFilePath));
                if (updateKeyStatus != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                        }
                    });
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                        }
                    });
                }
                
                if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                    disableAll(false);
                } else {
                    disableAllForBootloader(false);
                    disableUserKey();
                }
                updateAutoModeStatus();
            }
        };
        one.setName("Update Authentication Key");
        one.start();
    }

    /**
     * Proceeds only when OK is pressed; Cancel or a dialog closed without a button does nothing.
     */
    @FXML
    private void lockAuthKey(ActionEvent event) {     
        autoModeStatus = AutoMode.isSelected();
        if (!lockKey.isPressed()) {
            Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Locking the Authentication Key is irreversible. You won't be able to change this key in the future.\nAre you sure you want to proceed ?"));
            alert1.setHeaderText(null);
            alert1.initOwner(lockKey.getScene().getWindow());
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Lock AuthKey"));
            Optional<ButtonType> result1 = alert1.showAndWait();
            if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
                return;
            } else {
                if (result1.isPresent() && result1.get() == ButtonType.OK) {
                    mainController.setProgress(0);
                    mainController.setProgress(-1);
                    Thread one = new Thread() {
                        public void run() {
                            disableAll(true);
                            int lockKeyStatus = 0;
                            lockKeyStatus = prog.authKeyLock();
                            if (lockKeyStatus != 0) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainController.setProgress(1);
                                    }
                                });
                            } else {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainController.setProgress(2);
                                    }
                                });
                            }
                            
                            if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                                disableAll(false);
                            } else {
                                disableAllForBootloader(false);
                                disableUserKey();
                            }
                            updateAutoModeStatus();
                        }
                    };
                    one.setName("Lock Authentication Key");
                    one.start();
                }
            }
        }
    }

    /**
     * Maps the chosen key type to 1, 2 or 3, then writes the key file on a worker thread.
     * Non-probe targets are restored through disableAllForBootloader(false) without
     * disableUserKey.
     */
    @FXML
    private void writeUserKey(ActionEvent event) {
        Programmer programmer = Programmer.getInstance();
        autoModeStatus = AutoMode.isSelected();
        
        if (selectUserKeyFile.getSelectionModel().isEmpty()) {
            Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Empty file path, please select the file to be loaded"));
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.initOwner(writeKey.getScene().getWindow());
            message.showAndWait();
            return;
        }
        
        userKeyfilePath = new String(selectUserKeyFile.getSelectionModel().getSelectedItem());

        // The labels must match those added in initialize. A value set through setWbSettings that
        // matches none of them leaves keyType at its previous value.
        switch (userKeyType.getSelectionModel().getSelectedItem()) {
            case "Simple": {
                keyType = 1;
                break;
            }
            case "Master": {
                keyType = 2;
                break;
            }
            case "Encrypted": {
                keyType = 3;
                break;
            }
        }
        
        mainController.setProgress(0);
        mainController.setProgress(-1);

        Thread one = new Thread() {
            public void run() {
                disableAll(true);
                int writeKeyStatus = 0;
                writeKeyStatus = programmer.writeUserKey(new WString(userKeyfilePath), keyType);
                if (writeKeyStatus != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                        }
                    });
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                        }
                    });
                }
                
                if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                    disableAll(false);
                } else {
                    disableAllForBootloader(false);
                }
                updateAutoModeStatus();
            }
        };
        one.setName("Write user key");
        one.start();
    }

    /**
     * Clears the combos but not the static lists, so loadInputFiles or updateUI brings the entries
     * back. It unchecks AutoMode without changing whether the address field is disabled.
     */
    public void resetAll() {
        selectFirmFile.getItems().clear();
        selectAuthKeyFile.getItems().clear();
        selectUserKeyFile.getItems().clear();
        AutoMode.setSelected(false);
        Verify.setSelected(false);
        startAddressField.clear();
        binTypeField.setText("--");
        fusStateField.clear();
        fusStatusField.clear();
        fusVersionField.clear();
        stackVersionField.clear();
        fusOperatorVersionField.clear();
        SecureFlashStartAddressField.clear();
        userKeyType.getSelectionModel().select(0);
    }
    
    /**
     * Sets every control of the panel to the same state. It also stops configController's
     * connection monitor while the controls are disabled and restarts it when they are released.
     * The null check allows the method to run before getInstance has been called.
     */
    public void disableAll(boolean val) {
        selectFirmFile.setDisable(val);
        selectAuthKeyFile.setDisable(val);
        selectUserKeyFile.setDisable(val);
        AutoMode.setDisable(val);
        Verify.setDisable(val);
        startAddressField.setDisable(val);
        browseFirmFile.setDisable(val);
        browseAuthKeyFile.setDisable(val);
        browseUserKeyFile.setDisable(val);
        firmwareUpgrade.setDisable(val);
        firmwareDelete.setDisable(val);
        antiRollBack.setDisable(val);
        startFus.setDisable(val);
        startWSstack.setDisable(val);
        lockKey.setDisable(val);
        writeKey.setDisable(val);
        updateKey.setDisable(val);
        readState.setDisable(val);
        userKeyType.setDisable(val);
        if (configController != null) {
            if (val) {
                configController.stopConnectionMonitor();
            } else {
                configController.startConnectionMonitor();
            }
        }
    }

    /**
     * Same as disableAll, but leaves firmwareDelete, antiRollBack and startFus untouched.
     */
    public void disableAllForBootloader(boolean val) {
        selectFirmFile.setDisable(val);
        selectAuthKeyFile.setDisable(val);
        selectUserKeyFile.setDisable(val);
        AutoMode.setDisable(val);
        Verify.setDisable(val);
        startAddressField.setDisable(val);
        browseFirmFile.setDisable(val);
        browseAuthKeyFile.setDisable(val);
        browseUserKeyFile.setDisable(val);
        firmwareUpgrade.setDisable(val);
        startWSstack.setDisable(val);
        lockKey.setDisable(val);
        writeKey.setDisable(val);
        updateKey.setDisable(val);
        readState.setDisable(val);
        userKeyType.setDisable(val);
        if (configController != null) {
            if (val) {
                configController.stopConnectionMonitor();
            } else {
                configController.startConnectionMonitor();
            }
        }
    }
    
    /**
     * Acts as a setter for configController despite its name.
     */
    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    /**
     * Same checks as browseFirmFilePATH for the selected entry. It returns early when nothing is
     * selected, which can happen after the combo is cleared.
     */
    public void updateFirmFileInfo(ActionEvent actionEvent) throws IOException {
        if (selectFirmFile.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        autoModeStatus = AutoMode.isSelected();
        filePath = selectFirmFile.getSelectionModel().getSelectedItem();
        Path path = Paths.get(filePath);
        byte[] bytes = Files.readAllBytes(path);
        try {
            binaryType(bytes);
            String[] OldStack = new String[]{"STACK V1.10.0", "STACK V1.9.0", "STACK V1.8.0", "STACK V1.7.0", "STACK V1.6.0", "STACK V1.5.0", "STACK V1.4.0", "STACK V1.3.0", "STACK V1.2.0", "STACK V1.1.1", "STACK V1.1.0", "STACK V1.0.0"};
            if (configController.isStlinkTarget() || configController.isJlinkTarget()) {
                for (int i = 0; i < OldStack.length; i++) {
                    if (fusVersionField.getText().equals("v1.2.0.0") && binTypeField.getText().equals(OldStack[i])) {
                        Alert message = new Alert(Alert.AlertType.WARNING, LanguageUtility.getTranslatedMessage("STM32CubeProgrammer (v2.7 or higher) allows to install only new Wireless Stacks (v1.11.0 or higher).")+" \n"+LanguageUtility.getTranslatedMessage("To install old ones, please Use v2.6.0."));
                        message.setHeaderText(null);
                        message.initOwner(binTypeField.getScene().getWindow());
                        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        message.showAndWait();
                        return;
                    }
                }
            }
            updateAutoModeStatus();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the state-read and key controls. It leaves the firmware upgrade, delete,
     * anti-rollback and start-FUS controls as they are.
     */
    public void enableWbForBootloader() {       
        readState.setDisable(false);
        lockKey.setDisable(false);
        writeKey.setDisable(false);
        updateKey.setDisable(false);
        browseAuthKeyFile.setDisable(false);
        browseUserKeyFile.setDisable(false);
        userKeyType.setDisable(false);
        selectAuthKeyFile.setDisable(false);
        selectUserKeyFile.setDisable(false);
    }

    /**
     * Besides disabling anti-rollback and start FUS, it resets the two tooltip texts.
     */
    public void disableWbForBootloader() {
        antiRollBack.setDisable(true);
        startFus.setDisable(true);
        firmwareUpgradeTooltip.setText(LanguageUtility.getTranslatedMessage("Upgrade Stack or FUS"));
        readStateTooltip.setText(LanguageUtility.getTranslatedMessage("Return FUS information"));
    }
    
    /**
     * Enables every control, including the address field whatever the auto mode. Callers follow it
     * with updateAutoModeStatus or clearFields to lock the address field again.
     */
    public void NotdisableWbForStlink() {
        lockKey.setDisable(false);
        writeKey.setDisable(false);
        updateKey.setDisable(false);
        browseAuthKeyFile.setDisable(false);
        browseUserKeyFile.setDisable(false);
        userKeyType.setDisable(false);
        selectAuthKeyFile.setDisable(false);
        selectUserKeyFile.setDisable(false);
        startWSstack.setDisable(false);
        readState.setDisable(false);
        firmwareDelete.setDisable(false);
        antiRollBack.setDisable(false);
        startFus.setDisable(false);
        selectFirmFile.setDisable(false);
        startAddressField.setDisable(false);
        AutoMode.setDisable(false);
        Verify.setDisable(false);
        firmwareUpgrade.setDisable(false);
        browseFirmFile.setDisable(false);
        if (configController != null) {
            configController.startConnectionMonitor();
        }
    }

    /**
     * Run after a re-enable step so that it can disable the user key controls again on
     * TINY_DORY_DEVICE_ID and enable them on any other device. It needs configController to be
     * set.
     */
    public void disableUserKey() {
        if (configController.b.deviceId == TINY_DORY_DEVICE_ID) {
            browseUserKeyFile.setDisable(true);
            writeKey.setDisable(true);
            userKeyType.setDisable(true);
        } else {
            browseUserKeyFile.setDisable(false);
            writeKey.setDisable(false);
            userKeyType.setDisable(false);
        }
    }
        
    /**
     * Lets files be dropped onto the three combos. Drag-over accepts copy or move whenever the
     * dragboard holds files, and the choosers' extension filters do not apply to drops.
     */
    private void makeDragNDrop() {
        selectFirmFile.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
        });
        selectFirmFile.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    for (int i = 0; i < db.getFiles().size(); i++) {
                        // Files are added in order, and addToFileCombo selects each one, so the
                        // last dropped file ends up selected.
                        addToFileCombo(db.getFiles().get(i).getPath(), selectFirmFile, filesList);
                        System.out.println(db.getFiles().get(i).getPath());
                    }
                    success = true;
                }
                event.setDropCompleted(success);
            }
        });

        selectAuthKeyFile.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
        });
        selectAuthKeyFile.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    for (int i = 0; i < db.getFiles().size(); i++) {
                        addToFileCombo(db.getFiles().get(i).getPath(), selectAuthKeyFile, authKeyFiles);
                        System.out.println(db.getFiles().get(i).getPath());
                    }
                    success = true;
                }
                event.setDropCompleted(success);
            }
        });

        selectUserKeyFile.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
        });
        selectUserKeyFile.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    for (int i = 0; i < db.getFiles().size(); i++) {
                        addToFileCombo(db.getFiles().get(i).getPath(), selectUserKeyFile, userKeyFiles);
                        System.out.println(db.getFiles().get(i).getPath());
                    }
                    success = true;
                }
                event.setDropCompleted(success);
            }
        });
    }
    
    /**
     * Keeps the tooltip visible for 10000 ms, which is 10 seconds.
     */
    public static void hackTooltipTiming(Tooltip tooltip) {
        tooltip.setShowDuration(new Duration(10000));
    }
    
    /**
     * Copies saved values into the controls, then clears the map so they are applied once; the map
     * stays non-null afterwards. AutoMode and Verify are checked only when the stored text is
     * exactly "true".
     */
    public void setWbSettings() {
        startAddressField.setText(wbSettings.get("startAddress"));
        AutoMode.setSelected("true".equals(wbSettings.get("AutoMode")));
        Verify.setSelected("true".equals(wbSettings.get("verifyDownload")));
        userKeyType.setValue(wbSettings.get("userKeyType"));
        fusStateField.setText(wbSettings.get("fusState"));
        fusStatusField.setText(wbSettings.get("fusStatus"));
        fusVersionField.setText(wbSettings.get("fusVersion"));
        stackVersionField.setText(wbSettings.get("stackVersion"));
        fusOperatorVersionField.setText(wbSettings.get("fusOperatorVersion"));
        SecureFlashStartAddressField.setText(wbSettings.get("SecureFlashStartAddress"));
        wbSettings.clear();
    }
    
    /**
     * Refreshes the combos from the static lists and applies any pending settings, for an existing
     * controller instance.
     */
    public void updateUI() {
        loadInputFiles();
        if (wbSettings != null) {
            setWbSettings();
        }        
    }

    /**
     * Acts on the live check box rather than the autoModeStatus snapshot, so the address field
     * changes as soon as the box is toggled.
     */
    @FXML
    private void AutoModeCheckboxAction(ActionEvent actionEvent) {
        if (AutoMode.isSelected()) {
            startAddressField.setDisable(true);
            startAddressField.setText("");
        } else {
            startAddressField.setDisable(false);
        }
    }
}
