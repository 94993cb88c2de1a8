package com.st.ob;

/**
 * One possible value of an option bit and its meaning.
 */
public class BitValue {

    private final int value;
    private final String description;

    public BitValue(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
