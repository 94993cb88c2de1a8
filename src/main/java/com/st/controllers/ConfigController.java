/*
 * Drives the connection panel of a JavaFX programming tool. It lists ST-LINK probes (JTAG, SWD,
 * SPI, I2C and CAN ports), J-Link probes, UART ports and USB DFU devices, and copies the chosen
 * settings into the parameter structures of the shared Programmer singleton. connect runs
 * DeviceConnection on a daemon thread; its succeeded or failed callback then runs on the JavaFX
 * thread. That callback fills the device-information labels, shows or hides tabs through
 * MainWindowController, and starts ConnectionMonitor, which polls the link once a second and
 * triggers disconnect when the link drops. Static fields keep the last interface, modes and ports,
 * so initialize in a new controller restores them. The cached device structure b is shared by
 * setDeviceInfo, isWBfamily, isBeeDevice and getDeviceID until resetDeviceInfo clears it.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.Recovery.FactoryReset;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.st.edition.EditionWindow;
import com.st.files.PartitionInfo;
import com.st.models.CpuManagerComponent;
import com.st.ob.OptionBytesWindow;
import com.st.utility.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import static com.st.controllers.ExternalWindowController.deselectNonExistingLoaders;
import static com.st.controllers.ExternalWindowController.external_loader_info_List;
import static com.st.controllers.ExternalWindowController.importedExtLoaders;
import static com.st.controllers.ExternalWindowController.selectedExtLoaders;

/**
 * FXML controller for the connection panel. mainController must be set through setMainController
 * before connect, disconnect or a connection callback runs, because those paths use it without a
 * null check. The call methods of the nested tasks run on background threads; the Task succeeded
 * and failed callbacks, and anything posted with Platform.runLater, run on the JavaFX thread.
 */
public class ConfigController implements Initializable {

    /* Main container */
    @FXML
    public VBox configPanel;

    /* Selected Loader label */
    @FXML
    private Label selectedLoader;

    /**
     * Holds the tooltip that initialize installs to explain the shared-mode option.
     */
    @FXML
    private ImageView infoBubble;

    /**
     * Single Connect/Disconnect button. fireConnect picks the action from isConnected, and
     * selectInterface fires this button to close an open link before it switches panels.
     */
    @FXML
    private Button connection;

    /* FXML Container IDs */
    @FXML
    public ComboBox<String> targetInterface;
    /**
     * Panels for the four top-level interfaces. Each show*Config method makes one panel visible
     * and hides the others. A successful connection disables all four, and disconnect enables them
     * again.
     */
    @FXML
    private VBox stlinkConfig;
    @FXML
    private VBox jlinkConfig;
    @FXML
    private VBox uartConfig;
    @FXML
    private VBox usbConfig;
    /**
     * Sub-panels under the ST-LINK panel. selectPort shows the one that matches the chosen port;
     * JTAG and SWD share debugConfig.
     */
    @FXML
    private VBox debugConfig;
    @FXML
    private VBox spiConfig;
    @FXML
    private VBox i2cConfig;
    @FXML
    private VBox canConfig;
    /**
     * Option rows that showOtaConfig hides because they do not apply to the OTA-UART path.
     */
    @FXML
    private HBox TzenRegressionMcu;
    @FXML
    private HBox ReadUnprotectMcu;

    /**
     * Device-information rows. updateDeviceInfoLabelsStatus disables or enables all of them
     * together.
     */
    @FXML
    private HBox boardHbox;
    @FXML
    private HBox devNameHbox;
    @FXML
    private HBox typeHbox;
    @FXML
    private HBox devIdHbox;
    @FXML
    private HBox revIdHbox;
    @FXML
    private HBox flashSizeHbox;
    @FXML
    private HBox cpuHbox;
    @FXML
    private HBox bootloaderVersionHbox;
    @FXML
    private HBox DebugInSleepMode;

    /**
     * Container for the probe's firmware and voltage fields. It is locked and unlocked together
     * with the device-information rows.
     */
    @FXML
    private VBox targetInfo;

    /**
     * Lists JTAG and SWD, and also SPI, I2C and CAN when the selected probe reports a bridge. The
     * index (0 JTAG, 1 SWD, 2 SPI, 3 I2C, 4 CAN) picks the sub-panel in selectPort and the connect
     * routine in DeviceConnection and CreateTarget.
     */
    @FXML
    public ComboBox<String> stlinkPort;
    /**
     * Refresh buttons. refreshAllInterfaces fires all four, so each runs its own action handler.
     */
    @FXML
    private Button stlinkRefresh, jlinkRefresh, uartRefresh, usbRefresh, updaterOta;
    /**
     * Holds one entry per detected probe: the serial, plus " | board" when the probe reports a
     * board name. The selected index points into the per-probe arrays that refresh rebuilds.
     */
    @FXML
    private ComboBox<String> serialNumber;
    /**
     * Filled by selectPort from the SWD or JTAG frequency list of the selected probe. After a
     * connection it is set to the frequency the programmer reports back.
     */
    @FXML
    private ComboBox<Integer> frequency;
    /**
     * Connection modes in index order: 0 Normal, 1 Hot plug, 2 Under reset, 3 Power down, 4
     * hwRstPulse. The index is sent as the mode, except hwRstPulse, which is sent as 5.
     */
    @FXML
    private ComboBox<String> mode;
    /**
     * Holds 0 to N-1 for the selected probe's access-port count N. A count of 0 still offers the
     * single entry 0.
     */
    @FXML
    public ComboBox<Integer> accessPort;
    @FXML
    private ComboBox<String> shared;

    /**
     * Reset modes in index order: 0 Software, 1 Hardware, 2 Core. Choosing the Under reset
     * connection mode forces index 1.
     */
    @FXML
    private ComboBox<String> resetMode;
    /**
     * Speed index 0 Reliable or 1 Fast, copied to dbgparams.speed.
     */
    @FXML
    private ComboBox<String> speed;

    /**
     * Copied to dbgparams.DBG_Sleep as 1 when checked and 0 otherwise. initialize checks it by
     * default.
     */
    @FXML
    private CheckBox DebugInSleep;

    @FXML
    private Label firmwareVersion;

    @FXML
    private Label targetVoltage;

    /**
     * SPI rates, listed from fastest down. The value is copied to spiparams.baudrate.
     */
    @FXML
    private ComboBox<Integer> spiBaudrate;

    /**
     * NSS mode index. synchronizeSPIConfig copies the index, not the text.
     */
    @FXML
    private ComboBox<String> nss;

    @FXML
    private ComboBox<String> nsspulse;

    @FXML
    private ComboBox<String> delay;

    @FXML
    private ComboBox<String> spiDirection;

    /**
     * Free text read with Integer.decode in synchronizeI2cConfig, so a hex address needs the 0x
     * prefix. The listener in initialize keeps only hex digits and x.
     */
    @FXML
    private TextField i2cAddress;

    @FXML
    private ComboBox<Integer> i2cBaudrate;

    @FXML
    private ComboBox<String> speedMode;

    /**
     * selectSpeed replaces the value factory on every speed-mode change. The range checked by the
     * editor listener therefore follows the current speed mode.
     */
    @FXML
    private Spinner<Integer> riseTime;

    /**
     * Fall-time spinner. Its range is 0 to 300 in both speed modes.
     */
    @FXML
    private Spinner<Integer> fallTime;

    /**
     * CAN rates as listed numbers. synchronizeCANConfig multiplies the chosen one by 1000.
     */
    @FXML
    private ComboBox<Integer> canBaudrate;

    @FXML
    private ComboBox<String> canFifo;

    @FXML
    private ComboBox<String> filterMode;

    @FXML
    private ComboBox<String> filterScale;

    /**
     * Range 0 to 13, set in initialize. The value is sent as a byte in canparams.fbn.
     */
    @FXML
    private Spinner<Integer> filterBank;

    /* Jlink */
    @FXML
    private ComboBox<String> serialNumberJlink, jlinkPort, jlinkFreq, jlinkMode;
    /**
     * J-Link access ports, rebuilt by selectProbeJlink from the probe's access-port count.
     */
    @FXML
    private ComboBox<Integer> jlinkAccessPort;
    @FXML
    private ComboBox<String> jlinkResetMode, jlinkSpeed;
    /**
     * Mirrors selectedLoader. setLoaderName writes both labels, so the ST-LINK and J-Link panels
     * show the same loader.
     */
    @FXML
    private Label jlinkSelectedLoader;

    /* Uart */
    @FXML
    public ComboBox<String> port;
    /**
     * Initial selection is restored by value from the static bRate, which the UART and OTA sync
     * methods update.
     */
    @FXML
    private ComboBox<Integer> baudrate;
    @FXML
    private ComboBox<String> parity;
    @FXML
    private ComboBox<Byte> dataBits;
    @FXML
    private ComboBox<Float> stopBits;
    @FXML
    private ComboBox<String> flowControl;
    /**
     * Items in index order: 0 Negative pulse, 1 Low, 2 High, 3 Positive pulse. The index is copied
     * to usartparams.statusRTS, and a pulse choice (0 or 3) enables the delay field.
     */
    @FXML
    private ComboBox<String> RTS;
    /**
     * DTR uses the same four items and index mapping as RTS.
     */
    @FXML
    private ComboBox<String> DTR;
    /**
     * Delay in milliseconds, used only when RTS or DTR pulses. It is empty and disabled otherwise.
     */
    @FXML
    private TextField DelayRtsDtr;
    @FXML
    private CheckBox c;

    /**
     * UART read-unprotect flag. While it is checked, tzenRegression is disabled, and the reverse
     * also holds. synchronizeUartConfig copies both flags into usartparams.rdu and
     * usartparams.tzenreg.
     */
    @FXML
    private CheckBox readUnprotect;
    @FXML
    private CheckBox tzenRegression;
    /**
     * DFU counterparts of the UART protection flags, with the same mutual locking. They are copied
     * into dfuParams by synchronizeDfuConfig.
     */
    @FXML
    private CheckBox dfuReadUnprotect;
    @FXML
    private CheckBox dfuTzenRegression;

    /* USB */
    @FXML
    private ComboBox<String> usbPort;
    /**
     * Device-information labels filled by setDeviceInfo. resetDeviceInfo sets them back to "_".
     */
    @FXML
    private Label usbSN, boardRpn, deviceName, deviceType, deviceId,
            revisionId, cpuType, flashSize;
    /**
     * Tooltip that shows the flash size in bytes as hex, e.g. "Hex format: 0x80000" for 512 KB.
     */
    @FXML
    private Tooltip hexFlashSize;
    /**
     * Shows the bootloader version in hex on the ST-LINK debug link and "--" elsewhere.
     */
    @FXML
    private Label bootloaderVersion;
    /**
     * Launches the external probe firmware upgrade tool. disableAllConfigComponents locks it
     * during a connection attempt.
     */
    @FXML
    private Button upgrade;
    /**
     * Text always starts with 0x and holds at most four hex digits; checkPIDandVIDValues enforces
     * this. setPIDValue and setVIDValue decode the text.
     */
    @FXML
    private TextField usbPID, usbVID;

    /**
     * Last decoded PID and VID. Both stay -1 until a value is decoded, and refreshUsb asks for DFU
     * devices only once both are set.
     */
    int pid = -1;
    int vid = -1;
    /**
     * Panel title. showUartConfig and showOtaConfig switch it between the UART and OTA-UART texts.
     */
    @FXML
    private Label configTitle;
    
    /**
     * Created with the controller and reachable only through getFactoryReset.
     */
    private FactoryReset factoryReset = new FactoryReset();

    /*Controllers*/
    private MainWindowController mainController;
    /**
     * Window controllers passed in through the set* methods below. Each stays null until its
     * setter runs.
     */
    private ProgrammingWindowController programmingController;
    private ExternalWindowController externalController;
    private MCUCoreWindowController MCUCoreWindow;
    private FaultAnalyzerWindowController faultAnalyzerWindow;
    private WBWindowController WBWindow;
    private SWVWindowController SWVWindow;
    private OtpWindowController OTPWindow;
    public DeviceConnection Device;
    public SigFoxWindowController SigFoxWindow;
    public SecurityWindowController securityWindow;

    private static ConfigController config = null;

    /*Utils*/
    public static int cMode = 0;
    /**
     * Together with cMode above, these hold the last ST-LINK connection mode, reset mode, access
     * port and shared setting. synchronizeStlinkConfig writes them and initialize restores them.
     * They are static, so a newly loaded panel starts from the previous choices.
     */
    public static int rMode = 0;
    public static int accPort = 0;
    public static int speedFlashing = 0;
    /**
     * Last UART baud rate. It is written by synchronizeUartConfig and synchronizeOtaConfig and
     * selected again in initialize.
     */
    public static int bRate = 115200;
    /**
     * Interface flags set by DeviceConnection and CreateTarget before they connect. SPI, I2C and
     * CAN through a probe clear isSTLINKInterface, so the flag marks a JTAG or SWD debug link, not
     * the selected tab.
     */
    public static boolean isSTLINKInterface = true;
    public static boolean isJLINKInterface = false;

    /*Interface state info*/
    public static boolean isDFUInterface = false;

    /*** Keeping track of hotPlug mode ***/
    public static boolean isHotPlugMode = false;
    /**
     * CPU components are disabled after a failed attempt or a disconnect, and enabled after a
     * connection.
     */
    public CpuManagerComponent cpuComponent = CpuManagerComponent.getInstance();

    /*Connection status*/
    public volatile boolean isConnected = false;
    public volatile boolean connectionFinished = false;

    /*Utils */
    private String[] firmwareVersions;
    /**
     * Per-probe arrays that parallel firmwareVersions, indexed by the serialNumber selection:
     * voltage text with " V" appended, access-port counts, and the SWD and JTAG frequency lists.
     * refresh rebuilds all of them together.
     */
    private String[] targetsVoltage;
    private int[] accessPortNumber;
    private int[][] swdFrequencies;
    private int[][] jtagFrequencies;
    /**
     * Index of the probe whose frequency lists selectPort reads. selectProbe sets it.
     */
    private int selectedIndex = 0;
    /**
     * Serial part of the selected probe entry. It is set only for entries of 24 characters or
     * more.
     */
    public String selectedSerial;
    /**
     * Per-probe flags from the native list. A nonzero bridges entry adds SPI, I2C and CAN to
     * stlinkPort. Both arrays are null when no probe is found.
     */
    private int[] oldFirmwares;
    private int[] bridges;
    /**
     * J-Link access-port counts, parallel to serialNumberJlink's items, including one entry of 0
     * for the placeholder item.
     */
    private int[] accessPortNumberJlk;

    /*Jlink Utils*/
    private int jlinkselectedIndex = 0; //TODO a verifier
    /**
     * Last J-Link access port, connection mode and reset mode. synchronizeJLinkConfig saves them
     * and initialize restores them.
     */
    public static int accPortjlk = 0;
    public static int cModejlk = 0;
    public static int rModejlk = 0;

    //DFU Utils
    private String[] usbSerialNumbers;

    //connection monitor utils
    private static Thread checkThread = null;

    /**
     * Shared Programmer singleton. Each synchronize* method writes one of its parameter structures
     * just before the matching connect call.
     */
    private Programmer programmer = Programmer.getInstance();

    /*Last configuration */
    private int lastIndex = 0;
    /**
     * Guards the single extra listing in refresh, so a duplicated serial cannot recurse more than
     * once.
     */
    private boolean relisting = false;
    public String connectInterface = null;
    /**
     * Static index of the chosen interface, restored by initialize. isWBfamily and isBeeDevice
     * return false when it is 4.
     */
    public static int lastInterface = 0;
    /**
     * Observable flag. It is set to true at the end of a successful connection and back to false
     * by disconnect.
     */
    public static SimpleBooleanProperty waitForConnection = new SimpleBooleanProperty(false);
    /**
     * Port name saved at the start of refresh. selectProbe restores it when the rebuilt port list
     * still contains it.
     */
    private String lastPort = null;
    /**
     * Last UART port and J-Link serial. They are static, so the selection survives a reload of the
     * panel.
     */
    public static String lastCOM = null;
    public static String lastjlink = null;
    /**
     * USB index selected before the last refreshUsb. It is kept only when the new list still
     * contains it.
     */
    private String lastUSB = null;

    /**
     * Partition list rebuilt by fillAltSettingInfo after a DFU connection to an MPU device.
     */
    public ArrayList<PartitionInfo> partitionInfoG = new ArrayList<>();
    /**
     * Cached device structure from the programmer. It is filled lazily by several methods and
     * cleared by resetDeviceInfo.
     */
    public IProgrammer.generalInf b;

    /**
     * Returns the label itself, so callers read the displayed "0x..." text or "_" when nothing is
     * connected.
     */
    public Label getDeviceId() {
        return deviceId;
    }
    public FactoryReset getFactoryReset() {
    	 
        return factoryReset;
    }

    /**
     * Runs once after FXML injection. It fills every combo box, restores the static choices,
     * installs the input filters, and ends by refreshing all four interface lists.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        /* First Initialization of all lists */
        targetInterface.getItems().addAll("ST-LINK", "J-Link / Flasher ", "UART", "USB");
        // Restores the interface from the static lastInterface. Firing an action makes
        // selectInterface show the matching panel right away.
        targetInterface.getSelectionModel().select(lastInterface);
        Event.fireEvent(targetInterface, new ActionEvent());

