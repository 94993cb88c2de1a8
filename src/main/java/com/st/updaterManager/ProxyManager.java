package com.st.updaterManager;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;

/**
 * Proxy chosen by the application for its network accesses (the updater ini [Proxy] Type values)
 */
public class ProxyManager {

    public static final String SYSTEM_PROXY = "1";
    public static final String MANUAL_PROXY = "2";

    // proxy type set by the application, empty when the ini file decides
    private static String proxyType = "";

    /**
     * Use the proxy of the system
     */
    public static void setSystemProxy() {
        proxyType = SYSTEM_PROXY;
        System.setProperty("java.net.useSystemProxies", "true");
    }

    /**
     * Use the given proxy, with the given user and (plain) password
     */
    public static void setProxyParameters(String host, String port, String user, String password, String type) {
        proxyType = type;
        System.setProperty("java.net.useSystemProxies", "false");
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", port);
        }
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
            }
        });
    }

    /**
     * @return the proxy type set by the application ("1" system, "2" manual), empty if none was set
     */
    public static String proxyType() {
        return proxyType;
    }

    /**
     * Check that the update server can be reached with the current proxy settings
     */
    public static boolean checkForConnection() {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(Utility.getUpdaterUrlServer()).toURL().openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
