package com.st.ob;

import java.util.ArrayList;

/**
 * An option bit (field): its description, width, position, access and current value.
 */
public class Bit {

    /** How the value is shown and edited */
    public enum DisplayNode {
        CHECKBOX, COMBOBOX, TEXTFIELDS, TEXTFIELD
    }

    private final String name;
    private final String description;
    private final int bitWidth;
    private final ArrayList<BitValue> values;
    private final BitCoefficient equation;
    private int bitValue;
    private final int bitOffset;
    private final int access;

    public Bit(String name, String description, int bitWidth, ArrayList<BitValue> values, BitCoefficient equation, int bitValue, int bitOffset, int access) {
        this.name = name;
        this.description = description;
        this.bitWidth = bitWidth;
        this.values = values;
        this.equation = equation;
        this.bitValue = bitValue;
        this.bitOffset = bitOffset;
        this.access = access;
    }

    /**
     * A one-bit field is a check box, a field with listed values a combo box,
     * an address field (with an equation) a value/address pair, anything else a text field.
     */
    public DisplayNode getDisplay() {
        if (bitWidth == 1) {
            return DisplayNode.CHECKBOX;
        }
        if (!values.isEmpty()) {
            return DisplayNode.COMBOBOX;
        }
        if (equation != null && equation.getMultiplier() != 0) {
            return DisplayNode.TEXTFIELDS;
        }
        return DisplayNode.TEXTFIELD;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getBitWidth() {
        return bitWidth;
    }

    public ArrayList<BitValue> getValues() {
        return values;
    }

    public BitCoefficient getEquation() {
        return equation;
    }

    public int getBitValue() {
        return bitValue;
    }

    public void setBitValue(int bitValue) {
        this.bitValue = bitValue;
    }

    public int getBitOffset() {
        return bitOffset;
    }

    public int getBitAccess() {
        return access;
    }
}
