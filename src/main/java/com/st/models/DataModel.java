package com.st.models;

/**
 * One row of the firmware table of the Fast ROM window: file (or file segment) name, size and
 * destination address, all as shown.
 */
public class DataModel {
    private final String fileName;
    private final String size;
    private final String destination;

    public DataModel(String fileName, String size, String destination) {
        this.fileName = fileName;
        this.size = size;
        this.destination = destination;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSize() {
        return size;
    }

    public String getDestination() {
        return destination;
    }
}
