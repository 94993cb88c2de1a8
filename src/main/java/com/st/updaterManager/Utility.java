/*
 * Helpers for the updater GUI. They pick the update server from the INI "Server"/"Prod" value,
 * with the host swappable through the update.server system property. They show translated JavaFX
 * dialogs owned by Main.parentStage and read version files into strings and comparable integers.
 * They rebuild and save the updater INI sections, detect the OS and architecture, compute MD5
 * checksums and verify file signatures with PowerShell or codesign. The static
 * cubeProgrammerBinPath is shared state that must be set before cubePrgPath, getProgrammerVersion
 * or setIniParameters run, otherwise they work from an empty path. Most failures are printed or
 * logged and turned into empty strings, null or false rather than thrown.
 */
package com.st.updaterManager;

import com.st.app.Main;
import com.st.controllers.Translation.LanguageUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.SystemUtils;

public class Utility {
    /**
     * Directory of the programmer's bin folder, assigned from outside this class; every path
     * helper below strips the trailing bin from it to get the install root.
     */
    public static String cubeProgrammerBinPath = "";
    /**
     * Base address for the validation server; like PROD_SERVER it is always passed through
     * server() so its scheme and host can be overridden.
     */
    public static String VALID_SERVER = "https://downloads.example/packs/cubeprg_ValidationServer/";
    public static String PROD_SERVER = "https://downloads.example/packs/cubeprog_test/";

    /** The server address with the scheme and host replaced by the system property update.server (e.g. https://127.0.0.1:8443), read at each use */
    public static String server(String url) {
        // Every occurrence of the default scheme-and-host prefix is replaced; when update.server
        // is unset the default is returned, so the URL comes back unchanged.
        return url.replace("https://downloads.example", System.getProperty("update.server", "https://downloads.example"));
    }

    //if server=0 then the Production server can be selected (the normal way)
    //if server=1 we need to set up the Validation server
    public static String getUpdaterUrlServer() {
        // Both branches append "Updater/" to the chosen base, so callers get the directory that
        // holds the updater packages.
        if (isProductionServer()) return server(PROD_SERVER) + "Updater/";
        else return server(VALID_SERVER) + "Updater/";
    }

    /**
     * Reads key Prod of section Server, the same names setIniParameters writes: an empty value or
     * "0" means production, and any other value, such as "1", selects validation.
     */
    public static boolean isProductionServer() {
        String serverType = FileManager.getUpdateIniParameter("Server", "Prod");
        return serverType.isEmpty() ||  serverType.equals("0");
    }


    /**
     * show message for warning
     */
    public static void showWarning(String title, String msgContent) {
        // Modal warning owned by the main stage; the title and content go through the translator,
        // and the header is cleared so only the content text is shown.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(LanguageUtility.getTranslatedMessage(title));
        alert.setHeaderText(null);
        alert.setContentText(LanguageUtility.getTranslatedMessage(msgContent));
        alert.initOwner(Main.parentStage);
        Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
        // requireNonNull makes a missing icon resource fail with NullPointerException instead of
        // passing a null URL to Image.
        alertStage.getIcons().add(new Image(Objects.requireNonNull(Utility.class.getResource("/images/Icon32.png")).toString()));
        alert.showAndWait();
    }

