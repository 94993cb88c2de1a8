package com.st.controllers;

import com.st.Analytics.AnalyticsManager;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

/**
 * Usage statistics consent window: the user accepts or declines the collection of anonymous usage data.
 * The choice goes to AnalyticsManager; "Do not ask me again" unticked leaves the ask-again status empty,
 * so that Main opens this window again at the next start.
 */
public class UsageStatisticsWindowController {

    @FXML
    private CheckBox doNotAskAgain;

    @FXML
    private Button acceptBtn;

    /**
     * @return the ask-again status: "remindme" or "" when the window is to be shown
     */
    public String notAskAgainStatus() {
        return AnalyticsManager.askAgainStatus();
    }

    @FXML
    private void accept() {
        record("ENABLED");
    }

    @FXML
    private void decline() {
        record("DISABLED");
    }

    private void record(String status) {
        AnalyticsManager.setAnalyticsStatus(status);
        AnalyticsManager.setAskAgainStatus(doNotAskAgain.isSelected() ? "true" : "");
        ((Stage) acceptBtn.getScene().getWindow()).close();
        AnalyticsManager.initAnalytics();
    }
}
