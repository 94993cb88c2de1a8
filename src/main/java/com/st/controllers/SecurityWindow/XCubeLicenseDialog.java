package com.st.controllers.SecurityWindow;

import com.st.controllers.Translation.LanguageUtility;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Modal licence agreement shown before an X-CUBE package download; the download goes on only
 * once the user has accepted it.
 */
public class XCubeLicenseDialog {
    private final Alert alert;
    private final ButtonType accept = new ButtonType(LanguageUtility.getTranslatedMessage("Accept"), ButtonBar.ButtonData.OK_DONE);
    private boolean accepted = false;

    public XCubeLicenseDialog(Stage owner) {
        alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage(
                "The package is provided under the terms of the licence agreement delivered with it. "
                        + "Do you accept these terms and want to download the package?"),
                accept, new ButtonType(LanguageUtility.getTranslatedMessage("Decline"), ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.setTitle(LanguageUtility.getTranslatedMessage("License agreement"));
        alert.setHeaderText(null);
        alert.initOwner(owner);
    }

    /** Shows the dialog and waits; closing it in any other way than Accept declines. */
    public void showAndWait() {
        accepted = alert.showAndWait().filter(accept::equals).isPresent();
    }

    public boolean isAccepted() {
        return accepted;
    }
}
