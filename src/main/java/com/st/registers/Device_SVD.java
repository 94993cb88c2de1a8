package com.st.registers;

/**
 * A device loaded from its SVD file: the names of its peripherals, in the native index order.
 */
public class Device_SVD {
    private final String[] peripheralNames;

    public Device_SVD(String[] peripheralNames) {
        this.peripheralNames = peripheralNames;
    }

    public String[] getPeripheralNames() {
        return peripheralNames;
    }
}
