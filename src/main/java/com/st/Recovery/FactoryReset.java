package com.st.Recovery;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.ob.Bit;
import com.st.ob.OptionBytesAdapter;
import com.st.ob.Peripheral;
import com.st.utility.Utility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Pair;

import org.apache.commons.lang3.SystemUtils;

public class FactoryReset {

    private boolean showPopup = true;
    private MainWindowController mainController = null;
    private ConfigController configController = null;
    private SplitMenuButton splitButton;
    private final List<String> device_family_simple = Arrays.asList(
    );
    private final List<String> device_family_tzen_rdp_lock = Arrays.asList(
            "0x455",
            "0x476",
            "0x481",
            "0x482"
    );

    private final List<String> device_family_product_state_da = Arrays.asList(
            "0x484",
            "0x478",
            "0x474"

    );

    private Programmer prog = Programmer.getInstance();

    private HashMap<String, Integer> optionBytesBitNamesToValues = null;
    private HashMap<String, Integer> factoryOptionBytesBitNamesToValues = null;

    List<Pair<String, Callable<Boolean>>> tasksWithFunctions = new ArrayList<>();

    /**
     * @param configController Not changeable, leaving reference
     */
    public void setConfigControllerIfNull(ConfigController configController) {
        if(this.configController == null)
            this.configController = configController;
    }

    /**
     * @param mainController Not changeable, leaving reference
     */
    public void setMainControllerIfNull(MainWindowController mainController) {
        if(this.mainController == null)
            this.mainController = mainController;
    }

    /**
     * This function sets the split button on the panel
     * @param splitButton The buttons on the panel
     */
    public void setSplitButton(SplitMenuButton splitButton) {
        this.splitButton = splitButton;
    }

    private DeviceFamily getDeviceFamily(String deviceIdString) {
        // Check if the deviceIDString is in the list of device_family_simple
        if (device_family_simple.contains(deviceIdString)) {
            return DeviceFamily.SIMPLE;
        }
        // Check if the deviceIDString is in the list of device_family_tzen_rdp_lock
        if (device_family_tzen_rdp_lock.contains(deviceIdString)) {
            return DeviceFamily.TZEN_RDP_LOCK;
        }
        // Check if the deviceIDString is in the list of device_family_product_state_da
        if (device_family_product_state_da.contains(deviceIdString)) {
            return DeviceFamily.PRODUCT_STATE_DA;
        }
        // If not found in any list, return UNKNOWN
        return DeviceFamily.UNKNOWN;
    }

