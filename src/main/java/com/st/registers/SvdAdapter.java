package com.st.registers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.updaterManager.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.io.File;
import java.util.ArrayList;

/**
 * Turns the native SVD structures of the programmer library into the Java model read by the
 * register viewer, and passes the viewer's writes, saves and searches to the library.
 */
public class SvdAdapter {
    /** Size of a native Peripheral_Info_C (char name[50]) */
    private static final int PERIPHERAL_INFO_SIZE = 50;

    /** Registers changed in the viewer and not yet written to the target */
    public static ArrayList<ModifiedRegisters> modifiedRegisters = new ArrayList<>();

    /**
     * Folder holding the .svd files, beside the program's bin folder
     * @return the SVD folder
     */
    public static File getSvdFolder() {
        return new File(Utility.cubeProgrammerBinPath, "../SVD");
    }

    /**
     * Loads a device description from the SVD folder
     * @param svdFileName file name, e.g. "STM32F4xx.svd"
     * @return the device, or null if the library could not load it
     */
    public static Device_SVD initSvd(String svdFileName) {
        Programmer programmer = Programmer.getInstance();
        programmer.freeSvdData();
        IProgrammer.SVD_Device_Info_C info = programmer.initSvdViewer(new WString(new File(getSvdFolder(), svdFileName).getPath()));
        if (info == null) {
            return null;
        }
        String[] names = new String[info.peripheralsNbr];
        for (int i = 0; i < names.length; i++) {
            names[i] = Programmer.byteArrayToString(info.peripherals.getByteArray((long) i * PERIPHERAL_INFO_SIZE, PERIPHERAL_INFO_SIZE));
        }
        return new Device_SVD(names);
    }

    /**
     * Reads a peripheral of the loaded device with the current register values of the target
     * @param idx peripheral index
     * @return the peripheral, or null if the index is out of range
     */
    public static Peripheral_SVD getSvdPeriphInfo(int idx) {
        IProgrammer.Peripheral_SVD_C p = Programmer.getInstance().readSvdPeripheral(idx);
        if (p == null) {
            return null;
        }
        ArrayList<Register_SVD> registers = new ArrayList<>();
        if (p.registersNbr > 0 && p.registers != null) {
            for (IProgrammer.Register_SVD_C r : (IProgrammer.Register_SVD_C[]) new IProgrammer.Register_SVD_C(p.registers).toArray(p.registersNbr)) {
                ArrayList<Field_SVD> fields = new ArrayList<>();
                if (r.fieldsNbr > 0 && r.fields != null) {
                    for (IProgrammer.Field_SVD_C f : (IProgrammer.Field_SVD_C[]) new IProgrammer.Field_SVD_C(r.fields).toArray(r.fieldsNbr)) {
                        fields.add(new Field_SVD(new SvdFieldInfo(Programmer.byteArrayToString(f.name), f.description),
                                access(f.access), f.bitOffset, f.bitWidth, f.fieldValue & 0xFFFFFFFFL));
                    }
                }
                registers.add(new Register_SVD(new SvdFieldInfo(Programmer.byteArrayToString(r.name), r.description),
                        access(r.access), r.inaccessible, r.addressOffset, r.regValue & 0xFFFFFFFFL, fields));
            }
        }
        return new Peripheral_SVD(Programmer.byteArrayToString(p.name), p.baseAddress, registers);
    }

    /** Native access text, "undefined" when empty */
    private static String access(byte[] access) {
        String s = Programmer.byteArrayToString(access);
        return s.isEmpty() ? "undefined" : s;
    }

    /**
     * Writes the new value of every modified register to the target
     */
    public static void writeSvdRegisters() {
        Pointer value = new Memory(4);
        for (ModifiedRegisters reg : modifiedRegisters) {
            value.setInt(0, (int) reg.getNewRegValue());
            Programmer.getInstance().writeSvdViewerRegisters(reg.getAddress(), value);
        }
    }

    public static void savePeripheralToFile(int idx, String filePath) {
        Programmer.getInstance().saveSvdPeripheralToFile(idx, new WString(filePath));
    }

    public static void saveDeviceToFile(String filePath) {
        Programmer.getInstance().saveSvdDeviceToFile(new WString(filePath));
    }

    /**
     * Searches the loaded device
     * @param text searched text
     * @param periphIndex receives the index of the first matching peripheral
     * @param matchWholeWord match whole words only
     * @param peripheralOnly search peripheral names only
     * @return true if found
     */
    public static boolean searchForString(String text, Pointer periphIndex, boolean matchWholeWord, boolean peripheralOnly) {
        return Programmer.getInstance().searchSvd(new WString(text), periphIndex, matchWholeWord, peripheralOnly) > 0;
    }
}
