package com.st.controllers;

/**
 * Background check and download of the FastROM database
 */
public class DownloadDBFastROMThread extends Thread {

    private final FastRomController controller;

    public DownloadDBFastROMThread(FastRomController controller) {
        this.controller = controller;
        setDaemon(true);
    }

    @Override
    public void run() {
        controller.downloadDataBase();
    }
}
