/*
 * JavaFX controller for a calculator window with three jobs. First, a 32-bit converter keeps a
 * decimal field, a hex field, a binary field, 32 checkboxes and 32 bit labels in step through the
 * shared static result. Second, it computes checksums, either per segment of a firmware file
 * opened through FileManager, or over a flash range read from the connected device on a background
 * Task. Third, it hands fill-memory and blank-check requests to the main window.
 * setConfigController and setMainController must run before any device or checksum action, because
 * those paths dereference both controllers.
 */
package com.st.controllers;

import com.st.api.IProgrammer.MSGTYPE;
import com.st.api.IProgrammer.generalInf;
import com.st.api.Programmer;
import com.st.files.FileData;
import com.st.files.FileManager;
import com.st.files.FileType;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import static com.st.controllers.Translation.LanguageUtility.getTranslatedMessage;
import static com.st.utility.Utility.messagePopup;

public class CalculatorWindowController implements Initializable {

  @FXML
  public TextField decimalValueField, hexaValueField, binaryValueField;
  @FXML
  public Label labelBit31, labelBit30, labelBit29, labelBit28, labelBit27, labelBit26, labelBit25, labelBit24;
  @FXML
  public Label labelBit23, labelBit22, labelBit21, labelBit20, labelBit19, labelBit18, labelBit17, labelBit16;
  @FXML
  public Label labelBit15, labelBit14, labelBit13, labelBit12, labelBit11, labelBit10, labelBit09, labelBit08;
  @FXML
  public Label labelBit07, labelBit06, labelBit05, labelBit04, labelBit03, labelBit02, labelBit01, labelBit00;

  @FXML
  public CheckBox checkBoxBit31, checkBoxBit30, checkBoxBit29, checkBoxBit28, checkBoxBit27, checkBoxBit26, checkBoxBit25, checkBoxBit24;
  @FXML
  public CheckBox checkBoxBit23, checkBoxBit22, checkBoxBit21, checkBoxBit20, checkBoxBit19, checkBoxBit18, checkBoxBit17, checkBoxBit16;
  @FXML
  public CheckBox checkBoxBit15, checkBoxBit14, checkBoxBit13, checkBoxBit12, checkBoxBit11, checkBoxBit10, checkBoxBit09, checkBoxBit08;
  @FXML
  public CheckBox checkBoxBit07, checkBoxBit06, checkBoxBit05, checkBoxBit04, checkBoxBit03, checkBoxBit02, checkBoxBit01, checkBoxBit00;
  /**
   * Holds the converter value as a raw 32-bit pattern. Values above 0x7FFFFFFF are negative as an
   * int but are always shown unsigned. Being static, it is shared by every instance of this
   * controller.
   */
  static int result = 0;

  @FXML
  public TextField fileChecksumPath;
  @FXML
  public TextField flashMemoryInfo, flashMemorySize;
  @FXML
  public TextField flashChecksumAddress, flashChecksumSize;
  /**
   * Shared Programmer instance used for connection checks, device data and every checksum call.
   */
  private Programmer programmer = Programmer.getInstance();
  private ConfigController configController;
  public generalInf b;
  private MainWindowController mainController = null;

