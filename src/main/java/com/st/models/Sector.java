package com.st.models;

/**
 * One row of the sector tables of the erasing panel: the check box state, the label shown as
 * index, the raw index given to the sector erase, the start address and the size as shown.
 */
public class Sector {
    private boolean select;
    private final String index;
    private final int idx;
    private final String address;
    private final String size;

    public Sector(boolean select, String index, int idx, String address, String size) {
        this.select = select;
        this.index = index;
        this.idx = idx;
        this.address = address;
        this.size = size;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /** Label shown in the index column */
    public String getIndex() {
        return index;
    }

    /** Raw sector index as the native sector erase expects it */
    public int getIdx() {
        return idx;
    }

    public String getAddress() {
        return address;
    }

    public String getSize() {
        return size;
    }
}
