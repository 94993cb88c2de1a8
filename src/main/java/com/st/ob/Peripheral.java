package com.st.ob;

import java.util.ArrayList;

/**
 * Option bytes (or OTP) description of a device: its banks.
 */
public class Peripheral {

    private final String name;
    private final String description;
    private final ArrayList<Bank> banks;

    public Peripheral(String name, String description, ArrayList<Bank> banks) {
        this.name = name;
        this.description = description;
        this.banks = banks;
    }

    public ArrayList<Bank> getBanks() {
        return banks;
    }
}
