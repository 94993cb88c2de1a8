package com.st.registers;

/**
 * A register changed in the viewer and not yet written: its address (which alone identifies
 * it), the value read before the change, the value to write, and whether it is write-only.
 */
public class ModifiedRegisters {
    private final long address;
    private boolean writeOnly = false;
    private long oldRegValue;
    private long newRegValue;

    public ModifiedRegisters(long address) {
        this.address = address;
    }

    public long getAddress() {
        return address;
    }

    public boolean isWriteOnly() {
        return writeOnly;
    }

    public void setWriteOnly(boolean writeOnly) {
        this.writeOnly = writeOnly;
    }

    public long getOldRegValue() {
        return oldRegValue;
    }

    public void setOldRegValue(long oldRegValue) {
        this.oldRegValue = oldRegValue;
    }

    public long getNewRegValue() {
        return newRegValue;
    }

    public void setNewRegValue(long newRegValue) {
        this.newRegValue = newRegValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModifiedRegisters && ((ModifiedRegisters) o).address == address;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(address);
    }
}
