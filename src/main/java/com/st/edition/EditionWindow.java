/*
 * Builds the program's main editing area: a single, lazily created tab pane that holds the device
 * memory tab, file tabs, memory-versus-file and file-versus-file comparison tabs, and a trailing
 * "+" tab for opening more. Each content tab is loaded from Edition.fxml and driven by its own
 * EditionController and Grid32. Every insertion removes the "+" tab, appends the new tab and
 * re-appends "+", so "+" always stays last. Comparison tabs share the two selected-cell listener
 * fields, which are detached and re-attached whenever the selected comparison tab changes or one
 * closes. Downloads and verifications run on background threads and post their progress back to
 * the JavaFX thread.
 */
package com.st.edition;

import com.st.api.IProgrammer.MSGTYPE;
import com.st.api.IProgrammer.differentDataValues;
import com.st.api.Programmer;
import com.st.app.Main;
import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.ExternalWindowController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.files.FileData;
import com.st.files.FileManager;
import com.st.files.FileTsvData;
import com.st.files.FileType;
import com.st.files.ProgUtility;
import com.st.utility.Utility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.SystemUtils;

/**
 * Extends VBox so the whole tab pane can be placed directly in a scene graph; only one instance is
 * created, through getInstance.
 */
public class EditionWindow extends VBox {

	/**
	 * Holds every tab in a fixed order: the device memory tab first, then opened or comparison
	 * tabs, then the "+" tab, with the open-file placeholder just before "+" until a file is first
	 * opened.
	 */
	public TabPane tabs;
    public boolean isTSV = false;
	/**
	 * The device memory tab created in the constructor; it cannot be closed, and several handlers
	 * exclude it when closing other tabs.
	 */
	public Tab mainMemoryTab;
	/**
	 * Disabled placeholder tab whose graphic is the "Open file" button; it is removed once a file
	 * is opened through either of the open buttons or through openLastTsvDirectly.
	 */
	private Tab openFileTab = null;
	/**
	 * Disabled, non-closable tab whose graphic is the "+" menu button; it is always kept at the
	 * end of the tab list.
	 */
	private Tab addTab;
	public Button browseFile;
    private Label conf;
	private HBox hboxBrowseFile;
	/**
	 * Binaries-path field shown on TSV file tabs; it is static and is replaced each time a TSV tab
	 * is prepared, so it always refers to the most recently built one and stays null until a TSV
	 * file is opened.
	 */
	public static TextField TFselectFile;
	/**
	 * Controller of the device memory tab, assigned in prepareTab; the public delegating methods
	 * (compareData, readMainMemory, clearMainMemory and others) act on it.
	 */
	public  EditionController editControl = null;
	private ConfigController confController = null;
	public  MainWindowController mainwindowcontroller;
	private MenuButton plus = null;
	public Button openFileButton = null;
	/**
	 * Start address parsed from a tab's address field by verify and downloadFile; an empty field
	 * leaves the previous value in place, so the default is 0 until a value is entered.
	 */
	private long address = 0x0;
	/**
	 * Sum of the segment sizes of the last non-TSV file passed through displayFileInfo; it is
	 * reset to 0 before each sum is taken.
	 */
	public static int opnedFileSize = 0;
	/**
	 * Single instance returned by getInstance.
	 */
	private static EditionWindow window = null;
    /**
     * Shared programmer object used for the native read, write, verify, save and compare calls.
     */
    private Programmer programmer = Programmer.getInstance();

    /**
     * Selection listeners that mirror a cell selection from one comparison grid to the other; they
     * are rebuilt by synchronizeGridView and removed when a comparison tab is closed or replaced.
     */
    ListChangeListener<TablePosition> memListner            = null;
    ListChangeListener<TablePosition> fileListner           = null;

