/*
 * Runs a debug-authentication window. The user picks key, certificate, password and .c file paths,
 * the native Programmer runs a discovery against the selected target, and the window shows what
 * comes back. Paths chosen in the combo boxes are mirrored into public static lists and fields, so
 * they persist across windows and calls. Disco is the main path: it refuses to run while
 * connected, refills the combo boxes from the static lists, and calls DebugAuth with the serial
 * from the ConfigController. It then reads the results out of native memory through JNA Pointers,
 * fills the discovery table and switches the layout to a certificate mode or a password mode,
 * wiring the BS or BP button to a follow-up action that carries the discovered values.
 * configController must be set before Disco runs, because Disco dereferences it without a check.
 */
package com.st.controllers;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class SecurityWindowController implements Initializable {
	
	

	/**
	 * Used in Disco as the owner window for every error alert, so the alerts stay on top of this
	 * window.
	 */
	@FXML
	private Button LockRDP1;
	
	
	/**
	 * Shared by every instance and reachable from other classes; Disco copies each list into the
	 * matching combo box and skips entries that are already present.
	 */
	public static ArrayList<String> DAKEYFilesList = new ArrayList<String>();
	public static ArrayList<String> DACertFilesList = new ArrayList<String>();
	public static ArrayList<String> DAPwdFilesList = new ArrayList<String>();
	/**
	 * BrowseFolder adds to and evicts from this list and HashPath's items at the same index, so
	 * the two stay aligned only if they start with the same contents.
	 */
	public static ArrayList<String> PwdDirectoryList = new ArrayList<String>();
	/**
	 * Kept in step with otpPathCombobox's items by otpBrowseFolder in the same way.
	 */
	public static ArrayList<String> otpDirectoryList = new ArrayList<String>();

	/**
	 * Last chosen paths, rewritten by the editor listeners in Disco. Disco uses them to restore
	 * the selection after a refill; when a path is null or absent from the list, the last item is
	 * selected instead.
	 */
	public static String filePathDAKey;
	public static String filePathDACert;
	public static String filePathDAPwd;
	/**
	 * Set by BrowseFolder to the absolute path of the chosen directory.
	 */
	public static String folderPathPWD;
	
	@FXML
	private ComboBox<String> DAKeyFile;
	@FXML
	private ComboBox<String> DACertFile;
	@FXML
	private ComboBox<String> DAPwdFile;
	@FXML
	private ComboBox<String> HashPath;
	@FXML
	private Button BrowsePassword;

	
	@FXML
	private Button otpBrowseFolderButton;
	@FXML
	private ComboBox<String> otpPathCombobox;
	
	@FXML
	private Button BP;
	@FXML
	private Button BS;

	
	

	public class discoveryParams {
		
	}

	
	/**
	 * Row model for the discovery table: one name/value pair held in JavaFX string properties, so
	 * a bound cell can observe changes made through the setters.
	 */
	public class parsed {
		   
        public SimpleStringProperty name;
    	public SimpleStringProperty value;

        /********
         * 
         * Constructors
         * 
         ********/
        public parsed(String name, String value) {
            this.name = new SimpleStringProperty(name);
            this.value = new SimpleStringProperty(value);
        }

        
        /********
         * 
         * Getters
         * 
         ********/
        public String getName() {return name.get();}
        public void setName(String name) {this.name.set(name);}
        public String getValue() {return value.get();}
        public void setValue(String value) {this.value.set(value);}
    }
	@FXML
	private TableView<parsed> DiscoveryTab;
    /**
     * Reused across calls; Disco clears it before each fill, and DiscoveryTab is pointed at this
     * same list.
     */
    ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();
	
	/**
	 * Row model for the permission table; each row owns its own RadioButton, created unselected,
	 * which Disco may join to the shared ToggleGroup.
	 */
	public class permissions {
		   
        public SimpleStringProperty name;
    	public RadioButton select;
    	
        public permissions(String name) {
            this.name = new SimpleStringProperty(name);
            this.select= new RadioButton();
        }
            
        /********
         * 
         * Getters
         * 
         ********/
        
        public String getName() {return name.get();}
        public void setName(String name) {this.name.set(name);}
        public RadioButton getSelect() {return select;}
        public void setSelect(RadioButton select) {this.select = select;}
        
    }
	
	/**
	 * Shared by the certificate-mode permission rows, so at most one of their radio buttons is
	 * selected at a time; rows never added to it toggle independently.
	 */
	final ToggleGroup group = new ToggleGroup();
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
	
	
	@FXML
	private TableView< permissions> check;
   /**
    * Reused across calls and cleared by Disco before each fill; check is pointed at this same
    * list.
    */
   ObservableList< permissions> permissionData = FXCollections.observableArrayList();
	
	/**
	 * Singleton handle to the native programmer; the DebugAuth call and every result pointer in
	 * Disco go through it.
	 */
	private Programmer prog = Programmer.getInstance();
	/**
	 * Must be assigned before Disco runs, because Disco reads its isConnected and selectedSerial
	 * and calls refresh on it without a null check.
	 */
	private ConfigController configController = null;
	private MainWindowController mainController = null;
	public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

	
	// Selection model that never selects anything
	private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S>{

	    public TableNoSelection(TableView<S> tableView) {
	        super(tableView);
	    }

	    @Override
	    public ObservableList<TablePosition> getSelectedCells() {
	        // Always returns an empty list, so code that reads the selection sees nothing even
	        // after clicks.
	        return FXCollections.emptyObservableList();
	    }

	    @Override
	    public boolean isSelected(int row, TableColumn<S,?> column) {
	        return false;
	    }

	    /**
	     * This override and the ones below do nothing, so clicks and arrow keys leave the table
	     * without a selection or focus move.
	     */
	    @Override
	    public void select(int row, TableColumn<S,?> column) {

	    }

	    @Override
	    public void clearAndSelect(int row, TableColumn<S,?> column) {

	    }

	    @Override
	    public void clearSelection(int row, TableColumn<S,?> column) {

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
	// Folder and file choosers
			@FXML
			void BrowseFolder () {
		        // Opens a directory picker over the window that holds BrowsePassword; a cancelled
		        // dialog returns null and nothing changes.
		        DirectoryChooser Chooser = new DirectoryChooser();
		        Chooser.setTitle(LanguageUtility.getTranslatedMessage("Open chosen directory"));
		        File file = Chooser.showDialog(BrowsePassword.getScene().getWindow());
		        if (file != null) {
		        	// A path already in the list is not added again, but it is still selected and
		        	// remembered below.
		        	if (!HashPath.getItems().contains(file.getAbsolutePath())) {
		        		// The size check runs before the add, so the list can grow to 11 entries.
		        		// After that, each new path evicts the oldest at index 0; for example,
		        		// choosing a 12th path removes the first one and appends the new one,
		        		// leaving 11.
		        		if (HashPath.getItems().size()<= 10) {
		        			PwdDirectoryList.add(file.getAbsolutePath());
		        			HashPath.getItems().add(file.getAbsolutePath());
		        			
		        		}else {
		        			PwdDirectoryList.remove(0);
		        			HashPath.getItems().remove(0);
		        			PwdDirectoryList.add(file.getAbsolutePath());
		        			HashPath.getItems().add(file.getAbsolutePath());
		        		}
		        		
		        	}
		        	// Stores the parent of the chosen folder, not the folder itself, on
		        	// MainWindowController for later dialogs.
		        	MainWindowController.lastOpenDirectoryPwd =  file.getParentFile();
		        	HashPath.getSelectionModel().select(file.getAbsolutePath());
	                folderPathPWD = file.getAbsolutePath();

		        }
		    }
			
			@FXML
			void otpBrowseFolder () {
				// Picks a single .c file rather than a folder, filtered by extension; the title
				// and the filter label are translated at call time.
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Choose") + " .c"+ LanguageUtility.getTranslatedMessage("File"));
				
	            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("C files"), "*.c"));
	            File file = fileChooser.showOpenDialog(otpBrowseFolderButton.getScene().getWindow());
	            if (file != null) {
		        	// Same rules as BrowseFolder: no duplicates, growth to 11 entries, then
		        	// oldest-first eviction from both the combo box and otpDirectoryList.
		        	if (!otpPathCombobox.getItems().contains(file.getAbsolutePath())) {
		        		if (otpPathCombobox.getItems().size()<= 10) {
		        			otpDirectoryList.add(file.getAbsolutePath());
		        			otpPathCombobox.getItems().add(file.getAbsolutePath());
		        		}else {
		        			otpDirectoryList.remove(0);
		        			otpPathCombobox.getItems().remove(0);
		        			otpDirectoryList.add(file.getAbsolutePath());
		        			otpPathCombobox.getItems().add(file.getAbsolutePath());
		        		}
		        	}
		        	// Unlike BrowseFolder, this sets no static path field; only the selection and
		        	// the parent directory are kept.
		        	MainWindowController.lastOpenDirectoryOTP =  file.getParentFile();
		        	otpPathCombobox.getSelectionModel().select(file.getAbsolutePath());
	            }
			}
			
			/**
			 * Exposes BP to callers; Disco rewrites its label and its action handler on each
			 * discovery.
			 */
			public Button getBP() {
				return this.BP;
			}
			

			
			@FXML
			public void Disco() throws InterruptedException {
				// Discovery is refused while configController reports a connection; the user has
				// to disconnect first.
				if(configController.isConnected) {
					Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("please disconnect and retry to discover !"));
					message.setHeaderText(null);
					message.initOwner(LockRDP1.getScene().getWindow());
					message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					message.showAndWait();
				}else {
					// Starts at 1 and is held in an AtomicInteger, so the button handlers created
					// below can capture it while its value stays changeable.
					AtomicInteger retry = new AtomicInteger();
					retry.set(1);
					// Called before the combo boxes are refilled, and again on each error path
					// below.
					initializeDebugAuth();
					// Copies the static list into the combo box without duplicates, then restores
					// the remembered path, falling back to the last item when that path is null or
					// missing.
					if (!DAKEYFilesList.isEmpty()) {
		                for (int i = 0; i<DAKEYFilesList.size();i++) {
		                	if (!DAKeyFile.getItems().contains(DAKEYFilesList.get(i))) {
		                		DAKeyFile.getItems().add(DAKEYFilesList.get(i));
		                	}
		                }
		                if (DAKeyFile.getItems().contains(filePathDAKey)) {
		                	DAKeyFile.getSelectionModel().select(filePathDAKey);
		                }else {
		                	DAKeyFile.getSelectionModel().select(DAKeyFile.getItems().size()-1);
		                }
	            	}
					// Every Disco call adds one more listener. Each listener copies the currently
					// selected item, not the typed text, into filePathDAKey, so the stored value
					// can be null.
					DAKeyFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
				        @Override
				        public void changed(final ObservableValue<? extends String> observable,
				                final String oldValue, final String newValue) {
				        	filePathDAKey = DAKeyFile.getSelectionModel().getSelectedItem();
				        }
				    });
					
					// Same refill-and-restore steps as for the key list.
					if (!DACertFilesList.isEmpty()) {
		                for (int i = 0; i<DACertFilesList.size();i++) {
		                	if (!DACertFile.getItems().contains(DACertFilesList.get(i))) {
		                		DACertFile.getItems().add(DACertFilesList.get(i));
		                	}
		                }
		                if (DACertFile.getItems().contains(filePathDACert)) {
		                	DACertFile.getSelectionModel().select(filePathDACert);
		                }else {
		                	DACertFile.getSelectionModel().select(DACertFile.getItems().size()-1);
		                }
		            	
					
	            	}
					DACertFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
				        @Override
				        public void changed(final ObservableValue<? extends String> observable,
				                final String oldValue, final String newValue) {
				        	filePathDACert = DACertFile.getSelectionModel().getSelectedItem();
				        }
				    });
	                
	                // Same refill-and-restore steps for the password files.
	                if (!DAPwdFilesList.isEmpty()) {
	                	for (int i = 0; i<DAPwdFilesList.size();i++) {
		                	if (!DAPwdFile.getItems().contains(DAPwdFilesList.get(i))) {
		                		DAPwdFile.getItems().add(DAPwdFilesList.get(i));
		                	}
		                }
		                if (DAPwdFile.getItems().contains(filePathDAPwd)) {
		                	DAPwdFile.getSelectionModel().select(filePathDAPwd);
		                }else {
		                	DAPwdFile.getSelectionModel().select(DAPwdFile.getItems().size()-1);
		                }
	            	}
					DAPwdFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
				        @Override
				        public void changed(final ObservableValue<? extends String> observable,
				                final String oldValue, final String newValue) {
				        	filePathDAPwd = DAPwdFile.getSelectionModel().getSelectedItem();
				        }
				    });
					
					
					// These four fixed strings are wrapped as wide strings for the native call;
					// the atomic holders themselves are also handed to the button handlers.
					AtomicReference<String> pwd = new 	AtomicReference<String>("aaaaaaa");
					AtomicReference<String> key = new	AtomicReference<String>("bbbbbbb");
					AtomicReference<String> certif = new	AtomicReference<String>("cccccc");
					AtomicReference<String> per = new	AtomicReference<String>("ddddd");
					WString pwdString = new WString(pwd.get());
					WString keyString = new WString(key.get());
					WString certString = new WString(certif.get());
					WString permString = new WString(per.get());
					// refresh runs right before selectedSerial is read. A null serial shows an
					// error and skips everything else, because the rest of the method sits in the
					// else branch.
					configController.refresh();
					if(configController.selectedSerial == null) {
						Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Failed to communicate with target !"));
						message.setHeaderText(null);
						message.initOwner(LockRDP1.getScene().getWindow());
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
						message.showAndWait();
						initializeDebugAuth();
					}else {
						WString SN = new WString(configController.selectedSerial);
						// The mode argument 2 is passed unchanged. Results are not returned by
						// this call; they are read back afterwards through the pointer getters on
						// prog.
						prog.DebugAuth(pwdString, keyString, certString, permString, 2,SN);
						
						Pointer Permissions =prog.getPermission();
						Pointer PNumber =prog.getPermissionsNumber();
						if(Permissions==null)
							System.out.print("\n No permissions received ! \n ");
						// getStringArray reads consecutive native string pointers until it meets a
						// NULL entry, while PNumber supplies the count used to index the result,
						// so the two have to agree.
						String[] PermissionArray= Permissions.getStringArray(0);
	
	
						for (int index = 0; index<PNumber.getInt(0);index++ ) {
							System.out.print("\n"+ PermissionArray[index] +"\n");
						}
									
					     
					    Pointer PDevice = prog.getDevicePointer();
					    Pointer Pcycle = prog.getcyclePointer();
					    Pointer Pcrypto = prog.getCryptoPointer();
					    Pointer PSoc = prog.getSoc1();
					   
					    int device = PDevice.getInt(0);
					    
				        // With a device value of 0 the table shows dashes for every field; the
				        // check further down then shows an error and returns.
				        if (device == 0) {
				        	discoveryParams.clear();
				            discoveryParams.addAll(
								 	new parsed("Locking Mechanism","--"),
								 	new parsed("Soc ID","--"),
					    	    	new parsed("Life Cycle","--"),
								 	new parsed("Device ID", "--"));
					    	 DiscoveryTab.setItems(discoveryParams);
					    	 DiscoveryTab.setSelectionModel(new TableNoSelection<>(DiscoveryTab));

					    	 DiscoveryTab.setFixedCellSize(45);
				        }
				        // Only the exact device value 1158 gives BP the first label; every other
				        // value, including 0, gets the second.
				        if (device ==1158 ) {
				        	BP.setText(LanguageUtility.getTranslatedMessage("Open Debug"));
				        }else {
				        	BP.setText(LanguageUtility.getTranslatedMessage("Full Regression"));
				        }
				        
				        int Soc1 = PSoc.getInt(0);
					         
					    // Each SoC word is shown as eight upper-case hex digits. toHexString drops
					    // leading zeros, so the switch pads with 8 minus the length; for example,
					    // 0x1A3 gives "1a3" (length 3), padded with "00000" to 0x000001A3.
					    // Negative values already have eight digits and fall to the default, which
					    // adds no padding.
					    String val = Integer.toHexString(Soc1);
					    String rep="";
					    int hexLength=val.length();
					     switch(hexLength){
						    case 1 :
						    	rep = "0000000";
						    	break;
						    case 2 :
						        rep = "000000";
						        break;
						    case 3 :
						    	rep = "00000";
						    	break;
						    case 4 :
						        rep = "0000";
						        break;
						    case 5 :
						    	rep = "000";
						    	break;
						    case 6 :
						        rep = "00";
						        break;
						    case 7 :
						    	rep = "0";
						    	break;
						    default: 
						       rep = "";
					     }
				         
					     // S1 to S3 end with a space and S4 does not, so the joined Soc ID reads
					     // as four space-separated words.
					     String S1 = "0x"+rep+Integer.toHexString(Soc1).toUpperCase()+" ";
				         // PSoc is reused for each remaining word, and the same padding switch
				         // runs for Soc2, Soc3 and Soc4.
				         PSoc = prog.getSoc2();
				         int Soc2 = PSoc.getInt(0);
				         val = Integer.toHexString(Soc2);
					     rep="";
					     hexLength=val.length();
					     switch(hexLength){
						    case 1 :
						    	rep = "0000000";
						    	break;
						    case 2 :
						        rep = "000000";
						        break;
						    case 3 :
						    	rep = "00000";
						    	break;
						    case 4 :
						        rep = "0000";
						        break;
						    case 5 :
						    	rep = "000";
						    	break;
						    case 6 :
						        rep = "00";
						        break;
						    case 7 :
						    	rep = "0";
						    	break;
						    default: 
						       rep = "";
					     }
				         String S2 = "0x"+rep+Integer.toHexString(Soc2).toUpperCase()+" ";

				         PSoc = prog.getSoc3();
				         int Soc3 = PSoc.getInt(0);
				         val = Integer.toHexString(Soc3);
					     rep="";
					     hexLength=val.length();
					     switch(hexLength){
						    case 1 :
						    	rep = "0000000";
						    	break;
						    case 2 :
						        rep = "000000";
						        break;
						    case 3 :
						    	rep = "00000";
						    	break;
						    case 4 :
						        rep = "0000";
						        break;
						    case 5 :
						    	rep = "000";
						    	break;
						    case 6 :
						        rep = "00";
						        break;
						    case 7 :
						    	rep = "0";
						    	break;
						    default: 
						       rep = "";
					     }
				         String S3 = "0x"+rep+Integer.toHexString(Soc3).toUpperCase()+" ";
				        
				         PSoc = prog.getSoc4();
				         int Soc4 = PSoc.getInt(0);
				         val = Integer.toHexString(Soc4);
					     rep="";
					     hexLength=val.length();
					     switch(hexLength){
						    case 1 :
						    	rep = "0000000";
						    	break;
						    case 2 :
						        rep = "000000";
						        break;
						    case 3 :
						    	rep = "00000";
						    	break;
						    case 4 :
						        rep = "0000";
						        break;
						    case 5 :
						    	rep = "000";
						    	break;
						    case 6 :
						        rep = "00";
						        break;
						    case 7 :
						    	rep = "0";
						    	break;
						    default: 
						       rep = "";
					     }
				         String S4 = "0x"+rep+Integer.toHexString(Soc4).toUpperCase();
				         if (S4.length()==1) {
				        	 rep = "0000000";
				         }
					    // This branch returns, so no code below runs unless there is a cycle
					    // pointer and a nonzero device value.
					    if(Pcycle==null || device == 0) {
					    	Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Failed to communicate with target !"));
							message.setHeaderText(null);
							message.initOwner(LockRDP1.getScene().getWindow());
							message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
							message.showAndWait();
							initializeDebugAuth();
							return;
					    }else {
				         
				         // Both values are read as NUL-terminated C strings starting at offset 0
				         // of their native buffers.
				         String cycle = Pcycle.getString(0);
				         String crypto = Pcrypto.getString(0);
				         
				         String crp = crypto;
				         
				         String cryptoCopy = crypto;
				         String Crypto_Key = "Ecdsa-P256 SHA256";
				         String Crypto_Password = "ST Password";
				         
				         String Cycle_Open = "ST_LIFECYCLE_OPEN";
				         
				         
				         Pointer pwdPointer = prog.getPwdPointer();
				         Pointer keyPointer = prog.getKeyPointer();
				         Pointer certPointer = prog.getCertPointer();
				         Pointer permPointer = prog.getPerPointer();
				         Pointer countPointer = prog.getCountPointer();
				         // For example, device 1157 becomes "0x485"; this string, not the int, is
				         // what the permission branch compares against later.
				         String deviceHex = "0x"+Integer.toHexString(device).toUpperCase();
				         discoveryParams.clear();
						     
				         // A crypto string that matches one of the two known values becomes a
				         // short label for the table. Any other value is shown as received, and
				         // neither mode branch below runs.
				         if (crypto.equals(Crypto_Key))
				        	 crp = "Certificate";
				         if (crypto.equals(Crypto_Password))
				        	 crp = "Password";
				        	 
						 discoveryParams.clear();
				         // Replaces any earlier rows with the four discovered values in a fixed
				         // order; the no-selection model stops rows from being highlighted.
				         discoveryParams.addAll(
						 	new parsed("Locking Mechanism",crp),
						 	new parsed("Soc ID",S1+S2+S3+S4),
			    	    	new parsed("Life Cycle",cycle),
						 	new parsed("Device ID", deviceHex));
			    	 	DiscoveryTab.setItems(discoveryParams);
			    	 	DiscoveryTab.setSelectionModel(new TableNoSelection<>(DiscoveryTab));
			    	 	DiscoveryTab.setFixedCellSize(45);
	
				         

				         
				      
					     
					     
					     
					     
				
				   		 // Certificate mode builds one permission row for each entry received from
				   		 // the device.
				   		 if (crypto.equals(Crypto_Key)) {
			    	 		 e1.setManaged(true);
			    	 		 e1.setVisible(true);
				    	     s2.setManaged(true);
				    	     s2.setVisible(true);
				    	     s3.setManaged(true);
				    	     s3.setVisible(true);
				    		 permissionData.clear();

				   			for (int Pcounter = 0; Pcounter<PNumber.getInt(0);Pcounter++) {
								System.out.print("\n"+ PermissionArray[Pcounter] +"\n");
								permissionData.add(new permissions(PermissionArray[Pcounter]));
							}
							 	
				   			
				
							// For every device except 0x485 the radio buttons join group, which
							// makes the choice exclusive; for 0x485 each button can be set on its
							// own.
							if (!deviceHex.equals("0x485")) {
							for (int ind = 0; ind<PNumber.getInt(0);ind++ ) {
								System.out.print("\n"+ PNumber.getInt(0) +"\n");
									if(permissionData.isEmpty()) {
										System.out.print("\n DA permissions are empty \n");
									}else {
										permissionData.get(ind).select.setToggleGroup(group);
									}
							}
							}
				   			
							 check.setItems(permissionData);
							 // Requires at least two received permissions; with fewer, get(1)
							 // throws IndexOutOfBoundsException and the layout below is not
							 // updated.
							 permissions p =permissionData.get(1);
							 check.setFixedCellSize(40);
							 check.setMinWidth(400);					    		 
				   			 // Shows the V1/H1 and V2/H2 panes and hides V3/H3 and removes them
				   			 // from layout; V4 and H4 are only made invisible, and their managed
				   			 // flag is left as it was.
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
				   		 	 // Replaces any earlier handler on BS, so only values from the latest
				   		 	 // discovery are used. The handler captures the lifecycle string, the
				   		 	 // open-lifecycle name, the fixed strings, PNumber, the native
				   		 	 // pointers and the serial.
				   		 	 BS.setOnAction(event -> {
				   		 		
				   		 	
				   				_lambda$Disco$19(retry, cycle, Cycle_Open, pwd,key,certif,PNumber, per,keyPointer,certPointer,permPointer,countPointer,SN, event);
				   		 		});
				    	 }
				     
					     // Password mode uses eight fixed permission rows and never joins them to
					     // group, so their radio buttons act independently.
					     if (crypto.equals(Crypto_Password)) {
				        	 e1.setManaged(true);
				        	 e1.setVisible(true);
				    		 s3b.setManaged(true);
				        	 s3b.setVisible(true);
				    		 permissionData.clear();
				    		 permissionData.addAll(
				    				 new permissions("Non-Secure Intrusive Debug (Level1)"),
				    				 new permissions("Non-Secure Intrusive Debug (Level2)"),
				    				 new permissions("Non-Secure Intrusive Debug (Level3)"),
				    				 new permissions("Secure Intrusive Debug (Level1)"),
				    				 new permissions("Secure Intrusive Debug (Level2)"),
				    				 new permissions("Secure Intrusive Debug (Level3)"),
				    				 new permissions("Partial Regression"),
				    				 new permissions("Full Regression"));
					 
					 
					 		
						     check.setItems(permissionData);
							 // p is the second fixed row, "Non-Secure Intrusive Debug (Level2)",
							 // and it is the row passed to the BP handler.
							 permissions p =permissionData.get(1);
							 check.setFixedCellSize(40);
							 check.setMinWidth(400);
				
				   			

					    	 // The inverse of certificate mode: V1/H1 and V2/H2 are hidden and
					    	 // removed from layout, and V3/H3 are shown. V4/H4 stay invisible but
					    	 // managed, so they still take up space.
					    	 V1.setVisible(false);
		    	             V1.setManaged(false);
							 V2.setVisible(false);
							 V2.setManaged(false);
				    		 
				    		 H1.setVisible(false);
							 H1.setManaged(false);
				    		 H2.setVisible(false);
			    	         H2.setManaged(false);
			    	         
			    	         V3.setVisible(true);
			    	         V3.setManaged(true);
			    	         H3.setVisible(true);
			    	         H3.setManaged(true);
			    	         
			    	         V4.setVisible(false);
			    	         V4.setManaged(true);
			    	         H4.setVisible(false);
			    	         H4.setManaged(true);
			    	         // Replaces BP's handler on each password-mode discovery. This handler
			    	         // receives p and pwdPointer, where the BS handler receives PNumber
			    	         // and the count pointer.
			    	         BP.setOnAction(event -> {
			    	        				 _lambda$Disco$20(retry, cycle, Cycle_Open, pwd,key,certif,p, per,pwdPointer,keyPointer,certPointer,permPointer,SN, event);  
			    				    			} 
			    				    		);
					     }
					     
					}
					}
				}
			}
	}
