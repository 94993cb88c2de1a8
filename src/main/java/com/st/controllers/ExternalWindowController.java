package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.updaterManager.Utility;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.stage.FileChooser;

/**
 * External flash loaders panel: lists the loaders of the install's ExternalLoader folder (native
 * getExternalLoaders) and the imported ones, filters them by name, and selects, deselects or imports
 * a loader. The static lists are shared with ConfigController, which re-registers the selected
 * loaders on each refresh/connect, and with the programming and edition panels.
 */
public class ExternalWindowController implements Initializable {

    /** loaders registered in the native library (filled by ConfigController.setExternalLoader) */
    public static List<IProgrammer.externalLoader> external_loader_info_List = new ArrayList<>();
    /** file names (NAME.stldr) of the selected loaders of the loaders folder */
    public static List<String> selectedExtLoaders = new ArrayList<>();
    /** full paths of the imported loaders */
    public static List<String> importedExtLoaders = new ArrayList<>();
    /** "0x..." start addresses, in the order of selectedExtLoaders */
    public static List<String> startAddressList = new ArrayList<>();
    /** last text of the filter field */
    public static String filterSearch;

    private static final String[] TYPES = {"NOR", "NAND", "PSRAM", "SRAM", "HYPERRAM", "XSPI NOR", "SRD NAND"};

    @FXML
    public TextField filterField;
    @FXML
    public TableView<Loader> loadersTable;
    @FXML
    public TableColumn<Loader, Boolean> selectCol;
    @FXML
    public TableColumn<Loader, String> nameCol, typeCol, startCol, sizeCol, pageCol, fileCol;

    private final ObservableList<Loader> loaders = FXCollections.observableArrayList();
    private final Programmer programmer = Programmer.getInstance();
    private ConfigController configController;
    private ProgrammingWindowController programmingController;

    /** one line of the table: a loader file and its description (null when unknown) */
    public static class Loader {
        final String key;
        final boolean imported;
        final IProgrammer.externalLoader info;
        final SimpleBooleanProperty selected = new SimpleBooleanProperty();

        Loader(String key, boolean imported, IProgrammer.externalLoader info) {
            this.key = key;
            this.imported = imported;
            this.info = info;
            selected.set(imported ? importedExtLoaders.contains(key) : selectedExtLoaders.contains(key));
        }

        String start() {
            return info == null ? "" : String.format("0x%08X", info.deviceStartAddress);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        selectCol.setCellValueFactory(c -> c.getValue().selected);
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        nameCol.setCellValueFactory(c -> text(c.getValue().info == null ? new File(c.getValue().key).getName()
                : Programmer.byteArrayToString(c.getValue().info.deviceName)));
        typeCol.setCellValueFactory(c -> text(c.getValue().info == null || c.getValue().info.deviceType < 0
                || c.getValue().info.deviceType >= TYPES.length ? "" : TYPES[c.getValue().info.deviceType]));
        startCol.setCellValueFactory(c -> text(c.getValue().start()));
        sizeCol.setCellValueFactory(c -> text(c.getValue().info == null ? "" : String.format("0x%X", c.getValue().info.deviceSize)));
        pageCol.setCellValueFactory(c -> text(c.getValue().info == null ? "" : String.format("0x%X", c.getValue().info.pageSize)));
        fileCol.setCellValueFactory(c -> text(c.getValue().key));
        loadersTable.setEditable(true);

        FilteredList<Loader> filtered = new FilteredList<>(loaders);
        filterField.textProperty().addListener((o, oldValue, newValue) -> {
            filterSearch = newValue;
            String f = newValue.toLowerCase();
            filtered.setPredicate(l -> l.key.toLowerCase().contains(f)
                    || (l.info != null && Programmer.byteArrayToString(l.info.deviceName).toLowerCase().contains(f)));
        });
        loadersTable.setItems(filtered);
        filterField.setText(filterSearch == null ? "" : filterSearch);
        loadLoaders();
    }

