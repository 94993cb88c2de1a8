package com.st.registers;

import java.util.ArrayList;

/**
 * A register of a peripheral: name and description, access ("read-only", "write-only",
 * "read-write" or "undefined"), offset from the peripheral base, value and fields.
 */
public class Register_SVD {
    private final SvdFieldInfo info;
    private final String access;
    private final boolean inaccessible;
    private final long addressOffset;
    private long registerValue;
    private final ArrayList<Field_SVD> fields;

    public Register_SVD(SvdFieldInfo info, String access, boolean inaccessible, long addressOffset, long registerValue,
            ArrayList<Field_SVD> fields) {
        this.info = info;
        this.access = access;
        this.inaccessible = inaccessible;
        this.addressOffset = addressOffset;
        this.registerValue = registerValue;
        this.fields = fields;
    }

    public SvdFieldInfo getInfo() {
        return info;
    }

    public String getAccess() {
        return access;
    }

    /** True when the target could not be read at this register's address */
    public boolean isInaccessible() {
        return inaccessible;
    }

    public long getAddressOffset() {
        return addressOffset;
    }

    public long getRegisterValue() {
        return registerValue;
    }

    public void setRegisterValue(long registerValue) {
        this.registerValue = registerValue;
    }

    public ArrayList<Field_SVD> getFields() {
        return fields;
    }
}
