/*
 * Drives the secure-firmware-install screen. The browse handlers fill combo boxes with license and
 * module file paths. SFIParsedInfo asks the shared Programmer to parse the selected SFI file and
 * lists its segments in a table with no header and no selection. programSfi checks the chosen
 * inputs, then runs the programming call on a background thread, and getCertificate writes a chip
 * certificate to a file the user picks. setConfigController and setMainWindowController must be
 * called before any handler runs, because connection state, probe port, device id and progress
 * display all come through those two references.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.app.Main;
import com.st.controllers.SecurityWindow.RDPRegWithPwdController;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class SecurityWindowController implements Initializable{

	@FXML
    private RadioButton sfiWithLicense;
	
	@FXML
    private RadioButton sfiWithHsm;
	
	@FXML
    private Button browseSfiLicenseFile;
	
	@FXML
    private Button browseMcsvFile;
	
	@FXML
	private ComboBox<String> sfiLicenseFile;
	
	/**
	 * Absolute path of the last license file picked in the browse dialog; it is static, so it
	 * outlives this controller instance and is shared by every instance.
	 */
	public static String filePathLicense;
	
	public static String filePathMcsv;
	
	/**
	 * Static mirror of the license combo box items, kept in the same order so that index 0 in both
	 * is the oldest entry, the one browseSfiLicenseFile evicts.
	 */
	public static ArrayList<String> sfiLicenseFilesList = new ArrayList<String>();
	
	 @FXML
	 private Button browseSfiFile;
	 
	@FXML
    private ComboBox<String> selectSfiFile;
	
	@FXML
    public ComboBox<String> selectRSSeFile;
	    
	@FXML
    private ComboBox<String> selectMcsvFile;
	
	@FXML
    private ComboBox<String> selectEcsvFile;
	 
 	/**
 	 * Static mirror of the module file combo box items, kept in step with it so that index 0 in
 	 * both is the oldest entry, the one browseMcsvFile evicts.
 	 */
 	public static ArrayList<String> mcsvFilesList = new ArrayList<String>();

 	@FXML
	public VBox SfiInputVBoX;
	
	@FXML
	public HBox MCSV_HBox;
	
	@FXML
	public HBox ECSV_HBox;

	@FXML
	private Button certificate;
	
	@FXML
    private Spinner<Integer> hsmSlotID;
	
	/*   SFI PARSED INFO TABLE */
	
	@FXML
	private TableView<ParsedInfoModel> ParsedSFIInfo;
	
	/**
	 * Backing list for ParsedSFIInfo; it is cleared and refilled on each parse, so rows from an
	 * earlier file never remain.
	 */
	ObservableList<ParsedInfoModel> ParsedSFIData = FXCollections.observableArrayList();
	
	@FXML 
	private TableColumn Index;
	
	@FXML
    private TableColumn Type;
	
	@FXML 
	private TableColumn Size;
	
	@FXML 
	private TableColumn Address;

	@FXML
	private Button startSfiProgramming;

	/**
	 * Shared programmer instance used for parsing, memory reads, SFI programming and certificate
	 * reads.
	 */
	private Programmer prog = Programmer.getInstance();
	
	private ConfigController configController=null;
	
	private MainWindowController mainController=null;

	/**
	 * Receives the same config and main-window controllers that are passed to this controller
	 * through the two setters below.
	 */
	private RDPRegWithPwdController rdpRegWithPwdController = new RDPRegWithPwdController();
	
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);
	
	/**
	 * One row of the segment table: a 1-based index, a display type label, a size and an address
	 * already formatted as hex text, each held in a JavaFX property and read or written as a plain
	 * value.
	 */
	public class ParsedInfoModel { 
		private SimpleIntegerProperty Index;
		private SimpleStringProperty Type;
		private SimpleIntegerProperty Size;
		private SimpleStringProperty Address;

		public ParsedInfoModel(int Index , String Type , int Size , String Address){
			this.Index = new SimpleIntegerProperty(Index);
			this.Type = new SimpleStringProperty(Type);
			this.Size = new SimpleIntegerProperty(Size);
			this.Address = new SimpleStringProperty(Address);
		}

		public int getIndex(){
			return this.Index.get();
		}

		public void setIndex(int Index) {
			this.Index.set(Index);
		}

		public String getType(){
			return this.Type.get();
		}

		public void setType(String Type) {
			this.Type.set(Type);
		}

		public int getSize(){
			return this.Size.get();
		}

		public void setSize(int Size) {
			this.Size.set(Size);
		}

		public String getAddress() {
			return this.Address.get();
		}

		public void setAddress(String Address) {
			this.Address.set(Address);
		}
	}
	
	/**
	 * Selection model that ignores every request: no cell is ever reported selected, and select,
	 * clear and arrow-navigation calls do nothing, so the segment table cannot be selected by the
	 * user.
	 */
	private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S>{
		 public TableNoSelection(TableView<S> tableView) {
			 super(tableView);
		 }
		 @Override
		 public ObservableList<TablePosition> getSelectedCells() {
			 return FXCollections.emptyObservableList();
		 }
		 @Override
		 public boolean isSelected(int row, TableColumn<S, ?> column) {
			 return false;
		 }
		 @Override
		 public void select(int row, TableColumn<S, ?> column) {
		 }
		 @Override
		 public void clearAndSelect(int row, TableColumn<S, ?> column) {
		 }
		 @Override
		 public void clearSelection(int row, TableColumn<S, ?> column) {
		 }
		 @Override
		 public void selectLeftCell() {
		 }
		 @Override
		 public void selectRightCell() {
		 }
		 @Override
		 public void selectAboveCell() {
		 }
		 @Override
		 public void selectBelowCell() {
		 }
	}
	
	/**
	 * Open a file chooser to search for license files
	 * Button -> Browse
	 */
	@FXML
    private void browseSfiLicenseFile(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open License File"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("License files"), "*.bin"));
		//Set the initial directory for fileChooser to the last used load/save directory
		if(MainWindowController.lastOpenFileSFIlicense!=null && MainWindowController.lastOpenFileSFIlicense.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFIlicense);
		}
		
		// The dialog returns null when cancelled, in which case nothing below changes.
		File file = fileChooser.showOpenDialog(browseSfiLicenseFile.getScene().getWindow());
		if (file != null) {
			// A path already in the list is only reselected, not added a second time.
			if (sfiLicenseFile.getItems().contains(file.getAbsolutePath()) == false) {
				// Caps the list: adding is allowed while it holds 10 or fewer items, so it grows
				// to 11. After that the oldest item at index 0 is dropped from both the combo box
				// and the static list before the new path is appended, keeping the count at 11.
				if (sfiLicenseFile.getItems().size()<=10) {
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());
				}
				else {
					sfiLicenseFilesList.remove(0);
					sfiLicenseFile.getItems().remove(0);
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());
				}
			}
			// Remembered so that the next license dialog opens in the same folder.
			MainWindowController.lastOpenFileSFIlicense=file.getParentFile();
			sfiLicenseFile.getSelectionModel().select(file.getAbsolutePath());
			filePathLicense = file.getAbsolutePath() ; 	
		}
	}
	
	/**
	 * Open a file chooser to search for mcsv files
	 * Button -> Browse
	 */
	@FXML
    private void browseMcsvFile(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Modules File"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Modules files"), "*.mcsv"));
		//Set the initial directory for fileChooser to the last used load/save directory
		if(MainWindowController.lastOpenFileMcsv!=null && MainWindowController.lastOpenFileMcsv.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileMcsv);
		}
		
		File file = fileChooser.showOpenDialog(browseMcsvFile.getScene().getWindow());
		if (file != null) {
			// Same de-duplication and 11-entry cap as the license list, applied to the module file
			// combo box and mcsvFilesList together.
			if (selectMcsvFile.getItems().contains(file.getAbsolutePath()) == false) {
				if (selectMcsvFile.getItems().size()<=10) {
					mcsvFilesList.add(file.getAbsolutePath());
					selectMcsvFile.getItems().add(file.getAbsolutePath());
				}
				else {
					mcsvFilesList.remove(0);
					selectMcsvFile.getItems().remove(0);
					mcsvFilesList.add(file.getAbsolutePath());
					selectMcsvFile.getItems().add(file.getAbsolutePath());
				}
			}
			MainWindowController.lastOpenFileMcsv=file.getParentFile();
			selectMcsvFile.getSelectionModel().select(file.getAbsolutePath());
			filePathMcsv = file.getAbsolutePath() ; 	
		}
	}
	
	@FXML
    private void SFIParsedInfo(ActionEvent actionEvent) {
   	// Parsing needs a selected SFI path; a missing or empty selection shows an error owned by the
   	// browse button's window and stops.
   	String sfiFile = selectSfiFile.getSelectionModel().getSelectedItem();
   	
   	if(sfiFile == null || sfiFile.isEmpty()) {
       Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Please select a proper sfi file"), ButtonType.OK);
       message.initOwner(browseSfiFile.getScene().getWindow());
       message.setHeaderText(null);
       
       message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
       
       message.showAndWait();	
       return;	
   	}	
   	// Paths are wrapped as wide strings for the programmer calls.
   	WString sfiFilepath = new WString(sfiFile);
   	
	// Progress is set to 0 and then -1 before the parse, and the parse itself runs on the calling
	// thread.
	mainController.setProgress(0);	
	mainController.setProgress(-1);
	
	// The parse result decides only the progress display: success gives 1 with 100%, failure gives
	// 2 with 0%. The segment list below is fetched in either case.
	boolean status = prog.SFIParsedInfo(sfiFilepath);
		
	if(status) {
		// The update is queued to the JavaFX application thread, so it runs after this handler
		// returns.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				mainController.setProgress(1);
				mainController.percent.setText("100%");
			};
		});
	}
	else {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
			Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Could not parse the file!"), ButtonType.OK);
		       message.initOwner(Main.parentStage);
		       mainController.setProgress(2);
		       mainController.percent.setText("0%");
			};
		});
	}
	
    ParsedSFIData.clear();
    
   	// Segment information is requested again from the same path rather than taken from the parse
   	// result.
   	IProgrammer.sfiSegmentInformation[] segInfo = prog.getSfiSegmentInfo(sfiFilepath);
   
   	String[] TypeSegment = new String[segInfo.length];
   	
   	for(int i = 0 ; i < segInfo.length ; i++) {
   		// Each segment's type code is mapped to a display label; a code not listed in the switch
   		// is shown as the raw string.
   		String type = Programmer.byteArrayToString(segInfo[i].sfiType);
   		
   		switch (type) {

			case "F": 
				TypeSegment[i] = "Firmware";
				break;
			case "C": 
				// The embedded newline splits the label over two lines within the fixed-height
				// row.
				TypeSegment[i] = "Option \n Bytes" ;
    			break;    			
			case "P": 
				TypeSegment[i] = "Pause";
    			break;
    			    			
			case "R": 
				TypeSegment[i] = "Resume";
    			break;
    			
			case "K": 
				TypeSegment[i] = "Key";
    			break;
    			
			case "E": 
				TypeSegment[i] = "External \n Firmware";
    			break;
    			
			case "O": 
				TypeSegment[i] = "OBKey";
    			break;
    			
			case "M": 
				TypeSegment[i] = "Module SMI";
				break;
    			
    		default:
				TypeSegment[i] = type;

    			break;
    	}
    }
    
    for(int i = 0 ; i < segInfo.length ; i++) {		
    	// Index is 1-based, and the address is upper-case hex with no zero padding. For example,
    	// 0x8000000 becomes "0x8000000", and a negative int such as -1 becomes "0xFFFFFFFF"
    	// because toHexString treats it as unsigned.
    	ParsedInfoModel SFIParsedData = new ParsedInfoModel(i+1 , TypeSegment[i] , segInfo[i].sfiSize , "0x"+Integer.toHexString(segInfo[i].sfiAddress).toUpperCase());		
    	ParsedSFIData.addAll(SFIParsedData);
    	// Setting the same list on each pass leaves the table showing ParsedSFIData. The height
    	// bound below is 40 per row plus 20, so 3 segments give a maximum height of 140.
    	ParsedSFIInfo.setItems(ParsedSFIData);
   	}
    
  //remove the header of the table   	
    ParsedSFIInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() {  		
		@Override
		public void changed(ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue) {
			// The header row exists only once the skin is created, so it is looked up in the skin
			// listener; its heights are forced to zero and it is hidden.
			Pane header = (Pane) ParsedSFIInfo.lookup("TableHeaderRow");
		    header.setMaxHeight(0);  
		    header.setMinHeight(0);
		    header.setPrefHeight(0);
		    header.setVisible(false);
		}  		
	});
    
    // remove the selection models
    ParsedSFIInfo.setSelectionModel(new TableNoSelection<ParsedInfoModel>(ParsedSFIInfo));
    
  // keep the rows at a fixed, default, size
    ParsedSFIInfo.setFixedCellSize(40);
    
  // bind the height of the table to the number of items(rows) on the table
	ParsedSFIInfo.maxHeightProperty().bind(ParsedSFIInfo.fixedCellSizeProperty().multiply(Bindings.size(ParsedSFIInfo.getItems())).add(20)); //20 is the padding

	// Column styles are reapplied on every parse; only the Type column is bold.
	Index.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
	Type.setStyle("-fx-text-fill: #03234B;-fx-font-weight: bold; -fx-font-size: 12;-fx-alignment: CENTER;");
	Size.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
	Address.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
		
	}
	
	/**
	 * Program the selected SFI file through the programmer
	 * Button -> START
	 */
	@FXML
    private void programSfi(ActionEvent actionEvent) {
		// Everything here requires the connection flag on the config controller; otherwise the
		// final branch only shows an error.
		if (configController.isConnected == true ) {
			String sfiFile = selectSfiFile.getSelectionModel().getSelectedItem();
			if(sfiFile == null || sfiFile.isEmpty()) {
			       Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Please select a proper sfi file"), ButtonType.OK);
			       message.setHeaderText(null);
			       message.initOwner(startSfiProgramming.getScene().getWindow());
			  
			       message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			       
			       message.showAndWait();
			       	return;	
			       }	
				WString sfiFilepath = new WString(sfiFile);
				
				String licenseFile = sfiLicenseFile.getSelectionModel().getSelectedItem(); 
				
				// A license file is mandatory only while the license option is selected.
				if((licenseFile == null || licenseFile.isEmpty()) && sfiWithLicense.isSelected()) {
			    	    Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Please select a proper License file"), ButtonType.OK);
			            message.initOwner(browseSfiLicenseFile.getScene().getWindow());
			            message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			            
			            message.showAndWait();
			            return;	
					    }
				
				// Only a selected license path with the license option on is passed on. In every
				// other case, including HSM mode with a license still selected in the combo box,
				// the path stays null.
				WString licenseFilePath=null;
				
				if ( licenseFile!=null && sfiWithLicense.isSelected() )
					licenseFilePath = new WString(licenseFile);
				else if ( (licenseFile==null && !sfiWithLicense.isSelected()) || sfiWithHsm.isSelected() )
					licenseFilePath = null;
							
		    	WString rsseFilepath=null;
		    	
				// The RSSe file is required only while its combo box is enabled; when it is
				// disabled, null is passed.
				if(selectRSSeFile.isDisabled()==false) {
			    	if (selectRSSeFile.getValue() == null || selectRSSeFile.getValue().isEmpty() ) {
			    		Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("Please select a proper RSSe file"), ButtonType.OK);
			    		message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			    		message.showAndWait();
		       			return;
			    	}
			    	rsseFilepath = new WString(selectRSSeFile.getValue());
				}

				WString mcsvFilepath=null;
				// Module and extension CSV paths are read only when their rows are currently
				// children of the input box. A missing selection passes null without an error.
				if(SfiInputVBoX.getChildren().contains(MCSV_HBox)) {
					String mcsvFile = selectMcsvFile.getSelectionModel().getSelectedItem();
		  			if(mcsvFile != null) {
		  				mcsvFilepath = new WString(mcsvFile);
		  			}
				}
				
				WString ecsvFilepath=null;
				if(SfiInputVBoX.getChildren().contains(ECSV_HBox)) {
					String ecsvFile = selectEcsvFile.getSelectionModel().getSelectedItem();
		  			if(ecsvFile != null) {
		  				ecsvFilepath = new WString(ecsvFile);
		  			}
				}
				
				// The slot is passed whatever the license or HSM choice; protocol is always 0.
				int hsmSlot = hsmSlotID.getValue();
				
				int protocol = 0;
				
	  		    
	  		  // Selected probe-port index; the version check below applies only to indexes 0 and
	  		  // 1.
	  		  int Interface = configController.stlinkPort.getSelectionModel().getSelectedIndex();
	  		  
				/*********** SFI on device 0x484 through ST-LINK: check the SFSP version ***********/
				if( (sfiFile.endsWith(".sfi") || sfiFile.endsWith(".SFI") ) &&
						configController.b.deviceId == 0x484 && 
						configController.isStlinkTarget() && 
						(Interface == 0 || Interface == 1) )
				{
					// For .sfi files on the device id tested here over the probe, a 4-byte word is
					// read from a fixed register. If it equals the specific value tested,
					// programming is refused with an error; any other value lets programming
					// continue.
					int sfspVersion = 0;
					int sfspVersionRegister = 0x0BF960CC;
					PointerByReference dataSFSP = new PointerByReference();
					
					prog.ReadMemory(sfspVersionRegister, dataSFSP, 4);
					sfspVersion = (int) dataSFSP.getValue().getInt(0);
					
					if(sfspVersion == 0x00010100) {
						
						Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("[H5]: SFI is not yet supported via JTAG interface!\n Only Bootloader interfaces for current device configuration."), ButtonType.OK);
			            message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			            message.showAndWait();
						return;
					}
				}

				/*********** SFIX SUPPORT FOR U5 NOT ALLOWED ***********/
				else if((sfiFile.endsWith(".sfix")|| sfiFile.endsWith(".SFIX") )&&
						configController.b.deviceId == 0x455){
	
					// .sfix files are refused outright for the device id tested in this branch,
					// which is reached only when the first check did not match.
					Alert message = new Alert(Alert.AlertType.ERROR,LanguageUtility.getTranslatedMessage("SFIx is not supported for STM32U535/STM32U545 products"), ButtonType.OK);
		            message.setHeaderText(null);
					message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		            message.showAndWait();
					return;
				}
	  
				// The connection monitor is stopped before the background task starts and
				// restarted in the task's succeeded handler.
				mainController.setProgress(0);	
			    configController.stopConnectionMonitor();
			    
		       	mainController.setProgress(-1);
		       	// Copies the chosen paths into local final variables so the anonymous Task can
		       	// capture them.
		       	WString finalRsseFilepath = rsseFilepath;
		       	WString finalLicenseFilePath = licenseFilePath ;
		       	WString finalMcsvFilepath = mcsvFilepath;
				WString finalEcsvFilepath = ecsvFilepath;
		    	
		    	// call() runs the blocking programming call on the worker thread. JavaFX invokes
		    	// succeeded() on the application thread, so it may update the UI directly.
		    	Task<Integer> sfiTask = new Task<Integer>() {
		            @Override
		            protected Integer call() throws Exception {
		            	int status = prog.programSfi(sfiFilepath, finalLicenseFilePath, finalRsseFilepath , hsmSlot, protocol, finalMcsvFilepath, finalEcsvFilepath);
		            	return status;	            
		            }
			            
		        @Override
			    protected void succeeded() {
		        	configController.startConnectionMonitor();
		        	// A non-zero status counts as failure and shows progress 2 with 0%; zero shows
		        	// progress 1 with 100%.
		        	if ((Integer)getValue()!=0) {
		        		mainController.setProgress(2);
						mainController.percent.setText("0%");
		        	}else {
		        		mainController.setProgress(1);
    		            mainController.percent.setText("100%");
		        	}
		        }	
			    };

				// The usage event is sent before the worker thread starts.
				AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureProgramming_SFI_SFIx", "true", false);
				Thread sfiThread = new Thread(sfiTask, "Program SFI");
				// As a daemon thread, the worker does not keep the JVM alive if the application
				// exits during programming.
				sfiThread.setDaemon(true);
				sfiThread.start();
				return;	
				}
		else {
			Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("You should connect before trying SFI/SFIx operation"), ButtonType.OK);
    	    message.setHeaderText(null);
		    message.initOwner(startSfiProgramming.getScene().getWindow());
		    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	        message.showAndWait();
		}	
	}



	/**
	 * Must be called before any handler runs; it also passes the controller on to
	 * rdpRegWithPwdController.
	 */
	public void setConfigController(ConfigController controller) {
		configController  = controller;
		rdpRegWithPwdController.setConfigController(configController);

	}

	/**
	 * Must be called before any handler that reports progress; it also passes the controller on to
	 * rdpRegWithPwdController.
	 */
	public void setMainWindowController(MainWindowController mainController) {
		this.mainController  = mainController;
		rdpRegWithPwdController.setMainController(mainController);

	}

	@FXML
	private void getCertificate(ActionEvent actionEvent) {
		// A save dialog is used because the chosen file is the destination for the certificate
		// read from the chip.
		FileChooser fileChooser = new FileChooser();
		// Set extension filter
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Certificate files (*.bin)"), "*.bin");
		fileChooser.getExtensionFilters().add(extFilter);

		//Set the initial directory for fileChooser to the last used load/save directory
		if(MainWindowController.lastOpenFileDir!=null && MainWindowController.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
		}

		// Show save file dialog
		File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());


		// Cancelling the dialog returns before any progress change.
		if (file != null) {
		} else { 
			return;
		}

		mainController.setProgress(0);		
		mainController.setProgress(-1);
    	
    		// Read the chip certificate into the chosen file
    	int status = prog.getChipCertificate(new WString(file.getAbsolutePath()));
    	// Status 0 means success; any other value shows progress 2 with 0%. The read runs on the
    	// application thread, so the UI waits for it to finish.
    	if ( status == 0 ) {
	    	Platform.runLater(new Runnable() {
				@Override
				public void run() {
					mainController.setProgress(1);
					mainController.percent.setText("100%");
				};
			});
    	}
       	else
       	{
       		Platform.runLater(new Runnable() {
   				@Override
   				public void run() {
   		       mainController.setProgress(2);
   		       mainController.percent.setText("0%");
   				};});
       	}
    	// The directory is remembered whether or not the read succeeded.
    	MainWindowController.lastOpenFileDir = file.getParentFile();
    	
    	return;
	}

}