    private static SimpleStringProperty text(String s) {
        return new SimpleStringProperty(s);
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setProgrammingController(ProgrammingWindowController controller) {
        programmingController = controller;
    }

    /** path of the install's external loaders folder */
    public static String getLoadersPath() {
        return Utility.cubeProgrammerBinPath + File.separator + "ExternalLoader";
    }

    /** fill the table: the loaders the native library finds in the loaders folder, then the imported ones */
    private void loadLoaders() {
        loaders.clear();
        programmer.setLoadersPath(getLoadersPath());
        PointerByReference ref = new PointerByReference();
        programmer.getExternalLoaders(getLoadersPath(), ref);
        if (ref.getValue() != null) {
            IProgrammer.externalStorageInfo storage = new IProgrammer.externalStorageInfo(ref.getValue());
            if (storage.externalLoaderNbr > 0 && storage.externalLoader != null) {
                for (IProgrammer.externalLoader l : (IProgrammer.externalLoader[]) storage.externalLoader.toArray(storage.externalLoaderNbr)) {
                    add(new Loader(new File(Programmer.byteArrayToString(l.filePath)).getName(), false, l));
                }
            }
        }
        for (String path : importedExtLoaders) {
            add(new Loader(path, true, find(path)));
        }
        syncStartAddresses();
    }

    private void add(Loader l) {
        l.selected.addListener((o, oldValue, newValue) -> select(l, newValue));
        loaders.add(l);
    }

    /** the registered description of a loader file, or null */
    private static IProgrammer.externalLoader find(String key) {
        for (IProgrammer.externalLoader l : external_loader_info_List) {
            String path = Programmer.byteArrayToString(l.filePath);
            if (path.equals(key) || new File(path).getName().equals(key)) {
                return l;
            }
        }
        return null;
    }

    /** register (or remove) a loader in the native library and in the shared lists */
    private void select(Loader l, boolean selected) {
        List<String> list = l.imported ? importedExtLoaders : selectedExtLoaders;
        if (selected) {
            if (!list.contains(l.key)) {
                list.add(l.key);
            }
            if (configController != null && !configController.setExternalLoader(l.key, l.imported)) {
                list.remove(l.key);
                loadLoaders();
            }
        } else {
            list.remove(l.key);
            programmer.removeExternalLoader(l.key, l.imported ? 1 : 0);
            external_loader_info_List.remove(find(l.key));
            if (configController != null) {
                configController.setExternalLoaderName();
            }
        }
        syncStartAddresses();
        if (programmingController != null) {
            programmingController.disableExternalLoadersSelection(selectedExtLoaders.isEmpty() && importedExtLoaders.isEmpty());
            programmingController.initExternalSectors(false);
        }
    }

    /** rebuild startAddressList so that it follows selectedExtLoaders */
    private void syncStartAddresses() {
        startAddressList.clear();
        for (String key : selectedExtLoaders) {
            String start = "0x0";
            for (Loader l : loaders) {
                if (!l.imported && l.key.equals(key) && l.info != null) {
                    start = l.start();
                }
            }
            startAddressList.add(start);
        }
    }

    /** import a loader file chosen by the user; it is selected at once */
    @FXML
    public void importLoader(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("External loader (*.stldr)", "*.stldr"));
        if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.isDirectory()) {
            chooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }
        File file = chooser.showOpenDialog(loadersTable.getScene().getWindow());
        if (file == null || importedExtLoaders.contains(file.getAbsolutePath())) {
            return;
        }
        MainWindowController.lastOpenFileDir = file.getParentFile();
        select(new Loader(file.getAbsolutePath(), true, null), true);
        loadLoaders();
    }

    /** drop the selected or imported loaders whose file no longer exists */
    public static void deselectNonExistingLoaders() {
        selectedExtLoaders.removeIf(name -> !new File(getLoadersPath(), name).isFile());
        importedExtLoaders.removeIf(path -> !new File(path).isFile());
        Programmer.getInstance().deselectNonExistingLoaders(0, 1);
    }

    /** make this loader the active one in the native library */
    public static void setSelectedExtLoader(String loader) {
        Programmer.getInstance().setExternalLoaderPath(loader, new PointerByReference(), importedExtLoaders.contains(loader) ? 1 : 0);
    }
}
