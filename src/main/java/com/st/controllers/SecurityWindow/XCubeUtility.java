package com.st.controllers.SecurityWindow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.st.api.Programmer;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.JsonManager;
import com.st.updaterManager.ServerAccessManage;
import com.st.updaterManager.Utility;
import com.sun.jna.WString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Utility class
 */
public class XCubeUtility {

    public static class DownloadResult{
        private final boolean isSucceed;
        private final String downloadMessage;

        public DownloadResult(boolean downloadStatus, String message){
            this.isSucceed = downloadStatus;
            this.downloadMessage = message;
        }

        public boolean isSucceed() {
            return isSucceed;
        }

        public String getMessage() {
            return downloadMessage;
        }
    }
    private static final Programmer prog = Programmer.getInstance();
    private static Map<String, String> xCubePackage = null;
    private static final ServerAccessManage serverAccessManager = new ServerAccessManage();
    public static String serverVersion = "";
    public static boolean isServerConnected = false;

    /**
     * Retrieves the URL of the X-CUBE server based on whether it's a production or validation server.
     *
     * @return The URL of the X-CUBE server, considering both production and validation server configurations.
     */
    /****************************************************************************/
    /*                            Public methods                               */
    /***************************************************************************/
    public static String getXCubeUrlServer() {
        return Utility.server(Utility.isProductionServer() ? Utility.PROD_SERVER : Utility.VALID_SERVER) + "X-CUBE/";
    }

