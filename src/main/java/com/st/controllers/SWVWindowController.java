/*
 * Drives SWV printf reception. Start validates the clock and checks support, then configures the
 * trace once per settings change or only restarts reception. It then opens the log file and
 * launches a daemon thread that polls the native library. Each received chunk goes to the JavaFX
 * thread, is split at ANSI colour codes into Text nodes and is scrolled into view. Stop ends the
 * polling before closing the trace and the log file. A change of port or clock clears
 * swvConfigured, so the next start configures again.
 */
package com.st.controllers;

import com.st.api.Programmer;
import com.st.updaterManager.Utility;
import com.sun.jna.Memory;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;

import static com.st.utility.Utility.messagePopup;

/**
 * SWV printf viewer: configures the trace through the native library with the core clock (MHz) and
 * the stimulus port, polls the received printf data on a worker thread and shows it, coloured by the
 * ANSI colour codes of the text when activateColors is set, and logged to a file. The static settings
 * are saved at exit by Main.
 */
public class SWVWindowController implements Initializable {

    /** cleared on disconnect and on any core reset: the next start configures the trace again */
    public static boolean swvConfigured = false;
    /** core clock in MHz */
    public static double systemClock = 0;
    /** stimulus port ("0".."31") */
    public static String portValue = "";
    /**
     * When false, all text is drawn black whatever the codes say. It is read as each piece is
     * added, so toggling it only affects newer text.
     */
    public static boolean activateColors = false;
    /** folder of the last chosen log file */
    public static File lastDir;
    /** log file path, "default" for the default one in the user's settings folder */
    public static String filePath = "default";

    /**
     * Matches a sequence such as ESC[1;31m; group 1 holds the semicolon-separated codes and may be
     * empty.
     */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[([0-9;]*)m");
    /**
     * Indexed by code minus 30, so codes 30 to 37 map to these eight colours in order.
     */
    private static final Color[] COLORS = {Color.BLACK, Color.RED, Color.GREEN, Color.OLIVE, Color.BLUE, Color.MAGENTA,
            Color.DARKCYAN, Color.GRAY};

    @FXML
    public TextField clockField, logFileField;
    @FXML
    public ComboBox<String> portCbx;
    @FXML
    public CheckBox colorsChk;
    @FXML
    public Button startBtn, stopBtn;
    @FXML
    public ScrollPane outputPane;
    @FXML
    public TextFlow output;

    private final Programmer programmer = Programmer.getInstance();
    private volatile boolean running;
    private Thread reader;
    /**
     * The current colour is kept across chunks, so a code at the end of one chunk colours the
     * start of the next.
     */
    private Color color = Color.BLACK;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        for (int i = 0; i < 32; i++) {
            portCbx.getItems().add(Integer.toString(i));
        }
        portCbx.setValue(portValue.isEmpty() ? "0" : portValue);
        portCbx.valueProperty().addListener((o, oldValue, newValue) -> {
            portValue = newValue;
            swvConfigured = false;
        });
        clockField.setText(systemClock > 0 ? Double.toString(systemClock) : "");
        // Any edit of the clock text, even one not yet used by a start, forces a new configuration
        // at the next start.
        clockField.textProperty().addListener((o, oldValue, newValue) -> swvConfigured = false);
        colorsChk.setSelected(activateColors);
        colorsChk.selectedProperty().addListener((o, oldValue, newValue) -> activateColors = newValue);
        logFileField.setText(logPath());
        stopBtn.setDisable(true);
    }

    private static String logPath() {
        return "default".equals(filePath) ? Utility.getProgrammerPath() + "SWV_Log.log" : filePath;
    }

