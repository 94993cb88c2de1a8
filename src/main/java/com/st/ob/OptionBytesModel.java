package com.st.ob;

/**
 * Row of an option bytes table: bit name, the bit itself (value column) and its description.
 */
public class OptionBytesModel {

    private final String name;
    private final Bit value;
    private final String description;

    public OptionBytesModel(String name, Bit value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public Bit getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
