package com.st.updaterManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads the configuration files published on the update server:
 * the updater one {"Version": .., "<os>": {"Zip": .., "Checksum": <md5>}} and the programmer one {"Version": ..}
 */
public class JsonManager {

    // checksum (MD5) of the updater package of this OS
    public String updaterPackageChecksum = null;
    // programmer version available on the server
    public String prgServerVersion = null;
    private JSONObject updaterConfig = null;

    /**
     * Read the updater config file
     *
     * @return true when the file was read and parsed
     */
    public boolean readUpdaterConfigFile(String url) {
        JSONObject json = readRemoteJson(url);
        if (json == null) {
            return false;
        }
        updaterConfig = json;
        JSONObject osInfo = getUpdaterInfo(Utility.getOsName());
        updaterPackageChecksum = osInfo == null ? "" : String.valueOf(osInfo.get("Checksum"));
        return true;
    }

    public String getUpdaterVersion() {
        return updaterConfig == null ? null : (String) updaterConfig.get("Version");
    }

    /**
     * @return the updater package entry (Zip, Checksum) of the given OS, null if unknown
     */
    public JSONObject getUpdaterInfo(String os) {
        return updaterConfig == null ? null : (JSONObject) updaterConfig.get(os);
    }

    /**
     * Read the programmer config file
     *
     * @return true when the file was read and holds a version
     */
    public boolean readProgConfigFile(String url) {
        JSONObject json = readRemoteJson(url);
        prgServerVersion = json == null ? null : (String) json.get("Version");
        return prgServerVersion != null;
    }

    /**
     * Read a remote file in the background
     *
     * @return its text, null on failure
     */
    public static CompletableFuture<String> readRemoteJsonAsync(String url) {
        return CompletableFuture.supplyAsync(() -> readRemoteText(url));
    }

    private static JSONObject readRemoteJson(String url) {
        String text = readRemoteText(url);
        try {
            return text == null ? null : (JSONObject) new JSONParser().parse(text);
        } catch (ParseException | ClassCastException e) {
            Utility.writeLog("Invalid json file " + url + ": " + e);
            return null;
        }
    }

    private static String readRemoteText(String url) {
        HttpsURLConnection connection = new ServerAccessManage().openHttpsConnection(url, ServerAccessManage.USE_GET_REQUEST_METHOD, 0);
        if (connection == null) {
            return null;
        }
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return null;
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
