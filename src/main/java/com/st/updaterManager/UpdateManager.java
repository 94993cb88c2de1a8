package com.st.updaterManager;

import com.st.api.IProgrammer;
import com.st.controllers.MainWindowController;
import com.st.controllers.Translation.LanguageUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.controlsfx.control.Notifications;

/**
 * Update Manager
 *
 */
public class UpdateManager {

    public static int UPDATES_DONE = 0;
    public static int UPDATES_AVAILABLE = 1;
    public static int UPDATES_NOK = 2;
    private static String availableUpdaterVersion = "";

    private static final JsonManager jsonManager = new JsonManager();// json manager object


    /**
     * Check for available updates.
     * Checks the presence of updates comparing downloaded Updater version with available Updater version exposed on the st server
     *
     * @return status : UPDATES_DONE when the updater is up-to-date
     *                : UPDATES_AVAILABLE when the updater is not updated, and there is a new version
     *                : UPDATES_NOK in case of failed request (connection failed or json parsing error) or invalid version
     */
    public static int checkForUpdate(MainWindowController oMainController) {


        Utility.writeLog(LanguageUtility.getTranslatedMessage("checking for updater"));

        String sServer;

        // determinate the url of the server
        sServer = Utility.getUpdaterUrlServer();
        Utility.writeLog(LanguageUtility.getTranslatedMessage("URL server:") + " " + sServer);

        String sUpdaterJsonFile = sServer + "Configs/updaterConfig.json";

        // read the updater config file from the server
        boolean bReadStatus = jsonManager.readUpdaterConfigFile(sUpdaterJsonFile);

        if (!bReadStatus) {
            Utility.writeLog(LanguageUtility.getTranslatedMessage("Can't read the updater Config file"));
            return UPDATES_NOK;
        }

        availableUpdaterVersion = jsonManager.getUpdaterVersion();

        Utility.writeLog(LanguageUtility.getTranslatedMessage("Available updater version:") + " " + availableUpdaterVersion);
        // check nullity and empty availableUpdaterVersion

        if ((availableUpdaterVersion == null) || availableUpdaterVersion.isEmpty())
            return UPDATES_NOK;
        int iAvailableUpdaterVersion = Utility.convertVersionToInt(availableUpdaterVersion);
        // invalid version
        if (iAvailableUpdaterVersion == 0)
            return UPDATES_NOK;

        String currentUpdaterVersion = FileManager.getUpdateIniParameter("Updater", "UpdaterVersion");

        Utility.writeLog(LanguageUtility.getTranslatedMessage("Current updater version:") + " " + currentUpdaterVersion);
        if (currentUpdaterVersion == null || currentUpdaterVersion.isEmpty())
            return UPDATES_AVAILABLE;

        int iCurrentUpdaterVersion = Utility.convertVersionToInt(currentUpdaterVersion);

        // invalid version
        if (iCurrentUpdaterVersion == 0)
            return UPDATES_NOK;

        String versionTmpUpdater = FileManager.LOCAL_UPDATER_PATH + "/" + "version";
        File versionFile = new File(versionTmpUpdater);
        String sTmpVersion = null;
        String sTmpUpdater;
        String sRemoteUpdaterFile;
        String updaterFile;

        int iTmpUpdaterVersion = 0;
        long localFileSize = 0;
        long remoteFileSize = 0;
        // verify if the local "version" file exists
        if (versionFile.exists()) {
            BufferedReader fileBuffer;
            try {
                fileBuffer = new BufferedReader(new FileReader(versionFile));
                try {
                    sTmpVersion = fileBuffer.readLine();

                    // read the updater file name from json file according the os name
                    String osName = Utility.getOsName();
                    updaterFile = (String) jsonManager.getUpdaterInfo(osName).get("Zip");
                    if (updaterFile == null)
                        throw new IOException("Remote Updater file name is empty");
                    sRemoteUpdaterFile = Utility.getUpdaterUrlServer() + osName.replace("_ARM", "");

                    sTmpUpdater = FileManager.LOCAL_UPDATER_PATH;
                    // build the remote updater file url
                    if (SystemUtils.IS_OS_WINDOWS)
                        sRemoteUpdaterFile += "/" + "Win-Updater" + "/" + updaterFile;
                    else if (SystemUtils.IS_OS_LINUX)
                        sRemoteUpdaterFile += "/" + updaterFile;
                    else if (SystemUtils.IS_OS_MAC) {
                        String osArch = System.getProperty("os.arch");

                        if (osArch.equals("aarch64")) {
                            sRemoteUpdaterFile += "/" + "ARM" + "/" + updaterFile;
                        } else {
                            if (osArch.equals("x86_64") || osArch.equals("amd64"))
                                sRemoteUpdaterFile += "/" + updaterFile;
                        }
                    }

                    Utility.writeLog(LanguageUtility.getTranslatedMessage("Remote Updater File URL:") + " " + sRemoteUpdaterFile);
                    Utility.writeLog(LanguageUtility.getTranslatedMessage("Temp Updater File path:") + " " + sTmpUpdater);

                    ServerAccessManage serverAccessManage = new ServerAccessManage();

                    // update the updater file path
                    sTmpUpdater += "/" + updaterFile;

                    // check if the updater zip file exist (Updater.zip)
                    if (!Files.exists(Paths.get(sTmpUpdater)))

                        // fires progress_dialog prop change to active the progress dialog in order to display the state of download
                        serverAccessManage.readHttpFile(sRemoteUpdaterFile, FileManager.LOCAL_UPDATER_PATH, MainWindowController.progressBarDialogSignal);

                    // get size of downloaded file
                    localFileSize = Files.size(Paths.get(sTmpUpdater));

                    // get size of remote file
                    HttpURLConnection urlConnection = serverAccessManage.openHttpsConnection(sRemoteUpdaterFile, 1, 0);
                    if (urlConnection != null) {
                        try {
                            remoteFileSize = (long) urlConnection.getContentLength();
                        } finally {
                            urlConnection.disconnect();
                        }
                    }
                } finally {
                    fileBuffer.close();
                }

            } catch (IOException iOException) {
                oMainController.addLogMessage(IProgrammer.MSGTYPE.Error, true, "Unable to check for tool updates.");
            }

            // in case the "version" file exists but it is empty
            if ((sTmpVersion != null) && (!sTmpVersion.isEmpty()))
            {
                // update Updater version in updater.ini
                FileManager.setUpdateIniParameter("Updater", "UpdaterVersion", sTmpVersion);
                iTmpUpdaterVersion = Utility.convertVersionToInt(sTmpVersion);
            }

            // the latest updater package is already downloaded
            if (remoteFileSize == localFileSize && remoteFileSize != 0 && iAvailableUpdaterVersion == iTmpUpdaterVersion)
            {
                Utility.writeLog("Updater: New package already downloaded");
                // update updater version in updater.ini
                FileManager.setUpdateIniParameter("Updater", "UpdaterVersion", availableUpdaterVersion);
                Utility.writeLog(LanguageUtility.getTranslatedMessage("set UpdaterVersion in")+ " updater.ini: " + availableUpdaterVersion);
                return UPDATES_DONE;
            }

            // a newer updater version is available on the server
            if (iAvailableUpdaterVersion > iTmpUpdaterVersion) {
                Utility.writeLog(LanguageUtility.getTranslatedMessage("Updater: New version available:") + " " + availableUpdaterVersion);
                return UPDATES_AVAILABLE;
            } else {
                Utility.writeLog(LanguageUtility.getTranslatedMessage("Updater: Already up-to-date"));
                return UPDATES_DONE;
            }
        } else {
            // if the "version" file does not exist
            Utility.writeLog(LanguageUtility.getTranslatedMessage("Updater: New version available:") + " " + availableUpdaterVersion);
            return UPDATES_AVAILABLE;
        }
    }

