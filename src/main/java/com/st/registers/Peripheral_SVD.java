package com.st.registers;

import java.util.ArrayList;

/**
 * A peripheral of the loaded device with its registers and their values as last read.
 */
public class Peripheral_SVD {
    private final String name;
    private final long baseAddress;
    private final ArrayList<Register_SVD> registers;

    public Peripheral_SVD(String name, long baseAddress, ArrayList<Register_SVD> registers) {
        this.name = name;
        this.baseAddress = baseAddress;
        this.registers = registers;
    }

    public String getName() {
        return name;
    }

    public long getBaseAddress() {
        return baseAddress;
    }

    public ArrayList<Register_SVD> getRegisters() {
        return registers;
    }
}