        /*Initialization of stlink config*/
        stlinkPort.getItems().clear();
        stlinkPort.getSelectionModel().select(1);
        // Single placeholder access port until selectProbe rebuilds the list for a real probe.
        accessPort.getItems().add(0);
        // Item order must match the index mapping in synchronizeStlinkConfig and the cMode mapping
        // below.
        mode.getItems().addAll("Normal", "Hot plug", "Under reset", "Power down", "hwRstPulse");
        resetMode.getItems().addAll("Software reset", "Hardware reset", "Core reset");
        speed.getItems().addAll("Reliable", "Fast");
        shared.getItems().addAll("Disabled", "Enabled");
        DebugInSleep.setSelected(true);
        /* SPI configurations */
        spiBaudrate.getItems().addAll(24000, 12000, 6000, 3000, 1500, 750, 375, 187);
        nss.getItems().addAll("Soft", "Hard");
        nsspulse.getItems().addAll("No Pulse", "Pulse");
        delay.getItems().addAll("No delay", "Few microsecs");
        spiDirection.getItems().addAll("Full duplex", "RX only", "1 line RX", "1 line TX");
        /* I2C configurations */
        speedMode.getItems().addAll("Standard", "Fast");
        // Index 1 is Fast, so the I2C defaults are 400 and the 0 to 300 ranges.
        speedMode.getSelectionModel().select(1);
        /* rise time configuration */
        riseTime.setEditable(true);
        /* fall time configuration */
        fallTime.setEditable(true);
        // Default texts are set before checkPIDandVIDValues attaches its listeners at the end of
        // initialize.
        usbPID.setDisable(false);
        usbPID.setText("0xDF11");
        usbVID.setDisable(false);
        usbVID.setText("0x0483");
        // Fires selectSpeed so that riseTime and fallTime get an IntegerSpinnerValueFactory. The
        // editor listeners below cast to that type, so one must exist before any edit.
        Event.fireEvent(speedMode, new ActionEvent());
        // The check runs in Platform.runLater, after the current text change has finished, and
        // writes back with setText, which fires this listener again with the corrected text. In
        // Standard mode (0 to 1000), "1500" becomes "1000" and an empty field becomes "0".
        riseTime.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Minimum and maximum are read when the check runs, so they follow
                        // whichever factory selectSpeed installed last.
                        int minValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) riseTime.getValueFactory()).getMin();
                        int maxValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) riseTime.getValueFactory()).getMax();
                        // check if value is accurate, if not fix it
                        if (!newValue.matches("[0-9]*")) {
                            riseTime.getEditor().setText(newValue.replaceAll("[^0-9]", ""));
                        }

                        // check if text field is empty, reset to 0.
                        if (newValue.isEmpty()) {
                            riseTime.getEditor().setText(Integer.toString(minValue));

                            // check if value inferior to minimum then reset to minimum.     
                        } else if (Integer.valueOf(newValue) < minValue) {
                            riseTime.getEditor().setText(Integer.toString(minValue));

                            // check if value superior to max then reset to max
                        } else if (Integer.valueOf(newValue) > maxValue) {
                            riseTime.getEditor().setText(Integer.toString(maxValue));
                        }
                    }
                });
            }
        });
        // Applies the same clamping as riseTime. The range is 0 to 300 in both speed modes, so
        // "450" becomes "300".
        fallTime.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        int minValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) fallTime.getValueFactory()).getMin();
                        int maxValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) fallTime.getValueFactory()).getMax();
                        // check if value is accurate, if not fix it
                        if (!newValue.matches("[0-9]*")) {
                            fallTime.getEditor().setText(newValue.replaceAll("[^0-9]", ""));
                        }

                        // check if text field is empty, reset to 0.
                        if (newValue.isEmpty()) {
                            fallTime.getEditor().setText(Integer.toString(minValue));

                            // check if value inferior to minimum then reset to minimum.     
                        } else if (Integer.valueOf(newValue) < minValue) {
                            fallTime.getEditor().setText(Integer.toString(minValue));

                            // check if value superior to max then reset to max
                        } else if (Integer.valueOf(newValue) > maxValue) {
                            fallTime.getEditor().setText(Integer.toString(maxValue));
                        }
                    }
                });
            }
        });

        /*I2c address configuration */
        i2cAddress.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Any text that is not pure hex digits is reduced to hex digits and x. "0x3A"
                // passes unchanged, while "0x3Z" becomes "0x3".
                if (!newValue.matches("[0-9a-fA-F]*")) {
                    i2cAddress.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
                }
            }
        });

        /* Can Initialization */
        canBaudrate.getItems().addAll(1000, 500, 250, 125);
        canFifo.getItems().addAll("FIFO 0", "FIFO 1");
        filterMode.getItems().addAll("Mask", "List");
        filterScale.getItems().addAll("16 bits", "32 bits");
        // The factory must exist before the editor listener below casts it and reads its bounds.
        filterBank.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 13));
        filterBank.getValueFactory().setValue(0);
        filterBank.setEditable(true);
        // Index 3 is 125, sent as 125000 by synchronizeCANConfig.
        canBaudrate.getSelectionModel().select(3);
        canFifo.getSelectionModel().select(0);
        filterMode.getSelectionModel().select(0);
        filterScale.getSelectionModel().select(1);
        // Applies the same clamping as the I2C spinners with the fixed range 0 to 13, so "20"
        // becomes "13" and an empty field becomes "0".
        filterBank.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        int minValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) filterBank.getValueFactory()).getMin();
                        int maxValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) filterBank.getValueFactory()).getMax();
                        // check if value is accurate, if not fix it
                        if (!newValue.matches("[0-9]*")) {
                            filterBank.getEditor().setText(newValue.replaceAll("[^0-9]", ""));
                        }

                        // check if text field is empty, reset to 0.
                        if (newValue.isEmpty()) {
                            filterBank.getEditor().setText(Integer.toString(minValue));

                            // check if value inferior to minimum then reset to minimum.     
                        } else if (Integer.valueOf(newValue) < minValue) {
                            filterBank.getEditor().setText(Integer.toString(minValue));

                            // check if value superior to max then reset to max
                        } else if (Integer.valueOf(newValue) > maxValue) {
                            filterBank.getEditor().setText(Integer.toString(maxValue));
                        }
                    }
                });
            }
        });

        /** Setting defaut config element*/
        accessPort.getSelectionModel().select(accPort);
        // cMode holds 5 for hwRstPulse (see synchronizeStlinkConfig), which sits at item index 4,
        // so 5 maps back to 4. Every other mode equals its index.
        mode.getSelectionModel().select(cMode == 5 ? 4 : cMode);
        resetMode.getSelectionModel().select(rMode);
        shared.getSelectionModel().select(speedFlashing);
        speed.getSelectionModel().select(0);
        // Index 6 of spiBaudrate is 375.
        spiBaudrate.getSelectionModel().select(6);
        nss.getSelectionModel().select(0);
        nsspulse.getSelectionModel().select(0);
        delay.getSelectionModel().select(0);
        spiDirection.getSelectionModel().select(0);
        // Stays locked; synchronizeSPIConfig always sends direction 0 whatever is shown.
        spiDirection.setDisable(true);

        /* JLink Constants (the value is setted at index 1) for initialize serialnumber*/
        jlinkPort.getItems().add("SWD");
        jlinkPort.getSelectionModel().select(0);
        // Single fixed frequency entry for J-Link.
        jlinkFreq.getItems().add("4000");
        jlinkFreq.getSelectionModel().select(0);
        jlinkAccessPort.getItems().add(0);
        // Initiate Mdodes and Reset Mode tables 
        jlinkMode.getItems().addAll("Normal", "Hot plug", "Under reset");
        // Same order as the ST-LINK lists, so index 2 of jlinkMode is Under reset and index 1 of
        // jlinkResetMode is Hardware reset.
        jlinkResetMode.getItems().addAll("Software reset", "Hardware reset", "Core reset");
        jlinkSpeed.getItems().addAll("Reliable", "Fast");

        /** Setting defaut config JLINK element*/
        jlinkAccessPort.getSelectionModel().select(accPortjlk);
        // Restores the saved J-Link mode and reset mode. selectProbeJlink then rebuilds the access
        // port for the selected probe.
        jlinkMode.getSelectionModel().select(cModejlk);
        jlinkResetMode.getSelectionModel().select(rModejlk);
        jlinkSpeed.getSelectionModel().select(0);

        /* Uart Constants (the value is setted at index 1)*/
        baudrate.getItems().addAll(1200, 2400, 4800, 9600, 14400, 19200, 38400, 56000, 57600, 115200, 230400, 460800, 921600);
        // Parity index 0 Even, 1 Odd, 2 None. The index is copied as usartparams.parity.
        parity.getItems().addAll("Even", "Odd", "None");
        // Index 2 is 8, selected below.
        dataBits.getItems().addAll((byte) 6, (byte) 7, (byte) 8);
        stopBits.getItems().addAll(1.f, 1.5f, 2.f);
        // Only one flow-control choice; the combo is also disabled further down.
        flowControl.getItems().addAll("Off");
        RTS.getItems().addAll("Negative pulse", "Low", "High", "Positive pulse");
        DTR.getItems().addAll("Negative pulse", "Low", "High", "Positive pulse");
        // The delay starts disabled because the RTS and DTR defaults below are not pulses.
        DelayRtsDtr.setDisable(true);
        DelayRtsDtr.setText("");

        /** Setting defaut config Uart element*/
        port.getSelectionModel().select(lastCOM); 
        // bRate starts at 115200 and is then kept at the last baud rate synchronized.
        baudrate.getSelectionModel().select(Integer.valueOf(bRate));
        parity.getSelectionModel().select(0);
        dataBits.getSelectionModel().select(2);
        stopBits.getSelectionModel().select(0);
        flowControl.getSelectionModel().select(0);
        // Index 1 (Low) for both signals keeps the delay field disabled at start.
        RTS.getSelectionModel().select(1);
        DTR.getSelectionModel().select(1);

        /* Set integer format to Delay RTS/DTR field */
        DelayRtsDtr.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Removes every non-digit, so "2a0" becomes "20". The 0 and 10000 limits are
                // applied later in setDelayRtsDtr.
                if (!newValue.matches("\\d*")) {
                    DelayRtsDtr.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });
        /* At this stage, for uart only port configuration is handling (RTS and XON/XOFF) */
        dataBits.setDisable(true);
        // These fields are omitted by getConnectionSettings and skipped by setConnectionSettings
        // while disabled.
        stopBits.setDisable(true);
        flowControl.setDisable(true);

        // Informative infoBubble to identify the functionality of the sharingSpot. 
        Tooltip tooltip = new Tooltip(LanguageUtility.getTranslatedMessage("Enable shared mode allowing connection of two or more instances of "
                + "STM32CubeProgrammer or other debugger to the same ST-LINK probe\nNote: This operation is less performant"));
        // The tooltip text goes through LanguageUtility, so it follows the selected language.
        Tooltip.install(infoBubble, tooltip);

        /*Refresh all possible interface during program initialization */
        refreshAllInterfaces();
        // Listeners are attached only after the default "0x0483" and "0xDF11" texts are in place.
        checkPIDandVIDValues(usbVID);
        checkPIDandVIDValues(usbPID);
    }

    /**
     * USB Interface textField format check 
     */
    private void checkPIDandVIDValues(TextField textField) {
        // Restores the old text on any edit that is not 0x followed by up to four hex digits.
        // "0x0483" stays; adding a fifth digit ("0x04831", length 7) or a letter such as G reverts
        // the edit. A bare "0x" is allowed, and setVIDValue and setPIDValue turn it into the
        // default.
        textField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                if (!newValue.startsWith("0x") || newValue.length() > 6 || !newValue.matches("0x[0-9A-Fa-f]{0,4}")) {
                    textField.setText(oldValue);
                }
            }
        });

        // Keeping the caret at position 2 or later means clicks and keys always act after the 0x
        // prefix.
        textField.setOnMouseClicked(event -> {
            if (textField.getCaretPosition() < 2) {
                textField.positionCaret(2);
            }
        });

        textField.setOnKeyPressed(event -> {
            if (textField.getCaretPosition() < 2) {
                textField.positionCaret(2);
            }
        });
    }

    public void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    /**
     * Select the targetInterface the user wants to use to connect to the device
     */
    @FXML
    private void selectInterface(ActionEvent event) {
        // An open link is closed first by firing the Connect/Disconnect button, which runs
        // disconnect through fireConnect.
        if (isConnected) {
            connection.fire();
        }
        // lastInterface is static, so initialize restores this choice. Any index outside 0 to 3
        // leaves the panels and lastInterface unchanged.
        switch (targetInterface.getSelectionModel().getSelectedIndex()) {
            case 0:
                showStlinkConfig();
                lastInterface = 0;
                break;
            case 1:
                showJlinkConfig();
                lastInterface = 1;
                break;	
            case 2:
                showUartConfig();
                lastInterface = 2;
                break;
            case 3:
                showUsbConfig();
                lastInterface = 3;
                break;
        }
    }

    /**
     * connect with the loaders and get the device info
     */
    @FXML
    private void fireConnect(ActionEvent event) {
        if (!isConnected) {
            connect();
        } else {
            disconnect();
        }
    }

    /**
     * Starts an attempt and returns at once. It pushes PID and VID for USB, locks the connect
     * controls so a second click cannot start another attempt, and runs DeviceConnection on a
     * daemon thread. That task's succeeded or failed callback finishes the work on the JavaFX
     * thread. The later steps here (reset-mode check, analytics, settings logging) run while the
     * attempt may still be in progress.
     */
    public void connect() {
        Utility.ccontroller = this;
        EditionWindow editWindow = EditionWindow.getInstance();

        // Progress -1 is set only in the programming window's automatic mode.
        if (programmingController != null && programmingController.isAutoMode) {
            mainController.setProgress(-1);
        }

        /*Set the PID and VID if the target USB interface is used */
        if (isUSBTarget()) {
            // Done before the thread starts, so the programmer already holds the values when
            // DeviceConnection makes the DFU connect call.
            setPIDValue();
            setVIDValue();
        }
        // Locks the Connect button, interface selector and refresh buttons. The task callbacks or
        // a later disconnect unlock them.
        disableConnection(true);
        editWindow.disableRead(true);
        // Daemon thread, so a pending attempt does not keep the application alive on exit.
        Thread deviceConnection = new Thread(new DeviceConnection(), "Device connection");
        deviceConnection.setDaemon(true);
        deviceConnection.start();
        // Device-information rows are enabled here; setDeviceInfo fills them when the attempt
        // succeeds.
        updateDeviceInfoLabelsStatus(false);
        /*Check if other part of data was not update with the OTA*/
        if (targetInterface.getSelectionModel().getSelectedItem() == "OTA") {
            updateDeviceInfoLabelsStatus(true);
            isConnected = false;
        }

        /*Check the reset mode used For connection*/
        selectResetMode();

        /* Send analytics for Programming Interface */
        if (isStlinkTarget()) {

            mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "UR connection mode is defined with the HWrst reset mode");
            // stlinkPort's value (JTAG, SWD, SPI, I2C or CAN) is reported as the protocol.
            AnalyticsManager.sendGuiRequest("CubePRG_SI_ProtocolInterface", stlinkPort.getValue(), false);

        } else if (isUARTTarget()) {

            AnalyticsManager.sendGuiRequest("CubePRG_SI_ProtocolInterface", "UART", false);
            AnalyticsManager.sendGuiRequest("CubePRG_SI_STLinkVersionID", "Bootloader-NoSTLink", false);
        } else if (isUSBTarget()) {
            AnalyticsManager.sendGuiRequest("CubePRG_SI_ProtocolInterface", "USB", false);
            AnalyticsManager.sendGuiRequest("CubePRG_SI_STLinkVersionID", "Bootloader-NoSTLink", false);
        } else if (isJlinkTarget()) {
            mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "UR connection mode is defined with the HWrst reset mode");
            AnalyticsManager.sendGuiRequest("CubePRG_SI_ProtocolInterface", "J-LINK", false);
        }

        /* Send analytics for ST-Link versionID */
        String stlinkVersionId = programmer.getStLinkVersionId();
        // An empty version string means there is nothing to report.
        if (!stlinkVersionId.isEmpty()) {
            AnalyticsManager.sendGuiRequest("CubePRG_SI_STLinkVersionID", stlinkVersionId, false);
        }

        // Called for its logging of the reset mode on ST-LINK and J-Link. The returned map is not
        // kept here.
        getConnectionSettings();

        // isFlashLess holds whatever value the last device detection left in the programmer.
        if (Programmer.getInstance().isFlashLess) {
            mainController.goToMemoryEditionTab();
        }

        // Redisplays the OTP window if it was open.
        if (mainController.isOTPWinOpen) {
            mainController.displayOTPWindow();
        }
    }

    /*same thing that connect function (without connect to the target*/
    public void createTargetInterfaceNoConnection() {
        // done before returning: the automatic mode started next holds the (synchronized) library until it is stopped
        new CreateTarget().run();
    }

    /**
     * Disconnect from the interface previously opened
     */
    public void disconnect() {

        // Tears down in a fixed order. The 0x485 cleanup reads b before resetDeviceInfo clears it,
        // and the monitor stops before the native interface is deleted. refresh at the end
        // re-lists the ST-LINK probes and re-registers the external loaders.
        EditionWindow editWindow = EditionWindow.getInstance();

        if (programmingController != null) {
            programmingController.internalSectors.getItems().clear();
        }
        // Runs only on bootloader interfaces (UART and USB), and only while b still holds device
        // ID 0x485.
        if (!isStlinkTarget() && !isJlinkTarget()) {// cleanup Series OBL if exit
            if (b != null && b.deviceId == 0x485) {
                mainController.cleanupAllExtLoadersOBL();
            }
        }
        // Stopped before DeleteInterface, so the monitor's next poll does not check a link that is
        // being removed.
        stopConnectionMonitor();

        //close the FillMemory window if it is open
        mainController.closeFillMemoryWindow();

        resetDeviceInfo();
        // Re-enables the main tabs that the OTA branch of DeviceConnection.succeeded locks.
        mainController.massErase.setDisable(false);
        mainController.prog.setDisable(false);
        mainController.ob.setDisable(false);
        mainController.memEdit.setDisable(false);
        mainController.el.setDisable(false);
        mainController.core.setDisable(false);
        mainController.wb.setDisable(false);
        mainController.sigfox.setDisable(false);
        mainController.swv.setDisable(false);
        updaterOta.setVisible(false);
        updateDeviceInfoLabelsStatus(false);
        // Releases the programmer's interface and loaders. A new connect builds them again.
        programmer.DeleteInterface();
        programmer.DeleteLoaders();
        editWindow.disableRead(false);
        /*Check if other part of data was not update with the OTA*/
        if (targetInterface.getSelectionModel().getSelectedItem() == "OTA") {
            updateDeviceInfoLabelsStatus(true);
        }
        //return to view button connect
        isConnected = false;

        /*Refresh the security tabs if the window is open */
        if (mainController.isSecurityWinOpen) {
            mainController.initSecurityWindowTabs();
        }
        editWindow.clearMainMemory();
        // The button returns to its Connect text through the translation lookup.
        connection.setText(LanguageUtility.getTranslatedMessage("Connect"));
        mainController.setConnectedLed(isConnected);
        if (MCUCoreWindow != null) {
            MCUCoreWindow.disableAll(true);
        }
        /*Enable all field and button components when the disconnect action is done*/
        stlinkConfig.setDisable(false);
        // Unlocks the interface panels and refresh buttons that a successful connection locked.
        jlinkConfig.setDisable(false);
        uartConfig.setDisable(false);
        usbConfig.setDisable(false);
        stlinkRefresh.setDisable(false);
        jlinkRefresh.setDisable(false);
        uartRefresh.setDisable(false);
        usbRefresh.setDisable(false);
        /* Unlock the access rights */
        waitForConnection.set(false);
        //disable MCUCoreWindow window
        if (mainController.isMcuCoreWinOpen) {
            // This path assumes MCUCoreWindow was set whenever isMcuCoreWinOpen is true. Hot-plug
            // mode is cleared with it.
            MCUCoreWindow.disableAll(true);
            MCUCoreWindow.disableAllButtons(true);
            isHotPlugMode = false;    // Unlock hotplug mode
        }

        //disable WBWindow window
        mainController.setWbVisibility(isConnected);
        // isConnected is already false, so the visibility setters here hide the WB, Sigfox and SVD
        // tabs. Each of those windows that is open sends the view back to the memory edition tab.
        if (mainController.isWBWinOpen) {
            mainController.goToMemoryEditionTab();
        }

        //visible SigFox tab
        mainController.setSigfoxVisibility(isConnected);
        if (mainController.isSigFoxWinOpen) {
            mainController.goToMemoryEditionTab();
        }

        //visible SWV tab
        if (mainController.isSWVWinOpen) {
            mainController.goToMemoryEditionTab();
        }
        mainController.setSvdVisibility(isConnected);
        if (mainController.isSvdWinOpen) {
            mainController.goToMemoryEditionTab();
        }
        //Release the CorePeripherals.svd file
        if (mainController.svdWindow != null) {
            mainController.svdWindow.device = null;
            mainController.svdWindow.peripheral = null;
            mainController.svdWindow = null; //cleanup and release SVD file 
        }
        // disable/stop SWVWindow window, reset timers then pause SWV
        if (SWVWindow != null) {
            // The static swvConfigured flag is cleared so that the next connection sets up SWV
            // again.
            SWVWindowController.swvConfigured = false;
            SWVWindow.resetAll();
            SWVWindow.pauseSWV();
        }
        // SWV state in the programmer is reset even when no SWV window exists.
        programmer.swvResetInfo();
        mainController.activateSWV(true);

        //disable FaultAnalyzerWindow
        if (mainController.isFaultAnalyzeWinOpen) {
            // isConnected was set false above, so this takes the disabling branch.
            if (isConnected) {
                cpuComponent.disableCPUComponents(false);
            } else {
                cpuComponent.disableCPUComponents(true);
            }
        }

        /* Disable save otp button when device disconnect */
        if (programmer.isMPU || programmer.isFlashLess) {
            mainController.activateOtpMPU(false);
            if (OTPWindow != null) {
                OTPWindow.disableComponentsWhenDisconnecting(true);
            }
        }
        // Disable auto Trace stream when disconnect
        if (mainController.live != null) {
            mainController.live.setSelected(false);
        }

        /* Disable all options for Import/Export when disconnect */
        ImportExportSettingsController.isConnected.setValue(false);
        // These shared flags gate other windows' actions on whether a device is connected.
        SecurityWindowController.isConnected.setValue(false);
        OptionBytesWindow.isConnected.setValue(false);
        // Re-lists the probes so the panel shows the current hardware after the link is gone.
        refresh();
    }

    @FXML
    private void selectResetMode() {
        /*
                When connection mode "Under reset" is set
                Only the HW reset is allowed
         */
        int actualMode = mode.getSelectionModel().getSelectedIndex();
        // connect also calls this, so the rule holds for a mode set without user action through
        // setMode, setConnectionSettings or the restored cMode.
        if (actualMode == 2) {
            resetMode.getSelectionModel().clearAndSelect(1);
        }
    }

    @FXML
    private void selectSpeedFlashing(ActionEvent event) {
        // The list stays empty until selectPort runs again. While it is empty,
        // synchronizeStlinkConfig sends frequency 0.
        frequency.getItems().clear();
    }

    @FXML
    private void selectPort(ActionEvent event) {
        // Rebuilds the frequency list for the probe at selectedIndex. JTAG lists jtagFrequencies.
        // SWD, and any other index including -1, lists swdFrequencies. SPI, I2C and CAN only
        // switch sub-panels and leave the list empty.
        frequency.getItems().clear();

        // With no port items there is no probe data, so only the debug sub-panel is shown.
        if (stlinkPort.getItems().isEmpty()) {
            showDebugConfig();

        } else {
            switch (stlinkPort.getSelectionModel().getSelectedIndex()) {
                case 0: // JTAG
                    showDebugConfig();
                    if (jtagFrequencies != null) {
                        for (int i = 0; i < jtagFrequencies[selectedIndex].length; i++) {
                            frequency.getItems().add(jtagFrequencies[selectedIndex][i]);
                        }
                        frequency.getSelectionModel().select(0);
                    }
                    break;

                case 2: //SPI
                    showSPIConfig();
                    break;

                case 3: //I2C
                    showI2CConfig();
                    break;
                case 4: //CAN
                    showCANConfig();
                    break;
                case 1: // SWD
                default:
                    showDebugConfig();
                    if (swdFrequencies != null) {
                        for (int i = 0; i < swdFrequencies[selectedIndex].length; i++) {
                            frequency.getItems().add(swdFrequencies[selectedIndex][i]);
                        }
                        // For a probe listing [24000, 8000, 4000], index 1 (8000) is selected. For
                        // [4000, 1800], index 0 is selected.
                        if (swdFrequencies[selectedIndex][0] == 24000) { // skip the 24000 entry by default
                            frequency.getSelectionModel().select(1);
                        } else {
                            frequency.getSelectionModel().select(0);
                        }
                    }
                    break;
            }
        }
    }

    @FXML
    private void selectProbe(ActionEvent event) {

        // Runs each time refresh fires serialNumber's action. With no items it clears the probe
        // fields. Otherwise it reads the per-probe arrays at the selected index and rebuilds the
        // access-port and port lists for that probe.
        if (serialNumber.getItems().size() == 0) {
            firmwareVersion.setText("");
            targetVoltage.setText("");
            frequency.getItems().clear();
        } else {

            // The index must be valid for firmwareVersions; refresh always selects an entry before
            // it fires this action.
            firmwareVersion.setText(firmwareVersions[serialNumber.getSelectionModel().getSelectedIndex()]);
            targetVoltage.setText(targetsVoltage[serialNumber.getSelectionModel().getSelectedIndex()]);
            selectedIndex = serialNumber.getSelectionModel().getSelectedIndex();
            // Entries of 24 characters or more are cut to their first 24, which drops the " |
            // board" suffix that refresh appends.
            if ((serialNumber.getSelectionModel().getSelectedItem()).length() > 23) {
                selectedSerial = serialNumber.getSelectionModel().getSelectedItem().substring(0, 24); // keep only the 24-character probe serial number
            }
            // accPort is reset to 0 on every probe change, so an access port saved for one probe
            // is not applied to another.
            accessPort.getItems().clear();
            accessPort.setValue(0);
            accPort = 0;
            // A count of 0 still offers access port 0. A count N lists 0 to N-1, e.g. 2 gives 0
            // and 1.
            if (accessPortNumber[serialNumber.getSelectionModel().getSelectedIndex()] == 0) {
                accessPort.getItems().add(0);
                accessPort.getSelectionModel().select(0);
            } else {
                for (int i = 0; i < accessPortNumber[serialNumber.getSelectionModel().getSelectedIndex()]; i++) {
                    accessPort.getItems().add(i);
                }
            }
            // Selects access port 0, since accPort was just reset.
            accessPort.getSelectionModel().select(accPort);
            stlinkPort.getItems().clear();

            // Bridge probes offer the three extra bus ports. Non-bridge probes, or no bridge data
            // at all, offer JTAG and SWD only.
            if (bridges != null) {
                if (bridges[serialNumber.getSelectionModel().getSelectedIndex()] == 0) {
                    stlinkPort.getItems().addAll("JTAG", "SWD");
                } else {
                    stlinkPort.getItems().addAll("JTAG", "SWD", "SPI", "I2C", "CAN");
                }
            } else {
                stlinkPort.getItems().addAll("JTAG", "SWD");
            }
            // Keeps the port chosen before the refresh. Otherwise it falls back to index 1, SWD.
            if (stlinkPort.getItems().contains(lastPort)) {
                stlinkPort.getSelectionModel().select(lastPort);
            } else {
                stlinkPort.getSelectionModel().select(1);
            }
        }

        // Reported only when the text has no "-" or "_", which excludes the "_" placeholder.
        if (!firmwareVersion.getText().isEmpty() && (!firmwareVersion.getText().contains("-") && !firmwareVersion.getText().contains("_"))) {
            AnalyticsManager.sendGuiRequest("CubePRG_SI_FirmwareVersion", firmwareVersion.getText(), false);
        }

        // Fires stlinkPort's action so that selectPort refills the frequency list for the newly
        // selected probe.
        Event.fireEvent(stlinkPort, new ActionEvent());
    }

    //Jlink change
    @FXML
    private void selectProbeJlink(ActionEvent event) {
        // The index comes from serialNumberJlink, whose items parallel accessPortNumberJlk as
        // built by refreshJlink.
        jlinkselectedIndex = serialNumberJlink.getSelectionModel().getSelectedIndex();

        // Vérifier si un index valide est sélectionné
        if (jlinkselectedIndex >= 0) {
            // accessPortNumberJlk holds one entry for the placeholder item too (0), so this lookup
            // stays in range when no J-Link is found.
            int accessPortNumber = accessPortNumberJlk[jlinkselectedIndex];
            // Réinitialiser et remplir les choix possibles pour le JLINK Access Port
            jlinkAccessPort.getItems().clear();
            if (accessPortNumber == 0) { // Si accessPortNumber est 0
                jlinkAccessPort.getItems().add(0);
                jlinkAccessPort.getSelectionModel().select(0); // Sélectionner 0 par défaut
            } else {
                for (int i = 0; i < accessPortNumber; i++) {
                    jlinkAccessPort.getItems().add(i);
                }
            }
            // Sélectionner l'access port spécifié par accPortjlk ou par défaut le premier
            int selectedAccessPort = (accPortjlk >= 0 && accPortjlk < accessPortNumber) ? accPortjlk : 0;
            // The saved accPortjlk is kept only when it is below the probe's count. With count 2,
            // a saved 1 stays and a saved 3 falls back to 0; with count 0, the single entry 0 is
            // selected.
            jlinkAccessPort.getSelectionModel().select(selectedAccessPort);
        } else {
            // S'il n'y a pas de probe J-LINK sélectionné, vider les choix possibles pour l'access port
            jlinkAccessPort.getItems().clear();
        }
    }

    @FXML
    private void selectjlinkResetMode() {
        /*
                When jlinkConnection mode "Under reset" is set
                Only the HW reset is allowed
         */
        int actualMode = jlinkMode.getSelectionModel().getSelectedIndex();

        // Index 2 is Under reset; the reset mode is forced to index 1, Hardware reset, as on
        // ST-LINK.
        if (actualMode == 2) {
            jlinkResetMode.getSelectionModel().clearAndSelect(1);
        }

    }

    @FXML
    private void selectDfu(ActionEvent event) {
        // usbSerialNumbers parallels usbPort's items. The "_" placeholder is shown when either one
        // is empty or missing.
        if (usbPort.getItems().isEmpty() || usbSerialNumbers == null || usbSerialNumbers.length == 0) {
            usbSN.setText("_");
        } else {
            usbSN.setText(usbSerialNumbers[usbPort.getSelectionModel().getSelectedIndex()]);
        }
    }

    @FXML
    private void selectorRTS(ActionEvent event) {
        // Indexes 0, 2 and 3 map to the same status value. Everything else, including 1 (Low) and
        // -1 for no selection, becomes 1. synchronizeUartConfig later overwrites the status with
        // the raw index.
        if (RTS.getSelectionModel().getSelectedIndex() == 0) {
            programmer.usartparams.statusRTS = 0;
        } else if (RTS.getSelectionModel().getSelectedIndex() == 2) {
            programmer.usartparams.statusRTS = 2;
        } else if (RTS.getSelectionModel().getSelectedIndex() == 3) {
            programmer.usartparams.statusRTS = 3;
        } else {
            programmer.usartparams.statusRTS = 1;
        }
        manipulateFieldDelayRtsDtr(); //manipulate the delay field for rts/dtr signal
    }

    @FXML
    private void selectorDTR(ActionEvent event) {
        // DTR uses the same mapping as RTS; the delay field is re-evaluated after either change.
        if (DTR.getSelectionModel().getSelectedIndex() == 0) {
            programmer.usartparams.statusDTR = 0;
        } else if (DTR.getSelectionModel().getSelectedIndex() == 2) {
            programmer.usartparams.statusDTR = 2;
        } else if (DTR.getSelectionModel().getSelectedIndex() == 3) {
            programmer.usartparams.statusDTR = 3;
        } else {
            programmer.usartparams.statusDTR = 1;
        }
        manipulateFieldDelayRtsDtr(); //manipulate the delay field for rts/dtr signal
    }

    /**
     * diable Delay Field for Rts and Dtr signal configuration
     */
    public void disableFieldDelayRtsDtr() {
        DelayRtsDtr.setDisable(true);
        DelayRtsDtr.setText("");
    }

    /**
     * enable Delay Field for Rts and Dtr signal configuration
     */
    public void enableFieldDelayRtsDtr() {
        DelayRtsDtr.setDisable(false);
        DelayRtsDtr.setText("200"); //by default 200 ms
    }

    /**
     * manipulate the Field delay for Rts and Dtr signal configuration
     */
    public void manipulateFieldDelayRtsDtr() {

        // Taken together, the three alternatives mean that at least one of RTS and DTR is a pulse
        // (index 0 or 3). RTS Low with DTR Positive pulse enables the field; RTS High with DTR Low
        // disables it. Enabling always resets the text to 200.
        int RtsValue = RTS.getSelectionModel().getSelectedIndex();
        int DtrValue = DTR.getSelectionModel().getSelectedIndex();

        //the delay is only needed when RTS or DTR is set to a pulse (index 0: Negative pulse, index 3: Positive pulse)
        if (((RtsValue == 0 || RtsValue == 3) && (DtrValue != 0 && DtrValue != 3))
                || ((DtrValue == 0 || DtrValue == 3) && (RtsValue != 0 && RtsValue != 3))
                || ((RtsValue == 0 || RtsValue == 3) && (DtrValue == 0 || DtrValue == 3))) {
            enableFieldDelayRtsDtr();
        } else {
            disableFieldDelayRtsDtr();
        }
    }

    /**
     * setting the value of Delay Rts/Dtr field in usartparams structure
     */
    public int setDelayRtsDtr() {

        // Returns the delay in milliseconds and stores it in usartparams. Empty text gives 200. A
        // value of 0 or above 10000 is replaced by 200 and the field is reset, so "500" stays 500
        // and "15000" becomes 200.
        int Delay = 0;

        //allocate the default value in case the field is empty
        if (DelayRtsDtr.getText().isEmpty()) {
            Delay = 200;
        }

        if (!DelayRtsDtr.getText().isEmpty()) try {
            Delay = Integer.parseInt(DelayRtsDtr.getText());

            // Zero is rejected along with values above 10000; the field is rewritten so the user
            // sees the value actually used.
            if ((Delay == 0) || (Delay > 10000)) {
                Delay = 200;
                DelayRtsDtr.setText("200");
            }

        } catch (NumberFormatException e) {
            // The popup is queued on the JavaFX thread because synchronizeUartConfig calls this
            // from DeviceConnection's background thread. Digit-only text too large for an int
            // lands here and falls back to 200.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Utility.messagePopup(Alert.AlertType.ERROR, "Invalid Delay value, Switched to default value: 200 ms", "Error", null, true);
                }
            });
            Delay = 200;
        }

        programmer.usartparams.DelayRtsDtr = Delay;
        return Delay; //in case we need the delay

    }

    /**
     * Get a Stlink connected
     */
    public void refresh() {
        // Queries the probe list again, rebuilds the per-probe arrays, restores the previous
        // selection when its index is still valid, fires selectProbe, and then registers the
        // external loaders with the programmer again.
        lastPort = stlinkPort.getSelectionModel().getSelectedItem();
        IProgrammer.debugConnectParameters[] dbg = null;

        //retrieve all conneceted probe
        if (shared.getSelectionModel().getSelectedIndex() == 1) {
            // Shared index 1 (Enabled) asks for the probe list in shared mode; index 0 asks for
            // exclusive access.
            dbg = programmer.GetStLinkList(1);  //shared 
        } else {
            dbg = programmer.GetStLinkList(0); //not shared
        }
        // The selection is saved only when the list has entries, so an empty list keeps the
        // previous lastIndex.
        if (!serialNumber.getItems().isEmpty()) {
            lastIndex = serialNumber.getSelectionModel().getSelectedIndex();
        }
        serialNumber.getItems().clear();

        //if no connected stlink : default value
        if (dbg == null) {
            // With no probe, one-entry placeholder arrays keep selectProbe's index-0 lookups in
            // range. The frequency, firmware and bridge arrays are null, which selectPort and
            // synchronizeStlinkConfig test for.
            firmwareVersions = new String[1];
            firmwareVersions[0] = "_";
            targetsVoltage = new String[1];
            targetsVoltage[0] = "_";
            swdFrequencies = null;
            jtagFrequencies = null;
            oldFirmwares = null;
            bridges = null;
            serialNumber.getItems().add("No ST-LINK detected");
            firmwareVersion.setText(firmwareVersions[0]);
            targetVoltage.setText(targetsVoltage[0]);
            accessPortNumber = new int[1];
            accessPortNumber[0] = 0;

            //if one or more stlink connected
        } else {
            firmwareVersions = new String[dbg.length];
            targetsVoltage = new String[dbg.length];
            swdFrequencies = new int[dbg.length][];
            jtagFrequencies = new int[dbg.length][];
            oldFirmwares = new int[dbg.length];
            bridges = new int[dbg.length];
            accessPortNumber = new int[dbg.length];

            for (int i = 0; i < dbg.length; i++) { //retrieve the Information for all connected STLINK
                // The board name, when present, is appended after " | ". This is the suffix that
                // selectProbe and synchronizeStlinkConfig cut off at 24 characters.
                String sn = programmer.byteArrayToString(dbg[i].serialNumber);
                String board = programmer.byteArrayToString(dbg[i].board);
                if (!board.isEmpty()) {
                    sn = sn + " | " + board;
                }
                String fv = programmer.byteArrayToString(dbg[i].firmwareVersion);
                String tv = programmer.byteArrayToString(dbg[i].targetVoltage);
                serialNumber.getItems().add(sn);
                firmwareVersions[i] = new String(fv);
                // " V" is appended here, so the array holds display text such as "3.25 V".
                targetsVoltage[i] = new String(tv + " V");
                // Only the first swdFreqNumber and jtagFreqNumber entries of the native arrays are
                // valid, so exactly that many are copied.
                swdFrequencies[i] = new int[dbg[i].freq.swdFreqNumber];
                System.arraycopy(dbg[i].freq.swdFreq, 0, swdFrequencies[i], 0, swdFrequencies[i].length);
                jtagFrequencies[i] = new int[dbg[i].freq.jtagFreqNumber];
                System.arraycopy(dbg[i].freq.jtagFreq, 0, jtagFrequencies[i], 0, jtagFrequencies[i].length);
                oldFirmwares[i] = dbg[i].isOldFirmware;
                bridges[i] = dbg[i].isBridge;
                accessPortNumber[i] = dbg[i].accessPortNumber;
            }
            firmwareVersion.setText(firmwareVersions[0]);
            targetVoltage.setText(targetsVoltage[0]);

            //if two stlink connected and one is in a old firmware
            ArrayList<String> list = new ArrayList<>(serialNumber.getItems());
            // A serial listed twice triggers one more call to refresh; the relisting flag stops
            // the nested call from recursing again. Entries equal to the old-firmware text are not
            // checked.
            for (String sn : list) {
                if (sn != "Old ST-LINK firmware version"
                        && serialNumber.getItems().indexOf(sn) != serialNumber.getItems().lastIndexOf(sn) && !relisting) {
                    relisting = true; // list once more only: a serial seen twice again stays listed twice
                    refresh();
                    relisting = false;
                    break;
                }
            }
        }

        // Index 0 is used when the saved index is 0 or no longer exists. For example, a saved
        // index 2 with only two probes now listed resets to 0.
        if (lastIndex < serialNumber.getItems().size() && lastIndex > 0) {
            serialNumber.getSelectionModel().select(lastIndex);
        } else {
            serialNumber.getSelectionModel().select(0);
            lastIndex = 0;

        }

        int iIdx;
        // Fires selectProbe, which fills the firmware, voltage, access-port and port fields for
        // the selected entry.
        Event.fireEvent(serialNumber, new ActionEvent());
        // On the ST-LINK debug link, each selected loader (flag 0) and each imported loader (flag
        // 1) is removed from the programmer and registered again from its path. On a connected
        // bootloader link, only the selected loaders are.
        if (this.isSTLINKInterface) {
            for (iIdx = 0; iIdx < ExternalWindowController.selectedExtLoaders.size(); iIdx++) {
                String sExtLoader = ExternalWindowController.selectedExtLoaders.get(iIdx);
                if (sExtLoader != null) {
                    programmer.removeExternalLoader(sExtLoader, 0);
                    setExternalLoader(sExtLoader, false);
                }
            }
            for (iIdx = 0; iIdx < ExternalWindowController.importedExtLoaders.size(); iIdx++) {
                String sExtLoader = ExternalWindowController.importedExtLoaders.get(iIdx);
                if (sExtLoader != null) {
                    programmer.removeExternalLoader(sExtLoader, 1);
                    setExternalLoader(sExtLoader, true);
                }
            }

        } else if ((!this.isSTLINKInterface) && (!this.isJLINKInterface) && isConnected) { // add external loader and keep check
            for (iIdx = 0; iIdx < ExternalWindowController.selectedExtLoaders.size(); iIdx++) {
                String sExtLoader = ExternalWindowController.selectedExtLoaders.get(iIdx);
                if (sExtLoader != null) {
                    programmer.removeExternalLoader(sExtLoader, 0);
                    setExternalLoader(sExtLoader, false);
                }
            }
        }

    }

    @FXML
    private void refreshSTLink(ActionEvent event) {
        refresh();
    }

    //Jlink change
    @FXML
    private void refreshJlink(ActionEvent event) {

        // Keeps the previously selected serial when it is still listed, and stores it in the
        // static lastjlink.
        String lastjlinklocal = "";
        lastjlinklocal = serialNumberJlink.getSelectionModel().getSelectedItem();
        IProgrammer.jlinkConnectParameters[] jlk = programmer.getJLinkList();
        serialNumberJlink.getItems().clear();
        lastjlink = lastjlinklocal;

        if (jlk == null) {
            serialNumberJlink.getItems().add("No J-Link detected");
            accessPortNumberJlk = new int[1]; // Jlink change
            accessPortNumberJlk[0] = 0;
        } else {
            accessPortNumberJlk = new int[jlk.length];
            
            for (int i = 0; i < jlk.length; i++) {
                // Serial numbers are ints shown as decimal text. synchronizeJLinkConfig parses
                // them back with Integer.valueOf.
                serialNumberJlink.getItems().add(Integer.toString(jlk[i].serialNumberJlk)); 
                accessPortNumberJlk[i] = jlk[i].accessPortNumberJlk;
            }
            
        }

        if (serialNumberJlink.getItems().contains(lastjlink)) {
            serialNumberJlink.getSelectionModel().select(lastjlink);
        } else {
            serialNumberJlink.getSelectionModel().select(0);
        }
        // Fires selectProbeJlink to rebuild the access-port list for the chosen probe.
        Event.fireEvent(serialNumberJlink, new ActionEvent());

    }

    @FXML
    private void updateUartport() {
        // Keeps the static lastCOM in step with the user's choice, so a later refresh or reload
        // restores it.
        lastCOM = port.getSelectionModel().getSelectedItem();
    }

    /**
     * get the Uart
     */
    @FXML
    private void refreshUart(ActionEvent event) {

        // Saves the current port before the list is rebuilt, then selects it again if it still
        // exists, otherwise the first item.
        String lastCOMlocal = port.getSelectionModel().getSelectedItem();
        IProgrammer.usartConnectParameters[] usart = programmer.GetUsartList();
        port.getItems().clear();
        lastCOM = lastCOMlocal;

        if (usart == null) {
            port.getItems().add("No COM detected");
        } else {
            for (int i = 0; i < usart.length; i++) {
                port.getItems().add(programmer.byteArrayToString(usart[i].portName));
            }
        }

        // When nothing is detected, the first item is the "No COM detected" placeholder, which
        // DeviceConnection tests before it connects.
        if (port.getItems().contains(lastCOM)) {
            port.getSelectionModel().select(lastCOM);
        } else {
            port.getSelectionModel().select(0);
        }
    }

    /**
     * Check the VID value and set it
     */
    private void setVIDValue() {
        // An empty field or a bare "0x" (in any case) falls back to 0x0483. Otherwise
        // Integer.decode parses the text, e.g. "0x0483" gives 1155. On a parse error the popup is
        // shown and neither vid nor the programmer changes.
        if (usbVID.getText().compareToIgnoreCase("0x") == 0 || usbVID.getText().isEmpty()) {
            usbVID.setText("0x0483");
            vid = 0x0483;
            programmer.setVID(vid);
        } else {

            try {
                vid = Integer.decode(usbVID.getText());
            } catch (NumberFormatException e) {
                Utility.messagePopup(Alert.AlertType.ERROR, "Invalid VID value", "Error", null, true);
                return;
            }
            programmer.setVID(vid);
        }

    }

    /**
     * Check the PID value and set it
     */
    private void setPIDValue() {

        // Same rules as setVIDValue with default 0xDF11; "0xDF11" decodes to 57105.
        if (usbPID.getText().compareToIgnoreCase("0x") == 0 || usbPID.getText().isEmpty()) {
            usbPID.setText("0xDF11");
            pid = 0xdf11;
            programmer.setPID(pid);
        } else {

            try {
                pid = Integer.decode(usbPID.getText());
            } catch (NumberFormatException e) {
                Utility.messagePopup(Alert.AlertType.ERROR, "Invalid PID value", "Error", null, true);
                return;
            }
            programmer.setPID(pid);
        }
    }

    /**
     * Adds the placeholder without clearing, so callers clear usbPort first; both callers here do.
     */
    private void clearDetectedDFU() {
        usbPort.getItems().addAll("No DFU detected");
        usbPort.getSelectionModel().selectFirst();
        usbSerialNumbers = new String[1];
        usbSerialNumbers[0] = "_";
    }

    /**
     * Get all DFU connected to the machine
     */
    @FXML
    private void refreshUsb(ActionEvent event) {

        IProgrammer.dfuDeviceInfo[] dfu;

        // Decodes VID and PID first. pid and vid are still -1 only if no value has ever decoded.
        setVIDValue();
        setPIDValue();

        lastUSB = usbPort.getSelectionModel().getSelectedItem();
        usbPort.getItems().clear();

        // No device query is made until both IDs are known; the placeholder is shown instead.
        if (pid != -1 && vid != -1) {
            dfu = programmer.GetDfuDeviceList(pid, vid);
            if (dfu == null) {
                clearDetectedDFU();
            } else {

                usbSerialNumbers = new String[dfu.length];
                for (int i = 0; i < dfu.length; i++) {
                    String usbIndex = programmer.byteArrayToString(dfu[i].usbIndex);
                    usbPort.getItems().add(usbIndex);
                    usbSerialNumbers[i] = programmer.byteArrayToString(dfu[i].serialNumber);
                }
            }
            // Keeps the previous USB index when still present, then fires selectDfu to show its
            // serial number.
            if (usbPort.getItems().contains(lastUSB)) {
                usbPort.getSelectionModel().select(lastUSB);
            } else {
                usbPort.getSelectionModel().select(0);
            }
            Event.fireEvent(usbPort, new ActionEvent());
        } else {
            clearDetectedDFU();
        }
    }

    /**
     * With this function, user can easily upgrade the st-link firmware.
     */
    @FXML
    private void upgradeFirmware(ActionEvent event) {
        //Path of the ST-LINK upgrade tool, beside the program's bin folder
        String binPath = com.st.updaterManager.Utility.cubeProgrammerBinPath;
        // The upgrade jar is looked up relative to the programmer's bin path. The tool stops with
        // an error popup if the jar is absent.
        File file = new File(binPath, "../Drivers/FirmwareUpgrade/STLinkUpgrade.jar");
        
        /*Relative location of the bundled JRE*/
        File armPath = new File("../jre/bin/java");
        

        String path = null;
        // Stops before anything is launched when the jar is missing.
        if (!file.exists()) {
            Utility.messagePopup(Alert.AlertType.ERROR,
                    "STLinkUpgrade.jar not found",
                    "Error", null, true);
            return;
        }
        try {
            // getCanonicalPath resolves the "../" segments into an absolute path for the launch
            // command.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            System.out.println("Executable not found");
        }
     
        String OS = System.getProperty("os.name");
        String currentDirectory = System.getProperty("user.dir");
        String command = null;
	    // Outside macOS the bundled java is under binPath. On macOS it is under the working
	    // directory's parent when ../jre/bin/java exists, otherwise three levels up.
	    if ((OS.indexOf("mac") < 0) && (OS.indexOf("Mac") < 0)) {
	        command = binPath + "/jre/bin/java";
        } else if (armPath.exists()) {
            command = currentDirectory + "/../jre/bin/java";
        } else {
            command = currentDirectory + "/../../../jre/bin/java";
        }

        try {
            
            this.mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "Start STLinkUpgrade...");
            // The tool runs as a separate process; start returns without waiting for it to finish.
            new ProcessBuilder(command, "-jar", path).start();

            /* Send analytics for Firmware upgrade event */
            AnalyticsManager.sendGuiRequest("CubePRG_PF_FirmwareUpgrade", "true", false);

        } catch (IOException e) {
            this.mainController.addLogMessage(IProgrammer.MSGTYPE.Error, true, "Java not found");
        }
    }

    /**
     * Firing the buttons runs their action handlers, which re-list the ST-LINK, J-Link, UART and
     * USB targets.
     */
    private void refreshAllInterfaces() {
        stlinkRefresh.fire();
        jlinkRefresh.fire();
        uartRefresh.fire();
        usbRefresh.fire();
    }

    @FXML
    private void selectSpeed(ActionEvent event) {
        // Standard mode (index 0) offers only 100 with rise time 0 to 1000 and fall time 0 to 300.
        // Fast mode offers 100 and 400, selects 400, and limits both times to 0 to 300. Both
        // spinners reset to 0.
        if (speedMode.getSelectionModel().getSelectedIndex() == 0) {
            i2cBaudrate.getItems().clear();
            i2cBaudrate.getItems().add(100);
            i2cBaudrate.getSelectionModel().select(0);
            riseTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 1000));
            riseTime.getValueFactory().setValue(0);
            fallTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 300));
            fallTime.getValueFactory().setValue(0);
        } else {
            i2cBaudrate.getItems().clear();
            i2cBaudrate.getItems().addAll(100, 400);
            i2cBaudrate.getSelectionModel().select(1);
            riseTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 300));
            riseTime.getValueFactory().setValue(0);
            fallTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 300));
            fallTime.getValueFactory().setValue(0);
        }
    }

    /**
     * Sets the mode by item text; synchronizeStlinkConfig tests the text for hwRstPulse and
     * otherwise uses the selected index.
     */
    public void setMode(String mod) {
        mode.setValue(mod);
    }

    @FXML
    public void otaUpdater(ActionEvent event) {
        String comport = port.getSelectionModel().getSelectedItem();

    }

    /**
     * Show the interface that the user wants*
     */
    public void showStlinkConfig() {
        // Each top-level show method hides the other three panels. The ST-LINK, J-Link and USB
        // variants also enable the device-information rows that showOtaConfig disables.
        stlinkConfig.setVisible(true);
        jlinkConfig.setVisible(false);
        uartConfig.setVisible(false);
        usbConfig.setVisible(false);
        updateDeviceInfoLabelsStatus(false); //activate device info fields
    }
    public void showJlinkConfig() {
        stlinkConfig.setVisible(false);
        jlinkConfig.setVisible(true);
        uartConfig.setVisible(false);
        usbConfig.setVisible(false);
        updateDeviceInfoLabelsStatus(false); //activate device info fields
    }

    public void showUartConfig() {
        stlinkConfig.setVisible(false);
        jlinkConfig.setVisible(false);
        uartConfig.setVisible(true);
        usbConfig.setVisible(false);
        // Undoes the parity lock from showOtaConfig and restores the UART title. updaterOta is
        // hidden because it belongs to the OTA path.
        parity.setDisable(false);
        RTS.setDisable(false);
        DTR.setDisable(false);
        configTitle.setText(LanguageUtility.getTranslatedMessage("UART configuration"));
        updaterOta.setVisible(false);
    }

    /**
     * Reuses the UART panel for OTA. It hides the bus sub-panels and option rows, and disables the
     * device-information rows.
     */
    public void showOtaConfig() {
        stlinkConfig.setVisible(false);
        jlinkConfig.setVisible(false);
        uartConfig.setVisible(false);
        usbConfig.setVisible(false);
        spiConfig.setVisible(false);
        i2cConfig.setVisible(false);
        canConfig.setVisible(false);
        uartConfig.setVisible(true);
        ReadUnprotectMcu.setVisible(false);
        TzenRegressionMcu.setVisible(false);
        DebugInSleepMode.setVisible(false);
        configTitle.setText("OTA-UART configuration");
        // Parity index 2 is None; it is forced and locked for OTA.
        parity.getSelectionModel().select(2);
        parity.setDisable(true);
        updateDeviceInfoLabelsStatus(true); //disable field

    }

    public void showUsbConfig() {
        stlinkConfig.setVisible(false);
        jlinkConfig.setVisible(false);
        uartConfig.setVisible(false);
        usbConfig.setVisible(true);
        updateDeviceInfoLabelsStatus(false); //activate device info fields
    }

    /**
     * Sub-panel switching within the ST-LINK panel; exactly one of the four sub-panels is shown.
     */
    private void showDebugConfig() {
        debugConfig.setVisible(true);
        spiConfig.setVisible(false);
        i2cConfig.setVisible(false);
        canConfig.setVisible(false);
        updateDeviceInfoLabelsStatus(false); //activate device info fields
    }

    private void showSPIConfig() {
        debugConfig.setVisible(false);
        spiConfig.setVisible(true);
        i2cConfig.setVisible(false);
        canConfig.setVisible(false);
        updateDeviceInfoLabelsStatus(false); //activate device info fields
    }

    private void showI2CConfig() {
        debugConfig.setVisible(false);
        spiConfig.setVisible(false);
        i2cConfig.setVisible(true);
        canConfig.setVisible(false);
        updateDeviceInfoLabelsStatus(false); //activate device info fields
    }

    private void showCANConfig() {
        debugConfig.setVisible(false);
        spiConfig.setVisible(false);
        i2cConfig.setVisible(false);
        canConfig.setVisible(true);
        updateDeviceInfoLabelsStatus(false); // activate device info fields
    }

    /**
     * Set stlink configuration to the programDevice
     */
    public void synchronizeStlinkConfig() {
        int i;

        // Copies the ST-LINK panel into dbgparams just before ConnectStLink or
        // CreateTargetInterfaceWithoutConnection reads it. It also saves the mode choices in the
        // static fields that initialize restores.
        String SN = serialNumber.getSelectionModel().getSelectedItem();
        // The "No ST-LINK detected" placeholder starts with N and is sent whole. Any other entry
        // is cut to its first 24 characters.
        if (SN.charAt(0) != 'N') {
            SN = SN.substring(0, 24); // keep only the probe serial number
        }
        // The serial buffer is zero-filled first, so a shorter serial leaves no bytes from a
        // previous one.
        for (i = 0; i < programmer.dbgparams.serialNumber.length; i++) {
            programmer.dbgparams.serialNumber[i] = 0;
        }

        // Each character is stored as its low byte.
        for (i = 0; i < SN.getBytes().length; i++) {
            programmer.dbgparams.serialNumber[i] = (byte) (SN.charAt(i) & 0xFF);
        }

        // Frequency 0 is sent when the list is empty, as for SPI, I2C or CAN ports or when no
        // probe is found.
        if (!(frequency.getItems().isEmpty())) {
            programmer.dbgparams.frequency = (int) frequency.getSelectionModel().getSelectedItem();
        } else {
            programmer.dbgparams.frequency = 0;
        }
        programmer.dbgparams.index = serialNumber.getSelectionModel().getSelectedIndex();
        // Access port is sent as the selected index, which equals the port number because the list
        // holds 0 to N-1.
        programmer.dbgparams.accessPort = accessPort.getSelectionModel().getSelectedIndex();

        // hwRstPulse is sent as connection mode 5
        if (mode.getValue().equals("hwRstPulse")) {
            // hwRstPulse is item index 4 but is sent as 5; initialize maps 5 back to 4.
            programmer.dbgparams.connectionMode = 5;
        } else {
            programmer.dbgparams.connectionMode = mode.getSelectionModel().getSelectedIndex();
        }
        programmer.dbgparams.resetMode = resetMode.getSelectionModel().getSelectedIndex();
        programmer.dbgparams.shared = shared.getSelectionModel().getSelectedIndex();
        // Keeps the static shared setting in step with what was sent.
        speedFlashing = programmer.dbgparams.shared;
        programmer.dbgparams.speed = speed.getSelectionModel().getSelectedIndex();
        this.cMode = programmer.dbgparams.connectionMode;
        this.rMode = programmer.dbgparams.resetMode;
        this.accPort = programmer.dbgparams.accessPort;

        // Mode 1 is Hot plug; the static flag lets other windows know the target was not reset on
        // connect.
        this.isHotPlugMode = (this.cMode == 1);

        // oldFirmwares is null when no probe was found, in which case 0 is sent.
        if (oldFirmwares != null) {
            programmer.dbgparams.isOldFirmware = oldFirmwares[programmer.dbgparams.index];
        } else {
            programmer.dbgparams.isOldFirmware = 0;
        }
        if (DebugInSleep.isSelected()) {
            /*Allow debug in Low power mode*/
            programmer.dbgparams.DBG_Sleep = 1;
        } else {
            /*Forbit Debug in Low power mode*/
            programmer.dbgparams.DBG_Sleep = 0;
        }
        // Port index (0 JTAG, 1 SWD) as the debug port. SPI, I2C and CAN never reach this method.
        programmer.dbgparams.dbgPort = stlinkPort.getSelectionModel().getSelectedIndex();
    }

    //Jlink change

    /**
     * Set jlink configuration to the programDevice
     */
    public void synchronizeJLinkConfig() {
        // The serial text is parsed back to an int. The mode, access port and reset mode are sent
        // as indexes and saved in the static fields that initialize restores.
        programmer.jlinkparams.serialNumberJlk = Integer.valueOf(serialNumberJlink.getSelectionModel().getSelectedItem());	
        programmer.jlinkparams.connectionModeJlk = jlinkMode.getSelectionModel().getSelectedIndex();
        programmer.jlinkparams.accessPortJlk = jlinkAccessPort.getSelectionModel().getSelectedIndex(); //Jlink change
        programmer.jlinkparams.resetModeJlk = jlinkResetMode.getSelectionModel().getSelectedIndex();
        programmer.jlinkparams.speed = jlinkSpeed.getSelectionModel().getSelectedIndex();
        
        this.cModejlk = programmer.jlinkparams.connectionModeJlk;
        this.rModejlk = programmer.jlinkparams.resetModeJlk;
        this.accPortjlk = programmer.jlinkparams.accessPortJlk;
        

    }
    
    /**
     * Set uart configuration to the programmerDevice
     */
    public void synchronizeUartConfig() {
        // The delay is computed only when its field is enabled, that is, when RTS or DTR pulses.
        // Otherwise 0 is sent.
        int i, j, Delay = 0;

        String portCOM = port.getSelectionModel().getSelectedItem();

        if (DelayRtsDtr.isDisabled() == false) {
            Delay = setDelayRtsDtr();
        }

        // Zero-fills the port name buffer so a shorter name leaves no bytes from a previous one.
        for (i = 0; i < programmer.usartparams.portName.length; i++) {
            programmer.usartparams.portName[i] = 0;
        }
        // Copies at most 100 characters, one byte each.
        for (j = 0; j < portCOM.getBytes().length && j < 100; j++) {
            programmer.usartparams.portName[j] = (byte) ((portCOM.charAt(j)) & 0xFF);
        }
        programmer.usartparams.baudrate = (int) baudrate.getSelectionModel().getSelectedItem();
        programmer.usartparams.parity = parity.getSelectionModel().getSelectedIndex();
        programmer.usartparams.dataBits = (byte) this.dataBits.getSelectionModel().getSelectedItem();
        programmer.usartparams.stopBits = (float) this.stopBits.getSelectionModel().getSelectedItem();
        programmer.usartparams.flowControl = this.flowControl.getSelectionModel().getSelectedIndex();
        // The raw RTS and DTR indexes are written here, replacing what selectorRTS and selectorDTR
        // stored.
        programmer.usartparams.statusRTS = this.RTS.getSelectionModel().getSelectedIndex();
        programmer.usartparams.statusDTR = this.DTR.getSelectionModel().getSelectedIndex();
        programmer.usartparams.DelayRtsDtr = Delay;
        // Fixed value; nothing in the panel sets it.
        programmer.usartparams.noinitBits = 0;
        /*Set read out option byte to stm32 device from loader*/
        if (readUnprotect.isSelected()) {
            programmer.usartparams.rdu = 1;
        } else {
            programmer.usartparams.rdu = 0;
        }
        if (tzenRegression.isSelected()) {
            programmer.usartparams.tzenreg = 1;
        } else {
            programmer.usartparams.tzenreg = 0;
        }
        // Saves the baud rate so initialize restores it on the next panel load.
        bRate = programmer.usartparams.baudrate;
        mainController.mainEnableWbForBootloader();
    }

    @FXML
    public void readUnprotect(ActionEvent event) {
        // The two UART protection options lock each other, so at most one can be selected at a
        // time.
        if (readUnprotect.isSelected()) {
            tzenRegression.setDisable(true);
        } else {
            tzenRegression.setDisable(false);
        }
    }

    @FXML
    public void tzenRegression(ActionEvent event) {
        if (tzenRegression.isSelected()) {
            readUnprotect.setDisable(true);

        } else {
            readUnprotect.setDisable(false);
        }

    }

    /**
     * Set UART Ota configuration to the programDevice
     */
    public void synchronizeOtaConfig() {
        // Same port and line settings as synchronizeUartConfig, without RTS, DTR, delay or
        // protection flags, written into otaparams.
        String portCOM = port.getSelectionModel().getSelectedItem();

        for (int i = 0; i < programmer.otaparams.portName.length; i++) {
            programmer.otaparams.portName[i] = 0;
        }
        for (int j = 0; j < portCOM.getBytes().length && j < 100; j++) {
            programmer.otaparams.portName[j] = (byte) ((portCOM.charAt(j)) & 0xFF);
        }
        programmer.otaparams.baudrate = (int) baudrate.getSelectionModel().getSelectedItem();
        programmer.otaparams.parity = parity.getSelectionModel().getSelectedIndex();
        programmer.otaparams.dataBits = (byte) dataBits.getSelectionModel().getSelectedItem();
        programmer.otaparams.stopBits = (float) stopBits.getSelectionModel().getSelectedItem();
        programmer.otaparams.flowControl = flowControl.getSelectionModel().getSelectedIndex();
        programmer.otaparams.noinitBits = 0;
        bRate = programmer.otaparams.baudrate;
    }

    /**
     * Set USB Dfu configuration to the programDevice
     */
    public void synchronizeDfuConfig() {
        // Allocates a new 10-byte native buffer on every call, copies up to 10 characters of the
        // selected USB index and zero-fills the rest. A four-character index leaves six trailing
        // zero bytes.
        int i;
        programmer.usbIndex = new Memory(10);
        for (i = 0; i < usbPort.getSelectionModel().getSelectedItem().getBytes().length && i < 10; i++) {
            programmer.usbIndex.setByte(i, (byte) ((usbPort.getSelectionModel().getSelectedItem().charAt(i)) & 0xFF));
        }
        for (; i < 10; i++) {
            programmer.usbIndex.setByte(i, (byte) 0);
        }
        /*Set read out option byte to stm32 device from loader*/
        if (this.dfuReadUnprotect.isSelected()) {
            programmer.dfuParams.rdu = 1;
        } else {
            programmer.dfuParams.rdu = 0;
        }
        if (this.dfuTzenRegression.isSelected()) {
            programmer.dfuParams.tzenreg = 1;
        } else {
            programmer.dfuParams.tzenreg = 0;
        }
        // dfuParams keeps a reference to the same buffer that programmer.usbIndex points at.
        // fillAltSettingInfo later reads programmer.usbIndex.
        programmer.dfuParams.usb_index = programmer.usbIndex;
        mainController.mainEnableWbForBootloader();
    }

    @FXML
    public void dfuReadUnprotect(ActionEvent event) {
        // The two DFU protection options lock each other in the same way as the UART pair.
        if (dfuReadUnprotect.isSelected()) {
            dfuTzenRegression.setDisable(true);
        } else {
            dfuTzenRegression.setDisable(false);
        }
    }

    @FXML
    public void dfuTzenRegression(ActionEvent event) {
        if (dfuTzenRegression.isSelected()) {
            dfuReadUnprotect.setDisable(true);
        } else {
            dfuReadUnprotect.setDisable(false);
        }
    }

    /**
     * Set SPI configuration to the programDevice
     */
    public void synchronizeSPIConfig() {
        // Only baud rate, NSS, NSS pulse and delay come from the panel. Every other SPI field,
        // direction included, gets a fixed value.
        programmer.spiparams.baudrate = (int) spiBaudrate.getSelectionModel().getSelectedItem();
        programmer.spiparams.nss = nss.getSelectionModel().getSelectedIndex();
        programmer.spiparams.nssPulse = nsspulse.getSelectionModel().getSelectedIndex();
        programmer.spiparams.delay = delay.getSelectionModel().getSelectedIndex();
        programmer.spiparams.direction = 0;

        programmer.spiparams.mode = 1;
        programmer.spiparams.dataSize = 1;
        programmer.spiparams.cpol = 0;
        programmer.spiparams.cpha = 0;
        programmer.spiparams.firstBit = 1;
        programmer.spiparams.frameFormat = 0;
        programmer.spiparams.crc = 0;
        programmer.spiparams.crcPol = 0;

    }

    /**
     * Set I2C configuration to the programDevice
     */
    public boolean synchronizeI2cConfig() {
        // Returns false without touching i2cparams when the address does not decode. "3A" without
        // 0x fails, while "0x3A" and decimal "58" both give 58. The popup is queued with runLater
        // because DeviceConnection and CreateTarget call this from a background thread; both stop
        // on false.
        int address = 0;
        try {
            address = Integer.decode(i2cAddress.getText());
        } catch (NumberFormatException e) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address:\nBL support only 7BIT address in hex format (<0x7F)", "Error", null, true);
                }
            });
            return false;
        }
        programmer.i2cparams.add = address;
        // Baud rate and speed-mode index come from the panel. The am, af, df and dnf fields get
        // fixed values.
        programmer.i2cparams.br = (int) i2cBaudrate.getSelectionModel().getSelectedItem();
        programmer.i2cparams.sm = speedMode.getSelectionModel().getSelectedIndex();
        programmer.i2cparams.am = 0;
        programmer.i2cparams.af = 1;
        programmer.i2cparams.df = 0;
        programmer.i2cparams.dnf = 0;
        // Spinner values are within the current factory range; the editor listeners clamp typed
        // text to that range.
        programmer.i2cparams.rt = (int) riseTime.getValue();
        programmer.i2cparams.ft = (int) fallTime.getValue();

        return true;
    }

    /**
     * Set CAN configuration to the programDevice
     */
    public void synchronizeCANConfig() {
        // The baud rate is scaled by 1000, e.g. 125 becomes 125000. The filter bank (0 to 13) fits
        // in a byte.
        programmer.canparams.br = (((int) canBaudrate.getSelectionModel().getSelectedItem()) * 1000);
        programmer.canparams.mode = 0;
        programmer.canparams.ide = 0;
        programmer.canparams.rtr = 0;
        programmer.canparams.fe = 1;
        programmer.canparams.fifo = canFifo.getSelectionModel().getSelectedIndex();
        programmer.canparams.fm = filterMode.getSelectionModel().getSelectedIndex();
        programmer.canparams.fs = filterScale.getSelectionModel().getSelectedIndex();
        programmer.canparams.fbn = (byte) ((int) filterBank.getValue());

    }

    /**
     * initialize some variable of the device (name, cpu,...) and activate the correct tabs
     *
     */
    public boolean setDeviceInfo() {
        // Fills the labels from the cached structure b, fetching it when null. It sets the
        // programmer's MPU and flash-less flags, turns WB, PMIC and SWV features on or off, and
        // sends analytics for the values shown. It runs on the JavaFX thread from
        // DeviceConnection.succeeded.
        if (b == null) {
            b = programmer.GetDeviceStructure();
        }

        /*Check if device is mpu*/
        if ((b.deviceId == 0x500 || b.deviceId == 0x501
                || b.deviceId == 0x505
                || b.deviceId == 0x503)) { //MPU device
            programmer.isMPU = true;
        } else {
            // For non-MPU IDs, isFlashLess is set for 0x486 and cleared for any other ID. A
            // flash-less device reached without the ST-LINK debug link is also flagged as MPU.
            if (b.deviceId == 0x486) {
                programmer.isFlashLess = true; //flash-less device
            } else {
                programmer.isFlashLess = false;
            }
            if (programmer.isFlashLess && !isSTLINKInterface) {
                programmer.isMPU = true; //Do the coherence with mpu tab
            } else {
                programmer.isMPU = false;
            }

        }

        // The TZEN check runs only for device 0x472 over DFU with the DFU TZEN box checked.
        if ((b.deviceId == 0x472) && dfuTzenRegression.isSelected() && isDFUInterface == true) {
            tzenRegFromL0();
        }

        /* Check if Advenced Services addin would be available */
        if (mainController.isAddServicesSelect) {
            // Besides returning the WB check, isWBfamily also enables or disables mass erase for
            // WB IDs.
            programmer.isWB = isWBfamily(programmer);  // init function to check if device is STM32WB 
            if (programmer.isWB) { 
                // WB features need a DFU link, or a non-DFU bootloader link whose port list holds
                // a real port. The check a few lines below turns them on again for any WB device
                // while add-on services are selected.
                if (isDFUInterface == true || ((isSTLINKInterface == false && isDFUInterface == false) && port.getItems().get(0) != "No COM detected")) {
                    mainController.activateWB(true);
                } else {
                    mainController.activateWB(false);
                }
            } else {
                mainController.activateWB(false);
            }
        }
        // PMIC is available only for MPU devices that are not flash-less.
        if (programmer.isMPU && !programmer.isFlashLess) {
            mainController.activatePmic(true);
        } else {
            mainController.activatePmic(false);
        }

        /*SWV is only available through ST-LINK*/
        if (isSTLINKInterface) {
            // SWV follows isSTLINKInterface, so it is off for SPI, I2C and CAN through a probe as
            // well as for J-Link and bootloader links.
            mainController.activateSWV(true);
        } else {
            mainController.activateSWV(false);
        }

        /* Check if Advenced Services addin is selected */
        if (mainController.isAddServicesSelect && programmer.isWB) {
            // Enables WB for any WB device while add-on services are selected, whatever the
            // interface.
            mainController.activateWB(true);
        }

        // Fixed-size byte fields from the native structure are turned into Java strings.
        String name = programmer.byteArrayToString(b.name);
        String type = programmer.byteArrayToString(b.type);
        String cpu = programmer.byteArrayToString(b.cpu);

        boardRpn.setText("--");
        deviceName.setText(name);
        deviceName.setTooltip(new Tooltip(name));
        deviceType.setText(type);
        cpuType.setText(cpu);
        // Shown as upper-case hex with a 0x prefix, e.g. ID 1185 becomes "0x4A1".
        deviceId.setText("0x" + Integer.toHexString(b.deviceId).toUpperCase());
        flashSize.setText(Integer.toString(b.flashSize));

        /* Check if the flash size is default or editable */
        int isDefaultFlashSizeRetuned = programmer.isDefaultFlashSize();
        // flashSize is in KB. 0 shows "--". A whole multiple of 1024 shows MB, e.g. 2048 gives "2
        // MB" and hex 0x200000. Anything else shows KB, e.g. 512 gives "512 KB" and hex 0x80000. A
        // nonzero isDefaultFlashSize result appends " - Default" to both.
        if (b.flashSize == 0) {
            flashSize.setText("--");
            hexFlashSize.setText("Hex format: - ");
        } else if (b.flashSize >= 1024 && (b.flashSize % 1024) == 0) {
            if (isDefaultFlashSizeRetuned == 0) {
                flashSize.setText(Integer.toString(b.flashSize / 1024).concat(" MB"));
                hexFlashSize.setText("Hex format: 0x".concat(Integer.toHexString(b.flashSize * 1024)));
            } else {
                flashSize.setText(Integer.toString(b.flashSize / 1024).concat(" MB").concat(" - Default"));
                hexFlashSize.setText("Hex format: 0x".concat(Integer.toHexString(b.flashSize * 1024)).concat(" - Default"));
            }
        } else if (isDefaultFlashSizeRetuned == 0) {
            flashSize.setText(Integer.toString(b.flashSize).concat(" KB"));
            hexFlashSize.setText("Hex format: 0x".concat(Integer.toHexString(b.flashSize * 1024)));
        } else {
            flashSize.setText(Integer.toString(b.flashSize).concat(" KB").concat(" - Default"));
            hexFlashSize.setText("Hex format: 0x".concat(Integer.toHexString(b.flashSize * 1024)).concat(" - Default"));
        }

        // NUL padding is stripped. On the ST-LINK debug link the text is kept from "Rev", or else
        // from "--", onward, e.g. "xx Rev Z" shows "Rev Z". Other links show "--".
        String revId = new String(b.revisionId);
        revId = revId.replace("\0", "");
        if (isSTLINKInterface && !revId.isEmpty()) {
            int iIdx = revId.indexOf("Rev");
            if (iIdx == -1) {
                iIdx = revId.indexOf("--");
            }
            if (iIdx != -1) {
                revId = revId.substring(iIdx);
            }
            revisionId.setText(revId);
            /* Send analytics for the revision ID */
            if (!revisionId.getText().isEmpty() && (!revisionId.getText().contains("-"))) {
                AnalyticsManager.sendGuiRequest("CubePRG_SI_RevisionID", deviceId.getText() + " " + revisionId.getText(), false);
                
            }
        } else {
            revisionId.setText("--");
            AnalyticsManager.sendGuiRequest("CubePRG_SI_RevisionID", "Bootloader-No-RevisionID", false);
        }
        // board name, when provided by the probe
        String board = new String(b.board);
        board = board.replace("\0", "");
        // Operator precedence groups this as (!isSTLINKInterface && !isJlinkTarget()) ||
        // board.isEmpty(), so a bootloader link or an empty board name shows "--".
        if (!isSTLINKInterface && !isJlinkTarget() || board.isEmpty()) {
            boardRpn.setText("--");
            AnalyticsManager.sendGuiRequest("board", "Bootloader", false);

        } else if (  isStlinkTarget()){
            boardRpn.setText(board);

            if (!boardRpn.getText().isEmpty() && !boardRpn.getText().contains("-")) {
                AnalyticsManager.sendGuiRequest("board", boardRpn.getText(), false);
            } else {
                AnalyticsManager.sendGuiRequest("board", "ST-LINK", false);
            }
        } else if (isJlinkTarget()) {
        	 AnalyticsManager.sendGuiRequest("board", "J-LINK", false);
        }

        if (isSTLINKInterface) {
            // A version of 0 shows "--". Otherwise it is upper-case hex, e.g. 42 becomes "0x2A".
            if (b.bootloaderVersion != 0) {
                String temp = Integer.toHexString(b.bootloaderVersion);
                temp = temp.toUpperCase();
                temp = "0x" + temp;
                bootloaderVersion.setText(temp);

            } else {
                bootloaderVersion.setText("--");
            }

            /* Send analytics for the bootloader version */
            if (!bootloaderVersion.getText().isEmpty() && (!bootloaderVersion.getText().contains("-"))) {
                AnalyticsManager.sendGuiRequest("CubePRG_SI_BootloaderVersion", deviceId.getText() + " " + bootloaderVersion.getText(), false);
            }
        } else {
            bootloaderVersion.setText("--");
            AnalyticsManager.sendGuiRequest("CubePRG_SI_BootloaderVersion", "Bootloader-No-Version", false);
        }

        /* Send analytics for the device ID */
        if (!deviceId.getText().isEmpty() || (!deviceId.getText().contains("-"))) {
            // The name looked up from the ID text is added to the analytics value when one is
            // found.
            String sDeviceName = programmer.getDeviceName(deviceId.getText());
            if (sDeviceName != null && !sDeviceName.isEmpty()) {
                AnalyticsManager.sendGuiRequest("CubePRG_SI_DeviceID", deviceId.getText().toString() + " - " + sDeviceName, false);
            } else {
                AnalyticsManager.sendGuiRequest("CubePRG_SI_DeviceID", deviceId.getText().toString(), false);
            }
            String series = "";
            // MPU devices report the looked-up device name as the series; others ask the
            // programmer for its series string.
            if (programmer.isMPU) {
                series = sDeviceName;
            } else {
                series = programmer.getInstance().getSeries();
            }

            if (series != null && !series.isEmpty()) {
                series = series.replace("\0", "");
                AnalyticsManager.sendGuiRequest("series", series, false);
            }
        }

        /* Send analytics for the flash memory size */
        if (!flashSize.getText().isEmpty() && (!flashSize.getText().contains("-"))) {
            // Flash size analytics are sent only when the label holds no "-", so "--" is not
            // reported.
            String sFlashSize = flashSize.getText();
            if (sFlashSize.contains("- Default")) {
                sFlashSize = sFlashSize.replace(" - Default", "");
            }
            AnalyticsManager.sendGuiRequest("CubePRG_GI_FlashMemorySize", sFlashSize, false);
        }

        return true;
    }

    /**
     * TZEN regression from series L0
     */
    public void tzenRegFromL0() {
        /// Step 1 : Get FLASH_OPTR
        int getRDP = 0;
        // Reads one 32-bit word from the address the code labels FLASH_OPTR. The low byte is
        // compared with 0xAA and bit 31 is used as the TZEN flag.
        int flashOPTR = 0x40022040;
        PointerByReference dataFlashOPTR = new PointerByReference();
        programmer.ReadMemory(flashOPTR, dataFlashOPTR, 4);  // dataFlashOPTR content read from 0x40022040
        getRDP = dataFlashOPTR.getValue().getInt(0) & 0xFF;
        int data = (dataFlashOPTR.getValue().getInt(0));
        // Masking with 0x80000000 leaves only bit 31. When it is set, toBinaryString gives "1"
        // followed by 31 zeros; when it is clear the value is 0 and the string is "0". charAt(0)
        // is therefore the bit.
        String DataBin = Integer.toBinaryString(data & 0x80000000);
        char TZEN = DataBin.charAt(0);
        int sendOptionBytesCmdFlag = 0;
        // The dialog appears only when both conditions hold; otherwise the method returns without
        // writing anything.
        if (getRDP == 0xAA && TZEN == '1') {
            // Show alert
            Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("RDP is under Level0; Do you want to disable"
                    + " TZEN ?\nNote: Tool will affect a mass-erase!"), new ButtonType[0]);
            alert1.setHeaderText(null);
            alert1.initOwner(dfuTzenRegression.getScene().getWindow());
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply TZEN regression"));
            // showAndWait blocks until the user answers, so this path must run on the JavaFX
            // thread, as setDeviceInfo does from succeeded.
            Optional<ButtonType> result1 = alert1.showAndWait();

            if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
                // Handle unchecking behavior
                return;
            }
            if (result1.isPresent() && result1.get() == ButtonType.OK) {
                // Handle checking behavior
                sendOptionBytesCmdFlag = programmer.WriteOptionBytes("-ob rdp=0xbb"); // ChangeRDP to 1
                // A zero result from WriteOptionBytes counts as success. The link is rebuilt with
                // disconnect and then connect, which starts a new background attempt, and the
                // success popup shows while that attempt runs.
                if (sendOptionBytesCmdFlag == 0) {
                    // Disconnect and reconnect the device 
                    disconnect();
                    connect();
                    Utility.messagePopup(Alert.AlertType.INFORMATION, "Disabling TrustZone successfully Done", "", null, true);
                }//end if sendoptioncommdflag
                else {
                    Utility.messagePopup(Alert.AlertType.ERROR, "Fail to set RDP to 1", "Error", null, true);
                }
            }
        }
    }

    /**
     * Puts "_" in every label and clears b, so the next setDeviceInfo, isWBfamily or getDeviceID
     * call fetches a fresh structure.
     */
    public void resetDeviceInfo() {
        boardRpn.setText("_");
        deviceName.setText("_");
        deviceType.setText("_");
        deviceId.setText("_");
        revisionId.setText("_");
        cpuType.setText("_");
        flashSize.setText("_");
        hexFlashSize.setText("Hex format: -");
        bootloaderVersion.setText("_");
        b = null;
    }

    /**
     * activate or deactivate all the labels linked to the device info (cpu, type, name...)
     *
     */
    public void updateDeviceInfoLabelsStatus(boolean bState) {
        // true disables all device-information rows and targetInfo; false enables them.
        cpuHbox.setDisable(bState);
        flashSizeHbox.setDisable(bState);
        bootloaderVersionHbox.setDisable(bState);
        revIdHbox.setDisable(bState);
        devIdHbox.setDisable(bState);
        typeHbox.setDisable(bState);
        devNameHbox.setDisable(bState);
        boardHbox.setDisable(bState);
        targetInfo.setDisable(bState);

    }

    /**
     * Disable the connection when connection failed or when it is connected
     */
    public void disableConnection(boolean isDisabled) {
        // Locks or unlocks the Connect button, the interface selector and the four refresh
        // buttons. connect passes true so no second attempt starts while one runs.
        connection.setDisable(isDisabled);
        targetInterface.setDisable(isDisabled);
        stlinkRefresh.setDisable(isDisabled);
        jlinkRefresh.setDisable(isDisabled);
        uartRefresh.setDisable(isDisabled);
        usbRefresh.setDisable(isDisabled);
    }

    public void disableAllConfigComponents(boolean isDisabled) {
        // Passing false enables every listed control, including those that initialize starts
        // disabled: dataBits, stopBits, flowControl, spiDirection and DelayRtsDtr.
        disableConnection(isDisabled);

        //stlink configuration
        stlinkPort.setDisable(isDisabled);
        serialNumber.setDisable(isDisabled);
        frequency.setDisable(isDisabled);
        mode.setDisable(isDisabled);
        accessPort.setDisable(isDisabled);
        shared.setDisable(isDisabled);
        resetMode.setDisable(isDisabled);
        speed.setDisable(isDisabled);
        DebugInSleep.setDisable(isDisabled);
        firmwareVersion.setDisable(isDisabled);
        targetVoltage.setDisable(isDisabled);

        //SPI configuration
        spiBaudrate.setDisable(isDisabled);
        nss.setDisable(isDisabled);
        nsspulse.setDisable(isDisabled);
        delay.setDisable(isDisabled);
        spiDirection.setDisable(isDisabled);

        //I2C configuration
        i2cAddress.setDisable(isDisabled);
        i2cBaudrate.setDisable(isDisabled);
        speedMode.setDisable(isDisabled);
        riseTime.setDisable(isDisabled);
        fallTime.setDisable(isDisabled);

        //CAN configuration
        canBaudrate.setDisable(isDisabled);
        canFifo.setDisable(isDisabled);
        filterMode.setDisable(isDisabled);
        filterScale.setDisable(isDisabled);
        filterBank.setDisable(isDisabled);

        //Jlink component
        jlinkPort.setDisable(isDisabled);
        serialNumberJlink.setDisable(isDisabled); 
        jlinkFreq.setDisable(isDisabled);
        jlinkMode.setDisable(isDisabled);
        jlinkAccessPort.setDisable(isDisabled);
        jlinkResetMode.setDisable(isDisabled);
        jlinkSpeed.setDisable(isDisabled);

        //uart Component
        port.setDisable(isDisabled);
        baudrate.setDisable(isDisabled);
        parity.setDisable(isDisabled);
        dataBits.setDisable(isDisabled);
        stopBits.setDisable(isDisabled);
        flowControl.setDisable(isDisabled);
        RTS.setDisable(isDisabled);
        DTR.setDisable(isDisabled);
        DelayRtsDtr.setDisable(isDisabled);

        //usb DFU configuration
        usbPort.setDisable(isDisabled);

        /*Firmware upgrade button*/
        upgrade.setDisable(isDisabled);

        connection.setDisable(isDisabled);
        targetInterface.setDisable(isDisabled);
        stlinkRefresh.setDisable(isDisabled);
        jlinkRefresh.setDisable(isDisabled);
        uartRefresh.setDisable(isDisabled);
        usbRefresh.setDisable(isDisabled);
    }

    /**
     * set the programming Controller
     */
    public void setProgrammingController(ProgrammingWindowController progController) {
        programmingController = progController;
    }

    public void setExternalController(ExternalWindowController extController) {
        externalController = extController;
    }

    /**
     * set the selected external loader label
     */
    public void setLoaderName(String name, String sTooltip) {
        // Writes the same text and tooltip to the ST-LINK and J-Link loader labels.
        selectedLoader.setText(name);
        selectedLoader.setTooltip(new Tooltip(sTooltip));
        jlinkSelectedLoader.setText(name);
        jlinkSelectedLoader.setTooltip(new Tooltip(sTooltip));
    }

    /**
     * start check thread for connection with st-link
     *
     */
    public void startConnectionMonitor() {
        // checkThread is static, so a new monitor starts only when none exists or the previous one
        // has ended.
        mainController.refreshGlitchesMonitor();
        if (checkThread == null || !checkThread.isAlive()) {
            checkThread = new Thread(new ConnectionMonitor(), "Connection monitor");
            checkThread.setDaemon(true);
            checkThread.start();
        }
    }

    /**
     * stop check thread for connection with st-link
     *
     */
    public void stopConnectionMonitor() {
        // The monitor stops at its next interrupt check or during its sleep; this call does not
        // wait for it to end.
        mainController.refreshGlitchesMonitor();
        if (checkThread != null) {
            checkThread.interrupt();
        }
    }

    /**
     * set the MCU core controller
     */
    public void setInstance(MCUCoreWindowController MCUCoreController) {
        this.MCUCoreWindow = MCUCoreController;

    }

    /**
     * get the MCU core controller
     */
    public MCUCoreWindowController getMCUInstance() {
        return this.MCUCoreWindow;
    }

    public void setFaultAnalyzerInstance(FaultAnalyzerWindowController faultAnalyzerInstance) {
        this.faultAnalyzerWindow = faultAnalyzerInstance;
    }

    /**
     * set the writting byte Controller
     */
    public void setInstanceWB(WBWindowController WBController) {
        this.WBWindow = WBController;
    }

    public void setInstanceSWV(SWVWindowController SWVController) {
        this.SWVWindow = SWVController;
    }

    /**
     * set the OTP Controller
     */
    public void setInstanceOTP(OtpWindowController otpController) {
        this.OTPWindow = otpController;
    }

    public void setInstanceSigFox(SigFoxWindowController sigfoxController) {
        this.SigFoxWindow = sigfoxController;
    }

    /**
     * disconnect and refresh all interfaces on the FX application thread
     */
    public void disconnectAndRefreshAllInterfaces() {
        // ConnectionMonitor calls this from its background thread, so the work is posted to the
        // JavaFX thread. refreshAllInterfaces runs after disconnect, so the lists reflect the
        // dropped device.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                disconnect();
                refreshAllInterfaces();
            }
        });
    }

    /**
     * Reads the native alt-setting structure for programmer.usbIndex, which synchronizeDfuConfig
     * must have set. partitionInfoG is cleared and refilled with one PartitionInfo per partition,
     * its strings read from native pointers.
     */
    void fillAltSettingInfo() {

        /*Get the part info from dfu*/
        PointerByReference alt = new PointerByReference();

        programmer.GetAltSetting(alt, programmer.usbIndex);
        Pointer ptr = alt.getValue();
        IProgrammer.altSettingStructure altSettingStructure1 = new IProgrammer.altSettingStructure(ptr);
        altSettingStructure1.read();

        // The native array is viewed with exactly partitionsNumber elements, matching the loop
        // bound below.
        IProgrammer.partitionInfo[] partInfo = (IProgrammer.partitionInfo[]) altSettingStructure1.partInfo.toArray(altSettingStructure1.partitionsNumber);
        partitionInfoG.clear();

        /*Update the partitionInfoG structure*/
        for (int i = 0; i < altSettingStructure1.partitionsNumber; i++) {

            PartitionInfo pData = new PartitionInfo();
            pData.partId = partInfo[i].partId;
            pData.partSize = partInfo[i].partSize;
            pData.partitionName = partInfo[i].partitionName.getString(0);
            pData.partSizeUnit = partInfo[i].partSizeUnit.getString(0);
            pData.accessRights = partInfo[i].accessRights.getString(0);
            partitionInfoG.add(pData);

        }
    }
    /**
     * These helpers test only the selector index (0 ST-LINK, 1 J-Link, 2 UART, 3 USB).
     * isStlinkTarget stays true when a probe is used over SPI, I2C or CAN, unlike
     * isSTLINKInterface.
     */
    public boolean isStlinkTarget() {
        if (targetInterface.getSelectionModel().getSelectedIndex() == 0) {
            return true;
        }
        return false;
    }
    public boolean isJlinkTarget() {
    	if (targetInterface.getSelectionModel().getSelectedIndex() == 1) {
    		return true;
    	}
    	return false;
    }
    public boolean isUSBTarget() {
        if (targetInterface.getSelectionModel().getSelectedIndex() == 3) {
            return true;
        }
        return false;
    }
    public boolean isUARTTarget() {
        if (targetInterface.getSelectionModel().getSelectedIndex() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the port selection is outside 0 to 4, which includes -1 when nothing
     * is selected.
     */
    public boolean isStlinkPort() {
        if (stlinkPort.getSelectionModel().getSelectedIndex() != 0
                && stlinkPort.getSelectionModel().getSelectedIndex() != 1
                && stlinkPort.getSelectionModel().getSelectedIndex() != 2
                && stlinkPort.getSelectionModel().getSelectedIndex() != 3
                && stlinkPort.getSelectionModel().getSelectedIndex() != 4) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when lastInterface is 4 or no device structure can be fetched. For IDs 0x494,
     * 0x495 and 0x496 it also sets mass erase: disabled on links other than the ST-LINK debug
     * link, enabled on that link.
     */
    public boolean isWBfamily(Programmer p) {
        if (this.lastInterface == 4) {
            return false;
        }
        if (b == null) {
            b = p.GetDeviceStructure();
            if (b == null) {
                return false;
            }
        }
        // Sets mass erase as a side effect before the ID test below gives the result.
        if (b.deviceId == 0x495 || b.deviceId == 0x496 || b.deviceId == 0x494) {
            if (this.isSTLINKInterface == false) {
                mainController.massErase.setDisable(true);
            } else {
                mainController.massErase.setDisable(false);

            }
        }
        if (b.deviceId == 0x495 || b.deviceId == 0x496 || b.deviceId == 0x494) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * True only for device ID 0x497. The structure is fetched and cached in b when it is missing.
     */
    public boolean isBeeDevice(Programmer prog) {
        if (this.lastInterface == 4) {
            return false;
        }
        if (b == null) {
            b = prog.GetDeviceStructure();
            if (b == null) {
                return false;
            }
        }
        if (b.deviceId == 0x497) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds the loader label from the two static lists. With none it shows "-". With one it shows
     * that loader's name. With more than one it shows the count of distinct names and lists them
     * in the tooltip.
     */
    public void setExternalLoaderName() {
        String sLoaderName;
        String sToolTip = null;
        if (selectedExtLoaders.isEmpty() && importedExtLoaders.isEmpty()) {
            sLoaderName = "-";
        } else {
            // Example: selected [A, B] and imported [B, C] give a sum of 4, a merged list A, B, C
            // and the label "3".
            if ((selectedExtLoaders.size() + importedExtLoaders.size()) > 1) {
                // build the tooltip
                int iIdx;
                List<String> tExtLoaders = new ArrayList<>();
                for (iIdx = 0; iIdx < selectedExtLoaders.size(); iIdx++) {
                    tExtLoaders.add(selectedExtLoaders.get(iIdx));
                }
                for (iIdx = 0; iIdx < importedExtLoaders.size(); iIdx++) {

                    if (!selectedExtLoaders.contains(importedExtLoaders.get(iIdx))) {
                        tExtLoaders.add(importedExtLoaders.get(iIdx));
                    }
                }

                // toString gives "[A, B, C]". Removing the brackets and turning commas into line
                // breaks leaves one name per line, each after the first still led by a space.
                sToolTip = tExtLoaders.toString();

                sToolTip = sToolTip.replace("[", "");  //remove the left bracket
                sToolTip = sToolTip.replace("]", "");  //remove the right bracket
                sToolTip = sToolTip.replace(",", "\n");  //replace each comma by a return to the line
                sLoaderName = Integer.toString(tExtLoaders.size());
            } else {
                if (importedExtLoaders.isEmpty()) {
                    sLoaderName = selectedExtLoaders.get(0);
                } else {
                    if (selectedExtLoaders.isEmpty()) {
                        sLoaderName = importedExtLoaders.get(0);
                    } else {
                        sLoaderName = "-";
                    }
                }
                sToolTip = sLoaderName;
            }
        }
        String finalSToolTip = sToolTip;
        // The label update is posted with runLater and happens after the current event completes.
        Platform.runLater(() -> setLoaderName(sLoaderName, finalSToolTip));

    }

    /**
     * Set an external loader
     */
    public boolean setExternalLoader(String loader, boolean isImported) {
        // Registers a loader path with the programmer (flag 1 when imported) and reads back its
        // native description. A null loader or a null result pointer returns false; on success the
        // loader label is refreshed.
        if (loader == null) {
            return false;
        }
        IProgrammer.externalLoader external_loader_info;
        PointerByReference pref3 = new PointerByReference();

        // The programmer writes the description pointer into pref3; a null value there means the
        // loader was not accepted.
        programmer.setExternalLoaderPath(loader, pref3, (isImported ? 1 : 0));
        Pointer ptr3 = pref3.getValue();

        if (ptr3 == null) {
            return false;
        }

        external_loader_info = new IProgrammer.externalLoader(ptr3);
        external_loader_info.read();
        // An entry is added only if the shared list does not already contain an equal one.
        if (!external_loader_info_List.contains(external_loader_info)) {
            external_loader_info_List.add(external_loader_info);
        }
        setExternalLoaderName();
        return true;
    }

    /**
     * Get the connection settings
     */
    public HashMap<String, String> getConnectionSettings() {
        // Create a HashMap to store the connection settings
        HashMap<String, String> connectionSettings = new HashMap<>();

        // Populate the HashMap based on the active interface and get the connection settings for each ports
        connectionSettings.put("TargetInterface", this.targetInterface.getSelectionModel().getSelectedItem());

        // All values are strings, e.g. AccessPort "0" and LowPowerMode "true". The ST-LINK keys
        // are Port, AccessPort, Mode, LowPowerMode, ResetMode, Speed and Shared, plus Frequency
        // when one is selected.
        if (this.isStlinkTarget()) {
            connectionSettings.put("Port", this.stlinkPort.getSelectionModel().getSelectedItem());
            connectionSettings.put("AccessPort", Integer.toString(this.accessPort.getSelectionModel().getSelectedItem()));
            connectionSettings.put("Mode", this.mode.getSelectionModel().getSelectedItem());
            connectionSettings.put("LowPowerMode",this.DebugInSleep.isSelected() ? "true" : "false");
            connectionSettings.put("ResetMode", this.resetMode.getSelectionModel().getSelectedItem());
            connectionSettings.put("Speed", this.speed.getSelectionModel().getSelectedItem());
            connectionSettings.put("Shared", this.shared.getSelectionModel().getSelectedItem());
            // Frequency is left out when nothing is selected, as for SPI, I2C and CAN ports.
            if(this.frequency.getSelectionModel().getSelectedItem() != null) {
            	connectionSettings.put("Frequency", Integer.toString(this.frequency.getSelectionModel().getSelectedItem()));
            }
            
            /* Handle the under-reset mode for ST-Link */
            switch (connectionSettings.get("ResetMode")) {
                case "Hardware reset":
                    mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "UR connection mode is defined with the HWrst reset mode");
                    break;
                case "Software reset":
                    mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "UR connection mode is defined with the SWrst reset mode");
                    break;
                case "Core reset":
                    mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "UR connection mode is defined with the Core reset mode");
                    break;
            }
        } else if (this.isJlinkTarget()) {
            connectionSettings.put("Port", this.jlinkPort.getSelectionModel().getSelectedItem());
            connectionSettings.put("AccessPort", Integer.toString(this.jlinkAccessPort.getSelectionModel().getSelectedItem()));
            connectionSettings.put("Mode", this.jlinkMode.getSelectionModel().getSelectedItem());
            connectionSettings.put("ResetMode", this.jlinkResetMode.getSelectionModel().getSelectedItem());
            connectionSettings.put("Speed", this.jlinkSpeed.getSelectionModel().getSelectedItem());
            // The J-Link Frequency key comes from the same frequency combo the ST-LINK panel uses.
            if(this.frequency.getSelectionModel().getSelectedItem() != null) {
            	connectionSettings.put("Frequency", Integer.toString(this.frequency.getSelectionModel().getSelectedItem()));
            }
            /* Handle the under-reset mode for Jlink */
            switch (connectionSettings.get("ResetMode")) {
                case "Hardware reset":
                    mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "UR connection mode is defined with the HWrst reset mode");
                    break;
                case "Software reset":
                    mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "UR connection mode is defined with the SWrst reset mode");
                    break;
                case "Core reset":
                    mainController.addLogMessage(IProgrammer.MSGTYPE.Normal, true, "UR connection mode is defined with the Core reset mode");
                    break;
            }
        } else if (this.isUSBTarget()) {
            // USB saves the raw PID and VID texts, such as "0xDF11", rather than decoded numbers.
            connectionSettings.put("Port", this.usbPort.getSelectionModel().getSelectedItem());
            connectionSettings.put("PID", this.usbPID.getText());
            connectionSettings.put("VID", this.usbVID.getText());
            connectionSettings.put("ReadUnprotect", this.dfuReadUnprotect.isSelected() ? "true" : "false");
            connectionSettings.put("TZENRegression", this.dfuTzenRegression.isSelected() ? "true" : "false");

        } else if (this.isUARTTarget()) {
            connectionSettings.put("Port", this.port.getSelectionModel().getSelectedItem());
            connectionSettings.put("Baudrate", String.valueOf(this.baudrate.getSelectionModel().getSelectedItem()));
            connectionSettings.put("Parity", String.valueOf(this.parity.getSelectionModel().getSelectedItem()));
            // Disabled UART fields are left out, and setConnectionSettings skips them the same way
            // when they are disabled.
            if (!this.dataBits.isDisable()) {
                connectionSettings.put("DataBits", String.valueOf(this.dataBits.getSelectionModel().getSelectedItem()));
            }
            if (!this.stopBits.isDisable()) {
                connectionSettings.put("StopBits", String.valueOf(this.stopBits.getSelectionModel().getSelectedItem()));
            }
            if (!this.flowControl.isDisable()) {
                connectionSettings.put("FlowControl", String.valueOf(this.flowControl.getSelectionModel().getSelectedItem()));
            }
            connectionSettings.put("RTS", String.valueOf(this.RTS.getSelectionModel().getSelectedItem()));
            connectionSettings.put("DTR", String.valueOf(this.DTR.getSelectionModel().getSelectedItem()));
            // The delay is saved as the raw field text, which is empty when no pulse is chosen.
            connectionSettings.put("DelayRtsDtr", this.DelayRtsDtr.getText());
            connectionSettings.put("ReadUnprotect", this.readUnprotect.isSelected() ? "true" : "false");
            connectionSettings.put("TZENRegression", this.tzenRegression.isSelected() ? "true" : "false");
        }

        return connectionSettings;
    }
    /** get target device ID */
    public String getDeviceID() {
    	// Uses the low 16 bits in lower-case hex, e.g. 0x4A1 gives "0x4a1". Returns "" when there
    	// is no cached structure and no connection.
    	if(b == null && isConnected) {
    		b = programmer.GetDeviceStructure();
    	}
    	if (b==null) {
    		return "";
    	}else {
    		return "0x"+Integer.toHexString(b.deviceId & 0xffff);
    	}
    }
    public String getDeviceName() {
    	return deviceName.getText();
    }

    /**
    * Set the connection settings for different target interfaces (STLINK, JLINK, UART, USB).
    * The method takes a list of maps containing the connection settings.
 */
    public void setConnectionSettings(List<Map<String, Object>> connectionSettings) {
        // Set the interface based on the first value of connectionSettings

        Platform.runLater(() -> {
            // Only the first map is used. The body runs on the JavaFX thread; the interface is
            // selected first and each control update is queued behind it with further runLater
            // calls. The runtime types must match: AccessPort an Integer, LowPowerMode a Boolean,
            // Frequency an Integer.
            switch (connectionSettings.get(0).get("TargetInterface").toString()) {
                case "ST-LINK":
                    targetInterface.getSelectionModel().select(0);
                    break;
                case "J-Link / Flasher ":
                    targetInterface.getSelectionModel().select(1);
                    break;
                case "UART":
                    targetInterface.getSelectionModel().select(2);
                    break;
                case "USB":
                    targetInterface.getSelectionModel().select(3);
                    break;
            }

            // Set the port values based on the active interface
            if (isStlinkTarget()) {
                // This local port shadows the UART combo field of the same name inside the branch.
                String port = (String) connectionSettings.get(0).get("Port");
                Platform.runLater(() -> stlinkPort.setValue(port));
                String modeImp = (String) connectionSettings.get(0).get("Mode");
                Platform.runLater(() -> mode.setValue(modeImp));
                // AccessPort must be an Integer here; the value is auto-unboxed by the cast.
                int accPort = (int) connectionSettings.get(0).get("AccessPort");
                Platform.runLater(() -> accessPort.setValue(accPort));
                String resetModeValue = (String) connectionSettings.get(0).get("ResetMode");
                Platform.runLater(() -> resetMode.setValue(resetModeValue));
                String speedValue = (String) connectionSettings.get(0).get("Speed");
                Platform.runLater(() -> speed.setValue(speedValue));
                String sharedValue = (String) connectionSettings.get(0).get("Shared");
                Platform.runLater(() -> shared.setValue(sharedValue));
                // LowPowerMode must be a Boolean; getConnectionSettings itself writes the string
                // "true" or "false".
                boolean lowPowerMode = (boolean) connectionSettings.get(0).get("LowPowerMode");
                Platform.runLater(() -> DebugInSleep.setSelected(lowPowerMode));
                if (connectionSettings.get(0).get("Frequency") != null) {
                    Integer freq = (Integer) connectionSettings.get(0).get("Frequency");
                    Platform.runLater(() -> frequency.setValue(freq));
                }


            } else if (isJlinkTarget()) {
            	
                String port = (String) connectionSettings.get(0).get("Port");
                Platform.runLater(() -> jlinkPort.setValue(port));
                int accPort = (int) connectionSettings.get(0).get("AccessPort");
                Platform.runLater(() -> jlinkAccessPort.setValue(accPort));
                String mode = (String) connectionSettings.get(0).get("Mode");
                Platform.runLater(() -> jlinkMode.setValue(mode));
                String resetModeValue = (String) connectionSettings.get(0).get("ResetMode");
                Platform.runLater(() -> jlinkResetMode.setValue(resetModeValue));
                String speedValue = (String) connectionSettings.get(0).get("Speed");
                Platform.runLater(() -> jlinkSpeed.setValue(speedValue));
            } else if (isUSBTarget()) {
                String port = (String) connectionSettings.get(0).get("Port");
                Platform.runLater(() -> usbPort.setValue(port));
                String pid = (String) connectionSettings.get(0).get("PID");
                Platform.runLater(() -> usbPID.setText(pid));
                String vid = (String) connectionSettings.get(0).get("VID");
                Platform.runLater(() -> usbVID.setText(vid));
                Object readUnprotectObject = connectionSettings.get(0).get("ReadUnprotect");
                /* Implemented to handle JSON MAP to JAVA */
                boolean readUnprotectState;
                // Accepts a Boolean or a string compared case-insensitively with "true". "TRUE"
                // gives true, while "yes", null or a missing key give false.
                if (readUnprotectObject instanceof Boolean) {
                    readUnprotectState = (boolean) readUnprotectObject;
                } else if (readUnprotectObject instanceof String) {
                    String readUnprotectString = (String) readUnprotectObject;
                    if (readUnprotectString.equalsIgnoreCase("true")) {
                        readUnprotectState = true;
                    } else {
                        readUnprotectState = false;
                    }
                } else {
                    readUnprotectState = false;
                }
                Platform.runLater(() -> dfuReadUnprotect.setSelected(readUnprotectState));
                Object tzenRegressionStateObject = connectionSettings.get(0).get("TZENRegression");
                boolean tzenRegressionState;
                if (tzenRegressionStateObject instanceof Boolean) {
                    tzenRegressionState = (boolean) tzenRegressionStateObject;
                } else if (tzenRegressionStateObject instanceof String) {
                    String tzenRegressionStateString = (String) tzenRegressionStateObject;
                    if (tzenRegressionStateString.equalsIgnoreCase("true")) {
                        tzenRegressionState = true;
                    } else {
                        tzenRegressionState = false;
                    }
                } else {
                    tzenRegressionState = false;
                }
                Platform.runLater(() -> dfuTzenRegression.setSelected(tzenRegressionState));
            } else if (isUARTTarget()) {
                String portValue = (String) connectionSettings.get(0).get("Port");
                // UART port and baud rate are set directly, while the other UART fields go through
                // runLater.
                port.setValue(portValue);
                Object baudrateObject = connectionSettings.get(0).get("Baudrate");
                /* Implemented to handle JSON MAP to JAVA */
                Integer baudrateValue = null;
                // Accepts an Integer or a numeric string such as "115200". Any other type leaves
                // null, which clears the selection.
                if (baudrateObject instanceof Integer) {
                    baudrateValue = (Integer) baudrateObject;
                } else if (baudrateObject instanceof String) {
                    baudrateValue = Integer.parseInt((String) baudrateObject);
                }
                baudrate.setValue(baudrateValue);
                String parityValue = (String) connectionSettings.get(0).get("Parity");
                Platform.runLater(() -> parity.setValue(parityValue));
                // Disabled fields keep their current value; their keys are not read at all.
                if (!dataBits.isDisable()) {
                    String dataBitsValue = (String) connectionSettings.get(0).get("DataBits");
                    Platform.runLater(() -> dataBits.setValue(Byte.valueOf(dataBitsValue)));
                }
                if (!stopBits.isDisable()) {
                    String stopBitsValue = (String) connectionSettings.get(0).get("StopBits");
                    Platform.runLater(() -> stopBits.setValue(Float.valueOf(stopBitsValue)));
                }
                if (!flowControl.isDisable()) {
                    String flowControlValue = (String) connectionSettings.get(0).get("FlowControl");
                    Platform.runLater(() -> flowControl.setValue(flowControlValue));
                }
                String rts = (String) connectionSettings.get(0).get("RTS");
                Platform.runLater(() -> RTS.setValue(rts));
                String dtr = (String) connectionSettings.get(0).get("DTR");
                Platform.runLater(() -> DTR.setValue(dtr));
                Object readUnprotectObject = connectionSettings.get(0).get("ReadUnprotect");
                boolean readUnprotectState;
                if (readUnprotectObject instanceof Boolean) {
                    readUnprotectState = (boolean) readUnprotectObject;
                } else if (readUnprotectObject instanceof String) {
                    String readUnprotectString = (String) readUnprotectObject;
                    if (readUnprotectString.equalsIgnoreCase("true")) {
                        readUnprotectState = true;
                    } else {
                        readUnprotectState = false;
                    }
                } else {
                    readUnprotectState = false;
                }
                Platform.runLater(() -> readUnprotect.setSelected(readUnprotectState));
                Object tzenRegressionStateObject = connectionSettings.get(0).get("TZENRegression");
                boolean tzenRegressionState;
                if (tzenRegressionStateObject instanceof Boolean) {
                    tzenRegressionState = (boolean) tzenRegressionStateObject;
                } else if (tzenRegressionStateObject instanceof String) {
                    String tzenRegressionStateString = (String) tzenRegressionStateObject;
                    if (tzenRegressionStateString.equalsIgnoreCase("true")) {
                        tzenRegressionState = true;
                    } else {
                        tzenRegressionState = false;
                    }
                } else {
                    tzenRegressionState = false;
                }
                Platform.runLater(() -> tzenRegression.setSelected(tzenRegressionState));

            }
        });

    }

    /**
     * Set an external loader
     */
    public boolean setExtLoaderOBL(String loader) {
        // Check if the loader is null
        System.out.println("set loader :" + loader);
        // A null loader returns false before any native call.
        if (loader == null) {
            return false;
        }
        // Create a PointerByReference to hold the loader path
        IProgrammer.externalLoader external_loader_info;
        // The native call is made only on a connected bootloader link. Otherwise pref3 keeps its
        // initial null pointer and false is returned. Unlike setExternalLoader, the loader label
        // is not updated.
        PointerByReference pref3 = new PointerByReference();
        // If the current interface is neither STLINK nor JLINK and a connection is established
        if ((!isSTLINKInterface) && (!isJLINKInterface) && isConnected) {
            // Set the external loader path for OBL
            programmer.setExternalLoaderOBL(loader, pref3);
        }

        // Get the loader path from the PointerByReference
        Pointer ptr3 = pref3.getValue();
        // If the loader path is null, return false
        if (ptr3 == null) {
            return false;
        }
        // Create an externalLoader object from the loader path and add it to the list if it doesn't already exist
        external_loader_info = new IProgrammer.externalLoader(ptr3);
        external_loader_info.read();
        if (!external_loader_info_List.contains(external_loader_info)) {
            external_loader_info_List.add(external_loader_info);
        }

        return true;
    }

    /**
     * thread to connect with the device After connection it fill the targets info
     * section
     *
     */
    public class DeviceConnection extends Task<Integer> {

        /**
         * Returned when the UART port list holds only the placeholder. succeeded shows the "No COM
         * detected" popup for it.
         */
        private static final int NO_COM_PORT = -20;
        /**
         * Used by succeeded and failed to unlock reading after the attempt ends.
         */
        private EditionWindow editWindow = EditionWindow.getInstance();

        /**
         * Runs on the daemon thread that connect starts. Each branch sets the interface flags,
         * syncs the settings and calls the programmer; succeeded and setDeviceInfo later read the
         * flags. The status is 0 when connected, NO_COM_PORT without a port, -1 for a bad I2C
         * address and 2 for OTA; other values come from the programmer and are handled in
         * succeeded.
         */
        @Override
        protected Integer call() throws Exception {
            int connectionStatus = 0;
            //dbg connection

            switch (targetInterface.getSelectionModel().getSelectedIndex()) {
                // The ST-LINK selector branches again on the port index; the SPI, I2C and CAN
                // cases clear isSTLINKInterface.
                case 0 -> {
                    /* ST-LINK case*/
                    switch (stlinkPort.getSelectionModel().getSelectedIndex()) {
                        case 2 -> { /*SPI*/
                            isSTLINKInterface = false;
                            isJLINKInterface = false;
                            isDFUInterface = false;
                            synchronizeSPIConfig();
                            connectionStatus = programmer.ConnectSPIBootloader();
                        }
                        case 3 -> { /*I2C*/
                            isSTLINKInterface = false;
                            isJLINKInterface = false;
                            isDFUInterface = false;
                            // A bad address stops the attempt with -1, before any connect call.
                            if (!synchronizeI2cConfig()) {
                                return -1;
                            }
                            connectionStatus = programmer.ConnectI2CBootloader();
                        }
                        case 4 -> /*CAN*/ {
                            isSTLINKInterface = false;
                            isJLINKInterface = false;
                            isDFUInterface = false;
                            synchronizeCANConfig();
                            connectionStatus = programmer.ConnectCANBootloader();
                        }
                        default -> { /*JTAG or SWD*/
                            isSTLINKInterface = true;
                            isJLINKInterface = false;
                            isDFUInterface = false;
                            synchronizeStlinkConfig();
                            connectionStatus = programmer.ConnectStLink();
                        }

                    }
                }

                // J-Link sets only its own flag true; the settings are synced first because they
                // come only from the J-Link panel.
                case 1 -> { /* j-link connection*/
                    synchronizeJLinkConfig();
                	isJLINKInterface = true;
                    isSTLINKInterface = false;
                    isDFUInterface = false;
                    connectionStatus = programmer.ConnectJLink();
                	
                }
                case 2 -> {
                    /* UART Connection*/
                    isSTLINKInterface = false;
                    isJLINKInterface = false;
                    isDFUInterface = false;
                    // The first item is the placeholder string that refreshUart adds when no port
                    // exists.
                    if (port.getItems().get(0) == "No COM detected") {
                        return NO_COM_PORT;
                    }
                    synchronizeUartConfig();
                    connectionStatus = programmer.ConnectUsartBootloader();
                    // Status -16 with read-unprotect off closes the link on the JavaFX thread and
                    // shows a warning. The status stays -16, so succeeded treats it as a failure.
                    if ((connectionStatus == -16) && (programmer.usartparams.rdu == 0)) {
                        disconnectOnFx();
                        // A separate daemon task only queues the popup, so this worker does not
                        // wait for the user.
                        Task<Void> rduBox = new Task<>() {
                            @Override
                            protected Void call() throws Exception {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utility.messagePopup(Alert.AlertType.WARNING, "Device is under Read Out Protection"
                                                + " or Target is held under reset !\n"
                                                + "If you want to disable RDP please reconnect with Read Unprotect enabled", "Warning", null, true);
                                    }
                                });
                                return null;
                            }

                        };
                        Thread rduBoxThread = new Thread(rduBox, "RDU Box");
                        rduBoxThread.setDaemon(true);
                        rduBoxThread.start();
                    }
                    /*Check error case*/
                    if ((connectionStatus != 0) && (programmer.usartparams.rdu == 1)) {
                        // With read-unprotect on, any failed first attempt is retried once after
                        // closing the link. The second status is the one returned.
                        disconnectOnFx();
                        connectionStatus = programmer.ConnectUsartBootloader();
                    }
                }
                case 3 -> {
                    /* DFU Connection*/
                    isSTLINKInterface = false;
                    isJLINKInterface = false;
                    isDFUInterface = true;
                    synchronizeDfuConfig();
                    // The first DFU attempt uses connectDfuBootloader2; the retry below uses
                    // ConnectDfuBootloader.
                    connectionStatus = programmer.connectDfuBootloader2();
                    if ((connectionStatus == -16) && (programmer.dfuParams.rdu == 0)) {
                        disconnectOnFx();
                        Task<Void> dfuRduBox = new Task<>() {
                            @Override
                            protected Void call() throws Exception {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utility.messagePopup(Alert.AlertType.WARNING, "Device is under Read Out Protection"
                                                + " or Target is held under reset !\n"
                                                + "If you want to disable RDP please reconnect with Read Unprotect enabled", "Warning", null, true);
                                    }
                                });
                                return null;
                            }

                        };
                        Thread rduBoxThread = new Thread(dfuRduBox, "dfu RDU Box");
                        rduBoxThread.setDaemon(true);
                        rduBoxThread.start();
                    }
                    // Status -16 with read-unprotect on also shows a power-cycle popup, then falls
                    // into the retry below.
                    if ((connectionStatus == -16) && (programmer.dfuParams.rdu == 1)) {
                        Task<Void> dfuRduBox = new Task<>() {
                            @Override
                            protected Void call() throws Exception {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utility.messagePopup(Alert.AlertType.INFORMATION, "Please Power off Power on your device.", "", null, true);
                                    }
                                });
                                return null;
                            }
                        };
                        Thread rduBoxThread = new Thread(dfuRduBox, "dfu RDU Box");
                        rduBoxThread.setDaemon(true);
                        rduBoxThread.start();
                    }

                    if ((connectionStatus != 0) && (programmer.dfuParams.rdu == 1)) {
                        // The link is closed on the JavaFX thread before the retry.
                        disconnectOnFx();
                        connectionStatus = programmer.ConnectDfuBootloader();
                    }
                }
                // Index 4 is the OTA path. isTransparentMode returning 1 becomes status 2 and
                // shows updaterOta; anything else becomes -3.
                case 4 -> {
                    /* OTA update*/
                    isSTLINKInterface = false;
                    isJLINKInterface = false;
                    isDFUInterface = false;
                    if (port.getItems().get(0) == "No COM detected") {
                        return NO_COM_PORT;
                    }
                    synchronizeOtaConfig();
                    updaterOta.setVisible(false);
                    connectionStatus = programmer.isTransparentMode();
                    if (connectionStatus == 1) { //transparent mode OK
                        updaterOta.setVisible(true);
                        updaterOta.setDisable(false);
                        connectionStatus = 2;
                    } else {
                        connectionStatus = -3; //error connexion
                    }
                }
                // Any other index connects over USB DFU without the retry logic of case 3.
                default -> {
                    /*USB Connection*/
                    isSTLINKInterface = false;
                    isJLINKInterface = false;
                    isDFUInterface = true;
                    synchronizeDfuConfig();
                    connectionStatus = programmer.ConnectDfuBootloader();
                }
            }
            // On a successful connection outside DFU IAP mode, b is fetched here on the worker
            // thread, so setDeviceInfo reuses it in succeeded.
            if ((connectionStatus == 0) && (programmer.isDfuIap() == 0)) {
                /*Check if device is mpu*/
                b = programmer.GetDeviceStructure();
                if ((b.deviceId == 0x500
                        || b.deviceId == 0x501
                        || b.deviceId == 0x505
                        || b.deviceId == 0x503)) { //MPU device
                    programmer.isMPU = true;
                } else {
                    programmer.isMPU = false;
                    if (b.deviceId == 0x486) {
                        programmer.isFlashLess = true; //flash-less device
                    }
                    if (programmer.isFlashLess && !isSTLINKInterface) {
                        programmer.isMPU = true; //Do the coherence with mpu tab
                    } else {
                        programmer.isMPU = false;
                    }
                }
            }
            return connectionStatus;

        }

        /** disconnect() on the JavaFX thread (the only one allowed to change the panel), waited for */
        private void disconnectOnFx() throws Exception {
            // The FutureTask wraps disconnect with a null result. get blocks this worker until the
            // JavaFX thread has run it, and rethrows any exception wrapped in ExecutionException.
            // Calling this on the JavaFX thread would wait forever on a task queued behind itself.
            FutureTask<Void> done = new FutureTask<>(ConfigController.this::disconnect, null);
            Platform.runLater(done);
            done.get();
        }

        @Override
        protected void failed() {
            // Runs on the JavaFX thread when call throws. All config controls are unlocked again
            // and the exception is written to the log.
            disableAllConfigComponents(false);
            editWindow.disableRead(false);
            mainController.setProgress(2);
            mainController.addLogMessage(IProgrammer.MSGTYPE.Error, false, "Connection failed: " + getException());
            if (cpuComponent != null) {
                cpuComponent.disableCPUComponents(true);
            }
        }

        @Override
        protected void succeeded() {
            // Runs on the JavaFX thread with the status from call. The checks below go in order:
            // no port, -15, other negatives, 1 (read protection) and 2 (OTA). Anything else, -15
            // included, continues into the device-information and tab setup.
            editWindow.disableRead(false);

            // The popup is shown here, on the JavaFX thread, because call only returns the code.
            if ((int) getValue() == NO_COM_PORT) {
                disableConnection(false);
                editWindow.disableRead(false);
                mainController.setProgress(2);
                Utility.messagePopup(Alert.AlertType.ERROR, "No COM detected", "Error", null, true);
                return;
            }
            // Status -15 selects the frequency the programmer actually used, then continues as a
            // successful connection.
            if ((int) getValue() == -15) {
                frequency.getSelectionModel().select(Integer.valueOf(programmer.getStlinkFrequency()));

            } else if ((int) getValue() < 0) {
                // Other negative statuses end the attempt. -13 refreshes the probe list and starts
                // a new attempt at once.
                disableConnection(false);
                editWindow.disableRead(false);
                mainController.setProgress(2);
                if ((int) getValue() == -13) { //wrong tname string in internal loader for bootloader upgarde
                    refresh();
                    connect();
                }
                return;
            } 

           else if ((int) getValue() == 1 && (!isJLINKInterface)) { // read-out protection detected

                // Status 1 (not on J-Link) asks whether to remove read protection. OK runs
                // DeviceRdu, which unprotects and reconnects; any other answer releases the
                // interface and loaders and unlocks the panel.
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Device is under Read Out Protection"
                        + "\nDo you want to disable it ?", new ButtonType[0]);
                alert.setHeaderText(null);
                alert.initOwner(connection.getScene().getWindow());
                alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                Optional<ButtonType> result = alert.showAndWait();

                // Only an explicit OK starts the unprotect; closing the dialog counts as
                // declining.
                if (result.isPresent() && (result.get() == ButtonType.OK)) {
                    Thread rdu = new Thread(new DeviceRdu(), "Read unprotect");
                    rdu.setDaemon(true);
                    rdu.start(); // DeviceRdu connects again once the protection is removed
                } else {
                    programmer.DeleteInterface();
                    programmer.DeleteLoaders(); //TODO deDelete external LOalders 
                    mainController.setProgress(1);
                    disableConnection(false);
                    editWindow.disableRead(false);
                }
                return;
            } else if ((int) getValue() == 2) { //if OTA
                // Connected over OTA: only the UART panel, the selector, Connect and UART refresh
                // stay usable. The main tabs and memory reading stay locked until disconnect
                // re-enables them.
                connection.setText(LanguageUtility.getTranslatedMessage("Disconnect"));
                isConnected = true;
                mainController.setConnectedLed(isConnected);
                stlinkConfig.setDisable(true);
                jlinkConfig.setDisable(true);
                usbConfig.setDisable(true);
                stlinkRefresh.setDisable(true);
                jlinkRefresh.setDisable(true);
                usbRefresh.setDisable(true);
                connection.setDisable(false);
                targetInterface.setDisable(false);
                uartRefresh.setDisable(false);
                updaterOta.setDisable(false);
                uartConfig.setDisable(false);
                mainController.massErase.setDisable(true);
                mainController.prog.setDisable(true);
                mainController.ob.setDisable(true);
                mainController.memEdit.setDisable(true);
                mainController.el.setDisable(true);
                mainController.core.setDisable(true);
                mainController.wb.setDisable(true);
                mainController.swv.setDisable(true);
                editWindow.disableRead(true);
                mainController.progressBar.setProgress(1);
                String comport = port.getSelectionModel().getSelectedItem();
                return;
            }
        
            // setDeviceInfo is skipped in DFU IAP mode. A false result releases the link and shows
            // the database error.
            if ((programmer.isDfuIap() == 0) && !setDeviceInfo()) {
                disableConnection(false); //enable connect and targetInterface combo box
                editWindow.disableRead(false);
                mainController.setProgress(2);
                Alert alert = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Corrupted Data base"), new ButtonType[0]);
                alert.setHeaderText(null);
                alert.initOwner(connection.getScene().getWindow());
                alert.showAndWait();
                programmer.DeleteInterface();
                programmer.DeleteLoaders();
                return;
            }

            isConnected = true;
            // On the ST-LINK debug link, the probe's actual frequency and access port are shown
            // and the loader info list is rebuilt. Each selected loader is removed and registered
            // again after deselectNonExistingLoaders, and imported loaders are registered again.
            if (isSTLINKInterface) {
                frequency.getSelectionModel().select(Integer.valueOf(programmer.getStlinkFrequency()));
                accessPort.getSelectionModel().select(Integer.valueOf(programmer.getStlinkAp()));
                external_loader_info_List.clear();
                
                for (int iIdx = 0; iIdx < selectedExtLoaders.size(); iIdx++) {
                    String sExtLoader = selectedExtLoaders.get(iIdx);
                    if (sExtLoader != null && !sExtLoader.isEmpty()) {
                        programmer.removeExternalLoader(sExtLoader, 0);
                        deselectNonExistingLoaders();
                        setExternalLoader(sExtLoader, false);
                    }
                }
                for (String sExtLoader : importedExtLoaders) {
                    setExternalLoader(sExtLoader, true);
                }

            } else if ((!isSTLINKInterface) && (!isJLINKInterface) && isConnected) {
            	
                // On a bootloader link only the selected loaders are registered again; imported
                // loaders are not.
                frequency.getSelectionModel().select(Integer.valueOf(programmer.getStlinkFrequency()));
                accessPort.getSelectionModel().select(Integer.valueOf(programmer.getStlinkAp()));
                external_loader_info_List.clear();
                for (int iIdx = 0; iIdx < selectedExtLoaders.size(); iIdx++) {
                    String sExtLoader = selectedExtLoaders.get(iIdx);
                    if (sExtLoader != null) {
                        programmer.removeExternalLoader(sExtLoader, 0);
                        setExternalLoader(sExtLoader, false);
                    }
                }

            }

            /*Refresh the security tabs if the window is open */
            if (mainController.isSecurityWinOpen) {
                mainController.initSecurityWindowTabs();
            }
            // The sector table is rebuilt from scratch for non-MPU devices, dropping any previous
            // sector selection.
            if (programmingController != null) {
                if (!programmer.isMPU) {
                    programmingController.isSelected.clear();
                    programmingController.nbrsectorSelected = 0;
                    programmingController.fillSectorTable();
                }
            }
            OptionBytesWindow ob = null;
            // Tab visibility depends on three cases: MPU or flash-less, plain MCU, or DFU IAP
            // mode. The flash-less block after them overrides some of these settings.
            if (programmer.isDfuIap() == 0) {
                if (programmer.isMPU || programmer.isFlashLess) { //MPU and flash-less devices
                    mainController.setObVisibility(true);
                    mainController.setFaultAnalyzerisibility(true);
                    mainController.setProgVisibility(true); //Activate programming
                    mainController.setElVisibility(true);
                    mainController.setMassEraseVisibility(true);
                    mainController.setWbVisibility(isConnected);
                    mainController.setMCUCoreVisibility(true);
                } else { //MCU
                    // No OptionBytesWindow is built for device 0x485, so
                    // mainController.optionBytes is set to null for it.
                    if (b.deviceId != 0x485 && ob == null) {
                        ob = new OptionBytesWindow(ConfigController.this, mainController, "", new ArrayList<>());
                    }
                    mainController.optionBytes = ob;
                    if (mainController.optionBytesTabsController != null && b != null && b.deviceId != 0x485) {
                        mainController.optionBytesTabsController.manualRefreshOptionBytesTab();  //refresh OB tab                
                    }
                    //enable OptionBytes window
                    if (mainController.isOBWinOpen) {
                        mainController.displayOptionBytesWindow();
                    }
                    mainController.setWbVisibility(isConnected);
                    mainController.setObVisibility(false);
                    mainController.setProgVisibility(false);
                    mainController.setElVisibility(false);
                    mainController.setMassEraseVisibility(false);
                    mainController.setMCUCoreVisibility(false);
                    mainController.setFaultAnalyzerisibility(false);
                    
                }

            } else {
                // DFU IAP mode shows option bytes, MCU core and fault analyzer, and hides
                // programming, external loaders and mass erase.
                mainController.setObVisibility(true); //OB option Bytes 
                mainController.setProgVisibility(false);
                mainController.setElVisibility(false);
                mainController.setMassEraseVisibility(false);
                mainController.setMCUCoreVisibility(true);
                mainController.setFaultAnalyzerisibility(true);
            }
            // Flash-less devices override the earlier settings: option bytes, fault analyzer,
            // programming and external loaders are hidden; mass erase, WB and MCU core are shown.
            if (programmer.isFlashLess) { 
                mainController.setObVisibility(false); 
                mainController.setFaultAnalyzerisibility(false);
                mainController.setProgVisibility(false);
                mainController.setElVisibility(false);
                mainController.setMassEraseVisibility(true);
                mainController.setWbVisibility(true);
                mainController.setMCUCoreVisibility(true);
            }           
            // Set only after the tab setup, so listeners see a connection that is already
            // configured.
            waitForConnection.set(true);
            // MCU devices read main memory automatically only without a programming window, or
            // when it is in automatic mode. MPU devices take the partition path below.
            if (!programmer.isMPU) {
                if (programmingController == null) {
                    if (isConnected) {
                        editWindow.readMainMemory(); //Used for auto connect option
                    }
                } else {
                    if (programmingController.isAutoMode) {
                        editWindow.readMainMemory(); //Used for auto connect option
                    }
                }

                //enable MCUCoreWindow window
                if (mainController.isMcuCoreWinOpen) {
                    MCUCoreWindow.disableAll(false);
                    MCUCoreWindow.disableAllButtons(false);
                    
                    if (isConnected && (isSTLINKInterface || isJLINKInterface)) { // if is connected by STLINK or Jlink
                    	MCUCoreWindow.ReadCoreReg();
                    }
                }
            } else { //MPU device
                // MPU devices over DFU load the partition list and read memory. Over other links
                // the last TSV file is opened. In both cases the connect controls are unlocked
                // here.
                editWindow.disableReadButtonItemsForMPU();
                editWindow.changeWidth(2);
                if (isDFUInterface) {
                    fillAltSettingInfo();
                    editWindow.readMainMemory();
                } else {
                	EditionWindow.getInstance().openLastTsvDirectly();
                }
                disableConnection(false); //enable connect and targetInterface combo box
                mainController.setProgress(1);

            }

            //enable interfaces and buttons after connection
            if (isConnected) {
                // The button becomes Disconnect; the panels and refresh buttons are locked and the
                // connection monitor is started.
                connection.setText(LanguageUtility.getTranslatedMessage("Disconnect"));

                mainController.setConnectedLed(isConnected);
                mainController.setSigfoxVisibility(isConnected);
                mainController.setWbVisibility(isConnected);
                mainController.setSvdVisibility(isConnected);
                if (cpuComponent != null) {
                    cpuComponent.disableCPUComponents(false);
                }
                //enable Sigfox window
                if (mainController.isSigFoxWinOpen) {
                    mainController.goToMemoryEditionTab(); 
                }
                //enable MCUCoreWindow window
                if (MCUCoreWindow != null) {
                    MCUCoreWindow.disableAll(false);
                }
                //enable FaultAnalyzerWindow window
                if (mainController.isFaultAnalyzeWinOpen) {
                    mainController.fault = null;
                    mainController.showFaultAnalyzerWindow(null);
                }

                stlinkConfig.setDisable(true);
                jlinkConfig.setDisable(true);
                uartConfig.setDisable(true);
                usbConfig.setDisable(true);
                stlinkRefresh.setDisable(true);
                jlinkRefresh.setDisable(true);
                uartRefresh.setDisable(true);
                usbRefresh.setDisable(true);
                // Started only after the panel is locked, so a dropped link goes through
                // disconnect, which unlocks everything again.
                startConnectionMonitor();
                // The OTP controls are enabled only for MPU and flash-less devices.
                if (programmer.isMPU || programmer.isFlashLess) {
                    mainController.activateOtpMPU(true);
                    if (OTPWindow != null) {
                        OTPWindow.disableComponentsWhenDisconnecting(false);
                    }
                } else {
                    mainController.activateOtpMPU(false);
                }
                // With the MCU core window open on a bootloader link, an error popup is shown and
                // the method returns, skipping the OBL cleanup and the connection flags below.
                if (mainController.isMcuCoreWinOpen && !isSTLINKInterface && !isJLINKInterface) {
                    Alert message = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage("Data read failed !"), new ButtonType[0]);
                    message.setHeaderText(null); 
                    message.showAndWait();
                    return;
                }
            } else {
                // Not reached after isConnected was set true above; it keeps the panel usable if
                // the flag is cleared meanwhile.
                disableAllConfigComponents(false);
            }
            /* Clean up the OBL external loaders on bootloader interfaces */
            if (!isStlinkTarget() && !isJlinkTarget()) {
                // Device 0x485 on a bootloader link gets its OBL loaders cleaned up right after
                // connecting, as in disconnect.
                if (b != null && b.deviceId == 0x485) {
                    mainController.cleanupAllExtLoadersOBL(); 
                       
                }
            }

            /* Enable all options for Import/Export after connection */
            ImportExportSettingsController.isConnected.setValue(isConnected);
            // The shared flags let the security and option-byte windows act only while connected.
            SecurityWindowController.isConnected.setValue(isConnected);
            OptionBytesWindow.isConnected.setValue(isConnected);
        }

    }

    /**
     * this function allow to create the target interface without connect to the targer
     *
     */
    public class CreateTarget extends Task<Integer> {

		/**
		 * Same code as DeviceConnection.NO_COM_PORT for a missing UART port.
		 */
		private static final int NO_COM_PORT = -20;

        /**
         * Same interface selection as DeviceConnection, but the programmer creates the interface
         * without connecting, given a name string. Indexes 1 and 2 both take the UART path.
         * createTargetInterfaceNoConnection runs this on the caller's thread and does not read the
         * status.
         */
        @Override
        protected Integer call() throws Exception {
            int createStatus = 0;

            switch (targetInterface.getSelectionModel().getSelectedIndex()) {
                case 0 -> { //ST-Link
                    switch (stlinkPort.getSelectionModel().getSelectedIndex()) {
                        case 2 -> { /*SPI*/ //TODO USE THE COMPLETE INTERFACE CONNECTION
                            isSTLINKInterface = false;
                            isDFUInterface = false;
                            synchronizeSPIConfig();
                            createStatus = programmer.CreateTargetInterfaceWithoutConnection("SPI");
                        }
                        case 3 -> { /*I2C*/
                            isSTLINKInterface = false;
                            isDFUInterface = false;
                            if (!synchronizeI2cConfig()) {
                                return -1;
                            }
                            createStatus = programmer.CreateTargetInterfaceWithoutConnection("I2C");
                        }
                        case 4 -> { /*can*/
                            isSTLINKInterface = false;
                            isDFUInterface = false;
                            synchronizeCANConfig();
                            createStatus = programmer.CreateTargetInterfaceWithoutConnection("CAN");
                        }
                        default -> { /*JTAG or SWD*/
                            isSTLINKInterface = true;
                            isDFUInterface = false;
                            synchronizeStlinkConfig();
                            createStatus = programmer.CreateTargetInterfaceWithoutConnection("STLINK");
                        }
                    }
                }
                // Index 1 shares this branch, so it syncs the UART settings and creates a "UART"
                // interface.
                case 1,2 -> { /* UART Connection*/
                    isSTLINKInterface = false;
                    isDFUInterface = false;
                    if (port.getItems().get(0) == "No COM detected") {
                        return NO_COM_PORT;
                    }
                    synchronizeUartConfig();
                    createStatus = programmer.CreateTargetInterfaceWithoutConnection("UART");
                }
                case 3 -> {
                    /* DFU Connection*/
                    isSTLINKInterface = false;
                    isDFUInterface = true;
                    synchronizeDfuConfig();
                    createStatus = programmer.CreateTargetInterfaceWithoutConnection("USB");
                }
                // OTA uses the transparent-mode check instead of creating an interface, with the
                // same 2 and -3 results as DeviceConnection.
                case 4 -> { /*OTA Configuration */
                    isSTLINKInterface = false;
                    isDFUInterface = false;
                    if (port.getItems().get(0) == "No COM detected") {
                        return NO_COM_PORT;
                    }
                    synchronizeOtaConfig();
                    updaterOta.setVisible(false);
                    createStatus = programmer.isTransparentMode();
                    if (createStatus == 1) { //transparent mode OK
                        updaterOta.setVisible(true);
                        updaterOta.setDisable(false);
                        createStatus = 2;
                    } else {
                        createStatus = -3; //error connexion
                    }
                }

                default -> {
                    /*USB-DFU Connection*/
                    isSTLINKInterface = false;
                    isDFUInterface = true;
                    synchronizeDfuConfig();
                    createStatus = programmer.CreateTargetInterfaceWithoutConnection("USB");
                }
            }

            return createStatus;
        }

    }

    /**
     * Read unprotect thread for disable the read protection of the device
     *
     */
    private class DeviceRdu extends Task<Void> {

        /**
         * Used by succeeded to unlock reading before the reconnect.
         */
        private EditionWindow editWindow = EditionWindow.getInstance();

        @Override
        protected Void call() throws Exception {
            // Both calls run in order on this worker thread; neither result is checked.
            programmer.ReadUnprotect(); //disable Readout protection
            programmer.TzenRegression();
            return null;
        }

        @Override
        protected void succeeded() {
            // Runs on the JavaFX thread. The old interface and loaders are released before connect
            // starts a new attempt on the unprotected device.
            disableConnection(false);
            editWindow.disableRead(false);
            mainController.setProgress(1);
            programmer.DeleteInterface();
            programmer.DeleteLoaders();
            connect();
        }

    }

    /**
     * Polls the link once a second. It stops when its thread is interrupted, including during the
     * sleep, or when checkDeviceConnection returns 0. In that case disconnect and a refresh of all
     * interfaces are posted to the JavaFX thread.
     */
    private class ConnectionMonitor extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            while (true) {
                // Thread.interrupted clears the flag as it reads it; the loop leaves at once in
                // that case.
                if (Thread.interrupted()) {
                    break;
                }

                // A result of 0 means the link is gone; any other value keeps polling.
                int connectionCheck = programmer.checkDeviceConnection();
                if (connectionCheck == 0) {
                    disconnectAndRefreshAllInterfaces();
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored, because catching InterruptedException clears
                    // it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return null;
        }
    }

}
