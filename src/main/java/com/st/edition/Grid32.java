/*
 * Shows memory as a JavaFX table, either as rows of 16 bytes in hex word cells with an ASCII
 * column, or as partition and TSV partition-list tables, and writes edited cells back to the
 * target through the shared Programmer. readDeviceMemory and readDataFromFile call prepareGrid to
 * pick a column layout, then fill data with one GridModel32 per row; the TSV and partition views
 * use the displayData overload that takes a ConfigController. Word cells are HexCell instances:
 * commitEdit validates the input and fires the column's edit-commit handler. That handler writes
 * on a worker thread, reads the bytes back to compare them, and asks the EditionWindow to reread
 * memory. Several static fields are shared by every grid: the live flag and its per-row byte
 * counter, the last edited value and row used for highlighting, and the scroll position restored
 * after a reread. In live mode each reread flags changed bytes in dataZUp so HexCell can tint
 * them.
 */
package com.st.edition;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.app.Main;
import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.files.FileData;
import com.st.files.FileTsvData;
import com.st.files.FileType;
import com.st.files.ProgUtility;
import com.st.utility.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.util.Callback;

/**
 * The layout is chosen by whether fileData is null and by its fileType; the same instance can be
 * re-laid out by each read or display call.
 */
public class Grid32 extends TableView<GridModel32>
{
	// columns
	protected TableColumn<GridModel32, String> mainCol = null;

	/**
	 * Hex layout leaf columns: the address, one cell per 4-byte word at offsets 0, 4, 8 and C, and
	 * the row's ASCII text. They are built only when initColumns skips the TSV branch, and
	 * addressCol stays null when the constructor asks to remove the address.
	 */
	protected TableColumn<GridModel32, String> addressCol = null;
	protected TableColumn<GridModel32, String> zeroCol = null;
	protected TableColumn<GridModel32, String> fourCol = null;
	protected TableColumn<GridModel32, String> eightCol = null;
	protected TableColumn<GridModel32, String> cCol = null;
	protected TableColumn<GridModel32, String> asciiCol = null;

	// grid for tsv table view
	protected TableColumn<GridModel32, CheckBox> selCol = null;
	/**
	 * Built only by the TSV branch of initColumns; nameCol and idCol are rebuilt with other titles
	 * in the partition layout.
	 */
	protected TableColumn<GridModel32, String> optCol = null;
	protected TableColumn<GridModel32, String> idCol = null;
	public TableColumn<GridModel32, String> nameCol = null;
	protected TableColumn<GridModel32, String> typeCol = null;
	protected TableColumn<GridModel32, String> ipCol = null;
	protected TableColumn<GridModel32, String> offsetCol = null;
	protected TableColumn<GridModel32, String> binaryCol = null;
	
	/**
	 * Row 0 holds the bytes of the previous device read and row 1 a 0/1 flag per byte, set when a
	 * live reread saw that byte change. readDeviceMemory reallocates both rows to the read size,
	 * and HexCell indexes them by the row's index plus the byte offset inside the row.
	 */
	protected byte[][] dataZUp = new byte[2][1048576]; //0-Value 1-If_Updated

	protected TableColumn<GridModel32, String> sizeCol = null;
	protected TableColumn<GridModel32, String> sizeUnitCol = null;
	protected TableColumn<GridModel32, String> accessRightsCol = null;

	// observable data
	public ObservableList<GridModel32> data;
	/**
	 * Null for a device memory grid (see isDevice). Otherwise its fileType picks the layout, and
	 * the casts to FileData or FileTsvData in the read and display methods rely on the object
	 * matching that type.
	 */
	public FileType fileData;
	
	/**
	 * Text of the last copied, cut or sent cell, shared by every HexCell of this grid, so paste in
	 * one cell can reuse a value copied from another.
	 */
	private String clip;
	/**
	 * Index of the first file segment that overlapped the requested window, or -1 if none; the
	 * address cell factory reads it later to choose which segments to shade.
	 */
	private int FirstFoundSeg;	
	// device connection
	protected Programmer programmer = Programmer.getInstance();
	
	/**
	 * Built in initCellCallBacks and attached to the word columns by initCellsFactories and
	 * initCellWriteMemory, so initCellCallBacks must run before them or the columns receive null
	 * factories and handlers.
	 */
	protected Callback<TableColumn<GridModel32, String>, TableCell<GridModel32, String>> tableCallBack;
	protected EventHandler<TableColumn.CellEditEvent<GridModel32, String>> tableEditEvent;
	protected EventHandler<TableColumn.CellEditEvent<GridModel32, String>> asciiTableEditEvent;

	//scroll bar old value
	static double scrollBarOldValue=0;
	//scroll bar new value: 0 to 1
	public static double scrollBarNewValue=0;
	//grid vertical scroll bar
	public static ScrollBar verticalBar;

	//Live operation - used to highlight changes done by the processor.
	private static boolean LiveUp = false;
	/**
	 * Byte offset inside the current row reached by the live highlighter. HexCell adds each cell's
	 * byte count and resets it at 16 or when a new row starts; lastIndex holds the row index seen
	 * last.
	 */
	private static int superIndex = 0;
	private static int lastIndex = 0;	
	private static int superIndexParse = 4;
	private static long lastTime=0;
	
	//used to get the actual edit cell
	static GridModel32 editTableCell;
	/**
	 * Scratch holder for the row a HexCell is rendering; it is static, so every grid and cell
	 * overwrites the same reference.
	 */
	static GridModel32 row32;
	
	//used to store the edit cell value - use to generate a custom value
	static long editItemValue=Long.parseLong("DEADEAD", 16);
	/**
	 * Set when the user selects a row. It tells the edit commit to save the scroll position and
	 * the next successful read to restore it, and is then cleared.
	 */
	static boolean editItemScroll=false;
	/**
	 * Row of the last committed cell. After the next successful device read, the table scrolls to
	 * it when a saved scroll value exists, and it is then reset to 0.
	 */
	private int lineIndex=0;
	/**
	 * Thread of the latest readDeviceMemory task, replaced on each call; it is a daemon so it does
	 * not keep the JVM alive.
	 */
	public static Thread readMemoryThread = null;
	/**
	 * Set to the pointer holder of the last successful device read.
	 */
	public static PointerByReference lastDataRead = null;
	public static int lastSize = 0;
	/**
	 * When true, HexCell shades cells whose text equals patternFind, ignoring case.
	 */
	public static boolean isGridFind = false;
	public static String patternFind = "";
	
	/**
	 * 0 puts the address and word columns directly in the table. Any other value shows them nested
	 * under mainCol and enables difference shading; 1 also shifts each stored difference column by
	 * one.
	 */
	protected int gridType = 0;

	protected String sGridName = "";
	protected String sFilePath = "";
	/**
	 * Row and column pairs of cells to shade as different, compared one-based in
	 * displayDifferentData; null disables that shading.
	 */
	protected IProgrammer.differentDataValues[] diffDataValues = null;