    /**
     * Copy the updater from the original zip file or from the server
     *
     * @return status : true / false according the unzip issue
     * @throws IOException
     */
    public static boolean copyUpdater(MainWindowController oMainController) throws IOException {

        String sTmpUpdater = FileManager.LOCAL_UPDATER_PATH;

        // Check for update before copying the updater zip file
        int iCheckStatus = UpdateManager.checkForUpdate(oMainController);

        String updaterFileName;
        String sOsName = Utility.getOsName();
        String macArch = Utility.getMacArch();

        updaterFileName = null;
        if (SystemUtils.IS_OS_MAC) {
            if (sOsName.contains("ARM"))
                sOsName = "MacOS_ARM";
            else
                sOsName = "MacOS";
        }
        // read the updater name from json file
        if (jsonManager.getUpdaterInfo(sOsName) != null) {
            updaterFileName = (String) jsonManager.getUpdaterInfo(sOsName).get("Zip");
        }
        if ((updaterFileName == null) || updaterFileName.isEmpty()) {
            Utility.writeLog(LanguageUtility.getTranslatedMessage("Remote Updater file name is empty"));
            return false;
        }
        if (iCheckStatus == UPDATES_DONE) {
            boolean bStatus = FileManager.unzipFile(sTmpUpdater + "/" + updaterFileName, sTmpUpdater,
                    MainWindowController.progressBarDialogSignal, true);
            if (!bStatus) {
                Utility.writeLog(LanguageUtility.getTranslatedMessage("Can't Unzip the existing zip file"));
                return false;
            }
            return true;
        } else {
            if (iCheckStatus == UPDATES_NOK) {
                Utility.writeLog(GuiConstants.Info_ServerConnectionCte);
                if (MainWindowController.progressBarDialogSignal != null) {
                    MainWindowController.progressBarDialogSignal.firePropertyChange("Dialog_SetProgress", 0, 0);
                    MainWindowController.progressBarDialogSignal.firePropertyChange("Dialog_SetProgressText", 0, GuiConstants.Info_ServerConnectionCte);
                }
                return false;
            }
        }

        Utility.writeLog(LanguageUtility.getTranslatedMessage("start download new version of updater..."));

        ServerAccessManage serverAccessMng = new ServerAccessManage();

        String remoteUpdaterPath = Utility.getUpdaterUrlServer();


        if (SystemUtils.IS_OS_MAC) {
            if (macArch.contains("ARM"))
                remoteUpdaterPath += "MacOS" + "/" + "ARM" + "/" + updaterFileName;
            else
                remoteUpdaterPath += "MacOS" + "/" + updaterFileName;
        } else if (SystemUtils.IS_OS_LINUX)
            remoteUpdaterPath += "Linux" + "/" + updaterFileName;
        else {
            remoteUpdaterPath += "Windows" + "/" + "Win-Updater" + "/" + updaterFileName;
        }

        Utility.writeLog(LanguageUtility.getTranslatedMessage("Remote Updater Path:") + " " + remoteUpdaterPath);
        Utility.writeLog(LanguageUtility.getTranslatedMessage("Local Updater Path:") + " " + sTmpUpdater + "/" + updaterFileName);

        // read the remote updater package,and get the readHttpFile error code. (10 if no error occurs)
        // fires progress_dialog prop change to active the progress dialog in order to display the state of download
        int iErrorCode = serverAccessMng.readHttpFile(remoteUpdaterPath, FileManager.LOCAL_UPDATER_PATH, MainWindowController.progressBarDialogSignal);

        // calculate the local checksum
        String localChecksum = Utility.computeChecksum(sTmpUpdater + "/" + updaterFileName);
        Utility.writeLog(LanguageUtility.getTranslatedMessage("Local checksum:") + " " + localChecksum);
        String serverChecksum = jsonManager.updaterPackageChecksum;
        Utility.writeLog(LanguageUtility.getTranslatedMessage("server checksum:") + " " + serverChecksum);
        if (iErrorCode == 10 && serverChecksum.compareToIgnoreCase(Objects.requireNonNull(localChecksum)) == 0) {

            Utility.writeLog(LanguageUtility.getTranslatedMessage("Correct Checksum, the updater package is not corrupted"));
            boolean bStatus = FileManager.unzipFile(sTmpUpdater + "/" + updaterFileName, sTmpUpdater, MainWindowController.progressBarDialogSignal, true);

            if (!bStatus) {
                if (MainWindowController.progressBarDialogSignal != null) {
                    MainWindowController.progressBarDialogSignal.firePropertyChange("Dialog_SetText", 0, GuiConstants.Error_UnzipFailCte);
                }
                return false;
            }
            Utility.writeLog(LanguageUtility.getTranslatedMessage("unzip updater file done"));
            Utility.writeLog(LanguageUtility.getTranslatedMessage("set UpdaterVersion in updater.ini:") + " " + availableUpdaterVersion);

            // change the value of updaterVersion variable in updater ini file
            FileManager.setUpdateIniParameter("Updater", "UpdaterVersion", availableUpdaterVersion);
            return true;
        } else {
            if (MainWindowController.progressBarDialogSignal != null) {
                MainWindowController.progressBarDialogSignal.firePropertyChange("Dialog_SetText", 0, GuiConstants.Error_ChecksumCheckFailCte);
            }
            return false;
        }

    }

