/*
 * Shows and edits the target CPU's core registers in a JavaFX window through the Programmer
 * singleton. The control buttons (run, halt, step and three kinds of reset) send the matching
 * Programmer command and update the state text. After a command that leaves the core running they
 * blank and disable the register fields; after one that stops it they re-read them. ReadCoreReg is
 * the one refresh path: it halts the core, fills every field from readCortexReg indices 0 to 18,
 * splits xPSR, and rereads the core ID and security state. Each Write handler validates its own
 * field, writes one register index and calls ReadCoreReg again, so the display shows what the core
 * reports back. The ipsr value left by the last refresh is what Run checks before resuming, and
 * the handlers overwrite the shared scratch fields gettext, Hex and isWritten before each use.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.st.utility.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class MCUCoreWindowController implements Initializable {

    /**
     * The seven control buttons, which disableAllButtons enables or disables as a group,
     * separately from the register fields.
     */
    @FXML
    private Button Run;
    @FXML
    private Button Halt;
    @FXML
    private Button SystemReset;
    @FXML
    private Button CoreReset;
    @FXML
    private Button HardWareReset;
    @FXML
    private Button Step;
    @FXML
    private Button ReadCoreReg;
    /**
     * R0 to R12 show general registers 0 to 12 as "0x" plus uppercase hex; each has a WriteRn
     * handler that reads the text back and writes it to the same register index.
     */
    @FXML
    private TextField R0;
    @FXML
    private TextField R1;
    @FXML
    private TextField R2;
    @FXML
    private TextField R3;
    @FXML
    private TextField R4;
    @FXML
    private TextField R5;
    @FXML
    private TextField R6;
    @FXML
    private TextField R7;
    @FXML
    private TextField R8;
    @FXML
    private TextField R9;
    @FXML
    private TextField R10;
    @FXML
    private TextField R11;
    @FXML
    private TextField R12;
    @FXML
    private TextField SP;
    @FXML
    private TextField LR;
    @FXML
    private TextField PC;
    /**
     * APSR, IPSR and EPSR are computed in ReadCoreReg from the XPSR value and have no write
     * handler of their own; only the whole XPSR can be written.
     */
    @FXML
    private TextField APSR;
    @FXML
    private TextField IPSR;
    @FXML
    private TextField EPSR;
    @FXML
    private TextField XPSR;
    @FXML
    private TextField PSP;
    @FXML
    private TextField MSP;
    /**
     * CoreID shows the CPU name from the device structure, and CoreState shows the translated run
     * state text.
     */
    @FXML
    private TextField CoreID;
    @FXML
    private TextField CoreState;
    /**
     * Shows Secure or Non-secure on the listed devices and "-" on all others; filled by
     * cortexM33ReadSecurityState.
     */
    @FXML
    private TextField cpuSecurityState;
    @FXML
    private Label cpuSecurityLabel;
    @FXML
    private CheckBox NONBASETHRDENA;
    @FXML
    private CheckBox USERSETMPEND;
    @FXML
    private CheckBox UNALIGN_TRP;
    @FXML
    private CheckBox DIV_0_TRP;
    @FXML
    private CheckBox BFHFNMIGN;
    /**
     * Text of the field being written, shared scratch for every Write handler and replaced at the
     * start of each one.
     */
    private String gettext;
    /**
     * Every core command in this class goes through this single Programmer instance.
     */
    private Programmer prog = Programmer.getInstance();
    private ConfigController config;
    /**
     * Four-byte native JNA buffer reused by every readCortexReg call; each read overwrites it, so
     * ReadCoreReg copies the value out with getInt(0) before the next read.
     */
    private Pointer dataPointer = new Memory(4);
    /**
     * Last value copied out of dataPointer; after ReadCoreReg finishes it holds the xPSR, because
     * index 16 is read last.
     */
    private int regValue;
    private int Value;
    /**
     * Exception number from the last xPSR read. It is 0 until ReadCoreReg first runs, and Run
     * refuses to start while it is 3 to 6.
     */
    private int ipsr = 0;
    /**
     * Flag bits of the last xPSR read (the top five bits), kept only for display.
     */
    private int apsr = 0;
    /**
     * Full 32-bit xPSR from the last read, from which ipsr, apsr and the EPSR text are derived.
     */
    private int xpsr = 0;
    /**
     * Return code of the last register write; the handlers treat 0 as success and any other value
     * as failure.
     */
    private int isWritten = 0;
    /**
     * Parsed register value from the last Write handler. Values above 0x7FFFFFFF are held as
     * negative ints with the same 32 bits, so "FFFFFFFF" becomes -1 and is still written as all
     * ones.
     */
    private int Hex = 0;
    private double CCR = -5.3681022E08;
    private ConfigController configController;
    private static MCUCoreWindowController mcuCoreWindowController = null;
    /**
     * Static, so it is shared by all instances; initialize and cortexM33ReadSecurityState replace
     * it with a fresh device structure each time they run.
     */
    private static IProgrammer.generalInf deviceInfo;

    public MCUCoreWindowController() {

    }

    /**
     * Runs once after injection. Because ReadCoreReg halts the core, opening this window stops the
     * target and shows its registers. ReadCoreReg already sets CoreID and the security state, and
     * this method then sets both again.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        /*Initialize MCU core component*/
        CoreState.setText(LanguageUtility.getTranslatedMessage("Halted"));
        ReadCoreReg();
        // Stores the device structure in the static field so that it is available before the first
        // security-state read.
        deviceInfo = prog.GetDeviceStructure();
        // The cpu field is a byte array that Programmer.byteArrayToString turns into the displayed
        // name.
        CoreID.setText(Programmer.byteArrayToString(deviceInfo.cpu));
        this.cortexM33ReadSecurityState();
    }

    /**
     * Checks ipsr from the most recent ReadCoreReg, so a write or step that ends in a refresh
     * keeps it current. For example, after a read that gave xPSR 0x61000003, ipsr is 3: the popup
     * is shown and no run command is sent.
     */
    @FXML
    public void Run() {
        /*Refuse to run while the core sits in a fault exception (IPSR 3 to 6)*/
        if (ipsr == 3 || ipsr == 4 || ipsr == 5 || ipsr == 6) {
            // On refusal the core is left as it was, and the register fields keep their last
            // values and stay enabled.
            Utility.messagePopup(Alert.AlertType.ERROR, "Error : Unable to run application ", "Error", null, true);

        } else {
            // Once the core runs, the shown values are out of date, so disableAll(true) below
            // replaces them with "--" and disables the fields.
            prog.Run();
            disableAll(true);
            CoreState.setText(LanguageUtility.getTranslatedMessage("Running"));
            // Reports the use of the CPU panel to the analytics service; every core command in
            // this class sends the same request.
            AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
        }
    }

    /**
     * Halts the core and then refreshes. ReadCoreReg sends its own Halt as well, so the register
     * display always comes after a halt.
     */
    @FXML
    public void Halt() {
        prog.Halt();
        CoreState.setText(LanguageUtility.getTranslatedMessage("Halted"));
        disableAll(false);
        ReadCoreReg();
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * After a system reset the core is treated as running, so the fields are blanked until a later
     * Halt or read.
     */
    @FXML
    public void SystemReset() {
        prog.SystemReset();
        disableAll(true);
        CoreState.setText(LanguageUtility.getTranslatedMessage("Running"));
        // Sets the static flag in SWVWindowController to false, so that controller sees SWV as not
        // configured after any reset.
        SWVWindowController.swvConfigured = false;
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * The hardware reset is handled like the system reset: the state is set to running, the fields
     * are blanked and the SWV flag is cleared.
     */
    @FXML
    public void HardWareReset() {
        prog.HardWareReset();
        disableAll(true);
        CoreState.setText(LanguageUtility.getTranslatedMessage("Running"));
        SWVWindowController.swvConfigured = false;
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * The core reset is also handled like the system reset, including clearing swvConfigured.
     */
    @FXML
    public void CoreReset() {
        prog.CoreReset();
        disableAll(true);
        CoreState.setText(LanguageUtility.getTranslatedMessage("Running"));
        SWVWindowController.swvConfigured = false;
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * After one step the core is halted again, so the fields are re-enabled and refilled from the
     * new register values.
     */
    @FXML
    public void Step() {
        prog.Step();
        CoreState.setText(LanguageUtility.getTranslatedMessage("Halted"));
        disableAll(false);
        ReadCoreReg();
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /*Read register details*/
    @FXML
    public void ReadCoreReg() {
        // Halts before reading so that all nineteen values come from one stopped state and not
        // from a core that is changing between reads.
        prog.Halt();
        CoreState.setText(LanguageUtility.getTranslatedMessage("Halted"));
        disableAll(false);
        // Index n maps to Rn for 0 to 12; the same index numbers are used by writeCortexRegistres
        // in the Write handlers.
        prog.readCortexReg(0, dataPointer);
        regValue = dataPointer.getInt(0);
        // Integer.toHexString prints the unsigned two's-complement form without leading zeros; for
        // example, -1 shows as 0xFFFFFFFF and 16 shows as 0x10.
        R0.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(1, dataPointer);
        regValue = dataPointer.getInt(0);
        R1.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(2, dataPointer);
        regValue = dataPointer.getInt(0);
        R2.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(3, dataPointer);
        regValue = dataPointer.getInt(0);
        R3.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(4, dataPointer);
        regValue = dataPointer.getInt(0);
        R4.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(5, dataPointer);
        regValue = dataPointer.getInt(0);
        R5.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(6, dataPointer);
        regValue = dataPointer.getInt(0);
        R6.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(7, dataPointer);
        regValue = dataPointer.getInt(0);
        R7.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(8, dataPointer);
        regValue = dataPointer.getInt(0);
        R8.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(9, dataPointer);
        regValue = dataPointer.getInt(0);
        R9.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(10, dataPointer);
        regValue = dataPointer.getInt(0);
        R10.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(11, dataPointer);
        regValue = dataPointer.getInt(0);
        R11.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(12, dataPointer);
        regValue = dataPointer.getInt(0);
        R12.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        // Indices 13, 14 and 15 are SP, LR and PC; the WriteSP, WriteLR and WritePC handlers use
        // the same numbers.
        prog.readCortexReg(13, dataPointer);
        regValue = dataPointer.getInt(0);
        SP.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(14, dataPointer);
        regValue = dataPointer.getInt(0);
        LR.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(15, dataPointer);
        regValue = dataPointer.getInt(0);
        PC.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        // Index 17 is MSP and 18 is PSP. Both are read before index 16, so the xPSR value is the
        // one left in regValue for the split below.
        prog.readCortexReg(17, dataPointer);
        regValue = dataPointer.getInt(0);
        MSP.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(18, dataPointer);
        regValue = dataPointer.getInt(0);
        PSP.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        prog.readCortexReg(16, dataPointer);
        regValue = dataPointer.getInt(0);
        XPSR.setText("0x" + Integer.toHexString(regValue).toUpperCase());
        // Saves xPSR before regValue can change; ipsr, apsr and the EPSR text all come from this
        // copy.
        xpsr = regValue;
        /*Split xPSR: low bits hold the exception number, top bits the condition flags*/
        ipsr = xpsr & 0x000001ff;
        IPSR.setText("0x" + Integer.toHexString(ipsr).toUpperCase());
        // With the same example, 0x61000003 & 0xF8000000 gives 0x60000000. When bit 31 is set the
        // result is a negative int, but the hex display is unchanged.
        apsr = xpsr & 0xF8000000;
        APSR.setText("0x" + Integer.toHexString(apsr).toUpperCase());
        // Because the two masks share no bits, subtracting both masked parts leaves only the
        // remaining bits. For 0x61000003 this gives 0x1000000, and int wraparound keeps this
        // correct when apsr is negative.
        EPSR.setText("0x" + Integer.toHexString(xpsr - (ipsr + apsr)).toUpperCase());
        // This local variable hides the static deviceInfo, so the static field is not updated
        // here; cortexM33ReadSecurityState on the next line replaces it.
        IProgrammer.generalInf deviceInfo = prog.GetDeviceStructure();
        CoreID.setText(Programmer.byteArrayToString(deviceInfo.cpu));
        this.cortexM33ReadSecurityState();
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * With true (core running) the register fields are disabled and every display, including
     * CoreState, is set to "--". With false they are only re-enabled, and the caller refills the
     * text through ReadCoreReg. APSR, IPSR, EPSR, CoreID and the security field are blanked but
     * never disabled here.
     */
    public void disableAll(boolean state) {
        R0.setDisable(state);
        R1.setDisable(state);
        R2.setDisable(state);
        R3.setDisable(state);
        R4.setDisable(state);
        R5.setDisable(state);
        R6.setDisable(state);
        R7.setDisable(state);
        R8.setDisable(state);
        R9.setDisable(state);
        R10.setDisable(state);
        R11.setDisable(state);
        R12.setDisable(state);
        SP.setDisable(state);
        LR.setDisable(state);
        XPSR.setDisable(state);
        MSP.setDisable(state);
        PSP.setDisable(state);
        PC.setDisable(state);
        if (state) {
            R0.setText("--");
            R1.setText("--");
            R2.setText("--");
            R3.setText("--");
            R4.setText("--");
            R5.setText("--");
            R6.setText("--");
            R7.setText("--");
            R8.setText("--");
            R9.setText("--");
            R10.setText("--");
            R11.setText("--");
            R12.setText("--");
            SP.setText("--");
            LR.setText("--");
            PC.setText("--");
            XPSR.setText("--");
            APSR.setText("--");
            IPSR.setText("--");
            EPSR.setText("--");
            MSP.setText("--");
            PSP.setText("--");
            CoreID.setText("--");
            CoreState.setText("--");
            cpuSecurityState.setText("--");
        }
    }

    /**
     * Enables or disables all seven control buttons together; it does not touch the register
     * fields.
     */
    public void disableAllButtons(boolean state) {
        Run.setDisable(state);
        Halt.setDisable(state);
        SystemReset.setDisable(state);
        CoreReset.setDisable(state);
        Step.setDisable(state);
        ReadCoreReg.setDisable(state);
        HardWareReset.setDisable(state);
    }

    /* Writing register  details*/
    @FXML
    public boolean WriteR0(ActionEvent event) {
        try {
            gettext = R0.getText();
            // Accepts "0x" followed by 1 to 8 hex digits, or 1 to 8 bare digits or hex digits, all
            // matched against the whole text. For example, "0x1F" and "abc" pass, while "", "0x",
            // "0X1F", " 1F" and nine digits fail.
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                // Raised only to reach the catch below, which shows the popup and returns false
                // without writing anything.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        // Only a lowercase "0x" prefix gets here; "0X" has already been rejected by the pattern.
        if (gettext.startsWith("0x")) {
            // Drops the prefix and parses base 16: "0x1F" gives 31, and "0xFFFFFFFF" gives -1 with
            // all bits set.
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(0, Hex);
            if (isWritten == 0) {
                // This text is replaced right away by ReadCoreReg with the value read back from
                // the core.
                R0.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                // On a failed write no popup is shown, and the field keeps the text the user
                // typed.
                return false;
            }
        } else {
            // Text without a prefix is also parsed as hex, so "10" writes 16 and not ten. The
            // pattern's 8-digit limit keeps every input within 32 bits.
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(0, Hex);
            if (isWritten == 0) {
                R0.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR1(ActionEvent event) {
        try {
            gettext = R1.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            // The register index passed here must match the one ReadCoreReg uses for R1, or the
            // refresh would show a different register.
            isWritten = prog.writeCortexRegistres(1, Hex);
            if (isWritten == 0) {
                R1.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(1, Hex);
            if (isWritten == 0) {
                R1.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR2(ActionEvent event) {
        try {
            gettext = R2.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(2, Hex);
            if (isWritten == 0) {
                R2.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(2, Hex);
            if (isWritten == 0) {
                R2.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR3(ActionEvent event) {
        try {
            gettext = R3.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(3, Hex);
            if (isWritten == 0) {
                R3.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(3, Hex);
            if (isWritten == 0) {
                R3.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR4(ActionEvent event) {
        try {
            gettext = R4.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(4, Hex);
            if (isWritten == 0) {
                R4.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(4, Hex);
            if (isWritten == 0) {
                R4.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR5(ActionEvent event) {
        try {
            gettext = R5.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(5, Hex);
            if (isWritten == 0) {
                R5.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(5, Hex);
            if (isWritten == 0) {
                R5.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR6(ActionEvent event) {
        try {
            gettext = R6.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(6, Hex);
            if (isWritten == 0) {
                R6.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(6, Hex);
            if (isWritten == 0) {
                R6.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR7(ActionEvent event) {
        try {
            gettext = R7.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(7, Hex);
            if (isWritten == 0) {
                R7.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(7, Hex);
            if (isWritten == 0) {
                R7.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR8(ActionEvent event) {
        try {
            gettext = R8.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(8, Hex);
            if (isWritten == 0) {
                R8.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(8, Hex);
            if (isWritten == 0) {
                R8.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR9(ActionEvent event) {
        try {
            gettext = R9.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(9, Hex);
            if (isWritten == 0) {
                R9.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(9, Hex);
            if (isWritten == 0) {
                R9.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR10(ActionEvent event) {
        try {
            gettext = R10.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(10, Hex);
            if (isWritten == 0) {
                R10.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(10, Hex);
            if (isWritten == 0) {
                R10.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR11(ActionEvent event) {
        try {
            gettext = R11.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(11, Hex);
            if (isWritten == 0) {
                R11.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(11, Hex);
            if (isWritten == 0) {
                R11.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteR12(ActionEvent event) {
        try {
            gettext = R12.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(12, Hex);
            if (isWritten == 0) {
                R12.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(12, Hex);
            if (isWritten == 0) {
                R12.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteSP(ActionEvent event) {
        try {
            gettext = SP.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(13, Hex);
            if (isWritten == 0) {
                SP.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(13, Hex);
            if (isWritten == 0) {
                SP.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteLR(ActionEvent event) {
        try {
            gettext = LR.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(14, Hex);
            if (isWritten == 0) {
                LR.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(14, Hex);
            if (isWritten == 0) {
                LR.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteXPSR(ActionEvent event) {
        try {
            gettext = XPSR.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(16, Hex);
            if (isWritten == 0) {
                XPSR.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(16, Hex);
            if (isWritten == 0) {
                XPSR.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WriteMSP(ActionEvent event) {
        try {
            gettext = MSP.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(17, Hex);
            if (isWritten == 0) {
                MSP.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(17, Hex);
            if (isWritten == 0) {
                MSP.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WritePC(ActionEvent event) {
        try {
            gettext = PC.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(15, Hex);
            if (isWritten == 0) {
                PC.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(15, Hex);
            if (isWritten == 0) {
                PC.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    @FXML
    public boolean WritePSP(ActionEvent event) {
        try {
            gettext = PSP.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Utility.messagePopup(Alert.AlertType.ERROR, "Invalid value", "Error", null, true);
            return false;
        }

        if (gettext.startsWith("0x")) {
            Hex = Integer.parseUnsignedInt(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(18, Hex);
            if (isWritten == 0) {
                PSP.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            Hex = Integer.parseUnsignedInt(gettext, 16);
            isWritten = prog.writeCortexRegistres(18, Hex);
            if (isWritten == 0) {
                PSP.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stores the given ConfigController in configController; the separate config field is not set
     * here.
     */
    public void getInstance(ConfigController config) {
        configController = config;
    }

    /*Initialize Security State from memory*/
    public void cortexM33ReadSecurityState() {
        deviceInfo = prog.GetDeviceStructure();
        int ret = 0;
        // ReadMemory fills this reference with a pointer to the bytes it read.
        PointerByReference data = new PointerByReference();
        // Reads 4 bytes at a fixed target address, written here as a signed int; a return value of
        // 0 means the read succeeded.
        ret = prog.ReadMemory(-536809976, data, 4);
        // Copies the four bytes from native memory into a Java array so that single bytes can be
        // tested below; nothing is copied when the read failed.
        byte[] cpuSecurity = ret == 0 ? data.getValue().getByteArray(0, 4) : null;

        // The state is shown only when the read returned 0 and deviceId is one of the six listed
        // values; any other device, or a failed read, shows "-" and disables the field.
        if (ret != 0 || (deviceInfo.deviceId != 1138 && deviceInfo.deviceId != 1154 && deviceInfo.deviceId != 1153
                && deviceInfo.deviceId != 1156 && deviceInfo.deviceId != 1140 && deviceInfo.deviceId != 1144)) {
            cpuSecurityState.setText("-");
            cpuSecurityState.setDisable(true);
        } else {
            // Enables the label for supported devices; this method never disables it again.
            cpuSecurityLabel.setDisable(false);
            // Tests bit 0 of the third byte. For example, bytes {0,0,0x03,0} show Secure, while
            // {0,0,0x02,0} show Non-secure.
            if ((cpuSecurity[2] & 1) == 0) {
                cpuSecurityState.setText(LanguageUtility.getTranslatedMessage("Non-secure"));
            } else {
                cpuSecurityState.setText(LanguageUtility.getTranslatedMessage("Secure"));
            }
        }

    }

}
