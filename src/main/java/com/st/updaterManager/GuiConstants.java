/*
 * User-facing texts of the updater, the download engine and their windows, kept as interface
 * fields, which Java makes public, static and final, so code reads them as GuiConstants.X or
 * inherits them by implementing the interface. SettingsTest compares log text and dialog labels
 * against several of them, so editing a text changes what those checks look for.
 */
package com.st.updaterManager;

/**
 * Texts shown or logged by the updater, the download engine and the windows using them
 */
public interface GuiConstants {
    String Info_ServerConnectionCte = "Unable to connect to the update server.";
    String Info_FilesLoadServerConnectionCte = "Connecting to the server...";
    /**
     * Ends with a space because the file name follows it, giving log lines such as "Downloading
     * Updater.zip".
     */
    String Info_FileLoadOnGoing2Cte = "Downloading ";
    String Info_CheckDBFastROMCte = "The FastROM database is up to date.";
    String Error_UnzipFailCte = "Unable to unzip the downloaded package.";
    String Error_ChecksumCheckFailCte = "The downloaded package is corrupted (checksum mismatch).";
    String Error_FilesLoadDownloadFailCte = "Download failed.";
    String Error_FileHttpTimeOutCte = "The server did not answer in time.";
    String Error_HttpUnknownProtocolCte = "Unknown protocol.";
    String Error_FilesLoadUserCancelCte = "Download canceled by the user.";
    String Error_FilesLoadServerAccessCte = "Unable to access the server.";
    String Error_HttpConnectionCte = "HTTP connection error.";
    String Error_FileHttpNotFoundCte = "File not found on the server.";
    String Error_FileHttpForbiddenCte = "Access to the file is forbidden.";
    String Error_HttpProxyAuthenticationCte = "Proxy authentication required.";
    String Error_HttpServiceUnavailableCte = "The service is unavailable.";
    String Error_HttpInvalidURLCte = "Invalid URL.";
    String Error_HttpUnknownHostCte = "Unknown host.";
    String Error_HttpUnknownServiceCte = "Unknown service.";
    String Error_FilesLoadServerConnexionCte = "Unable to connect to the server.";
    /**
     * Logged when the server cannot be reached but a local Fast ROM database exists; with no
     * database, the text two lines up is logged instead.
     */
    String Error_FilesLoadServerConnexionCte1 = "Unable to connect to the server, the local database is used.";
    String Warning_FilesLoadServerConnexionCte = "Server connection warning:";
    String Updater_Window_Check_Opened = "Please close the updater window before exiting.";
}