    /** configure the trace (once) or restart the reception, then poll the printf data */
    @FXML
    public void startSWV(ActionEvent event) {
        try {
            // An empty or non-numeric entry becomes 0, which the next check rejects with the same
            // message as a negative value.
            systemClock = Double.parseDouble(clockField.getText().trim());
        } catch (NumberFormatException e) {
            systemClock = 0;
        }
        if (systemClock <= 0) {
            messagePopup(Alert.AlertType.ERROR, "Invalid system clock value", "SWV", null, true);
            return;
        }
        // 1 means supported and -1 means no device connected; any other value is reported as
        // unsupported.
        int supported = programmer.swvIsSupported();
        if (supported != 1) {
            messagePopup(Alert.AlertType.ERROR, supported == -1 ? "No device connected" : "SWV is not supported by this device", "SWV", null, true);
            return;
        }
        if (!swvConfigured) {
            // The clock is given in Hz, so 72 MHz is passed as 72e6.
            int status = programmer.swvConfig(systemClock * 1e6, Integer.parseInt(portCbx.getValue()), null);
            if (status != 1) {
                String[] errors = {"Bad parameter", "", "Access port error", "Frequency error", "Device power too low"};
                // Statuses 0, 2, 3 and 4 have their own texts, for example status 3 shows
                // Frequency error. Negative or larger values fall back to the generic message.
                messagePopup(Alert.AlertType.ERROR, status >= 0 && status < errors.length ? errors[status] : "SWV configuration failed",
                        "SWV", null, true);
                return;
            }
            swvConfigured = true;
        } else {
            // Already configured with unchanged settings, so only reception is restarted.
            programmer.swvRestartReception();
        }
        // The folder of the log file is created first, so that the file can be opened in a folder
        // that does not exist yet.
        new File(logPath()).getParentFile().mkdirs();
        programmer.swvOpenLogFile(new WString(logPath()));
        running = true;
        reader = new Thread(this::read, "SWV reader");
        reader.setDaemon(true);
        reader.start();
        startBtn.setDisable(true);
        stopBtn.setDisable(false);
    }

    private void read() {
        PointerByReference data = new PointerByReference();
        Memory count = new Memory(4);
        while (running) {
            data.setValue(null);
            // Only a status of 2 with a non-null pointer counts as data. The pointer is cleared
            // before each call so that a value from an earlier round is not read again.
            if (programmer.swvGetPrintfData(data, count) == 2 && data.getValue() != null) {
                String text = data.getValue().getString(0);
                // Nodes may only be added on the JavaFX thread, hence runLater.
                Platform.runLater(() -> append(text));
            } else {
                try {
                    // When nothing is received, the thread waits 20 ms before polling again. An
                    // interrupt from resetAll ends the thread here.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** add received text, switching colour at each ANSI colour code */
    private void append(String s) {
        Matcher m = ANSI.matcher(s);
        int pos = 0;
        while (m.find()) {
            addText(s.substring(pos, m.start()));
            String[] codes = m.group(1).split(";");
            // Only the last code counts: ESC[1;31m gives 31 and red, while ESC[m (empty group) or
            // ESC[0m gives 0 and black. Any code outside 30 to 37 also gives black.
            int code = codes[codes.length - 1].isEmpty() ? 0 : Integer.parseInt(codes[codes.length - 1]);
            color = code >= 30 && code <= 37 ? COLORS[code - 30] : Color.BLACK;
            pos = m.end();
        }
        addText(s.substring(pos));
        outputPane.setVvalue(1.0);
    }

    private void addText(String s) {
        if (!s.isEmpty()) {
            Text t = new Text(s);
            t.setFill(activateColors ? color : Color.BLACK);
            output.getChildren().add(t);
        }
    }

    @FXML
    public void stopSWV(ActionEvent event) {
        // Polling stops before the native trace and log file are closed.
        resetAll();
        pauseSWV();
    }

    @FXML
    public void clearSWV(ActionEvent event) {
        output.getChildren().clear();
    }

    @FXML
    public void browseLogFile(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Log file (*.log, *.txt)", "*.log", "*.txt"));
        if (lastDir != null && lastDir.isDirectory()) {
            chooser.setInitialDirectory(lastDir);
        }
        File file = chooser.showSaveDialog(logFileField.getScene().getWindow());
        if (file != null) {
            lastDir = file.getParentFile();
            filePath = file.getAbsolutePath();
            logFileField.setText(filePath);
        }
    }

    /** stop the polling thread and put the buttons back */
    public void resetAll() {
        running = false;
        if (reader != null) {
            reader.interrupt();
        }
        startBtn.setDisable(false);
        stopBtn.setDisable(true);
    }

    /** stop the trace reception and close the log file */
    public void pauseSWV() {
        programmer.swvClose();
        programmer.swvCloseLogFile();
    }
}