    /**
     * Show error message
     */
    public static void showError(String title, String text) {
        // Builds a custom error dialog with an image, the translated text and a "Do not show this
        // message again" box, then records that choice in the INI when OK is pressed.
        Dialog<ButtonType> dialog = new Dialog<>();
        VBox vBox = new VBox();
        HBox stBox = new HBox();
        stBox.setId("error");
        vBox.setId("vError");

        ImageView stImage = new ImageView(new javafx.scene.image.Image(Objects.requireNonNull(Utility.class.getResource("/images/ProgrammerAbout.png")).toString()));
        Text stLabel = new Text(LanguageUtility.getTranslatedMessage(text));
        stLabel.setId("Error");

        Label dummy = new Label("     ");
        CheckBox checkBox = new CheckBox(LanguageUtility.getTranslatedMessage("Do not show this message again"));

        vBox.getChildren().addAll(dummy, stLabel, checkBox);
        VBox.setMargin(checkBox, new Insets(10, 0, 10, 0));

        stBox.getChildren().addAll(stImage, vBox);
        HBox.setMargin(stImage, new Insets(0, 10, 0, 0));

        ButtonType buttonOK = new ButtonType(LanguageUtility.getTranslatedMessage("OK"));
        ButtonType buttonCancel = new ButtonType(LanguageUtility.getTranslatedMessage("Cancel"));

        dialog.getDialogPane().setContent(stBox);
        dialog.getDialogPane().getButtonTypes().add(buttonOK);
        dialog.getDialogPane().getButtonTypes().add(buttonCancel);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(LanguageUtility.getTranslatedMessage(title));
        dialog.initOwner(Main.parentStage);
        final Window window = dialog.getDialogPane().getScene().getWindow();
        // Both custom ButtonTypes carry no cancel role, so a JavaFX Dialog would otherwise ignore
        // the window close button; this handler hides the window directly and leaves the result
        // empty.
        window.setOnCloseRequest(event -> window.hide());

        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(Objects.requireNonNull(Utility.class.getResource("/images/Icon32.png")).toString()));

        Optional<ButtonType> result = dialog.showAndWait();

