/*
 * Saves and restores project settings as JSON through Jackson. exportSettings reads the live state
 * of the connection panel, option bytes, programming and wireless panels and security RSSe list
 * into an ordered map and writes it pretty-printed. importSettings reads the file back as a
 * generic map, stores each section in the static fields those panels read, and asks a panel to
 * refresh only when its controller exists. The main window hands in the controller references
 * before the window is shown. Export is enabled only while isConnected is true, and import only
 * once a project file is selected.
 */
package com.st.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.st.api.IProgrammer.MSGTYPE;
import com.st.controllers.Translation.LanguageUtility;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.FileChooser;

/**
 * Project settings: exports the connection settings, device id, option bytes, automatic-mode and
 * wireless-stack settings, the programming file list and the RSSe files of the open panels to a JSON
 * file, and hands them back to the panels' own setters on import. Export needs a connected device.
 */
public class ImportExportSettingsController implements Initializable {

    /** follows the connection state (set by ConfigController) */
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);
    /** paths of the imported project files (saved at exit by Main) */
    public static List<String> importedProjects = new ArrayList<>();

    @FXML
    public ComboBox<String> projectCbx;
    @FXML
    public Button exportBtn, importBtn;

    private final ObjectMapper mapper = new ObjectMapper();
    private ConfigController configController;
    private MainWindowController mainController;
    private ProgrammingWindowController programmingController;
    private WBWindowController wbController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The combo starts with the projects imported earlier. selectLast picks the most recent
        // one because importSettings keeps that list ordered with the latest import at the end.
        projectCbx.getItems().setAll(importedProjects);
        projectCbx.getSelectionModel().selectLast();
        // The button follows the connection state for as long as the window is open, because
        // export reads device id and option bytes from the connected device.
        exportBtn.disableProperty().bind(isConnected.not());
        // Import needs a selected path. With an empty list the value stays null and the button
        // stays disabled until browse adds a file.
        importBtn.disableProperty().bind(projectCbx.valueProperty().isNull());
    }

    public void setConfigController(ConfigController controller) {
        configController = controller;
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    public void setProgrammingController(ProgrammingWindowController controller) {
        programmingController = controller;
    }

    public void setWBController(WBWindowController controller) {
        wbController = controller;
    }

    /**
     * Builds the chooser that import and export share: translated title, a *.json filter, and the
     * last-used folder, which is applied only while it still exists as a directory.
     */
    private FileChooser chooser(String title) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(LanguageUtility.getTranslatedMessage(title));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Project settings (*.json)", "*.json"));
        if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.isDirectory()) {
            chooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }
        return chooser;
    }

    @FXML
    public void browse(ActionEvent event) {
        File file = chooser("Import project settings").showOpenDialog(projectCbx.getScene().getWindow());
        if (file != null) {
            MainWindowController.lastOpenFileDir = file.getParentFile();
            // The path is added only once, so browsing the same file again just selects it.
            if (!projectCbx.getItems().contains(file.getAbsolutePath())) {
                projectCbx.getItems().add(file.getAbsolutePath());
            }
            projectCbx.setValue(file.getAbsolutePath());
        }
    }

    @FXML
    public void exportSettings(ActionEvent event) {
        File file = chooser("Export project settings").showSaveDialog(projectCbx.getScene().getWindow());
        if (file == null) {
            return;
        }
        MainWindowController.lastOpenFileDir = file.getParentFile();
        // LinkedHashMap keeps the sections in insertion order, so the JSON file lists them in the
        // order they are put here.
        Map<String, Object> project = new LinkedHashMap<>();
        project.put("DeviceID", configController.getDeviceID());
        // The copy lets the types be rewritten without touching the map getConnectionSettings
        // returned. Its values are cast to String, so they must be strings holding decimal numbers
        // or booleans.
        Map<String, Object> connection = new LinkedHashMap<>(configController.getConnectionSettings());
        // setConnectionSettings reads these as numbers and boolean
        for (String key : new String[]{"AccessPort", "Frequency"}) {
            if (connection.get(key) != null) {
                // For example, a Frequency of "4000" is written as the JSON number 4000 and not as
                // the string "4000".
                connection.put(key, Integer.valueOf((String) connection.get(key)));
            }
        }
        if (connection.get("LowPowerMode") != null) {
            connection.put("LowPowerMode", Boolean.valueOf((String) connection.get("LowPowerMode")));
        }
        // Wrapped in a one-element list because importSettings reads ConnectionSettings back as a
        // list of maps and passes that list straight to setConnectionSettings.
        project.put("ConnectionSettings", List.of(connection));
        // The option bytes section exists only when the option bytes window has been built.
        // Without it, import leaves optionBytesSetting and projectSettingsDeviceID unchanged.
        if (mainController.optionBytes != null) {
            project.put("OptionBytes", mainController.optionBytes.getOptionBytesSettings());
        }
        ProgrammingWindowController p = programmingController;
        if (p != null) {
            // Every value is stored as a string, with the checkboxes turned into "true" or "false"
            // by concatenation. This matches strings(), which turns everything back into strings
            // on import.
            String[][] auto = {{"skipFlashErase", "" + p.skip.isSelected()}, {"downloadAddress", p.addressField.getText()},
                    {"verifyProgramming", "" + p.verifyProgramming.isSelected()},
                    {"checksumProgramming", "" + p.checksumProgramming.isSelected()}, {"runAfterProg", "" + p.reset.isSelected()},
                    {"fullChipErase", "" + p.fullChipErase.isSelected()}, {"downloadFile", "" + p.programmingOptionEnable.isSelected()},
                    {"obEnable", "" + p.obEnable.isSelected()}, {"serialNumber", "" + p.serialCheckbox.isSelected()},
                    {"size", p.serialSizeTextField.getText()}, {"serialNbrAddress", p.serialAddressTextField.getText()},
                    {"initData", p.serialInitialDataTextField.getText()}};
            project.put("AutoModeSettings", toMap(auto));
            // The programming file list is written as a JSON array. It is exported only when the
            // programming panel exists, and import passes it to
            // ProgrammingWindowController.addFile.
            project.put("Files", ProgrammingWindowController.filesList);
        }
        WBWindowController w = wbController;
        if (w != null) {
            String[][] wb = {{"startAddress", w.startAddressField.getText()}, {"AutoMode", "" + w.AutoMode.isSelected()},
                    {"verifyDownload", "" + w.Verify.isSelected()}, {"userKeyType", w.userKeyType.getValue()},
                    {"fusState", w.fusStateField.getText()}, {"fusStatus", w.fusStatusField.getText()},
                    {"fusVersion", w.fusVersionField.getText()}, {"stackVersion", w.stackVersionField.getText()},
                    {"fusOperatorVersion", w.fusOperatorVersionField.getText()},
                    {"SecureFlashStartAddress", w.SecureFlashStartAddressField.getText()}};
            project.put("WBSettings", toMap(wb));
        }
        // RSSe files are copied out of the security panel's combo at export time; on import they
        // go to setImportedRSSeFiles rather than back to a combo.
        SecurityWindowController sec = mainController.getSecurityController();
        if (sec != null && sec.selectRSSeFile != null) {
            project.put("RSSeFiles", new ArrayList<>(sec.selectRSSeFile.getItems()));
        }
        try {
            // Write errors are only logged; the file may then be missing or partly written.
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, project);
            mainController.addLogMessage(MSGTYPE.GreenInfo, true, "Project settings exported to %s", file.getAbsolutePath());
        } catch (IOException e) {
            mainController.addLogMessage(MSGTYPE.Error, true, "Failed to export the project settings: %s", e.getMessage());
        }
    }

    /**
     * Turns {key, value} pairs into an ordered map, so the keys appear in the JSON in the order of
     * the array. A repeated key would keep only its last value.
     */
    private static Map<String, String> toMap(String[][] pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] pair : pairs) {
            map.put(pair[0], pair[1]);
        }
        return map;
    }

    /** values of a JSON object as strings */
    private static Map<String, String> strings(Object json) {
        // Converts a JSON object into string values: 4000 becomes "4000", true becomes "true", and
        // JSON null stays null. The HashMap does not keep key order, which is why the readers look
        // values up by key.
        Map<String, String> map = new HashMap<>();
        ((Map<?, ?>) json).forEach((k, v) -> map.put(k.toString(), v == null ? null : v.toString()));
        return map;
    }

    @FXML
    @SuppressWarnings("unchecked")
    public void importSettings(ActionEvent event) {
        String path = projectCbx.getValue();
        Map<String, Object> project;
        try {
            // With Map.class Jackson builds nested maps and lists, and any read or parse error
            // ends the import before any setting is applied.
            project = mapper.readValue(new File(path), Map.class);
        } catch (IOException e) {
            mainController.addLogMessage(MSGTYPE.Error, true, "Failed to import the project settings: %s", e.getMessage());
            return;
        }
        // Each section is optional. A missing key is skipped and leaves that part of the current
        // settings as it was.
        List<Map<String, Object>> connection = (List<Map<String, Object>>) project.get("ConnectionSettings");
        if (connection != null && !connection.isEmpty()) {
            configController.setConnectionSettings(connection);
        }
        if (project.get("OptionBytes") != null) {
            // The device id is taken together with the option bytes. The tab is refreshed with the
            // current connection state, so it can apply or hold the values depending on whether a
            // device is connected.
            MainWindowController.optionBytesSetting = strings(project.get("OptionBytes"));
            MainWindowController.projectSettingsDeviceID = (String) project.get("DeviceID");
            if (mainController.optionBytes != null) {
                mainController.optionBytes.updateOBTab(isConnected.get());
            }
        }
        if (project.get("AutoModeSettings") != null) {
            // The settings are always stored in the static field. If the programming panel has not
            // been built yet, the values stay there for that panel to read when it is built.
            ProgrammingWindowController.autoModeSettings = strings(project.get("AutoModeSettings"));
            if (programmingController != null) {
                programmingController.importAutoModeSettings();
            }
        }
        if (project.get("Files") != null) {
            ProgrammingWindowController.addFile((List<String>) project.get("Files"));
        }
        if (project.get("WBSettings") != null) {
            // The same applies to the wireless panel: the static map is filled either way, and
            // updateUI runs only if that panel already exists.
            WBWindowController.wbSettings = strings(project.get("WBSettings"));
            if (wbController != null) {
                wbController.updateUI();
            }
        }
        if (project.get("RSSeFiles") != null) {
            List<File> files = new ArrayList<>();
            for (String f : (List<String>) project.get("RSSeFiles")) {
                files.add(new File(f));
            }
            SecurityWindowController.setImportedRSSeFiles(files);
        }
        // Remove then add moves the path to the end, e.g. [a, b, c] after importing a becomes [b,
        // c, a], so the next window opens with a preselected.
        importedProjects.remove(path);
        importedProjects.add(path);
        mainController.addLogMessage(MSGTYPE.GreenInfo, true, "Project settings imported from %s", path);
    }
}
