/*
 * Holds one option bytes bank as its list of categories. The list passed in is kept and returned
 * as is.
 */
package com.st.ob;

import java.util.ArrayList;

/**
 * An option bytes bank: its categories.
 */
public class Bank {

    private final ArrayList<Category> categories;

    public Bank(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }
}