        // Only OK stores the choice: checked writes ShowAgain=0, unchecked writes 1; Cancel or
        // closing the window leaves the INI untouched.
        if (result.isPresent()) {
            if (result.get() == buttonOK) {
                if (checkBox.isSelected()) {
                    FileManager.setUpdateIniParameter("Windows", "ShowAgain", "0");
                } else {
                    FileManager.setUpdateIniParameter("Windows", "ShowAgain", "1");
                }
            }

        }
    }

    public static void errorMessage(String message) {
        // Plain error alert with translated content; the OK button text is forced to the
        // untranslated "OK".
        Alert a = new Alert(Alert.AlertType.ERROR, LanguageUtility.getTranslatedMessage(message));
        a.setHeaderText(null);
        a.getDialogPane().getButtonTypes().remove(ButtonType.CANCEL);
        ((Button) a.getDialogPane().lookupButton(ButtonType.OK)).setText("OK");
        a.initOwner(Main.parentStage);
        a.showAndWait();
    }

    /**
     * Same layout as showError without the check box and with a single OK button, so closing the
     * window works normally and nothing is returned or saved.
     */
    public static void showMsg(String title, String text) {
        Dialog<ButtonType> dialog = new Dialog<>();
        VBox vBox = new VBox();
        HBox stBox = new HBox();
        stBox.setId("Msg");
        vBox.setId("vMsg");

        ImageView stImage = new ImageView(new javafx.scene.image.Image(Objects.requireNonNull(Utility.class.getResource("/images/ProgrammerAbout.png")).toString()));
        Text stLabel = new Text(LanguageUtility.getTranslatedMessage(text));
        stLabel.setId("Msg");

        Label dummy = new Label("     ");
        vBox.getChildren().addAll(dummy, stLabel);

        stBox.getChildren().addAll(stImage, vBox);
        HBox.setMargin(stImage, new Insets(0, 10, 0, 0));

        ButtonType buttonOK = new ButtonType("OK");
        dialog.getDialogPane().setContent(stBox);
        dialog.getDialogPane().getButtonTypes().add(buttonOK);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(LanguageUtility.getTranslatedMessage(title));

        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(Objects.requireNonNull(Utility.class.getResource("/images/Icon32.png")).toString()));

        dialog.initOwner(Main.parentStage);
        dialog.showAndWait();

    }

    /**
     * Turns cubeProgrammerBinPath into the install root with forward slashes.
     */
    public static String cubePrgPath() {
        String softwarePath = cubeProgrammerBinPath;
        // The regex drops a trailing separator, "bin" and an optional separator, replacing them
        // with "/": "C:\Tools\Prg\bin\" becomes "C:\Tools\Prg/", then "C:/Tools/Prg/" after the
        // next line.
        softwarePath = softwarePath.replaceAll("[\\\\/]bin[\\\\/]?$", "/");
        softwarePath = softwarePath.replace("\\", "/");
        return softwarePath;
    }
    /**
     * Get the programmer version
     */
    public static String getProgrammerVersion(String softwarePath) {

        String currentVersion = "";

        // The path is rebuilt from cubeProgrammerBinPath with the same trailing-bin removal as
        // cubePrgPath, then bin/version under it is read.
        softwarePath = cubeProgrammerBinPath.replaceAll("[\\\\/]bin[\\\\/]?$", "/");

        try {
            File myObj = new File(softwarePath + "/bin/version");
            Scanner myReader = new Scanner(myObj);

            // Each line overwrites the previous one, so the last line of the file is the version;
            // an empty file or a missing file (FileNotFoundException) gives "".
            while (myReader.hasNextLine()) {
                currentVersion = myReader.nextLine();
            }

            myReader.close();

        } catch (FileNotFoundException e) {
            System.out.println("An error occurred on get Programmer Version");

        }
        return currentVersion;
    }

    /**
     * Return the version of Updater Gui
     */
    public static String getUpdaterVersion() {
        // The version file sits in the local updater directory on Windows but in /tmp/updater on
        // macOS and Linux.
        String updaterVersion = "";
        String versionFile = FileManager.LOCAL_UPDATER_PATH + "/version";
        if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX) {
            versionFile = "/tmp/updater/version";
        }

        try {
            File file = new File(versionFile);

            // A missing file is skipped without an error and "" is returned; otherwise the last
            // line wins, as in getProgrammerVersion.
            if (file.exists()) {
                Scanner myReader = new Scanner(file);
                while (myReader.hasNextLine()) {
                    updaterVersion = myReader.nextLine();

                    // Every line read is logged, not only the final one.
                    writeLog(LanguageUtility.getTranslatedMessage("Updater version") + ": " + updaterVersion);
                }

                myReader.close();
            }
        } catch (FileNotFoundException e) {
            Utility.writeLog(LanguageUtility.getTranslatedMessage("An error occurred while reading the Updater version."));
        }
        return updaterVersion;
    }


    public static String getProgrammerPath() {
        // Per-user data directory under the home folder, a hidden dot-directory on Linux and
        // macOS; the log file and cleanup use it.
        String userProfile = SystemUtils.USER_HOME;
        String programmerPath = "";
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
            programmerPath = userProfile + "/.STM32CubeProgrammer/";
        } else {
            programmerPath = userProfile + "/STMicroelectronics/STM32CubeProgrammer/";
        }
        return programmerPath;
    }


    /**
     * Write messages to Updater_Gui_Log.txt
     */

    public static void writeLog(String log) {
        // Appends one timestamped line per call, in month/day/year 12-hour format with AM/PM,
        // opening and closing the file each time; failures only print to stdout.
        String logFile = getProgrammerPath() + "/Updater_Gui_Log.txt";
        try {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a");
            String formattedDate = sdf.format(date);
            // true opens in append mode and creates the file if missing, though not its parent
            // directory.
            FileWriter myWriter = new FileWriter(logFile, true);
            myWriter.write(formattedDate + " " + log + "\n");
            myWriter.close();
        } catch (IOException e) {
            System.out.println("An error occurred.");
        }

    }


    /**
     * Set the updater parameters
     */

    public static void setIniParameters() {


        // Rebuilds the updater INI: path, version and JRE values are always rewritten from the
        // current install, while user settings such as proxy, ShowAgain, LastUpdate and
        // EnableUpdater are read back and kept.
        String softwarePath = null;
        try {
            softwarePath = new File(".").getCanonicalPath();
            softwarePath = cubeProgrammerBinPath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Utility.writeLog(softwarePath);

        // Same normalization as cubePrgPath, so SoftwarePath is stored as the install root with
        // forward slashes.
        softwarePath = softwarePath.replaceAll("[\\\\/]bin[\\\\/]?$", "/");
        softwarePath = softwarePath.replace("\\", "/");
        String softVersion = Utility.getProgrammerVersion(softwarePath);

        String jreVersion = System.getProperty("java.version");
        String jreArchitecture = System.getProperty("sun.arch.data.model");
        String updaterVersion = Utility.getUpdaterVersion();

        // The INI is loaded only if it exists; otherwise the sections start empty and save() below
        // creates the file.
        File iniFile = new File(FileManager.PROGRAMMER_PATH + FileManager.INI_FILE);
        INIConfiguration config = new INIConfiguration();

        try {
            if (iniFile.exists()) {
                FileHandler handler = new FileHandler(config);
                handler.load(iniFile);

            }

            SubnodeConfiguration pathSection = config.getSection("Path");
            pathSection.setProperty("SoftwarePath", softwarePath);
            pathSection.setProperty("UpdaterPath", Paths.get(FileManager.LOCAL_UPDATER_PATH).toAbsolutePath().toString().replace("\\", "/"));


            SubnodeConfiguration programmerSection = config.getSection("Programmer");
            programmerSection.setProperty("SoftVersion", softVersion);
            programmerSection.setProperty("JreVersion", jreVersion);
            programmerSection.setProperty("JreArchitecture", jreArchitecture);
            // An existing non-empty EnableUpdater value is kept as is; a missing or empty one
            // defaults to "true".
            if (programmerSection.getProperty("EnableUpdater") != null &&
                    (!programmerSection.getProperty("EnableUpdater").toString().isEmpty())) {
                programmerSection.setProperty("EnableUpdater", programmerSection.getProperty("EnableUpdater").toString());
            } else {
                programmerSection.setProperty("EnableUpdater", "true");
            }

            SubnodeConfiguration updaterSection = config.getSection("Updater");
            updaterSection.setProperty("UpdaterVersion", updaterVersion);


            SubnodeConfiguration proxySection = config.getSection("Proxy");
            // Each proxy key is rewritten with its current value or a default, so a fresh INI gets
            // the full set: Type 1, empty host, user and password.
            proxySection.setProperty("Type", proxySection.getString("Type", "1"));
            proxySection.setProperty("HttpName", proxySection.getString("HttpName", ""));

            int testValue;
            try {
                // Non-numeric Test or HttpPort values are reset to 0 and 80 rather than stopping
                // the save.
                testValue = Integer.parseInt(proxySection.getString("Test", "0"));
            } catch (NumberFormatException e) {
                testValue = 0;
            }
            proxySection.setProperty("Test", testValue);

            int port;
            try {
                port = Integer.parseInt(proxySection.getString("HttpPort", "80"));
            } catch (NumberFormatException e) {
                port = 80;
            }
            proxySection.setProperty("HttpPort", port);

            proxySection.setProperty("User", proxySection.getString("User", ""));
            proxySection.setProperty("Password", proxySection.getString("Password", ""));

            SubnodeConfiguration serverSection = config.getSection("Server");
            int serverType = 1;
            // Prod is 0 (production) when the version has no "-" or contains "-RC": "2.15.0" and
            // "2.15.0-RC1" give 0, "2.15.0-B01" gives 1, and an empty version (no "-") gives 0.
            if (Utility.getProgrammerVersion(Utility.cubePrgPath()).contains("-RC") ||
                    !Utility.getProgrammerVersion(Utility.cubePrgPath()).contains("-")) {
                serverType = 0;
            }
            serverSection.setProperty("Prod", serverType);

            SubnodeConfiguration windowsSection = config.getSection("Windows");

            int showAgain;
            try {
                // ShowAgain defaults to 1 and falls back to 1 on a non-numeric value; showError
                // writes the same key.
                showAgain = Integer.parseInt(windowsSection.getString("ShowAgain", "1"));
            } catch (NumberFormatException e) {
                showAgain = 1;
            }
            windowsSection.setProperty("ShowAgain", showAgain);

            SubnodeConfiguration timeDateSection = config.getSection("TimeDate");
            timeDateSection.setProperty("LastUpdate", timeDateSection.getString("LastUpdate", ""));

            // Saving happens only if no ConfigurationException occurred before it; a failed load
            // skips the save and leaves the file unchanged.
            FileHandler handler = new FileHandler(config);
            handler.save(iniFile);

        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Convert Programmer String Version to integer
     */

    public static int convertPrgVersionToInt(String version) {
        // Null or empty gives 0; any other string must contain major.minor.micro or an
        // IllegalArgumentException is thrown.
        if (version == null || version.isEmpty()) return 0;
        int iVersion = 0;

        //major.minor.micro.qualifier
        Pattern versionPattern = Pattern.compile("(\\d+)\\.{1}(\\d+)\\.{1}(\\d+)(?:\\.{1}(\\w+))?");

        Matcher m = versionPattern.matcher(version);
        // find() searches anywhere in the string, so text around the numbers is allowed:
        // "v2.15.3-RC1" matches 2, 15 and 3.
        if (!m.find())
            throw new IllegalArgumentException("Version must be in form <major>.<minor>.<micro>.<qualifier>");

        int groups = m.groupCount();

        if (groups != 4)
            throw new IllegalArgumentException("Version must be in form <major>.<minor>.<micro>.<qualifier>");

        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int micro = Integer.parseInt(m.group(3));
        String qualifier = m.group(4);

        // Two decimal digits are kept for minor and micro: 2.15.3 gives 2*10000 + 15*100 + 3 =
        // 21503.
        iVersion = major * 10000 + minor * 100 + micro;

        return iVersion;
    }

    public static int convertVersionToInt(String version) {
        int iVersion = 0;
        if (version != null && !version.isEmpty()) {
            // Each run of digits becomes a base-100 digit: "2.15.3" gives ((2*100)+15)*100+3 =
            // 21503, matching convertPrgVersionToInt; "v1.2" splits into "", "1", "2", the empty
            // part is skipped and the result is 102.
            for (String element : version.split("\\D+")) {
                if (!element.isEmpty()) iVersion = iVersion * 100 + Integer.parseInt(element);
            }
        }

        return iVersion;
    }

    /**
     * Get the Os Arch
     */

    public static String getWindowsOsArch() {
        // The result reflects the running JVM's bitness, not the OS: "Win32" or "Win64" on
        // Windows, "" elsewhere or for any other data model value.
        String sOsArch = "";

        //win32 or win64
        String jreArchitecture = System.getProperty("sun.arch.data.model");

        if (SystemUtils.IS_OS_WINDOWS) { //Win32 or Win64

            if (jreArchitecture.equals("32"))
                sOsArch = "Win32";
            else if (jreArchitecture.equals("64"))
                sOsArch = "Win64";
        }
        return sOsArch;

    }

    /**
     * Get the OS name
     */
    public static String getOsName() {
        // Gives "Windows", "Linux", "MacOS_ARM" or "MacOS", or "" on other systems; the Mac choice
        // comes from getMacArch.
        String osName = "";

        if (SystemUtils.IS_OS_WINDOWS)
            osName = "Windows";
        if (SystemUtils.IS_OS_LINUX)
            osName = "Linux";
        else if (SystemUtils.IS_OS_MAC) {
            if (getMacArch().contains("ARM"))
                osName = "MacOS_ARM";
            else
                osName = "MacOS";
        }
        return osName;

    }

    public static String getOs() {
        String sOs = "";

        if (SystemUtils.IS_OS_WINDOWS) {

            // On Windows the raw os.name property is returned, such as "Windows 10"; Linux gives
            // "Linux" and macOS gives getMacArch's "Mac" or "Mac ARM".
            Properties sysProps = System.getProperties();
            if (sysProps != null && sysProps.get("os.name") != null)
                sOs = sysProps.get("os.name").toString();
        } else if (SystemUtils.IS_OS_LINUX)
            sOs = "Linux";
        else if (SystemUtils.IS_OS_MAC)
            sOs = getMacArch();

        return sOs;
    }

    public static String getMachineArch() {
        String sMachineOs = "";

        if (SystemUtils.IS_OS_WINDOWS) { //Win32 or Win64

            // Unlike getWindowsOsArch, this asks the OS itself through wmic, so a 32-bit JVM on
            // 64-bit Windows still reports Win64.
            ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c",
                    "wmic OS get OSArchitecture");

            builder.redirectErrorStream(true);
            Process proc = null;

            try {
                proc = builder.start();
            } catch (IOException e) {
                System.out.println("Unable to get machine architecture");
            }

            // If the process could not start, "" is returned; otherwise any "64" in the joined
            // output selects Win64 and everything else Win32.
            if (proc != null) {
                String result = getStringFromInputStream(proc.getInputStream());

                if (result.contains("64")) {
                    sMachineOs = "Win64";
                } else {
                    sMachineOs = "Win32";
                }
            }
        } else if (SystemUtils.IS_OS_LINUX) { //for Arm linux it will be Linux
            sMachineOs = "Linux";
        } else if (SystemUtils.IS_OS_MAC) { //for Arm Mac it will be Mac ARM
            sMachineOs = getMacArch();
        }

        return sMachineOs;
    }

    public static String getMacArch() {
        String sOS = "Mac";

        // Only an aarch64 os.arch gives "Mac ARM"; Intel Macs and every non-Mac system get "Mac".
        if (SystemUtils.IS_OS_MAC) {
            String osArch = System.getProperty("os.arch");
            if (osArch.equals("aarch64"))
                sOS = "Mac ARM";
        }
        return sOS;


    }

    private static String getStringFromInputStream(InputStream is) {


        BufferedReader bReader = null;

        // Reads until end of stream and joins the lines with no separator, so newlines are
        // dropped; on an IOException the text read so far is returned and the reader is still
        // closed.
        StringBuilder sBuilder = new StringBuilder();

        String line;

        try {
            bReader = new BufferedReader(
                    new InputStreamReader(is));

            while ((line = bReader.readLine()) != null) {
                sBuilder.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sBuilder.toString();
    }

    public static String computeChecksum(String filePath) {
        Path path = Paths.get(filePath);

        // A missing file gives null; read, process or digest failures below also give null.
        if (!Files.exists(path)) return null;

        String checksum = null;

        // On macOS the md5 command's output is used; since getStringFromInputStream drops
        // newlines, the last 32 characters are the hex hash.
        if (SystemUtils.IS_OS_MAC) {  //on Mac, try the md5 command first
            ProcessBuilder builder = new ProcessBuilder("md5", filePath);

            builder.redirectErrorStream(true);
            Process proc;

            try {
                proc = builder.start();
            } catch (IOException e) {
                return null;
            }
            String result = getStringFromInputStream(proc.getInputStream());

            String md5Checksum = result.substring(result.length() - 32); //md5 output ends with the 32-character hash

            if (!md5Checksum.isEmpty()) checksum = md5Checksum; // if we have md5 command
        }

        // The Java fallback runs off macOS or when the md5 output gave nothing; the whole file is
        // loaded into memory.
        if (checksum == null) { // if not Mac or if we did not get the checksum
            byte[] data;
            try {
                data = Files.readAllBytes(path);
            } catch (IOException e) {
                return null;
            }
            byte[] hash;
            try {
                hash = MessageDigest.getInstance("MD5").digest(data);
            } catch (NoSuchAlgorithmException e) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x writes each byte as two lowercase hex digits, so the 16-byte MD5 becomes a
                // 32-character string in the same form as the md5 command's output.
                sb.append(String.format("%02x", b));
            }
            checksum = sb.toString();
        }

        return checksum;
    }

    /**
     * Clear the Updater_Gui_Log.txt
     */
    public static void cleanupUpdaterGuiLog() {
        String updaterLogFile = Utility.getProgrammerPath() + "/Updater_Gui_Log.txt";

        // The log is truncated only if it already exists; a missing file is not created.
        if (Files.exists(Paths.get(updaterLogFile))) {
            try (FileWriter fileWriter = new FileWriter(updaterLogFile, false)) { //false = overwrite existing
                fileWriter.write("");
            } catch (IOException e) {
                System.err.println("An error occurred while clearing the file content Updater_Gui_Log.txt");
            }
        }
    }


    private static boolean checkWindowsSignature(String filePath) {
        // Starts as true and each failed check clears it: PowerShell failure, invalid signature,
        // no Subject, no SERIALNUMBER, or a serial that differs from expectedSerialNumber.
        boolean signatureMatches = true;
        String expectedSerialNumber = "54298350";
        try {
            // single quotes are doubled so the path stays inside the PowerShell string literal
            String powerShellCommand = String.format(
                    "$signature = Get-AuthenticodeSignature -FilePath '%s'; " +
                            "if ($signature.Status -eq 'Valid') { " +
                            "   $certificate = $signature.SignerCertificate; " +
                            "   $certificate | Select-Object Subject | Format-List; " +
                            "} else { " +
                            "   'Invalid or no signature'; " +
                            "}", filePath.replace("'", "''"));

            // PowerShell prints the signer's Subject as a list when the Authenticode status is
            // Valid, or a fixed marker string otherwise; the marker is matched below.
            Process powerShellProcess = Runtime.getRuntime().exec(new String[]{"powershell.exe", "-Command", powerShellCommand});

            BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            // The whole output is read before waitFor, so the process cannot block on a full pipe;
            // a non-zero exit code counts as a failed check.
            int exitCode = powerShellProcess.waitFor();

            if (exitCode == 0) {
                String result = output.toString().trim();
                if (result.contains("Invalid or no signature")) {
                    return false;
                } else {
                    System.out.println("Certificate Information:\n" + result);
                    // The Subject may span several lines in Format-List output;
                    // getSignatureSubject joins them so the SERIALNUMBER regex sees one string.
                    String subject = getSignatureSubject(result);
                    if (subject.isEmpty()) signatureMatches = false;

                    // Extract the SERIALNUMBER from the signature's Subject line
                    String subjectSerialNumber = "";
                    // The serial is taken up to the next comma, so "SERIALNUMBER=123, C=X" yields
                    // "123".
                    Matcher matcher = Pattern.compile("SERIALNUMBER=([^,]+)").matcher(subject);
                    if (matcher.find()) {
                        subjectSerialNumber = matcher.group(1).trim();
                    } else {
                        signatureMatches = false;
                    }

                    if (!subjectSerialNumber.equals(expectedSerialNumber)) signatureMatches = false;
                }
            } else {
                signatureMatches = false;
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("An error occurred: " + e.getMessage());
            signatureMatches = false;
        }
        return signatureMatches;
    }


    private static String getSignatureSubject(String result) {
        StringBuilder subjectBuilder = new StringBuilder();
        // Collects from the first line whose trimmed text starts with "Subject" and joins trimmed
        // lines with no spaces, so a value wrapped mid-word is rejoined.
        boolean subjectStarted = false;

        for (String lineContent : result.split("\n")) {
            if (lineContent.trim().startsWith("Subject")) {
                subjectStarted = true;
            }
            if (subjectStarted) {
                subjectBuilder.append(lineContent.trim());
            }
            // Collection stops after a line ending in "NL" or at the end of the output; with no
            // Subject line the result is "".
            if (subjectStarted && lineContent.trim().endsWith("NL")) {
                break;
            }
        }

        return subjectBuilder.toString();
    }


    private static boolean checkMacSignature(String filePath) {
        boolean signatureMatches = true;
        // codesign -dvvv writes its details to stderr, so the error stream is merged into stdout
        // below to make TeamIdentifier readable.
        String expectedTeamIdentifier = "GN36UZ5PDF";
        String teamIdentifier;
        try {
            // Run codesign command
            ProcessBuilder processBuilder = new ProcessBuilder("codesign", "-dvvv", filePath);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            // Read output
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            teamIdentifier = null;
            while ((line = reader.readLine()) != null) {
                // Only the first TeamIdentifier line is used, and the value is the text after the
                // first "="; if no such line appears, teamIdentifier stays null.
                if (line.contains("TeamIdentifier=")) {
                    teamIdentifier = line.split("=")[1].trim();
                    break;
                }
            }
            int exitCode = process.waitFor();

            if (exitCode == 0) {
                // A null or different identifier, or a non-zero codesign exit, makes the result
                // false.
                if (!expectedTeamIdentifier.equals(teamIdentifier)) signatureMatches = false;
            } else signatureMatches = false;
        } catch (IOException | InterruptedException e) {
            signatureMatches = false;
        }
        return signatureMatches;

    }

    public static boolean checkFileSignature(String filePath) {
        // Windows and macOS dispatch to their checkers; on Linux and any other OS the initial true
        // is returned without a check.
        boolean signatureMaches = true;
        if (SystemUtils.IS_OS_WINDOWS)
            signatureMaches = checkWindowsSignature(filePath);
        else if (SystemUtils.IS_OS_MAC)
            signatureMaches = checkMacSignature(filePath);

        return signatureMaches;
    }
}