    /**
     * This function is used to get current option bytes in a hashmap
     * @param periph - Current peripheral
     * @return The hashmap with current values of the option bytes.
     */
    public HashMap<String, Integer> optionBytesPeriphConverter(Peripheral periph){
        HashMap<String, Integer> optionBytesBitNamesToValues = new HashMap<>();
        // Iterate through Banks
        for (int i = 0; i < periph.getBanks().size(); i++) {
            // Iterate through Categories
            for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
                // Iterate through Bits in the current category
                for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
                    Bit currentBit = periph.getBanks().get(i).getCategories().get(j).getBits().get(k);
                    String lowerCaseBitName = currentBit.getName().toUpperCase();
                    optionBytesBitNamesToValues.put(lowerCaseBitName, currentBit.getBitValue());
                }
            }
        }
        return optionBytesBitNamesToValues;
    }

    /**
     * This function shows an error popup and prevents the factory reset popup from being shown
     */
    public void errorMessage(String errorString) {
        showPopup = false;
        Utility.messagePopup(Alert.AlertType.ERROR, errorString , "Error", null, true);
    }

    /**
     * This function is used to initialize the factory reset ui screen and operations on the UI
     */
    public void performFactoryReset() {
        tasksWithFunctions = new ArrayList<>();
        showPopup = true;
        String deviceIdText = configController.getDeviceId().getText();
        DeviceFamily deviceFamily = getDeviceFamily(deviceIdText);

        if (!configController.isConnected || deviceIdText.isEmpty() || deviceIdText.contains("-")) {
            errorMessage("Device must be connected and identifiable.");
            return;
        }

        refreshOptionBytes();
        Short deviceId = Short.parseShort(deviceIdText.substring(2), 16);

        if(deviceFamily == DeviceFamily.UNKNOWN) {
            String errorMessage = String.format(LanguageUtility.getTranslatedMessage("Device %s not supported for factory reset operation."),deviceIdText);
            errorMessage(errorMessage);
            return;
        }

        Peripheral factoryPeriph = OptionBytesAdapter.fastRomInitOptionBytes(deviceId);

        if(factoryPeriph == null) {
            errorMessage("Factory parameters not available for device : " + deviceIdText);
            return;
        }
        optionBytesBitNamesToValues = optionBytesPeriphConverter(mainController.optionBytes.getPeriph());
        factoryOptionBytesBitNamesToValues = optionBytesPeriphConverter(factoryPeriph);


        tasksWithFunctions.add(new Pair<>("Performing system reset.",
                () -> {
                    prog.SystemReset();
                    return true;
                }));

        switch (deviceFamily) {
            case TZEN_RDP_LOCK:
                add_rdptzentasks();
                break;
            case PRODUCT_STATE_DA:
                add_product_state_da_tasks();
                break;
            default:
                break;
        }

        tasksWithFunctions.add(new Pair<>("Check & Reset Option Bytes",
                () -> writeOptionBytesExpression(generateResetVisibleOptionByteExpress())
        ));

        tasksWithFunctions.add(new Pair<>("Refreshing Option Bytes.",
                () -> {
                    refreshOptionBytes();
                    return true;
                }));

        //Send analytics request
        AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", "[true, false, false, false, false, false, false, false]", false);

        // Show popup only if there are steps to execute
        if (!tasksWithFunctions.isEmpty() && showPopup)
            Platform.runLater(() -> showTaskStatusPopup(tasksWithFunctions));
    }

    /**
     * Function checks if the device ID is in a specific list
     * @param deviceId - Current Device Id
     * @return true/false depending on if it is in the list
     */
    public boolean isDeviceIdInList(String deviceId) {
        for (String id : device_family_product_state_da) {
            if (id.equals(deviceId)) {
                return true; // Device ID is in the list
            }
        }
        return false; // Device ID is not in the list
    }
    private String generateResetVisibleOptionByteExpress() {
        StringBuilder optionBytesExpressionBuilder = new StringBuilder("-ob");
        String deviceIdText = configController.getDeviceId().getText();
        String keyTZEN = null;
        // If the device ID is in the list, set the factory reset status flag
        if (isDeviceIdInList(deviceIdText)) {
            Pointer PNumber = prog.getFactoryResetH5Status();
            PNumber.setInt(0, 1);
        }
        refreshOptionBytes();
        // Iterate through the current option bytes
        for (Map.Entry<String, Integer> entry : optionBytesBitNamesToValues.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();

            // Check if the key is present in factoryOptionBytesBitNamesToValues
            // and if its value differs from the corresponding value in optionBytesBitNamesToValues
            if (factoryOptionBytesBitNamesToValues.containsKey(key) &&
                    !factoryOptionBytesBitNamesToValues.get(key).equals(optionBytesBitNamesToValues.get(key))) {


                if (isDeviceIdInList(deviceIdText) && configController.b.deviceId != 0x474 && key.contains("TZEN")) {
                    keyTZEN = entry.getKey();
                    // TZEN is written last, after the other option bytes
                    continue;
                }

                // Append the key-value pair to the StringBuilder
                long unsignedValue = Integer.toUnsignedLong(factoryOptionBytesBitNamesToValues.get(key));
                optionBytesExpressionBuilder.append(String.format(" %s=%d", key, unsignedValue));
            }
        }
        if(isDeviceIdInList(deviceIdText) && configController.b.deviceId != 0x474 && keyTZEN != null && keyTZEN.contains("TZEN")){
            long unsignedValue = Integer.toUnsignedLong(factoryOptionBytesBitNamesToValues.get(keyTZEN));
            optionBytesExpressionBuilder.append(String.format(" %s=%d", keyTZEN, unsignedValue));
        }
        return optionBytesExpressionBuilder.toString();
    }

    /**
     * This function writes an option bytes expression to the device.
     * @param optionBytesExpression - option byte value for task's to be written
     * @return - true / false depending on the status
     */
    private boolean writeOptionBytesExpression(String optionBytesExpression) {
        if (optionBytesExpression.trim().equalsIgnoreCase("-ob"))
            return true;

        configController.stopConnectionMonitor();
        boolean applicationResult = prog.WriteOptionBytes(optionBytesExpression) == 0;
        configController.startConnectionMonitor();
        if (!applicationResult) {
            String jj = LanguageUtility.getTranslatedMessage("Error writing option bytes expression :") + " " + optionBytesExpression;
            errorMessage(jj);
        }

        return applicationResult;
    }

    /**
     * This function is to refresh the option bytes in case any changes are made
     */
    private void refreshOptionBytes() {
        mainController.optionBytes.setupOptionBytesWindow(true);
        optionBytesBitNamesToValues = optionBytesPeriphConverter(mainController.optionBytes.getPeriph());
    }

    /**
     * It performs a series of checks and modifications on various conditions
     * @return true if the manipulation is successful, otherwise false.
     */
    private boolean performBootAddressChecks() {
        if (setOptionByte("NSBOOTADD0") &&
                setOptionByte("NSBOOTADD1") &&
                setOptionByte("NSWBOOT0", 0) &&
                setOptionByte("NBOOT0", 0)) {
            refreshOptionBytes();
            return true;
        }
        return false;
    }

    /**
     * This function sets a particular option byte to the given value.
     * @param key - key string bit name
     * @param value - Integer value corresponding to the bit
     * @return true/false based on the write status
     */
    private boolean setOptionByte(String key, Integer value) {
        optionByteApplicationStatus applicationResult = writeOptionByte(key, value);
        if (applicationResult != optionByteApplicationStatus.PASS) {
            String aa = LanguageUtility.getTranslatedMessage("Error setting") + key + " " + LanguageUtility.getTranslatedMessage("to value") + " " + value;
            errorMessage(aa);
            return false;
        }
        return true;
    }

    /**
     * This function sets an individual option byte to its factory value
     * @param key - key string bit name
     * @return true/false based on the status
     */
    private boolean setOptionByte(String key) {
        optionByteApplicationStatus applicationResult = writeOptionByte(key);
        if (applicationResult != optionByteApplicationStatus.PASS) {
            String aa = LanguageUtility.getTranslatedMessage("Error setting") + key + " " + LanguageUtility.getTranslatedMessage("to factory value");
            errorMessage(aa);
            return false;
        }
        return true;
    }

    /**
     * This function writes the factory value of a single option byte if it differs from the device value
     * @param key - option value for factory setting
     * @return pass/fail based on the write, or not found if the key is missing
     */
    private optionByteApplicationStatus writeOptionByte(String key) {
        key = key.toUpperCase();
        boolean keyInFactory = factoryOptionBytesBitNamesToValues.containsKey(key);
        boolean keyInDevice = optionBytesBitNamesToValues.containsKey(key);

        if (keyInFactory && keyInDevice) {
            if (!Objects.equals(factoryOptionBytesBitNamesToValues.get(key), optionBytesBitNamesToValues.get(key))) {
                return (writeOptionBytesExpression(String.format("-ob %s=%d", key, factoryOptionBytesBitNamesToValues.get(key)))) ? optionByteApplicationStatus.PASS : optionByteApplicationStatus.FAIL;
            }
            return optionByteApplicationStatus.PASS;
        }
        return optionByteApplicationStatus.NOTFOUND;
    }

    /**
     * This function compares and rewrite only if the value is different
     * @param key - key string bit name
     * @param value - Integer value corresponding to the bit
     * @return Success/Fail based on the status
     */
    private optionByteApplicationStatus writeOptionByte(String key, Integer value) {
        key = key.toUpperCase();
        boolean keyInDevice = optionBytesBitNamesToValues.containsKey(key);

        if (keyInDevice) {
            if (!Objects.equals(value, optionBytesBitNamesToValues.get(key))) {
                return (writeOptionBytesExpression(String.format("-ob %s=%d", key, value))) ? optionByteApplicationStatus.PASS : optionByteApplicationStatus.FAIL;
            }
            return optionByteApplicationStatus.PASS;
        }
        return optionByteApplicationStatus.NOTFOUND;
    }

    /**
     * This function runs tasks sequentially and updates UI reflections on the factory reset panel
     * @param tasks - tasks and functions related to it
     * @param data - data corresponding to a task
     * @param closeButton - Button function
     */
    private void runTasksAndUpdateTable(List<Pair<String, Callable<Boolean>>> tasks,ObservableList<Operation> data,Button closeButton) {
        Task<Void> sequentialTask = new Task<Void>() {

            @Override
            protected Void call() {
                Boolean abort = false;
                // Loop through each task sequentially
                for (int i = 0; i < tasks.size(); i++) {
                    Pair<String, Callable<Boolean>> taskPair = tasks.get(i);
                    Operation taskResult = data.get(i);
                    if (abort){
                        // If abort is requested, mark result as aborted
                        Platform.runLater(() -> taskResult.setResult(Operation.ResultStatus.ABORTED));
                    }
                    else {
                        try {
                            AtomicBoolean result = new AtomicBoolean(false);
                            CountDownLatch latch = new CountDownLatch(1);

                            Platform.runLater(() -> {
                                try {
                                    result.set(taskPair.getValue().call());
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                } finally {
                                    latch.countDown();
                                }
                            });

                            // Wait for the task to complete
                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }

                            Platform.runLater(() -> taskResult.setResult(result.get() ? Operation.ResultStatus.PASSED : Operation.ResultStatus.FAILED));

                            if (!result.get()){
                                abort = true;
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> taskResult.setResult(Operation.ResultStatus.ERROR));
                            abort = true;
                        }
                    }
                    
                }
                return null;
            }

            // Enable the close button once the task is done
            @Override
            protected void succeeded() {
                super.succeeded();
                Platform.runLater(() -> closeButton.setDisable(false));
            }

            @Override
            protected void failed() {
                super.failed();
                Platform.runLater(() -> closeButton.setDisable(false));
            }
        };

        // Start the sequential task
        Thread thread = new Thread(sequentialTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * It updates the table and start operation buttons depending on the status
     * @param tasksWithFunctions - tasks and functions related to it
     */
    private void showTaskStatusPopup(List<Pair<String, Callable<Boolean>>> tasksWithFunctions) {
        Stage popupStage = new Stage();
        popupStage.initOwner(splitButton.getScene().getWindow());
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.setTitle(LanguageUtility.getTranslatedMessage("Factory Reset Operations"));

        TableView<Operation> table = new TableView<>();
        ObservableList<Operation> data = FXCollections.observableArrayList();
        tasksWithFunctions.forEach(task -> data.add(new Operation(task.getKey())));

        TableColumn<Operation, String> titleColumn = new TableColumn<>(LanguageUtility.getTranslatedMessage("Operation"));
        titleColumn.setCellValueFactory(cellData -> cellData.getValue().titleProperty());

        TableColumn<Operation, Operation.ResultStatus> resultColumn = new TableColumn<>(LanguageUtility.getTranslatedMessage("Status"));
        resultColumn.setCellValueFactory(cellData -> cellData.getValue().resultProperty());
        resultColumn.setCellFactory(new Callback<>() {
            @Override
            public TableCell<Operation, Operation.ResultStatus> call(TableColumn<Operation, Operation.ResultStatus> param) {
                return new TableCell<>() {
                    @Override
                    protected void updateItem(Operation.ResultStatus item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText(item.toString());
                            setAlignment(Pos.CENTER);
                            setTextAlignment(TextAlignment.CENTER);
                            switch (item) {
                                case FAILED:
                                case ERROR:
                                    setBackground(new Background(new BackgroundFill(Color.RED, null, null)));
                                    break;
                                case PASSED:
                                    setBackground(new Background(new BackgroundFill(Color.GREEN, null, null)));
                                    break;
                                case ABORTED:
                                    setBackground(new Background(new BackgroundFill(Color.GRAY, null, null)));
                                    break;
                                default:
                                    setBackground(null);
                                    break;
                            }
                        }
                    }
                };
            }
        });

        table.getColumns().addAll(titleColumn, resultColumn);
        table.setItems(data);

        Button startButton = new Button(LanguageUtility.getTranslatedMessage("Start Factory Reset"));
        Button closeButton = new Button(LanguageUtility.getTranslatedMessage("Close"));
        closeButton.setOnAction(event -> popupStage.close());
        startButton.setOnAction(event -> {
            startButton.setDisable(true);
            closeButton.setDisable(true);
            runTasksAndUpdateTable(tasksWithFunctions, data, closeButton);
        });
        startButton.setId("startFactoryReset");
        HBox buttonLayout = new HBox(10, startButton, closeButton);
        buttonLayout.setAlignment(Pos.CENTER);

        VBox vBox = new VBox(10, table, buttonLayout);
        vBox.setAlignment(Pos.CENTER);
        vBox.setPadding(new Insets(10));

        Scene scene = new Scene(vBox);
        scene.getStylesheets().add("/styles/FactoryReset.css"); // Add CSS file
        table.getStyleClass().add("table-view"); // Apply CSS to TableView
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        titleColumn.setMinWidth(500);
        resultColumn.setMinWidth(100);
        popupStage.setHeight(400);
        popupStage.setScene(scene);
        Image imgWindow = new Image(getClass().getResourceAsStream("/images/Icon24.png"));
        popupStage.getIcons().add(imgWindow);
        popupStage.show();
    }

    /**
     * This function is to perform task on the UI panel depending on the option byte status
     */
    private void add_rdptzentasks() {
        Integer tzen = optionBytesBitNamesToValues.get("TZEN");
        Integer rdp = optionBytesBitNamesToValues.get("RDP");
        boolean locakableRDP = true;
        boolean OEM1status = false;
        boolean OEM2status = false;

        if (tzen == null || rdp == null) {
            errorMessage("No TZEN and RDP values, operation not permitted at the moment");
            return;
        }
        int lockststatus = prog.getOEMLockstatus();
        if(lockststatus== 4)
            locakableRDP = false;
        if(lockststatus== 1 || lockststatus == 3)
            OEM1status = true;
        if(lockststatus == 2 || lockststatus == 3)
            OEM2status = true;

        if(rdp != 0xAA && locakableRDP && (OEM1status || OEM2status)){
        errorMessage("Please disable OEM passwords through the Secure programming panel, RDP REG tab before attempting to perform the factory reset.");
            mainController.showSecurityWindow(new ActionEvent());
        }

        if (OEM1status){
            tasksWithFunctions.add(new Pair<>("Disabling RDP1 lock.",
                    () -> 0 != prog.DisablePswdRDP1()));

        }

        if (OEM2status){
            tasksWithFunctions.add(new Pair<>("Disabling RDP2 lock.",
                    () -> 0 != prog.DisablePswdRDP2()));
        }
        if (tzen == 1) {
            tasksWithFunctions.add(new Pair<>("Boot Address checks and manipulations.",
                    this::performBootAddressChecks));

            tasksWithFunctions.add(new Pair<>("Setting RDP to DC",
                    () -> writeOptionBytesExpression("-ob RDP=0xDC")));

            tasksWithFunctions.add(new Pair<>("Setting TZEN=0 and RDP=0xAA",
                    () -> writeOptionBytesExpression("-ob RDP=0xAA TZEN=0")));
        }
    }

    /**
     * This function is to perform task on the UI panel depending on the device and product state
     */
    private void add_product_state_da_tasks() {
        Integer PRODUCT_STATE = optionBytesBitNamesToValues.get("PRODUCT_STATE");

        if (configController.b.deviceId == 0x484 || configController.b.deviceId == 0x478) {
            switch (Objects.requireNonNullElse(PRODUCT_STATE, -1)) {
                case 237: // 0xED
                    tasksWithFunctions.add(new Pair<>("Setting TZEN=B4",
                            () -> writeOptionBytesExpression("-ob TZEN=0xB4")));
                    break;
                case 23: // 0x17
                    WString pcTitle = new WString("");

                    tasksWithFunctions.add(new Pair<>("Setting TZEN=C3",
                            () -> writeOptionBytesExpression("-ob TZEN=0xC3")));

                    tasksWithFunctions.add(new Pair<>("Provisioning using default ST defined DA-Config",
                            () -> {
                                mainController.optionBytes.defaultDAConfigProvisionningHandler();
                                return true;
                            }
                    ));

                    tasksWithFunctions.add(new Pair<>("Disconnecting & Switching to DA security context",
                            () -> {
                                configController.disconnect();
                                mainController.showSecurityWindow(new ActionEvent());
                                mainController.getSecurityController().getFeaturesTabs().getSelectionModel().select(mainController.getSecurityController().DA);
                                return true;
                            }
                    ));

                    tasksWithFunctions.add(new Pair<>("Intialising security context",
                            () -> {
                                mainController.initSecurityWindowTabs();
                                return true;
                            }
                    ));
                    tasksWithFunctions.add(new Pair<>("Performing discovery and regression",
                            () -> {
                                try {
                                    mainController.getSecurityController().Disco();
                                    String  currentDirectory ;
                                    File pwdFile;
                                    currentDirectory = System.getProperty("user.dir");
                                    if (SystemUtils.IS_OS_WINDOWS) {
                                        currentDirectory = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\password.bin");
                                        pwdFile = new File(currentDirectory);
                                    } else {
                                        currentDirectory = currentDirectory.concat("/DA_Default_Config/STM32H5/password.bin");
                                        pwdFile = new File(currentDirectory);
                                    }
                                    mainController.getSecurityController().setDAPwdFile(pwdFile);
                                    mainController.getSecurityController().getBP().fire();
                                    mainController.showOptionBytesWindowNoEvent();
                                }catch (InterruptedException e){
                                    return false;
                                }
                                return true;
                            }
                    ));
                    tasksWithFunctions.add(new Pair<>("Setting TZEN=B4",
                            () -> writeOptionBytesExpression("-ob TZEN=0xB4")));
                    break;
                case 46: // 0x2E
                case 198: // 0xC6
                    errorMessage("Please perform DA regression before attempting to factory reset.");
                    configController.disconnect();
                    mainController.showSecurityWindow(new ActionEvent());
                    mainController.getSecurityController().getFeaturesTabs().getSelectionModel().select(mainController.getSecurityController().DA);
                    showPopup = false;
                    break;
                default:
                    break;
            }

        }else if(configController.b.deviceId == 0x474){
            switch (Objects.requireNonNullElse(PRODUCT_STATE, -1)) {
                case 23:
                    errorMessage("Please perform DA regression before attempting to factory reset. ");
                    configController.disconnect();
                    mainController.showSecurityWindow(new ActionEvent());
                    mainController.getSecurityController().getFeaturesTabs().getSelectionModel().select(mainController.getSecurityController().DA);
                    showPopup = false;
                    break;
                case 46:
                case 198:
                    errorMessage("Please perform DA regression before attempting to factory reset.");
                    configController.disconnect();
                    mainController.showSecurityWindow(new ActionEvent());
                    mainController.getSecurityController().getFeaturesTabs().getSelectionModel().select(mainController.getSecurityController().DA);
                    showPopup = false;
                    break;
                default:
                    break;
            }
        }
    }

    private enum DeviceFamily {
        UNKNOWN,
        SIMPLE,
        TZEN_RDP_LOCK,
        PRODUCT_STATE_DA
    }

    private enum optionByteApplicationStatus{
        PASS,
        FAIL,
        NOTFOUND
    }
}
