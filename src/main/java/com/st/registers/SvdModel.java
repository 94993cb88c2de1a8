package com.st.registers;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the register viewer tree: a register or one of its fields, with the texts of the
 * name, value, access and address columns and the indexes of the register (and field) it shows.
 */
public class SvdModel {
    private final SvdFieldInfo info;
    private final StringProperty value;
    private final String access;
    private final String address;
    private final boolean isField;
    private final int registerIndex;
    private final int fieldIndex;

    public SvdModel(SvdFieldInfo info, String value, String access, String address, boolean isField, int registerIndex) {
        this(info, value, access, address, isField, registerIndex, -1);
    }

    public SvdModel(SvdFieldInfo info, String value, String access, String address, boolean isField, int registerIndex,
            int fieldIndex) {
        this.info = info;
        this.value = new SimpleStringProperty(value);
        this.access = access;
        this.address = address;
        this.isField = isField;
        this.registerIndex = registerIndex;
        this.fieldIndex = fieldIndex;
    }

    public SvdFieldInfo getInfo() {
        return info;
    }

    public StringProperty valueProperty() {
        return value;
    }

    public String getValue() {
        return value.get();
    }

    public void setValue(String value) {
        this.value.set(value);
    }

    /** Access as shown: ReadOnly, ReadWrite, WriteOnly or "--" (inaccessible) */
    public String getAccess() {
        return access;
    }

    public String getAddress() {
        return address;
    }

    public boolean isField() {
        return isField;
    }

    public int getRegisterIndex() {
        return registerIndex;
    }

    /** Index of the field in its register, -1 for a register row */
    public int getFieldIndex() {
        return fieldIndex;
    }
}