	/**
	 * Set by readDeviceMemory and readDataFromFile; the fill, blank check and compare menu actions
	 * are skipped while it is null.
	 */
	private MainWindowController oMainController=null;
	/**
	 * Scroll bar that already has this grid's value listener, so repeated reads do not stack
	 * listeners on the same bar.
	 */
	private ScrollBar listenedBar = null;
	/**
	 * Makes the row selection listener attach once per grid.
	 */
	private boolean selectionListenerAdded = false;
	
	/**
	 * Order matters: the columns must exist before cell factories and edit handlers are set on
	 * them, and the handlers must exist before initCellsFactories and initCellWriteMemory attach
	 * them. The table stays editable only for a device grid.
	 */
	public Grid32(FileType fileData, boolean bRemoveAddress, String sGridName){
		//grid constructor
		this.fileData = fileData;
		this.sGridName = sGridName;
		initGrid();
		initColumns(bRemoveAddress);
		initCellCallBacks();
		initCellsFactories();
		initCellWriteMemory();
		//if there is no file, then it means is a memory grid, so is editable
		if(!isDevice())
		{
			setEditable(false);
		}
	}
	
	/**
	 * Binds data as the table's items and enables single-cell selection so each hex word can be
	 * edited on its own. getResource returns null when the stylesheet is missing from the
	 * classpath, and toString then throws.
	 */
	protected void initGrid()
	{
		//add observable list to grid
		data = FXCollections.observableArrayList();
		//allow cell selection
		getSelectionModel().setCellSelectionEnabled(true);
		//grid is editable
		setEditable(true);
		//set data
		setItems(data);
		getStylesheets().add(getClass().getResource("/styles/Edition.css").toString());
	}
	
