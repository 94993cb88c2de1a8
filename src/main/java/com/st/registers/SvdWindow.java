package com.st.registers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.models.CpuManagerComponent;
import com.st.utility.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.ArrayUtils;

public class SvdWindow extends VBox{
	/* SVD device pointer */
	public Device_SVD device = null;
	
	/* SVD periph pointer */
	public Peripheral_SVD peripheral = null;
	
	/* Variables */
	private ScrollPane scroll;
	private VBox vbox;
	public HBox hbox;
	private HBox hotplugFieldBox;
	private HBox HCombo;
	private HBox selectDeviceHBox;
	private Label periphName;
	private Label selectHotPlugLabel;
	private Label selectDeviceLabel;
	private Label searchLabel;
	private TextField searchField;
	private ComboBox periphs;
	private ComboBox deviceListCombo;
	private TreeTableView<SvdModel> tree;
	private Button apply, reset;
	private MenuButton saveToFile;
	private MenuButton searchOptions;
	private String[] deviceList; // TODO : make it a linked list
	
	public static String lastSvdDevice = ""; /* Used to keep track of the last loaded device across reloads */
	// Taking care of the fact that the svd query depends on the loaded projet
	public static short lastDeviceId = 0;
	public static short lastSelectedPeriph = 0;
	private int periphIndex = 0; /* Index of periph to be read (reset when different device is loaded) */
	private String searchedString = "";
	private boolean periphListenerAdded = false;
	
	/* Global objects and variables */
	private ConfigController configController;
	private MainWindowController mainController;
	@SuppressWarnings("unused")
	private Programmer programmer;
	public static File lastDir = null;
	public CpuManagerComponent cpuComponent = CpuManagerComponent.getInstance();

