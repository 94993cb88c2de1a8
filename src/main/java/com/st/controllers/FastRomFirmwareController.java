package com.st.controllers;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Window asking the start address of a binary firmware added to the FastROM order
 */
public class FastRomFirmwareController {

    @FXML
    public Label fileName;
    @FXML
    private TextField startAddress;

    // true when the user validated a start address
    public boolean addFile = false;
    private FastRomController fastRomController = null;

    public void setFastRomController(FastRomController controller) {
        this.fastRomController = controller;
    }

    /**
     * Validate the start address (hexadecimal, 0x prefix) and close the window
     *
     * @return the start address, empty while it is not valid
     */
    @FXML
    public String validateBinFirmware(ActionEvent actionEvent) {
        String address = startAddress.getText().trim();
        if (!address.matches("0[xX][0-9a-fA-F]{1,8}")) {
            startAddress.setStyle("-fx-border-color: red;");
            return "";
        }
        startAddress.setStyle(null);
        addFile = true;
        ((Stage) startAddress.getScene().getWindow()).close();
        return address;
    }

    @FXML
    private void cancel(ActionEvent actionEvent) {
        addFile = false;
        ((Stage) startAddress.getScene().getWindow()).close();
    }
}
