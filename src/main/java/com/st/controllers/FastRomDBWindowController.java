package com.st.controllers;

import com.st.controllers.Translation.LanguageUtility;
import com.st.updaterManager.GuiConstants;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/**
 * "Database download" window of the Fast ROM view: the last text and the progress of the database check and download,
 * as reported on MainWindowController.fastROMProgressBarDialogSignal
 */
public class FastRomDBWindowController implements MainWindowController.DownloadProgress {

    @FXML
    private Label text;
    @FXML
    private ProgressBar progressBar;

    @FXML
    private void initialize() {
        MainWindowController.fastROMProgressBarDialogSignal.addPropertyChangeListener(e -> Platform.runLater(() -> {
            switch (e.getPropertyName()) {
                case "Dialog_SetProgress" -> progressBar.setProgress(((Number) e.getNewValue()).doubleValue() / 100);
                case "Dialog_SetText", "Dialog_SetErrorText" -> text.setText(LanguageUtility.getTranslatedMessage(String.valueOf(e.getNewValue())));
                default -> { }
            }
        }));
    }

    /** A new check starts: it first connects to the server */
    @Override
    public void updateProgressBar() {
        progressBar.setProgress(0);
        text.setText(LanguageUtility.getTranslatedMessage(GuiConstants.Info_FilesLoadServerConnectionCte));
    }
}
