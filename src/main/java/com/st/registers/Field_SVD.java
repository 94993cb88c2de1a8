/*
 * Holds one register bit field for the register viewer: name and description, access text, bit
 * position and width, and a value that alone can change after construction.
 */
package com.st.registers;

/**
 * A bit field of a register: name and description, access, position, width and value.
 */
public class Field_SVD {
    private final SvdFieldInfo info;
    private final String access;
    private final int bitOffset;
    private final int bitWidth;
    /**
     * The only mutable member. SvdAdapter masks the native value with 0xFFFFFFFFL so it stays an
     * unsigned 32-bit number: -1 arrives as 4294967295.
     */
    private long fieldValue;

    public Field_SVD(SvdFieldInfo info, String access, int bitOffset, int bitWidth, long fieldValue) {
        this.info = info;
        this.access = access;
        this.bitOffset = bitOffset;
        this.bitWidth = bitWidth;
        this.fieldValue = fieldValue;
    }

    public SvdFieldInfo getInfo() {
        return info;
    }

    public String getAccess() {
        return access;
    }

    public int getBitOffset() {
        return bitOffset;
    }

    public int getBitWidth() {
        return bitWidth;
    }

    public long getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(long fieldValue) {
        this.fieldValue = fieldValue;
    }
}