	/**
	 * Constructor provided with the config controller, the main window controller and an string array containing available devices
	 * @param ccontroller
	 * @param mcontroller
	 * @param deviceList
	 */
	public SvdWindow(ConfigController ccontroller, MainWindowController mcontroller, String[] deviceList) {
		setId("SvdWindow");
		
		getStylesheets().add(getClass().getResource("/styles/SvdWindow.css").toString());

		configController = ccontroller;
		mainController = mcontroller;

		// Populate the device list
		this.deviceList = deviceList;
		
		// Initialization
		if(device == null) {
			mainController.setProgress(0);
			
			generateEmptySvdWindow();

			/**
			 * If the device loaded is the same as the device selected in the project
			 * Populate the registers list to speed up the loading process
			 */
			if(!lastSvdDevice.equals("") && configController.b.deviceId == lastDeviceId && ArrayUtils.contains(deviceList, lastSvdDevice + ".svd")) {
					loadDevice();
					deviceListCombo.getSelectionModel().select(lastSvdDevice);

			}else {
				// If there is only one device in the XML file we'll take it by default
				if(deviceList.length == 1) {
					lastSvdDevice = deviceList[0].replace(".svd", "");
					loadDevice();
					deviceListCombo.getSelectionModel().select(0);
				}else {
					// Force a device selection
					tree.setPlaceholder(new Label(LanguageUtility.getTranslatedMessage("Select your device from the list above.")));
					deviceListCombo.setPromptText(LanguageUtility.getTranslatedMessage("Select your device"));

					Thread thread = new Thread(() -> {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}

						Platform.runLater(() -> {
							deviceListCombo.show();
						});
					});
					thread.start();
				}
			}
		}else {
			loadPeripheralsList();
			SvdAdapter.modifiedRegisters = new ArrayList<ModifiedRegisters>();
			
			// Set progress
			Platform.runLater(() -> {
				mainController.setProgress(1);
			});
		}
	}

	/**
	 * Generate empty SVD window
	 */
	public void generateEmptySvdWindow() {
		/* Main SVD Window objects */
		scroll = new ScrollPane();
		vbox = new VBox();

		/* Change to number 8 and number 10 to suit your amendment purpose*/
		HCombo = new HBox();
		HCombo.setSpacing(8);
		HCombo.setPadding(new Insets(10,10,10,0));
		
		/* Select a device */
		selectDeviceHBox = new HBox();
		selectDeviceHBox.setSpacing(10);
		selectDeviceHBox.setAlignment(Pos.CENTER_LEFT);
		selectDeviceHBox.setPadding(new Insets(-5, 0, -5, 0));
		
		selectDeviceLabel = new Label(LanguageUtility.getTranslatedMessage("Device :"));
		selectDeviceLabel.setMinWidth(Region.USE_PREF_SIZE);
		HBox.setMargin(selectDeviceLabel, new  Insets(0,-7,0,10));
		
		deviceListCombo = new ComboBox();
		deviceListCombo.setPadding(new Insets(0, 5, 0, 0));
		deviceListCombo.setMinWidth(140);
		deviceListCombo.prefWidthProperty().bind(widthProperty().divide(6));
		deviceListCombo.setMaxWidth(Double.MAX_VALUE);
		
		for(int i = 0; i < deviceList.length; i++) {
			if(deviceList[i].equals("STM32WB07.svd")) {
				deviceList[i] = "STM32WB07_06.svd"; /* Force the right file to be queried */
			}
		}
		
		for(int i = 0; i < deviceList.length; i++) {
			deviceListCombo.getItems().add(deviceList[i].replace(".svd", ""));
		}
		
		if(!lastSvdDevice.equals("") && lastDeviceId == configController.b.deviceId && ArrayUtils.contains(deviceList, lastSvdDevice + ".svd")) {
			periphIndex = lastSelectedPeriph;
			deviceListCombo.getSelectionModel().select(lastSvdDevice);

		}else {
			// If there is only one device in the XML file we'll take it by default
			if(deviceList.length == 1) {
				periphIndex = 0;
				deviceListCombo.getSelectionModel().select(0);
			}
		}
		
		deviceListCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
			if(!newValue.equals(oldValue)) {
				lastSvdDevice = deviceListCombo.getSelectionModel().getSelectedItem().toString();
				lastDeviceId = configController.b.deviceId;
				periphIndex = 0;
				loadDevice();
			}
		});
		
		selectDeviceHBox.getChildren().addAll(selectDeviceLabel, deviceListCombo);
	
		/* Search field in the registers */
		searchLabel = new Label(LanguageUtility.getTranslatedMessage("Search :"));
		searchLabel.setMinWidth(Region.USE_PREF_SIZE);
		
		searchField = new TextField();
		searchField.setId("searchField");
		searchField.setMinHeight(22);
		searchField.setMinWidth(120);
		searchField.prefWidthProperty().bind(widthProperty().divide(7));
		searchField.setMaxWidth(Double.MAX_VALUE);
		HBox.setMargin(searchField, new Insets(0,0,0,-5));
		
		CheckBox matchWholeWord = new CheckBox(LanguageUtility.getTranslatedMessage("Match whole word"));
		CustomMenuItem matchWordMenuItem = new CustomMenuItem(matchWholeWord);
	      matchWordMenuItem.setHideOnClick(false);
	      
	      matchWholeWord.selectedProperty().addListener((observable, oldValue, newValue) -> {
				searchedString="";				
	      });
	      
	      CheckBox peripheralNameOnly = new CheckBox(LanguageUtility.getTranslatedMessage("Peripheral names only"));
	      CustomMenuItem peripheralOnlyMenuItem = new CustomMenuItem(peripheralNameOnly);
	      peripheralOnlyMenuItem.setHideOnClick(false);
	      
	      peripheralNameOnly.selectedProperty().addListener((observable, oldValue, newValue) -> {
				searchedString="";				
	      });
	     
	      Image searchOptionsImage = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/searchOptions.png")));
	      searchOptions = new MenuButton("", new ImageView(searchOptionsImage));
	      searchOptions.setId("searchOptions");
	     
	      searchOptions.getItems().addAll(matchWordMenuItem, peripheralOnlyMenuItem);
	      
	      HBox.setMargin(searchOptions, new Insets(0,0,0,-13));
			
			searchField.setOnAction(event -> {
				searchForString(matchWholeWord .isSelected(), peripheralNameOnly.isSelected());
			});

		
		/* Left part of combo box */
		periphName = new Label(LanguageUtility.getTranslatedMessage("Peripheral :"));
		periphName.setMinWidth(60);
		
		/* Combo box to select peripheral */
		periphs = new ComboBox();
		periphs.setPadding(new Insets(0,5,0,0));
		periphs.setMinWidth(160);
		periphs.prefWidthProperty().bind(widthProperty().divide(3));
		periphs.setMaxWidth(Double.MAX_VALUE);
		
		/* Save to file */
		saveToFile = new MenuButton(LanguageUtility.getTranslatedMessage("Save to file"));
		saveToFile.setId("saveToFile");
		saveToFile.setMinWidth(110);
		saveToFile.prefWidthProperty().bind(widthProperty().divide(6));
		saveToFile.setMaxWidth(Double.MAX_VALUE);
		
		MenuItem saveCurrent = new MenuItem(LanguageUtility.getTranslatedMessage("Currently displayed peripheral"));
		MenuItem saveAll = new MenuItem(LanguageUtility.getTranslatedMessage("All peripherals"));

		HBox.setMargin(saveToFile, new Insets(0,0,0,5));
		saveToFile.getItems().addAll(saveCurrent, saveAll);

		HCombo.getChildren().addAll(
				selectDeviceHBox, searchLabel, searchField, searchOptions, periphName, periphs, saveToFile);
		
		/* Align all objects to the center  Region( JavaFX )*/
		HCombo.setAlignment(Pos.CENTER);
		
		/* The note is only shown when the connect mode is not hotplug */
		if(!ConfigController.isHotPlugMode) {
			hotplugFieldBox = new HBox();
			selectHotPlugLabel = new Label(LanguageUtility.getTranslatedMessage("Note : The suggested connect mode while using the Registers Window is Hotplug."));
			selectHotPlugLabel.setUnderline(true);
			selectHotPlugLabel.setMinWidth(Region.USE_PREF_SIZE);
			HBox.setMargin(selectHotPlugLabel, new Insets(0,0,0,10));
			
			hotplugFieldBox.getChildren().add(selectHotPlugLabel);
			
			vbox.getChildren().add(hotplugFieldBox);
		}
		
		/* Adding HCombo to the vbox */
		vbox.getChildren().add(HCombo);
		vbox.setPadding(new Insets(10, 10, 10, 10));
		
		/* Adding the vBox to the ScrollPane. */
		scroll.setContent(vbox);
		/* VBox.setVgrow() method enables VBox to use maximum vertical space.
		 * setFitToHeight, setFitToWidth to true helps ScrollPane to respond
		 * to dimension change of the Scene.
		 * This will helps to use maximum space of the scene dynamically. */
		VBox.setVgrow(scroll, Priority.ALWAYS);
		scroll.setHbarPolicy(ScrollBarPolicy.NEVER);
		scroll.setFitToWidth(true);
		scroll.setFitToHeight(true);
		
		/* Save actions when clicking on the items in the saveToFile menu */
		saveCurrent.setOnAction(event -> {
			saveCurrentToFile();
		});
		
		saveAll.setOnAction(event -> {					
			saveAllToFile();
		});
		
		/* Registers tree */
		tree = new TreeTableView<SvdModel>();
		tree.prefWidthProperty().bind(this.widthProperty().add(-5));
		/* Four columns for name, value, access & address */
		TreeTableColumn<SvdModel, SvdFieldInfo> nameColumn = new TreeTableColumn<SvdModel, SvdFieldInfo>(
				LanguageUtility.getTranslatedMessage("Name"));
		TreeTableColumn<SvdModel, String> valueColumn = new TreeTableColumn<SvdModel, String>(
				LanguageUtility.getTranslatedMessage("Value"));
		TreeTableColumn<SvdModel, String> accessColumn = new TreeTableColumn<SvdModel, String>(
				LanguageUtility.getTranslatedMessage("Access"));
		TreeTableColumn<SvdModel, String> addressColumn = new TreeTableColumn<SvdModel, String>(
				LanguageUtility.getTranslatedMessage("Address"));

		/* Add four columns to tree */
		tree.getColumns().addAll(nameColumn, valueColumn, accessColumn, addressColumn);

		((TreeTableColumn<?, ?>) tree.getColumns().get(0)).prefWidthProperty()
		.bind(tree.widthProperty().multiply(.25));
		((TreeTableColumn<?, ?>) tree.getColumns().get(1)).prefWidthProperty()
		.bind(tree.widthProperty().multiply(.25));
		((TreeTableColumn<?, ?>) tree.getColumns().get(2)).prefWidthProperty() // binding column positions to make sure they align properly
		.bind(tree.widthProperty().multiply(.24));
		((TreeTableColumn<?, ?>) tree.getColumns().get(3)).prefWidthProperty()
		.bind(tree.widthProperty().multiply(.24));

		/* Add tree to global vbox */
		vbox.getChildren().add(tree);

		/* Apply and Read buttons */
		hbox = new HBox();
		apply = new Button(LanguageUtility.getTranslatedMessage("Apply"));
		reset = new Button(LanguageUtility.getTranslatedMessage("Read"));
		apply.setPrefWidth(100);
		reset.setPrefWidth(100);
		hbox.setAlignment(Pos.CENTER_RIGHT);
		hbox.setSpacing(5);
		hbox.getChildren().addAll(apply, reset);

		this.setPadding(new Insets(0, 0, 3, 0));
		this.setSpacing(3);
		this.getChildren().addAll(scroll, hbox);

		apply.setOnAction(event -> {
			writeSvdRegisters();
		});

		reset.setOnAction(event -> {
			readSvdRegisters();
		});
		
		/* Disable all fields as no device is selected */
		disableAll(true);
		selectDeviceHBox.setDisable(false); /* Enable the device selection combo box */
		
	}

	/**
	 * Load device
	 */
	@SuppressWarnings("unchecked")
	private void loadDevice() {
			
			/* Progress bar - new Thread to refresh */
			tree.setPlaceholder(new Label(LanguageUtility.getTranslatedMessage("Loading Registers")));
			
			// TODO: save and restore state of tree (accordion) accross reloads
			
			Thread one = new Thread(() -> {
				// Initialize SVD device
				device = SvdAdapter.initSvd(lastSvdDevice+ ".svd");
				
				// Disable the components
				Platform.runLater(() -> disableAll(true));
				
				// Stop monitoring the connection
				configController.stopConnectionMonitor();
				
				// Load peripherals
				if (device != null) {
					Platform.runLater(() -> {
						configController.stopConnectionMonitor();
						
						loadPeripheralsList();
						
					    mainController.setProgress(1);
						
						// Prepare the data structure dedicated to keep track of the changes
						SvdAdapter.modifiedRegisters = new ArrayList<>();
						
						// Enable components
						disableAll(false);
						
					// Restart monitoring the connection
					configController.startConnectionMonitor();
					});
				} else {
					Platform.runLater(() -> {
						tree.setPlaceholder(new Label(LanguageUtility.getTranslatedMessage("No data to display")));
						selectDeviceHBox.setDisable(false); /* Enable the device selection combo box */
						configController.startConnectionMonitor();
					
					    mainController.setProgress(2);
					});
				}
		});
		one.setName("Load registers window");
		one.start();
	}

	/**
	 * Load peripherals
	 */
	public void loadPeripheralsList() {
		// Clear the previous items
		periphs.getItems().clear();
			
		// Load the names of the peripherals into the combobox
		for (int i = 0; i < device.getPeripheralNames().length; i++) {
			periphs.getItems().add(device.getPeripheralNames()[i]);
		}
		
		// Update the viewed items of the combo box on showing
		periphs.setOnShowing(e -> {
			ListView list = (ListView) ((ComboBoxListViewSkin) periphs.getSkin()).getPopupContent();
			list.scrollTo(Math.max(0,periphs.getSelectionModel().getSelectedIndex())-3);
		});

		/* On value change of peripheral combo box (listener added once) */
		if(!periphListenerAdded) {
		periphListenerAdded = true;
		periphs.valueProperty().addListener((observable, oldValue, newValue) -> {			
				// Update registers
				if(newValue != null) {
						if(!newValue.equals(oldValue)) {
							loadRegisters(periphs.getSelectionModel().getSelectedIndex());
							
							lastSelectedPeriph = (short) periphs.getSelectionModel().getSelectedIndex();	
							searchedString="";
						}	
				}
		});
		}

		if(periphIndex >= device.getPeripheralNames().length) {
			periphIndex = 0;
		}
		/* Select the stored peripheral */
		periphs.getSelectionModel().select(periphIndex);
		
		disableAll(false);
	}

	/**
	 * Load SVD Registers and populate tree
	 * @param index (Peripheral index)
	 */
	private void loadRegisters(int index) { 
		int vboxSize;
		
		String regValue, regAddress, regAccess, fieldValue;
		
		/* Reset tree */
		tree = null;
		System.gc();
		
		/* Get periph info */
		peripheral = SvdAdapter.getSvdPeriphInfo(index);
		
		/*Re-build table */
		tree = new TreeTableView<SvdModel>();
		tree.prefWidthProperty().bind(this.widthProperty().add(-5));

		/* Create column */
		TreeTableColumn<SvdModel, SvdFieldInfo> nameColumn = new TreeTableColumn<SvdModel, SvdFieldInfo>(
				LanguageUtility.getTranslatedMessage("Name"));
		TreeTableColumn<SvdModel, String> valueColumn = new TreeTableColumn<SvdModel, String>(
				LanguageUtility.getTranslatedMessage("Value"));
		TreeTableColumn<SvdModel, String> accessColumn = new TreeTableColumn<SvdModel, String>(
				LanguageUtility.getTranslatedMessage("Access"));
		TreeTableColumn<SvdModel, String> addressColumn = new TreeTableColumn<SvdModel, String>(
				LanguageUtility.getTranslatedMessage("Address"));

		/* Define how to fill data for each cell.
		 * Get value from properties in SVD Model.
		 * One could add cellFactory at this point ! */
		nameColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("info"));
		valueColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("value"));
		accessColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("access"));
		addressColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("address"));

		/* Ensure that the columns aren't sortable */
		nameColumn.setSortable(false);
		valueColumn.setSortable(false);
		accessColumn.setSortable(false);
		addressColumn.setSortable(false);
		
		/* Add columns to tree table view */
		tree.getColumns().addAll(nameColumn, valueColumn, accessColumn, addressColumn);

		/* Set the root to table view ... */
		TreeItem<SvdModel> root = new TreeItem<SvdModel>(new SvdModel(new SvdFieldInfo(LanguageUtility.getTranslatedMessage("Name"), LanguageUtility.getTranslatedMessage("Description")), 
				LanguageUtility.getTranslatedMessage("Value"), 
				LanguageUtility.getTranslatedMessage("Access"), 
				LanguageUtility.getTranslatedMessage("Address"), false, 0));

		tree.setRoot(root);
		/* Hide root */
		tree.setShowRoot(false);

		/* First loop grabs register information
		 * Second loop grabs fields information */
		for(int i=0; i<peripheral.getRegisters().size(); i++) {

			peripheral.getRegisters().get(i).getAccess();
			
			/* Processing the inaccessible case */
			if(peripheral.getRegisters().get(i).isInaccessible()) {
				regValue = "--";
				regAccess = "--";
				fieldValue = "--";
			}
			/* Processing the write-only special case */
			else if(peripheral.getRegisters().get(i).getAccess().equals("write-only")) {
				regValue = "WriteOnly";
				regAccess = "WriteOnly"; /* WriteOnly access */
				fieldValue = "W";
			}
			/* Case when the register has access type not defined,
			 * we have to check the first field */
			else if(peripheral.getRegisters().get(i).getAccess().equals("undefined")) {
				/* Check if the first field is write-only*/
				ArrayList<Field_SVD> fields = peripheral.getRegisters().get(i).getFields();
				if(!fields.isEmpty() && fields.get(0).getAccess().equals("write-only")){
					regValue = "WriteOnly";
					regAccess = "WriteOnly"; /* WriteOnly access */
					fieldValue = "W";
				}else {
					regValue = "0x" + String.format("%08X",
							peripheral.getRegisters().get(i).getRegisterValue());
					fieldValue = "";
					if(!fields.isEmpty() && fields.get(0).getAccess().equals("read-only")) {
						regAccess = "ReadOnly"; /* ReadOnly access */
					}else {
						regAccess = "ReadWrite"; /* ReadWrite access */
					}					
				}								
			}			
			else {			
				regValue = "0x" + String.format("%08X",
						peripheral.getRegisters().get(i).getRegisterValue());
				if(peripheral.getRegisters().get(i).getAccess().equals("read-only")) {
					regAccess = "ReadOnly"; /* ReadOnly access */
				}else {
					regAccess = "ReadWrite"; /* ReadWrite access */
				}
				fieldValue = "";
			}
			regAddress = "@ 0x" + String.format("%08X",
					peripheral.getBaseAddress() +
					peripheral.getRegisters().get(i).getAddressOffset());
			
			/* Name cells show the description as a tooltip */
			nameColumn.setCellFactory(column -> new NameCell());
			
			/* Register */
			TreeItem<SvdModel> register = new TreeItem<SvdModel>(new SvdModel(
					peripheral.getRegisters().get(i).getInfo(),
					regValue,
					regAccess,
					regAddress, false, i)); /* adding register index at the end of the constructor */

			
			register.expandedProperty().addListener((observable, oldValue, newValue) -> {
				tree.refresh(); /* Force repaint of tree */
			});

			for(int j=0; j<peripheral.getRegisters().get(i).getFields().size(); j++) {
				/*Processing the write-only special case */
				/*Processing the inaccessible case*/
				if(peripheral.getRegisters().get(i).isInaccessible() || peripheral.getRegisters().get(i).getAccess().equals("write-only")) {
				}else {
					int fieldWidth = peripheral.getRegisters().get(i).getFields().get(j).getBitWidth();
					if(fieldWidth == 1) {
						fieldValue = String.valueOf(peripheral.getRegisters().get(i).getFields().get(j).getFieldValue()); 
					}else {
						fieldValue = "0x" + String.format("%0" + ((fieldWidth + 3)/4) +"X",					
								peripheral.getRegisters().get(i).getFields().get(j).getFieldValue());
					}
				}
				
				/* Modify .svd description for proper field naming */
				SvdFieldInfo info = getFieldNameAndPosition(peripheral.getRegisters().get(i).getFields().get(j));

				TreeItem<SvdModel> field = new TreeItem<SvdModel>(new SvdModel(
						info,
						fieldValue, 
						regAccess,
						""
						, true, i, j)); /* adding register index and field index at the end of the constructor */
				
				register.getChildren().add(field);
			}

			/* Register to root item */
			root.getChildren().add(register);
		}

		((TreeTableColumn<?, ?>) tree.getColumns().get(0)).prefWidthProperty().bind(tree.widthProperty().multiply(.25));
		((TreeTableColumn<?, ?>) tree.getColumns().get(1)).prefWidthProperty()
		.bind(tree.widthProperty().multiply(.25));
		((TreeTableColumn<?, ?>) tree.getColumns().get(2)).prefWidthProperty()
		.bind(tree.widthProperty().multiply(.24));
		((TreeTableColumn<?, ?>) tree.getColumns().get(3)).prefWidthProperty()
		.bind(tree.widthProperty().multiply(.24));

		
		valueColumn.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		
		/* EDIT COMMIT : Combines the changes made to fields and registers */
		valueColumn.setOnEditCommit(event -> {
			/* Variables */
			TreeItem<SvdModel> currentlyEditingReg = tree.getTreeItem(event.getTreeTablePosition().getRow());
			
			/* Check that we are not re-writing register or field with identical value */
			if(!event.getNewValue().equals(event.getOldValue())) {
				
				/* Read-only field or register */
				if(currentlyEditingReg.getValue().getAccess().equals("ReadOnly")) { // FIXME: we are using string to check the access type which is inneficent
					/* Warning pop-up */
					Utility.messagePopup(AlertType.WARNING, "This field is read only", "Warning", null, true);
					
					currentlyEditingReg.getValue().setValue(event.getOldValue());
					Platform.runLater(() -> {
						tree.refresh();
					});
					/* Do nothing */
					return;
				}
				
				/* Inaccessible registers */
				if(currentlyEditingReg.getValue().getAccess().equals("--")) { // FIXME: we are using string to check the access type which is inneficent
					/* Warning pop-up */
					Utility.messagePopup(AlertType.WARNING, "This field is inaccessible", "warning", null, true);
					
					currentlyEditingReg.getValue().setValue(event.getOldValue());
					Platform.runLater(() -> {
						tree.refresh();
					});
					/* Do nothing */
					return;
				}
				
				/* Editing a Field */
				if(currentlyEditingReg.getValue().isField()) {
					/* Modifying the field value */
					if(editField(currentlyEditingReg.getValue().getRegisterIndex(), currentlyEditingReg.getValue().getFieldIndex(), event.getNewValue()) == true) {
						/* Modifying the register value */
						long newRegValue = updateRegisterAfterFieldEdit(currentlyEditingReg.getValue().getRegisterIndex(), currentlyEditingReg.getValue().getFieldIndex());
						/* Update the displayed values */
						if(currentlyEditingReg.getValue().getAccess().equals("WriteOnly")) {
							currentlyEditingReg.getValue().setValue(event.getOldValue());
						}else {						
							/* Update the value of the edited field */
							int width = peripheral.getRegisters().get(currentlyEditingReg.getValue().getRegisterIndex()).getFields().get(currentlyEditingReg.getValue().getFieldIndex()).getBitWidth();
							if(width == 1) {
								currentlyEditingReg.getValue().setValue(String.valueOf(Long.decode(event.getNewValue()))); 
							}else {
								/* Edit the other representation of same value */
								currentlyEditingReg.getValue().setValue("0x" + String.format("%0" + ((width + 3)/4) +"X",Long.decode(event.getNewValue())));
							}
							currentlyEditingReg.getParent().getValue().setValue("0x" + String.format("%08X", newRegValue));/* Due to event, we need to update both values of the register as well */
						}
					} else {
						currentlyEditingReg.getValue().setValue(event.getOldValue());
					}
				}

				/* Editing a full Register */
				if(currentlyEditingReg.getValue().isField()==false) {
					/* Modifying the register value */
					if(editRegister(currentlyEditingReg.getValue().getRegisterIndex(), event.getNewValue()) == true) {
						/* Update the value of the register*/
						if(currentlyEditingReg.getValue().getAccess().equals("WriteOnly")) {
							for(int i=0; i< peripheral.getRegisters().get(currentlyEditingReg.getValue().getRegisterIndex()).getFields().size(); i++) {
								updateFieldsAfterRegisterEdit(currentlyEditingReg.getValue().getRegisterIndex(), i);
							}
							currentlyEditingReg.getValue().setValue(event.getOldValue());
						}else {			
							int width, i;
							width = 0;
							long newFieldValue;
						    /* Declared outside the loop */
						    i = 0;
							for (;i < peripheral.getRegisters().get(currentlyEditingReg.getValue().getRegisterIndex()).getFields().size(); i++) {
								/* Modifying the fields value */
								width = peripheral.getRegisters().get(currentlyEditingReg.getValue().getRegisterIndex()).getFields().get(i).getBitWidth();
								newFieldValue = updateFieldsAfterRegisterEdit(currentlyEditingReg.getValue().getRegisterIndex(), i);
								/* Update the value */
								if(width == 1) {
									currentlyEditingReg.getChildren().get(i).getValue().setValue(String.valueOf(newFieldValue)); 
								}else {
									/* Edit the other representation of same value */
									currentlyEditingReg.getChildren().get(i).getValue().setValue("0x" + String.format("%0" + ((width + 3)/4) +"X",newFieldValue));
								}
							}

							/* Edit the register value */
							currentlyEditingReg.getValue().setValue("0x" + String.format("%08X", Long.decode(event.getNewValue())));
						}

					} else {
						currentlyEditingReg.getValue().setValue(event.getOldValue());
					}
				}
				Platform.runLater(() -> {
					tree.refresh();
				});
			}
		});
		
		tree.setEditable(true);

		vboxSize = 1;
		if(!ConfigController.isHotPlugMode) {
			vboxSize++;
		}

		/* Finally add tree to vbox */
		if(vbox.getChildren().size() > vboxSize) {
			vbox.getChildren().remove(vboxSize);
		}
		vbox.getChildren().add(tree);
		VBox.setVgrow(tree, Priority.ALWAYS);
	}

	/**
	 * Preprocess the field name information found in SVD file
	 * @param field
	 * @return
	 */
	private SvdFieldInfo getFieldNameAndPosition(Field_SVD field) {

		String fieldName = field.getInfo().getName();

		if(field.getBitWidth() == 1) {
			fieldName += " : bit [" + field.getBitOffset() + "]";
		}else {
			fieldName += " : bits [" + field.getBitOffset() + ":" + (field.getBitOffset() + field.getBitWidth() - 1) + "]";
		}
		//modify the name of the field and preserve the following chain of operations
		SvdFieldInfo newInfo = new SvdFieldInfo(fieldName, field.getInfo().getDescription()); //Put the same description as before (necessary to keep correct description in SvdModel
		return newInfo;
	}

	/**
	 * Updates the value of the selected field
	 * @param regIndex the index of the register
	 * @param fieldIndex the index of the field
	 * @param newValueString the new field value
	 * @return boolean depending on the validity of the new value
	 */
	private boolean editField(int regIndex, int fieldIndex, String newValueString) {
		/* New field value */
		long newFieldValue;
		
		try {
			newFieldValue = Long.decode(newValueString);
		} catch (NumberFormatException e) {						
			Utility.messagePopup(AlertType.ERROR, "Invalid value", "Error", null, true);
			
			/* Return false to denote error */
			return false;
		}
		
		long oldFieldValue = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getFieldValue();
		
		/* We check if it's w or rw access (special case for w-only access) */
		if(!peripheral.getRegisters().get(regIndex).getAccess().equals("write-only")) {
			if(newFieldValue == oldFieldValue) {
				/* No new value */
				return false;
			}
		}

		/* Invalid new value of a field 
		 * TODO: needs checking */
		int fieldWidth = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitWidth();
		if(newFieldValue < 0 || Math.pow(2, fieldWidth) - 1 < newFieldValue) {
			Utility.messagePopup(AlertType.ERROR, "Invalid value: Check field bit width", "Error", null, true);
			/* Return false to denote error */
			return false;
		}
		/* Valid new value for field, we then modify it's value
		 * in both tree and in svd() */
		peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).setFieldValue(newFieldValue);
		return true;
	}	
	
	/**
	 * Updates the value of the full register after the value of one of it's field is modified
	 * @param regIndex
	 * @param fieldIndex
	 * @return returns the new value of the register 
	 */
	private long updateRegisterAfterFieldEdit(int regIndex, int fieldIndex) {
		/* Param according to register that contains specified field */
		long oldRegValue = peripheral.getRegisters().get(regIndex).getRegisterValue();
		/* Field specific properties */
		int fieldWidth = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitWidth();
		int fieldOffset = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitOffset();
		long fieldValue = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getFieldValue();

		long newRegValue;

		int mask = 0;;
		for(int i=0; i<fieldWidth; i++) {
			mask = ((mask << 1) | 1);
		}

		/* Clearing all the current field bits (setting to 0x0) */
		newRegValue = oldRegValue & (~(mask << fieldOffset));
		/* Edit all field bits with new requested value */
		newRegValue |=  (fieldValue << fieldOffset);

		/* Update register value */
		peripheral.getRegisters().get(regIndex).setRegisterValue(newRegValue);
		
		/* Keep track of the changes by adding a modified item */
		long regAddress = peripheral.getBaseAddress() +
				peripheral.getRegisters().get(regIndex).getAddressOffset();
		ModifiedRegisters regId = new ModifiedRegisters(regAddress);
		if(!SvdAdapter.modifiedRegisters.contains(regId)) {
			
			/* Manage the write-only case */
			if(peripheral.getRegisters().get(regIndex).getAccess().equals("write-only")) {
				regId.setWriteOnly(true);
				peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).setFieldValue(0);
				peripheral.getRegisters().get(regIndex).setRegisterValue(0);
			}
			else {
				regId.setOldRegValue(oldRegValue);
			}
			regId.setNewRegValue(newRegValue);
			SvdAdapter.modifiedRegisters.add(regId);
		}
		else {
			
			/* Modified already, remove if reverted to original value */
			boolean isWriteOnly = SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).isWriteOnly();
			if(!isWriteOnly && SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).getOldRegValue() == newRegValue) {
				SvdAdapter.modifiedRegisters.remove(SvdAdapter.modifiedRegisters.indexOf(regId));
			}
			else {
				/* Modified, update new value */
				if(SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).getNewRegValue() != newRegValue) {	
					SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).setNewRegValue(newRegValue);
				} /* Else nothing to do */
			}
		}
		return newRegValue;
	}
	
	/**
	 * Modifies the value of the register and keeps track of the change
	 * @param regIndex
	 * @param newValueString
	 * @return boolean to denote if the new value is valid or not
	 */
	private boolean editRegister(int regIndex, String newValueString) {
		/* New register value */
		long newRegValue;
		
		try {
			newRegValue = Long.decode(newValueString);
		} catch (NumberFormatException e) {
			/* Alert dialog pop up box */						
			Utility.messagePopup(AlertType.ERROR, "Invalid value", "Error", null, true);
			
			/* Return false to denote error */
			return false;
		}

		long oldRegValue = peripheral.getRegisters().get(regIndex).getRegisterValue();

		/* We check if it's w or rw access (special case for w-only access) */
		if(!peripheral.getRegisters().get(regIndex).getAccess().equals("write-only")) {
			if(newRegValue == oldRegValue) {
				/* No new value */
				return false;
			}
		}
		
		/* Invalid new value for register */
		if(newRegValue < 0 || Math.pow(2, 32) - 1 < newRegValue) {
			Utility.messagePopup(AlertType.ERROR, "Invalid value: Check register size", "Error", null, true);
			
			/* Return false to denote error */
			return false;
		}

		/* Valid new value for register & fields
		 * We then modify it's value
		 * in both tree and in svd() */
		peripheral.getRegisters().get(regIndex).setRegisterValue(newRegValue);
		
		/* Keep track of the changes made */
		long regAddress = peripheral.getBaseAddress() +
				peripheral.getRegisters().get(regIndex).getAddressOffset();
		ModifiedRegisters regId = new ModifiedRegisters(regAddress);
		if(!SvdAdapter.modifiedRegisters.contains(regId)) {
			
			/* Manage the write-only case */
			if(peripheral.getRegisters().get(regIndex).getAccess().equals("write-only")) {
				regId.setWriteOnly(true);
				peripheral.getRegisters().get(regIndex).setRegisterValue(0);
			}
			else {
				regId.setOldRegValue(oldRegValue);
			}
			regId.setNewRegValue(newRegValue);
			SvdAdapter.modifiedRegisters.add(regId);
		}
		else {
			/* Modifying value */
			boolean isWriteOnly = SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).isWriteOnly();
			if(!isWriteOnly && SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).getOldRegValue() == newRegValue) {
				SvdAdapter.modifiedRegisters.remove(SvdAdapter.modifiedRegisters.indexOf(regId));  /* Modified and canceled */
			}
			else {
				if(SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).getNewRegValue() != newRegValue) {
					SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).setNewRegValue(newRegValue); /* Modified and updated */
				} /* Else nothing to do */
			}			
		}
		
		return true;
	}
	
	/**
	 * Update each field associated to the modified register
	 * @param regIndex
	 * @param fieldIndex
	 * @return returns the new field value
	 */

	private long updateFieldsAfterRegisterEdit(int regIndex, int fieldIndex) {
		/* Param according to register that contains specified field */
		long regValue = peripheral.getRegisters().get(regIndex).getRegisterValue();
		/* Field specific properties */
		int fieldWidth = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitWidth();
		int fieldOffset = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitOffset();

		int mask = 0;
		/* Computing mask */
		for(int i=0; i<fieldWidth; i++) {
			mask = ((mask << 1) | 1);
		}
		
		/* compute the field value from the register value and updating the field member */
		long fieldValue = ((regValue >> fieldOffset) & mask);
		peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).setFieldValue(fieldValue);
		return fieldValue;
	}
	
	/**
	 * Reads the value of all registers and fields 
	 */
	private void readSvdRegisters() {		
		/* Set progress to 0 */
		mainController.setProgress(0);
			/* New thread to refresh */
			Thread one = new Thread(() -> {

							/* Stop monitoring the connection */
							configController.stopConnectionMonitor();
							
							/* Disable components */
							Platform.runLater(() -> disableAll(true));
							
							/* getting memories values*/
							if (device != null) {
								Platform.runLater(() -> {
									/*Get the current value of the scrollbar position */
									ScrollBar oldVerticalBar =(ScrollBar) tree.lookup(".scroll-bar:vertical");
									
									/* Storing which nodes were expanded before the reload */
									ArrayList<Integer> expandedPositions = getExpandedState();
									
									vbox.getChildren().remove(tree);
									
									/* Update tree (TODO - we could make just one table) */
									loadRegisters(periphs.getSelectionModel().getSelectedIndex());
									
									mainController.setProgress(1);
									
									// Re expand items
									setExpandedState(expandedPositions);
									
									/*Set the new value of the vertical scroll bar*/
									tree.scrollTo((int) Math.round(tree.getExpandedItemCount()*oldVerticalBar.getValue()));
									
								});
							} else {
								Platform.runLater(() -> {
									
									Utility.messagePopup(AlertType.ERROR, "Unable to read Registers", "Error", null, true);
									
									mainController.setProgress(2);
								});
							}
						
						Platform.runLater(() -> disableAll(false));
						
						/* Restart monitoring the connection */
						configController.startConnectionMonitor();
						
						/* Reset modifiedRegisters list */
						SvdAdapter.modifiedRegisters.clear();
			});
			
			AnalyticsManager.sendGuiRequest("CubePRG_PF_RegisterViewer", "true", false);
			
			one.setName("Read registers");
			one.start();
	}

	/**
	 * Write all the modifications made to the registers
	 */
	private void writeSvdRegisters() {
		/* Send write request */
	    if(!SvdAdapter.modifiedRegisters.isEmpty()) {
		   SvdAdapter.writeSvdRegisters(); 
		   
		   /* Refresh registers (using the read function) */
		   Platform.runLater(() -> {
			   readSvdRegisters();
		   });
		   AnalyticsManager.sendGuiRequest("CubePRG_PF_RegisterViewer", "true", false);

	    }
	}
	
	/**
	 * Saves the loaded peripheral into a file chosen by the user
	 */
	private void saveCurrentToFile() {
		/* Initialize a new file manager */
		FileChooser fileChooser = new FileChooser();
		
		fileChooser.setInitialFileName(peripheral.getName()+".log");
		
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Log files (*.log)"), "*.log");
		fileChooser.getExtensionFilters().add(extFilter);

		if(lastDir != null && lastDir.exists()) {
			fileChooser.setInitialDirectory(lastDir);
		} else {
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		}

		/* Get the file chosen by the user */
		File file = fileChooser.showSaveDialog(saveToFile.getScene().getWindow());
		
		/* Write to file */
		if(file != null) {
			/* Getting the file path */
			String filePath = file.getAbsolutePath();
			
			/* Saving to file */
			SvdAdapter.savePeripheralToFile(periphs.getSelectionModel().getSelectedIndex(), filePath);

			/* Remembering the last used directory */
			lastDir = file.getParentFile();
			AnalyticsManager.sendGuiRequest("CubePRG_PF_RegisterViewer", "true", false);
		}
	}
	
	/**
	 * Saves all peripherals into a file chosen by the user
	 */
	private void saveAllToFile() {
		/* Initialize a new file manager */
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialFileName(lastSvdDevice);
		
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Log files (*.log)"), "*.log");
		fileChooser.getExtensionFilters().add(extFilter);
		
		if(lastDir != null && lastDir.exists()) {
			fileChooser.setInitialDirectory(lastDir);
		} else {
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		}

		/* Get the file chosen by the user */
		File file = fileChooser.showSaveDialog(saveToFile.getScene().getWindow());
		
		/* New thread */
		Thread one = new Thread(() -> {
				/* Write to file */
				if(file != null) {
					/* Stop monitoring the connection */
					configController.stopConnectionMonitor();
					
					/* Disable components */
					Platform.runLater(() -> {
					disableAll(true);

					selectDeviceHBox.setDisable(true); /* Disable periphs and device combo box */
					});

					/* Getting the file path */
					String filePath = file.getAbsolutePath();
					
					/* Remembering the last used directory */
					lastDir = file.getParentFile();
					
					/* Saving all peripherals of the device to file */
					try {
					SvdAdapter.saveDeviceToFile(filePath);
					AnalyticsManager.sendGuiRequest("CubePRG_PF_RegisterViewer", "true", false);
					
					} finally {
					/* Enabling all widgets */
					Platform.runLater(() -> {
					disableAll(false);


					selectDeviceHBox.setDisable(false); /* Enable periphs and device combo box */
					});

					/* Restart monitoring the connection */
					configController.startConnectionMonitor();
					}
				}
		});
		one.setName("Save device to file");
		one.start();
	}
	
	/**
	 * Searches for a string in the loaded .svd file
	 * @param matchWord whether searching for only whole words or not
	 * @param peripheralOnly whether searching for only peripherals or not
	 */
	private void searchForString(boolean matchWord, boolean peripheralOnly) {
		if(searchedString.equals(searchField.getText())) {
			return;
		} else {
			
			searchedString = searchField.getText();
			
			Pointer periphIndexPointer = new Memory(4);
			
			if(SvdAdapter.searchForString(searchedString, periphIndexPointer, matchWord, peripheralOnly)) {
				/* Getting periphIndex from the pointer */
				int periphIndex = periphIndexPointer.getInt(0);
				
				if(periphs.getSelectionModel().getSelectedIndex() != periphIndex) {
					loadRegisters(periphIndex);
					periphs.getSelectionModel().select(periphIndex);
				}
			} 
		}
	}
	
	/**
	 * Returns the expanded state of the loaded peripheral
	 * @return ArrayList<Integer> containing the indexes of all the expanded nodes
	 */
	public ArrayList<Integer> getExpandedState() {
		/* Storing which nodes are expanded */
	    ArrayList<Integer> positions = new ArrayList<>();

	    for(int i = 0; i < tree.getRoot().getChildren().size(); i++) {
	    	if (tree.getRoot().getChildren().get(i).expandedProperty().get()) {
	    		positions.add(i);
	    	}
	    }
		return positions;
	}
	
	/**
	 * Expands all the nodes that are marked for expansion (via the set of positions)
	 * @param positions
	 */
	public void setExpandedState(ArrayList<Integer> positions) {
		/* Iterating trough the acquired positions and expanding the marked nodes */
	    for(int i = 0; i<positions.size(); i++) {
	    	tree.getRoot().getChildren().get(positions.get(i)).setExpanded(true);
	    }
	}
	
	private void disableAll(boolean val) {
		/* disable all other components */
		selectDeviceHBox.setDisable(val);
		searchLabel.setDisable(val);
		searchField.setDisable(val);
		searchOptions.setDisable(val);
		periphName.setDisable(val);
		periphs.setDisable(val);
		saveToFile.setDisable(val);
		disableButtons(val);
	}
	
	public void disableButtons(boolean val) {
		/* disable the Apply and Read buttons */
		apply.setDisable(val);
		reset.setDisable(val);
	}
	
	private class NameCell extends TreeTableCell<SvdModel, SvdFieldInfo>{
        private Tooltip tooltip;

        @Override
        protected void updateItem(SvdFieldInfo item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setTooltip(null);
            if(!empty && item != null){
                if(item.getName() != null) {
                    setText(item.getName());
                }
                if(item.getDescription() != null && !item.getDescription().equals("")) {
                    tooltip = new Tooltip(item.getDescription());
                    setTooltip(tooltip);
                }
            }        
            
        }
    }
	
}
