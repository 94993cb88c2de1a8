/*
 * JavaFX controller for a security window that drives two flows: debug-authentication file setup
 * and OB key provisioning. The browse handlers open a FileChooser and store each absolute path in
 * a capped combo box and a matching static list. They also remember the chosen folder on
 * MainWindowController and keep the latest path in a static filePath field. initializeDebugAuth
 * and initializeProvisionningInterface reset which layout boxes are shown and rebuild their
 * tables; Continue checks the key and certificate choices, and startprov hands the selected OB key
 * path to Programmer and reports the result on the main window's progress bar. configController
 * and mainController start as null and are dereferenced by these methods, so they need to hold
 * instances before those methods run.
 */
package com.st.controllers;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.sun.jna.WString;
import java.io.File;
import java.util.ArrayList;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class SecurityWindowController implements Initializable{
	
	@FXML
    private Button LockRDP1;
	
	 /**
	  * The lists are static, so the paths chosen so far outlive any one controller instance;
	  * initializeProvisionningInterface copies OBKEYFilesList back into its combo box. Each list
	  * is kept in the same order as its combo box items, because trimming removes index 0 from
	  * both together.
	  */
	 public static ArrayList<String> OBKEYFilesList = new ArrayList<String>();
	 public static ArrayList<String> DAKEYFilesList = new ArrayList<String>();
	 public static ArrayList<String> DACertFilesList = new ArrayList<String>();
	 public static ArrayList<String> DAPwdFilesList = new ArrayList<String>();
	 /**
	  * The most recently chosen or selected path for each file kind, set by the browse handlers
	  * and, for the OB key, by the editor listener.
	  */
	 public static String filePathOBKey;
	 public static String filePathDAKey;
	 public static String filePathDACert;
	 public static String filePathDAPwd;
	
	@FXML
    private  ComboBox<String> OBKeyFile;
	@FXML
    private  ComboBox<String> DAKeyFile;
	@FXML
    private  ComboBox<String> DACertFile;
	@FXML
    private  ComboBox<String> DAPwdFile;
	@FXML
	private  ComboBox<String> otpPathCombobox;
	@FXML
	private  TextField disp;
	
	@FXML
    private Button KB;
	 
	@FXML
    private Button CB;
	 
	@FXML
    private Button BD;
	
	@FXML
    private Button BC;
	
	@FXML
    private VBox V1;
	
	@FXML
    private VBox V2;
	
	@FXML
    private VBox V3;
	
	@FXML
    private VBox V4;
	
	@FXML
	private VBox Mustang;
	
	@FXML
	private VBox Little;
	
	@FXML
	private VBox BlueNRG;
	
	
	@FXML
    private HBox H1;
	
	@FXML
    private HBox H2;
	
	@FXML
    private HBox H3;
	
	@FXML
    private HBox H4;
	
	@FXML
    private HBox s1;
	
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
	
	@FXML
    private Tab OBKeyProv;
	
	
	@FXML
	public Label description;
	
	@FXML
	public Label desc;
	
	@FXML
	public Button DApwdbrowse;
	
	
	
	@FXML
    private TableView<parsed> obk;

    @FXML
    private TableView<permissions> check;

    @FXML
    private TableView<permissions> fake;
    
    /**
     * Empty class used only as the type argument of the DiscoveryTab cell factories. The rows
     * actually stored there are parsed objects, and the property lookup works by name at run time,
     * so this type does not affect what the cells show.
     */
    public class discoveryParams{

	}
    @FXML
    private TableView<parsed> DiscoveryTab;
    
    /**
     * Row model for the two-column name/value tables. The public getName and getValue getters are
     * what PropertyValueFactory reads when a column asks for the "name" or "value" property.
     */
    public class parsed{
    	
        public parsed(String n, String v){
	            this.name = new SimpleStringProperty(n);
	            this.value = new SimpleStringProperty(v);
        }
        
        public String getName() {
	          return name.get();
	        }
        public void setName(String pName) {
            name.set(pName);
          }
        public String getValue() {
	          return value.get();
	        }
        public void setValue(String pvalue) {  value.set(pvalue);}
	      public SimpleStringProperty name;
	      public SimpleStringProperty value;
	    }
	    
	    /**
	     * parsedData backs the obk table and is emptied by clearProv. The discoveryParams list
	     * backs DiscoveryTab, and permissionData is cleared on each debug-authentication reset.
	     */
	    ObservableList<parsed> parsedData = FXCollections.observableArrayList();
	   
	    ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();
	    ObservableList<permissions> permissionData = FXCollections.observableArrayList();
	    
	    private Programmer prog = Programmer.getInstance();
	    private ConfigController configController = null;
	    private MainWindowController mainController=null;

	    @FXML
	    public Hyperlink Eye;
	
	   
	  
	
	    public static BooleanProperty isConnected=new SimpleBooleanProperty(false);
	    
	    /**
	     * Proceeds only when both DAKeyFile and DACertFile have a selected item; the password
	     * choice is not checked here. On success it disables BC and swaps which step rows are
	     * shown (s1, e2, s3 on; e1, s2, e3 off) and reveals V4 and H4.
	     */
	    @FXML
		private void Continue(){

	    	if ((((DAKeyFile.getSelectionModel()
	                .getSelectedItem()!=null))) &&
	    		(((DACertFile.getSelectionModel()
	                .getSelectedItem()!=null)))) 
	    	{
	    	BC.setDisable(true);
	    	s1.setVisible(true);
			s1.setManaged(true);
			e1.setVisible(false);
			e1.setManaged(false);
			s2.setVisible(false);
			
			s2.setManaged(false);
			e2.setVisible(true);
			e2.setManaged(true);
			s3.setVisible(true);
			s3.setManaged(true);
			e3.setVisible(false);
			e3.setManaged(false);
			V4.setVisible(true);
			V4.setManaged(true);
			H4.setVisible(true);
			H4.setManaged(true);
	    
	    	}
	    	else
	    	{
	    		//show warning alert
	            Alert message = new Alert(AlertType.ERROR,LanguageUtility.getTranslatedMessage("please enter the correct file paths"));
				message.setHeaderText(null);
				// Owning the alert by this window keeps it in front of the security window. This
				// requires LockRDP1 to be attached to a shown scene.
				message.initOwner(LockRDP1.getScene().getWindow());  
				message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				message.showAndWait();
	    	
	    	}
	    	  	
	    	
		}
	    
	    
	    /**
	     * The main progress bar is reset to 0 before the chooser opens, so it is cleared even when
	     * the dialog is cancelled. Only a picked file changes the s1/e1 and s3b/e3b rows.
	     */
	    @FXML
		 void PwdBrowse(ActionEvent event) {
	    	mainController.progressBar.setProgress(0.0);
	    	mainController.progressBar.setStyle("-fx-accent: #BACB16");
	    	mainController.percent.setText("0%");
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Password File"));
			fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Password files"), "*.bin"));
			// The chooser starts in the last used folder only if that folder still exists;
			// otherwise it opens in its default location.
			if (MainWindowController.lastOpenFileDAPwd != null) {
				if (MainWindowController.lastOpenFileDAPwd.exists()) {
					fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDAPwd);
				}
			}
			File file = fileChooser.showOpenDialog(DApwdbrowse.getScene().getWindow());
			if (file != null) {
				setDAPwdFile(file);
				s1.setVisible(false);
				s1.setManaged(false);
				e1.setVisible(true);
				e1.setManaged(true);
				s3b.setVisible(true);
				s3b.setManaged(true);
				e3b.setVisible(false);
				e3b.setManaged(false);
			}
	    }
	    
	    
	    /**
	     * Adds the path only if the combo box does not already hold it, and removes the oldest
	     * entry first once the box is over ten items. For example, with 10 items the size check
	     * passes and the box grows to 11; with 11 items index 0 is removed and the new path is
	     * appended, so the size stays at 11. A path that is already listed is still selected and
	     * its folder remembered.
	     */
	    public void setDAPwdFile(File file) {
	    	if(!(DAPwdFile.getItems().contains(file.getAbsolutePath()))){
	    		if (DAPwdFile.getItems().size() <=10 ){
	    			DAPwdFilesList.add(file.getAbsolutePath());
	    			DAPwdFile.getItems().add(file.getAbsolutePath());
	    		}
	    		else{
	    			DAPwdFilesList.remove(0);
	    			DAPwdFile.getItems().remove(0);
	    			DAPwdFilesList.add(file.getAbsolutePath());
	    			DAPwdFile.getItems().add(file.getAbsolutePath());
	    		}
	    	}
	    	// Remembering the parent folder makes the next PwdBrowse chooser open where this file
	    	// was found.
	    	MainWindowController.lastOpenFileDAPwd = file.getParentFile();
	    	DAPwdFile.getSelectionModel().select(file.getAbsolutePath());
	    	filePathDAPwd = file.getAbsolutePath();
	    }
	    
	    
	    /**
	     * Same flow as PwdBrowse for .pem key files, but it leaves the progress bar and step rows
	     * alone. The chosen path ends up selected in DAKeyFile and stored in filePathDAKey, which
	     * Continue later checks through the combo selection.
	     */
	    @FXML
		 void keybrowse(ActionEvent event) { 
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Key File"));
			fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Key files"), "*.pem"));
			if (mainController.lastOpenFileDAKey != null) {
				if (mainController.lastOpenFileDAKey.exists()) {
					fileChooser.setInitialDirectory(mainController.lastOpenFileDAKey);
				}
			}
			File file = fileChooser.showOpenDialog(KB.getScene().getWindow());
			if (file != null) {
				
				
		   	  	  // Same eleven-entry cap as setDAPwdFile: append while the box holds ten or
		   	  	  // fewer, otherwise drop index 0 from both the static list and the combo box
		   	  	  // before appending.
		   	  	  if(!(DAKeyFile.getItems().contains(file.getAbsolutePath()))){
		        		if (DAKeyFile.getItems().size() <=10 ){

		        		DAKEYFilesList.add(file.getAbsolutePath());
		                DAKeyFile.getItems().add(file.getAbsolutePath());
		        		}
		        		else{ 
		        			DAKEYFilesList.remove(0);
		        			DAKeyFile.getItems().remove(0);
		        			DAKEYFilesList.add(file.getAbsolutePath());
		        			DAKeyFile.getItems().add(file.getAbsolutePath());
		        		}
		        			}
		   	  
				mainController.lastOpenFileDAKey = file.getParentFile();
				DAKeyFile.getSelectionModel().select(file.getAbsolutePath());
				filePathDAKey = file.getAbsolutePath();
	  	
			}
			
		}
	    
	    
	    /**
	     * Certificate counterpart of keybrowse. The filter accepts the three listed extensions
	     * under one label, and the result fills DACertFile and filePathDACert.
	     */
	    @FXML
		 void certbrowse(ActionEvent event) { 
	    	FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open Certificate File"));
			fileChooser.getExtensionFilters().add(new ExtensionFilter(LanguageUtility.getTranslatedMessage("Certificate files"),
					"*.b64", "*.cert", "*.EcdsaP256"));

			if (mainController.lastOpenFileDACert != null) {
				if (mainController.lastOpenFileDACert.exists()) {
					fileChooser.setInitialDirectory(mainController.lastOpenFileDACert);
				}
			}
			File file = fileChooser.showOpenDialog(CB.getScene().getWindow());
			if (file != null) {
				
				
		   	  	  if(!(DACertFile.getItems().contains(file.getAbsolutePath()))){
		        		if (DACertFile.getItems().size() <=10 ){
		        		DACertFilesList.add(file.getAbsolutePath());
		                DACertFile.getItems().add(file.getAbsolutePath());
		        		}
		        		else{
		        			DACertFilesList.remove(0);
		        			DACertFile.getItems().remove(0);
		        			DACertFilesList.add(file.getAbsolutePath());
		        			DACertFile.getItems().add(file.getAbsolutePath());
		        		}
		        			}
			
			mainController.lastOpenFileDACert = file.getParentFile();
			DACertFile.getSelectionModel().select(file.getAbsolutePath());
			filePathDACert = file.getAbsolutePath();
	  	
			}
	    	
	    } 
	    
	    
	    /**
	     * Puts the debug-authentication view back in its first state. BC is enabled, every s/e
	     * step row and every V/H box is hidden, and the password selection is cleared. The
	     * permission and discovery tables are then set up.
	     */
	    public void initializeDebugAuth(){
	    	String s =new String( LanguageUtility.getTranslatedMessage("Used to lock device once the debug has been")+"\n"
	        		+ LanguageUtility.getTranslatedMessage("opened through Debug Authentication process.")+"\n"
	        		+ LanguageUtility.getTranslatedMessage("Applicable only when the feature is available."));
	        desc.setText(s);
	        desc.setStyle(String.valueOf(10));
	        BD.setStyle("-fx-font-size:16; -fx-font-weight:bold"); 
	        fake.setVisible(false);
	        BC.setDisable(false);
	    	s1.setManaged(false);
		    s1.setVisible(false);
			s2.setManaged(false);
			s2.setVisible(false);
			s3.setManaged(false);
			s3.setVisible(false);
			s3b.setVisible(false);
			s3b.setManaged(false);
			e1.setManaged(false);
			e1.setVisible(false);
			e2.setManaged(false);
			e2.setVisible(false);
			e3.setManaged(false);
			e3.setVisible(false);
			e3b.setVisible(false);
			e3b.setManaged(false);
		    DAPwdFile.getSelectionModel().clearSelection();
		    V1.setVisible(false);
		    V1.setManaged(false);
		    H1.setVisible(false);
	    	H1.setManaged(false);
	    	V2.setVisible(false);
	    	V2.setManaged(false);
	    	H2.setVisible(false);
	    	H2.setManaged(false);
	    	V3.setVisible(false);
	    	V3.setManaged(false);
	    	H3.setVisible(false);
	    	H3.setManaged(false);
	    	V4.setVisible(false);
	    	V4.setManaged(false);
	    	H4.setVisible(false);
	    	H4.setManaged(false);

	    	
	    	permissionData.clear();
			// New columns are built on every call, but they are added to the check table only
			// while it has no columns. Later calls therefore leave the columns already shown
			// unchanged.
			TableColumn Permission = new TableColumn(LanguageUtility.getTranslatedMessage(" Permission "));
	    	TableColumn Select = new TableColumn(LanguageUtility.getTranslatedMessage("Select"));
	        if(check.getColumns().isEmpty()){
	        	check.getColumns().addAll( Permission, Select);
	        }
	        Permission.setCellValueFactory(new PropertyValueFactory<permissions, String>(LanguageUtility.getTranslatedMessage("name")));
	        Select.setCellValueFactory(new PropertyValueFactory<permissions, String>(LanguageUtility.getTranslatedMessage("select")));
	        Permission.setMinWidth(300);
	        check.setFixedCellSize(40);
	        check.setMinWidth(400);
	        
	        // DiscoveryTab gets its name/value columns only once. Its rows are rebuilt on every
	        // call as four placeholder entries whose value is "--".
	        if (DiscoveryTab.getColumns().isEmpty()) {
	            TableColumn name = new TableColumn(LanguageUtility.getTranslatedMessage("name"));
	            TableColumn value = new TableColumn((LanguageUtility.getTranslatedMessage("value")));
	            value.setMinWidth(230);
	            name.setMinWidth(60);
		        DiscoveryTab.getColumns().addAll(name, value);
	            name.setCellValueFactory(new PropertyValueFactory<discoveryParams, String>(LanguageUtility.getTranslatedMessage("name")));
	            value.setCellValueFactory(new PropertyValueFactory<discoveryParams, String>(LanguageUtility.getTranslatedMessage("value")));
	          }
	        	discoveryParams.clear();
	        	discoveryParams.addAll(new parsed(LanguageUtility.getTranslatedMessage("Locking Mechanism"),"--"), 
  		     	new parsed(LanguageUtility.getTranslatedMessage("Soc ID"),"--"), 
  		    	new parsed(LanguageUtility.getTranslatedMessage("Life Cycle"),"--"), 
  		    	new parsed(LanguageUtility.getTranslatedMessage("Device ID"),"--"));
  		    	
  		    	DiscoveryTab.setItems(discoveryParams);
  		    	DiscoveryTab.setFixedCellSize(45);
	        
	    }
	    /**
	     * Empties both the row data and the columns of obk, so initializeProvisionningInterface
	     * can add one fresh name/value column pair on each call without duplicates.
	     */
	    private void clearProv(){
	    parsedData.clear();
	    obk.getItems().clear();
	    obk.getColumns().clear(); 
        }
	    /**
	     * Starts with the OB key tab disabled and enables it only on a connected target. Then, in
	     * order, it restores the saved OB key paths, hooks the editor listener, writes the
	     * description and rebuilds the obk table. The table part runs whether or not a target is
	     * connected.
	     */
	    public void initializeProvisionningInterface(){
	    	clearProv();
	    	OBKeyProv.setDisable(true);	        	
	        if(configController.isConnected){
	        	BlueNRG.setVisible(false);
	        	BlueNRG.setManaged(false);
	        	// This branch is taken when the link is ST-LINK or DFU, when the first port entry
	        	// is the "No COM detected" text, or when the device ID is not a BlueNrgSpirit one.
	        	// Because of short-circuit evaluation, the port list and device ID are examined
	        	// only when neither interface flag is set.
	        	if((ConfigController.isSTLINKInterface||ConfigController.isDFUInterface) || configController.port.getItems().get(0)=="No COM detected" || !(com.st.utility.Utility.isBlueNrgSpirit(configController.b.deviceId))){
	        	// Within that branch, only the five listed device IDs enable the tab. 0x474 and
	        	// 0x486 show the Little box, while 0x478, 0x484 and 0x485 show Mustang. For
	        	// example, 0x484 enables the tab with Mustang visible; any other ID leaves the tab
	        	// disabled and both boxes unchanged.
	        	if(configController.b.deviceId==0x474||configController.b.deviceId==0x484||configController.b.deviceId==0x485||configController.b.deviceId==0x478||configController.b.deviceId==0x486){
	        		OBKeyProv.setDisable(false);
	        	if(configController.b.deviceId!=0x474&&configController.b.deviceId!=0x486){
	        		Mustang.setVisible(true);
	        		Mustang.setManaged(true);
	        		Little.setVisible(false);
	        		Little.setManaged(false);	
	        		}
	        	else{
	        		Mustang.setVisible(false);
	        		Mustang.setManaged(false);
	        		Little.setVisible(true);
	        		Little.setManaged(true);
	        		}
	        	 }}else{OBKeyProv.setDisable(false);
	        	 Mustang.setVisible(false);
	        	 Mustang.setManaged(false);
	        	 Little.setVisible(false);
	        	 Little.setVisible(false);
	        	 Little.setManaged(false);	
	        	 BlueNRG.setVisible(true);
	        	 BlueNRG.setManaged(true);
	        	 otpPathCombobox.setOnAction(e->_lambda$initializeProvisionningInterface$21((ActionEvent)e));
	        	
	        	
	        }
	        	// The MPU check runs after the device branches, so it disables the tab even when a
	        	// branch above enabled it.
	        	if(prog.isMPU){
	        		OBKeyProv.setDisable(true);
	        		}	
	        }
	        
	     // restoring the list of OB key files already chosen
	        if(!(OBKEYFilesList.isEmpty())){
	        	// Copies the saved OB key paths into the combo box in their stored order. It then
	        	// selects filePathOBKey if it is among them, otherwise the last, most recently
	        	// added entry.
	        	for(int i=0;i<OBKEYFilesList.size();i++){
	        		OBKeyFile.getItems().add( OBKEYFilesList.get(i));	
	        	}
	        	if(OBKeyFile.getItems().contains(filePathOBKey))
	        	OBKeyFile.getSelectionModel().select(filePathOBKey);
	        	else
	        		OBKeyFile.getSelectionModel().select(OBKeyFile.getItems().size() - 1);
	        	}
	
	        OBKeyFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(ObservableValue<? extends String> observable,
	        String oldValue, String newValue) {
	        	// The path comes from the selection model rather than the typed text, so
	        	// filePathOBKey follows the selected item whenever the editor text changes.
	        	filePathOBKey = OBKeyFile.getSelectionModel().getSelectedItem();
	        	
	        }
	        });
		        disp.setVisible(false);
		        disp.setManaged(false);	
		        Button OBKP = new Button();
		        OBKP.setAlignment(Pos.BOTTOM_RIGHT);
			 	String s = new String(LanguageUtility.getTranslatedMessage("•The OB key file is used to program OBKey content.")+"\n\n" +
		                		LanguageUtility.getTranslatedMessage("•OBKey files are generated by STM32 Trusted Package Creator based on XML template.")+"\n\n"+
		                		LanguageUtility.getTranslatedMessage("•OBK file info:")+"\n\n"+"\t"+
		                        LanguageUtility.getTranslatedMessage("1) Destination address: OBKey physical address.")+"\n\t" +
		                	    LanguageUtility.getTranslatedMessage("2) DoEncrypt: whether it’s needed to request OBKey encryption or not.")+"\n\t"+
		                		LanguageUtility.getTranslatedMessage("3) Size: OBKey size to be programmed."));
		        	        description.setText(s);
		        	        description.setStyle(String.valueOf(10));
		        	       		        	 
		        // clearProv has just removed the old columns, so this pair is the only one in obk.
		        // The property names resolve through parsed's getters.
		        TableColumn  name = new TableColumn (LanguageUtility.getTranslatedMessage("name"));
		        TableColumn  value = new TableColumn (LanguageUtility.getTranslatedMessage("value"));	            	 
		        obk.getColumns().addAll(name, value);
		            	 
		        name.setCellValueFactory(new PropertyValueFactory<parsed, String>(LanguageUtility.getTranslatedMessage("name")));
		        value.setCellValueFactory(new PropertyValueFactory<parsed, String>(LanguageUtility.getTranslatedMessage("value")));
		    
		        
		        // Three placeholder rows with empty values, in the order Destination, Size, Do
		        // Encrypt.
		        parsedData.addAll(new parsed(LanguageUtility.getTranslatedMessage("Destination"),""), new parsed(LanguageUtility.getTranslatedMessage("Size"),""), new parsed(LanguageUtility.getTranslatedMessage("Do Encrypt"),""));
		    	obk.setItems(parsedData);		    	    
		        obk.setFixedCellSize(80);
		        Eye.setOnAction(e->_lambda$initializeProvisionningInterface$22((ActionEvent)e));
	        	      
	        	
	    }
	    
	    /**
	     * Sends the currently selected OB key path to the native programmer as a JNA wide string.
	     * The progress bar is set to 0.75 with a "50%" label before the blocking call and moved to
	     * full afterwards.
	     */
	    @FXML
		public void startprov(){
	    	String File = OBKeyFile.getSelectionModel()
	    	        .getSelectedItem();
	    	WString obkFilepath = new WString(File);
	    		mainController.progressBar.setProgress(0.75);
	    		mainController.progressBar.setStyle("-fx-accent: #BACB16");
	    		mainController.percent.setText("50%");
	     		// A return value of 0 is treated as success. Any other value still fills the bar
	     		// to 100% and only switches its accent color, without showing an alert.
	     		int prov = prog.OBkeyProv( obkFilepath);
	     		if(prov==0){
	        		
	    			mainController.progressBar.setProgress(1.0);
	    	    	mainController.progressBar.setStyle("-fx-accent: #BACB16");
	    	    	mainController.percent.setText("100%");
	        	}else{
	        		
	    			mainController.progressBar.setProgress(1.0);
	    	    	mainController.progressBar.setStyle("-fx-accent: #AE0158");
	    	    	mainController.percent.setText("100%");
	        	}
	     	
	     } 	

}
