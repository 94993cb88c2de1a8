/*
 * Runs the JavaFX panel that programs a device. The user picks a firmware file and a start
 * address, sets the programming options, ticks internal flash sectors or external-loader sectors
 * to erase, and starts a single download or an automatic-mode run. Each device call goes to the
 * Programmer singleton on a worker thread. Most options exist twice: as static booleans that carry
 * checkbox state over to later controller instances, and as 0/1 ints passed to the programmer
 * calls. initialize copies the statics into both, and each toggle handler flips the pair together.
 * setMainController, setConfigController and setEditionWindow must be called before any action
 * runs, because setDisableFunctionalComponents dereferences all three without checking for null.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.IProgrammer.bankSector;
import com.st.api.IProgrammer.deviceBank;
import com.st.api.IProgrammer.externalLoader;
import com.st.api.IProgrammer.generalInf;
import com.st.api.IProgrammer.storageStructure;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.st.edition.EditionWindow;
import com.st.models.CpuManagerComponent;
import com.st.models.Sector;
import com.st.utility.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

public class ProgrammingWindowController implements Initializable {
	/**
	 * Maximum number of sectors handled for GUI elements
	 */
	private static final int MAX_SECTOR_NBR = 4000;
	/**
	 * The programming thread scrolls this back to the top once a download has finished.
	 */
	@FXML
    private ScrollPane scrollP;
	 /**
	  * setExternalSectors centres these external-table columns and gives each a 50 px minimum
	  * width.
	  */
	 @FXML
     private TableColumn<Sector, String> indexCol2;
	 @FXML
     private TableColumn<Sector, String> addressCol2;
	 @FXML
     private TableColumn<Sector, String> sizeCol2;
	
    /**
     * Editable combo that holds the file history. Its selected item is the path that programFile
     * and autoMode read, and its editor-text listener enables or disables addressField.
     */
    @FXML
    private ComboBox<String> selectFile;

    @FXML
    private Button browseFile;

    @FXML
    public TextField addressField;
    
    /**
     * Static copy of addressField's text, updated by the text listener. A controller created later
     * restores this value instead of the default 0x08000000.
     */
    public static String AddressField="";

    /**
     * Option-byte command text. It is editable only while obEnable is ticked, and automaticMode
     * checks it against a pattern before a run.
     */
    @FXML
    public TextField obField;

    @FXML
    public CheckBox verifyProgramming;
    
    /**
     * The programming thread reads this box directly. It has no static or int mirror, so
     * initialize does not restore it.
     */
    @FXML
    public CheckBox checksumProgramming;

    @FXML
    public CheckBox skip;
    
    @FXML
    public CheckBox reset;
    
    @FXML
    public CheckBox fullChipErase;
    
    @FXML
    public CheckBox obEnable;
    
    @FXML
    public Tab tabEraseFlash;
    
    @FXML
    public CheckBox programmingOptionEnable;
    
    @FXML
    private Button eraseButton;
    
    @FXML
    private Button eraseButton2;
    
    @FXML
    private Button massEraseButton;
    
    @FXML
    private Button massEraseButton2;
    
    @FXML
    private Button startProgram;
    
    
    @FXML
    public Button startAutomaticMode;
    
    @FXML
    public TableView<Sector> internalSectors;
    
    @FXML
    public TableView<Sector> externalSectors;
    
    @FXML
    private TableColumn <Sector, CheckBox> selectCol;
    
    @FXML
    private TableColumn <Sector, CheckBox> selectCol2;
    
    @FXML
    private HBox ProgrammingPanel;
    
    @FXML
	private Label filePathText;
    
    @FXML
    private Label startAddressText;

    /**
     * Raw-typed combo of external-loader start addresses. Its selected index is used as the index
     * into ExternalWindowController.external_loader_info_List.
     */
    @FXML
    public ComboBox startAddress;
    
    @FXML
    public TextField serialAddressTextField;
    
    @FXML
    public TextField serialSizeTextField;

    @FXML
    public TextField serialInitialDataTextField;

    @FXML
    public CheckBox serialCheckbox;

    /**
     * Index 0 (little-endian) is selected by default. Only index 1 makes the initial-data check
     * convert the data to big-endian.
     */
    @FXML
    private ComboBox<String> serialDataTypeCbx;
    
    /**
     * The listener in initialize disables both serial rows whenever serialCheckbox is cleared.
     */
    @FXML
    private HBox serialNberHbx1;

    @FXML
    private HBox serialNberHbx2;


    
    /**
     * These statics outlive the controller. initialize copies them into the checkboxes and into
     * the int flags below, and each toggle handler keeps them equal to those ints.
     */
    public static boolean verifyCheck=false;
    
	public static boolean skipCheck=false;
	
	public static boolean resetCheck=false;
	
    public static boolean fullChipEraseCheck=false;
    
    public static boolean obEnableCheck=false;
    
    /**
     * Starts true, so file download is part of a run until the user unticks it.
     */
    public static boolean programmingOptionEnableCheck=true;
    
    /**
     * While true, the automatic-mode button starts a run. autoMode sets it to false when it starts
     * one, and after that the button takes the branch that cancels progress.
     */
    public volatile boolean isAutoMode=true; 
    
    /**
     * Set through setConfigController. autoMode, automaticMode and setDisableFunctionalComponents
     * call into it without a null check.
     */
    private ConfigController configController = null;
    
    /**
     * setDisableFunctionalComponents disables this window's tabs, so the window must be set first.
     */
    private EditionWindow editionWindow = null;
	
	/**
	 * Filled by Long.decode from addressField and cast to int for the programmer calls. A value
	 * above 0x7FFFFFFF keeps its low 32 bits, for example 0x90000000 becomes a negative int with
	 * the same bit pattern.
	 */
	long address = 0;
	
	// Serial numbering variables
	int serialAddress = 0;
	/**
	 * Byte count of the serial data. serialSizeAndPaddingConformity accepts only 1 to 66.
	 */
	int serialSize = 0;
	String serialInitialData = "";
	/**
	 * A 66-byte native buffer that autoMode rebuilds each time it starts with serial numbering on.
	 * It is handed to serialNumberingAutomaticMode.
	 */
	Pointer serialInitialDataPointer;

    /**
     * Key/value settings that setAutoModeConnection copies into the controls. A null map means
     * there is nothing to apply.
     */
    public static Map<String, String> autoModeSettings = null;
    
	/**
	 * Setters passed to serialEmptyAndInvalidChecks, so one generic checker can store the decoded
	 * number into either serialAddress or serialSize.
	 */
	Function<Integer, Void> setSerialAddress = (Integer serialAddress) -> {
	    this.serialAddress = serialAddress;
	    return null;
	};
	Function<Integer, Void> setSerialSize = (Integer serialSize) -> {
	    this.serialSize = serialSize;
	    return null;
	};
	/**
	 * automaticMode replaces this with obField's text, or with "" when option bytes are off.
	 * initialize shows it in obField.
	 */
	public static String obCommand="-ob ";
    
	/**
	 * 0/1 forms of the checkbox states, passed as int arguments to the programmer calls.
	 * runProgram is set to 1 by the reset-after-programming toggle and by setAutoModeConnection.
	 */
	int verifyProgrammingcheck=0;
	int programmingOptionCheck=0;
	static int obEnablingCheck=0; 
	int isfullChipErase=0;
	boolean resetAfterProgram = false;
	int runProgram=0;
	int skipErase=0;
	/**
	 * Static path of the current file. The programming threads, the combo listener and
	 * setDisableFunctionalComponents all read it to test for a .bin or .binary extension.
	 */
	public static String filePath="";
	/**
	 * Internal sectors ticked in the table, with a counter that the checkbox listeners and the
	 * select-all handler keep in step. The counter is passed to SectorErase together with the
	 * index array.
	 */
	List<Sector> isSelected=new ArrayList<Sector>();
    int nbrsectorSelected=0;
    /**
     * Rebuilt from isSelected each time the internal erase button is clicked.
     */
    int[] sectors=null;

	 Programmer programmer = Programmer.getInstance();
	 
	 /**
	  * Receives the progress values (-1 while an operation is started, 1 after a successful erase,
	  * 2 after a failure) and the log messages.
	  */
	 public MainWindowController mainController;
	 
	 /**
	  * Static file history shared by every controller instance. observableFilesList wraps this
	  * same list, so addFile writes into it.
	  */
	 public static ArrayList<String> filesList = new ArrayList<>();
	 
	 
	// External Loaders
	 private int nbrExternal_sectorSelected = 0;
	 /**
	  * Same role as isSelected and nbrsectorSelected, for the external-loader table.
	  */
	 private List<Sector> isExternalSelected = new ArrayList<Sector>();
	 private int[] external_sectors = null;
	 /**
	  * File path of the selected external loader. It is passed to SectorErase so the erase targets
	  * that loader's memory instead of internal flash.
	  */
	 private String external_flash_name = "";
	 
	 @FXML
	 private SplitPane splitPane2;

	 @FXML
	 private VBox programming;

	 @FXML
	 public HBox HboxProgram;
	
	 /**
	  * Used as the header graphic of selectCol. Ticking it selects every internal row and clearing
	  * it deselects them all.
	  */
	 private CheckBox selectAllInternal = new CheckBox();
	 
	 private CheckBox selectAllExternal = new CheckBox();


	public CpuManagerComponent cpuComponent = CpuManagerComponent.getInstance();

	 

    // Wrap the ArrayList in an ObservableList
    private static ObservableList<String> observableFilesList = FXCollections.observableList(filesList);

    
	/**
	 * Restores the persisted state into the controls and registers the listeners. The address
	 * listener is registered before the address is restored, so the restored text also passes
	 * through the filter and refreshes AddressField.
	 */
	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		
		// Initialize the combo box items and the table :
	
        serialDataTypeCbx.getItems().addAll("Little-endian", "Big-endian");
        serialDataTypeCbx.getSelectionModel().selectFirst();
        
        serialInitialDataTextField.setText("0x00");
        serialSizeTextField.setText("1");
        // Greys out both serial rows while serial numbering is off. serialCheckboxAction
        // separately toggles the three text fields.
        serialCheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                serialNberHbx1.setDisable(!newValue);  // Disable HBox when checkbox is not selected
                serialNberHbx2.setDisable(!newValue);  // Disable HBox when checkbox is not selected
            }
        });
	
		nbrsectorSelected=0;
		isSelected.clear();
		// With no selection model, rows cannot be selected. Sectors are chosen only through the
		// checkbox column.
		internalSectors.setSelectionModel(null);
		selectFile.setEditable(true);
		// Refills the combo from the history. It reselects filePath if that path is still listed,
		// otherwise the newest (last) entry.
		if (!filesList.isEmpty()) { //initialize the file combo list if it is not empty
			for (int i = 0; i < filesList.size(); i++) {
				selectFile.getItems().add(filesList.get(i));
			}
			if (selectFile.getItems().contains(filePath)) {
				selectFile.getSelectionModel().select(filePath);
			} else {
				selectFile.getSelectionModel().select(selectFile.getItems().size() - 1);
			}
			
            // Create a new ObservableList over the file history
            observableFilesList = FXCollections.observableList(filesList);
            
            // Add the listener to the ObservableList
            observableFilesList.addListener(new ListChangeListener<String>() {
                // Fires when the wrapped history changes, for example after addFile's setAll. It
                // rebuilds the combo from scratch and reselects as above. This listener is
                // registered only when the history was non-empty at initialize time.
                @Override
                public void onChanged(ListChangeListener.Change<? extends String> c) {
                    selectFile.getItems().clear();
                    for (String file : observableFilesList) {
                    	selectFile.getItems().add(file);
                    }
                    if (selectFile.getItems().contains(filePath)) {
        				selectFile.getSelectionModel().select(filePath);
        			} else {
        				selectFile.getSelectionModel().select(selectFile.getItems().size() - 1);
        			}
                }
            });
        }
		
		// Only binary files need an explicit address. Editor text ending in "bin", "binary", "BIN"
		// or "BINARY" enables addressField. Anything else, such as "fw.hex", disables it and shows
		// "--". The test is case-sensitive, so "fw.Bin" counts as non-binary.
		selectFile.getEditor().textProperty().addListener((observable, oldValue, newValue)->{
			if (!newValue.endsWith("bin") && !newValue.endsWith("binary") && !newValue.endsWith("BIN") && !newValue.endsWith("BINARY") ) {
				addressField.setDisable(true);
				addressField.setText("--");
			} else {
				addressField.setDisable(false);
			}
			// filePath follows the combo's selected item, not the typed editor text.
			filePath=selectFile.getSelectionModel().getSelectedItem();
		});
		
		// Filters address input. Text containing anything other than hex digits (an 'x' counts as
		// such) is re-set with only hex digits and 'x' kept. For example, "0x08g0" becomes
		// "0x080". Text is then cut to 10 characters, which is exactly the length of "0x08000000".
		addressField.textProperty().addListener((observable, oldValue, newValue) -> {
			    if (!newValue.isEmpty() && !newValue.matches("[0-9a-fA-F]*")) {
			        addressField.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
			    }if (newValue.length() > 10) {
			        addressField.setText(newValue.substring(0, 10));
			    }
			    AddressField = addressField.getText();
			});

		// An empty persisted address falls back to the default start address.
		if (AddressField.isEmpty()) {
		addressField.setText("0x08000000");
		}else {
			addressField.setText(AddressField);
		}
		
		
	// Sectors can be read only from a connected device that is not an MPU. Otherwise the internal
	// table stays empty.
	if (!programmer.isMPU  && programmer.checkDeviceConnection()==1) { 
		fillSectorTable();
	} 
	
	// Puts the persisted checkbox states back. setSelected fires no onAction, so the ints are
	// derived separately just below.
	verifyProgramming.setSelected(verifyCheck);
	skip.setSelected(skipCheck);
	reset.setSelected(resetCheck);
	fullChipErase.setSelected(fullChipEraseCheck);
	obEnable.setSelected(obEnableCheck);
	programmingOptionEnable.setSelected(programmingOptionEnableCheck);
	
	verifyProgrammingcheck=verifyCheck?1:0;
	isfullChipErase=fullChipEraseCheck?1:0;
	obEnablingCheck=obEnableCheck?1:0;
	programmingOptionCheck=programmingOptionEnableCheck?1:0;
	skipErase=skipCheck?1:0;
	resetAfterProgram = resetCheck?true:false;
	  
	// A null command shows "-ob" without the trailing space of the default.
	if (obCommand==null) {
		obField.setText("-ob");
	}else {obField.setText(obCommand);}
	// The command field is editable only while option-byte programming is enabled.
	obField.setDisable(obEnableCheck?false:true);


	makeDragNDrop();
	
		
 		// External erase needs at least one ticked row. External mass erase needs at least one row
 		// in the table.
 		eraseButton2.setDisable(isExternalSelected.isEmpty());
		massEraseButton2.setDisable(externalSectors.getItems().isEmpty());
		
		// Builds the loader start-address combo with its first entry selected, if there is one.
		initStartAddressList(0);
		// The external table is built only when a loader has been selected or imported. Passing
		// false lets setExternalSectors refill the start-address combo too.
		if (!ExternalWindowController.selectedExtLoaders.isEmpty() || !ExternalWindowController.importedExtLoaders.isEmpty()) {
			disableExternalLoadersSelection(false);
			initExternalSectors(false);
		}
		// Rebuilds isSelected from scratch instead of appending. The count therefore equals the
		// row count when ticked and 0 when cleared. refresh re-runs the cell factory so every
		// checkbox shows the new state.
		selectAllInternal.setOnAction(event -> {
		    isSelected.clear();
		    nbrsectorSelected = 0;
		    for (Sector s : internalSectors.getItems()) {
		        s.setSelect(selectAllInternal.isSelected());
		        if (selectAllInternal.isSelected()) {
		            isSelected.add(s);
		            nbrsectorSelected++;
		        }
		    }
		    internalSectors.refresh();
		});

		// Same as the internal select-all, for the external table. It does not change
		// eraseButton2's state.
		selectAllExternal.setOnAction(event -> {
			isExternalSelected.clear();
			nbrExternal_sectorSelected = 0;
			for (Sector s : externalSectors.getItems()) {	
				s.setSelect(selectAllExternal.isSelected());
				if (selectAllExternal.isSelected()) {
		        	isExternalSelected.add(s);
		        	nbrExternal_sectorSelected++;
		        }
			} 
		    externalSectors.refresh(); 
		});
		
		selectCol.setGraphic(selectAllInternal);
		selectCol2.setGraphic(selectAllExternal);
		
		
		// Keeps the serial address in "0x" + hex form. The prefix is forced and non-hex characters
		// are stripped, so typing "12" gives "0x12". Re-setting text from inside the listener
		// fires it again, and it settles once the text stops changing.
		serialAddressTextField.textProperty().addListener((observable, oldValue, newValue) -> {
		    if (!newValue.startsWith("0x")) {
		        serialAddressTextField.setText("0x" + newValue.replaceAll("[^0-9a-fA-F]", ""));
		    } else {
		        String hexPart = newValue.substring(2).replaceAll("[^0-9a-fA-F]", "");
		        serialAddressTextField.setText("0x" + hexPart);
		    }
		    // Caps the address at 10 characters, which is "0x" plus 8 hex digits.
		    if (serialAddressTextField.getText().length() > 10) {
		        serialAddressTextField.setText(serialAddressTextField.getText().substring(0, 10));
		        }
		    // Falls back to the bare prefix when fewer than 3 characters remain, or when the new
		    // text with "0x" removed equals the previous text.
		    if (serialAddressTextField.getText().length() < 3 || newValue.replace("0x","").equals(oldValue)) {
		    	serialAddressTextField.setText("0x");
		    }
		});


		// Applied last, so settings loaded for automatic mode override the static state restored
		// above.
		if(ProgrammingWindowController.autoModeSettings!=null){
			setAutoModeConnection();
		}
	}
	 /**
	  *  Import the automatic mode settings if it exists
	  */
	public void importAutoModeSettings() {
		// Lets a caller apply settings that were loaded after initialize had already run.
		if(ProgrammingWindowController.autoModeSettings!=null){
			setAutoModeConnection();
		}
	}
	
	/**
	 * Fills the start-address combo from the loader info list. Each address is formatted as "0x" +
	 * 8 uppercase hex digits, so 0x90000000 shows as "0x90000000". Empty strings, one fixed
	 * sentinel value and duplicates are skipped, so two loaders at the same address give one
	 * entry.
	 */
	private void initStartAddressList(int iSelectedIdx) {
		 startAddress.getItems().clear();
		 for (int iIdx = 0; iIdx < ExternalWindowController.external_loader_info_List.size(); iIdx++) {
			 String sLoaderStartAddress = "0x".concat(String.format("%08X", ExternalWindowController.external_loader_info_List.get(iIdx).deviceStartAddress));
			 
			 if (!sLoaderStartAddress.isEmpty() && !sLoaderStartAddress.contains("0xF2F2F2F2") 
						&& !startAddress.getItems().contains(sLoaderStartAddress)) {
				 startAddress.getItems().add(sLoaderStartAddress);			 
			 }
		 }
		 
		 // Selects the requested entry only when the index is in range. -1 or an index past the
		 // end leaves no selection.
		 if ((iSelectedIdx != -1) && (iSelectedIdx < startAddress.getItems().size())){
			 startAddress.getSelectionModel().select(iSelectedIdx);
		 }
		 
		 // The combo stays disabled while it has no entries.
		 startAddress.setDisable(startAddress.getItems().isEmpty());
	 }
	 
	 /**
	  * Shows the sectors of the loader picked in the start-address combo. No selection (-1) falls
	  * back to index 0. The loader's device name plus ".stldr" is compared case-insensitively with
	  * the imported list, then with the selected list, at the same index. A match makes that entry
	  * the selected loader before the table is built.
	  */
	 public void initExternalSectors(boolean bValChanged) {
		 int iSelectedIdx = startAddress.getSelectionModel().getSelectedIndex();
		 if (iSelectedIdx == -1) {
			 iSelectedIdx = 0;
		 }
		 
		 // A selected index past the loader list leaves nothing to show, so the table and the
		 // combo are cleared.
		 if (ExternalWindowController.external_loader_info_List.size() > iSelectedIdx) {
			 String extLoaderName = Programmer.byteArrayToString(ExternalWindowController.external_loader_info_List.get(iSelectedIdx).deviceName) + ".stldr";
			 if (!ExternalWindowController.importedExtLoaders.isEmpty() && 
					 (extLoaderName.compareToIgnoreCase(ExternalWindowController.importedExtLoaders.get(iSelectedIdx))) == 0 ) {
				if (ExternalWindowController.importedExtLoaders.get(iSelectedIdx) != null) {
					ExternalWindowController.setSelectedExtLoader(ExternalWindowController.importedExtLoaders.get(iSelectedIdx));
				}
			 } else if (!ExternalWindowController.selectedExtLoaders.isEmpty() && 
					 (extLoaderName.compareToIgnoreCase(ExternalWindowController.selectedExtLoaders.get(iSelectedIdx))) == 0) {
				 if(ExternalWindowController.selectedExtLoaders.get(iSelectedIdx) != null) {
					 ExternalWindowController.setSelectedExtLoader(ExternalWindowController.selectedExtLoaders.get(iSelectedIdx));
				 }
			 }
			 // bValChanged is true when the user changed the start address, and setExternalSectors
			 // then leaves the combo as it is.
			 setExternalSectors(ExternalWindowController.external_loader_info_List.get(iSelectedIdx), bValChanged, iSelectedIdx);
			 // For one specific loader name the table is filled and then immediately cleared, so
			 // no sectors are listed for it.
			 if (extLoaderName.contains("OTP_FUSES_STM32N6xx.stldr")) {
				 clearExternalSectors();
			 }
		 } else {
			 clearExternalSectors();
		 }	 
	 }
	
	/**
	 * Builds the internal sector table from the storage structure the programmer returns, then
	 * installs the checkbox column and the sector-erase handler. A flash-less device gets the
	 * erase tab disabled and nothing else.
	 */
	public void fillSectorTable() {
				
		if (programmer.isFlashLess) {
			tabEraseFlash.setDisable(true);
		} else {
			tabEraseFlash.setDisable(false);
			PointerByReference pref = new PointerByReference(); // pointer to storage structure
			int result=programmer.GetStorageStructure(pref); //get storage structure from cube driver
			
			// A non-zero result returns early, leaving the table and the erase handler as they
			// were.
			if (result != 0) { return; }
			
			Pointer ptr = pref.getValue();
			// read storage structure pointer into our storage Structure
			storageStructure device_storage_structure = new storageStructure(ptr); 
			// read() copies the native memory into the JNA structure's fields. banks and
			// banksNumber are valid only after this call.
			device_storage_structure.read();
			// read deviceBank structures
			deviceBank[] bankArray = (deviceBank[]) device_storage_structure.banks.toArray(device_storage_structure.banksNumber);

			List<Sector> list = new ArrayList<Sector>();
			boolean eeprom=false;
			int eepromIdx=0;
			
			for(int i=0; i < device_storage_structure.banksNumber; i++) { // loop through banks
				
				// EEPROM sector numbering correction
				if(bankArray[i].sectorsNumber == 1) { // eeprom won't use the multi sectors numbers
					// A bank with exactly one sector is labelled EEPROM unless the device id is
					// one of the three listed. eepromIdx counts these banks across the loop, so
					// the first is shown as EEPROM1 and the second as EEPROM2.
					generalInf b;
					if(configController != null) b=configController.b;
					else b=programmer.GetDeviceStructure();
					if(b.deviceId != 1097 && b.deviceId != 1104 && b.deviceId != 1106) {
						eeprom = true;
						eepromIdx++;
					}
				}
				
				// Copies sectorsNumber native sector structures into a Java array.
				bankSector[] sectorArray = (bankSector[])bankArray[i].sectors.toArray(bankArray[i].sectorsNumber); // read sector structures into array

				for(int j = 0; j < bankArray[i].sectorsNumber; j++) { // loop through sectors
					
					String idx = null;
					int newIdx =0;	
					boolean sameSecNbr = false;	
					// Device info comes from the config controller's copy when it exists.
					// Otherwise it is fetched from the programmer for each sector.
					generalInf b;
					if(configController != null) {
						b=configController.b;
					}
					else b=programmer.GetDeviceStructure();

					// An index of 0xFF00 or more is displayed with 0xFF00 subtracted, so 0xFF03
					// shows as "3". The Sector still receives the raw index.
					if (sectorArray[j].index >= 0xFF00) {
						newIdx = sectorArray[j].index - 0xFF00;
						sameSecNbr = true;
					}

					idx = Integer.toString(sectorArray[j].index);
					if(sameSecNbr) {
						idx = Integer.toString(newIdx);
					}
					
					if(eeprom == true && eepromIdx==1) {
						idx = "EEPROM1";
					}
					
					if(eeprom == true && eepromIdx==2) {
						idx = "EEPROM2";
					}
					
					if(b.deviceId==0x483 && b.flashSize==128 ) {
						if (sectorArray[j].index==0)						{
							idx = "0";
						}						
					}

					// The address is always shown as 8 uppercase hex digits, for example
					// 0x08004000.
					String addr= new String("0x").concat(String.format("%08X",sectorArray[j].address));
					String size=null;
					size=Integer.toString(sectorArray[j].size);
					// Exact multiples are shortened: 16384 gives "16K", and 1048576 gives "1M"
					// because the M check runs after the K check. 1536 is not a multiple of 1024
					// and stays "1536".
					if((sectorArray[j].size >= 1024) && ((sectorArray[j].size % 1024) == 0)) {
						size = Integer.toString(sectorArray[j].size/1024).concat("K");
					}
					if((sectorArray[j].size >= 1048576) && ((sectorArray[j].size % 1048576) == 0)) {
						size = Integer.toString(sectorArray[j].size/1048576).concat("M");
					}
					
					// The displayed label and the raw index are stored separately on the Sector.
					Sector sector_J = new Sector(false, idx, sectorArray[j].index, addr, size);
					
					list.add(sector_J);

				}

				// The EEPROM flag is reset for each bank, but eepromIdx keeps counting.
				eeprom = false;
			
			}
			
			ObservableList<Sector> data = FXCollections.observableArrayList(list);
            
			selectCol.setMinWidth(50);
			// Each cell gets a new CheckBox initialised from the Sector's select flag, so a
			// refresh redraws ticks from the model.
			selectCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Sector, CheckBox>, ObservableValue<CheckBox>>() {

				@Override
				public ObservableValue<CheckBox> call(CellDataFeatures<Sector, CheckBox> arg0) {
					Sector user = arg0.getValue();

					
					CheckBox checkBox = new CheckBox();

					checkBox.selectedProperty().setValue(user.getSelect());

					checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

						public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
							user.setSelect(new_val); 
							// The contains checks keep isSelected free of duplicates and keep the
							// counter equal to its size, even if a listener fires twice for the
							// same row.
							if (new_val== true && !isSelected.contains(user)) {
								isSelected.add(user);
								nbrsectorSelected++;
							}
							if (new_val==false && isSelected.contains(user)) {
								isSelected.remove(user);
								nbrsectorSelected--;
							}
							
							// Writes the tick back into the list's element and sets the same list
							// on the table again.
							data.get(data.indexOf(user)).setSelect(new_val);
							internalSectors.setItems(data);
							
              
						}
					});
					return new SimpleObjectProperty<CheckBox>(checkBox);
				}

			});
			
			// Items are replaced only while nothing is ticked, so an existing selection survives a
			// refill.
			if (isSelected.isEmpty()) {
				internalSectors.setItems(data);
			}
			
			// Each call replaces this handler. The device must be connected, otherwise a popup is
			// shown and no thread starts.
			eraseButton.setOnAction(e ->{
				int isConnected=programmer.checkDeviceConnection();
				if(isConnected!=1) {
					Utility.messagePopup(AlertType.ERROR,
							"Device is disconnected, please connect to device before performing erase operation",
							"Error",null, true);
					return;
				}

				// Each ticked Sector's getIdx() is parsed with Integer.valueOf into the index
				// array passed to SectorErase.
				sectors = new int[isSelected.size()];
		         
		         for(int i = 0; i < isSelected.size(); i ++ ){
		        	 sectors[i] = Integer.valueOf (isSelected.get(i).getIdx());
				}
		         
		         mainController.setProgress(-1);
		         
		         Thread sector2Thread = new Thread() {
					public void run() {
						
						setDisableFunctionalComponents(true);
						// The empty name makes SectorErase work on internal memory. The external
						// handler passes a loader path here instead.
						int eResult = programmer.SectorErase(sectors, nbrsectorSelected, "");
						// The result is posted to the FX thread: 1 for a zero result, 2 for any
						// other.
						Platform.runLater(new Runnable() {
							public void run() {
								if (eResult == 0) {
									mainController.setProgress(1);
							    } else {
							    	mainController.setProgress(2);
							    }
							}
						});
						
						setDisableFunctionalComponents(false);
					}
				};     
         
				sector2Thread.setName("Sector erase 2");
		        sector2Thread.start();

			});
		}	
	}
	
    void setMainController(MainWindowController controller){
        mainController = controller;
    }
    
    @FXML
    private void serialCheckboxAction(ActionEvent event) {
        boolean targetState = !serialCheckbox.isSelected();
        serialInitialDataTextField.setDisable(targetState);
        serialSizeTextField.setDisable(targetState);
        serialAddressTextField.setDisable(targetState);
    }
    
    
    /**
     * Adds a path to the history and the combo together, keeping both in the same order. A path
     * already listed is not added again, but it is still selected.
     */
    private void addToFileCombo(String filePath) {
    	if (!selectFile.getItems().contains(filePath)) {
    		// New paths are appended while the combo has 10 or fewer items, so it can reach 11.
    		// After that, each new path first drops the oldest entry (index 0) from both, which
    		// keeps the size at 11.
    		if (selectFile.getItems().size() <= 10) {
        		filesList.add(filePath);// keep track of file history using an arrayList + add to combo 
	    		selectFile.getItems().add(filePath);
        	} else {
        		filesList.remove(0);
        		selectFile.getItems().remove(0);// remove the oldest element in the combo list = arraylist
	    		filesList.add(filePath);
        		selectFile.getItems().add(filePath);
	    	}
        }
    	selectFile.getSelectionModel().select(filePath);
    }
    
	/**
	 * Opens a file dialog for the supported firmware extensions and starts in the last directory
	 * used, if that directory still exists.
	 */
	@FXML
	private void browseFilePATH(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open File to program"));
		fileChooser.getExtensionFilters()
				.add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Firmware files"), "*.bin","*.binary","*.BINARY","*.hex", "*.HEX","*.srec", "*.SREC", "*.s19", "*.S19"
						, "*.elf", "*.ELF","*.out", "*.OUT" 
						,"*.axf", "*.AXF"  ,"*.tsv", "*.TSV" ,"*.BIN"));
		if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}
		File file = fileChooser.showOpenDialog(browseFile.getScene().getWindow());

		if (file != null) {
			addToFileCombo(file.getAbsolutePath());
			// Remembers the directory for the next dialog, which also serves other windows through
			// MainWindowController.
			MainWindowController.lastOpenFileDir = file.getParentFile();
			filePath=file.getAbsolutePath();
		}
	}

	/**
	 * Long.decode accepts "0x"/"0X"/"#" hex, a leading 0 as octal, and decimal. "0x08000000" gives
	 * 134217728, and "010" gives 8. A rejected value keeps the previous address.
	 */
	@FXML
	private void enterAddress(ActionEvent event) {
		try {
			address=Long.decode(addressField.getText());
		} catch (NumberFormatException e) {
			Utility.messagePopup(AlertType.ERROR, "Invalid address", "Error",null, true);

		}
	}

	/**
	 * Validates the path and the address on the FX thread, then downloads on a worker thread. The
	 * optional flash checksum and reset follow the download in that thread.
	 */
	@FXML
	private void  programFile(ActionEvent event) {
		
		 Programmer programmer =Programmer.getInstance();
		 
		 mainController.setProgress(0);
		
		 selectFile.getStyle();
		 // A null selection becomes "", so the empty-path check below also covers the case where
		 // nothing is selected.
		 filePath=java.util.Objects.toString(selectFile.getSelectionModel().getSelectedItem(), "");
		if(filePath.isEmpty()||selectFile.getSelectionModel().isEmpty())  { 
			Utility.messagePopup(AlertType.ERROR, "Empty file path, please select the file to be loaded", "Error", null, true);
		}else 
			{if(addressField.getText().isEmpty() && ((filePath.toUpperCase().endsWith(".BIN"))|| (filePath.toUpperCase().endsWith(".BINARY")))
					) {
				// A binary file with an empty address field reaches here. Long.decode("") throws,
				// so the "Address field is empty" popup is shown and nothing runs.
				try {
					address=Long.decode(addressField.getText());
				}catch(NumberFormatException e) {
					Utility.messagePopup(AlertType.ERROR, "Address field is empty", "Error",null, true);
					return;
				}
			} 
			if (!addressField.getText().isEmpty()){try {address=Long.decode(addressField.getText());} catch (NumberFormatException e) {
				Utility.messagePopup(AlertType.ERROR, "Invalid address", "Error",null, true);
				return;
			}
			}

			// For non-binary files the field is disabled and a fixed constant is passed instead of
			// a user address.
			if (addressField.isDisabled()) { address=-1160773631; } 
			
			mainController .setProgress(-1);
			 
			Thread one= new Thread() {
	         public void run()
	         {
	        	 
	        	 setDisableFunctionalComponents(true); 
	        	 mainController.disableCancel(false);
	        	 // While a binary file is being written, the address field is locked so it cannot
	        	 // change mid-download.
	        	 if ((filePath.toUpperCase().endsWith(".BIN")) || (filePath.toUpperCase().endsWith(".BINARY"))) {
	        		 addressField.setDisable(true);
					}
			    int writeStatus = 0;
					// For an MPU the address and verify arguments are passed as 0, so only the
					// file and the skip-erase flag apply.
					if (programmer.isMPU) {
						writeStatus=programmer.DownloadFile(new WString(filePath),0, skipErase,0,new WString(""));
					}
					else {
						writeStatus=programmer.DownloadFile(new WString(filePath),(int)address, skipErase,verifyProgrammingcheck,new WString(""));
					}
					
				// Only a failure sets progress from here. Success is not reported in this method.
				if (writeStatus != 0) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainController.setProgress(2);
						}

					});
				}

				// When ticked and the device is still connected, a checksum is read from 0x8000000
				// over flashSize × 1024 bytes. For example, a flashSize of 128 gives 131072.
				if(checksumProgramming.selectedProperty().getValue()) {
					int isConnected=programmer.checkDeviceConnection();
					if(isConnected==1 ) {
						generalInf b =programmer.GetDeviceStructure();
						programmer.getFlashChecksum(0x8000000,b.flashSize*1024);
					}
				}

				// Reset-after-program executes from the same address used for the download.
				if(resetAfterProgram) {
					
					programmer.Execute((int)address);
				}
				
				if ((filePath.toUpperCase().endsWith(".BIN")) || (filePath.toUpperCase().endsWith(".BINARY"))) {
	        		 addressField.setDisable(false);
				}
					setDisableFunctionalComponents(false);	
					mainController .disableCancel(true);
					scrollP.setVvalue(0);
	         }
	      };

	      
	      // The analytics event depends on whether the path ends in .tsv or .TSV. It is sent
	      // before the thread starts.
	      if(filePath.endsWith(".tsv") || filePath.endsWith(".TSV")) {
	    	  AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_TSVProg", "true", false);
	    	  }else {AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_BinaryProg","true", false);}
	      
	      one.setName("Program file");
	      one.start();
		}
		
	}
	
	/**
	 * The field text is copied into obCommand only while option bytes are enabled.
	 */
	@FXML
	private void getOBcommands() {
		if(obEnablingCheck==1) {
			obCommand=obField.getText();
		}
	}
	
	/**
	 * Checks the target and the input, builds the serial-number buffer if serial numbering is on,
	 * then either starts the automatic loop or cancels the running one depending on isAutoMode.
	 */
	@FXML
	private void autoMode(ActionEvent event) {	
		
		if (configController.isJlinkTarget()) {
			Utility.messagePopup(AlertType.ERROR,
					"Automatic mode feature is not yet supported for J-Link interface! ",
					"Error",null, true);
			return;
		}
		// For the listed port and interface indices, the device must already be connected before
		// automatic mode can start.
		if((configController.stlinkPort.getSelectionModel().getSelectedIndex() == 2 ||
		   configController.stlinkPort.getSelectionModel().getSelectedIndex() == 3 ||
		   configController.stlinkPort.getSelectionModel().getSelectedIndex() == 4 ||
		   configController.targetInterface.getSelectionModel().getSelectedIndex() == 2 ||
		   configController.targetInterface.getSelectionModel().getSelectedIndex() == 3) && !configController.isConnected
		   ) {
			Utility.messagePopup(AlertType.ERROR, "Please connect to device and retry !", "Error",null, true);
			return;
		}
		
		// With download enabled, a file is required and a non-empty address must decode. With
		// download disabled, the file path is cleared and no address is needed.
		if(programmingOptionCheck==1) {
			
			filePath = java.util.Objects.toString(selectFile.getSelectionModel().getSelectedItem(), "");

		        if (filePath.isEmpty()) {
					Utility.messagePopup(AlertType.ERROR, "Empty file path, please select the file to be loaded",
							"Error", null, true);
					return;
				}
		           if (!addressField.getText().isEmpty()){
		        	   try {
		            address = Long.decode(addressField.getText());
		        	   }catch (NumberFormatException e) {
						Utility.messagePopup(AlertType.ERROR, "Invalid address", "Error", null, true);
						return;
					}
		            }
			
		}else filePath="";
		
		
    	// The checks run in order and stop at the first failure. The size check comes after the
    	// initial-data check, so serialInitialData is already set when the size is checked.
    	if(serialCheckbox.isSelected()) {
    		
	    	//Serial numbering checks
			if(!this.serialEmptyAndInvalidChecks("Address", serialAddressTextField, setSerialAddress)) return;
			if(!this.serialEmptyAndInvalidChecks("Size", serialSizeTextField, setSerialSize)) return;
			if(!serialEmptyAndInvalidChecksInitialData()) return;
			if(!serialSizeAndPaddingConformity()) return;
			
			// Convert serialInitialData string to pointer, last hex byte first
	        int numBytes = serialInitialData.length() / 2;
	        // The zeroed 66-byte buffer matches the 132-hex-character limit, and unused bytes stay
	        // zero. Pairs are written from the end of the string, so "A1B2C3" puts C3, B2 and A1
	        // at offsets 0, 1 and 2.
	        serialInitialDataPointer = new Memory(66);
	        serialInitialDataPointer.clear(66);

	        for (int i = 0, j = numBytes-1; i < numBytes; i++, j--) {
	            int index = j * 2;
	            int value = Integer.parseInt(serialInitialData.substring(index, index + 2), 16);
	            serialInitialDataPointer.setByte(i, (byte) value);
	        }
    	
	        AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", "[false, true, false, false, false, false, false, false]", false);
    	}
		
		// The button turns into a stop button. Config controls and the live-update toggle are
		// locked for the duration of the run.
		if (isAutoMode) {
			startAutomaticMode.setText(LanguageUtility.getTranslatedMessage("Stop automatic mode"));
			startAutomaticMode.setStyle("-fx-background-color: #AE0158;");
			if(this.configController != null) {
				this.configController.disableAllConfigComponents(true);
			}
			if(mainController.live.isSelected())	{
				mainController.live.setSelected(false);
				mainController.liveUpdate(new ActionEvent());
			}
			mainController.live.setDisable(true);
			isAutoMode = false;
			automaticMode();
		} else {
			mainController.live.setDisable(false);
			mainController.cancelProgress();
		}
		
	}
	
	// Verify serial numbering size and initial data conformity
	private boolean serialSizeAndPaddingConformity() {
		String serialAddressString = serialAddressTextField.getText().substring(2);
		if(serialAddressString.isEmpty()) return false;

		if(serialSize == 0) {
		    Utility.messagePopup(AlertType.ERROR, "Serial Numbering: Invalid Size", "Error",null, true);
		    return false;
		} else if(serialSize > 66) {
		    Utility.messagePopup(AlertType.ERROR, "Serial Numbering: Serial Data maximum size is 66 bytes! ", "Error",null, true);
		    return false;
		}
		return true;
	}

	// Verify that serial numbering initial data isn't empty or invalid
	private boolean serialEmptyAndInvalidChecksInitialData() {
		if(!serialInitialDataTextField.getText().isEmpty()) {
			try {
				if(serialInitialDataTextField.getText().startsWith("0x")) {
					serialInitialData = serialInitialDataTextField.getText().substring(2);
				} else serialInitialData = serialInitialDataTextField.getText();
				
				if(serialInitialData.isEmpty()) {
					return false;
				} else {

					if (serialInitialData.length() > 132) {
						Utility.messagePopup(AlertType.ERROR, "Serial Numbering: Initial data exceeding 132 hex characters (66 bytes).", "Error",null, true);
						return false;
					}
					if (serialInitialData.length() % 2 != 0) {
						Utility.messagePopup(AlertType.ERROR, "Serial Numbering: Initial data length must be even (each byte is represented by two hex characters.", "Error",null, true);
						return false;
					}
					if (!serialInitialData.matches("[0-9a-fA-F]*")) {
						throw new NumberFormatException();
					}
					if(serialInitialData.length() > serialSize*2) {
					    Utility.messagePopup(AlertType.ERROR, "Serial Numbering: Serial Data longer than size!", "Error",null, true);
						return false;
					}
					
					// For big-endian, the data is rebuilt from the raw field text (prefix
					// included) by Utility.convertDataToBigEndian, replacing the stripped value
					// checked above.
					if(serialDataTypeCbx.getSelectionModel().getSelectedIndex() == 1) {
						serialInitialData = Utility.convertDataToBigEndian(serialInitialDataTextField.getText());
					}
					
					return true;
				}

			} catch (NumberFormatException e) {
				Utility.messagePopup(AlertType.ERROR, "Serial Numbering: Invalid Initial data.", "Error",null, true);
				return false;
			}
		} else {
			Utility.messagePopup(AlertType.ERROR, "Serial Numbering: Empty Initial data field", "Error",null, true);
			return false;
		}
	}
	
	// Generic method to verify that serial numbering fields aren't empty
	private boolean serialEmptyAndInvalidChecks(String fieldName, TextField textField, Function<Integer, Void> setterFunction) {
	    if (!textField.getText().isEmpty()) {
	        try {
	            setterFunction.apply(Integer.decode(textField.getText()));
	            return true;
	        } catch (NumberFormatException e) {
	            return false;
	        }
	    } else {
	        Utility.messagePopup(AlertType.ERROR, "Serial Numbering: Empty " + fieldName + " field", "Error", null, true);
	        return false;
	    }
	}


	
	/**
	 * Validates the option-byte command, makes sure a target interface exists, then runs the
	 * programmer's automatic mode on a worker thread. Most panel and main-window controls stay
	 * locked until the call returns.
	 */
	@FXML
	private void automaticMode() {
		Programmer programmer =Programmer.getInstance();
		 mainController.setProgress(0);
		
		if (obEnablingCheck == 1) {
			obCommand = "-ob ";
			obCommand=obField.getText();

			// Accepts "-ob" or "--optionbytes" followed by one or more options, each preceded by
			// whitespace. Each option is name=value, or nwrp/pcrop[a b]=value, where the value is
			// 0x plus 1–8 hex digits or 1–10 decimal digits. "-ob RDP=0xAA nwrp[0 5]=1" matches,
			// and "-ob RDP" does not.
			Pattern OB_Program = Pattern.compile(
			    "(-ob|--optionbytes)"																										// -ob, --optionbytes name
			  + "(((\\s+)"																													// whitespace
			  +	"(([a-zA-Z0-9_]+)"																											// option name
			  +	"|"  																														//  or
			  +	"((nwrp|pcrop)\\[(\\s*)([0-9]{1,4})(\\s+)([0-9]{1,4})(\\s*)\\]))=(0x([0-9a-fA-F]{1,8})|([0-9]{1,10}))"						// = name 0x00000000 (value can be hex or dec)
			  + "(\\s*))"																													// whitespace
			  + "+)"																														// One or several options possible
			  + "$"
			);

			// String.matches needs the whole text to match. On failure, progress is cancelled and
			// reset to 0% and then 2, and no thread starts.
			if (!obCommand.matches(String.valueOf(OB_Program))) {
				Utility.messagePopup(AlertType.ERROR,
						"Wrong command: Unknown command or command missed some parameters, please refer to the help to see the supported commands.",
						"Error",null, true);
				mainController.cancelProgress();
				mainController.percent.setText("0%");
				mainController.setProgress(2);
				return;
			}
		}  else obCommand="";
		// Without a live connection, the interface is created without connecting so the automatic
		// loop can handle the connection itself.
		if(!configController.isConnected) {
			configController.createTargetInterfaceNoConnection();
		}
		Thread automatic = new Thread() {
			public void run() {
				
				setDisableFunctionalComponents(true);
				// setDisableFunctionalComponents also disables the automatic-mode button, so it is
				// re-enabled straight away to keep the stop action available.
				startAutomaticMode.setDisable(false);
				startProgram.setDisable(true);
				internalSectors.setDisable(true);
				externalSectors.setDisable(true);
				mainController.disableCancel(false);
				mainController.el.setDisable(true);
				mainController.ob.setDisable(true);
				mainController.memEdit.setDisable(true);
				filePathText.setDisable(true);
		        startAddressText.setDisable(true);
				mainController.faultAnalyzer.setDisable(true);
				mainController.core.setDisable(true);
				mainController.swv.setDisable(true);

				// The serial variant also receives the address, the size and the native buffer
				// built in autoMode. For an MPU the address, verify, option-byte and run arguments
				// are zero or empty.
				if(serialCheckbox.isSelected()) {
					if (programmer.isMPU) {
						programmer.serialNumberingAutomaticMode(new WString(filePath),0, skipErase,0, isfullChipErase,  new String(""), 0, 1, serialAddress, serialSize,  serialInitialDataPointer);
				    } else {
						programmer.serialNumberingAutomaticMode(new WString(filePath), (int) address, skipErase, verifyProgrammingcheck, isfullChipErase, obCommand, runProgram, 1, serialAddress, serialSize, serialInitialDataPointer);
					}
				} else if (programmer.isMPU) {
					programmer.automaticMode(new WString(filePath),0, skipErase,0, isfullChipErase,  new String(""), 0);
				} else {
					programmer.automaticMode(new WString(filePath), (int) address, skipErase, verifyProgrammingcheck, isfullChipErase, obCommand, runProgram);
					}
				// Runs after the automatic call returns. The lock order is reversed, except that
				// obField's state then follows the option-byte flag.
				setDisableFunctionalComponents(false);
				startProgram.setDisable(false);
				internalSectors.setDisable(false);
				externalSectors.setDisable(false);
				
				mainController.el.setDisable(false);
				mainController.ob.setDisable(false);
				mainController.memEdit.setDisable(false);
				mainController.disableCancel(true);
				
				filePathText.setDisable(false);
		        startAddressText.setDisable(false);
				mainController.faultAnalyzer.setDisable(false);
				mainController.core.setDisable(false);
				mainController.swv.setDisable(false);
				if(obEnablingCheck==1) {
					obField.setDisable(false);
				}else 				obField.setDisable(true);
			}
			
		};

		automatic.setName("Automatic Mode");
		automatic.start();	
	}

	/**
	 * Only acts while serial numbering is on. Otherwise the fields keep the disabled state the
	 * checkbox gave them.
	 */
	void setDisableSerialNumberingComponents(boolean val) {
		if(serialCheckbox.isSelected()) {
			serialAddressTextField.setDisable(val);
			serialInitialDataTextField.setDisable(val);
			serialSizeTextField.setDisable(val);
		}
	}
	/**
	 * Locks or unlocks every control that can start a device operation, and pauses the connection
	 * monitor while locked so it does not run during the operation.
	 */
	void setDisableFunctionalComponents(boolean val) {
		
		setDisableSerialNumberingComponents(val);
		startProgram.setDisable(val);
		startAutomaticMode.setDisable(val);
		eraseButton.setDisable(val);
		eraseButton2.setDisable(val);
		massEraseButton.setDisable(val);
		massEraseButton2.setDisable(val);
		mainController.massErase.setDisable(val);
		browseFile.setDisable(val);
		selectFile.setDisable(val);
		skip.setDisable(val);
		reset.setDisable(val);

		// For a .bin or .binary path the address field is enabled here whatever val is.
		if ((filePath.toUpperCase().endsWith(".BIN")) || (filePath.toUpperCase().endsWith(".BINARY"))) {
    		 addressField.setDisable(false);
		}
		
		verifyProgramming.setDisable(val);
		checksumProgramming.setDisable(val);
		fullChipErase.setDisable(val);
		obEnable.setDisable(val);
		obField.setDisable(val);
		programmingOptionEnable.setDisable(val);

		if (!val) {
			configController.startConnectionMonitor();
		} else {
			configController.stopConnectionMonitor();
		}
		configController.disableConnection(val);

		// Option-byte apply and reset are touched only when that panel exists and the device is
		// not an MPU.
		if (mainController.optionBytes != null && !programmer.isMPU) {
			mainController.optionBytes.apply.setDisable(val);
			mainController.optionBytes.reset.setDisable(val);
		}
		
		editionWindow.tabs.setDisable(val);

	}

	

	/**
	 * Toggles rather than reading the checkbox. This assumes the int already matches the box,
	 * which initialize and setAutoModeConnection set up.
	 */
	@FXML
	private void verifyProgramming(ActionEvent event) {
		if (verifyProgrammingcheck==0) {
		verifyProgrammingcheck=1;
		verifyCheck=true;
		}else if (verifyProgrammingcheck==1){
		verifyProgrammingcheck=0;
		verifyCheck=false;
	}
	}

	@FXML
	private void fullChipErase(ActionEvent event) {
		if (isfullChipErase==0) {
			isfullChipErase=1;
			fullChipEraseCheck=true;
			AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_MassErase", "true", false);
			}else if (isfullChipErase==1){
			isfullChipErase=0;
			fullChipEraseCheck=false;
			}
	}
	/**
	 * Re-enabling download restores the skip, verify and run ints from their saved flags.
	 * Disabling it clears filePath and runProgram.
	 */
	@FXML
	private void programmingOption(ActionEvent event) {
		if (programmingOptionCheck==0) {
			programmingOptionCheck=1;
			programmingOptionEnableCheck=true;
			if (skipCheck) {skipErase=1;}
			if (verifyCheck) {verifyProgrammingcheck=1;}
			if (resetAfterProgram) {runProgram=1;}
			}else if (programmingOptionCheck==1){
			programmingOptionCheck=0;
			programmingOptionEnableCheck=false;
			filePath="";
			runProgram=0;
			}
		}
	
	@FXML
	private void obEnableCmd(ActionEvent event) {
		if (obEnablingCheck==0) {
			obEnablingCheck=1;
			obEnableCheck=true;
			obField.setDisable(false);
			}else if (obEnablingCheck==1){
			obEnablingCheck=0;
			obEnableCheck=false;
			obField.setDisable(true);
			}
	}
	
	/**
	 * runProgram follows reset-after-programming, so automatic mode runs the program only when
	 * this is ticked.
	 */
	@FXML
	private void resetAfterProgramming(ActionEvent event) {
		if (!resetAfterProgram) {
			resetAfterProgram = true;
			resetCheck=true;
			runProgram=1;
			}else if (resetAfterProgram){
			resetAfterProgram = false;
			resetCheck=false;
			runProgram=0;
			}
		}
	
	@FXML
	private void skipFlash(ActionEvent event) {
		if (skipErase==0) {
			skipErase=1;	
			skipCheck=true;
			}else if (skipErase==1){
			skipErase=0;
			skipCheck=false;
			}
		}
	
	/**
	 * false asks the main controller to mass-erase internal memory. The external handler below
	 * passes true.
	 */
	@FXML 
	private void massErase(ActionEvent event) {		
		mainController.massErase(false);
	}
	 
	@FXML 
	private void externalMassErase(ActionEvent event) {
		mainController.massErase(true);
	}

	public void setConfigController(ConfigController controller) {
		configController = controller;
	}
	
	public void setEditionWindow (EditionWindow controller) {
		editionWindow = controller;
	}
	
	/**
	 * Used by other windows to lock or unlock the external erase buttons.
	 */
	public void disableExternalLoadersSelection(boolean isDisable) {
		eraseButton2.setDisable(isDisable);
		massEraseButton2.setDisable(isDisable);
	}

	/**
	 * Builds one row per external sector. A type with sectorNum sectors of sectorSize contributes
	 * that many consecutive rows. Indices run on across types, and addresses accumulate from the
	 * loader's start address.
	 */
	private void  setExternalSectors(externalLoader external_loader_info, boolean bValChanged, int iSelectedIdx) {
		 if (!bValChanged) {
			 initStartAddressList(iSelectedIdx);
		 }

		IProgrammer.deviceSector[] device_sectors = (IProgrammer.deviceSector[])external_loader_info.sectors.toArray(external_loader_info.sectorsTypeNbr);

		List<Sector> list = new ArrayList<Sector>(); 
		nbrExternal_sectorSelected = 0;
		isExternalSelected.clear();
		int index = 0;
		// Example: start 0x90000000, two 4096-byte sectors, then one 65536-byte sector. This gives
		// rows 0 at 0x90000000 "4K", 1 at 0x90001000 "4K", and 2 at 0x90002000 "64K".
		int address = ExternalWindowController.external_loader_info_List.get(iSelectedIdx).deviceStartAddress;
		for (int i = 0; i < external_loader_info.sectorsTypeNbr; i++) {
			// At most MAX_SECTOR_NBR rows are built per sector type, and a log line reports when
			// the rest are left out.
			int sectorNbr = Math.min(device_sectors[i].sectorNum, MAX_SECTOR_NBR);
			if (sectorNbr < device_sectors[i].sectorNum) {
				mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, 
						"External loader sector number is too big, displaying only the first " + MAX_SECTOR_NBR + " sectors");
			}
			for (int j = 0; j < sectorNbr; j++) {
				
				String idx = null;
				idx = Integer.toString(index);
				// %X formats an int as unsigned hex without padding, so addresses above 0x7FFFFFFF
				// still print correctly, for example 90000000.
				String addr = "0x".concat(String.format("%X", address));
				String size = null;
				
				size = Integer.toString(device_sectors[i].sectorSize);
				if((device_sectors[i].sectorSize >= 1024) && ((device_sectors[i].sectorSize % 1024) == 0)) {
					size = Integer.toString(device_sectors[i].sectorSize/1024).concat("K");
				}
				if((device_sectors[i].sectorSize >= 1048576) && ((device_sectors[i].sectorSize % 1048576) == 0)) {
					size = Integer.toString(device_sectors[i].sectorSize/1048576).concat("M");
				}
				
				Sector sector_J = new Sector(false, idx, index, addr, size);
				index++;
				address = address + device_sectors[i].sectorSize;
				list.add(sector_J);
			}
		}

		ObservableList<Sector> data = FXCollections.observableArrayList(list);
		selectCol2.setStyle("-fx-alignment: CENTER;");
		selectCol2.setMinWidth(50);
		// Unlike the internal column, this listener has no contains guard. The erase button is
		// enabled whenever at least one row is ticked.
		selectCol2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Sector, CheckBox>, ObservableValue<CheckBox>>() {
			@Override
			public ObservableValue<CheckBox> call(CellDataFeatures<Sector, CheckBox> arg0) {
				Sector user = arg0.getValue();
				CheckBox checkBox = new CheckBox();
				checkBox.selectedProperty().setValue(user.getSelect());			
				checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
				    
					public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
						user.setSelect(new_val);
						if (new_val) {
				        	isExternalSelected.add(user);
				        	nbrExternal_sectorSelected++;
				        }
						if (!new_val) {
				        	isExternalSelected.remove(user);
				        	nbrExternal_sectorSelected--;
				        }
						eraseButton2.setDisable(isExternalSelected.isEmpty());
					}
				}); 
				return new SimpleObjectProperty<CheckBox>(checkBox);
			}
		});
		
		indexCol2.setStyle("-fx-alignment: CENTER;");
		indexCol2.setMinWidth(50);
		addressCol2.setStyle("-fx-alignment: CENTER;");
		addressCol2.setMinWidth(50);
		sizeCol2.setStyle("-fx-alignment: CENTER;");
		sizeCol2.setMinWidth(50);
		externalSectors.setItems(data);
		
		massEraseButton2.setDisable(externalSectors.getItems().isEmpty());
		
		// The handler captures iSelectedIdx from this build, so it erases through the loader that
		// was selected when the table was filled.
		eraseButton2.setOnAction(e -> {
			
			int isConnected = programmer.checkDeviceConnection();
			if (isConnected != 1) {
				Utility.messagePopup(AlertType.ERROR,
						"Device is disconnected, please connect to device before performing erase operation", "Error",
						null, true);
				return;
			}

			external_sectors = new int[isExternalSelected.size()];
			for (int i = 0; i < isExternalSelected.size(); i++) {
				external_sectors[i] = Integer.valueOf(isExternalSelected.get(i).getIdx());
			}
			// Get external file path
			for (int iIdx = 0; iIdx < ExternalWindowController.external_loader_info_List.size(); iIdx++) {
				// The loader's file path is taken from the entry at the captured index and passed
				// as the erase target.
				if (iSelectedIdx == iIdx) {
					external_flash_name = Programmer
							.byteArrayToString(ExternalWindowController.external_loader_info_List.get(iIdx).filePath);
				}
			}
			
			mainController.setProgress(-1);

			Thread sectorThread = new Thread() {
				public void run() {
					setDisableFunctionalComponents(true);
					int eResult = programmer.SectorErase(external_sectors, nbrExternal_sectorSelected,
							external_flash_name);

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (eResult == 0) {
								mainController.setProgress(1);
							} else {
								mainController.setProgress(2);
							}
						}

					});

					setDisableFunctionalComponents(false);
				}
			};

			sectorThread.setName("Sector erase");
			sectorThread.start();

		});
	}

	
	/**
	 * Empties the external table and the start-address combo, and disables every external erase
	 * control.
	 */
	private void clearExternalSectors() {
		externalSectors.getItems().clear();
		startAddress.getItems().clear();
		startAddress.setDisable(true);
		eraseButton2.setDisable(true);
		massEraseButton2.setDisable(true);
		System.gc();
	}
	
	/**
	 * Lets files be dropped onto the panel. Each dropped file goes through addToFileCombo, so the
	 * history cap and the duplicate check apply, and the last dropped file ends up selected.
	 */
	private void makeDragNDrop() {
		ProgrammingPanel.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                // accept it only if it carries files
                if (event.getDragboard().hasFiles()) {
                    // The drop is accepted only when the dragboard carries files. Other content
                    // gets no transfer mode and is refused.
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
        });
		
		ProgrammingPanel.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                	for(int i=0; i < db.getFiles().size(); i++){
                		addToFileCombo(db.getFiles().get(i).getPath());
                		System.out.println(db.getFiles().get(i).getPath());
                	}
                    success = true;
                }
                event.setDropCompleted(success);
            }
        });
	}
	
	
	/**
	 * Lets the main window lock all mass-erase entry points, including the full-chip-erase option,
	 * together.
	 */
	public void setMassEraseButtonsDisable(boolean state) {
		massEraseButton.setDisable(state);
		massEraseButton2.setDisable(state);
		fullChipErase.setDisable(state);
	}
	
	/**
	 * bValChanged is true, so the combo keeps the user's new choice instead of being rebuilt and
	 * reselected.
	 */
	@FXML
	private void changeStartAddress() {
		externalSectors.getItems().clear();
		System.gc();
		initExternalSectors(true);
	}
	
	/**
	 * setAll replaces the contents of filesList through its wrapper. If initialize registered the
	 * history listener, that listener then refills the combo once.
	 */
	public static void addFile(List<String> externalLoaderFiles) {

	    observableFilesList.setAll(externalLoaderFiles);
	}
	 
	// Set the connection settings using the automatic mode file.
	public void setAutoModeConnection() {

		// Every key read here must be present, because a missing key makes get return null and the
		// equals call throw. Only the exact text "true" ticks a box.
		skip.setSelected(autoModeSettings.get("skipFlashErase").equals("true"));

		addressField.setText(autoModeSettings.get("downloadAddress"));

		verifyProgramming.setSelected(autoModeSettings.get("verifyProgramming").equals("true"));
		checksumProgramming.setSelected(autoModeSettings.get("checksumProgramming").equals("true"));
		reset.setSelected(autoModeSettings.get("runAfterProg").equals("true"));
		fullChipErase.setSelected(autoModeSettings.get("fullChipErase").equals("true"));

		programmingOptionEnable.setSelected(autoModeSettings.get("downloadFile").equals("true"));
		obEnable.setSelected(autoModeSettings.get("obEnable").equals("true"));

		// The serial fields are filled and enabled only when serial numbering is on in the
		// settings.
		serialCheckbox.setSelected(autoModeSettings.get("serialNumber").equals("true"));
		if (autoModeSettings.get("serialNumber").equals("true")) {

			serialSizeTextField.setText(autoModeSettings.get("size"));
			serialSizeTextField.setDisable(false);
			serialAddressTextField.setText(autoModeSettings.get("serialNbrAddress"));
			serialAddressTextField.setDisable(false);
			serialInitialDataTextField.setText(autoModeSettings.get("initData"));
			serialInitialDataTextField.setDisable(false);

		}

		// setSelected fires no onAction: take the flags from the boxes as initialize does
		verifyCheck = verifyProgramming.isSelected(); skipCheck = skip.isSelected(); resetCheck = reset.isSelected();
		fullChipEraseCheck = fullChipErase.isSelected(); obEnableCheck = obEnable.isSelected(); programmingOptionEnableCheck = programmingOptionEnable.isSelected();
		// runProgram is derived from the reset box here, matching what resetAfterProgramming would
		// set.
		verifyProgrammingcheck = verifyCheck ? 1 : 0; skipErase = skipCheck ? 1 : 0; resetAfterProgram = resetCheck; runProgram = resetCheck ? 1 : 0;
		isfullChipErase = fullChipEraseCheck ? 1 : 0; obEnablingCheck = obEnableCheck ? 1 : 0; programmingOptionCheck = programmingOptionEnableCheck ? 1 : 0;
		// The command field's editable state follows the restored option-byte flag.
		obField.setDisable(!obEnableCheck);

		// Empty the settings once they have been applied
		autoModeSettings.clear();

	}


}