    /**
     * Checks whether the given directory is empty.
     *
     * @param path the path of the directory to check.
     * @return true if the directory is empty or does not exist, false otherwise.
     */
    public static boolean isDirectoryEmpty(Path path) {
        if (!Files.exists(path) || !Files.isDirectory(path)) {
            return true;
        }
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
            return !directoryStream.iterator().hasNext();
        } catch (IOException e) {
            // If an I/O error occurs, consider the directory as empty
            return true;
        }
    }

    /**
     * Retrieves the directory with the most recent modification time
     * from the specified path.
     *
     * @param path the base path to search for directories.
     * @return an Optional containing the latest directory, or empty if no directories are found.
     * @throws IOException if an I/O error occurs reading from the specified path.
     */
    public static Optional<Path> getNewestXCubeDirectory(String path) throws IOException {
        Path baseDir = Paths.get(path);
        if (!Files.exists(baseDir) || !Files.isDirectory(baseDir)) {
            return Optional.empty();
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDir)) {
            return StreamSupport.stream(stream.spliterator(), false)
                    .filter(Files::isDirectory) // Keep only directories
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified()));
        }
    }

    /**
     * Compare X Cube Version
     * @param version1 The version string to compare.
     * @param version2 The version string to be compared against.
     * @return a negative value if {@code version1} is lesser than {@code version2},
     *         a positive value if {@code version1} is greater than {@code version2},
     *         0 if both versions are equal.
     */
    public static int compareVersions(String version1, String version2) {
        String[] ver1Parts = version1.split("\\.");
        String[] ver2Parts = version2.split("\\.");

        int length = Math.max(ver1Parts.length, ver2Parts.length);

        for (int i = 0; i < length; i++) {
            Integer v1 = i < ver1Parts.length ? Integer.parseInt(ver1Parts[i]) : 0;
            Integer v2 = i < ver2Parts.length ? Integer.parseInt(ver2Parts[i]) : 0;

            int compare = v1.compareTo(v2);
            if (compare != 0) {
                return compare;
            }
        }
        return 0; // Versions are equal
    }

    /**
     * Checks if there's an available X-CUBE update.
     * @param currentPackageVersion is the path of the local X-CUBE package
     * @param settingsServer is the location of the settings file on the server
     * @param isMCU is true when we check for the latest update of X-CUBE-RSSe package
     * @return true if there is an update and server is available. Otherwise false.
     */
    public static CompletableFuture<Boolean> checkXCubeVersion(String currentPackageVersion, String settingsServer, boolean isMCU) {
        return serverAccessManager.checkConnectionAsync(settingsServer, 2).thenCompose(result -> {
            if (!result.isSuccess()) {
                isServerConnected = false;
                return CompletableFuture.completedFuture(false);
            }
            isServerConnected = true;

            return JsonManager.readRemoteJsonAsync(settingsServer)
                    .thenApply(str -> {
                        if (str == null) {
                            isServerConnected = false;
                            return false;
                        }

                        ObjectMapper objectMapper = new ObjectMapper();
                        Map<String, Object> settingsMap;
                        try {
                            settingsMap = objectMapper.readValue(str.toString(), new TypeReference<Map<String, Object>>() {});
                            if (settingsMap == null) {
                                return false;
                            }

                            // Get X-CUBE package details
                            if (isMCU) {
                                xCubePackage = (Map<String, String>) settingsMap.get("X-CUBE-RSSE");
                            } else {
                                xCubePackage = (Map<String, String>) settingsMap.get("STM32MPUSSP-UTIL");
                            }
                            // Extract version
                            serverVersion = xCubePackage.get("Version");

                            // Compare with current version if applicable
                            if(currentPackageVersion.isEmpty())
                                return true;

                            String currentVersion = Programmer.getInstance().readPersoDataRsseVersion(new WString(currentPackageVersion + "/Release_Notes.html")).substring(1);

                            if(currentVersion.startsWith("-")) {
                                return true; 
                            }

                            return compareVersions(serverVersion, currentVersion) > 0;

                        } catch (IOException e) {
                            return false;
                        }
                    });
        }).exceptionally(ex -> {
            return false;
        });
    }

    /**
     * Downloads the latest X-CUBE package from the server and installs it locally.
     *
     * @param serverURL The base URL of the server where X-CUBE packages are hosted.
     * @param pkgLocalPath The local directory where the package should be stored and extracted.
     * @param isMCU Flag indicating whether the package is for MCU (true) or MPU (false).
     */

    public static CompletableFuture<DownloadResult> downloadXCubePackage(String serverURL, String pkgLocalPath, boolean isMCU) {
        if(!isMCU) {
            if(!pkgLocalPath.contains("STM32MPUSSP-UTIL")) {
                pkgLocalPath = pkgLocalPath + "/STM32MPUSSP-UTIL/";
            }

        } else {
            if(!pkgLocalPath.contains("X-CUBE-RSSe")) {
                pkgLocalPath = pkgLocalPath + "/X-CUBE-RSSe/";
            }
        }

        // Ensures xCubePackage is initialized before proceeding
        if (xCubePackage != null) {
            String xCubePackageName = xCubePackage.get("Zip");
            CompletableFuture<Integer> errorCodeFuture = serverAccessManager.readHttpFileAsync(serverURL + xCubePackageName, pkgLocalPath, null);

            String finalPkgLocalPath = pkgLocalPath + "/";
            // Downloads the package asynchronously
            return errorCodeFuture.thenCompose(errorCode -> {
                // Verify if the package was downloaded successfully
                if (errorCode == 10) {
                    try {
                        String serverPackageChecksum = xCubePackage.get("Checksum");
                        return CompletableFuture.supplyAsync(() ->{
                            try {
                                // Checks if the downloaded ZIP file exists
                                Path downloadedFilePath = Paths.get(finalPkgLocalPath + xCubePackageName);
                                if (!Files.exists(downloadedFilePath)) {
                                    return new DownloadResult(false,String.format(XCubeConstants.Error_PackageNotExist, isMCU ? "X-CUBE-RSSe" : "STM32MPUSSP-UTIL"));
                                }

                                String localPackageChecksum = Utility.computeChecksum(finalPkgLocalPath + xCubePackageName);

                                if(localPackageChecksum != null && Objects.equals(serverPackageChecksum, localPackageChecksum)){

                                    // Prepare the directory for extraction and clean up existing files
                                    deleteXCube(Paths.get(finalPkgLocalPath));

                                    // Unzips the downloaded package
                                    boolean bStatus = FileManager.unzipFile(finalPkgLocalPath + xCubePackageName, finalPkgLocalPath, null, false);

                                    if(bStatus) {
                                        // Removes the ZIP file after extraction
                                        Files.delete(downloadedFilePath);
                                        return new DownloadResult(true,String.format(XCubeConstants.Success_PackageDownload, isMCU ? "X-CUBE-RSSe" : "STM32MPUSSP-UTIL"));
                                    } else {
                                        return new DownloadResult(false, String.format(XCubeConstants.Error_PackageExtract_failed, isMCU ? "X-CUBE-RSSe" : "STM32MPUSSP-UTIL"));
                                    }
                                } else {
                                    return new DownloadResult(false, String.format(XCubeConstants.Error_PackageCorrupted, isMCU ? "X-CUBE-RSSe " : "STM32MPUSSP-UTIL "));
                                }
                            } catch (IOException e) {
                                return new DownloadResult(false, String.format(XCubeConstants.Error_PackageDownloadServer_Failed, isMCU ? "X-CUBE-RSSe" : "STM32MPUSSP-UTIL"));
                            }
                        });
                    } catch (Exception e) {
                        return CompletableFuture.completedFuture(new DownloadResult(false, String.format(XCubeConstants.Error_PackageDownloadServer_Failed, isMCU ? "X-CUBE-RSSe" : "STM32MPUSSP-UTIL")));
                    }
                }
                // Handle download error cases.
                return CompletableFuture.completedFuture(new DownloadResult(false, String.format(XCubeConstants.Error_PackageDownloadServer_Failed, isMCU ? "X-CUBE-RSSe" : "STM32MPUSSP-UTIL")));
            }).exceptionally(ex -> new DownloadResult(false, String.format(XCubeConstants.Error_PackageDownloadServer_Failed, isMCU ? "X-CUBE-RSSe" : "STM32MPUSSP-UTIL")));
        }
        return CompletableFuture.completedFuture(new DownloadResult(false, String.format(XCubeConstants.Error_PackageDownloadServer_Failed, isMCU ? "X-CUBE-RSSe" : "STM32MPUSSP-UTIL")));
    }


    /**
     * Unzip X Cube Zip file
     * @param zipFilePath Location of the Zip file X-CUBE-RSSe
     * @param outDir output Directory name without last '/'
     * @return Sign that indicates whether the X-Cube unzipping was successfully executed
     */
    public static boolean unzipXCube(WString zipFilePath, WString outDir) {
        return prog.unzipFile(zipFilePath, outDir);
    }

    /**
     * Delete X-CUBE package
     * @param xCubeDirectoryPath Path of the X-CUBE directory that we will manipulate
     */
    public static boolean deleteXCube(Path xCubeDirectoryPath) {
        boolean[] isDeleted = {true};
        if(!Files.exists(xCubeDirectoryPath)) {
            return false;
        }

        try(Stream<Path> paths = Files.walk(xCubeDirectoryPath)) {
            paths.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            if (!Files.isDirectory(path) && path.toString().endsWith(".zip")) {
                                return; 
                            }
                            Files.delete(path);

                        } catch (IOException e) {
                            isDeleted[0] = false;
                        }
                    });

        } catch (IOException e) {
            return false;
        }
        return isDeleted[0];
    }

    /**
     * Retrieves the list of changes base on the URL of change log page and Convert stringBuilder.
     * @param url The URL of the change log page to fetch.
     * @return A StringBuilder containing the main changes or null if an error occurs.
     */
    public static CompletableFuture<StringBuilder> extractMainChangesAsync(String url) {
        return CompletableFuture.supplyAsync(() -> {
            StringBuilder content = new StringBuilder();
            try{
                URL urlObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                try {
                // Set the request method to GET
                connection.setRequestMethod("GET");

                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String inputLine;
                while((inputLine = in.readLine()) != null) {
                    content.append(inputLine).append("\n");
                }
                }
                } finally {
                connection.disconnect();
                }

                return content;
            } catch (Exception e) {
                return null;
            }
        });
    }
}
