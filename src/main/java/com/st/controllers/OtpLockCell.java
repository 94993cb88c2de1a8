/*
 * Renders the lock column of the OTP tree table as one reused check box per cell. Each tick or
 * untick changes the row's lock value and the controller's set of words to write as locked.
 */
package com.st.controllers;

import com.st.models.OtpRegister;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * Lock column cell of the OTP table: ticking it marks the word "OTP&lt;n&gt;" to be locked on Apply.
 * Words already locked, invalid, reserved or read-only cannot be ticked; fields show nothing.
 */
class OtpLockCell extends TreeTableCell<OtpRegister, String> {

    private final OtpWindowController controller;
    private final CheckBox check = new CheckBox();

    OtpLockCell(OtpWindowController controller) {
        this.controller = controller;
        setAlignment(Pos.CENTER);
        // The row is looked up from the cell's current index when the box is clicked, because the
        // same cell is reused for different rows as the table scrolls.
        check.setOnAction(event -> {
            OtpRegister reg = controller.otpPartitionTable.getTreeItem(getIndex()).getValue();
            if (check.isSelected()) {
                reg.setOtpLock("Yes");
                controller.setWriteOtpLockWords.add(reg.getOtpWord());
            } else {
                reg.setOtpLock("No");
                controller.setWriteOtpLockWords.remove(reg.getOtpWord());
            }
        });
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        TreeItem<OtpRegister> row = empty ? null : controller.otpPartitionTable.getTreeItem(getIndex());
        if (row == null || row.getValue() == null || row.getValue().isField()) {
            setGraphic(null);
            return;
        }
        OtpRegister reg = row.getValue();
        check.setSelected("Yes".equals(item));
        // A status check returning 1 means locked or invalid. Any one of the four conditions
        // disables the box, but it still shows the row's current Yes/No value.
        check.setDisable(controller.checkProgrammingLockStatus(reg.getOtpStatus()) == 1
                || controller.checkProgrammingInvalidStatus(reg.getOtpStatus()) == 1
                || reg.getOtpName().equalsIgnoreCase("reserved")
                || reg.getOtpAccessType() == OtpRegister.ACCESS_TYPE.R_ONLY_ACCESS);
        setGraphic(check);
    }
}
