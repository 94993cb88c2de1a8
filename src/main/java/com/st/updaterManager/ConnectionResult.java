package com.st.updaterManager;

import javax.net.ssl.HttpsURLConnection;

/**
 * Result of a connection check: its status and the connection that was used (null when none could be opened)
 */
public class ConnectionResult {

    private final boolean success;
    private final HttpsURLConnection connection;

    public ConnectionResult(boolean success, HttpsURLConnection connection) {
        this.success = success;
        this.connection = connection;
    }

    public boolean isSuccess() {
        return success;
    }

    public HttpsURLConnection getConnection() {
        return connection;
    }
}
