/*
 * Shows the device's OTP words in a tree table, with one row per word and child rows for its
 * decoded bit fields, and sends value edits, lock requests and file downloads back through the
 * shared Programmer instance. A read fills the native buffer otpData. The buffer is copied into
 * tab, which holds the version, the global state, and a value/status pair for each word.
 * initOtpStructure converts the native layout description, and fillOtpTable joins both into rows.
 * Edits in the value column build up pending "-otp write" arguments in cmdWrite, and OtpWriteApply
 * sends them along with any lock words. After each write or download the partition is read again
 * and the table is rebuilt. The static fields keep the last inputs and the init flag shared across
 * window instances.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer.bank_C;
import com.st.api.IProgrammer.bitValue_C;
import com.st.api.IProgrammer.bit_C;
import com.st.api.IProgrammer.category_C;
import com.st.api.IProgrammer.peripheral_C;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.st.models.OtpRegister;
import com.st.ob.Bank;
import com.st.ob.Bit;
import com.st.ob.BitCoefficient;
import com.st.ob.BitValue;
import com.st.ob.Category;
import com.st.ob.Peripheral;
import com.st.utility.Utility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Cell;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.Callback;
import javafx.util.Duration;

/**
 * All table operations go through the injected otpPartitionTable and not through the inherited
 * TreeTableView.
 */
public class OtpWindowController extends TreeTableView<OtpRegister> implements Initializable{
	@FXML
	TreeTableView<OtpRegister> otpPartitionTable = new TreeTableView<OtpRegister>();	
	@FXML
	private TreeTableColumn<OtpRegister,String>nameCol;
	@FXML
	private TreeTableColumn<OtpRegister,String>wordCol;
	@FXML
	private TreeTableColumn<OtpRegister,String>valueCol;
	@FXML
	private TreeTableColumn<OtpRegister,String> statusCol;
	@FXML
	private TreeTableColumn<OtpRegister,String> lockCol;
	@FXML
	private TreeTableColumn<OtpRegister,String> decodeCol;
	@FXML
	private Label oVersion;
	@FXML
	private Label oGlobalState;
	@FXML
	private Label oState;

	@FXML
	private Button oFileBrowse;
	@FXML
	private Button oDownloadButton;
	@FXML
	private Button apply;
	@FXML
	private Button read;
	@FXML
	private TextField oFileField;

	@FXML
	private Button savePartitionButton;
	@FXML
	private Button savePartitionTextButton;
	@FXML
	private Button getHashButton;
	@FXML
	private TextField oStartWordID;
	@FXML
	private CheckBox oLockCheckBox;
	@FXML
	private CheckBox allLockCheckBox;
	/**
	 * Receives the native OTP buffer from ReadOtpPartition. Later rebuilds copy ints out of the
	 * pointer it holds, so the last read stays reusable until the next read replaces it.
	 */
	PointerByReference otpData = new PointerByReference();


	/**
	 * Integer copy of the OTP buffer. Index 0 holds the structure version and index 1 the global
	 * state. Word n has its value at 2+2n and its status at 3+2n, so word 5 reads tab[12] and
	 * tab[13]. With 96 words the highest index used is 193, which fits the 256 copied ints; with
	 * 368 words it is 737, which fits 1024.
	 */
	int [] tab = new int[1024];
	/**
	 * Pending write command. The prefix "-otp write " is 11 characters, so truncating to length 11
	 * drops all queued "word=.. value=.." pairs and keeps the prefix.
	 */
	StringBuilder cmdWrite = new StringBuilder("-otp write ");
	/**
	 * Words queued for locking. OtpWriteApply strips the first three characters of each entry, so
	 * entries must follow the "OTP"+number form, e.g. "OTP7" gives "word=7".
	 */
	HashSet<String> setWriteOtpLockWords = new HashSet<String>();
	/**
	 * These three statics outlive the controller, so initialize can restore the download path,
	 * start word and lock box when the window is opened again.
	 */
	public static String lastOtpDownloadPath="";
	public static String lastOtpDownloadStartID="";
	public static String lastOtpLockChecked="";

	String cellNameOriginalStyle ="-fx-font-weight: bold ; -fx-text-fill: #03234B;" ;
	String cellNameOriginalStyleDisable ="-fx-font-weight: bold ; -fx-text-fill: #677179;" ;

	public MainWindowController mainController;
	private Programmer prog=Programmer.getInstance();
	private ConfigController configController;

	boolean isDownloadLockSelected = false;
	boolean isAllLock = false;

	/**
	 * Java form of the OTP layout built by initOtpStructure. It is null when the interface could
	 * not be read, and fillOtpTable then shows an empty table.
	 */
	Peripheral otpPeriph = null;

	void setMainController(MainWindowController controller ) {
		this.mainController=controller;
	}

	public void getInstance(ConfigController controller) {
		this.configController=controller;
	}

