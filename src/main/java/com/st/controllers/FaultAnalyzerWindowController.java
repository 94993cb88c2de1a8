/*
 * Turns the fault state of the connected core into readable text. analyze first checks that a
 * device is connected, then takes the first record the native hard fault analysis returns. It
 * reads each flag of the FLAGS table from that record by field name and prints one translated line
 * per set flag. It then adds the fault addresses whose valid bit is set, the faulting instruction
 * and function addresses, the interrupt position and the mode. At initialize the analyze button is
 * handed to CpuManagerComponent, which manages it together with the other core controls.
 */
package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.models.CpuManagerComponent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

import static com.st.controllers.Translation.LanguageUtility.getTranslatedMessage;

/**
 * Hard fault analyzer: asks the native library to decode the fault status of the connected core
 * (HardFaultAnalyser) and lists the fault causes it reports with the fault addresses.
 */
public class FaultAnalyzerWindowController implements Initializable {

    /** fault flags of IProgrammer.faultBits and their meaning */
    private static final String[][] FLAGS = {
            {"isVECTTBL", "Bus fault on a vector table read (VECTTBL)"},
            {"isFORCED", "Forced hard fault: a configurable fault was escalated (FORCED)"},
            {"isDEBUGEVT", "Debug event (DEBUGEVT)"},
            {"isIACCVIOL", "Instruction access violation (IACCVIOL)"},
            {"isDACCVIOL", "Data access violation (DACCVIOL)"},
            {"isMSTKERR", "Memory management fault on exception entry stacking (MSTKERR)"},
            {"isMUNSTKERR", "Memory management fault on exception return unstacking (MUNSTKERR)"},
            {"isMLSPERR", "Memory management fault during floating-point lazy state preservation (MLSPERR)"},
            {"isSTKERR", "Bus fault on exception entry stacking (STKERR)"},
            {"isUNSTKERR", "Bus fault on exception return unstacking (UNSTKERR)"},
            {"isIBUSERR", "Instruction bus error (IBUSERR)"},
            {"isLSPERR", "Bus fault during floating-point lazy state preservation (LSPERR)"},
            {"isPRECISERR", "Precise data bus error (PRECISERR)"},
            {"isIMPRECISERR", "Imprecise data bus error (IMPRECISERR)"},
            {"isUNDEFINSTR", "Undefined instruction (UNDEFINSTR)"},
            {"isINVSTATE", "Invalid state (INVSTATE)"},
            {"isINVPC", "Invalid PC load by EXC_RETURN (INVPC)"},
            {"isNOCPC", "No coprocessor (NOCP)"},
            {"isUNALIGNED", "Unaligned access (UNALIGNED)"},
            {"isSTKOF", "Stack overflow (STKOF)"},
            {"isDIVBYZERO", "Divide by zero (DIVBYZERO)"},
            {"isINVEPM33", "Invalid entry point (INVEP)"},
            {"isINVISM33", "Invalid integrity signature (INVIS)"},
            {"isINVERM33", "Invalid exception return (INVER)"},
            {"isAUVIOLM33", "Attribution unit violation (AUVIOL)"},
            {"isINVTRANM33", "Invalid transition (INVTRAN)"},
            {"isLSPERRM33", "Lazy state preservation error (LSPERR)"},
            {"isLSERRM33", "Lazy state error (LSERR)"},
            {"setDIV_0_TRP", "Divide by zero trap enabled (DIV_0_TRP)"},
            {"setUNALIGN_TRP", "Unaligned access trap enabled (UNALIGN_TRP)"}};

    @FXML
    public Button analyzeBtn;
    @FXML
    public TextArea resultArea;

    /**
     * Shared singleton: the connection check and the fault analysis go through the same native
     * session that the other panels use.
     */
    private final Programmer programmer = Programmer.getInstance();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The area only shows the result of the last analysis, so it is read-only; analyze
        // replaces its whole text on each click.
        resultArea.setEditable(false);
        CpuManagerComponent.getInstance().setComponents(analyzeBtn);
    }

    /** run the analysis and show its result */
    @FXML
    public void analyze(ActionEvent event) {
        // Only a return of exactly 1 counts as connected. Any other value stops here with a
        // translated message, before the native analysis is asked for anything.
        if (programmer.checkDeviceConnection() != 1) {
            resultArea.setText(getTranslatedMessage("No device connected"));
            return;
        }
        // Only the first record of the returned array is decoded; any further records are ignored.
        IProgrammer.faultBits fb = programmer.HardFaultAnalyzer()[0];
        StringBuilder sb = new StringBuilder();
        // Set only by the fault flags, not by the two trap-enable settings, so that a core that
        // merely has traps enabled still reads as having no fault.
        boolean fault = false;
        for (String[] flag : FLAGS) {
            // A flag counts as set when its field is non-zero, so multi-bit values are treated
            // like booleans.
            if (value(fb, flag[0]) != 0) {
                // Only names starting with "is" mark a fault. If only setDIV_0_TRP is non-zero,
                // its line is listed but fault stays false, and "No fault detected" is then
                // inserted above it at index 0.
                fault |= flag[0].startsWith("is");
                sb.append(getTranslatedMessage(flag[1])).append('\n');
            }
        }
        if (!fault) {
            sb.insert(0, getTranslatedMessage("No fault detected") + "\n");
        }
        // Each of these three addresses is printed only when its own valid flag is non-zero,
        // because the address register holds no meaningful value otherwise.
        address(sb, fb.isBFARVALID != 0, "Bus fault address", fb.vBFARVALID);
        address(sb, fb.isMMARVALID != 0, "Memory management fault address", fb.vMMARVALID);
        address(sb, fb.isSFARVALIDM33 != 0, "Secure fault address", fb.SFARVALIDM33);
        // The faulting instruction and function addresses have no valid bit in the record, so they
        // are always printed, even when no fault was found.
        address(sb, true, "Faulting instruction address", fb.vFaultInstructionAddress);
        address(sb, true, "Faulting function address", fb.vFaultFunctionAddress);
        sb.append(getTranslatedMessage("Interrupt position")).append(": ").append(fb.vInterruptPosition).append('\n');
        sb.append(getTranslatedMessage("Mode")).append(": ").append(fb.mode).append('\n');
        resultArea.setText(sb.toString());
    }

    /**
     * readField reads the named field's current value from the native structure. Every name in
     * FLAGS must be an int field of faultBits, because the result is cast to Integer.
     */
    private static int value(IProgrammer.faultBits fb, String field) {
        return (Integer) fb.readField(field);
    }

    private static void address(StringBuilder sb, boolean valid, String label, int value) {
        if (valid) {
            // Formats as eight upper-case hex digits, so 255 becomes 0x000000FF, and a negative
            // int such as -1 is shown in two's complement as 0xFFFFFFFF.
            sb.append(getTranslatedMessage(label)).append(": ").append(String.format("0x%08X", value)).append('\n');
        }
    }
}
