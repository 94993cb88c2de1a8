/*
 * Drives the security panel's password-protected RDP regression actions (lock, unlock and disable
 * for levels 1 and 2, plus the OEM lock status and AuthID readouts) by checking the user's key
 * text, asking for confirmation and calling the Programmer singleton. Each key action follows the
 * same path: reject empty parts, parse each part with Long.decode, check each part is exactly 10
 * characters, show an OK/Cancel confirmation, then call the programmer and report the outcome
 * through mainController's progress bar and percent label. The number of key parts (four or two)
 * comes from configController.b.deviceId, except in unlockRDP2, where the iPwdNbr argument decides
 * it. Both setConfigController and setMainController must be called before any action method,
 * because every action dereferences those controllers without a null guard.
 */
package com.st.controllers.SecurityWindow;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;
import com.st.utility.Utility;

import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * Holds no key state between calls; every action parses its key parts again from the strings
 * passed in and keeps them only in local variables.
 */
public class RDPRegWithPwdController {
    /**
     * Gives the connection state, the access-port selector and the deviceId that picks the key
     * layout; it is null until setConfigController is called.
     */
    private ConfigController configController = null;
    private MainWindowController mainController = null;
    /**
     * Taken from Programmer.getInstance(), so every call to the device in this class goes through
     * that shared instance.
     */
    private final  Programmer prog = Programmer.getInstance();


    //=========================================================================================
    // method to set the configuration controller of the software
    //=========================================================================================
    public void setConfigController(ConfigController configCtrl) {
        // Must run before any action method, since deviceId, isConnected and connect/disconnect
        // are all read through this reference.
        configController = configCtrl;
    }
    //=========================================================================================
    // method to set the main controller of the software
    //=========================================================================================
    public void setMainController(MainWindowController mainCtrl) {
        // Must run before any confirmed action, since progress and the percent label are updated
        // through this reference.
        mainController = mainCtrl;
    }

