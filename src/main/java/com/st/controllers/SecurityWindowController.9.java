/*
 * Drives the secure-programming window: each button handler reads the file and option choices from
 * the form, validates them, then hands the slow call on the shared Programmer singleton to a
 * background daemon thread. Each worker reports back through succeeded(), which runs on the JavaFX
 * thread and updates the main window's progress, percent label and phase text. The main and config
 * controllers are shared collaborators: handlers drive the main window's progress indicator, and
 * the connection monitor is stopped before SSP programming and restarted when a task finishes.
 * Package import unzips off the FX thread and then refreshes the version, release-note and path
 * widgets.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.SecurityWindow.XCubeUtility;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class SecurityWindowController implements Initializable {

  @FXML private TabPane FeaturesTabs;
  /**
   * Static so other classes can ask whether the tab at index 5 is showing; only updateLogPanel
   * writes it.
   */
  public static boolean isFastROMTabOpen = false;

  @FXML public Hyperlink releaseNoteLink;
  @FXML public Hyperlink mpuSspUtilReleaseNote;
  @FXML public Button importRSSePBtn;
  @FXML public Label RSSeVersion;
  @FXML public TextField rssePackage;
  @FXML public ComboBox<String> selectRSSeFile;
  @FXML private Button certificate;
  @FXML private Text ProductId;
  @FXML private Spinner<Integer> hsmSlotID;
  @FXML private Button browseSspLicenseFile;
  @FXML private ComboBox<String> sspLicenseFile;
  @FXML private ComboBox<String> selectSspFile;
  @FXML private ComboBox<String> selectTfaFile;
  @FXML private Button browseTfaFile;
  @FXML private Button startSspProgramming;
  @FXML private RadioButton sspWithLicense;
  @FXML private RadioButton sspWithHsm;
  @FXML private Text sspProductId;
  @FXML private Button mpuGetLicense;

  /**
   * Filled by the certificate, license and product-ID handlers on the FX thread just before their
   * task starts, then read inside that task's call(); programSsp uses its own local of the same
   * name instead.
   */
  public String tfaFile = "";
  @FXML private Text sspActualPhase;
  @FXML public Button importMpuSspBtn;
  @FXML public Label mpuSspUtilVersion;
  @FXML public TextField mpuSspUtil;

  /**
   * One Programmer instance shared by every handler and background task here.
   */
  private Programmer prog = Programmer.getInstance();

  /**
   * Start as null; every handler except updateLogPanel dereferences them without a check, so both
   * must be set before any button can fire.
   */
  private ConfigController configController = null;
  private MainWindowController mainController = null;

  /**
   * importXCubePackage does nothing while this is null; it is re-read from getXCubePackage after
   * the old package is deleted and again after a successful unzip.
   */
  private Path xCubePath = null;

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
    int hsmSlot = hsmSlotID.getValue();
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
                    hsmSlotID.getValue(),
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
              // On failure the product ID text is reset to "-", unlike the success path, which
              // writes to sspProductId.
              ProductId.setText("-");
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

}
