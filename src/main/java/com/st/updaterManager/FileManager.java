package com.st.updaterManager;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.SystemUtils;

/**
 * Folders of the programmer and of the updater, access to the updater ini file and unzip of the downloaded packages
 */
public class FileManager {

    // per-user folder of the programmer (holds the ini file, the logs and the downloaded databases)
    public static String PROGRAMMER_PATH = Utility.getProgrammerPath();
    public static String INI_FILE = "updater.ini";
    // working folder of the updater (holds its version file and its package)
    public static String LOCAL_UPDATER_PATH = SystemUtils.IS_OS_WINDOWS ? System.getProperty("java.io.tmpdir") + "updater" : "/tmp/updater";

    private static INIConfiguration loadIni() throws ConfigurationException {
        INIConfiguration config = new INIConfiguration();
        File iniFile = new File(PROGRAMMER_PATH + INI_FILE);
        if (iniFile.exists()) {
            new FileHandler(config).load(iniFile);
        }
        return config;
    }

    /**
     * Read a parameter of the updater ini file
     *
     * @return the value, empty when the file or the key is missing
     */
    public static String getUpdateIniParameter(String section, String key) {
        try {
            return loadIni().getSection(section).getString(key, "");
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
            return "";
        }
    }

    /**
     * Write a parameter in the updater ini file
     */
    public static void setUpdateIniParameter(String section, String key, String value) {
        try {
            INIConfiguration config = loadIni();
            config.getSection(section).setProperty(key, value);
            new FileHandler(config).save(new File(PROGRAMMER_PATH + INI_FILE));
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Get the proxy parameters of the updater ini file: Type, HttpName, HttpPort, User and Password
     */
    public static HashMap<String, String> getProxyParameter() {
        HashMap<String, String> parameters = new HashMap<>();
        for (String key : new String[]{"Type", "HttpName", "HttpPort", "User", "Password"}) {
            parameters.put(key, getUpdateIniParameter("Proxy", key));
        }
        // same default as the one written at start (system proxy)
        if (parameters.get("Type").isEmpty()) {
            parameters.put("Type", ProxyManager.SYSTEM_PROXY);
        }
        return parameters;
    }

    /**
     * Unzip a file keeping its folders
     *
     * @param zipFile path of the zip file
     * @param destDir folder receiving the files
     * @param signal progress dialog to update, may be null
     * @param executable true to make the extracted files executable (updater program)
     * @return false when the zip file does not exist
     */
    public static boolean unzipFile(String zipFile, String destDir, PropertyChangeSupport signal, boolean executable) throws IOException {
        if (!new File(zipFile).isFile()) {
            return false;
        }
        Path dest = new File(destDir).toPath().toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(zipFile)) {
            int count = 0;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Entry outside of the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    if (executable) {
                        target.toFile().setExecutable(true);
                    }
                }
                if (signal != null) {
                    signal.firePropertyChange("Dialog_SetProgress", -1, 100 * ++count / zip.size());
                }
            }
        }
        return true;
    }
}