    //=========================================================================================
    // method returning the OEM1 and OEM2 lock status texts
    //=========================================================================================
    public String[] getOEMStatus()
    {
        // Read once per call; the switch below treats it as two flags, with 1 for OEM1, 2 for OEM2
        // and 3 for both.
        int OEMLockStatus = prog.getOEMLockstatus();

        String[] statusTexts = new String[2] ;
        // Index 0 is the OEM1 text and index 1 the OEM2 text; for example, status 2 gives { "
        // not active", "   active" } after translation, with the three leading spaces kept for
        // alignment.
        switch (OEMLockStatus)
        {
            case 1:
                statusTexts[0] = "   " + LanguageUtility.getTranslatedMessage("active");
                statusTexts[1] = "   " + LanguageUtility.getTranslatedMessage("not active");
                break;
            case 2:
                statusTexts[0] = "   " + LanguageUtility.getTranslatedMessage("not active");
                statusTexts[1] = "   " + LanguageUtility.getTranslatedMessage("active");
                break;
            case 3:
                statusTexts[0] = "   " + LanguageUtility.getTranslatedMessage("active");
                statusTexts[1] = "   " + LanguageUtility.getTranslatedMessage("active");
                break;
            // Covers 0 and every value other than 1, 2 and 3, reporting both keys as not active.
            default:
                statusTexts[0] = "   " + LanguageUtility.getTranslatedMessage("not active");
                statusTexts[1] = "   " + LanguageUtility.getTranslatedMessage("not active");
                break;
        }
        return statusTexts ;
    }
    //=========================================================================================
    // method called to lock the RDP-1
    //=========================================================================================
    public void lockRDP1(Button LockRDP1, String pwdRDP1First,String pwdRDP1Second,String pwdRDP1Third,String pwdRDP1Forth)
    {
        // Variables for the 4 passwords
        long firstQuarterPassword = 0;
        long secondQuarterPassword = 0;
        long thirdQuarterPassword = 0;
        long forthQuarterPassword = 0;
        // Check if one of the parameters is empty
        if (((configController!= null) && (configController.b.deviceId == 1161 || configController.b.deviceId == 1113 || configController.b.deviceId == 1108)&& (pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty()|| pwdRDP1Third.isEmpty()
                || pwdRDP1Forth.isEmpty())) || (Objects.requireNonNull(configController).b.deviceId != 1161 && configController.b.deviceId != 1113 && configController.b.deviceId != 1108 && (pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty ())) ) {
            // Devices 1161, 1113 and 1108 need all four parts, and every other device needs the
            // first two; if configController is null the first test is skipped and
            // Objects.requireNonNull then throws NullPointerException.
            Utility.messagePopup(Alert.AlertType.ERROR, "Your OEM1 key should not be empty", "", null, true);
            return;
        }
        // Decode the password parts
        if ((configController.b.deviceId == 1161  || configController.b.deviceId == 1113 || configController.b.deviceId == 1108)&&( !pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty() && !pwdRDP1Third.isEmpty() && !pwdRDP1Forth.isEmpty()))
        {
            try
            {
                // Long.decode accepts hex with a 0x, 0X or # prefix, octal with a leading 0, or
                // decimal; for example, "0xFFFFFFFF" becomes 4294967295, which fits in a long
                // without a sign problem.
                firstQuarterPassword = Long.decode(pwdRDP1First);
                secondQuarterPassword = Long.decode(pwdRDP1Second);
                thirdQuarterPassword = Long.decode(pwdRDP1Third);
                forthQuarterPassword = Long.decode(pwdRDP1Forth);

            }
            catch (NumberFormatException e)
            {
                // Any part that Long.decode cannot parse ends the call here, before the length
                // check and before any dialog opens.
                Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                return;
            }
        }
        else if (!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty() )
        {
            try
            {
                // Parts three and four stay 0 on this path, and that zero pair is what gets passed
                // to LockRDP1 for two-part devices.
                firstQuarterPassword = Long.decode(pwdRDP1First);
                secondQuarterPassword = Long.decode(pwdRDP1Second);

            }
            catch (NumberFormatException e)
            {
                Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                return;
            }
        }

        // Check the key sizes
        if ((configController.b.deviceId == 1161 || configController.b.deviceId == 1113|| configController.b.deviceId == 1108)&&(pwdRDP1First.length() != 10 || pwdRDP1Second.length() != 10 || pwdRDP1Third.length() != 10 || pwdRDP1Forth.length() != 10))
        {
            // Parsing alone does not fix the width, so this check requires exactly 10 characters
            // per part, which fits a 0x prefix plus eight hex digits such as "0x12345678"; a valid
            // decimal such as "305419896" (9 characters) is rejected here.
            Utility.messagePopup(Alert.AlertType.ERROR, "For U0 and U3 : Your OEM1 key must be composed of 128 bits: first , Second ,Third & forth Size must be 32 bits", "", null, true);
            return;
        }
        else if ((configController.b.deviceId == 1154 || configController.b.deviceId == 1153 || configController.b.deviceId == 1109
                || configController.b.deviceId == 1170 || configController.b.deviceId == 1200) && (pwdRDP1First.length() != 10 || (pwdRDP1Second.length() != 10)))
        {
            // Only device IDs 1154, 1153, 1109, 1170 and 1200 are width-checked as two-part keys;
            // an ID in neither list reaches the dialog with any non-empty parts that parse.
            Utility.messagePopup(Alert.AlertType.ERROR, "For U5 and WBA : Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits", "", null, true);
            return;
        }


        // Button is not pressed
        if (!LockRDP1.isPressed())
        {

            // The dialog text depends on the key: every required part equal to 0xFFFFFFFF (written
            // only as upper or lower case hex, not mixed) selects the removal wording, and any
            // other key selects the locking wording.
            Alert alert;
            // An all-0xFFFFFFFF key removes the regression password
            if (((configController.b.deviceId == 1161 || configController.b.deviceId == 1113|| configController.b.deviceId == 1108)
                    && (pwdRDP1First.equals("0xFFFFFFFF") || pwdRDP1First.equals("0xffffffff"))
                    && (pwdRDP1Second.equals("0xFFFFFFFF") || pwdRDP1Second.equals("0xffffffff"))
                    && (pwdRDP1Third.equals("0xFFFFFFFF") || pwdRDP1Third.equals("0xffffffff"))
                    && (pwdRDP1Forth.equals("0xFFFFFFFF") || pwdRDP1Forth.equals("0xffffffff")))
                    || (configController.b.deviceId == 1154 || configController.b.deviceId == 1153 || configController.b.deviceId == 1109 || configController.b.deviceId == 1170 || configController.b.deviceId == 1200)
                    && (pwdRDP1First.equals("0xFFFFFFFF") || pwdRDP1First.equals("0xffffffff"))
                    && (pwdRDP1Second.equals("0xFFFFFFFF") || pwdRDP1Second.equals("0xffffffff")))
            {
                // Only the wording differs; the same LockRDP1 call with the parsed values runs in
                // both cases.
                alert = new Alert(Alert.AlertType.CONFIRMATION,
                                    LanguageUtility.getTranslatedMessage(
                                "Remove the RDP regression with password from level 1"));
            }
            else
            {
                alert = new Alert(Alert.AlertType.CONFIRMATION,
                        LanguageUtility.getTranslatedMessage(
                                "Locking the RDP regression from level 1 with a password."));
            }


            // Setting the owner ties the modal dialog to the button's window, so getScene() must
            // be non-null, meaning the button has to be in a displayed scene.
            alert.setHeaderText(null);
            alert.initOwner(LockRDP1.getScene().getWindow());

            // customize buttons
            ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Lock RDP1"));

            // show and get result
            Optional<ButtonType> result = alert.showAndWait();
            // A CONFIRMATION alert brings its own OK and Cancel buttons, which the lookups above
            // rename; a result that is neither leaves the method without any device call.
            if (result.isPresent() && result.get() == ButtonType.CANCEL)
            {
                return;
            }
            // process confirm button
            if (result.isPresent() && result.get() == ButtonType.OK)
            {
                // The analytics event is sent before the device call, so it is recorded even when
                // the lock then fails.
                AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword","true",false);
                // Progress is set to 0 and then to -1 before the blocking programmer call starts.
                mainController.setProgress(0);
                mainController.setProgress(-1);

                int lockrdp1Status = 0;
                // A non-zero return is treated as success and zero as failure.
                lockrdp1Status = prog.LockRDP1(firstQuarterPassword,secondQuarterPassword,thirdQuarterPassword,forthQuarterPassword);

                // Success
                if (lockrdp1Status != 0)
                {
                    // The UI updates are queued on the JavaFX application thread; on success the
                    // controller disconnects and reconnects so that the session restarts after the
                    // option change.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            mainController.setProgress(1);
                            mainController.percent.setText("100%");
                            configController.disconnect();
                            configController.connect();
                        }});
                }
                // Failed
                else
                {

                    // On failure the progress is set to 2 with a 0% label, and the connection is
                    // left as it is.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            mainController.setProgress(2);
                            mainController.percent.setText("0%");
                        }});
                }
            }
        }
    }
    //=========================================================================================
    // method called to unlock the RDP-1
    //=========================================================================================
    public void unlockRDP1(Button UnlockRDP1,String pwdRDP1First,String pwdRDP1Second,String pwdRDP1Third,String pwdRDP1Forth)
    {
        // Returns without any message when no target is connected, unlike lockRDP1, which checks
        // no connection state.
        if (!configController.isConnected) return;
        // The gate below needs all four parts for 1161, 1113 and 1108, lets 1170 and 1200 through
        // even when empty (the length check then rejects them), and needs the first two parts for
        // all other IDs.
        int unlockrdp1Status;
        // Variables for the 4 passwords
        long firstQuarterPassword = 0;
        long secondQuarterPassword = 0;
        long thirdQuarterPassword = 0;
        long forthQuarterPassword = 0;
        // Check that the needed parameters are not empty

        if (((configController.b.deviceId != 1161 && configController.b.deviceId != 1113 && configController.b.deviceId != 1108) || (!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty() && !pwdRDP1Third.isEmpty() && !pwdRDP1Forth.isEmpty()))
                && (configController.b.deviceId == 1161 || configController.b.deviceId == 1113 || configController.b.deviceId == 1170
                || configController.b.deviceId == 1200 || configController.b.deviceId == 1108 || (!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty())))
        {



            // Decode the password parts
            if ((configController.b.deviceId == 1161 ||configController.b.deviceId == 1113|| configController.b.deviceId == 1108) && (!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty() && !pwdRDP1Third.isEmpty() && !pwdRDP1Forth.isEmpty()))
            {
                try
                {
                    // The same four-part parsing as in lockRDP1; a parse error shows a popup and
                    // stops before the dialog.
                    firstQuarterPassword = Long.decode(pwdRDP1First);
                    secondQuarterPassword = Long.decode(pwdRDP1Second);
                    thirdQuarterPassword = Long.decode(pwdRDP1Third);
                    forthQuarterPassword = Long.decode(pwdRDP1Forth);

                }
                catch (NumberFormatException e)
                {
                    // An unparsable part ends the call before the width checks, so the user sees
                    // only the parse error.
                    Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                    return;
                }
            }
            else if (  !pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty() )
            {
                try
                {
                    // Two-part keys leave parts three and four at 0 for UnLockRDP1.
                    firstQuarterPassword = Long.decode(pwdRDP1First);
                    secondQuarterPassword = Long.decode(pwdRDP1Second);

                }
                catch (NumberFormatException e)
                {
                    Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                    return;
                }
            }

            // Check for U0 and U3

            if ((configController.b.deviceId == 1161  || configController.b.deviceId == 1113|| configController.b.deviceId == 1108) && (pwdRDP1First.length() != 10 || pwdRDP1Second.length() != 10 || pwdRDP1Third.length() != 10 || pwdRDP1Forth.length() != 10))
            {
                // For example, "0xABCD" (6 characters) is rejected here even though it parsed; all
                // four parts must be exactly 10 characters.
                Utility.messagePopup(Alert.AlertType.ERROR, "For U0 and U3 : Your OEM1 key must be composed of 128 bits: first, Second, Third & Forth Size must be  32 bits", "", null, true);
                return;
            }

            else if ((configController.b.deviceId == 1154 || configController.b.deviceId == 1153 || configController.b.deviceId == 1109 || configController.b.deviceId == 1170 || configController.b.deviceId == 1200) && (pwdRDP1First.length() != 10 || pwdRDP1Second.length() != 10 ))
            {
                // For 1170 or 1200 with both fields empty, parsing was skipped and the empty
                // strings fail this length test, so the popup comes from here and not from the
                // empty check.
                Utility.messagePopup(Alert.AlertType.ERROR, "For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits", "", null, true);
                return;
            }



            // Button is not pressed
            if (!UnlockRDP1.isPressed()) {

                // Passing an empty button array keeps the confirmation type's default OK and
                // Cancel buttons, which the lookups below depend on.
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Unlocking the RDP regression from level 1 with a password."), new ButtonType[]{});
                alert.setHeaderText(null);
                alert.initOwner(UnlockRDP1.getScene().getWindow());

                // customize buttons
                ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
                ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Unlock RDP1"));

                // show and get result
                Optional<ButtonType> result = alert.showAndWait();
                // Cancel or a dismissed dialog leaves the device untouched.
                if (result.isPresent() && result.get() == ButtonType.CANCEL) {
                    return;
                }
                // process confirm button
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    // This sends the same analytics event as the lock actions.
                    AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword","true",false);
                    mainController.setProgress(0);
                    mainController.setProgress(-1);
                    unlockrdp1Status = 0;

                    // Unlike the lock and disable paths, a successful unlock does not disconnect
                    // and reconnect; only the progress and label change.
                    unlockrdp1Status = prog.UnLockRDP1(firstQuarterPassword, secondQuarterPassword,thirdQuarterPassword, forthQuarterPassword);
                    // Success

                    if (unlockrdp1Status != 0) {

                        // The progress and label updates are queued on the JavaFX application
                        // thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainController.setProgress(1);
                                mainController.percent.setText("100%");
                            }
                        });
                    } else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainController.setProgress(2);
                                mainController.percent.setText("0%");
                            }
                        });
                    }
                }

            }
        }
        else
        {
            // Reached only when the key-presence gate above fails; the connection check at the top
            // has already passed.
            Utility.messagePopup(Alert.AlertType.ERROR, "Your OEM1 key should not be empty", "", null, true);
        }
    }
    //=========================================================================================
    // method called to disable the password for RDP-1
    //=========================================================================================
    public int disablePasswordRDP1(Button DisablePswdRDP1)
    {
        // Stays 0 when the button is pressed, on Cancel, or when the dialog closes without a
        // choice, so callers see 0 for both "not done" and "failed".
        int disablePasswordRDP1 = 0;
        // Button is not pressed
        if (!DisablePswdRDP1.isPressed()) {

            Alert alert;
            // The disable action takes no key, so there is no parsing or width check before the
            // dialog.
            alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Disable the RDP regression with a password."), new ButtonType[]{});

            alert.setHeaderText(null);
            alert.initOwner(DisablePswdRDP1.getScene().getWindow());

            // customize buttons
            ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply"));

            // show and get result
            Optional<ButtonType> result = alert.showAndWait();
            // Cancel returns 0 at once without touching the progress bar.
            if (result.isPresent() && result.get() == ButtonType.CANCEL) {
                return 0;
            }
            // process confirm button
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // Unlike the lock and unlock actions, no analytics event is sent here.
                mainController.setProgress(0);
                mainController.setProgress(-1);
                // The raw programmer status is kept and returned, with non-zero treated as
                // success.
                disablePasswordRDP1 = prog.DisablePswdRDP1();
                // Success
                if (disablePasswordRDP1 != 0)
                {
                    // On success the controller reconnects, as after a lock, so the session
                    // reflects the option change.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                            mainController.percent.setText("100%");
                            configController.disconnect();
                            configController.connect();
                        }
                    });
                }
                // Failed
                else
                {

                    // On failure the progress is set to 2 with a 0% label and no reconnect.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2);
                            mainController.percent.setText("0%");
                        }
                    });
                }
            }
        }
        // Returns the status from DisablePswdRDP1, or 0 when the device was not called.
        return disablePasswordRDP1;
    }
    //=========================================================================================
    // method called to lock the RDP-2
    //=========================================================================================
    public void lockRDP2(Button LockRDP2 ,String pwdRDP2First,String pwdRDP2Second,String pwdRDP2Third,String pwdRDP2Forth)
    {
        // Parts that are never parsed stay 0 and are passed to LockRDP2 as 0.
        long firstQuarterPassword = 0;
        long secondQuarterPassword = 0;
        long thirdQuarterPassword = 0;
        long forthQuarterPassword = 0;

        // Returns without any message when disconnected.
        if (!configController.isConnected) return;
        // Check if both first parameters are empty


        if (pwdRDP2First.isEmpty() &&  pwdRDP2Second.isEmpty() )
        {
            // The popup appears only when both of the first two parts are empty; for example, ""
            // and "0x1" pass here and are caught later by the 10-character check for listed device
            // IDs.
            Utility.messagePopup(Alert.AlertType.ERROR, "Your OEM2 key should not be empty", "", null, true);
            return;
        }

        // Decode the password parts
        if ((configController.b.deviceId == 1161 ||configController.b.deviceId == 1113|| configController.b.deviceId == 1108)&&(!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() && !pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty()))
        {
            try
            {
                // Four parts are parsed only when all four are present; a four-part device with a
                // blank part skips parsing and is rejected by the width check below.
                firstQuarterPassword = Long.decode(pwdRDP2First);
                secondQuarterPassword = Long.decode(pwdRDP2Second);
                thirdQuarterPassword = Long.decode(pwdRDP2Third);
                forthQuarterPassword = Long.decode(pwdRDP2Forth);

            }
            catch (NumberFormatException e)
            {
                // A parse failure shows the popup and stops before the width checks.
                Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                return;
            }
        }
        else if ((configController.b.deviceId != 1161 && configController.b.deviceId != 1113 && configController.b.deviceId != 1108) && !pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() )
        {
            try
            {
                // Requires both of the first two parts; with either one blank, parsing is skipped
                // and the width check below reports it.
                firstQuarterPassword = Long.decode(pwdRDP2First);
                secondQuarterPassword = Long.decode(pwdRDP2Second);

            }
            catch (NumberFormatException e)
            {
                Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                return;
            }
        }



        // Check the key sizes
        if ((configController.b.deviceId == 1161 || configController.b.deviceId == 1113|| configController.b.deviceId == 1108)&&(pwdRDP2First.length() != 10 || pwdRDP2Second.length() != 10 || pwdRDP2Third.length() != 10 || pwdRDP2Forth.length() != 10))
        {
            // Each of the four parts must be 10 characters, for example "0x0000FFFF".
            Utility.messagePopup(Alert.AlertType.ERROR, "For U0 and U3 : Your OEM2 key must be composed of 128 bits: first, Second, Third & Forth Size must be 32 bits", "", null, true);
            return;
        }
        else if ((configController.b.deviceId == 1154 || configController.b.deviceId == 1153 || configController.b.deviceId == 1109 || configController.b.deviceId == 1170 || configController.b.deviceId == 1200) && (pwdRDP2First.length() != 10 || (pwdRDP2Second.length() != 10)))
        {
            // The same two-part width rule as level 1 applies to device IDs 1154, 1153, 1109, 1170
            // and 1200.
            Utility.messagePopup(Alert.AlertType.ERROR, " For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits", "", null, true);
            return;
        }


        // Button is not pressed
        if (!LockRDP2.isPressed())
        {

            // Here the removal wording is chosen with compareToIgnoreCase, so any mix of upper and
            // lower case such as "0xFfFfFfFf" matches, and the 0x prefix may also be 0X.
            Alert alert;
            // An all-0xFFFFFFFF key removes the regression password
            if (((configController.b.deviceId == 1161 || configController.b.deviceId == 1113|| configController.b.deviceId == 1108)&& pwdRDP2First.compareToIgnoreCase("0xFFFFFFFF") == 0
                    && pwdRDP2Second.compareToIgnoreCase("0xFFFFFFFF") == 0
                    && pwdRDP2Third.compareToIgnoreCase("0xFFFFFFFF") == 0
                    && pwdRDP2Forth.compareToIgnoreCase("0xFFFFFFFF") == 0)
                    || (configController.b.deviceId == 1154 || configController.b.deviceId == 1153 || configController.b.deviceId == 1109 || configController.b.deviceId == 1170 || configController.b.deviceId == 1200)
                    && pwdRDP2First.compareToIgnoreCase("0xFFFFFFFF") == 0
                    && pwdRDP2Second.compareToIgnoreCase("0xFFFFFFFF") == 0)
            {

                // Only the message changes; LockRDP2 is called with the parsed values either way.
                alert = new Alert(Alert.AlertType.CONFIRMATION,
                        LanguageUtility.getTranslatedMessage(
                                "Remove the RDP regression with password from level 2"));
            }
            else
            {
                alert = new Alert(Alert.AlertType.CONFIRMATION,
                        LanguageUtility.getTranslatedMessage(
                                "Locking the RDP regression from level 2 with a password."));
            }


            // The owner window comes from the button's scene, which must be shown.
            alert.setHeaderText(null);
            alert.initOwner(LockRDP2.getScene().getWindow());

            // customize buttons
            ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Lock RDP2"));

            // show and get result
            Optional<ButtonType> result = alert.showAndWait();
            // Cancel or closing the dialog returns before any analytics event or device call.
            if (result.isPresent() && result.get() == ButtonType.CANCEL)
            {
                return;
            }
            // process confirm button
            if (result.isPresent() && result.get() == ButtonType.OK)
            {
                // This is the same event name as for the level 1 actions.
                AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword","true",false);
                mainController.setProgress(0);
                mainController.setProgress(-1);

                int lockrdp2Status = 0;
                // A non-zero status counts as success and triggers a reconnect, as for level 1.
                lockrdp2Status = prog.LockRDP2(firstQuarterPassword,secondQuarterPassword,thirdQuarterPassword,forthQuarterPassword);

                // Success
                if (lockrdp2Status != 0)
                {
                    // Disconnect and connect run on the JavaFX application thread after the
                    // progress update.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            mainController.setProgress(1);
                            mainController.percent.setText("100%");
                            configController.disconnect();
                            configController.connect();
                        }});
                }
                // Failed
                else
                {

                    // On failure only the progress state 2 and the 0% label are set.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {

                            mainController.setProgress(2);
                            mainController.percent.setText("0%");
                        }});
                }
            }
        }
    }
    //=========================================================================================
    // method called to unlock the RDP-2
    //=========================================================================================
    public void unlockRDP2(Button UnlockRDP2 ,String pwdRDP2First,String pwdRDP2Second,String pwdRDP2Third,String pwdRDP2Forth,int iPwdNbr)
    {
        // Selects the last entry of the access-port list and uses its index as AP for the unlock
        // call; this change to the selection stays visible in the UI even if the method returns
        // early.
        configController.accessPort.getSelectionModel().selectLast();
        // For example, a list of three ports gives AP = 2.
        int AP = configController.accessPort.getSelectionModel().getSelectedIndex();
        long firstQuarterPassword = 0;
        long secondQuarterPassword = 0;
        long thirdQuarterPassword = 0;
        long forthQuarterPassword = 0;
        // Unlike the other level 2 actions, a disconnected target is not rejected; it takes the
        // else branch, which parses the key without an empty check.
        if (configController.isConnected)
        {
            // Check if the parameters are empty
            if ((pwdRDP2First.isEmpty() &&  pwdRDP2Second.isEmpty() && iPwdNbr == 2) || (pwdRDP2First.isEmpty() &&  pwdRDP2Second.isEmpty() && pwdRDP2Third.isEmpty() && pwdRDP2Forth.isEmpty()  && iPwdNbr == 4) )
            {

                // With iPwdNbr 4, the popup needs all four parts empty; partly filled keys go on
                // to the width check, and any value of iPwdNbr other than 2 or 4 never triggers
                // this popup.
                Utility.messagePopup(Alert.AlertType.ERROR, "Your OEM2 key should not be empty", "", null, true);
                return;
            }
            // Decode the password parts
            if ((!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() && !pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty()) && iPwdNbr == 4)
            {
                try
                {
                    // Four parts are used only when iPwdNbr is 4 and all four are present;
                    // otherwise the two-part branch can still parse the first two.
                    firstQuarterPassword = Long.decode(pwdRDP2First);
                    secondQuarterPassword = Long.decode(pwdRDP2Second);
                    thirdQuarterPassword = Long.decode(pwdRDP2Third);
                    forthQuarterPassword = Long.decode(pwdRDP2Forth);

                }
                catch (NumberFormatException e)
                {
                    Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                    return;
                }
            }
            else if (  !pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() )
            {
                try
                {
                    // When connected, parts three and four stay 0 for a two-part key.
                    firstQuarterPassword = Long.decode(pwdRDP2First);
                    secondQuarterPassword = Long.decode(pwdRDP2Second);

                }
                catch (NumberFormatException e)
                {
                    Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                    return;
                }
            }
        }
        else
        {
            // Decode the password parts
            if ((!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() && !pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty()) && iPwdNbr == 4)
            {
                try
                {
                    // When disconnected, a complete four-part key is parsed the same way.
                    firstQuarterPassword = Long.decode(pwdRDP2First);
                    secondQuarterPassword = Long.decode(pwdRDP2Second);
                    thirdQuarterPassword = Long.decode(pwdRDP2Third);
                    forthQuarterPassword = Long.decode(pwdRDP2Forth);

                }
                catch (NumberFormatException e)
                {
                    Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                    return;
                }
            }
            else if (  !pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() )
            {
                try
                {
                    // This path runs when disconnected and the four-part branch did not apply
                    // (iPwdNbr is not 4, or a later part is blank); the first two parts are parsed
                    // and the last two get a fixed constant instead of 0.
                    firstQuarterPassword = Long.decode(pwdRDP2First);
                    secondQuarterPassword = Long.decode(pwdRDP2Second);
                    // Long.decode on this literal cannot fail, so only the first two parts can
                    // reach the catch.
                    thirdQuarterPassword = Long.decode("0xBADDBADD");
                    forthQuarterPassword = Long.decode("0xBADDBADD");

                }
                catch (NumberFormatException e)
                {
                    Utility.messagePopup(Alert.AlertType.ERROR, "Invalid address", "", null, true);
                    return;
                }
            }
        }



        // Check the key sizes
        if (iPwdNbr == 4 && (pwdRDP2First.length() != 10 || pwdRDP2Second.length() != 10 || pwdRDP2Third.length() != 10 || pwdRDP2Forth.length() != 10))
        {
            // The width rule follows iPwdNbr and not deviceId, so a caller passing 4 gets the
            // 128-bit check on any device.
            Utility.messagePopup(Alert.AlertType.ERROR, "For U0 and U3 : Your OEM2 key must be composed of 128 bits: first , Second, third & forth Size must be 32 bits ", "", null, true);
            return;
        }
        else if (iPwdNbr == 2 && (pwdRDP2First.length() != 10 || (pwdRDP2Second.length() != 10)))
        {
            // Any iPwdNbr other than 2 or 4 skips both width checks and goes straight to the
            // dialog.
            Utility.messagePopup(Alert.AlertType.ERROR, "For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits ", "", null, true);
            return;
        }

        // Button is not pressed
        if (!UnlockRDP2.isPressed())
        {

            // The empty button array keeps the default OK and Cancel buttons for the renaming
            // below.
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Unlocking the RDP regression from level 2 with a password."), new ButtonType[]{});
            alert.setHeaderText(null);
            alert.initOwner(UnlockRDP2.getScene().getWindow());
            // customize buttons
            ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply Unlock RDP2"));
            // show and get result
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.CANCEL)
            {
                return;
            }
            // process confirm button
            if (result.isPresent() && result.get() == ButtonType.OK)
            {
                // This sends the same analytics event as the other regression actions.
                AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword","true",false);
                mainController.setProgress(0);
                mainController.setProgress(-1);

                int unlockrdp2Status = 0;

                // The probe type picks the call: J-Link gets its own config sync and unlock
                // function, and everything else goes through the ST-LINK path.
                if (configController.isJlinkTarget())
                {
                    // The J-Link configuration is synchronised before UnLockRDP2Jlink so that the
                    // call uses the current settings from the panel.
                    configController.synchronizeJLinkConfig();
                    unlockrdp2Status = prog.UnLockRDP2Jlink(firstQuarterPassword,secondQuarterPassword,thirdQuarterPassword,forthQuarterPassword,AP);
                }
                else
                {
                    // The ST-LINK settings are synchronised and a target interface is created
                    // without connecting before UnLockRDP2 runs, which lets the unlock run on the
                    // ST-LINK path without an existing connection.
                    configController.synchronizeStlinkConfig();
                    prog.CreateTargetInterfaceWithoutConnection("STLINK");
                    unlockrdp2Status = prog.UnLockRDP2(firstQuarterPassword,secondQuarterPassword,thirdQuarterPassword,forthQuarterPassword,AP);
                }
                // Success
                if (unlockrdp2Status != 0)
                {
                    // Success updates only the progress and label; no reconnect is done.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            mainController.setProgress(1);
                            mainController.percent.setText("100%");
                        }});
                    // isJlinkTarget is checked again here and not cached, so the answer comes from
                    // the current config state.
                    if (configController.isJlinkTarget())
                    {
                        // For J-Link targets, a modal information dialog asks the user to power
                        // the board off and on, and this method blocks until it is closed.
                        Alert message = new Alert(Alert.AlertType.INFORMATION, LanguageUtility.getTranslatedMessage("Please perform a power cycle by powering off then on your device."), new ButtonType[]{});
                        message.setHeaderText("JLink - External Power");
                        message.initOwner(UnlockRDP2.getScene().getWindow());
                        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the dialog's
                        // minimum height follows its preferred height and the message is not cut
                        // off.
                        message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                        message.showAndWait();
                    }
                }
                // Failed
                else
                {

                    // On failure the progress is set to 2 with a 0% label and no power-cycle
                    // prompt.
                    Platform.runLater(new Runnable() {
                        @Override public void run() {

                            mainController.setProgress(2);
                            mainController.percent.setText("0%");
                        }});
                }
            }
        }
    }
    //=========================================================================================
    // method called to disable the password for RDP-2
    //=========================================================================================
    public int disablePasswordRDP2(Button DisablePswdRDP2)
    {
        // Stays 0 when the button is pressed, the user cancels or the dialog closes without a
        // choice.
        int DisablePasswordRDP2 = 0;
        // Button is not pressed
        if (!DisablePswdRDP2.isPressed())
        {

            Alert alert ;
            // The empty button array keeps the OK and Cancel buttons that are renamed below.
            alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage("Disable the RDP regression with a password."), new ButtonType[]{});

            alert.setHeaderText(null);
            alert.initOwner(DisablePswdRDP2.getScene().getWindow());

            // customize buttons
            ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
            ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(LanguageUtility.getTranslatedMessage("Apply"));

            // show and get result
            Optional<ButtonType> result = alert.showAndWait();
            // Cancel returns 0 before any progress change or device call.
            if (result.isPresent() && result.get() == ButtonType.CANCEL) {

                return 0;
            }
            // process confirm button
            if (result.isPresent() && result.get() == ButtonType.OK) {

                mainController.setProgress(0);
                mainController.setProgress(-1);
                // No analytics event is sent here; the returned value is handed back to the caller
                // unchanged.
                DisablePasswordRDP2 = prog.DisablePswdRDP2();

                // Success

                if (DisablePasswordRDP2 != 0)
                {
                    // On success the controller reconnects on the JavaFX application thread, as
                    // after the other option changes.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1);
                            mainController.percent.setText("100%");
                            configController.disconnect();
                            configController.connect();
                        }
                    });

                }
                // Failed
                else
                {

                    // On failure the progress is set to 2 with a 0% label.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {

                            mainController.setProgress(2);
                            mainController.percent.setText("0%");
                        }
                    });
                }
            }
        }
        // Returns the DisablePswdRDP2 status, or 0 when the device was not called.
        return DisablePasswordRDP2;
    }


    //=========================================================================================
    // method called to refresh  AuthID
    //=========================================================================================
    public void refreshAuthID( TextField AuthID)
    {
      // The device is queried before the progress bar is reset, so the reset to 0 and -1 happens
      // after the value is already known.
      int getAuthID = prog.getAuthID() ;

            // Set Progress Bar
            mainController.setProgress (0);
            // Three cases follow: 0 is failure, 255 has no usable ID and shows placeholder text,
            // and any other value is shown in upper-case hex.
            mainController.setProgress(-1);
            if(getAuthID != 0)
            {
                // For 255, progress is set to 1 directly on the current thread and the percent
                // label is not changed, unlike the other branches, which queue their updates.
                if(getAuthID == 255)
                {
                    // The same "0x---" text is used for 0 below, so the field alone cannot tell
                    // 255 apart from failure.
                    AuthID.setText("0x---");
                    mainController.setProgress(1);
                }
                else
                {
                    // Integer.toHexString gives lower-case digits with no padding, so for example
                    // 26 becomes "1a", then "1A", and finally "0x1A".
                    String temp = Integer.toHexString(getAuthID);
                    temp = temp.toUpperCase();
                    temp = "0x" + temp;
                    AuthID.setText(temp);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {

                            mainController.setProgress(1);
                            mainController.percent.setText("100%");
                        }
                    });
                }
            }
            else
            {
                // A zero result clears the field to "0x---" and reports failure with progress 2.
                AuthID.setText("0x---");
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {


                        mainController.setProgress(2);
                        mainController.percent.setText("0%");

                    }
                });

            }
    }

    /**
     * Shows a modal error dialog owned by the given window, with no header, and blocks until the
     * user closes it; the minimum height set to USE_PREF_SIZE lets long messages fit.
     */
    private void showAlert(Window win, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, new ButtonType[]{});
        alert.setHeaderText(null);
        alert.initOwner(win);
        alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        alert.showAndWait();
    }
    //=========================================================================================
    // Get a qsValue uint32_t
    //=========================================================================================
    private int getUint32tValue(String qsValue)
    {
        // Parses a 32-bit value given either as hex with a lower-case 0x prefix or as signed
        // decimal.
        int result =0;
        // The prefix check is case-sensitive, so "0XFF" falls to parseInt and throws
        // NumberFormatException.
        if(qsValue.startsWith("0x"))
        {
            // parseUnsignedInt keeps all 32 bits, so "0xFFFFFFFF" returns -1 as an int, and more
            // than eight hex digits throw NumberFormatException.
            result =  Integer.parseUnsignedInt(qsValue.substring(2),16);
        }
        else
        {
            // Decimal input must fit a signed int; "4294967295" throws NumberFormatException even
            // though its hex form is accepted above.
            result =  Integer.parseInt(qsValue);
        }
        return result;
    }

}
