/*
 * Message templates for checking, downloading and installing an X-CUBE package.
 */
package com.st.controllers.SecurityWindow;

/**
 * Texts of the X-CUBE package check, download and install; each %s is the package name.
 */
public class XCubeConstants {
    /**
     * The only message with no %s placeholder, so it needs no package name.
     */
    public static final String Info_PackageStatus_Error = "Package status: unable to check for a new version";
    public static final String Error_PackageDownload_Failed = "Failed to download the %spackage";
    public static final String Error_PackageNotExist = "The downloaded %s package was not found";
    public static final String Success_PackageDownload = "The %s package was downloaded and installed";
    public static final String Error_PackageExtract_failed = "Failed to extract the %s package";
    public static final String Error_PackageCorrupted = "The downloaded %spackage is corrupted (checksum mismatch)";
    public static final String Error_PackageDownloadServer_Failed = "Failed to download the %s package from the server";
}