	/**
	 * A TSV file gets only the eight TSV columns; every other grid gets both the partition columns
	 * and the hex columns, and prepareGrid later chooses which to show. The hex columns sit under
	 * mainCol, titled with the grid name; with bRemoveAddress the address column is never created.
	 */
	protected void initColumns(boolean bRemoveAddress)
	{
		boolean initDone=false;
		//define the columns
		if(fileData!=null)
		{
			if (fileData.fileType == ProgUtility.fType.FTYPE_TSV.ordinal())
			{
				selCol = new TableColumn<GridModel32, CheckBox>(LanguageUtility.getTranslatedMessage("Select"));
				optCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Opt"));
				idCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Id"));
				nameCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Name"));
				typeCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Type"));
				ipCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("IP"));
				offsetCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Offset"));
				binaryCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Binary"));
				//disable sort by column click
				selCol.setSortable(false);
				optCol.setSortable(false);
				idCol.setSortable(false);
				nameCol.setSortable(false);
				typeCol.setSortable(false);
				ipCol.setSortable(false);
				offsetCol.setSortable(false);
				binaryCol.setSortable(false);
	
				//set the cell factories. Use of PropertyValueFactory implies that the objects are of type Property
				selCol.setCellValueFactory(
					    new Callback<TableColumn.CellDataFeatures<GridModel32, CheckBox>, ObservableValue<CheckBox>>() {
	
					        @Override
					        public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<GridModel32, CheckBox> arg0) {
					            // A new CheckBox is made each time the value factory runs, seeded
					            // from the row's sel value; its listener writes every toggle back
					            // to the row.
					            CheckBox checkBox = new CheckBox();
					            final GridModel32 user = arg0.getValue();
					            if (user.sel.getValue() == true){
					                checkBox.setSelected(true);
					            }
					            checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
					                @Override
					                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
					                    user.setSel(new_val);
					                    //alert window for deselect 0x1 - inform user for the driver which will be loaded for this partition
					                    if(user.id.equals("0x1") && new_val == false){
					                		Alert message = new Alert(Alert.AlertType.WARNING,LanguageUtility.getTranslatedMessage("You are going to deselect partition number 0x01 !")+ " \n"+ user.getName()
					                				+ " "+LanguageUtility.getTranslatedMessage("will be forced in programmer mode from the already loaded FSBL"));
					            		message.setHeaderText(null);
					            		if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
										message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
										message.showAndWait();		
					                }
					                //alert window for deselect 0x3 - inform user for the driver which will be loaded for this partition
	                				if(user.id.equals("0x3") && new_val == false){
					                		Alert message = new Alert(Alert.AlertType.WARNING,LanguageUtility.getTranslatedMessage("You are going to deselect partition number 0x03 !")+ " \n"+ user.getName()
					                				+ " "+LanguageUtility.getTranslatedMessage("will be forced in programmer mode from the already loaded SSBL"));
					                		message.setHeaderText(null);
					                		message.initOwner(Main.parentStage);
					                		message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					                		message.showAndWait();									
					                }
					            }
					            });
					            return new SimpleObjectProperty<CheckBox>(checkBox);
					        }
					    });
				
				// Each PropertyValueFactory looks up a property or getter of that name on
				// GridModel32 by reflection, so renaming a model member leaves the column showing
				// empty cells rather than failing to compile.
				optCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("opt"));
				idCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("id"));
				nameCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("name"));
				typeCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("type"));
				ipCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("ip"));
				offsetCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("offset"));
				binaryCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("binary"));
				//set the column ids used for styling
				selCol.setId("sel");
				optCol.setId("opt");
				idCol.setId("id");
				nameCol.setId("name");
				typeCol.setId("type");
				ipCol.setId("ip");
				offsetCol.setId("offset");
				binaryCol.setId("binary");
				initDone=true;
			}
		}
		// Runs for a memory grid and for any file that is not TSV.
		if((fileData==null) || (initDone==false))
		{
			nameCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Partition"));
			idCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Id"));
			sizeCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Size"));
			sizeUnitCol = new TableColumn<GridModel32, String>(" ");
			accessRightsCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Rights"));
			//disable sort by column click
			nameCol.setSortable(false);
			idCol.setSortable(false);
			sizeCol.setSortable(false);
			accessRightsCol.setSortable(false);

			nameCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("name"));
			idCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("id"));
			sizeCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("size"));
			sizeUnitCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("unit"));
			accessRightsCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("rights"));
			nameCol.setId("name");
			idCol.setId("id");
			sizeCol.setId("size");
			accessRightsCol.setId("rights");

			zeroCol = new TableColumn<GridModel32, String>("0");
			fourCol = new TableColumn<GridModel32, String>("4");
			eightCol = new TableColumn<GridModel32, String>("8");
			cCol = new TableColumn<GridModel32, String>("C");
			asciiCol = new TableColumn<GridModel32, String>("ASCII");
			//disable sort by column click
			zeroCol.setSortable(false);
			fourCol.setSortable(false);
			eightCol.setSortable(false);
			cCol.setSortable(false);
			asciiCol.setSortable(false);
			
			//set the cell factories. Use of PropertyValueFactory implies that the objects are of type Property
			zeroCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("zero"));
			fourCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("four"));
			eightCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("eight"));
			cCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("c"));
			asciiCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("ascii"));
			// Grouping column that holds the hex columns as children; prepareGrid shows it alone
			// when gridType is not 0.
			mainCol = new TableColumn<GridModel32, String>(sGridName);
			//disable sort by column click
			mainCol.setSortable(false);	

			if(bRemoveAddress == false)
			{
				addressCol = new TableColumn<GridModel32, String>(LanguageUtility.getTranslatedMessage("Address"));
				//disable sort by column click
				addressCol.setSortable(false);
				addressCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>("address"));
				//set the column id used for styling
				addressCol.setId("address");
				mainCol.setId(sGridName);
		        mainCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>(sGridName));
				mainCol.getColumns().addAll(addressCol,zeroCol, fourCol, eightCol, cCol, asciiCol);
		    }
			else 
			{			
				mainCol.setId(sGridName);
		        mainCol.setCellValueFactory(new PropertyValueFactory<GridModel32, String>(sGridName));
		    	mainCol.setText(sGridName);
				mainCol.getColumns().addAll(zeroCol, fourCol, eightCol, cCol, asciiCol);
	        }
			asciiCol.setId("ascii");
		}
	}
	
	protected void initCellCallBacks()
	{
		// Every word cell is a HexCell, which supplies the context menu, the hex validation and
		// all the highlighting.
		tableCallBack = new Callback<TableColumn<GridModel32, String>, TableCell<GridModel32, String>>() {
			@Override
			public TableCell<GridModel32, String> call(TableColumn<GridModel32, String> param) {
				return new HexCell();
			}
		};

		// Commits on the ASCII column write the whole 16-byte row at the row address. A shorter
		// entry is padded on the right with '0' characters; a longer one is rejected with an alert
		// and the grid is reread. Example: old text of 16 characters and new text "HI" becomes
		// "HI" followed by fourteen '0' characters.
		asciiTableEditEvent = new EventHandler<TableColumn.CellEditEvent<GridModel32, String>>() {
			public void handle(TableColumn.CellEditEvent<GridModel32, String> t) {
				String oldValue = t.getOldValue();
				String newValue = t.getNewValue();
				// Nothing is written when the text is unchanged.
				if (newValue != null && !oldValue.equals(newValue)) {
					//get the edition window as we need it in the threads
					final EditionWindow edit = EditionWindow.getInstance();
		        	//check if value's length is smaller or equal to old value's length
		        	if(newValue.length() <= oldValue.length()){
	        			int i;
	        			//if new value is smaller than old value, replace missing characters with 0
	        			for(i = newValue.length(); i < oldValue.length(); i++) newValue = newValue + "0";
						// The row's address text must be decodable by Long.decode, for example
						// 0x20000000; the later cast to int keeps its low 32 bits.
						long address = Long.decode(t.getTableView().getItems().get(t.getTablePosition().getRow()).getAddress());
						final int size = 16;
						final Pointer p = new Memory(size);
						//replace non printable characters by full stop
						newValue = newValue.replaceAll("\\p{C}", ".");
						//set the pointer
						for(i = 0; i < newValue.length(); i++){
							byte asciiByte = (byte)newValue.charAt(i);
							p.setByte(i, asciiByte);						
						}
						//write to memory in a separate thread
						Thread writeThread = new Thread(){
							// Runs off the FX thread, so every alert is posted with
							// Platform.runLater; the grid is reread at the end whatever the
							// outcome.
							@Override public void run(){
								//disable for edition
								edit.disableForEdition(true);

								// A nonzero result means failure, here and for ReadMemory below.
								int result = programmer.SectorEdit((int)address, p, size);
								//activate all after write
								edit.disableForEdition(false);
								//if write failed, inform user and exit
								if(result != 0){
				        			Platform.runLater(new Runnable(){
			        					@Override public void run(){
			        						Utility.messagePopup(Alert.AlertType.ERROR, "Write to memory failed", "Error", null, true);
			        					}		        					
			        				});

								}else{
									//read the memory to verify
									PointerByReference dataPointer = new PointerByReference();
									// Reads the same 16 bytes back; the analytics request is sent
									// only when this read succeeds.
									result = programmer.ReadMemory((int)address, dataPointer, size);
									if (result != 0) {
				        				Platform.runLater(new Runnable(){
				        					@Override public void run(){
												//display an alert telling program could not read memory
												Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Memory read failed"));
												message.setHeaderText(null);
												if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
												message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
												message.showAndWait();				        						
				        					}
				        				});
									}else{
										//send GUI message to analytics server
										String features = "[false, false, false, false, true, false, false, false]";
										AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", features, false);									
									}
									//check if written value is the same with read value
									byte[] dataReference = result != 0 ? p.getByteArray(0, size) : dataPointer.getValue().getByteArray(0, size);						
									// When the readback failed, the reference is the written
									// buffer itself, so the comparison passes and only the
									// read-failure alert shows. Native memory from a successful
									// read is freed before the copied arrays are compared.
									byte[] dataCheck = p.getByteArray(0, size);
									if (result == 0) programmer.FreeLibraryMemory(dataPointer.getValue());
									if (!Arrays.equals(dataCheck, dataReference)){
				        				Platform.runLater(new Runnable(){
				        					@Override public void run(){
												//display an alert telling the values are different
												Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Memory edition verification failed"));
												message.setHeaderText(null);
												if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
												message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
												message.showAndWait();				        						
				        					}
				        				});
									}											
								}
			    				//refresh memory grid
			    				Platform.runLater(new Runnable(){
			    					@Override public void run(){
			    						edit.readMainMemory();								
			    					}
			    				});
							}							
						};
						writeThread.setName("Sector edit");
						writeThread.start();	    			
		    			}else{
		            		Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Invalid value"));
		            		message.setHeaderText(null);
		            		if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
							message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		            		message.showAndWait();
		            		//refresh memory grid
		            		edit.readMainMemory();
	        		}
				}	
			}
		};
		
		// Commits on a word column write only that cell's bytes. A shorter entry is left-padded
		// with '0' to the old length; a longer one is rejected with an alert and the grid is
		// reread.
		tableEditEvent = new EventHandler<TableColumn.CellEditEvent<GridModel32, String>>() {
			public void handle(TableColumn.CellEditEvent<GridModel32, String> t) {
				String oldValue = t.getOldValue();
				String newValue = t.getNewValue();
				if (newValue != null && !oldValue.equals(newValue)) {
					//get the edition window as we need it in the threads
					final EditionWindow edit = EditionWindow.getInstance();
		        	//check if value's length is smaller or equal to old value's length
		        	if(newValue.length() <= oldValue.length()){
	        			int i;	        			
	        			//if new value is smaller than old value, replace missing characters with 0
	        			for(i = newValue.length(); i < oldValue.length(); i++) newValue = "0" + newValue; 								        				
						//compute the multiplier
		        		int multiplier = 1;
		        		// Bytes per column step, inferred from the number of top-level columns: 6
		        		// means address, four word columns and ASCII; 10 means halfwords; anything
		        		// else one byte. Example: in the 6-column layout, column "8" sits at index
		        		// 3, so offset 2 times 4 adds 8 to the row address.
		        		if(t.getTableView().getColumns().size() == 6) multiplier = 4;//address, 4 columns with bytes
		        		else if(t.getTableView().getColumns().size() == 10) multiplier = 2;//address, 8 columns with halfwords			        		
		        		int offset = t.getTableView().getColumns().indexOf(t.getTableColumn()) - 1;//substract one column (address)			        		
		        		//This address is used to read the data to verify
						final long address = Long.decode(t.getTableView().getItems().get(t.getTablePosition().getRow()).getAddress()) + offset*multiplier;
						//compute integer value
						final long value = Long.parseLong(newValue, 16);
						// Byte count is half the hex digits: "12345678" gives 4.
						final int size = newValue.length() / 2;				        		
						//transform to bytes and add to pointer
						final Pointer p = new Memory(size);
						// Stores the value least significant byte first: 0x12345678 becomes 78 56
						// 34 12.
						for(i = 0; i < size; i++) p.setByte(i, (byte)((value & (0xFF << 8*i)) >> 8*i));
						//write to memory in a separate thread
						Thread writeThread = new Thread(){
							@Override public void run(){
								//disable for edition
								edit.disableForEdition(true);
								// Same write, readback and compare sequence as the ASCII handler,
								// limited to size bytes at the cell's address.
								int result = programmer.SectorEdit((int)address, p, size);
								//activate all after write
								edit.disableForEdition(false);
								//if write failed, inform user and exit
								if(result != 0){
				        			Platform.runLater(new Runnable(){
			        					@Override public void run(){
				        					Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Write to memory failed"));
											message.setHeaderText(null);
				        					if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
											message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
											message.showAndWait();			        						
			        					}		        					
			        				});

								}else{
									//read the memory to verify
									PointerByReference dataPointer = new PointerByReference();
									result = programmer.ReadMemory((int)address, dataPointer, size);
									if (result != 0) {
				        				Platform.runLater(new Runnable(){
				        					@Override public void run(){
												//display an alert telling program could not read memory
												Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Memory read failed"));
												message.setHeaderText(null);
												if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
				        						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
												message.showAndWait();				        						
				        					}
				        				});
									}
									//check if written value is the same with read value
									byte[] dataReference = result != 0 ? p.getByteArray(0, size) : dataPointer.getValue().getByteArray(0, size);						
									byte[] dataCheck = p.getByteArray(0, size);
									if (result == 0) programmer.FreeLibraryMemory(dataPointer.getValue());
									if (!Arrays.equals(dataCheck, dataReference)){
				        				Platform.runLater(new Runnable(){
				        					@Override public void run(){
												//display an alert telling the values are different
				        						Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Memory edition verification failed"));
				        						message.setHeaderText(null);
				        						if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
												message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				        						message.showAndWait();				        						
				        					}
				        				});
									}											
								}
			    				//refresh memory grid
			    				Platform.runLater(new Runnable(){
			    					@Override public void run(){
			    						edit.readMainMemory();								
			    					}
			    				});
							}							
						};
						writeThread.setName("Sector edit");
						writeThread.start();	    			
		    			}else{
		            		Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Invalid value"));
		            		message.setHeaderText(null);
		            		if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
		            		message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		            		message.showAndWait();
		            		//refresh memory grid
		            		edit.readMainMemory();
	        		}
				}	
			}
		};

	}
	
	/**
	 * The null checks let this run for the TSV layout, where the hex columns are never built. The
	 * ASCII column uses the stock text-field cell, so it has no HexCell menu or highlighting.
	 */
	protected void initCellsFactories()
	{
		if(zeroCol != null){
			zeroCol.setCellFactory(tableCallBack);
		}

		if(fourCol != null){
			fourCol.setCellFactory(tableCallBack);
		}

		if(eightCol != null){
			eightCol.setCellFactory(tableCallBack);
		}

		if(cCol != null){
			cCol.setCellFactory(tableCallBack);
		}
		
		if(asciiCol != null){
			asciiCol.setCellFactory(TextFieldTableCell.forTableColumn());
		}
	}
	
	/**
	 * Sends commits from word cells to tableEditEvent and from the ASCII column to
	 * asciiTableEditEvent; columns that were not built are skipped.
	 */
	protected void initCellWriteMemory()
	{
		if(zeroCol != null){
			zeroCol.setOnEditCommit(tableEditEvent);
		}

		if(fourCol != null){
			fourCol.setOnEditCommit(tableEditEvent);
		}

		if(eightCol != null){
			eightCol.setOnEditCommit(tableEditEvent);
		}

		if(cCol != null){
			cCol.setOnEditCommit(tableEditEvent);
		}
		
		if(asciiCol != null){
			asciiCol.setOnEditCommit(asciiTableEditEvent);
		}		
	}
	
	/**
	 * Removes all columns (and the rows of a file grid), adds the set for the given file type, and
	 * binds widths to fractions of the table width. The TSV fractions sum to 1.0 and the partition
	 * ones to 0.4. In the hex layout the four word columns take 0.5, and the ASCII column brings
	 * the total to 0.981: 0.331 beside a 0.15 address column, or 0.481 without one.
	 */
	protected void prepareGrid(int fileType, ConfigController ccontroller)
	{
		clearGrid(ccontroller);

		if (fileType == ProgUtility.fType.FTYPE_TSV.ordinal())
		{
			getColumns().add(selCol);
			getColumns().add(optCol);
			getColumns().add(idCol);
			getColumns().add(nameCol);
			getColumns().add(typeCol);
			getColumns().add(ipCol);
			getColumns().add(offsetCol);
			getColumns().add(binaryCol);
			selCol.prefWidthProperty().bind(widthProperty().multiply(0.05));
			optCol.prefWidthProperty().bind(widthProperty().multiply(0.04));
			idCol.prefWidthProperty().bind(widthProperty().multiply(0.05));
			nameCol.prefWidthProperty().bind(widthProperty().multiply(0.15));
			typeCol.prefWidthProperty().bind(widthProperty().multiply(0.11));
			ipCol.prefWidthProperty().bind(widthProperty().multiply(0.06));
			offsetCol.prefWidthProperty().bind(widthProperty().multiply(0.11));
			binaryCol.prefWidthProperty().bind(widthProperty().multiply(0.43));
			return;
		}
		if(fileType == ProgUtility.fType.FTYPE_PART.ordinal())
		{
			getColumns().add(nameCol);
			getColumns().add(idCol);
			getColumns().add(sizeCol);
			getColumns().add(sizeUnitCol);
			getColumns().add(accessRightsCol);

			nameCol.prefWidthProperty().bind(widthProperty().multiply(0.125));
			idCol.prefWidthProperty().bind(widthProperty().multiply(0.05));
			sizeCol.prefWidthProperty().bind(widthProperty().multiply(0.125));
			sizeUnitCol.prefWidthProperty().bind(widthProperty().multiply(0.05));
			accessRightsCol.prefWidthProperty().bind(widthProperty().multiply(0.05));
			sizeCol.setStyle("-fx-alignment: CENTER-RIGHT;");
			return;
		}

		//add the columns to display the data
		if(addressCol != null)
		{
			if(gridType == 0)
				getColumns().add(addressCol);
			addressCol.prefWidthProperty().bind(widthProperty().multiply(0.15));		
		}
		// Other grid types show mainCol, which holds the address and word columns as children.
		if (gridType == 0)
		{
			getColumns().add(zeroCol);
			getColumns().add(fourCol);
			getColumns().add(eightCol);
			getColumns().add(cCol);
			getColumns().add(asciiCol);
		}
		else
		{
			// Memory/difference grid
			getColumns().addAll(mainCol);
		}

		//adjust columns width
		zeroCol.prefWidthProperty().bind(widthProperty().multiply(0.125));
		fourCol.prefWidthProperty().bind(widthProperty().multiply(0.125));
		eightCol.prefWidthProperty().bind(widthProperty().multiply(0.125));
		cCol.prefWidthProperty().bind(widthProperty().multiply(0.125));
		if(addressCol == null){
			asciiCol.prefWidthProperty().bind(widthProperty().multiply(0.481));
		}else{
			asciiCol.prefWidthProperty().bind(widthProperty().multiply(0.331));			
		}
	}
	
	/**
	 * Adds one row per 16 bytes from the given address without clearing first; when size is not a
	 * multiple of 16 the last row is partial. Example: size 40 at 0x1000 gives rows for 0x1000,
	 * 0x1010 and 0x1020, with buffer offsets 0, 16 and 32 plus offset.
	 */
	protected void displayData(byte data[], int address, int size, int offset)
	{
		for(int i = 0; i < size; i += 16)
		{
			GridModel32 model = new GridModel32(address + i, data, i+offset);
			model.loadData();
			this.data.add(model);
		}
	}

	/**
	 * Must be set before a read, since prepareGrid reads it to choose the layout.
	 */
	public void setGridType(int iGridType)
	{
		gridType = iGridType;
	}
	public void setFilePath(String sFileName)
	{
		sFilePath = sFileName;
	}
	public String getFilePath()
	{
		return sFilePath;
	}
	/**
	 * Read by displayDifferentData each time a cell is redrawn, so new data shows as cells
	 * refresh.
	 */
	public void setDifferentData(IProgrammer.differentDataValues[] diffData)
	{
		diffDataValues = diffData;
	}
	/**
	 * Counts cells whose whole text equals the pattern, ignoring case, so a pattern must match a
	 * full cell rather than part of one. GridWidth 0 and 1 cast each row to GridModel8 or
	 * GridModel16 and read sixteen or eight cells, and the cast throws ClassCastException if the
	 * rows are not of that class. GridWidth 2 reads the four word cells; other values return 0.
	 */
	public int getFindDataNumber(String pattern,int address, int size, int GridWidth)
	{
		int number=0;
		
		switch(GridWidth)
		{
		case 0: //byte
		{
			for(int i = 0; i < data.size(); i++)
			{
				GridModel8 data8 = (GridModel8) data.get(i);
				if(pattern.equalsIgnoreCase(data8.zero)) number++;
				if(pattern.equalsIgnoreCase(data8.one)) number++;
				if(pattern.equalsIgnoreCase(data8.two)) number++;
				if(pattern.equalsIgnoreCase(data8.three)) number++;
				if(pattern.equalsIgnoreCase(data8.four)) number++;
				if(pattern.equalsIgnoreCase(data8.five)) number++;
				if(pattern.equalsIgnoreCase(data8.six)) number++;
				if(pattern.equalsIgnoreCase(data8.seven)) number++;
				if(pattern.equalsIgnoreCase(data8.eight)) number++;
				if(pattern.equalsIgnoreCase(data8.nine)) number++;
				if(pattern.equalsIgnoreCase(data8.a)) number++;
				if(pattern.equalsIgnoreCase(data8.b)) number++;
				if(pattern.equalsIgnoreCase(data8.c)) number++;
				if(pattern.equalsIgnoreCase(data8.d)) number++;
				if(pattern.equalsIgnoreCase(data8.e)) number++;
				if(pattern.equalsIgnoreCase(data8.f)) number++;
			}
		}
		break;
		case 1: //half word - word 0x2
		{
			for(int i = 0; i < data.size(); i++)
			{
				GridModel16 data16 = (GridModel16) data.get(i);
				if(pattern.equalsIgnoreCase(data16.zero)) number++;
				if(pattern.equalsIgnoreCase(data16.two)) number++;
				if(pattern.equalsIgnoreCase(data16.four)) number++;
				if(pattern.equalsIgnoreCase(data16.six)) number++;
				if(pattern.equalsIgnoreCase(data16.eight)) number++;
				if(pattern.equalsIgnoreCase(data16.a)) number++;
				if(pattern.equalsIgnoreCase(data16.c)) number++;
				if(pattern.equalsIgnoreCase(data16.e)) number++;
			}
		}
		break;
		case 2: //word 0x4
		{
			for(int i = 0; i < data.size(); i++)
			{
				if(pattern.equalsIgnoreCase(data.get(i).zero))
					number++;
				if(pattern.equalsIgnoreCase(data.get(i).four))
					number++;
				if(pattern.equalsIgnoreCase(data.get(i).eight))
					number++;
				if(pattern.equalsIgnoreCase(data.get(i).c))
					number++;			
			}
		}
		break;
		default:
			break;
		}
		return number;
	}
	/**
	 * The partition view makes one row per entry of the controller's partitionInfoG. Any other
	 * type treats fileData as FileTsvData and makes one row per partition, so a non-TSV file fails
	 * the cast. Rows are appended, so callers clear data first.
	 */
	protected void displayData(ConfigController cController, int type)
	{
		if(type == ProgUtility.fType.FTYPE_PART.ordinal())
		{
			for(int i = 0; i < cController.partitionInfoG.size(); i++)
			{
				GridModel32 model = new GridModel32(cController.partitionInfoG.get(i));
				data.add(model);
			}
			return;
		}
		
		FileTsvData fileData = (FileTsvData) this.fileData;
		for(int i = 0; i < fileData.partitions.size(); i++)
		{
			GridModel32 model = new GridModel32(fileData, i);
			data.add(model);			
		}
	}	
	
	/**
	 * A grid without a file shows device memory.
	 */
	public boolean isDevice()
	{
		return (fileData == null);
	}
	/**
	 * Always drops the columns but clears the rows only for a file grid; a device grid keeps its
	 * rows until the next successful read replaces them. System.gc only requests a collection.
	 */
	public void clearGrid(ConfigController cController) {
		getColumns().clear();
		if (fileData != null && data != null) {
			this.data.clear();
		}
		System.gc();
	}

	/**
	 * After this the grid has no row list and no hex columns, so it must not be read into or
	 * prepared again.
	 */
	public void destroyGrid(ConfigController ccontroller){
		clearGrid(ccontroller);
		//clear grid memory
		data = null;
		addressCol = null;
		zeroCol = null;
		fourCol = null;
		eightCol = null;
		cCol = null;
		System.gc();		
	}
	
	/**
	 * Reads size bytes at address from the device on a daemon thread and rebuilds the rows on the
	 * FX thread when the task succeeds. Controls are disabled during the read, but the connection
	 * stays enabled in live mode so repeated reads can go on. The edition controller's semaphore
	 * is released on success, error result and exception alike.
	 */
	public void readDeviceMemory(int address, int size, ConfigController ccontroller, EditionController econtroller, MainWindowController mcontroller)
	{
		// Reallocating zeroes both rows, so the first live comparison after a size change flags
		// every nonzero byte.
		if (size != dataZUp[0].length)
			dataZUp = new byte[2][size];

		oMainController = mcontroller;
		
		if(fileData == null)
			prepareGrid(ProgUtility.fType.FTYPE_BIN.ordinal(), ccontroller);
		else
			prepareGrid(fileData.fileType, ccontroller);

		//create pointer to get read data
		final PointerByReference dataP = new PointerByReference();

		if (getLive())
			ccontroller.disableConnection(false);
		else
			ccontroller.disableConnection(true);
		//disable other components during read operation and enable the cancel button
		econtroller.disableRead(true);			
		mcontroller.disableCancel(false);			
		//stop monitor during operation
		ccontroller.stopConnectionMonitor();

		//read memory in a separate thread - thread is defined as task
		Task<Integer> readMemory = new Task<Integer>() {
			@Override protected Integer call(){
				return programmer.ReadMemory(address, dataP, size);
			}

			// Runs on the FX thread. A nonzero result clears the grid, restores the controls,
			// turns live mode off and marks the progress with 2.0.
			@Override protected void succeeded() {
				//start the monitor after operation ends
				ccontroller.startConnectionMonitor();

				if (getValue() != 0)
				{
					clearGrid(ccontroller);
					ccontroller.disableConnection(false);
					//enable all after operation ends
					econtroller.disableRead(false);			
					mcontroller.disableCancel(true);				
					mcontroller.setProgress(2.0);
					//disable live operation
					if(getLive()){
						setLive(false);
						mcontroller.live.setSelected(false);
					}
					econtroller.getSemaphore().release();
					return;
				}
				// Copies the native buffer into a Java array before the rows are built; the native
				// buffer is freed at the end of this method.
				byte[] bytes = dataP.getValue().getByteArray(0, size);
				
				if (data != null)
					data.clear();
				displayData(bytes, address, size, 0);

				// A saved scroll value means this read follows an edit: scroll to the edited row,
				// then restore the exact bar position if the selection listener flagged it.
				if(scrollBarNewValue>0){
					scrollTo(lineIndex);
					lineIndex=0;
					if(verticalBar!=null && editItemScroll==true)
					{
						verticalBar.setValue(scrollBarNewValue);
						editItemScroll=false;
					}
				}
				
				// In live mode the controls stay disabled and each byte is flagged when it differs
				// from the previous read, for HexCell to tint. Example: a previous 0x00 that now
				// reads 0x01 gets flag 1; equal bytes get 0.
				if (!getLive()){
					//enable all after operation ends
					ccontroller.disableConnection(false);
					econtroller.disableRead(false);			
					mcontroller.disableCancel(true);	
				}else{
					for (int i = 0; i < size; i++)
						if (dataZUp[0][i] != bytes[i])
							dataZUp[1][i] = 1;
						else
							dataZUp[1][i] = 0;
				}
				// The current bytes become the baseline for the next live comparison, whether or
				// not live mode is on.
				for (int i = 0; i < size; i++)
					dataZUp[0][i] = bytes[i];
				
				lastDataRead = dataP;
				
				econtroller.getSemaphore().release();

				programmer.FreeLibraryMemory(dataP.getValue());
			}
			// Restores the read and connection controls and releases the semaphore; the connection
			// monitor is restarted only by succeeded.
			@Override protected void failed() {
				econtroller.disableConnectionForEdition(false);
				econtroller.disableRead(false);
				econtroller.getSemaphore().release();
			}
		};
		readMemoryThread = new Thread(readMemory, "Read memory");
		readMemoryThread.setDaemon(true);
		readMemoryThread.start();
		
		// The bar may not exist yet, in which case lookup gives null and the listener below is
		// skipped until a later read finds it.
		verticalBar=(ScrollBar) lookup(".scroll-bar:vertical");
		Platform.runLater(new Runnable(){
			@Override public void run(){
				if(verticalBar!=null && verticalBar!=listenedBar){
					listenedBar=verticalBar;
					// Any scroll records the position and resets editItemValue, so the last-edit
					// highlight is not applied to a cell that scrolls into view with the same
					// value.
					verticalBar.valueProperty().addListener((ChangeListener<? super Number>) ((obs,oldValue,newValue)->{
						//store old value
						setScrollBarOldValue(newValue.doubleValue());
						//reset editItemValue for autoScroll
						editItemValue=Long.parseLong("DEADEAD", 16);
					}));
				}
			}
		});

		if(!selectionListenerAdded){
		selectionListenerAdded=true;
		// On each row selection, records the row as the edit target and sets editItemScroll so the
		// next commit saves the scroll position.
		getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			  @Override
			  public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
				  if (getSelectionModel().getSelectedItem() != null){
				    TableView.TableViewSelectionModel selectionModel = getSelectionModel();
				    ObservableList selectedCells = selectionModel.getSelectedCells();
				    TablePosition tablePosition = (TablePosition) selectedCells.get(0);
				    tablePosition.getTableColumn().getCellData(newValue);

				    //store edit cell to be dynamically updated
				    setEditCell((GridModel32) newValue);
		            editItemScroll=true;
				  }
			  }
			});
		}


	}

	public void setEditCell(GridModel32 cell){
		editTableCell=cell;
	}

	/**
	 * Called from the scroll listener; the saved value is copied to scrollBarNewValue when a
	 * commit happens with editItemScroll set.
	 */
	public void setScrollBarOldValue(double val){
		scrollBarOldValue=val;
	}
	
	/**
	 * Casts fileData to FileTsvData, so this is for TSV grids only; prepareGrid picks the TSV
	 * layout from its fileType.
	 */
	public void readDataFromTSV(ConfigController ccontroller)
	{
		FileTsvData fileData = (FileTsvData) this.fileData;
		prepareGrid(fileData.fileType, ccontroller);
		if(data != null)
			data.clear();
		displayData(ccontroller, ProgUtility.fType.FTYPE_TSV.ordinal());
	}
	/**
	 * Shows the controller's partition list whatever file the grid holds.
	 */
	public void displayPartitionInfo(ConfigController ccontroller)
	{
		prepareGrid(ProgUtility.fType.FTYPE_PART.ordinal(), ccontroller);
		if(data != null)
			data.clear();
		displayData(ccontroller, ProgUtility.fType.FTYPE_PART.ordinal());		
	}
	
	/**
	 * Builds rows from the file segments that fall inside a window starting at address, and stops
	 * once size bytes have been collected in total. Addresses are compared as unsigned 32-bit
	 * values through the 0xFFFFFFFF mask.
	 */
	public void readDataFromFile(int address, int size, ConfigController ccontroller,MainWindowController mcontroller)
	{
		oMainController = mcontroller;
		FileData fileData = (FileData) this.fileData;

		//clear the grid first
		prepareGrid(fileData.fileType, ccontroller);

		//find the first segment that is in requested address interval and display between given interval
		FirstFoundSeg = -1;
		int CheckSize = 0;
		for (int i=0;i<fileData.getSegments().size();i++)
		{
			int SegAddress = fileData.getSegments().get(i).getAddress();
			int SegSize = fileData.getSegments().get(i).getSize();
			int SegOffset=0;
			// A segment starting before the window is clipped to begin at address, or skipped when
			// it ends at or before it. Example: a segment at 0x08000000 of size 0x1000 with a
			// request at 0x08000800 for 0x400 gives offset 0x800, start 0x08000800 and size 0x800,
			// which is trimmed below to 0x400.
			if ((SegAddress & 0x00000000FFFFFFFFL ) < (address & 0x00000000FFFFFFFFL))
			{
				if ((SegAddress & 0x00000000FFFFFFFFL) + (SegSize & 0x00000000FFFFFFFFL) <= (address & 0x00000000FFFFFFFFL)) continue;
				//change the segment data
				SegOffset = address - SegAddress;
				SegAddress = address;
				SegSize = SegSize-SegOffset;
			}

			//check the size of loaded data
			CheckSize += SegSize;
			if (CheckSize > size)
				SegSize-=(CheckSize - size);

			if(SegSize > 0)
			{
				//add it to grid
				byte NewSeg[] = new byte[SegSize];
				System.arraycopy(fileData.getSegments().get(i).getData(),SegOffset, NewSeg, 0, SegSize);
				displayData(NewSeg, SegAddress, SegSize, 0);
				if (FirstFoundSeg == -1)
					FirstFoundSeg = i;
			}
		}
		//check if a found segment to be highlighted
		if (FirstFoundSeg == -1)
		{
    		Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Address out of range"));
    		message.setHeaderText(null);
    		if(addressCol!=null) message.initOwner(addressCol.getTableView().getScene().getWindow());
    		message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
    		message.showAndWait();
			return;
		}
			
		//highlight the found segments
		if(addressCol != null)
		{
			// Address cells are shaded when their address falls inside segment FirstFoundSeg+1,
			// FirstFoundSeg+3 and so on, that is, alternating segments after the first one
			// displayed.
			addressCol.setCellFactory(new Callback<TableColumn<GridModel32,String>,TableCell<GridModel32,String>>(){
				@Override
				public TableCell<GridModel32,String> call(TableColumn<GridModel32,String> param) {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					TableCell<GridModel32,String> cell = new TableCell<GridModel32,String>(){
						@Override
						protected void updateItem(String item, boolean empty){
							super.updateItem(item, empty);
							if(!empty){
								setText(item);
								// Cells are reused while scrolling, so the style is reset before
								// any shading is applied.
								setStyle("");
								for(int j = FirstFoundSeg + 1; j < fileData.getSegments().size(); j = j+2){
									int Add1 = fileData.getSegments().get(j).getAddress();
									int Add2 = Add1 + fileData.getSegments().get(j).getSize();
									// Long.decode needs the address text in a decodable form such
									// as 0x08000800.
									if((Long.decode(item) >= (Add1 & 0x00000000FFFFFFFFL)) && (Long.decode(item) < (Add2 & 0x00000000FFFFFFFFL)))
										setStyle("-fx-background-color: #C0D7EF");
								}
							}else setText(null);
						}
					};
					return cell;
				}
			});
		}
	}

	public FileData getFileData() {
		return (FileData) this.fileData;
	}
	public boolean getLive() {
		return LiveUp;
	}
	
	/**
	 * The flag is static and shared by all grids. Switching it either way resets the row byte
	 * counter and clears this grid's change flags, so stale marks are not shown.
	 */
	public void setLive(boolean value) {
			LiveUp = value;
			superIndex = 0;
			for(int i=0;i<dataZUp[1].length;i++)
				dataZUp[1][i] = 0; //Init dataZUp[][1] on the first iteration or on reconnect
	}
	
	/**
	 * Throws for a device grid, where fileData is null.
	 */
	public int getFileType() {
		return fileData.fileType;
	}
	
	/**
	 * Swapping in a file also makes isDevice false, but the columns and editability set in the
	 * constructor are not rebuilt.
	 */
	public void setFileData(FileData fileData) {
		this.fileData = fileData;
	}
	
	// the memory edition cell
	private class HexCell extends TableCell<GridModel32, String> {
		/**
		 * Created again on each startEdit and shown as the cell's graphic while editing.
		 */
		private TextField textField;

		/**
		 * Builds a context menu for every cell. Copy, cut, paste and Send to Calculator use the
		 * grid's shared clip field; the remaining items call the main window controller.
		 */
		public HexCell() {
			ContextMenu contextMenu = new ContextMenu();
			MenuItem copy = new MenuItem(LanguageUtility.getTranslatedMessage("Copy"));
			MenuItem cut = new MenuItem(LanguageUtility.getTranslatedMessage("Cut"));
			MenuItem paste = new MenuItem(LanguageUtility.getTranslatedMessage("Paste"));
			MenuItem send_to_calculator = new MenuItem(LanguageUtility.getTranslatedMessage("Send to Calculator"));
			MenuItem fillMem = new MenuItem(LanguageUtility.getTranslatedMessage("Fill memory"));
			MenuItem blankCheck = new MenuItem(LanguageUtility.getTranslatedMessage("Blank check"));
			MenuItem compMemToFile = new MenuItem(LanguageUtility.getTranslatedMessage("Compare memory with file"));
			MenuItem compTwoFiles = new MenuItem(LanguageUtility.getTranslatedMessage("Compare two files"));
			contextMenu.getItems().addAll(copy, cut, paste,send_to_calculator,fillMem,blankCheck,compMemToFile,compTwoFiles);
			copy.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Clipboard clipboard = Clipboard.getSystemClipboard();
					clip = getItem();
					final ClipboardContent content = new ClipboardContent();
					content.putString(clip);
					clipboard.setContent(content);
				}
			});
			cut.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					clip = getItem();
					// Saves the text to clip, then writes all ones at the cell width chosen by
					// column count: 6 columns mean words, 10 halfwords, 18 bytes; other counts
					// write nothing.
					if (getTableView().getColumns().size() == 6)
						commitEdit("FFFFFFFF");
					else if (getTableView().getColumns().size() == 10)
						commitEdit("FFFF");
					else if (getTableView().getColumns().size() == 18)
						commitEdit("FF");
				}
			});

			paste.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Goes through commitEdit, which ignores a null or empty clip and validates it
					// as hex.
					commitEdit(clip);
				}
			});
			
			send_to_calculator.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					clip = getItem();
					oMainController.displayCalculatorWindow();
					oMainController.CalculatorController.hexaValueField.setText("0x" +clip);
				}
			});
			
			fillMem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if(oMainController != null)
						oMainController.openFillMemoryWindow();
				}
			});	
			
			blankCheck.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if(oMainController != null)
						oMainController.checkBlank();
				}
			});				
			
			compMemToFile.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if(oMainController != null){
						try {
							oMainController.compareMemoryToFile();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}		
					}
				}
			});	
			
			compTwoFiles.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if(oMainController != null)
						oMainController.compareTwoFiles();
				}
			});	
			
			this.setOnMouseClicked(new EventHandler<MouseEvent>() {

				@Override
				public void handle(MouseEvent event) {
					if (event.getButton() == MouseButton.SECONDARY) {
						contextMenu.show(HexCell.this, Side.BOTTOM, 50, 0);
					}
				}
			});
		}

		/**
		 * Empty rows cannot be edited; otherwise a fresh text field replaces the text, with its
		 * content selected.
		 */
		@Override
		public void startEdit() {
			if (!isEmpty()) {
				super.startEdit();
				createTextField();
				setText(null);
				setGraphic(textField);
				textField.requestFocus();
				textField.selectAll();
			}
		}

		@Override
		public void cancelEdit() {
			// Restores the committed text and removes the text field.
			super.cancelEdit();
			setText(getItem());
			setGraphic(null);
		}

		/**
		 * The style is reset, then applied in order: find match, last-edit highlight, live change
		 * tint, then empty-value and difference shading. A later match overrides an earlier one on
		 * the same cell.
		 */
		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			setStyle("");

			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				if (isEditing()) {
					if (textField != null) {
						textField.setText(getString());
					}
					setText(null);
					setGraphic(textField);
				} else {		
					//check for memory find
					if (item!=null && isGridFind == true && patternFind != null)
					{
						if (item.compareToIgnoreCase(patternFind) == 0)
							setStyle("-fx-background-color: #bacbac");
						else
							setStyle("");
						
						checkEmptyMemory(item);
						displayDifferentData(item);
					}
			
					//check for editItemValue
					if (item!=null && editItemValue==Long.parseLong(item, 16))
					{
						if(getIndex() > -1 && getTableView().getItems().size()>0){
							row32=getTableView().getItems().get(getIndex());
							if(row32.equals(editTableCell)){
								setStyle("-fx-background-color: #ffd227");
								editItemValue=0;
							}
						}else{
							setStyle("");	
						}

						checkEmptyMemory(item);
						displayDifferentData(item);
					}

					
					//check for Live update	
					row32=getTableView().getItems().get(getIndex());						
		            if (getLive())
					{
		            	if (lastIndex != row32.index)
		            		superIndex = 0;
		            	for (int i = row32.index+superIndex; i < row32.index+superIndex+(item.length()/2); i++)
							if (dataZUp[1][i] == 1)
							{
								setStyle("-fx-background-color: #ffe0ea");
								break;
							}

		            	if(item!=null){
		            		superIndex +=  item.length()/2 ;
		            		lastIndex = row32.index;
		            		if(lastIndex != row32.index || superIndex >= 16)
		            			superIndex = 0;
		            	}		            		
					}				
		            
					checkEmptyMemory(item);
					displayDifferentData(item);
					setText(getString());
					setGraphic(null);
				}
			}
		}
		
		/**
		 * Applies only when gridType is not 0 and difference data is set. It compares the cell's
		 * one-based row and column with each entry, shifting the entry's column by one when
		 * gridType is 1. Example: the cell at column index 2, row index 4 becomes (3,5) and
		 * matches an entry of row 5, column 2 in grid type 1.
		 */
		private void displayDifferentData(String item)
		{	
			int iCurrentCol;
			int iCurrentRow;
			int iRow;
			int iColumn;
			int iIdx;
			
			if(gridType == 0)
				return; //grid is not difference display
			if(diffDataValues == null)
				return;//no differ data
			TablePosition<GridModel32, String> position = new TablePosition<GridModel32, String>(getTableView(), getTableRow().getIndex() , getTableColumn());
			// convert the cell position to one-based column and row
			iCurrentCol = position.getColumn();
			iCurrentCol = iCurrentCol + 1;
			iCurrentRow = position.getRow();
			iCurrentRow = iCurrentRow + 1;
			for(iIdx = 0; iIdx < diffDataValues.length ; iIdx++)
			{
				iRow = diffDataValues[iIdx].row;
				iColumn = diffDataValues[iIdx].column;
				if(gridType == 1)
					iColumn = iColumn + 1; // Adding one column for display.
				if(item != null)
				{
					if((iRow == iCurrentRow) && (iColumn == iCurrentCol))
					{
						setStyle("-fx-background-color: #FFC8C8");
						break;
					}
				}
			}
		}		
		
		/**
		 * All-F cells of any width get one shade and all-zero cells another; other values leave
		 * the style untouched.
		 */
		public void checkEmptyMemory(String item)
		{
			if (item!=null && ((item.compareToIgnoreCase("FFFFFFFF") == 0) 
					|| (item.compareToIgnoreCase("FFFF") == 0)
					|| (item.compareToIgnoreCase("FF") == 0)))
				setStyle("-fx-background-color: #C6C6D8");
			else if (item!=null && ((item.compareToIgnoreCase("00000000") == 0) 
					|| (item.compareToIgnoreCase("0000") == 0)
					|| (item.compareToIgnoreCase("00") == 0)))
				setStyle("-fx-background-color: #E6FFE6");
		}

		@Override
		public void commitEdit(String item) {
			if (item == null || item.isEmpty())
				return;
			item = item.toUpperCase();
			if(item.contains("+") || item.contains("-")){
				Utility.messagePopup(Alert.AlertType.ERROR,"Invalid value", "Error", "", true);	
			}else{
				try{
					//check if it is hexa value. if not, show an error and keep the previous text
					if(item.length() >= 2){
						if(item.substring(0, 2).equalsIgnoreCase("0X")) item = item.substring(2);
					}
					Long.parseLong(item, 16);						
				}catch(NumberFormatException e){
					Utility.messagePopup(Alert.AlertType.ERROR,"Invalid value", "Error", "", true);	
					return;
				}	

				if (isEditing()) {
					editItemValue=Long.parseLong(item, 16);
					super.commitEdit(item);
				} else {
					final TableView<GridModel32> table = getTableView();
					if (table != null) {
						TablePosition<GridModel32, String> position = new TablePosition<GridModel32, String>(getTableView(), getTableRow().getIndex() , getTableColumn());
						TableColumn.CellEditEvent<GridModel32, String> editEvent = new TableColumn.CellEditEvent<GridModel32, String>(table, position, TableColumn.editCommitEvent(), item);
						Event.fireEvent(getTableColumn(), editEvent);
					}
				}		
				// Records the row so the next successful device read can scroll back to it.
				lineIndex=getIndex();
			}
		}

		/**
		 * Enter commits the text, and if the row was selected through the selection listener, the
		 * current scroll position is saved for restoring after the reread. Escape cancels the
		 * edit.
		 */
		private void createTextField() {
			textField = new TextField(getString());
			textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
			textField.setOnAction(new EventHandler<ActionEvent>() {
				@Override public void handle(ActionEvent t) {
					commitEdit(textField.getText());
					if(editItemScroll == true)
						scrollBarNewValue=scrollBarOldValue;								
				}
			});
			textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent t) {
					if (t.getCode().equals(KeyCode.ESCAPE)) {
						cancelEdit();
					}
				}
			});
		}

		private String getString() {
			return getItem() == null ? "" : getItem().toString();
		}
	}
}
