/*
 * Connects the controls of a JavaFX security window to the shared Programmer instance. It covers
 * reading an HSM license, the product id and HSM slot details, staging debug authentication, and
 * OTP and password provisioning. Each handler reads its FXML-injected controls, makes one blocking
 * Programmer call, and reports the outcome either through mainController's progress bar (1.0 with
 * "100%" on success, 2.0 with "0%" on failure) or through an error Alert. Debug authentication
 * runs in stages: Discovery runs a worker thread, reads the result through native pointers,
 * switches the layout into one of two modes and installs the BS or BP handler, while DebugAuth
 * writes the user's choices into those same pointers. mainController and configController start as
 * null and must be assigned before any handler that uses them runs.
 */
package com.st.controllers;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

/**
 * This class is a JavaFx controller class that controls the security window
 *
 */
public class SecurityWindowController implements Initializable {
	
	/**
	 * a reference to main window controller
	 */
	private MainWindowController mainController = null;
	
	
	@FXML
	private TextField otpAddress;
	@FXML
	private TextField disp;
	
	
	/**
	 * a reference to the configuration controller
	 */
	private ConfigController configController = null;
	
	/**
	 * a reference to the interface the Programmer
	 */
	private Programmer prog = Programmer.getInstance();
	
	@FXML
	private Button BS;
	@FXML
	private Button BP;
	@FXML
	private Button BD;

	@FXML
	private VBox V1;
	@FXML
	private VBox V2;
	@FXML
	private VBox V3;
	@FXML
	private VBox V4;
	@FXML
	private HBox H1;
	@FXML
	private HBox H2;
	@FXML
	private HBox H3;
	@FXML
	private HBox H4;
	@FXML
	private HBox s2;
	@FXML
	private HBox s3;

	@FXML
	private HBox s3b;

	@FXML
	private HBox e1;
	// table for permissions
	@FXML
	private TableView<permissions> check;

	/**
	 * Backing rows of the check table. Discovery always fills it with exactly eight rows, and
	 * DebugAuth reads indices 0 to 7 whenever it is non-empty, so the count and order are a shared
	 * contract.
	 */
	ObservableList<permissions> permissionData = FXCollections.observableArrayList();

	/**
	 * select path for folder that contain files for preprovisioning
	 */
	public static String folderPathPWD;
	/**
	 * Read by otpStartProvisionning, which accepts it only when it is non-empty and ends in ".c"
	 * in any case. folderPathPWD has no initializer, so it stays null until something assigns it.
	 */
	public static String folderPathOTP = "";

	@FXML
	private CheckBox otpLockCheckbox;

	/**
	 * One permission row: a display name plus its own RadioButton, whose selected state DebugAuth
	 * turns into one bit of the permission string.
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
			this.select = select;
		}

	}

	// lock files
	@FXML
	private ComboBox<String> DAKeyFile;
	
	@FXML
	private ComboBox<String> DACertFile;

	@FXML
	private ComboBox<String> DAPwdFile;

	@FXML
	private PasswordField PasswordProv;
	
	@FXML
	private Button otpBrowseFolderButton;
	
	@FXML
	private Button otpStartProvisionningButton;

	/**
	 * Button use for getting an HSM license
	 */
	@FXML
	private Button certificate;

	/**
	 * A text for displaying the product id
	 */
	@FXML
	private Text ProductId;

	/**
	 * table for displaying hsm info
	 */
	@FXML
	private TableView<HsmModel> hsmInfo;

	@FXML
	private TableView<HsmModel> sspHsmInfo;

	ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();
	ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();

	/**
	 * One header/info line shown in an HSM table; refreshHSM builds five of them per query.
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

	/*
	 * used to choose a HSM slot
	 */
	@FXML
	private Spinner<Integer> hsmSlotID;

	/**
	 * used to retrieve hsm information
	 */
	@FXML
	private Button hsmGetInfo;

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
		int status = prog.getHSMLicense((Integer) this.hsmSlotID.getValue(), new WString(file.getAbsolutePath()));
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
	 * Clears both the backing list and the table's own items, because the table may hold a
	 * different list from sspHsmData.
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
				BS.setOnAction((ActionEvent event) -> _lambda$Discovery$16(c, p2, p3, p4, p5, po, event));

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
				BP.setOnAction((ActionEvent event) -> _lambda$Discovery$17(c, pwd, key, certif, per, p1, p2, p3, p4,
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
				.setText(LanguageUtility.getTranslatedMessage("Apply Unlock RDP1"));
		Optional<ButtonType> result1 = alert1.showAndWait();
		if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
		} else if (result1.isPresent() && result1.get() == ButtonType.OK) {
			Lock();
		}
	}

	@FXML
	private Button LockRDP1;
	@FXML
	private Button UnlockRDP1;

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

}