    /**
     * Shortcut keys matched by the key handlers built in prepareContextMenu; each one corresponds
     * to a context-menu entry whose label shows the same key.
     */
    private final KeyCombination ctrlS = new KeyCodeCombination(KeyCode.S,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlD = new KeyCodeCombination(KeyCode.D,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlV = new KeyCodeCombination(KeyCode.V,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlO = new KeyCodeCombination(KeyCode.O,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlC = new KeyCodeCombination(KeyCode.C,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlB = new KeyCodeCombination(KeyCode.B,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlP = new KeyCodeCombination(KeyCode.P,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlL = new KeyCodeCombination(KeyCode.L,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlT = new KeyCodeCombination(KeyCode.T,   KeyCombination.CONTROL_DOWN);
    private final KeyCombination ctrlF = new KeyCodeCombination(KeyCode.F,   KeyCombination.CONTROL_DOWN);


    /**
     * Selected-cell lists of the memory-side and file-side grids of the active comparison; the
     * listener fields above are attached to these lists.
     */
    ObservableList<TablePosition> selectedCellsMemGrid      = null;
    ObservableList<TablePosition> selectedCellsFileGrid     = null;

    /**
     * Makes openLastTsvDirectly act at most once per run.
     */
    private boolean openLastTsvDirectlyAlreadyDone = false;

	/**
	 * Order matters: "+" is added first, addDeviceTab then inserts the memory tab before it, and
	 * makeOpenFileButton inserts the placeholder before it, giving the order memory, open-file,
	 * "+".
	 */
	private EditionWindow() {
		tabs = new TabPane();
        setVgrow(tabs, Priority.ALWAYS);
		addTab = new Tab();
		addTab.setDisable(true);
		addTab.setClosable(false);
		makeAddTabButton();
		makeDragNDrop();

		tabs.getTabs().add(addTab);
		mainMemoryTab = new Tab(LanguageUtility.getTranslatedMessage("Device memory"));
		mainMemoryTab.setClosable(false);
		addDeviceTab(mainMemoryTab);
		makeOpenFileButton();
		getChildren().add(tabs);
		getStylesheets().add(getClass().getResource("/styles/EditionTabs.css").toString());
		
	}

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static EditionWindow getInstance() {
		if (window == null)
			window = new EditionWindow();
		return window;
	}

	/**
	 * Builds the "+" tab's drop-down with four entries; each handler reads mainwindowcontroller
	 * when it fires, so setMainController must have been called before the user can reach them.
	 */
	private void makeAddTabButton() {
		plus = new MenuButton();
		plus.setText("+");
		MenuItem file = new MenuItem(LanguageUtility.getTranslatedMessage("Open file"));
		MenuItem mem  = new MenuItem(LanguageUtility.getTranslatedMessage("Open memory tab"));
        MenuItem compMemFile = new MenuItem(LanguageUtility.getTranslatedMessage("Compare memory with file"));
        MenuItem compTwoFiles = new MenuItem(LanguageUtility.getTranslatedMessage("Compare two files"));
        plus.getItems().addAll(file, mem, compMemFile, compTwoFiles);
		plus.setId("Plus");
		addTab.setGraphic(plus);

		// Opens a file chooser in the last used directory (if it still exists), opens the chosen
		// file in a new tab and removes the open-file placeholder; cancelling the chooser does
		// nothing.
		file.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser FileChooser = new FileChooser();
				FileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open file"));
				if (mainwindowcontroller.lastOpenFileDir != null)
					if (mainwindowcontroller.lastOpenFileDir.exists())
						FileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
				File file = FileChooser.showOpenDialog(tabs.getScene().getWindow());
				if (file == null)
					return;
				
				// Remembers the directory so the next chooser starts there; unlike the placeholder
				// button, this handler leaves lastFile unchanged.
				mainwindowcontroller.lastOpenFileDir = file.getParentFile();
				Tab fileTab = new Tab(file.getName());
				addFileTab(fileTab, file.getPath());
				// Removing the placeholder is a no-op when it has already been removed.
				tabs.getTabs().remove(openFileTab);
			}

		});
		mem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Tab memTab = new Tab(LanguageUtility.getTranslatedMessage("Device memory"));
				addDeviceTab(memTab);
			}
		});
        // InterruptedException from the comparison is only printed; the menu action itself does
        // not fail.
        compMemFile.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    mainwindowcontroller.compareMemoryToFile();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        compTwoFiles.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                mainwindowcontroller.compareTwoFiles();
            }
        });
    }

	/**
	 * Creates the placeholder tab and slots it in just before "+" by removing "+", adding the
	 * placeholder and re-adding "+".
	 */
	private void makeOpenFileButton() {
		openFileTab = new Tab();
		openFileTab.setClosable(false);
		openFileTab.setDisable(true);
		tabs.getTabs().remove(addTab);
		tabs.getTabs().add(openFileTab);
		tabs.getTabs().add(addTab);
		openFileButton = new Button(LanguageUtility.getTranslatedMessage("Open file"));
		openFileButton.setId("Open");
		openFileTab.setGraphic(openFileButton);
		openFileButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser FileChooser = new FileChooser();
				FileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open file"));
				if (mainwindowcontroller.lastOpenFileDir != null)
					if (mainwindowcontroller.lastOpenFileDir.exists())
						FileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
				// A null owner is passed when the tab pane is not yet in a scene, so the chooser
				// can open even before the window is shown.
				File file = FileChooser.showOpenDialog(tabs.getScene() == null ? null : tabs.getScene().getWindow());
				if (file == null)
					return;

				mainwindowcontroller.lastOpenFileDir = file.getParentFile();
				// Records the full path so openLastTsvDirectly can reopen it in a later session if
				// it is a TSV file.
				mainwindowcontroller.lastFile = file.getAbsolutePath();

				Tab fileTab = new Tab(file.getName());
				addFileTab(fileTab, file.getPath());
				tabs.getTabs().remove(openFileTab);
                // Only applies once a TSV tab has created the binaries-path field: the field is
                // filled with the opened file's directory and then marked red. The listener added
                // here fires only on later edits, so the red border remains until the text changes
                // again to a non-empty value. A new listener is added on every open.
                if(EditionWindow.TFselectFile!=null) {
                    EditionWindow.TFselectFile.setText(mainwindowcontroller.lastOpenFileDir.getPath());

                    EditionWindow.TFselectFile.setStyle("-fx-border-color: red;");
                    EditionWindow.TFselectFile.textProperty().addListener((observable, oldValue, newValue) -> {
                        if (!"".equals(EditionWindow.TFselectFile.getText())) {
                            EditionWindow.TFselectFile.setStyle("-fx-border-color: none;");
                        }
                    });
                }
			}
		});
	}
	/**
	 * Same flow as the placeholder button, used by the Ctrl+O shortcut and the context menu; it
	 * leaves the placeholder tab in place.
	 */
	private void OpenFileForShortcut() {
		FileChooser FileChooser = new FileChooser();
		FileChooser.setTitle(LanguageUtility.getTranslatedMessage("Open file"));
		if (mainwindowcontroller.lastOpenFileDir != null)
			if (mainwindowcontroller.lastOpenFileDir.exists())
				FileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
		File file = FileChooser.showOpenDialog(tabs.getScene().getWindow());
		if (file == null)
			return;

		mainwindowcontroller.lastOpenFileDir = file.getParentFile();
		mainwindowcontroller.lastFile = file.getAbsolutePath();

		Tab fileTab = new Tab(file.getName());
		addFileTab(fileTab, file.getPath());
	}
	/**
	 * Index 0 always holds the device memory tab, so it is refused with a warning. For any other
	 * tab, CLOSED_EVENT is fired first so the tab's onClosed handler (grid destruction, freeing
	 * file data) runs before the tab is removed.
	 */
	private void CloseTabForShortcut(Tab tab) {
		if(tab==tabs.getTabs().get(0)) {
			Utility.messagePopup(AlertType.WARNING, "Closing the main tab is not possible as it is a required component of the program." , "Warning", null, true);
			return ;
		}
			Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
			tabs.getTabs().remove(tab);
    }
	/**
	 * These thin wrappers give the shortcut and menu lambdas a single place to forward to the main
	 * window controller.
	 */
	private void openOptionBytesWindowShorcut() {
		mainwindowcontroller.showOptionBytesWindowNoEvent();
    }
	private void openFillMemoryWindowShortcut() {
		mainwindowcontroller.openFillMemoryWindow();
    }
	private void checkBlank() {
		mainwindowcontroller.checkBlank();
	}
    private void compareMemoryToFile() throws InterruptedException {
        mainwindowcontroller.compareMemoryToFile();
    }
    private void compareTwoFiles() {
        mainwindowcontroller.compareTwoFiles();
    }
	/**
	 * Acts only on the initial layout (memory tab, placeholder, "+", giving exactly 3 tabs) and
	 * only once. A lastFile that does not end in "tsv" is discarded; a remaining one is opened
	 * straight away, and otherwise the open-file chooser is shown.
	 */
	public void openLastTsvDirectly() {
		if(tabs.getTabs().size()==3 && (!openLastTsvDirectlyAlreadyDone)) {
            openLastTsvDirectlyAlreadyDone = true;

			// For example, a lastFile of "fw.hex" is cleared here and the chooser is shown
			// instead, while "layout.tsv" is opened directly.
			if(mainwindowcontroller.lastFile!=null && !mainwindowcontroller.lastFile.endsWith("tsv")){
                mainwindowcontroller.lastFile=null;
            }

			if(mainwindowcontroller.lastFile==null) {
				// Firing the button runs its handler, which opens the chooser and removes the
				// placeholder if a file is picked.
				openFileButton.fire();	
			}
			else {
				File lastTsv = new File(mainwindowcontroller.lastFile);
				Tab fileTab = new Tab(lastTsv.getName());
				addFileTab(fileTab, lastTsv.getPath());
				tabs.getTabs().remove(openFileTab);
			}
		}
	}
	/**
	 * Lets files be dropped anywhere on the tab pane; each dropped file gets its own tab, and the
	 * placeholder tab is not removed here.
	 */
	private void makeDragNDrop() {
		tabs.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (event.getDragboard().hasFiles())
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			}
		});
		tabs.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				boolean success = false;
				Dragboard db = event.getDragboard();
				if (db.hasFiles()) {
					// Files that fail to open are skipped by addFileTab, yet the drop is still
					// reported as completed because success depends only on the dragboard holding
					// files.
					for (int i = 0; i < db.getFiles().size(); i++) {
						Tab fileTab = new Tab(db.getFiles().get(i).getName());
						addFileTab(fileTab, db.getFiles().get(i).getPath());
					}

					success = true;
				}
				event.setDropCompleted(success);
			}
		});
	}

    // check if tab is comparison one
    public boolean isComparisonTab(){
        // Matches the selected tab's title against the translated words "Comparison" and
        // "Comparing"; a tab whose title contains either counts.
        String sName = tabs.getSelectionModel().getSelectedItem().getText();
        return ((sName.contains(LanguageUtility.getTranslatedMessage("Comparison"))) || (sName.contains(LanguageUtility.getTranslatedMessage("Comparing"))));
    }

    // get comparison grid title
    public String getCompareGridTitle(MainWindowController mController,
                                      FileType fileType,
                                      String sFilePath,
                                      boolean bIsFileTitle){
        // Returns null for a null path or a TSV file. Otherwise it returns the file-side title
        // when bIsFileTitle is true and the memory-side title when it is false, both built from
        // the first segment's size.
        String sGridTitle = null;
        // Only the first segment is used, so for a multi-segment file the range covers segment 0
        // alone.
        if((sFilePath != null) && (fileType.fileType != ProgUtility.fType.FTYPE_TSV.ordinal())){
            int iStartAddressFile;
            int iEndAddressFile;
            String sStartRangAdd;
            String sEndRangAdd;
            String sFileGridTitle;
            String sMemoryGridTitle;
            int iSize =  ((FileData)fileType).getSegments().get(0).getSize();
            Path path = Paths.get(sFilePath);

            // Binary files carry no address of their own, so the start comes from the main
            // window's start address string; Long.decode accepts a "0x" prefix. For example,
            // "0x08000000" with a 1024-byte file gives the end "0x8000400".
            if(fileType.fileType == ProgUtility.fType.FTYPE_BIN.ordinal()) {
                sStartRangAdd = mController.getStartAddress();
                iEndAddressFile = (int) (Long.decode(sStartRangAdd) + iSize);
                sEndRangAdd = "0x" + Integer.toHexString(iEndAddressFile);
                sFileGridTitle = String.format("File : %s , Size: %d Bytes", path.getFileName().toString(), iSize);
            }
            else{
                // For files that carry addresses, the range is taken from segment 0: address
                // 0x08000000 and size 0x200 give "[0x8000000 0x8000200]" (toHexString drops
                // leading zeros).
                iStartAddressFile = ((FileData)fileType).getSegments().get(0).getAddress();
                sStartRangAdd = "0x" + Integer.toHexString(iStartAddressFile);
                iEndAddressFile = iStartAddressFile + iSize;
                sEndRangAdd = "0x" + Integer.toHexString(iEndAddressFile);
                sFileGridTitle = String.format("File : %s , Address range: [%s %s]", path.getFileName().toString(), sStartRangAdd, sEndRangAdd);
            }

            // The memory-side title reuses the same range so that both grids describe one address
            // window.
            sMemoryGridTitle = String.format("Memory device, Address range: [%s %s]", sStartRangAdd, sEndRangAdd);;

            if(bIsFileTitle){
                sGridTitle = sFileGridTitle;
            }
            else{
                sGridTitle = sMemoryGridTitle;
            }
        }

        return sGridTitle;
    }

    // add compare two files tab
    public void addCompareTwoFilesTab(Tab newTab, String sFirstFilePath, String sSecondFilePath, MainWindowController mController,ConfigController cController) {
        // Loads both files, rejects a failed load or a TSV file by logging and returning before
        // the tab is inserted, then asks the programmer for the differing values at the selected
        // data width and shows both grids side by side.
        VBox tabContent = null;
        ResourceBundle bundle = LanguageUtility.createResourceBundle();
        FXMLLoader editLoader = new FXMLLoader(getClass().getResource("/fxml/Edition.fxml"));
        editLoader.setResources(bundle);
        try {
            tabContent = editLoader.load();
        } catch (IOException e) {
            System.out.println("Could not load Edition.fxml");
        }

        EditionController editController = (EditionController) editLoader.getController();
        editController.setConfigController(cController);
        editController.setMainWindowController(mController);
        // The content is set before the files are checked, so on an early return the tab has
        // content but is never added to the pane.
        newTab.setContent(tabContent);
        FileType firstFileType = null;
        Grid32 firstFileGrid = null;
        FileType secondFileType = null;
        Grid32 secondFileGrid = null;
        String sSecondFileTabTitle = null;
        String sFirstFileTabTitle = null;

        FileManager fileManager = new FileManager();
        firstFileType = displayFileInfo(sFirstFilePath, fileManager);
        // displayFileInfo returns null when the file cannot be opened; the failure has already
        // been handled inside FileManager, so nothing else is logged here.
        if (firstFileType == null) {
            return;
        }
        if (firstFileType.fileType == ProgUtility.fType.FTYPE_TSV.ordinal()) {
            mainwindowcontroller.addLogMessage(MSGTYPE.Error, true, "TSV Files are not supported in the comparison operation");
            return;
        }

        sFirstFileTabTitle = getCompareGridTitle(mController, firstFileType, sFirstFilePath, true);
        firstFileGrid = new Grid32(firstFileType, false, sFirstFileTabTitle);
        firstFileGrid.setFilePath(sFirstFilePath);
        firstFileGrid.setFileData((FileData) firstFileType);

        secondFileType = displayFileInfo(sSecondFilePath, fileManager);
        if (secondFileType == null) {
            return;
        }
        if(secondFileType.fileType == ProgUtility.fType.FTYPE_TSV.ordinal()){
            mainwindowcontroller.addLogMessage(MSGTYPE.Error, true, "TSV Files are not supported in the comparison operation");
            return;
        }
        sSecondFileTabTitle = getCompareGridTitle(mController, secondFileType, sSecondFilePath, true);
        secondFileGrid = new Grid32(secondFileType, false, sSecondFileTabTitle);
        secondFileGrid.setFilePath(sSecondFilePath);
        secondFileGrid.setFileData((FileData) secondFileType);
        // Both grids receive the same array of differences so each can mark its side; the
        // comparison works from the two paths, not from the grids' loaded data.
        differentDataValues[] diffValues = programmer.GetFileDifferentDataValues(sFirstFilePath, sSecondFilePath, mController.getSelectedDataWidth());
        // set differents for both grids
        firstFileGrid.setDifferentData(diffValues);
        secondFileGrid.setDifferentData(diffValues);
        // show the comparison
        HBox compMainBox = editController.setFilesCompareGrid(firstFileGrid, secondFileGrid);
        VBox.setVgrow(compMainBox, Priority.ALWAYS);
        tabContent.getChildren().add(compMainBox);
        newTab.setContent(tabContent);
        // The same remove-add-re-add sequence keeps "+" as the last tab.
        tabs.getTabs().remove(addTab);
        tabs.getTabs().add(newTab);
        tabs.getTabs().add(addTab);
        tabs.getSelectionModel().select(newTab);

        // on close tab event handler
        AtomicReference<Grid32> fGrid = new AtomicReference<>(firstFileGrid);
        // The grids are held in AtomicReferences because the lambdas below can only capture
        // effectively final variables, while the close and selection handlers must swap in the
        // grids of whichever comparison tab becomes current.
        AtomicReference<Grid32> sGrid = new AtomicReference<>(secondFileGrid);
        // One listener object is kept so the close handler can remove exactly this listener from
        // the tab-pane selection.
        InvalidationListener tabSelectionListener = change -> onChangeTabSelection(compMainBox, fGrid, sGrid);
        Tab tabRef = newTab;
        // close comparison tab event handler
        newTab.setOnClosed(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                // Clearing the content first lets onChangeTabSelection skip this tab, since it
                // ignores tabs whose content is null.
                tabRef.setContent(null);
                tabs.getSelectionModel().selectedItemProperty().removeListener(tabSelectionListener);
                onCloseTabEvent(fGrid, sGrid);
            }
        });

        // refresh the selection model for both grids
        computeSelectionModel(firstFileGrid, secondFileGrid);

        // on tab selection change event handler
        tabs.getSelectionModel().selectedItemProperty().addListener(tabSelectionListener);

        //set scroll synchro between both grids
        synchronizeGridView(firstFileGrid, secondFileGrid);
    }

    // add compare device file
    public void addCompareDeviceFileTab(Tab newTab, String sFilePath, MainWindowController mController, ConfigController cController) throws InterruptedException {
        // Builds a comparison tab with a memory-side grid that has no file data and a file-side
        // grid. When external loaders are selected and the target is connected, a non-binary file
        // whose first segment starts at a loader address causes 1024 bytes of device memory to be
        // read there first.
        VBox tabContent = null;
        ResourceBundle bundle = LanguageUtility.createResourceBundle();
        FXMLLoader editLoader = new FXMLLoader(getClass().getResource("/fxml/Edition.fxml"));
        editLoader.setResources(bundle);
        try {
            tabContent = editLoader.load();
        } catch (IOException e) {
            System.out.println("Could not load Edition.fxml");
        }

        EditionController editController = (EditionController) editLoader.getController();
        editController.setConfigController(cController);
        editController.setMainWindowController(mController);
        Grid32 fileGrid = null;
        FileType fileType = null;
        String sFileTabTitle = null;
        Grid32 memGrid = null;
        String sMemTabTitle = null;

        FileManager fileManager = new FileManager();
        fileType = displayFileInfo(sFilePath, fileManager);
        if (fileType == null) {
            return;
        }
        if (fileType.fileType == ProgUtility.fType.FTYPE_TSV.ordinal()) {
            mainwindowcontroller.addLogMessage(MSGTYPE.Error, true, "TSV Files are not supported in the comparison operation");
            return;
        }
        sFileTabTitle = getCompareGridTitle(mController, fileType, sFilePath, true);
        fileGrid = new Grid32(fileType, true, sFileTabTitle);
        fileGrid.setFilePath(sFilePath);
        fileGrid.setFileData((FileData) fileType);
        sMemTabTitle = getCompareGridTitle(mController, fileType, sFilePath, false);
        // A null FileType makes this grid show device memory instead of file contents.
        memGrid = new Grid32(null, false, sMemTabTitle);
        memGrid.setFilePath("");
        memGrid.setFileData(null);
        // Entry i of startAddressList is paired with the loader at position i; the loop stops at
        // the first address match.
        if(!ExternalWindowController.startAddressList.isEmpty()&&confController.isConnected) {
            for(int iIdx=0 ; iIdx < ExternalWindowController.selectedExtLoaders.size() ; iIdx++) {
                String sExtLoaderAddress    = ExternalWindowController.startAddressList.get(iIdx);
                if(fileType.fileType != ProgUtility.fType.FTYPE_BIN.ordinal()) {
                    int iStartAddressFile = ((FileData) fileType).getSegments().get(0).getAddress();
                    // The segment address is masked to an unsigned 32-bit value so it can be
                    // compared with the decoded loader address; for example, 0x90000000 stays
                    // positive as a long instead of becoming negative.
                    if((iStartAddressFile & 0xFFFFFFFFL)==Long.decode(sExtLoaderAddress)) {
                        memGrid.readDeviceMemory(Long.decode(sExtLoaderAddress).intValue(), 1024, cController, editController, mController);
                        Thread.sleep(1000);
                        // The one-second sleep blocks the calling thread after the read is
                        // started; setting the index to the list size ends the loop.
                        iIdx=ExternalWindowController.selectedExtLoaders.size();
                    }
                }
            }
        }
        // compute different data values
        differentDataValues[] diffDataValues = mController.computeDifferentDataValues(32, mController.getSelectedFile());
        // A status of -1 from the difference check aborts the tab before any grid is shown.
        int iStatus = programmer.getDifferenceCheckStatus();
        if(iStatus == -1) {
            return;
        }
        // set different values list on the grids
        fileGrid.setDifferentData(diffDataValues);
        memGrid.setDifferentData(diffDataValues);
        // The memory grid is passed first, and that left-right order matches what
        // onChangeTabSelection reads from the box (child 0 for memory, child 1 for file).
        HBox compMainBox = editController.setCompareGrid(memGrid, fileGrid, false);
        VBox.setVgrow(compMainBox, Priority.ALWAYS);
        tabContent.getChildren().add(compMainBox);
        newTab.setContent(tabContent);
        tabs.getTabs().remove(addTab);
        tabs.getTabs().add(newTab);
        tabs.getTabs().add(addTab);
        tabs.getSelectionModel().select(newTab);

        // on close tab event handler
        AtomicReference<Grid32> fGrid = new AtomicReference<>(fileGrid);
        AtomicReference<Grid32> mGrid = new AtomicReference<>(memGrid);
        // The memory grid goes in the first reference and the file grid in the second, the same
        // order computeSelectionModel and synchronizeGridView expect.
        InvalidationListener tabSelectionListener = change -> onChangeTabSelection(compMainBox, mGrid, fGrid);
        Tab tabRef = newTab;
        // close comparison tab event handler
        newTab.setOnClosed(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                tabRef.setContent(null);
                tabs.getSelectionModel().selectedItemProperty().removeListener(tabSelectionListener);
                onCloseTabEvent(mGrid, fGrid);
            }
        });

        // refresh the selection model for both grids
        computeSelectionModel(memGrid, fileGrid);

        // on tab selection change event handler
        tabs.getSelectionModel().selectedItemProperty().addListener(tabSelectionListener);

        //set scroll synchro between both grids
        synchronizeGridView(memGrid, fileGrid);
    }

    // compute the selectionMods for the comparison grids
    public void computeSelectionModel(Grid32 memGrid, Grid32 fileGrid){
        // Detaches both mirroring listeners from the lists they were on and then points the fields
        // at the new grids' selected-cell lists. It does not re-attach the listeners, so
        // synchronizeGridView must be called afterwards.
        if((selectedCellsMemGrid != null) && (memListner != null)){
            selectedCellsMemGrid.removeListener(memListner);
        }

        if((selectedCellsFileGrid != null) && (fileListner != null)){
            selectedCellsFileGrid.removeListener(fileListner);
        }

        // A null grid leaves the previous list in the field.
        if(memGrid != null){
            selectedCellsMemGrid = memGrid.getSelectionModel().getSelectedCells();
        }

        if(fileGrid != null){
            selectedCellsFileGrid = fileGrid.getSelectionModel().getSelectedCells();
        }
    }

    // event handler when closing a comparison tab
    private void onCloseTabEvent(AtomicReference<Grid32> grid1, AtomicReference<Grid32> grid2){
        // disable all registred listeners of grids
        if(grid2.get() != null){
            // On close, both grids are cleared and destroyed after their mirroring listeners are
            // removed. Then, if the tab selected afterwards is a comparison tab, the handler
            // rewires the shared listeners to that tab's grids so mirroring keeps working there.
            grid2.get().setDifferentData(null);
            grid2.get().setFilePath("");
            if(fileListner != null){
                selectedCellsFileGrid.removeListener(fileListner);
            }
            grid2.get().destroyGrid(confController);
        }

        if(grid1.get() != null){
            grid1.get().setDifferentData(null);
            grid1.get().setFilePath("");
            if(memListner != null){
                selectedCellsMemGrid.removeListener(memListner);
            }
            grid1.get().destroyGrid(confController);
        }

        // Reads the tab that is selected after the close; its title is matched against the
        // untranslated words here.
        Tab nextTab = tabs.getTabs().get(tabs.getSelectionModel().getSelectedIndex());
        // only refresh when the next tab is a comparison tab
        if(((nextTab.getText().contains("Comparison")) ||(nextTab.getText().contains("Comparing"))) ){
            // get the edition HBox container "compMainBox"
            HBox compHBox = (HBox)((VBox)nextTab.getContent()).getChildren().get(2);
            // get the mem grid
            if(compHBox.getChildren().size() >= 2) {
                // The comparison box is expected at child index 2 of the tab's VBox, which is
                // where the add*Tab methods append it. Its last two children are taken as the
                // memory grid and the file grid.
                Grid32 currentMemGrid = (Grid32)compHBox.getChildren().get(compHBox.getChildren().size() - 2);
                grid1.set(currentMemGrid);
            }
            // get the file grid
            if(compHBox.getChildren().size() >= 1) {
                Grid32 currentFileGrid = (Grid32)compHBox.getChildren().get(compHBox.getChildren().size() - 1);
                grid2.set(currentFileGrid);
            }

            // refresh the grids and listeners
            grid1.get().getSelectionModel().clearSelection();
            grid2.get().getSelectionModel().clearSelection();
            getInstance().computeSelectionModel(grid1.get(), grid2.get());
            getInstance().synchronizeGridView(grid1.get(), grid2.get());
        }
        else{
            return;
        }
    }

    // event handler when selection change on the tabs
    private void onChangeTabSelection(HBox compareBox,
                                             AtomicReference<Grid32> grid1,
                                             AtomicReference<Grid32> grid2
    ){
        // Runs on every tab selection change while its comparison tab is open. It rewires the
        // shared listeners to this tab's grids only when this tab is the one now selected.
        Grid32 currentMemGrid   = null;
        Grid32 currentFileGrid  = null;
        int iCurrentTabIdx      = -1;
        int iCurrentIdx         = 0;
        int iNbChildren         = compareBox.getChildren().size();

        // A box with fewer than two children does not yet hold both grids.
        if(iNbChildren <= 1){
           return;
        }

        currentMemGrid = (Grid32) compareBox.getChildren().get(0);
        currentFileGrid = (Grid32) compareBox.getChildren().get(1);

        iCurrentTabIdx = tabs.getSelectionModel().getSelectedIndex();

        // find comparison tab index
        for(int iIdx=0 ; iIdx < tabs.getTabs().size() ; iIdx++){
            // veryfy if HBox exist into tab index
            VBox vbox =  ((VBox)tabs.getTabs().get(iIdx).getContent());
            // Tabs without content, such as "+", the placeholder or a closed tab whose content was
            // cleared, are skipped. If the box is not found, the index stays 0.
            if(vbox != null) {
                if (vbox.getChildren().contains(compareBox)) {
                    iCurrentIdx = iIdx;
                    break;
                }
            }
        }

        String sFileName = (Paths.get(currentFileGrid.getFilePath())).getFileName().toString();
        String sTabTitle = tabs.getSelectionModel().getSelectedItem().getText();
        // only refresh when the selected tab is this comparison tab
        if(sTabTitle.contains(sFileName) && (iCurrentTabIdx == iCurrentIdx)){
            // Both checks must pass: the selected title contains the file grid's file name and the
            // selected index equals this box's tab index. For example, when the comparison sits at
            // index 2 and index 2 is selected, the grids are rewired.
            grid2.set(currentFileGrid);
            grid1.set(currentMemGrid);
            // refresh the grids and listeners
            grid1.get().getSelectionModel().clearSelection();
            grid2.get().getSelectionModel().clearSelection();
            getInstance().computeSelectionModel(grid1.get(), grid2.get());
            getInstance().synchronizeGridView(grid1.get(), grid2.get());
        }
        else {
            return;
        }
    }

    //synchronize grids scroll states
    public void synchronizeGridView(Grid32 memGrid, Grid32 fileGrid){

        // Sets up two-way selection mirroring and scroll-bar linking between the grids; it does
        // nothing if either grid is null.
        if((memGrid == null) || (fileGrid == null)){
            return;
        }

        // The memory-to-file listener is built only when the file grid has columns to select into.
        if(!fileGrid.mainCol.getColumns().isEmpty()) {
            if ((memListner != null) && (selectedCellsMemGrid != null)) {
                selectedCellsMemGrid.removeListener(memListner);
            }

            // Selecting a cell in the memory grid selects the same row in the file grid. The file
            // listener is detached during that call and re-attached afterwards, so the mirrored
            // selection does not echo back into the memory grid.
            memListner = change -> {
                for (TablePosition pos : selectedCellsMemGrid) {
                    if (fileListner != null) {
                        selectedCellsFileGrid.removeListener(fileListner);
                    }
                    TableColumn<GridModel32, ?> selectedCol;
                    // When the column counts differ, the memory grid's column index is taken as
                    // one higher than the file grid's, so memory column 5 maps to file column 4.
                    if(fileGrid.mainCol.getColumns().size() == memGrid.mainCol.getColumns().size()) {
                        selectedCol = fileGrid.mainCol.getColumns().get(pos.getColumn());
                    }
                    else{
                        selectedCol = fileGrid.mainCol.getColumns().get(pos.getColumn() - 1);
                    }
                    if (selectedCol != null) {
                        fileGrid.getSelectionModel().select(pos.getRow(), selectedCol);
                    }
                    // activate fileListner
                    if (fileListner != null) {
                        selectedCellsFileGrid.addListener(fileListner);
                    }
                }
            };

            // registring the memListner
            if ((memListner != null) && (selectedCellsMemGrid != null)) {
                // Attaching happens only once computeSelectionModel has set the selected-cells
                // list.
                selectedCellsMemGrid.addListener(memListner);
            }
        }

        if(!memGrid.mainCol.getColumns().isEmpty()) {
            // unregistring the fileListner
            if ((fileListner != null) && (selectedCellsFileGrid != null)) {
                selectedCellsFileGrid.removeListener(fileListner);
            }

            // Mirror of the memory listener in the file-to-memory direction; here the column index
            // is shifted by +1 when the column counts differ.
            fileListner = change -> {
                for (TablePosition pos : selectedCellsFileGrid) {
                    if (memListner != null) {
                        selectedCellsMemGrid.removeListener(memListner);
                    }
                    TableColumn<GridModel32, ?> selectedCol;
                    if(fileGrid.mainCol.getColumns().size() == memGrid.mainCol.getColumns().size()) {
                        selectedCol = memGrid.mainCol.getColumns().get(pos.getColumn());
                    }
                    else{
                        selectedCol = memGrid.mainCol.getColumns().get(pos.getColumn() + 1);
                    }
                      if (selectedCol != null) {
                        memGrid.getSelectionModel().select(pos.getRow(), selectedCol);
                    }
                    // activate memListner
                    if (memListner != null) {
                        selectedCellsMemGrid.addListener(memListner);
                    }
                }
            };

            // registring the fileListner
            if ((fileListner != null) && (selectedCellsFileGrid != null)) {
                selectedCellsFileGrid.addListener(fileListner);
            }
        }

        // Scrolling or clicking either grid re-runs the scroll-bar linking; each call of this
        // method adds four more filters.
        memGrid.addEventFilter(ScrollEvent.ANY, event ->
        {
            synchronizeScrollBar(memGrid, fileGrid);
        });

        fileGrid.addEventFilter(ScrollEvent.ANY, event ->
        {
            synchronizeScrollBar(memGrid, fileGrid);
        });

        memGrid.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->
        {
            synchronizeScrollBar(memGrid, fileGrid);
        });

        fileGrid.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->
        {
            synchronizeScrollBar(memGrid, fileGrid);
        });
    }

    // synchronize scroll bars between the both grids
    private void synchronizeScrollBar(Grid32 memGrid, Grid32 fileGrid){
        // When the memory grid holds file data (the two-file case), the bars are linked only if
        // both first segments share the same address and size. A memory grid without file data is
        // always linked.
        if(memGrid.getFileData() != null) {
            if((memGrid.getFileData().getSegments().get(0).getAddress() != fileGrid.getFileData().getSegments().get(0).getAddress()) ||
               (memGrid.getFileData().getSegments().get(0).getSize() != fileGrid.getFileData().getSegments().get(0).getSize())){
                return ;
            }
        }
        // lookup returns the first node matching the ".scroll-bar" style class in each grid, so
        // whichever bar is found first is the one that gets linked.
        ScrollBar fileBar = (ScrollBar) fileGrid.lookup(".scroll-bar");
        ScrollBar memBar = (ScrollBar) memGrid.lookup(".scroll-bar");
        if (fileBar != null && memBar != null) {
            // After binding, moving either bar moves the other one.
            fileBar.valueProperty().bindBidirectional(memBar.valueProperty());
            memBar.valueProperty().bindBidirectional(fileBar.valueProperty());
        }
    }

    /**
     * Creates a memory tab whose grid has no file. The close handler clears the tab's content and
     * destroys the grid, using the config controller current at close time.
     */
    public void addDeviceTab(Tab tab) {
        final Grid32 grid = new Grid32(null, false, null);
        prepareTab(tab, grid, null, null);
        Tab tabRef = tab;
        tab.setOnClosed(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                tabRef.setContent(null);
                grid.destroyGrid(confController);
            }
        });
        prepareContextMenu(tab, null, null, grid);
        // Grid type 0 is the same value used for file tabs in addFileTab.
        grid.setGridType(0);
    }

    /**
     * Opens the file through the given FileManager and logs a summary: the partition count for TSV
     * files, or the segment count and each segment's hex address and size for other files. It
     * returns null when the file cannot be opened.
     */
    public FileType displayFileInfo(String filePath, FileManager fileManager){
        FileType fileType = null;
        /* Open the file and get the data "FileType" */
        fileType = fileManager.openFile(new WString(filePath));
        // On failure nothing is logged here and the caller must check for null.
        if(fileType == null){
            return null;
        }
        /* Display the information of the opened file */
        if (fileManager.isTsv()){
            FileTsvData tsvData = (FileTsvData) fileType;
            mainwindowcontroller.addLogMessage(MSGTYPE.Normal, true, "Read TSV File: %s", filePath);
            mainwindowcontroller.addLogMessage(MSGTYPE.Normal, true, "Number of partitions: %d", tsvData.partitions.size());
        } else {
            FileData fileData = (FileData) fileType;
            mainwindowcontroller.addLogMessage(MSGTYPE.Normal, true, "Read File: %s", filePath);
            mainwindowcontroller.addLogMessage(MSGTYPE.Normal, true, "Number of segments: %d", fileData.getSegments().size());
            // Sums the segment sizes; for example, segments of 0x100 and 0x200 bytes leave
            // opnedFileSize at 768.
            opnedFileSize = 0;
            for (int i = 0; i < fileData.getSegments().size(); i++) {
                opnedFileSize = opnedFileSize + fileData.getSegments().get(i).getSize();
                mainwindowcontroller.addLogMessage(MSGTYPE.Normal, false, LanguageUtility.getTranslatedMessage("segment") + "[" + i + "]: " +
                        LanguageUtility.getTranslatedMessage("address") + "= " + ("0x" + String.format("%X", fileData.getSegments().get(i).getAddress()) + ", " +
                                LanguageUtility.getTranslatedMessage("size") + "= " + ("0x" + String.format("%X", fileData.getSegments().get(i).getSize()))));
            }
        }

        return fileType;
    }

	/**
	 * The FileManager created here belongs to this tab: the close handler frees its file data
	 * after destroying the grid. A file that cannot be opened adds no tab.
	 */
	public void addFileTab(Tab tab, String filePath) {
		final FileManager fileManager = new FileManager();
        FileType fileType = displayFileInfo(filePath, fileManager);

        if(fileType == null){
            tab = null;
            return ;
        }

		/* Create the content of the tab */
		final Tab tabRef = tab;
		final Grid32 grid = new Grid32(fileType, false, null);
		prepareTab(tab, grid, filePath, fileManager);
		// The grid is destroyed before the file data is freed.
		tab.setOnClosed(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				tabRef.setContent(null);
				grid.destroyGrid(confController);
				fileManager.freeFileData();
			}
		});
		prepareContextMenu(tab, filePath, fileManager, grid);
		grid.setGridType(0);
	}

	/**
	 * Loads the tab's UI from Edition.fxml, fills the controller's read menu button with device
	 * actions (when filePath is null) or file actions, inserts and selects the tab, and then
	 * either reads the grid or stores the controller as editControl.
	 */
	private void prepareTab(Tab tab, Grid32 grid, String filePath, FileManager fileManager) {
		VBox tabContent = null;
		/* Read the tab content from the fxml file */
		ResourceBundle bundle = LanguageUtility.createResourceBundle();
		FXMLLoader editLoader = new FXMLLoader(getClass().getResource("/fxml/Edition.fxml"));
		editLoader.setResources(bundle);
		try {
			tabContent = editLoader.load();
		} catch (IOException e) {
			System.out.println("Could not load Edition.fxml");
		}

		// The grid is handed to the controller before any menu action can reach it.
		EditionController controller = (EditionController) editLoader.getController();
		controller.setGrid(grid);

        // The search state is reset so a new tab starts with no active find pattern.
        grid.patternFind = "";
        grid.isGridFind = false;

		/* Binding the tab graphic and the tab content */
		tab.setContent(tabContent);
        // Both comparison items are built in advance because both branches below add them to the
        // menu.
        MenuItem CompMemToFileItem = new MenuItem(LanguageUtility.getTranslatedMessage("Compare memory with file"));
        CompMemToFileItem.setOnAction(event -> {
            try {
                compareMemoryToFile();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        MenuItem CompTwoFilesItem = new MenuItem(LanguageUtility.getTranslatedMessage("Compare two files"));
        CompTwoFilesItem.setOnAction(event -> {
            compareTwoFiles();
        });
		// A null filePath marks a device tab: its menu offers saving memory, reading all, fill,
		// blank check and the comparisons.
		if (filePath == null) {
			MenuItem saveItem = new MenuItem(LanguageUtility.getTranslatedMessage("Save As ..."));
			saveItem.setOnAction(event -> {
                saveMemToFile();
            });
			controller.getRead().getItems().add(saveItem);
			MenuItem readAllItem = new MenuItem(LanguageUtility.getTranslatedMessage("Read all"));
			readAllItem.setOnAction(event -> {
				readAll();
			});
			controller.getRead().getItems().add(readAllItem);
			MenuItem fillMemItem = new MenuItem(LanguageUtility.getTranslatedMessage("Fill memory"));
            fillMemItem.setOnAction(event -> {
                fillMemory();
            });
            controller.getRead().getItems().add(fillMemItem);
            MenuItem blankCheckItem = new MenuItem(LanguageUtility.getTranslatedMessage("Blank check"));
            blankCheckItem.setOnAction(event -> {
                blankCheck();
            });
            controller.getRead().getItems().add(blankCheckItem);
            controller.getRead().getItems().add(CompMemToFileItem);
            controller.getRead().getItems().add(CompTwoFilesItem);
		} else {
			MenuItem readItem = new MenuItem(LanguageUtility.getTranslatedMessage("Read"));
			MenuItem saveItem = new MenuItem(LanguageUtility.getTranslatedMessage("Save As ..."));
			MenuItem verifyItem = new MenuItem(LanguageUtility.getTranslatedMessage("Verify"));
			CustomMenuItem addressSelection = new CustomMenuItem();
			Label addrLabel = new Label(LanguageUtility.getTranslatedMessage("Address"));
			// The address field defaults to "0x08000000" and is what download and verify parse; it
			// is hidden for TSV files and locked to the file's own start for hex-like files.
			TextField addr = new TextField("0x08000000");
			// A TSV tab replaces the shared static TFselectFile with a new field placed in a
			// binaries-path row; the row is appended to the tab content under the FXML's own
			// nodes.
			if (fileManager.isTsv()) {
				addr.setVisible(false);
                HBox binHbox = new HBox();
                binHbox.setAlignment(Pos.CENTER_LEFT);
                binHbox.setSpacing(25.0);

                conf = new Label();
                conf.setContentDisplay(ContentDisplay.CENTER);
                conf.setMaxWidth(Double.MAX_VALUE);
                conf.setMinWidth(79.0);
                conf.setPrefHeight(24.0);
                conf.setText(LanguageUtility.getTranslatedMessage("Binaries path"));
                conf.setTextAlignment(TextAlignment.CENTER);
                conf.setId("binDirPath");

                TFselectFile = new TextField();
                TFselectFile.setMinWidth(600.0);
                TFselectFile.setPrefHeight(25.0);
                TFselectFile.setEditable(true);
                // The border is red when there is no last binaries directory, so an empty path
                // stands out.
                if(mainwindowcontroller.lastBinOpenFileDir != null)
                    TFselectFile.setText(mainwindowcontroller.lastBinOpenFileDir.toString());
                else
                    TFselectFile.setStyle("-fx-border-color: red;");
                // The listener clears the red border as soon as the text becomes non-empty;
                // emptying the text again does not restore the red border.
                TFselectFile.textProperty().addListener((observable,  oldValue, newValue) -> {
                    if (!"".equals(TFselectFile.getText())) {
                        TFselectFile.setStyle("-fx-border-color: none;");
                    }
                });

                hboxBrowseFile = new HBox();
                hboxBrowseFile.setAlignment(Pos.CENTER_RIGHT);
                hboxBrowseFile.setSpacing(5.0);

                browseFile = new Button();
                browseFile.setText(LanguageUtility.getTranslatedMessage("Browse"));
                browseFile.setTextAlignment(TextAlignment.RIGHT);
                browseFile.setMinWidth(100.0);
                browseFile.setId(LanguageUtility.getTranslatedMessage("tsvBrowse"));
                browseFile.setOnAction(event -> {
                    editControl.browseFilePATH();
                });


                hboxBrowseFile.getChildren().add(browseFile);
                binHbox.getChildren().addAll(conf, TFselectFile, hboxBrowseFile);
                binHbox.setPadding(new Insets(0.0, 20.0, 5.0, 0.0));

                HBox.setHgrow(TFselectFile, Priority.ALWAYS);
                tabContent.getChildren().add(binHbox);
			} else if (fileManager.getData().fileType != 0) {
				// A non-zero fileType other than TSV is treated as hex-like: EditionController's
				// shared size is set from the file's width, and the field shows the file's start
				// address in hex, disabled.
				EditionController.size = fileManager.getHexLikeWidth();
				addr.setDisable(true);
				addr.setText("0x" + Integer.toHexString(fileManager.getHexLikeStartAddress()));
			}

			addr.setMaxWidth(100);
			// Pressing Enter in the address field starts a download, the same action as the
			// Download button.
			addr.setOnAction(event -> {
				downloadFile(filePath, addr,fileManager, grid.data);
			});
			addrLabel.setMinHeight(25);
			addrLabel.setAlignment(Pos.CENTER);
			HBox hbox = new HBox(addrLabel, addr);
			hbox.setSpacing(5);
			addressSelection.setContent(hbox);
			saveItem.setOnAction(event -> {
				saveFileToFile(fileManager);
			});

			readItem.setOnAction(event -> {
				controller.readFromFile(confController, mainwindowcontroller, controller.getGrid());
			});

			verifyItem.setOnAction(event -> {
				verify(fileManager, addr);
			});
			controller.getRead().getItems().addAll(readItem, saveItem, verifyItem, addressSelection, CompMemToFileItem, CompTwoFilesItem);
			// On file tabs the main read button downloads instead, which is why its text is set to
			// "Download".
			controller.getRead().setOnAction(event -> {
				downloadFile(filePath, addr,fileManager, grid.data);
			});
			controller.getRead().setText(LanguageUtility.getTranslatedMessage("Download"));
			// For TSV files, only download and the comparison items stay enabled.
			if (fileManager.isTsv()) {
				saveItem.setDisable(true);
				readItem.setDisable(true);
				verifyItem.setDisable(true);
				addressSelection.setDisable(true);
				controller.disableForTsv();
			}
		}
		
		// The usual remove-add-re-add sequence keeps "+" last, and the new tab is selected at
		// once.
		tabs.getTabs().remove(addTab);
		tabs.getTabs().add(tab);
		tabs.getTabs().add(addTab);
		tabs.getSelectionModel().select(tab);

        // A file or extra memory tab gets the controllers and reads immediately. The memory tab,
        // or any tab prepared before both controllers are set, becomes editControl instead, which
        // is the case for the memory tab built in the constructor.
        if (tab != mainMemoryTab && confController != null && mainwindowcontroller != null) {
			controller.setMainWindowController(mainwindowcontroller);
			controller.setConfigController(confController);
			controller.fireRead(grid, false);
		} else {
			editControl = controller;
		}
	}

	/**
	 * Builds the tab's right-click menu and matching Ctrl shortcuts. File tabs also get verify,
	 * download and an address field; device tabs do not. It also registers a tab-selection
	 * listener that points the scene's key handler at the selected tab's content.
	 */
	private void prepareContextMenu(Tab tab, String file, FileManager fileManager, Grid32 grid) {
	    // On an MPU target, a device tab is retitled "Partitions".
	    if(programmer.isMPU && grid.isDevice()){
	        tab.setText(LanguageUtility.getTranslatedMessage("Partitions"));
        }

		/* Binding the context menu and the tab*/
		final MenuItem closeTab   = new MenuItem(LanguageUtility.getTranslatedMessage("Close tab"));
		final MenuItem closeAllBut = new MenuItem(LanguageUtility.getTranslatedMessage("Close other tabs"));
		// The shortcut hint is padded into the item text itself; the keys are handled by the key
		// handlers built further down, not by menu accelerators.
		final MenuItem saveToFile = new MenuItem(LanguageUtility.getTranslatedMessage("Save As ...")+"                            Ctrl+S");
		final MenuItem openFile = new MenuItem(LanguageUtility.getTranslatedMessage("Open file")+"                             Ctrl+O");
		final MenuItem closeFile = new MenuItem(LanguageUtility.getTranslatedMessage("Close tab")+"                             Ctrl+C");
		final MenuItem openOptionBytesWindow   = new MenuItem(LanguageUtility.getTranslatedMessage("Option bytes")+"                       Ctrl+B");
		final MenuItem openFillMemoryWindow    = new MenuItem(LanguageUtility.getTranslatedMessage("Fill memory")+"                         Ctrl+P");
        final MenuItem blankCheckItem    = new MenuItem(LanguageUtility.getTranslatedMessage("Blank check")+"                         Ctrl+L");
        final MenuItem compMemToFileItem    = new MenuItem(LanguageUtility.getTranslatedMessage("Compare memory with file")+" Ctrl+T");
        final MenuItem compTwoFilesItem    = new MenuItem(LanguageUtility.getTranslatedMessage("Compare two files")+"               Ctrl+F");
        final SeparatorMenuItem sepMenu = new SeparatorMenuItem();
		final ContextMenu context  = new ContextMenu();

		// The memory tab's "Close tab" item is disabled, just as CloseTabForShortcut refuses index
		// 0.
		if (tab == mainMemoryTab) {
			closeTab.setDisable(true);
		} else {
			closeTab.setOnAction(event -> {
				Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
				tabs.getTabs().remove(tab);
			});
		}

		// Closes every tab except this one, the memory tab and "+"; the open-file placeholder, if
		// still present, is removed too.
		closeAllBut.setOnAction(event -> {
			List<Tab> tabList = new ArrayList<>();
			for (Tab aTab : tabs.getTabs()) {
				if (aTab == tab || aTab == mainMemoryTab || aTab == addTab)
					continue;

				// CLOSED_EVENT is fired on each tab first so its cleanup handler runs. The tabs
				// are collected and removed after the loop because the list cannot be changed
				// while it is being iterated.
				Event.fireEvent(aTab, new Event(Tab.CLOSED_EVENT));
				tabList.add(aTab);
			}
			tabs.getTabs().removeAll(tabList);
		});

		// Context menus of file tabs add verify and download driven by their own address field.
		if (file != null) {
			CustomMenuItem addressSelection = new CustomMenuItem();
			Label addrLabel = new Label(LanguageUtility.getTranslatedMessage("Address"));
			// This address field is separate from the one in the read menu built by prepareTab, so
			// editing one does not change the other; it follows the same TSV and hex-like rules.
			TextField addr = new TextField("0x08000000");
			if (fileManager.isTsv()){ 
				addr.setVisible(false);
			}
			else if (fileManager.getData().fileType != 0) {
				EditionController.size = fileManager.getHexLikeWidth();
				addr.setDisable(true);
				addr.setText("0x" + Integer.toHexString(fileManager.getHexLikeStartAddress()));
			}

			addr.setMaxWidth(100);
			addr.setOnAction(event -> {
				downloadFile(file, addr, fileManager, grid.data);
			});
			addrLabel.setMinHeight(25);
			addrLabel.setAlignment(Pos.CENTER);
			HBox hbox = new HBox(addrLabel, addr);
			hbox.setSpacing(5);
			addressSelection.setContent(hbox);

			// Ctrl+V here runs verify, not paste, because the handler consumes the key event once
			// it matches.
			final MenuItem verify = new MenuItem(LanguageUtility.getTranslatedMessage("_Verify")+"Ctrl+V");
			final MenuItem download = new MenuItem(LanguageUtility.getTranslatedMessage("_Download")+"Ctrl+D");
			verify.setOnAction(event -> {
				verify(fileManager, addr);
			});
			download.setOnAction(event -> {
				downloadFile(file, addr, fileManager, grid.data);
			});

			saveToFile.setOnAction(event -> {
				saveFileToFile(fileManager);
			});
			openFile.setOnAction(event -> {
				OpenFileForShortcut();
			});
			closeFile.setOnAction(event -> {
				CloseTabForShortcut(tab);
			});
			openOptionBytesWindow.setOnAction(event -> {
				openOptionBytesWindowShorcut();
			});
			openFillMemoryWindow.setOnAction(event -> {
				openFillMemoryWindowShortcut();
			});
			blankCheckItem.setOnAction(event -> checkBlank());
            compMemToFileItem.setOnAction(event -> {
                try {
                    compareMemoryToFile();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
            compTwoFilesItem.setOnAction(event -> {
                compareTwoFiles();
            });
            context.getItems().addAll(saveToFile, verify, download, openFile, closeFile, addressSelection, sepMenu, closeTab, closeAllBut, openOptionBytesWindow, openFillMemoryWindow, blankCheckItem, compMemToFileItem,compTwoFilesItem);
			// Unmatched keys return before consume, so they keep propagating normally.
			tab.getContent().setOnKeyPressed((event) -> {
				if(ctrlS.match(event)) {
                    saveToFile.fire();
                } else if(ctrlD.match(event)) {
                    download.fire();
                } else if (ctrlV.match(event)) {
                    verify.fire();
                } else if (ctrlO.match(event)) {
                    OpenFileForShortcut();
                } else if (ctrlC.match(event)) {
                    CloseTabForShortcut(tab);
                } else if (ctrlB.match(event)) {
                    openOptionBytesWindowShorcut();
                }else if(ctrlP.match(event)) {
					openFillMemoryWindowShortcut();
                }else if(ctrlL.match(event)) {
                    checkBlank();
                }else if(ctrlT.match(event)) {
                    try {
                        compareMemoryToFile();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else if(ctrlF.match(event)) {
                    compareTwoFiles();
                } else return;
                // handled here: the scene's handler (bound to the selected tab's) must not run it again
                event.consume();
            });
		} else {
			// A device tab saves device memory instead of file data and has no verify or download
			// entries.
			saveToFile.setOnAction(event -> saveMemToFile());
			openFile.setOnAction(event -> OpenFileForShortcut());
			closeFile.setOnAction(event -> CloseTabForShortcut(tab));
			openOptionBytesWindow.setOnAction(event -> openOptionBytesWindowShorcut());
			openFillMemoryWindow.setOnAction(event -> openFillMemoryWindowShortcut());
			blankCheckItem.setOnAction(event -> checkBlank());
            compMemToFileItem.setOnAction(event -> {
                try {
                    compareMemoryToFile();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
            compTwoFilesItem.setOnAction(event -> {
                compareTwoFiles();
            });
            context.getItems().addAll(saveToFile, openFile, closeFile, sepMenu, closeTab, closeAllBut, openOptionBytesWindow, openFillMemoryWindow, blankCheckItem, compMemToFileItem, compTwoFilesItem);
			tab.getContent().setOnKeyPressed((event) -> {
				if(ctrlS.match(event)) {
					saveToFile.fire();
				} else if (ctrlO.match(event)) {
                    OpenFileForShortcut();
                } else if (ctrlC.match(event)) {
                    CloseTabForShortcut(tab);
                } else if (ctrlB.match(event)) {
                    openOptionBytesWindowShorcut();
                }else if(ctrlP.match(event)) {
					openFillMemoryWindowShortcut();
				}else if(ctrlL.match(event)) {
                    checkBlank();
                }else if(ctrlT.match(event)) {
                    try {
                        compareMemoryToFile();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else if(ctrlF.match(event)) {
                    compareTwoFiles();
                } else return;
                // handled here: the scene's handler (bound to the selected tab's) must not run it again
                event.consume();
            });
		}
		tab.setContextMenu(context);
		
		
		// Each call adds another listener. On every tab switch, the scene's key handler is bound
		// to the newly selected tab's handler, so the shortcuts apply to the visible tab even when
		// focus is not inside its content.
		tabs.getSelectionModel().selectedItemProperty().addListener(
				(ObservableValue<? extends Tab> ov, Tab oldTab, Tab newTab) -> {
	                if(this.getScene() != null) {
                        this.getScene().onKeyPressedProperty().unbind();
                        // The previous binding is dropped first, because a bound property cannot
                        // be bound to a second source.
                        this.getScene().onKeyPressedProperty().bind(newTab.getContent().onKeyPressedProperty());
                    }
            });
	}

	/**
	 * These delegates act on the memory tab's controller and quietly do nothing before it exists.
	 */
	public void compareDataOn(boolean value) {
		if (editControl != null)
			editControl.fireCompareOn(value);
	}

	public void compareData() {
		if (editControl != null)
			editControl.fireCompare();
	}

	/**
	 * Re-reads the grid of the memory tab's controller without comparing.
	 */
	public void readMainMemory() {
		if (editControl != null) {
			editControl.fireRead(editControl.getGrid(), false);
		}
	}

	public void changeWidth(int position) {
		if (editControl != null) {
			editControl.dataWidth.getSelectionModel().select(position);
		}
	}
	
	/**
	 * Disables only the first item of the memory tab's read menu.
	 */
	public void disableReadButtonItemsForMPU() {
		if (editControl != null) {
			editControl.getRead().getItems().get(0).setDisable(true);
		}
	}
	
	/**
	 * Resets the memory tab and its search state; editControl must already be set.
	 */
	public void clearMainMemory() {
		editControl.clearTab();
		editControl.getGrid().isGridFind=false;
		editControl.getGrid().patternFind="";
	}

	/**
	 * Removes only the first tab whose title contains "Comparison", directly, without firing the
	 * close event that the add*Tab handlers listen for.
	 */
	public void clearComparisonTab() {
		String sTabName = null;
		for(int iIdx=0 ; iIdx < tabs.getTabs().size() ; iIdx++){
			sTabName = tabs.getTabs().get(iIdx).getText();
			if((sTabName != null) && (sTabName.contains("Comparison"))){
				tabs.getTabs().remove(tabs.getTabs().get(iIdx));
				break;
			}
		}
	}
	
	/**
	 * The controller is kept for later tabs and forwarded to the memory tab's controller if it
	 * already exists; tabs created before this call do not receive it.
	 */
	public void setConfigController(ConfigController controller) {
		confController = controller;
		if (editControl != null) {
			editControl.setConfigController(confController);
		}
	}
	
	/**
	 * Same forwarding rule as setConfigController, applied to the main window controller.
	 */
	public void setMainController(MainWindowController controller) {
		mainwindowcontroller = controller;
		if (editControl != null) {
			editControl.setMainWindowController(mainwindowcontroller);
		}
	}
	
	public void disableRead(boolean isDisabled) {
		editControl.disableRead(isDisabled);
	}

	public void disableForEdition(boolean dis) {
		// called from the edit threads: the UI changes on the JavaFX thread
		Platform.runLater(() -> {
	    // Both changes apply to the memory tab's controller.
	    editControl.disableConnectionForEdition(dis);
		disableRead(dis);
		});
	}
	
	/**
	 * Disables the "+" menu and the open-file button so no new tab can be opened while an
	 * operation runs.
	 */
	public void disableTabs(boolean disabled) {
		if (plus != null) {
			plus.setDisable(disabled);
		}
		if (openFileButton != null) {
			openFileButton.setDisable(disabled);
		}
	}

	/**
	 * Saves a file tab's data under a new name; TSV data is refused. For a ".hex" target, the user
	 * is first asked for a start address.
	 */
	private void saveFileToFile(FileManager fileManager) {
		if (fileManager.isTsv()) {
			Utility.messagePopup(Alert.AlertType.ERROR, "TSV files saving not supported", "Error", null, true);
			return;
		}
		// Other file types can still be entered by typing a name, since the filter only narrows
		// what the chooser lists.
		final FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Firmware files"),
				"*.bin", "*.hex", "*.srec");
		fileChooser.getExtensionFilters().add(extFilter);
		if (mainwindowcontroller.lastOpenFileDir != null)
			if (mainwindowcontroller.lastOpenFileDir.exists())
				fileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);

		File selectedFile = fileChooser.showSaveDialog(tabs.getScene().getWindow());
		if (selectedFile != null) {
			// Only the ".hex" suffix triggers the address prompt; ".bin" and ".srec" are written
			// as loaded.
			if (selectedFile.getName().endsWith(".hex")) {
				Label HEXaddrLabel = new Label("");
				TextField HEXaddr = new TextField("0x08000000");
				HEXaddr.setMaxWidth(100);
				HEXaddrLabel.setMinHeight(25);
				HEXaddrLabel.setAlignment(Pos.CENTER);
				HBox hbox = new HBox(HEXaddrLabel, HEXaddr);
				hbox.setSpacing(10);
				Alert message =  new Alert(AlertType.CONFIRMATION, "");
				message.initOwner(Main.parentStage);
				message.setHeaderText(LanguageUtility.getTranslatedMessage("Please specify the start address:"));
				message.setGraphic(hbox);
				message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	            Optional<ButtonType> result = message.showAndWait();

				if (result
						.get() == ButtonType.OK) {
					// On choisis de save le .hex
					String text = HEXaddr.getText();
					try {
						// Long.decode accepts hex with "0x" or "#", octal with a leading 0, or
						// decimal; "0x08000000" gives 134217728. Anything else is rejected before
						// any data changes.
						editControl.address = Long.decode(text);
					} catch (NumberFormatException e) {
						Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "Error", null, true);
						return;
					}
					// The loaded file data is changed in place: its segment takes the entered
					// address, and its size is capped at EditionController's shared size (for
					// example min(0x4000, 0x10000) = 0x4000), so later actions on this tab see
					// these values.
					fileManager.getData().segments.address = (int) editControl.address;
					fileManager.getData().segments.size = Math.min(EditionController.size, fileManager.getData().segments.size);
					programmer.saveFileToFile(fileManager.getData(), new WString(selectedFile.getAbsolutePath()));
				}
			} else {
				// Non-hex targets are saved from the file data unchanged.
				programmer.saveFileToFile(fileManager.getData(), new WString(selectedFile.getAbsolutePath()));
			}
		}
	}

	/**
	 * Saves a range of device memory: it starts at the memory controller's address and spans
	 * EditionController's shared size. Nothing is saved until some read has filled
	 * Grid32.lastDataRead.
	 */
	private void saveMemToFile(){
		final FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(LanguageUtility.getTranslatedMessage("Firmware files"),
				"*.bin", "*.hex","*.srec");
		fileChooser.getExtensionFilters().add(extFilter);
		if (mainwindowcontroller.lastOpenFileDir != null) {
			if (mainwindowcontroller.lastOpenFileDir.exists()) {
				fileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
			}
		}
		
		File selectedFile = fileChooser.showSaveDialog(tabs.getScene().getWindow());
		if (selectedFile != null) {
            // The "nothing to save" check runs after the chooser, so the user picks a file before
            // finding out no data has been read.
            if(Grid32.lastDataRead==null) {
                Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("Nothing to save"), ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(plus.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
		    // On choisis de save le .bin ou bien le .srec directement
			programmer.saveMemoryToFile((int)editControl.address, EditionController.size, new WString(selectedFile.getAbsolutePath()));
        }
	}

	/**
	 * Reads the whole flash area into the memory grid. It picks the start address and size from
	 * the device id and interface, shows both in the controller's fields, and starts the read. Not
	 * available in DFU-IAP mode.
	 */
	public void  readAll() {
		if(programmer.isDfuIap() == 0 ) { 
			int Interface;
			// The interface is the selected index of stlinkPort; indices 0 and 1 are the ones that
			// allow the register reads below.
			Interface = confController.stlinkPort.getSelectionModel().getSelectedIndex();
			// For this list of device ids over interface 0 or 1 on an isStlinkTarget() target, a
			// 4-byte word is read and its bit 31 picks the start address.
			if(confController.isStlinkTarget() && (Interface == 0 || Interface == 1) && (confController.b.deviceId == 0x481 || confController.b.deviceId == 0x482 || confController.b.deviceId == 0x472 || confController.b.deviceId == 0x455 || confController.b.deviceId == 0x476|| confController.b.deviceId == 0x492 || confController.b.deviceId == 0x4B0)) {
				int flashOPTR = 0x40022040;
				PointerByReference dataFlashOPTR = new PointerByReference();
				programmer.ReadMemory(flashOPTR, dataFlashOPTR, 4);
				int data = dataFlashOPTR.getValue().getInt(0);
				// The masked int is sign-extended when widened to long: with bit 31 set the binary
				// string has 64 digits starting with '1'; with it clear the value is 0 and the
				// string is "0". Either way, charAt(0) gives the bit.
				String dataBin = Long.toBinaryString(data & 0x80000000);
				char TZEN = dataBin.charAt(0);
				if (TZEN == '0') {
					editControl.address = 0x08000000;
					editControl.setStartAddress(0x08000000);
				}
				else if (TZEN == '1') {
					editControl.address = 0x0C000000;
					editControl.setStartAddress(0x0C000000);
				}
			}
			else if(confController.isStlinkTarget() && (Interface == 0 || Interface == 1) && (confController.b.deviceId == 0x484 || confController.b.deviceId == 0x478)) {
				// For these two device ids, the top byte of a 4-byte word picks the start address.
				int flashWRP1AR = 0x40022070;
				PointerByReference dataFlashWRP1AR = new PointerByReference();
				programmer.ReadMemory(flashWRP1AR, dataFlashWRP1AR, 4);
				int data = dataFlashWRP1AR.getValue().getInt(0);
				// The masked int is sign-extended, so a top byte of 0xC3 gives "ffffffffc3000000"
				// and 0xB4 gives "ffffffffb4000000". Any other value leaves the controller's
				// address unchanged.
				String TZEN = Long.toHexString(data & 0xff000000);
				if (TZEN.equals("ffffffffc3000000")) {
					editControl.address = 0x08000000;
					editControl.setStartAddress(0x08000000);
				}
				else if (TZEN.equals("ffffffffb4000000")) {
					editControl.address = 0x0C000000;
					editControl.setStartAddress(0x0C000000);
				}

			}
			else if (Utility.isBlueNrgSpirit(confController.b.deviceId)) {
                // Devices matched by isBlueNrgSpirit start at 0x10040000; all others default to
                // 0x08000000.
                editControl.address = 0x10040000;
                editControl.setStartAddress(0x10040000);
            } else {
				editControl.address = 0x08000000;
				editControl.setStartAddress(0x08000000);
			}
	
			// For these three device ids, the size comes from the low byte of a 4-byte word
			// instead of the reported flash size.
			if(confController.b.deviceId==0x495 || confController.b.deviceId==0x496 || confController.b.deviceId == 0x494)
			{
				// The address read depends on the interface: 0x58004080 over interface 0 or 1 on
				// an isStlinkTarget() target, otherwise a per-device address for other targets or
				// interfaces 2 to 4. If neither case matches, it stays 0.
				int FLASH_SFR=0;

				if(confController.isStlinkTarget() && (Interface == 0 || Interface == 1))
					FLASH_SFR = 0x58004080;
				else if(!confController.isStlinkTarget() || Interface == 2 || Interface == 3 || Interface == 4)
					FLASH_SFR = confController.b.deviceId == 0x494 ? 0x1FFF7870 : 0x1FFF8070;
				PointerByReference dataFLASH_SFR = new PointerByReference();
				programmer.ReadMemory(FLASH_SFR, dataFLASH_SFR, 4);
				int dataWB = dataFLASH_SFR.getValue().getInt(0);
				int valueSFSA = (dataWB & 0x000000FF);
				// The low byte counts 4096-byte units: 0x20 (32) gives 131072 bytes, shown as
				// "0x20000".
				EditionController.size = (valueSFSA*4096);
				editControl.sizeField.setText("0x" + Integer.toHexString(EditionController.size));
			}
			else
			{
				// flashSize is in KiB: 512 gives 524288 bytes, shown as "0x80000".
				EditionController.size = confController.b.flashSize*1024;
				editControl.sizeField.setText("0x" + Integer.toHexString(EditionController.size));
			}
			// The combo selection needs the exact item text, which here is lower-case hex with no
			// leading zeros, for example "0x8000000".
			String newItem = "0x"+Long.toHexString(editControl.address);
			editControl.addressField.getSelectionModel().select(newItem);
			Grid32 grid = editControl.getGrid();
			grid.readDeviceMemory((int)editControl.address,EditionController.size , confController, editControl, mainwindowcontroller);
		}else {


			// In DFU-IAP mode only an error dialog is shown and nothing is read.
			Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("This feature is not supported via USB-DFU-IAP mode!"), ButtonType.OK);
			message.setHeaderText(null);
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.initOwner(Main.parentStage);
			message.showAndWait();
		}
	}



	/**
	 * Both helpers forward to the main window controller.
	 */
	private void fillMemory() {
		mainwindowcontroller.openFillMemoryWindow();
	}

	public void blankCheck() {
		mainwindowcontroller.checkBlank();
	}

	/**
	 * Compares a file tab's data with device memory at the address in the field, on a background
	 * thread. TSV files are refused, and an invalid address aborts before the thread starts.
	 */
	private void verify(FileManager fileManager, TextField addressFiled) {
		if (fileManager.isTsv()) {
			Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("TSV files verification is not available"), ButtonType.OK);
			message.setHeaderText(null);
			message.initOwner(plus.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		// An empty field keeps the address from the last verify or download.
		if (!(addressFiled.getText().isEmpty())) {
			try {
				address = Long.decode(addressFiled.getText());
			} catch (NumberFormatException e) {
				Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("Invalid address"), ButtonType.OK);
				message.setHeaderText(null);
				message.initOwner(addressFiled.getScene().getWindow());
				message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				message.showAndWait();
				return;
			}
		}
		
		// The native verify runs off the JavaFX thread so the window keeps responding; only the
		// progress update is posted back.
		Thread verif = new Thread() {
			@Override
			public void run() {
				boolean status = programmer.verify(fileManager.getData(), (int)address);
				// Progress 1.0 is reported on success and 2.0 on failure.
				if (status) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainwindowcontroller.setProgress(1.0);
						}
					});
				} else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainwindowcontroller.setProgress(2.0);
						}
					});
				}
			}
		};
		verif.setName("Verification");

		verif.start();
	}

	/**
	 * Disables or re-enables connection, mass erase, the tab-opening buttons and, outside MPU and
	 * TSV cases, the option-bytes apply and reset buttons, all at once.
	 */
	void setDisableFunctionalComponents(boolean val, FileManager fileManager) {
		// called from the download thread: the UI changes on the JavaFX thread
		Platform.runLater(() -> {
		confController.disableConnection(val);
		mainwindowcontroller.massErase.setDisable(val);
		disableTabs(val);
		// The option-bytes buttons are left untouched on MPU targets and for TSV files.
		if (!(programmer.isMPU) && !(fileManager.isTsv())) {
			mainwindowcontroller.optionBytes.apply.setDisable(val);
			mainwindowcontroller.optionBytes.reset.setDisable(val);
		}
		});
	}

    /**
     * Returns true for an empty list and false at the first unselected row.
     */
    private Boolean isAllPartitionsSelected(ObservableList<GridModel32> data) {
	    Boolean allPartitionsSelected = true;
        for(int iter=0; iter<data.size(); iter++) {
            if(!(data.get(iter).getSel())) {
                allPartitionsSelected = false;
                break;
            }
        }
        return allPartitionsSelected;
    }

    /**
     * Writes the selected partition rows to file as a new TSV, seven tab-separated fields per row
     * in the order opt, id, name, type, ip, offset, binary, ending in a newline. It returns false
     * if writing fails.
     */
    private boolean createNewTsvWithSelectedPartitions(Path file, ObservableList<GridModel32> data) {
	    String tsv = "";
        for(int iter=0; iter<data.size(); iter++) {
            if (data.get(iter).getSel()) {
                // A selected row with opt "P", id "0x01", name "fsbl", type "Binary", ip "none",
                // offset "0x0" and binary "a.bin" becomes
                // "P\t0x01\tfsbl\tBinary\tnone\t0x0\ta.bin\n"; with no row selected, an empty file
                // is written.
                tsv = tsv + data.get(iter).getOpt() + "\t" + data.get(iter).getId() + "\t" + data.get(iter).getName() + "\t" + data.get(iter).getType() + "\t" + data.get(iter).getIp() + "\t" + data.get(iter).getOffset() + "\t"+ data.get(iter).getBinary() + "\n";
            }
        }

        // getBytes uses the platform's default charset.
        byte data1[] = tsv.getBytes();
        // CREATE together with TRUNCATE_EXISTING means an existing file is overwritten, not
        // appended to.
        try (OutputStream out = new BufferedOutputStream(
                Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            out.write(data1, 0, data1.length);
            return true;
        } catch (IOException x) {
            System.err.println(x);
            return false;
        }
    }

    /**
     * Downloads a file tab's file to the device on a background thread. It connects first if
     * needed, waits up to about 10 seconds, disables the UI for the write and restores it
     * afterwards, reporting failure as progress 2.0.
     */
    private void downloadFile(String file, TextField addressFiled, FileManager fileManager, ObservableList<GridModel32> data) {
        if (!(addressFiled.getText().isEmpty())) {
            try {
                address = Long.decode(addressFiled.getText());
            } catch (NumberFormatException e) {
                Alert message = new Alert(AlertType.ERROR, LanguageUtility.getTranslatedMessage("Invalid address"),
                        ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(addressFiled.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
        }
        // Progress -1.0 is set before the thread starts.
        mainwindowcontroller.setProgress(-1.0);
        Thread one = new Thread() {
            @Override
            public void run() {
                // connect is posted to the JavaFX thread; this thread then polls once per second,
                // up to 10 times, and continues with the download even if the connection never
                // comes up.
                if (!confController.isConnected) {
                    Platform.runLater(() -> confController.connect());
                }
                int counter = 0;

                // Wait for the interface to be connected (timeout if not done after 10 seconds).
                while (!confController.isConnected && counter < 10) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    counter++;
                }

                // The UI is disabled before the write and re-enabled after it, with the cancel
                // control enabled only in between.
                setDisableFunctionalComponents(true, fileManager);
                mainwindowcontroller.disableCancel(false);
                // 0xDEAD marks "no download attempted". If the partial-TSV file cannot be written,
                // it stays non-zero and is handled as a failed write below.
                int writeStatus = 0xDEAD;
                // Outside MPU mode, and for non-TSV files in MPU mode, the file is downloaded at
                // the parsed address with an empty binaries path.
                if (!programmer.isMPU) {
                    writeStatus = programmer.DownloadFile(new WString(file), (int) address, 0, 0, new WString(""));
                } else {
                    if (!fileManager.isTsv()) {
                        writeStatus = programmer.DownloadFile(new WString(file), (int) address, 0, 0, new WString(""));
                    } else {
                        // For an MPU TSV download the connection monitor is stopped during the
                        // write. It is restarted on success; on failure all interfaces are
                        // disconnected and refreshed.
                        confController.stopConnectionMonitor();
                        // With an empty binaries path the TSV is sent as is, without a binaries
                        // directory.
                        if ("".equals(TFselectFile.getText())) {
                            writeStatus = programmer.DownloadFile(new WString(file), (int) address, 0, 0, new WString(""));
                        } else {
                            // If every partition row is selected, the original TSV is used;
                            // otherwise only the selected rows are written to activePartitions.tsv
                            // and that file is downloaded.
                            if (isAllPartitionsSelected(data)) {
                                writeStatus = programmer.DownloadFile(new WString(file), (int) address, 0, 0, new WString(TFselectFile.getText()));
                            } else {
                                Path file;
                                // On Windows the subset file goes under the user's home directory;
                                // on other systems it goes in the current working directory.
                                if (SystemUtils.IS_OS_WINDOWS) {
                                    file = Paths.get(System.getProperty("user.home") + "/STMicroelectronics/STM32CubeProgrammer/activePartitions.tsv");
                                } else {
                                    file = Paths.get("./activePartitions.tsv");
                                }
                                if (createNewTsvWithSelectedPartitions(file, data)) {
                                    writeStatus = programmer.DownloadFile(new WString(file.toString()), (int) address, 0, 0, new WString(TFselectFile.getText()));
                                }
                            }
                        }

                        if (writeStatus != 0) {
                            confController.disconnectAndRefreshAllInterfaces();
                        } else {
                            confController.startConnectionMonitor();
                        }
                    }
                }
                // Any non-zero status, including the 0xDEAD marker, reports failure.
                if (writeStatus != 0) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainwindowcontroller.setProgress(2.0);
                        }
                    });
                }

                // A success is reported here only in MPU mode; a successful non-MPU download sets
                // no progress in this method.
                if (writeStatus == 0 && programmer.isMPU) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainwindowcontroller.setProgress(1.0);
                        }
                    });
                }
                // Runs after every path, successful or not, so the UI is always re-enabled once
                // the thread finishes.
                mainwindowcontroller.disableCancel(true);
                setDisableFunctionalComponents(false, fileManager);

            }
        };
        one.setName("Program file in EditWindow");

        one.start();
    }
}