  /**
   * Both lists are reversed against bit order: index 0 holds the bit 31 control and index 31 holds
   * bit 0. The bit loops below depend on the add order in populateCheckBoxList and
   * populateLabelList.
   */
  List<CheckBox> checkBoxList = new ArrayList<>();
  List<Label> labelList = new ArrayList<>();

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    /**
     * -- calculator --
     */
    populateCheckBoxList();
    populateLabelList();
    // Resets the static value, so a newly loaded window starts at zero even if another instance
    // changed it.
    result = 0;
    // Every edit to a field reparses it. calculateNumber then rewrites all three fields, which
    // re-enters these listeners. The cascade stops once each field already holds its canonical
    // text, because a change listener fires only when the text really differs.
    decimalValueField.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
      calculateInputDecimalNumber();
    });

    hexaValueField.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
      calculateInputHexNumber();
    });

    binaryValueField.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
      calculateInputBinNumber();
    });

  }

  /**
   * Does nothing unless configController reports a connection. flashSize is labelled as kilobytes.
   * Exact multiples of 1024 are shown in MB, and the hex part is the byte count. For example, 2048
   * gives "2 MB - 0x200000" and 512 gives "512 KB - 0x80000". Zero is shown as "-".
   */
  public void initializeCalculator() {
    if (this.configController.isConnected) {
      this.b = this.programmer.GetDeviceStructure();
      this.flashMemoryInfo.setText(Programmer.byteArrayToString(b.name));
      if (b.flashSize == 0) {
        this.flashMemorySize.setText("-");
      } else if (b.flashSize >= 1024 && (b.flashSize % 1024 == 0)) {
        this.flashMemorySize.setText(Integer.toString(b.flashSize / 1024).concat(" MB - 0x").concat(Integer.toHexString(b.flashSize * 1024).toUpperCase()));
      } else {
        this.flashMemorySize.setText(Integer.toString(b.flashSize).concat(" KB - 0x").concat(Integer.toHexString(b.flashSize * 1024).toUpperCase()));
      }
    }
  }

  /**
   * The order here sets the index-to-bit mapping used by every loop in this class, from bit 31
   * down to bit 0.
   */
  void populateCheckBoxList() {
    checkBoxList.add(checkBoxBit31);
    checkBoxList.add(checkBoxBit30);
    checkBoxList.add(checkBoxBit29);
    checkBoxList.add(checkBoxBit28);
    checkBoxList.add(checkBoxBit27);
    checkBoxList.add(checkBoxBit26);
    checkBoxList.add(checkBoxBit25);
    checkBoxList.add(checkBoxBit24);
    checkBoxList.add(checkBoxBit23);
    checkBoxList.add(checkBoxBit22);
    checkBoxList.add(checkBoxBit21);
    checkBoxList.add(checkBoxBit20);
    checkBoxList.add(checkBoxBit19);
    checkBoxList.add(checkBoxBit18);
    checkBoxList.add(checkBoxBit17);
    checkBoxList.add(checkBoxBit16);
    checkBoxList.add(checkBoxBit15);
    checkBoxList.add(checkBoxBit14);
    checkBoxList.add(checkBoxBit13);
    checkBoxList.add(checkBoxBit12);
    checkBoxList.add(checkBoxBit11);
    checkBoxList.add(checkBoxBit10);
    checkBoxList.add(checkBoxBit09);
    checkBoxList.add(checkBoxBit08);
    checkBoxList.add(checkBoxBit07);
    checkBoxList.add(checkBoxBit06);
    checkBoxList.add(checkBoxBit05);
    checkBoxList.add(checkBoxBit04);
    checkBoxList.add(checkBoxBit03);
    checkBoxList.add(checkBoxBit02);
    checkBoxList.add(checkBoxBit01);
    checkBoxList.add(checkBoxBit00);
  }

  /**
   * Same reversed order as the checkbox list, so labelList.get(i) always describes
   * checkBoxList.get(i).
   */
  void populateLabelList() {
    labelList.add(labelBit31);
    labelList.add(labelBit30);
    labelList.add(labelBit29);
    labelList.add(labelBit28);
    labelList.add(labelBit27);
    labelList.add(labelBit26);
    labelList.add(labelBit25);
    labelList.add(labelBit24);
    labelList.add(labelBit23);
    labelList.add(labelBit22);
    labelList.add(labelBit21);
    labelList.add(labelBit20);
    labelList.add(labelBit19);
    labelList.add(labelBit18);
    labelList.add(labelBit17);
    labelList.add(labelBit16);
    labelList.add(labelBit15);
    labelList.add(labelBit14);
    labelList.add(labelBit13);
    labelList.add(labelBit12);
    labelList.add(labelBit11);
    labelList.add(labelBit10);
    labelList.add(labelBit09);
    labelList.add(labelBit08);
    labelList.add(labelBit07);
    labelList.add(labelBit06);
    labelList.add(labelBit05);
    labelList.add(labelBit04);
    labelList.add(labelBit03);
    labelList.add(labelBit02);
    labelList.add(labelBit01);
    labelList.add(labelBit00);
  }

  /**
   * Validates the path field, then reads the whole file only to prove it is readable. A failure at
   * either step shows a popup and stops before anything is logged. The file is then reopened
   * through FileManager for segment parsing.
   */
  @FXML
  void calculateChecksumFile() {

    // -- check if input file exist
    if (fileChecksumPath.getText().isEmpty()) {
      messagePopup(Alert.AlertType.ERROR, "Binary file Path is empty", "Error", null, true);
      return;
    }

    File file = new File(fileChecksumPath.getText());
    if (!file.exists()) {
      messagePopup(Alert.AlertType.ERROR, "Binary file does not exist", "Error", null, true);
      return;
    } else {
      try {
        // check if file can be read
        byte[] by = Files.readAllBytes(file.toPath());
      } catch (Exception e) {
        System.out.println("Cannot Read file");
        messagePopup(Alert.AlertType.ERROR, "Binary file cannot be read", "Error", null, true);
        return;
      }
    }

    mainController.addLogMessage(MSGTYPE.Normal, false, " ");
    mainController.addLogMessage(MSGTYPE.Normal, true, "File Checksum Calculator");
    mainController.addLogMessage(MSGTYPE.Normal, true, "   Path : %s", file.toString());

    FileManager fileManager = new FileManager();
    // A null result means the file could not be opened; this method returns without a popup of its
    // own.
    FileType fileType = fileManager.openFile(new WString(file.toString()));

    // error opending file
    if (fileType == null) {
      return;
    }

    int opnedFileSize = 0;

    // -- check if file is binary firmware, .tsv file not supported
    if (fileManager.isTsv()) {
      mainController.addLogMessage(MSGTYPE.Error, true, "File format not supported !");
      return;
    }

    // file is binnary firmware
    FileData fileData = (FileData) fileType;
    opnedFileSize = 0;
    mainController.addLogMessage(MSGTYPE.Normal, true, "   Segments total number : %d", fileData.getSegments().size());
    int totalChecksumValue = 0;
    for (int i = 0; i < fileData.getSegments().size(); i++) {
      // Each segment is checksummed separately by copying its bytes into native memory (see
      // getCheckSum).
      int checksumValue = getCheckSum(fileData.getSegments().get(i).getData(), fileData.getSegments().get(i).getSize());
      opnedFileSize += fileData.getSegments().get(i).getSize();
      mainController.addLogMessage(MSGTYPE.Normal, true, "   Segment [%s] :", i);
      mainController.addLogMessage(MSGTYPE.Normal, true, "       Address  = %s", "0x" + String.format("%08X", fileData.getSegments().get(i).getAddress()));
      mainController.addLogMessage(MSGTYPE.Normal, true, "       Size     = %s", "0x" + String.format("%X", fileData.getSegments().get(i).getSize()));
      mainController.addLogMessage(MSGTYPE.Normal, true, "       Checksum  = %s", "0x" + String.format("%08X", checksumValue));
      // The int sum wraps on overflow, so the total is the segment sum modulo 2^32. %08X prints it
      // as unsigned hex.
      totalChecksumValue += checksumValue;
    }

    mainController.addLogMessage(MSGTYPE.Normal, true, "   Segments total checksum : %s", "0x" + String.format("%08X", totalChecksumValue));
    mainController.addLogMessage(MSGTYPE.Normal, false, "--------------------------------------------------------------------------------------------------------");

  }

  @FXML
  private void browseFilePATH(ActionEvent event) {
    /*
     * Popup system file explorer to select a file
     */
    FileChooser fileChooser = new FileChooser();
    // The "*.*" filter lets any file be picked; the format is checked later by FileManager.
    fileChooser.setTitle(getTranslatedMessage("Choose File"));
    //Set extension filter
    FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(getTranslatedMessage("Firmware files"), "*.*");
    fileChooser.getExtensionFilters().add(extFilter);
    //Show open file dialog
    File file = fileChooser.showOpenDialog(fileChecksumPath.getScene().getWindow());
    if (file != null) {
      fileChecksumPath.setText(file.getAbsolutePath());
    }
  }

  @FXML
  void calculateChecksumFlash() {

    // Only a return value of exactly 1 counts as connected.
    int isConnected = programmer.checkDeviceConnection();
    if (isConnected != 1) {
      messagePopup(Alert.AlertType.ERROR, "Device is disconnected, please connect to device !", "Error", null, true);
      return;
    }

    // check if its microcontroller or mpu
    if (programmer.isMPU) {
      messagePopup(Alert.AlertType.ERROR, "MPU devices are not supported !", "Error", null, true);
      return;
    }
    if (!ConfigController.isSTLINKInterface) {
      messagePopup(Alert.AlertType.ERROR, "Operation is supported only for STLINK interfaces !", "Error", null, true);
      return;
    }

    PointerByReference ptr = new PointerByReference();
    // Both fields need a lowercase "0x" prefix. "0X" or a bare number falls to the final else
    // popup.
    if (flashChecksumAddress.getText().startsWith("0x") && flashChecksumSize.getText().startsWith("0x")) {

      // Ten characters allow "0x" plus eight hex digits, e.g. "0x08000000". Size has no length
      // check here, but parseUnsignedInt still rejects anything above 0xFFFFFFFF.
      if (flashChecksumAddress.getText().length() > (8 + 2)) {
        messagePopup(Alert.AlertType.ERROR, "Max Hex address must not exceed a length of 8 digits !", "Error", null, true);
        return;
      }
      int address;
      try {
        // An input of just "0x" leaves an empty string, which fails parsing and shows the address
        // popup.
        address = Integer.parseUnsignedInt(this.flashChecksumAddress.getText().substring(2), 16);
      } catch (Exception e) {
        messagePopup(Alert.AlertType.ERROR, "Wrong hex value for Flash Start Address !", "Error", null, true);
        return;
      }

      int size;
      try {
        size = Integer.parseUnsignedInt(this.flashChecksumSize.getText().substring(2), 16);
      } catch (Exception e) {
        messagePopup(Alert.AlertType.ERROR, "Wrong hex value for Flash Size !", "Error", null, true);
        return;
      }

      // stop background connection monitor
      configController.stopConnectionMonitor();
      // call() runs on the worker thread. succeeded() runs on the JavaFX application thread, which
      // is why it can touch the log and text fields directly.
      Task<Integer> readMemory = new Task<Integer>() {
        @Override
        protected Integer call() {
          return programmer.getFlashChecksum(address, size);
        }

        @Override
        protected void succeeded() {
          // check connection on succes
          configController.startConnectionMonitor();
          int opResult = getValue();
          mainController.addLogMessage(MSGTYPE.Normal, true, "Flash checksum : %s", "0x" + String.format("%08X", opResult));

          if (configController.isConnected) {
            // Refreshes the device name and flash size with the same KB/MB formatting as
            // initializeCalculator.
            b = programmer.GetDeviceStructure();

            flashMemoryInfo.setText(Programmer.byteArrayToString(b.name));
            if (b.flashSize == 0) {
              flashMemorySize.setText("-");
            } else if (b.flashSize >= 1024 && (b.flashSize % 1024 == 0)) {
              flashMemorySize.setText(Integer.toString(b.flashSize / 1024).concat(" MB - 0x").concat(Integer.toHexString(b.flashSize * 1024).toUpperCase()));
            } else {
              flashMemorySize.setText(Integer.toString(b.flashSize).concat(" KB - 0x").concat(Integer.toHexString(b.flashSize * 1024).toUpperCase()));
            }
          }

        }

      };
      Thread readMemoryThread = new Thread(readMemory, "Read Flash Memory");
      // A daemon thread does not keep the JVM alive if the window closes while the read is still
      // running.
      readMemoryThread.setDaemon(true);
      readMemoryThread.start();

    } else {
      messagePopup(Alert.AlertType.ERROR, "Hex value should start with 0x", "Error", null, true);
    }

  }

  public void setConfigController(ConfigController controller) {
    this.configController = controller;
  }

  public void setMainController(MainWindowController controller) {
    this.mainController = controller;
  }

  /**
   * Rebuilds result from the checkboxes. i walks the list from index 31 (bit 0) down to index 0
   * (bit 31) while index counts bits upward. For example, checking only the bit 31 box gives
   * result 0x80000000. That is shown as "2147483648", "0x80000000" and a "1" followed by 31 zeros.
   * The binary text has no leading zeros, so 5 appears as "101".
   */
  @FXML
  void calculateNumber() {
    int index = 0;
    for (int i = 31; i >= 0; i--) {
      if (checkBoxList.get(i).selectedProperty().getValue()) {
        result |= 1 << index;
      } else {
        result &= ~(1 << index);
      }
      index++;
    }
    decimalValueField.setText(Integer.toUnsignedString(result, 10));
    hexaValueField.setText("0x" + Integer.toHexString(result).toUpperCase());
    binaryValueField.setText(Integer.toBinaryString(result).replace(" ", "0"));
    highlightBitLabel();

    // Moves each caret to the end, so typing continues after the rewritten text instead of at the
    // start.
    decimalValueField.positionCaret(decimalValueField.getText().length());
    hexaValueField.positionCaret(hexaValueField.getText().length());
    binaryValueField.positionCaret(binaryValueField.getText().length());
  }

  @FXML
  void resetNumber() {
    // Clearing every box and then calling calculateNumber rewrites all fields as 0, 0x0 and 0.
    result = 0;
    for (int i = 31; i >= 0; i--) {
      checkBoxList.get(i).setSelected(false);
    }
    calculateNumber();
  }

  /**
   * Shows each set bit as a red "1" and each clear bit as a black "0" in the label at the same
   * list index as its checkbox.
   */
  void highlightBitLabel() {
    int index = 0;
    for (int i = 31; i >= 0; i--) {

      if (checkBoxList.get(i).selectedProperty().getValue()) {
        labelList.get(i).setText("1");
        labelList.get(i).setStyle("-fx-text-fill: red ; -fx-font-size: 14pt ; -fx-font-weight: bold;");
      } else {
        labelList.get(i).setText("0");
        labelList.get(i).setStyle("-fx-text-fill: black ; -fx-font-size: 14pt ; -fx-font-weight: bold;");
      }

      index++;
    }
  }

  @FXML
  void calculateInputDecimalNumber() {
    // Empty text means 0, so clearing the field clears every bit.
    int inValue = 0;
    String in = decimalValueField.getText();

    try {
      if (!in.isEmpty()) {
        // Accepts 0 to 4294967295; anything larger, a sign or a non-digit shows a popup and leaves
        // the previous state untouched.
        inValue = Integer.parseUnsignedInt(in, 10);
      }
    } catch (Exception e) {
      messagePopup(Alert.AlertType.ERROR, "ERROR Converting input decimal value !", "Error", null, true);
      return;
    }

    result = inValue;
    int index = 0;
    // Pushes each bit of result onto its checkbox. For example, input 10 (binary 1010) sets bits 1
    // and 3, which are list indices 30 and 28. calculateNumber then reads the same value back and
    // normalises the text fields.
    for (int i = 31; i >= 0; i--) {
      if (((result >> index) & 1) == 1) {
        checkBoxList.get(i).setSelected(true);
      } else {
        checkBoxList.get(i).setSelected(false);
      }
      index++;
    }
    calculateNumber();
  }

  @FXML
  void calculateInputHexNumber() {
    int inValue = 0;
    String in = hexaValueField.getText();
    // True only for "", "0" and "0x", the partial prefixes, so a user typing "0x…" sees no popup
    // before any digit is entered.
    if ("0x".startsWith(in)) {
      return;
    }
    if (!in.startsWith("0x")) {
      messagePopup(Alert.AlertType.ERROR, "Hex value should start with 0x", "Error", null, true);
      return;
    }
    // Same ten-character limit as the flash address: "0x" plus at most eight hex digits. For
    // example, "0x1F" parses to 31.
    if (in.length() > (8 + 2)) {
      messagePopup(Alert.AlertType.ERROR, "Max Hex width must not exceed a length of 8 digits !", "Error", null, true);
      return;
    }
    try {
      inValue = Integer.parseUnsignedInt(in.substring(2), 16);
    } catch (Exception e) {
      System.out.println("ERROR Converting input Hex value");
      messagePopup(Alert.AlertType.ERROR, "ERROR Converting input Hex value !", "Error", null, true);
      return;
    }

    result = inValue;
    int index = 0;
    for (int i = 31; i >= 0; i--) {
      if (((result >> index) & 1) == 1) {
        checkBoxList.get(i).setSelected(true);
      } else {
        checkBoxList.get(i).setSelected(false);
      }
      index++;
    }
    calculateNumber();

  }

  @FXML
  void calculateInputBinNumber() {
    int inValue = 0;
    String in = binaryValueField.getText();
    // More than 32 characters cannot fit in an int; fewer are allowed and read as having leading
    // zeros.
    if (in.length() > 32) {
      messagePopup(Alert.AlertType.ERROR, "Max Bin width must not exceed a length of 32 bits !", "Error", null, true);
      return;
    }
    try {
      if (in.isEmpty()) {
        inValue = 0;
      } else {
        // Any character other than 0 or 1 makes parsing throw, which shows the popup and keeps the
        // previous value.
        inValue = Integer.parseUnsignedInt(in, 2);
      }
    } catch (Exception e) {
      System.out.println("ERROR Converting input Bin value");
      messagePopup(Alert.AlertType.ERROR, "ERROR Converting input Bin value !", "Error", null, true);
      return;
    }

    result = inValue;
    int index = 0;
    for (int i = 31; i >= 0; i--) {
      if (((result >> index) & 1) == 1) {
        checkBoxList.get(i).setSelected(true);
      } else {
        checkBoxList.get(i).setSelected(false);
      }
      index++;
    }
    calculateNumber();

  }

  /**
   * Copies the first length bytes of arr into a native JNA buffer and lets the Programmer compute
   * the checksum over that buffer. length must not exceed arr.length, or the copy loop goes past
   * the end of the array.
   */
  public int getCheckSum(byte[] arr, int length) {
    int cks = 0;

    Pointer data = new Memory(length);
    for (int i = 0; i < length; i++) {
      data.setByte(i, arr[i]);
    }
    cks = programmer.getCheckSum(data, length);

    return cks;
  }

  @FXML
  public void launchFillMemory() {

    // Opens the fill-memory window only when a device answers the connection check with 1.
    int isConnected = programmer.checkDeviceConnection();
    if (isConnected != 1) {
      messagePopup(Alert.AlertType.ERROR, "Device is disconnected, please connect to device !", "Error", null, true);
      return;
    }
    mainController.openFillMemoryWindow();
  }

  @FXML
  public void launchBlankCheck() {
    // Same connection check as launchFillMemory; the blank check itself is carried out by the main
    // window controller.
    int isConnected = programmer.checkDeviceConnection();
    if (isConnected != 1) {
      messagePopup(Alert.AlertType.ERROR, "Device is disconnected, please connect to device !", "Error", null, true);
      return;
    }

    mainController.checkBlank();
  }

}
