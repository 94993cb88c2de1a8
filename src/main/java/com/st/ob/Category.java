package com.st.ob;

import java.util.ArrayList;

/**
 * A named group of option bits (one titled pane of the option bytes panel, one word of the OTP).
 */
public class Category {

    private final String name;
    private final ArrayList<Bit> bits;

    public Category(String name, ArrayList<Bit> bits) {
        this.name = name;
        this.bits = bits;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Bit> getBits() {
        return bits;
    }
}
