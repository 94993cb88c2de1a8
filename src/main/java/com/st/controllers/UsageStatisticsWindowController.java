package com.st.controllers;

import com.st.Analytics.AnalyticsManager;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.stage.Stage;

/**
 * Usage statistics consent window: the user accepts or declines the collection of anonymous usage data,
 * or asks to be reminded. The choice goes to AnalyticsManager; "remind me later" leaves the ask-again
 * status empty, so that Main opens this window again at the next start.
 */
public class UsageStatisticsWindowController {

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
        AnalyticsManager.setAnalyticsStatus("ENABLED");
        close("true");
    }

    @FXML
    private void decline() {
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        close("true");
    }

    @FXML
    private void remindMeLater() {
        close("");
    }

    private void close(String askAgain) {
        AnalyticsManager.setAskAgainStatus(askAgain);
        ((Stage) acceptBtn.getScene().getWindow()).close();
        AnalyticsManager.initAnalytics();
    }
}
