package com.st.ob;

/**
 * Equation of an address option bit: address = value * multiplier + offset.
 */
public class BitCoefficient {

    private final int multiplier;
    private final int offset;

    public BitCoefficient(int multiplier, int offset) {
        this.multiplier = multiplier;
        this.offset = offset;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public int getOffset() {
        return offset;
    }
}