    /**
     * Show notification to update
     */
    public static void displayNotification(String sContent) {

        Notifications notificationBuilder = Notifications.create()
                .title(LanguageUtility.getTranslatedMessage("STM32CubeProgrammer Updates")).text(sContent).graphic(null).hideAfter(Duration.seconds(10))
                .position(Pos.BOTTOM_RIGHT).onAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // When the notification received a mouse clik
                    }
                });

        notificationBuilder.showInformation();
    }

    /**
     * Check if new version of the programmer is available
     */
    public static boolean checkPrgNewVersion() {

        String urlFile = Utility.getUpdaterUrlServer() + "Configs/cubeprogConfig.json";

        // read the json file
        if (!jsonManager.readProgConfigFile(urlFile))
            return false;

        Utility.writeLog(LanguageUtility.getTranslatedMessage("Prg version available on server :") + jsonManager.prgServerVersion);

        String softwarePath = null;
        try {
            softwarePath = new File(".").getCanonicalPath();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        if (softwarePath == null)
            return false;

        softwarePath = softwarePath.replaceAll("bin", ""); // remove bin word

        //replace(\\) by (/)
        softwarePath = softwarePath.replace("\\", "/");

        String softVersion = Utility.getProgrammerVersion(softwarePath);

        // convert remote version to int
        int iRemoteVer = Utility.convertPrgVersionToInt(jsonManager.prgServerVersion);
        // convert local version to int
        int iLocalVer = Utility.convertPrgVersionToInt(softVersion);

        if (iRemoteVer > iLocalVer)
            return true;

        return false;
    }

}