	/**
	 * Word count shown in the table and used for "lock all". initializeWindow resets it per device
	 * ID, and for IDs it does not list it keeps whatever value it held before.
	 */
	public static int MAX_OTP_NUMBER = 96;
	/**
	 * Static, so it is shared by all instances. The first initializeWindow call reads the device;
	 * later calls rebuild from the cached buffer until disableComponentsWhenDisconnecting clears
	 * the flag.
	 */
	public static boolean  isWindowsAlreadyInitilized = false;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		System.out.println("OTP Window");
		oFileField.setText(lastOtpDownloadPath);
		oStartWordID.setText(lastOtpDownloadStartID);
		// The flag is a string, so only a stored "true", in any case, restores the checked state;
		// anything else, including the initial empty string, leaves it unchecked.
		if(lastOtpLockChecked.toLowerCase().equals("true")) {
			oLockCheckBox.setSelected(true);
			isDownloadLockSelected = true;
		}else {
			oLockCheckBox.setSelected(false);
		}

	}
	/**
	 * Builds the table. On the first run it reads the partition on a daemon thread, stopping the
	 * connection monitor during the read and restarting it in both succeeded and failed. On later
	 * runs it reuses otpData and only recopies it when the main window reports the OTP window
	 * open. Each branch ends by truncating cmdWrite and clearing the lock set, so edits made
	 * before the rebuild are discarded.
	 */
	public void initializeWindow() {
		if (isWindowsAlreadyInitilized == false) {
			// Device IDs 0x505 and 0x503, and flash-less targets, use the larger 368-word layout
			// and need a wider name column. 0x500 and 0x501 use 96 words.
			if(configController.b.deviceId == 0x505 || prog.isFlashLess == true || configController.b.deviceId == 0x503) {
				MAX_OTP_NUMBER = 368;
				nameCol.setPrefWidth(200);
			}
			if(configController.b.deviceId == 0x500 || configController.b.deviceId == 0x501) {
				MAX_OTP_NUMBER = 96;
			}
			mainController.setProgress(-0);                                            //start progress bar 0!
			mainController.setProgress(-1);
			configController.stopConnectionMonitor();
			Task<Void> readOtpTask = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					prog.ReadOtpPartition(otpData);

					return null;
				}
				@Override
				protected void succeeded() {
					// succeeded runs on the FX thread, so the labels and table below can be
					// touched directly.
					configController.startConnectionMonitor();
					try {
						Arrays.fill(tab, 0xDEADDEAD);

						if ((configController.b.deviceId == 0x505) || (prog.isFlashLess == true) || (configController.b.deviceId == 0x503)) {
							// The copy length must match the layout chosen above; copying 1024
							// ints from a 256-word buffer, or the reverse, would read past the
							// data or leave words out.
							tab = otpData.getValue().getIntArray(0, 1024);
						}else {

							tab = otpData.getValue().getIntArray(0, 256);
						}
					}catch(Exception e) {

						System.out.println("Cannot Load OTP Data !");
						mainController.setProgress(-0);   
						return;
					}



					// Structures below version 2 are refused before any label or column is set up,
					// so the table stays as it was.
					if(getStructureVersion() < 2) {
						Utility.messagePopup(AlertType.ERROR, "OTP UI is not supported for this OTP structure version !", "Error", null, true);
						return;
					}

					System.out.println("OTP Partition is ready for use !");
					oVersion.setText(Integer.toString(getStructureVersion()));
					oGlobalState.setText("0x"+String.format("%08x", getGlobaleState()).toUpperCase());
					oState.setText(getOtpState());	

					// The hash button is only offered from structure version 3 on.
					if(getStructureVersion() >= 3) {
						getHashButton.setVisible(true);
					}else {
						getHashButton.setVisible(false);
					}

					// Cell factories must be installed before fillOtpTable creates rows, because
					// they style each row from its status when the row is shown.
					tableColumnsInit();
					tableValueColumnInit();
					tableLockColumnInit();

					otpPeriph = initOtpStructure(); 
					fillOtpTable();

					if(cmdWrite.length() > 11) {
						cmdWrite.delete(11, cmdWrite.length());
					}	
					setWriteOtpLockWords.clear();
					System.out.println("OTP UI is ready !");
				}
				@Override
				protected void failed() {
					configController.startConnectionMonitor();
					mainController.setProgress(2);
					mainController.percent.setText("0%");
					// Clearing the flag here lets the next call try the device read again instead
					// of rebuilding from a buffer that was never filled.
					isWindowsAlreadyInitilized = false;
				}
			};

			Thread readOtpThread = new Thread(readOtpTask, "Mass REad");
			readOtpThread.setDaemon(true);
			readOtpThread.start();
			// The flag is set right after the thread starts, not when the read finishes, so a
			// second call during the read takes the rebuild branch.
			isWindowsAlreadyInitilized = true;



		}else {

			tableColumnsInit();
			tableValueColumnInit();
			tableLockColumnInit();

			if(mainController.isOTPWinOpen) {
				otpPeriph = initOtpStructure();
				try {

					Arrays.fill(tab, 0xDEADDEAD);

					if ((configController.b.deviceId == 0x505) || (prog.isFlashLess == true) || (configController.b.deviceId == 0x503)) {
						tab = otpData.getValue().getIntArray(0, 1024);
					}else {
						tab = otpData.getValue().getIntArray(0, 256);

					}

				}catch(Exception e) {

					System.out.println("Cannot Load OTP Data !");
					return;
				}
			}
			fillOtpTable();

			if(cmdWrite.length() > 11) {
				cmdWrite.delete(11, cmdWrite.length());
			}	
			setWriteOtpLockWords.clear();

		}

	}

	/**
	 * Rebuilds the whole tree from tab and otpPeriph. Categories 0 and 1 of the first bank are
	 * skipped, so table row i shows category i+2 and takes its value and status from word i of
	 * tab. The loop stops at whichever is smaller, categories minus two or MAX_OTP_NUMBER.
	 */
	public void fillOtpTable() {
		otpPartitionTable.setEditable(true);

		ObservableList<OtpRegister> otpRegisterData = FXCollections.observableArrayList();

		nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpName"));
		wordCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpWord"));
		valueCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpValue"));
		statusCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpStatus"));
		lockCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpLock"));
		decodeCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpDecode"));

		// The root only carries translated header labels and is hidden; access type 2 is passed as
		// a plain number.
		TreeItem<OtpRegister> root = new TreeItem<OtpRegister>(new OtpRegister(LanguageUtility.getTranslatedMessage("Name"), LanguageUtility.getTranslatedMessage("Word"), LanguageUtility.getTranslatedMessage("Value"), LanguageUtility.getTranslatedMessage("Status"), LanguageUtility.getTranslatedMessage("Lock"),LanguageUtility.getTranslatedMessage("Description"),2));
		root.setExpanded(true);
		otpPartitionTable.setRoot(root);
		otpPartitionTable.setShowRoot(false);


		if(otpPeriph == null) {
			return;
		}
		ArrayList<Category> categories = otpPeriph.getBanks().get(0).getCategories();
		int sz = categories.size();
		for(int i = 0 ; i < sz - 2 && i < MAX_OTP_NUMBER;i++) {

			String fname = prog.GetOtpCategoryFieldName(i+2);
			// The word row takes its access type from the first bit of the category. Its status
			// column holds the raw status word, which later cells decode for lock and invalid
			// flags.
			TreeItem<OtpRegister> otpReg =new TreeItem <OtpRegister>(new OtpRegister(fname, categories.get(i+2).getName(), "0x"+String.format("%08x", getWordValue(i)).toUpperCase(),"0x"+String.format("%08x", getWordStatus(i)).toUpperCase(),checkProgrammingLockStatus(i) , getOtpDecode(i),categories.get(i+2).getBits().get(0).getBitAccess()));

			ArrayList<Bit> bits = otpPeriph.getBanks().get(0).getCategories().get(i+2).getBits();


			bitLoop:for (int bitIndex = 0; bitIndex < bits.size(); bitIndex++) {

				// Bits whose names start with "status" or "data" get no child row; every other bit
				// becomes a field row under its word.
				if( (!bits.get(bitIndex).getName().toLowerCase().startsWith("status")) && (!bits.get(bitIndex).getName().toLowerCase().startsWith("data")))  {

					String bitValString ;
					int width = bits.get(bitIndex).getBitWidth();
					// The hex digit count is the bit width divided by four, rounded up: a 6-bit
					// field is printed with two digits, and any width above 28 bits with eight.
					if (width <= 4)  								
					{														
						bitValString = String.format("%01x", bits.get(bitIndex).getBitValue()).toUpperCase();
					}
					else if ((width >= 5) && (width <= 8))  {												
						bitValString = String.format("%02x", bits.get(bitIndex).getBitValue()).toUpperCase();
					}
					else if ((width >= 9) && (width <= 12))  								
					{														
						bitValString = String.format("%03x", bits.get(bitIndex).getBitValue()).toUpperCase();
					}
					else if ((width >= 13) && (width <= 16))  								
					{														
						bitValString = String.format("%04x", bits.get(bitIndex).getBitValue()).toUpperCase();
					}
					else if ((width >= 17) && (width <= 20))  								
					{														
						bitValString = String.format("%05x", bits.get(bitIndex).getBitValue()).toUpperCase();		
					}
					else if ((width >= 21) && (width <= 24))  								
					{														
						bitValString = String.format("%06x", bits.get(bitIndex).getBitValue()).toUpperCase();	
					}
					else if ((width >= 25) && (width <= 28))  								
					{														
						bitValString = String.format("%07x", bits.get(bitIndex).getBitValue()).toUpperCase();	
					}
					else{														
						bitValString = String.format("%08x", bits.get(bitIndex).getBitValue()).toUpperCase();	
					}



					// For enumerated fields, only the value whose code equals the current bit
					// value becomes a row, with that value's description. If no code matches, the
					// field gets no row at all.
					if (! bits.get(bitIndex).getValues().isEmpty()) {
						for (int valueIndex = 0 ; valueIndex < bits.get(bitIndex).getValues().size(); valueIndex++ ) {

							if (bits.get(bitIndex).getBitValue() == bits.get(bitIndex).getValues().get(valueIndex).getValue()) {
								TreeItem<OtpRegister> field = new TreeItem <OtpRegister>(new OtpRegister("",bits.get(bitIndex).getName(), "0x"+bitValString,"","",bits.get(bitIndex).getValues().get(valueIndex).getDescription().toString(),categories.get(i+2).getBits().get(0).getBitAccess()));
								otpReg.getChildren().add(field);
								continue bitLoop;
							}

						}
						continue bitLoop;
					}


					// Fields without enumerated values show the bit's own description.
					TreeItem<OtpRegister> field = new TreeItem <OtpRegister>(new OtpRegister("",bits.get(bitIndex).getName(), "0x"+bitValString, "" ,"",bits.get(bitIndex).getDescription(),categories.get(i+2).getBits().get(0).getBitAccess()));
					otpReg.getChildren().add(field);													

				}

			}
			root.getChildren().add(otpReg);
		}
	}



	@FXML
	public void ReadOtpPartitionData() {

		int status = prog.ReadOtpPartition(otpData); 
		if(status != 0) {
			mainController.setProgress(2);
			mainController.percent.setText("0%");
			return;
		}
		mainController.setProgress(1);
		mainController.percent.setText("100%");
		if ((configController.b.deviceId == 0x505) || (prog.isFlashLess == true) || (configController.b.deviceId == 0x503)) {

			tab = otpData.getValue().getIntArray(0, 1024);

		}
		else {
			tab = otpData.getValue().getIntArray(0, 256);
		}

		otpPeriph = initOtpStructure();
		// The vertical scroll position is saved and restored around the rebuild, so the user stays
		// at the same rows after a reread.
		ScrollBar oldVerticalBar = (ScrollBar) otpPartitionTable.lookup(".scroll-bar:vertical");

		double oldVerticalBarLine = oldVerticalBar.getValue();

		fillOtpTable();

		oldVerticalBar.setValue(oldVerticalBarLine);

		// Resets pending writes and lock words, since the table now shows the device state again.
		if(cmdWrite.length() > 11) {
			cmdWrite.delete(11, cmdWrite.length());
		}
		setWriteOtpLockWords.clear();
	}

	@FXML
	private void ReadOtpPartitionDataAction(ActionEvent actionEvent) {

		Task<Integer> readOTPTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				int status = prog.ReadOtpPartition(otpData);
				return status;
			}
			@Override
			protected void succeeded() {
				configController.startConnectionMonitor();
				// getValue is the status returned by call; any non-zero value leaves the table
				// unchanged.
				if(getValue() != 0) {
					mainController.setProgress(2);
					mainController.percent.setText("0%");
					return;
				}
				mainController.setProgress(1);
				mainController.percent.setText("100%");
				if ((configController.b.deviceId == 0x505) || (prog.isFlashLess == true) || (configController.b.deviceId == 0x503)) {

					tab = otpData.getValue().getIntArray(0, 1024);

				}
				else {
					tab = otpData.getValue().getIntArray(0, 256);
				}

				otpPeriph = initOtpStructure();
				ScrollBar oldVerticalBar = (ScrollBar) otpPartitionTable.lookup(".scroll-bar:vertical");
				double oldVerticalBarLine = oldVerticalBar.getValue();
				fillOtpTable();
				oldVerticalBar.setValue(oldVerticalBarLine);

				if(cmdWrite.length() > 11) {
					cmdWrite.delete(11, cmdWrite.length());
				}
				setWriteOtpLockWords.clear();

			}
		};
		        AnalyticsManager.sendGuiRequest("CubePRG_PF_MPU_OTP", "true", false);
		Thread otpThread = new Thread(readOTPTask, "Read OTP Partition");
		otpThread.setDaemon(true);
		otpThread.start();

	}

	@FXML
	public void UpdateOtpStartWordID() {
		lastOtpDownloadStartID = oStartWordID.getText();
	}

	@FXML
	public void OtpWriteApply() {

		Alert eraseConfirm = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("This operation cannot be reverted and may damage your device\nDo you confirm ?"),new ButtonType[0]);
		eraseConfirm.setHeaderText(null);
		eraseConfirm.initOwner(apply.getScene().getWindow());
		eraseConfirm.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Optional<ButtonType> result = eraseConfirm.showAndWait();

		if ((result.isPresent()) && (result.get() == ButtonType.CANCEL)) {
			return;
		}
		if(isAllLock == true ) {
			Alert lockConfirm = new Alert(Alert.AlertType.CONFIRMATION,LanguageUtility.getTranslatedMessage("Lock all OTP words is checked\nAre you sure ?"),new ButtonType[0]);
			lockConfirm.setHeaderText(null);
			lockConfirm.initOwner(apply.getScene().getWindow());
			lockConfirm.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> res = lockConfirm.showAndWait();

			if ((res.isPresent()) && (res.get() == ButtonType.CANCEL)) {
				return;
			}
			// "Lock all" replaces any individually queued lock words with OTP0 up to
			// MAX_OTP_NUMBER-1.
			setWriteOtpLockWords.clear();
			for(int i=0;i<MAX_OTP_NUMBER;i++) {
				setWriteOtpLockWords.add("OTP"+Integer.toString(i));
			}
		}
		// The command and the lock list are copied before the thread starts, so edits made on the
		// FX thread during the write do not change what is sent.
		final String writeCmd = cmdWrite.toString();
		final List<String> lockWords = new ArrayList<String>(setWriteOtpLockWords);
		Task<Integer> applyOTPTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				// Only a buffer longer than the bare prefix holds at least one word, so an empty
				// edit list sends no write command.
				if(writeCmd.length() > 11) {
					prog.ExecuteOtpWriteCmd(writeCmd);
				}
				if(lockWords.size() != 0) {
					StringBuilder lockCmd = new StringBuilder("-otp lock ");
					Iterator it = lockWords.iterator();
					while (it.hasNext()) {
						String wdNumber = it.next().toString();
						// Each entry drops its first three characters, e.g. "OTP12" becomes
						// "word=12 ", and all words go out in one lock command after the write.
						lockCmd.append("word=").append(wdNumber.substring(3, wdNumber.length())).append(" ");
					}
					prog.ExecuteOtpLockCmd(lockCmd.toString());
				}
				        AnalyticsManager.sendGuiRequest("CubePRG_PF_MPU_OTP", "true", false);
				return 0;
			}
			@Override
			protected void succeeded() {
				configController.startConnectionMonitor();
				mainController.setProgress(1);           
				mainController.percent.setText("100%");
				// The reread runs first and truncates cmdWrite to its prefix. The delete then
				// empties it fully, so the next edit starts a new "-otp write" prefix.
				ReadOtpPartitionData();
				cmdWrite.delete(0,cmdWrite.length());
			}
			@Override
			protected void failed() {
				mainController.setProgress(2);           
				mainController.percent.setText("0%");
			}
		};
		Thread applyThread = new Thread(applyOTPTask, "Apply OTP Partition");
		applyThread.setDaemon(true);
		applyThread.start();
	}


	@FXML
	private void browseFilePATH(ActionEvent event) {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open File to program"));
		// Only the chosen path is stored here, in the field and in the static field; nothing is
		// read from the file until ExecuteFileDownload.
		fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Firmware files"), "*.bin","*.binary"));// for specific formats
		File file = fileChooser.showOpenDialog(oFileBrowse.getScene().getWindow());
		if (file != null) {
			oFileField.setText(file.getAbsolutePath());
			lastOtpDownloadPath=file.getAbsolutePath();
		}
	}
	@FXML
	private void savePartitionFilePATH(ActionEvent event) {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Save file"));
		fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Firmware files"), "*.bin","*.binary"));
		File file = fileChooser.showSaveDialog(savePartitionButton.getScene().getWindow());
		if (file != null) {
			int ret=0;
			// The file name is passed to the native call as a wide string; a return of 0 means
			// success.
			ret = prog.SaveOtpPartition(new WString(file.getAbsolutePath()));
			if(ret == 0) {
				Alert message = new Alert(Alert.AlertType.INFORMATION,LanguageUtility.getTranslatedMessage("Save OTP partition is done successfully"),new ButtonType[0]);
				message.setHeaderText(null);
				message.initOwner(oFileField.getScene().getWindow());
				message.showAndWait();
				return;
			}else {
				Utility.messagePopup(AlertType.ERROR, "Save OTP partition failed", "Error", null, true);
			}
		}
	}
	@FXML
	private void savePartitionFileTextPATH(ActionEvent event) {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Save file"));
		fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Firmware files"), "*.txt"));
		File file = fileChooser.showSaveDialog(savePartitionButton.getScene().getWindow());
		if (file != null) {
			int ret=0;
			// ret is never assigned here; success and failure are reported inside exportOtpToText.
			exportOtpToText(file.getAbsolutePath());
		}
	}
	@FXML
	private void getHashValue(ActionEvent event) {
		prog.PrintOtpHashValue();
	}

	/**
	 * Value word of table row position, read from tab at 2+2*position, e.g. position 0 reads
	 * tab[2].
	 */
	int getWordValue(int position) {
		int offset = 2+(position*2);
		int word = tab[offset];
		return word;

	}
	/**
	 * Status word of table row position, one slot after its value, e.g. position 0 reads tab[3].
	 */
	int getWordStatus(int position) {
		int offset = 2+(position*2)+1;
		int word = tab[offset];
		return word;
	}
	/**
	 * Reports "Yes" when bit 30 (0x40000000) of the word's status is set, which getOtpDecode
	 * labels a permanent write lock.
	 */
	String checkProgrammingLockStatus(int position) {
		int progLock = 0;
		if((getWordStatus(position) & 0x40000000) == 0x40000000){
			progLock=1;
		}



		if(progLock!=0) {
			return "Yes";
		}else {
			return "No";
		}

	}

	/**
	 * String form of the lock test used by the cells, which hold the status as text such as
	 * "0x40000000". Empty or unparsable text counts as locked (1), so field rows with an empty
	 * status are treated as not editable by this test.
	 */
	int checkProgrammingLockStatus(String word) {

		if(word.equals("") || word.isEmpty()) {
			return 1;
		}
		long  val = 0;
		try {
			val = Long.decode(word);
		}catch(Exception e) {
			return 1;
		}

		if((val&0x40000000) == 0x40000000) {
			return 1;


		}else {
			return 0;
		}
	}

	/**
	 * Tests bit 0 of a status string, which getOtpDecode labels invalid. Unlike the lock test,
	 * empty or unparsable text counts as valid (0).
	 */
	int checkProgrammingInvalidStatus(String word) {

		if(word.equals("") || word.isEmpty()) {
			return 0;
		}
		long  val = 0;
		try {
			val = Long.decode(word);
		}catch(Exception e) {
			return 0;
		}

		if((val&0x1) == 0x1) {
			return 1;


		}else {
			return 0;
		}
	}

	int getStructureVersion(){
		return tab[0];
	}

	int getGlobaleState(){
		return tab[1];
	}
	/**
	 * Decodes the two low bits of the global state: 0 is "Provisioning", 1 is "Secured", and 2 or
	 * 3 fall through to "Invalid".
	 */
	String getOtpState(){
		if((tab[1] &0x3) == 0x0) {
			return "Provisioning";
		}else if((tab[1] & 0x3) == 0x1){
			return "Secured";
		}
		return "Invalid";

	}
	/**
	 * Builds a " | "-separated list of the set status flags, or "-" when none is set. For example,
	 * status 0x40000001 yields "Invalid | Permanent write lock " plus a trailing separator, which
	 * the last step trims.
	 */
	String getOtpDecode(int position) {
		StringBuilder dec = new StringBuilder();
		int stat = getWordStatus( position );
		if((stat & 0x00000001) == 0x00000001) {
			dec.append("Invalid | ");
		}
		if((stat & 0x04000000) == 0x04000000) {
			dec.append("Lock error | ");
		}
		if((stat & 0x08000000) == 0x08000000) {
			dec.append("Sticky programming lock | ");
		}
		if((stat & 0x10000000) == 0x10000000) {
			dec.append("Shadow write sticky lock | ");
		}
		if((stat & 0x20000000) == 0x20000000) {
			dec.append("Shadow read sticky lock | ");
		}
		if((stat & 0x40000000) == 0x40000000) {
			dec.append("Permanent write lock | ");
		}
		if((stat & 0x80000000) == 0x80000000) {
			dec.append("Prog requested an update | ");
		}
		if(dec.length() == 0) {
			dec.append("-");
		}
		// Deletes only the final bar character of the trailing separator.
		if(dec.toString().endsWith("| ")) {
			dec.delete(dec.length()-2, dec.length()-1);
		}
		return dec.toString();
	}
	@FXML
	void ExecuteFileDownload(ActionEvent event) {
		StringBuilder cmd =new StringBuilder();
		cmd.append("-otp fwrite ");
		/*************** GET THE FILE PATH ***************/
		if(oFileField.getText().equals("")) {
			// Empty path or start word fields stop the download before any command is built.
			Utility.messagePopup(AlertType.ERROR,"Binary file for OTP programming is empty","Error",null,true);
			return;	
		}
		String filePath = oFileField.getText();
		/*************** GET THE START WORD ***************/
		if(oStartWordID.getText().equals("")) {
			Utility.messagePopup(AlertType.ERROR,"Start word ID for OTP programming is empty","Error",null,true);
			return;
		}
		String startWord = oStartWordID.getText();
		try {
			// The start word must be a decimal integer; a value such as 0x10 is refused, even
			// though the value column accepts hex.
			Integer.parseInt(startWord,10);
		} catch(NumberFormatException ex) { 
			Utility.messagePopup(AlertType.ERROR,"Invalid start word ID\nPlease insert a decimal value","Error",null,true);
			return;
		}

		lastOtpDownloadStartID=oStartWordID.getText();
		if(isDownloadLockSelected == true) {
			cmd.append("lock ");
		}

		cmd.append("\"");
		cmd.append(filePath);
		cmd.append("\"");
		cmd.append(" word=").append(startWord);

		Alert eraseConfirm = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("This operation cannot be reverted and may damage your device\nDo you confirm ?"),new ButtonType[0]);
		eraseConfirm.initOwner(oStartWordID.getScene().getWindow());
		eraseConfirm.setHeaderText(null);
		eraseConfirm.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Optional<ButtonType> result = eraseConfirm.showAndWait();

		if ((result.isPresent()) && (result.get() == ButtonType.CANCEL)) {
			return;
		}
		prog.ExecuteOtpFileDownloadCmd(cmd.toString());
		ReadOtpPartitionData();
		        AnalyticsManager.sendGuiRequest("CubePRG_PF_MPU_OTP", "true", false);

	}

	@FXML
	void startWordCheck(ActionEvent event) {
		if(oLockCheckBox.isSelected() == true) {
			isDownloadLockSelected = true;
			lastOtpLockChecked="true";
		}else {
			isDownloadLockSelected = false;
			lastOtpLockChecked="false";
		}
	}



	@FXML
	void allLockCheck(ActionEvent event) {
		if(allLockCheckBox.selectedProperty().getValue()) {
			isAllLock = true;
			int sz=otpPartitionTable.getExpandedItemCount();
			for(int i=0;i<sz;i++) {
				TreeItem<OtpRegister> currentlyEditingReg = otpPartitionTable.getTreeItem(i);	
				(currentlyEditingReg.getValue()).setOtpLock("Yes");
			}
			otpPartitionTable.refresh();

		}else {
			isAllLock = false;
			ReadOtpPartitionData();
		}

	}

	/**
	 * Installs the cell factories for the decode, name, word and status columns. Each cell looks
	 * up its row through getIndex and styles it grey when the word is reserved, read-only or
	 * locked. Some columns also treat an invalid word as greyed.
	 */
	void tableColumnsInit() {
		decodeCol.setCellFactory(new Callback<TreeTableColumn<OtpRegister, String>, TreeTableCell<OtpRegister, String>>() {
			@Override
			public TreeTableCell<OtpRegister, String> call(TreeTableColumn<OtpRegister, String> param) {  
				return new TreeTableCell<OtpRegister, String>() {

					private final Text text;

					{
						text = new Text();
						// The text node wraps at the column width, so long decode lists grow the
						// row height instead of being cut off.
						text.wrappingWidthProperty().bind(param.widthProperty());
						setGraphic(text);
					}

					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);

						if (empty || item == null) {
							text.setText(null);
							setDisable(true);
						} else {
							text.setText(item);
							setDisable(false);
							TreeItem<OtpRegister> currentlyEditingReg=otpPartitionTable.getTreeItem(getIndex());
							boolean toDisable=false;
							// Only reserved or read-only rows are greyed here; lock state does not
							// affect the decode column.
							if(currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved") || currentlyEditingReg.getValue().getOtpAccessType() == OtpRegister.ACCESS_TYPE.R_ONLY_ACCESS){
								toDisable=true;
							}
							if(toDisable) {		
								text.setStyle("-fx-fill: #677179;");
							}else {
								text.setStyle("-fx-fill: black;");
							}
							setDisable(toDisable);
						}
					}
				};
			}
		});


		nameCol.setCellFactory(new Callback<TreeTableColumn<OtpRegister,String>, TreeTableCell<OtpRegister,String>>() {

			@Override
			public TreeTableCell<OtpRegister, String> call(TreeTableColumn<OtpRegister, String> param) {

				TreeTableCell<OtpRegister, String> cell = new TreeTableCell<OtpRegister, String>() {

					@Override
					public void updateItem(String item, boolean empty) {

						super.updateItem(item, empty);
						if (!isEmpty()) {
							setText(item);
							// Field rows have an empty name, so their name cell is disabled; word
							// rows are styled from their own status.
							if(item.equals("")) {
								setDisable(true);
							}else {
								TreeItem<OtpRegister> currentlyEditingReg=otpPartitionTable.getTreeItem(getIndex());
								boolean isLocked=false;
								if(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1) {
									isLocked=true;
								}
								if(currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved") || currentlyEditingReg.getValue().getOtpAccessType() == OtpRegister.ACCESS_TYPE.R_ONLY_ACCESS || checkProgrammingInvalidStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1 || isLocked == true){

									// The cell stays enabled even when greyed, so its tooltip is
									// still shown.
									setDisable(false);		
									setStyle(cellNameOriginalStyleDisable);
									if(isLocked) {
										setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpName()+" | "+currentlyEditingReg.getValue().getOtpWord()+LanguageUtility.getTranslatedMessage(" : is locked")));
									}else {
										setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpName()+" | "+currentlyEditingReg.getValue().getOtpWord()+LanguageUtility.getTranslatedMessage(" : is Reserved or Read Only register")));	
									}
								}else {
									setDisable(false);
									setStyle(cellNameOriginalStyle);
									setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpName()+" | "+currentlyEditingReg.getValue().getOtpWord()));
								}
							}
						} else {
							setText(null);
							setTooltip(null);
						}
					}
				};
				return cell;
			}
		});


		wordCol.setCellFactory(new Callback<TreeTableColumn<OtpRegister,String>, TreeTableCell<OtpRegister,String>>() {

			@Override
			public TreeTableCell<OtpRegister, String> call(TreeTableColumn<OtpRegister, String> param) {

				TreeTableCell<OtpRegister, String> cell = new TreeTableCell<OtpRegister, String>() {

					@Override
					public void updateItem(String item, boolean empty) {

						super.updateItem(item, empty);
						if (!isEmpty()) {
							setText(item);
							if(item.equals("")) {
								setDisable(true);
							}else {
								setDisable(false);

							}
							TreeItem<OtpRegister> currentlyEditingReg=otpPartitionTable.getTreeItem(getIndex());
							boolean isLocked=false;
							// Field rows take their lock state from the parent word's status,
							// since their own status text is empty.
							if(currentlyEditingReg.getValue().isField() == false) {
								if(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1) {
									isLocked=true;
								}
							}
							if(currentlyEditingReg.getValue().isField() == true) {
								if(checkProgrammingLockStatus(currentlyEditingReg.getParent().getValue().getOtpStatus()) == 1) {
									isLocked=true;
								}
							}
							boolean toDisable=false;
							if(currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved") || currentlyEditingReg.getValue().getOtpAccessType() == OtpRegister.ACCESS_TYPE.R_ONLY_ACCESS ||  isLocked == true) {
								toDisable=true;
							}
							if(toDisable) {		
								setStyle("-fx-text-fill: #677179;");
								setEditable(false);
								if(isLocked==true) {
									setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()+" "+LanguageUtility.getTranslatedMessage("is locked")));	
								}else {
									setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()+" "+LanguageUtility.getTranslatedMessage("is Reserved or Read Only register")));	
								}

							}else {
								setStyle("-fx-text-fill: black;");
								setEditable(true);
								setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()));	
							}
						} else {
							setText(null);
							setTooltip(null);
						}
					}
				};
				return cell;
			}
		});

		statusCol.setCellFactory(new Callback<TreeTableColumn<OtpRegister,String>, TreeTableCell<OtpRegister,String>>() {

			@Override
			public TreeTableCell<OtpRegister, String> call(TreeTableColumn<OtpRegister, String> param) {

				TreeTableCell<OtpRegister, String> cell = new TreeTableCell<OtpRegister, String>() {

					@Override
					public void updateItem(String item, boolean empty) {

						super.updateItem(item, empty);
						if (!isEmpty()) {
							setText(item);
							TreeItem<OtpRegister> currentlyEditingReg=otpPartitionTable.getTreeItem(getIndex());
							boolean isLocked=false;
							if(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1) {
								isLocked=true;
							}
							boolean toDisable=false;
							if(currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved") || currentlyEditingReg.getValue().getOtpAccessType() == OtpRegister.ACCESS_TYPE.R_ONLY_ACCESS || checkProgrammingInvalidStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1 || isLocked == true) {
								toDisable=true;
							}

							if(toDisable) {		
								setStyle("-fx-text-fill: #677179;");
								if(isLocked) {
									setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()+" "+LanguageUtility.getTranslatedMessage("Status :")+" "+currentlyEditingReg.getValue().getOtpStatus()+LanguageUtility.getTranslatedMessage(", word is locked")));
								}else {
									setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()+" :  "+ LanguageUtility.getTranslatedMessage("is Reserved or Read Only register")));
								}
							}else {
								setStyle("-fx-text-fill: black;");
								setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()+" "+LanguageUtility.getTranslatedMessage("Status :")+" "+currentlyEditingReg.getValue().getOtpStatus()));	
							}
							// Status cells are never editable, whatever the word's state.
							setEditable(false);

						} else {
							setText(null);
							setTooltip(null);
						}
					}
				};
				return cell;
			}
		});
	}

	/**
	 * Installs the editable value cells. A row becomes read-only when its word is "global",
	 * reserved, read-only, invalid or locked. Committing a value with Enter checks it, updates the
	 * parent word for field rows, and appends or replaces that word's entry in cmdWrite. Nothing
	 * reaches the device until OtpWriteApply.
	 */
	void tableValueColumnInit() {
		valueCol.setEditable(true);
		valueCol.setCellFactory(column -> {
			TreeTableCell<OtpRegister, String> cell = new TreeTableCell<OtpRegister, String>() {

				private TextField text;
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					if (empty) {
						setText(null);
						setGraphic(null);
						setTooltip(null);
					} else {
						if (isEditing()) {
							setText(item);
							setGraphic(null);						

						} else {
							setText(item);
							setGraphic(null);
							TreeItem<OtpRegister> currentlyEditingReg=otpPartitionTable.getTreeItem(getIndex());								
							boolean toDisable=false;
							boolean isInvalidWord=false;
							boolean isLocked=false;
							// Word rows are judged by their own name and status; field rows are
							// judged by their parent word's name and status.
							if(currentlyEditingReg.getValue().isField() == false) {
								if(currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("global")) {
									toDisable=true;
								}
								if(currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved") || currentlyEditingReg.getValue().getOtpAccessType() ==  OtpRegister.ACCESS_TYPE.R_ONLY_ACCESS ) {
									toDisable=true;
								}

								if(checkProgrammingInvalidStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1) {
									isInvalidWord=true;
								}

								if(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1) {
									isLocked=true;
									toDisable=true;
								}
							}else {
								if(currentlyEditingReg.getParent().getValue().getOtpName().toLowerCase().equals("global")) {
									toDisable=true;
								}

								if(checkProgrammingLockStatus(currentlyEditingReg.getParent().getValue().getOtpStatus()) == 1) {
									isLocked=true;
									toDisable=true;
								}
								if(checkProgrammingInvalidStatus(currentlyEditingReg.getParent().getValue().getOtpStatus()) == 1) {
									isInvalidWord=true;
								}
							}

							if(currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved") || currentlyEditingReg.getValue().getOtpAccessType() ==  OtpRegister.ACCESS_TYPE.R_ONLY_ACCESS || isInvalidWord == true || isLocked==true) {
								toDisable=true;
							}

							if(toDisable) {
								if(isLocked==true) {
									// Locked words are shown in red, other blocked words in grey.
									setStyle("-fx-text-fill: #DC143C;");	
									setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()+" : "+currentlyEditingReg.getValue().getOtpValue()+" "+LanguageUtility.getTranslatedMessage("is locked")));	
								}else {
									setStyle("-fx-text-fill: #677179;");	
									setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()+" "+LanguageUtility.getTranslatedMessage("is Reserved or Read Only register")));	
								}
								setEditable(false);
							}else {
								setStyle("-fx-text-fill: black;");
								setEditable(true);
								setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()+" : "+currentlyEditingReg.getValue().getOtpValue()));
							}

							// Invalid words show "N.a." instead of a number. The equality guard
							// stops the refresh from triggering this update again on every redraw.
							if(isInvalidWord==true && !"N.a.".equals(currentlyEditingReg.getValue().getOtpValue())) {
								currentlyEditingReg.getValue().setOtpValue("N.a.");
								otpPartitionTable.refresh();
							}
						}
					}
				}
				@Override
				public void startEdit() {

					// Edits are refused unless the cell, the table and the column all allow
					// editing; the cell-level flag is the one updateItem sets per row.
					if (!isEditable()
							|| !getTreeTableView().isEditable()
							|| !getTableColumn().isEditable()) {
						return;
					}
					if(getItem().isEmpty()) {
						return;
					}
					// A single text box is created lazily per cell and reused for later edits.
					if(text==null) {
						text = createTextBox(this);
					}

					super.startEdit();
					text.setText(getItem());
					setText(getItem());
					setGraphic(text);					

				}

				TextField createTextBox(Cell<String> cell){
					TextField text = new TextField();
					text.setText(getItem());
					text.setOnKeyPressed(event -> {
						if (event.getCode() == KeyCode.ENTER) {			
							// Edit mode is left first, and the cell shows the typed text. Every
							// rejection path below rereads the device, so the table does not keep
							// a value that was never queued.
							cancelEdit();
							TreeItem<OtpRegister> currentlyEditingReg=otpPartitionTable.getTreeItem(getIndex());
							int aFiledLocked=0;
							if((currentlyEditingReg.getChildren().size()==0)&&(currentlyEditingReg.getValue().isField()==true)){
								aFiledLocked = checkProgrammingLockStatus(currentlyEditingReg.getParent().getValue().getOtpStatus());
							}

							// Word rows with a non-empty locked status, and any row named
							// "global", cannot be edited. Field rows are checked through their
							// parent just below.
							if((!(currentlyEditingReg.getValue().getOtpStatus().isEmpty()))&&(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus())==1) || currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("global") ) {
								Utility.messagePopup(AlertType.ERROR, currentlyEditingReg.getValue().getOtpName()+" register is locked !\nEdition is not permitted for this word !", "Error", null,true);
								ReadOtpPartitionData();
								return;
							}
							if(aFiledLocked==1) {
								Utility.messagePopup(AlertType.ERROR,currentlyEditingReg.getParent().getValue().getOtpName()+" : ["+ currentlyEditingReg.getValue().getOtpName()+"] register is locked !\nEdition is not permitted for this word !", "Error", null,true);
								ReadOtpPartitionData();
								return;
							}

							long newRegValue=0;
							try {
								// Long.decode accepts "0x" hex, "#" hex, leading-zero octal and
								// decimal text.
								newRegValue=Long.decode(text.getText());

							}catch (NumberFormatException e) {
								Utility.messagePopup(AlertType.ERROR, "Invalid hexadecimal value", "Error", null, true);
								ReadOtpPartitionData();
								return;	
							}

							// A word value must fit 32 bits and be at most 10 characters long,
							// e.g. "0x12345678"; "0x112345678" is refused for both reasons.
							if(currentlyEditingReg.getValue().isField()==false && (text.getText().length()>10 || (newRegValue >> 32) != 0)) {
								Utility.messagePopup(AlertType.ERROR,"Invalid OTP width value\n"+ "Expected "+ currentlyEditingReg.getValue().getOtpWord() +" width ["+32+" bits]", "", null, true);
								ReadOtpPartitionData();
								return;	
							}


							// For a field row, the matching category (by the parent word's name)
							// and bit (by the field's name) are searched to find the field width
							// and offset. A value that needs more bits than the width is refused;
							// a 4-bit field accepts up to 0xF and rejects 0x10.
							if(currentlyEditingReg.getValue().isField()==true) {	
								int fieldWidth=0;
								int fieldOffset=0;
								//get filed width
								for(int i=0;i<otpPeriph.getBanks().get(0).getCategories().size();i++) {
									if(currentlyEditingReg.getParent().getValue().getOtpWord().equals(otpPeriph.getBanks().get(0).getCategories().get(i).getName())) {
										for(int ii=0;ii< otpPeriph.getBanks().get(0).getCategories().get(i).getBits().size();ii++) {
											if(otpPeriph.getBanks().get(0).getCategories().get(i).getBits().get(ii).getName().equals(currentlyEditingReg.getValue().getOtpWord())){
												fieldWidth=otpPeriph.getBanks().get(0).getCategories().get(i).getBits().get(ii).getBitWidth();
												fieldOffset=otpPeriph.getBanks().get(0).getCategories().get(i).getBits().get(ii).getBitOffset();
												break;
											}
										}
									}
									if(fieldWidth != 0) {
										break;
									}
								}

								//fileld width check
								if((newRegValue >> fieldWidth) != 0) {
									Utility.messagePopup(AlertType.ERROR, "Invalid OTP value field width\n"+ "Expected "+ currentlyEditingReg.getValue().getOtpWord() +" width ["+fieldWidth+" bits]", "", null, true);
									ReadOtpPartitionData();
									return;	

								}
								// The field is spliced into the parent's displayed value. With
								// width 4 and offset 8 the mask is 0xF00, so parent 0x12345678 and
								// new value 0xA give 0x12345A78.
								long parentWord=Long.decode(currentlyEditingReg.getParent().getValue().getOtpValue());
								long mask = (((1L << fieldWidth) - 1)<<fieldOffset);
								long newVal = parentWord & ~mask;
								newVal=newVal | (newRegValue<<fieldOffset);
								currentlyEditingReg.getParent().getValue().setOtpValue("0x"+String.format("%08x",newVal).toUpperCase());
								otpPartitionTable.refresh();
							}

							// Refills the prefix after OtpWriteApply has emptied the buffer; the
							// entries appended below start with a space.
							if(cmdWrite.length()==0) {
								cmdWrite.append("-otp write");
							}	

							String wordNumber;
							if(currentlyEditingReg.getValue().isField()==false) {
								wordNumber=currentlyEditingReg.getValue().getOtpWord();
							}else {
								wordNumber=currentlyEditingReg.getParent().getValue().getOtpWord();
							}
							// drop an earlier pending write of the same word
							String ss = cmdWrite.toString();
							// The word number is the word name without its first three characters,
							// e.g. "OTP12" gives "12".
							if (ss.contains("word="+wordNumber.substring(3, wordNumber.length()))){

								ss=ss.replaceFirst("word="+wordNumber.substring(3, wordNumber.length()) + " value=\\S+", "");
								cmdWrite.delete(0,cmdWrite.length());
								cmdWrite.append(ss);

							}
							cmdWrite.append(" ");
							cmdWrite.append("word=");
							cmdWrite.append(wordNumber.substring(3, wordNumber.length()));

							if(currentlyEditingReg.getValue().isField()==false) {
								// A word row sends the typed text as-is, while a field row sends
								// the parent's updated whole-word value.
								cmdWrite.append(" value=").append(text.getText());   //value of the whole word
							}else {
								cmdWrite.append(" value=").append(currentlyEditingReg.getParent().getValue().getOtpValue());   //parent word value holding the edited field
							}
							cmdWrite.append(" ");

							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									// Blinks the edited cell in blue as feedback that the value
									// was queued: the style alternates every 200 ms over three
									// cycles.
									final Timeline blink = new Timeline(
											new KeyFrame(Duration.ZERO, onStart -> { setStyle("-fx-text-fill: #1907ba;"); }),
											new KeyFrame(Duration.millis(200), onEnd -> { setStyle(""); }));
									blink.setCycleCount(3); 
									blink.setAutoReverse(true);
									blink.play();
								}
							});			
						}
					});

					return text;
				}

				@Override
				public void cancelEdit() {
					// The cell keeps showing the text box contents after leaving edit mode, so a
					// queued value stays visible until the next rebuild.
					super.cancelEdit();
					setText(text.getText());
					setGraphic(null);
				}

			};
			return cell;
		});
	}

	/**
	 * Copies the native OTP layout into Java objects: peripheral, banks, categories, bits and
	 * their value lists. Banks with access 0 or 2 are kept, and bits with access 0, 2 or 3. A
	 * failed or null interface yields null, which makes fillOtpTable show an empty table.
	 */
	Peripheral initOtpStructure() {
		peripheral_C otpPeriph;
		try {
			otpPeriph = prog.InitOtpInterface();
		}catch(Exception e) {
			System.out.println("Failed to init OTP interface !");
			return null;
		}
		if(otpPeriph==null) {
			return null;
		}
		if ((otpPeriph != null) && (otpPeriph.banks != null)) {
			Pointer[] banksP = otpPeriph.banks.getPointerArray(0);
			bank_C[] banks = new bank_C[banksP.length];
			ArrayList<Bank> aBanks = new ArrayList<Bank>();
			for (int i = 0; i < banksP.length; i++) {
				banks[i] = new bank_C(banksP[i]);
				if ((banks[i].access == 0) || (banks[i].access == 2)) {
					// Each pointer array is read as a null-terminated list of structure pointers,
					// and each pointer is wrapped as a structure.
					Pointer[] categoriesP = banks[i].categories.getPointerArray(0);
					category_C[] categories = new category_C[categoriesP.length];
					ArrayList<Category> aCategories = new ArrayList<Category>();
					for (int j = 0; j < categoriesP.length; j++) {
						categories[j] = new category_C(categoriesP[j]);

						Pointer[] bitsP = categories[j].bits.getPointerArray(0);
						bit_C[] bits = new bit_C[bitsP.length];
						ArrayList<Bit> aBits = new ArrayList<Bit>();
						for (int l = 0; l < bitsP.length; l++) {

							bits[l] = new bit_C(bitsP[l]);
							if ((bits[l].access == 0) || (bits[l].access == 2)
									|| (bits[l].access == 3)) {
								ArrayList<BitValue> aBitValues = new ArrayList<BitValue>();
								BitCoefficient coefficient = null;
								// A bit carries either a list of enumerated values or a linear
								// equation; when neither is present, the value list stays empty
								// and the coefficient null.
								if (bits[l].valuesNbr != 0) {

									Pointer[] valuesP = bits[l].values.getPointerArray(0);
									bitValue_C[] values = new bitValue_C[valuesP.length];
									for (int m = 0; m < valuesP.length; m++) {
										values[m] = new bitValue_C(valuesP[m]);
										BitValue value = new BitValue(values[m].value,
												values[m].description);
										aBitValues.add(value);
									} 
								} else if (bits[l].equation != null) {

									coefficient = new BitCoefficient(
											bits[l].equation.multiplier, bits[l].equation.offset);
								} 


								Bit bit = new Bit(bits[l].name, bits[l].description,
										bits[l].bitWidth, aBitValues, coefficient,
										bits[l].bitValue, bits[l].bitOffset, bits[l].access);
								aBits.add(bit);
							} 
						}
						Category category = new Category(categories[j].name, aBits);
						aCategories.add(category);
					}
					Bank bank = new Bank(aCategories);
					aBanks.add(bank);
				} 
			}
			Peripheral peripheral = new Peripheral(otpPeriph.name, otpPeriph.description,aBanks);
			return peripheral;
		} 
		return null;
	}

	public void setConfigController(ConfigController controller) {
		this.configController=controller;
	}

	void tableLockColumnInit() {
		lockCol.setEditable(true);
		// Lock cells get this controller so they can reach its state.
		lockCol.setCellFactory(column -> new OtpLockCell(this));
	}



	/**
	 * Enables or disables the action controls. It also always clears the init flag, so the next
	 * initializeWindow call reads the device again. Each control is null-checked because the
	 * method may run before FXML injection.
	 */
	void disableComponentsWhenDisconnecting(boolean state) {
		isWindowsAlreadyInitilized = false;
		if (savePartitionButton != null)
			savePartitionButton.setDisable(state);
		if (savePartitionTextButton != null)
			savePartitionTextButton.setDisable(state);
		if (getHashButton != null) {
			getHashButton.setDisable(state);
			// Since tab keeps its last contents, the hash button's visibility here follows the
			// structure version of the last read.
			if(getStructureVersion() >= 3) {
				getHashButton.setVisible(!state);
			}
		}
		if (apply != null)
			apply.setDisable(state);
		if (read != null)
			read.setDisable(state);
		if (oDownloadButton != null)
			oDownloadButton.setDisable(state);
		if (oFileBrowse != null)
			oFileBrowse.setDisable(state);
		if (allLockCheckBox != null)
			allLockCheckBox.setDisable(state);	
		if (oLockCheckBox != null)
			oLockCheckBox.setDisable(state);

	}



	
	/**
	 * Writes one line per top-level word row as padded columns Name|Word|Value|Status|Lock; field
	 * rows are not exported. An I/O error shows an error popup and skips the success message.
	 */
	private void exportOtpToText(String fileName) {
	    List<String> lines = new ArrayList<>();

	    TreeItem<OtpRegister> root = otpPartitionTable.getRoot();
	    if (root != null) {
	        for (TreeItem<OtpRegister> child : root.getChildren()) {
	            if (child.getValue() != null) {
	                OtpRegister otpRegister = child.getValue();
	                // Column widths are 50 for the name and 15 for the others; longer texts are
	                // not cut, so they shift the later columns.
	                String line = String.format("%-50s | %-15s | %-15s | %-15s | %-15s",
	                        otpRegister.getOtpName(),otpRegister.getOtpWord(),
	                        otpRegister.getOtpValue(),otpRegister.getOtpStatus(),
	                        otpRegister.getOtpLock());
	                lines.add(line);
	            }
	        }
	    }

	    try (FileWriter writer = new FileWriter(fileName)) {
	        writer.write(String.format("%-50s | %-15s | %-15s | %-15s | %-15s\n",
	                "Name","Word","Value","Status","Lock"));
	        // Separator line matching the column widths
	        writer.write(new String(new char[50]).replace("\0", "-") + "-+-"+
	                new String(new char[15]).replace("\0", "-") + "-+-"+
	                new String(new char[15]).replace("\0", "-") + "-+-"+
	                new String(new char[15]).replace("\0", "-") + "-+-"+
	                new String(new char[15]).replace("\0", "-") + "\n");

	        // Lines are gathered from the table before the file is opened, so a failed open writes
	        // nothing.
	        for (String line : lines) {
	            writer.write(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        Utility.messagePopup(AlertType.ERROR, "Failed to export OTP data to text file.", "", null, true);
	        return;
	    }
	    
	    Utility.messagePopup(AlertType.INFORMATION, "Export OTP table is done successfully", "", null, true);
	}

}
