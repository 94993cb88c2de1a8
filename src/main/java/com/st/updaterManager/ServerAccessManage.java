/*
 * Checks whether an HTTPS update server can be reached and downloads single files from it into a
 * local directory, reporting progress to a PropertyChangeSupport listener and logging an MD5
 * checksum of the bytes written. Both checkConnection and readHttpFile go through
 * openHttpsConnection. That method resets its error fields, applies proxy and authenticator
 * settings, and installs a TLS context whose trust manager compares the server's leaf certificate
 * with one fetched from the update server. It then maps the HTTP status or exception to
 * openConnectionErrorCode and openErrorSentence. Every call shares those instance fields, the
 * static certificate fields and trust flag, and the JVM-wide system properties, default socket
 * factory, hostname verifier and authenticator. The async variants queue work on one daemon
 * thread, so they run one after another.
 */
package com.st.updaterManager;

import com.st.controllers.Translation.LanguageUtility;

import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SystemUtils;

/**
 * This class handles the connection to the Servers to access the packs
 *
 */
@SuppressWarnings("nls")
public class ServerAccessManage implements EngineConstants, GuiConstants {

    /**
     * The single worker runs queued async calls strictly one after another, so two async downloads
     * or checks on this instance do not interleave their writes to the shared error fields; as a
     * daemon thread, an idle or busy worker does not keep the JVM from exiting.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    // Constants to perform the check of the connection to the server
    private static final String MX_BROWSER_HTTP_AGENT = "User-Agent";
    /**
     * Value sent as the User-Agent header on every request by setConnectionProperties.
     */
    private static final String MX_BROWSER_AGENT_ID = "STM32CubeMX/4.x";
    /**
     * setConnectionProperties applies these 2 s timeouts, but configureConnection calls it first
     * and then sets 20000 ms connect and 30000 ms read timeouts, so connections made by
     * openHttpsConnection end up with 20 s and 30 s.
     */
    private static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 2000;
    private static final int DEFAULT_HTTP_READ_TIMEOUT = 2000;

    // Information for connection
    public static final int USE_GET_REQUEST_METHOD = 1;
    /**
     * configureConnection sends HEAD only for 2; any other value, including 1, results in GET.
     */
    public static final int USE_HEAD_REQUEST_METHOD = 2;

    // Attempt to retry in case of read timeout
    private static final int MAX_RETRY_COUNT = 1;

    // To detect user canceled connection
    private static final int USER_REQUEST_CANCEL = -1;

    // Maximum number of redirections
    private static final int MAX_REDIRECT_COUNT = 4;
    // Http 1.1 standard response code for temporary redirection
    private static final int HTTP_TEMP_REDIRECT = 307;

    // Default buffer size (8 Ko)
    private static final int BUFFER_SIZE = 8192;

    // Buffer size used for the download, expressed in Octet
    private int bufferSize;

    // MD5 checkSum attributes
    private MessageDigest messageMD5;
    /**
     * Digest of the last file handled by readHttpFile, stored in its finally block; hashPossible
     * is true only when the constructor obtained an MD5 MessageDigest.
     */
    private byte[] byteHashCode;
    private boolean hashPossible;

    // Proxy parameter
    private String httpProxyName;
    /**
     * Proxy host and port as strings, written by readProxyParameters, by defineProxy's
     * system-proxy branch or by setProxySettings; the port string goes straight into the proxyPort
     * system properties.
     */
    private String httpProxyPort;
    /**
     * Credentials are reloaded from FileManager's proxy parameters on every
     * applyProxySettingsAndAuthentication call, so values given to setProxySettings last only
     * until the next connection is opened.
     */
    private String userLoggin;
    private String userPassword;
    /**
     * Read from the stored "Type" parameter or from ProxyManager: 0 no proxy, 1 system proxy, 2
     * manual proxy, and any other value is handled like 0.
     */
    private int proxyType;
    private int proxyUse;
    /**
     * Set to 1 by the manual-proxy branch of defineProxy; while it is 1 the default Authenticator
     * hands userLoggin and userPassword to the JDK for authentication requests, otherwise the
     * default Authenticator is removed.
     */
    private int proxyAuth;

    // Error parameter
    private String errorSentence;
    /**
     * Result of the most recent openHttpsConnection: the code is 0 only when the final status was
     * 200, -1 before any handler ran, and otherwise one of the codes set by the response and
     * exception handlers; readHttpFile copies both into its own result.
     */
    private String openErrorSentence;
    private int openConnectionErrorCode;
    /**
     * Cancel flag read before the status request in openHttpsConnection and after each buffer in
     * readHttpFile; the constructor and each readHttpFile call reset it to false.
     */
    private boolean stopDownLoad;

    // Option for retry in case of read timeout
    private boolean retryOnTimeout = true;

    // ProxyFinder instance
    private ProxyFinder proxyFinder = null;

    // Static attributes for Server certificate
    private static X509Certificate serverCertificate = null;
    /**
     * Static, so shared by all instances: serverCertificate is element 0 and issuerCertificate
     * element 1 of the chain returned by the update server when fetchServerCertificate last
     * succeeded, and checkServerTrusted compares each new leaf certificate against
     * serverCertificate.
     */
    private static X509Certificate issuerCertificate = null;
    /**
     * Written by checkServerTrusted during each TLS handshake and read by openHttpsConnection
     * after getResponseCode has triggered that handshake; it reflects only the latest check made
     * by any instance.
     */
    private static Boolean isTrustedServer = false;

    // Static block to initialize the server certificate
    static {
        // Runs once when the class is loaded and opens a network connection to the updater URL; a
        // failure only prints a message and leaves serverCertificate null, which
        // openHttpsConnection detects and fetches again before its own connection.
        fetchServerCertificate();
    }

    // Keeps the certificate of the update server; fetched again before a connection while it is missing (server not reached yet)
    private static void fetchServerCertificate() {
        // The cast assumes an https address; a non-HTTPS URL, an unreachable host or a failed
        // handshake all end in the catch block, which only prints the message. When called from
        // openHttpsConnection, setSSLContext has already installed the custom trust manager and
        // hostname verifier, so this handshake also runs through them.
        try {
            URL url = new URL(Utility.getUpdaterUrlServer());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.connect();
            Certificate[] certs = connection.getServerCertificates();

            // The peer's own certificate comes first in getServerCertificates, followed by its
            // issuer chain; an empty array leaves serverCertificate null.
            if (certs.length > 0) {
                serverCertificate = (X509Certificate) certs[0];
            } else {
                System.out.println("No certificate found");
            }
            // Check if there are at least two certificates in the array
            if (certs.length > 1) {
                issuerCertificate = (X509Certificate) certs[1];
            }
            // Only the certificate chain is needed, so the connection is closed without reading a
            // response.
            connection.disconnect();
        } catch (Exception e) {
            // Handle exception
            System.out.println("Unable to retrieve the certificate chain: " + e.getMessage());
        }
    }

    /**
     * Class constructor
     */
    public ServerAccessManage() {
        // Starting at USER_REQUEST_CANCEL (-1) means no successful open is assumed until
        // openHttpsConnection sets a code.
        errorSentence = "";
        openConnectionErrorCode = USER_REQUEST_CANCEL;

        // define buffer size
        try {
            // setBufferSize handles bad numbers itself; this catch covers anything else thrown
            // while reading the environment or properties, and falls back to 8192 bytes.
            this.bufferSize = setBufferSize();
        } catch(Exception e) {
            System.out.println("Buffer size value not changed, keeping default one");
            this.bufferSize = BUFFER_SIZE;
        }
        byteHashCode = null;
        hashPossible = false;
        stopDownLoad = false;

        // Preparing MD5 calculation
        try {
            // MessageDigest throws NoSuchAlgorithmException when no provider offers MD5;
            // hashPossible then stays false and readHttpFile skips its update calls.
            messageMD5 = MessageDigest.getInstance("MD5");
            hashPossible = true;
        } catch (NoSuchAlgorithmException e) {
            System.out.println("MD5 Calculation is not possible.");
        }
    }

    /**
     *  Set the BUFFER SIZE (value given in Ko and transformed into Octet)
     *
     * @return  buffer size expressed in Octet
     */
    private int setBufferSize () {
        // default buffer size expressed in Ko
        int blockSize = 8;

        // get an alternative buffer size value set by the user (expressed as integer in Ko)
        String userDefinedValue = System.getenv("MX_UPDATER_BUFFER_SIZE");
        // The environment variable wins over the Java system property of the same name; the
        // property is consulted only when the variable is unset.
        if(userDefinedValue == null) {
            userDefinedValue = System.getProperty("MX_UPDATER_BUFFER_SIZE");
        }
        if(userDefinedValue != null) {
            System.out.println("User defined value: " + userDefinedValue);
            try {
                blockSize = Integer.parseInt(userDefinedValue);
                // Accepted values are 1 to 4096 kilobytes, so the buffer ranges from 1024 to
                // 4194304 bytes and the multiplication cannot overflow. Example: "64" gives 65536
                // bytes, "0" or "5000" falls back to 8 and gives 8192, and "abc" throws
                // NumberFormatException, leaving blockSize at 8.
                if ((blockSize > 4096) || (blockSize < 1 )) {
                    System.out.println("Incorrect user defined value: default value to be used instead");
                    blockSize = 8;
                }

            } catch(NumberFormatException e){
                System.out.println("Wrong value defined: " + userDefinedValue);
            }
        }
        return blockSize * 1024;
    }


    /**
     * Set the option to Enable/Disable retry on timeout if GET request method
     *
     * @param retry : boolean value
     */
    public void enableRetryOnTimeOut(boolean retry) {
        // Applies only to readHttpFile's reopen loop: when false, its counter starts at
        // MAX_RETRY_COUNT so no extra attempt is made; checkConnection keeps its own three
        // attempts either way.
        this.retryOnTimeout = retry;
    }

    /**
     * Get the status of the retry on timeout  if GET request method
     *
     * @return true: enabled, false: disabled
     */
    public boolean isRetryOnTimeOutEnabled() {
        return this.retryOnTimeout ;
    }
    
    /**
     * Apply the proxy settings and authentication
     */
    public void applyProxySettingsAndAuthentication() {
        // Passing an empty address makes ProxyFinder use its fixed fallback URL for proxy
        // detection.
        applyProxySettingsAndAuthentication("");
   }

    /**
     * defineProxy runs first because it reads proxyType and may set proxyAuth, and both decide the
     * authenticator below; user and password are then loaded again from FileManager, replacing
     * whatever defineProxy or setProxySettings left.
     */
    private void applyProxySettingsAndAuthentication(String urlString) {
        defineProxy(urlString);
        userLoggin = FileManager.getProxyParameter().get("User");

        // Base64.isBase64 accepts any text made only of Base64 alphabet characters and whitespace,
        // so such a value is handed to FieldCrypt.decryptData; when decryption throws one of the
        // caught exceptions, the stack trace is printed and the stored text is kept as the
        // password. A missing Password entry makes getBytes throw NullPointerException.
        boolean isEncryptedPassword = Base64.isBase64((FileManager.getProxyParameter().
                get("Password")).getBytes());
        if(!isEncryptedPassword){
                userPassword = FileManager.getProxyParameter().get("Password");
        }else{
            userPassword = FileManager.getProxyParameter().get("Password");
            try {
                userPassword = FieldCrypt.decryptData(FileManager.getProxyParameter().
                        get("Password"));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }

        // reset and control authenticator
        if (proxyAuth == 1) {
            // Authenticator.setDefault is JVM-wide, so these credentials, or their removal, apply
            // to every URL connection in the process, not only to this instance.
            Authenticator.setDefault(new SimpleAuthenticator(userLoggin, userPassword));
        } else {
            Authenticator.setDefault(null);
        }
    }

    /**
     * Set the proxy settings from the passed parameter
     *
     * @param sHost host name
     * @param sPort host port number
     * @param sUser user name
     * @param sPassword user password
     */
    public void setProxySettings(String sHost, String sPort, String sUser, String sPassword) {
        // Only stores the values; no system property or authenticator is changed here. The next
        // openHttpsConnection reloads user and password from the stored parameters, and host and
        // port too whenever the proxy type is not 0.
        this.httpProxyName = sHost;
        this.httpProxyPort = sPort;
        this.userLoggin = sUser;
        this.userPassword = sPassword;
    }

    /**
     * Start an asynchronous connection to the Server, to check its availability
     *
     * @param sUrl : targeted server address
     * @param iRequestMethod : can be USE_GET_REQUEST_METHOD or USE_HEAD_REQUEST_METHOD
     * @return a future holding the result of the connection check
     */
    public CompletableFuture<ConnectionResult> checkConnectionAsync(String sUrl, int iRequestMethod) {
        // Runs checkConnection on the shared single worker thread, so it waits behind any download
        // or check already queued on this instance.
        return CompletableFuture.supplyAsync(() -> checkConnection(sUrl, iRequestMethod), executorService);
    }

    /**
     * Start a connection to the Server, to check its availability
     *
     * @param sUrl : targeted server address
     * @param iRequestMethod : can be USE_GET_REQUEST_METHOD or USE_HEAD_REQUEST_METHOD
     * @return the result of the connection check
     */
    public ConnectionResult checkConnection(String sUrl, int iRequestMethod) {
        // Makes up to three attempts with a 2 s pause between them and stops at the first 200; a
        // null from openHttpsConnection (non-HTTPS or unparsable address, TLS setup failure or
        // untrusted server) ends the method at once without retry. Example: 503, 503, then 200
        // succeeds on the third attempt after about 4 s of pauses.
        boolean bStatus = false;
        int retryCount = 0;
    	int retryDelay = 2000; // 2 seconds
    	int maxRetries = 3;
    	HttpsURLConnection urlConnection = null;

    	while (retryCount < maxRetries) {
	        // Open connection to server
	        urlConnection = openHttpsConnection(sUrl, iRequestMethod, 0);
	        int iCode = 0;
	
	        if (urlConnection == null) {
	            return new ConnectionResult(false, null);
	        }

	        try {
	            // openHttpsConnection has already read the status and HttpURLConnection keeps it,
	            // so this returns the same code without a new request; an IOException here is
	            // logged and counted as a failed attempt.
	            iCode = urlConnection.getResponseCode();
	
	            if (iCode == HttpURLConnection.HTTP_OK) {
	                Utility.writeLog(LanguageUtility.getTranslatedMessage("Check connection to the server succeeded"));
	                bStatus = true;
	                break;
	            } else {
	                Utility.writeLog(LanguageUtility.getTranslatedMessage("Check connection to the server failed with response code:") + " " + iCode);
	            }
	        } catch (IOException e) {
	           Utility.writeLog(LanguageUtility.getTranslatedMessage("Check connection to the server failed:") + " " + e.getMessage());
	        } finally {
	            // Each attempt's connection is closed here, including the successful one, so the
	            // connection stored in the returned ConnectionResult has already been
	            // disconnected.
	            urlConnection.disconnect();
	        }

	        retryCount++;
	        if (retryCount < maxRetries) {
	            try {
	                // Once the interrupt flag is restored, any later sleep throws again at once,
	                // so the remaining attempts run without a pause.
	                Thread.sleep(retryDelay);
	            } catch (InterruptedException e) {
	                // Restore interrupted state
	                Thread.currentThread().interrupt();
	                Utility.writeLog(LanguageUtility.getTranslatedMessage("Retry sleep interrupted:") + " " + e.getMessage());
	            }
	        }
        }
        // After three failures bStatus is still false and the result holds the last attempt's
        // connection.
        return new ConnectionResult(bStatus, urlConnection);
    }
    
    /**
     * Receives a file from the server and saves it locally
     *
     * @param serverFileAddress the server address from which the file should be downloaded
     * @param fullFilePath the defined local path to save the file
     * @param signalSupport the progress monitor to be updated
     * @return an errorCode to be set by the upper layers
     */
    public int readHttpFile(String serverFileAddress, String fullFilePath, PropertyChangeSupport signalSupport) {
        // Local attributes
        int timeoutRetryCount = 0;
        // Both streams stay null until the transfer starts after a 200, and the finally block
        // relies on that when closing them.
        BufferedOutputStream bufferWriter = null;
        BufferedInputStream bufferReader = null;
        // The read size per loop turn comes from bufferSize as fixed by the constructor.
        byte[] byteBuffer = new byte[bufferSize];
        String totalSize = "";
        // Holds the byte count of the last read, or -1 at the end of the stream.
        int counter = 0;
        // Initialized the error code to be set by the upper layers
        int errorCode = -1;
        // Progress Monitor parameter
        Integer progressBarNumber = 1;
        Integer percent = 1;
        // Sizes are floats so the percentage 100 * totalCount / fTotalSize is not truncated before
        // the division.
        float fTotalSize = 0.0f;
        float totalCount = 0.0f;

        // manage the timeout error
        if(!retryOnTimeout) {
            // Starting the counter at the limit makes the reopen loop condition false from the
            // outset.
            timeoutRetryCount = MAX_RETRY_COUNT;
        }

        if (signalSupport != null) {
            // The listener reacts to these property names; the old-value slot carries
            // progressBarNumber (1) rather than a previous state.
            signalSupport.firePropertyChange("Dialog_SetText", progressBarNumber, GuiConstants.Info_FilesLoadServerConnectionCte);
        }

        // check if directory exist and try to create it if not
        Path path = Paths.get(fullFilePath);
        // fullFilePath is the target directory; Files.createDirectory creates only the last level,
        // so a missing parent makes it throw and the method returns 18 before any network access.
        if (!Files.exists(path)) {
            boolean bStatus = false;
            try {
                bStatus = Files.isDirectory(Files.createDirectory( path ));
            } catch (IOException e) {
                return 18;
            }
            if (!bStatus) {
                return 18;
            }
        }

        // Extract the name of the file from the server file address
        String fileName = serverFileAddress.substring(serverFileAddress.lastIndexOf("/") + 1);
        // Create the full path of the local file
        String fullFileName = fullFilePath + "/" + fileName;
        // Initialization
        errorSentence = "";
        // Cleared at the start of each download so a cancel from an earlier call does not stop
        // this one; errorSentence is cleared so only messages from this call are logged at the
        // end.
        stopDownLoad = false;
        Utility.writeLog(LanguageUtility.getTranslatedMessage("fullFileName in readHttpFile:") + " " + fullFileName);
        
        Utility.writeLog(LanguageUtility.getTranslatedMessage("open Http Connexion..."));
        Utility.writeLog(LanguageUtility.getTranslatedMessage("serverFileAddress in readHttpFile:") + " " + serverFileAddress);

        // Open connection to server
        HttpURLConnection urlConnection = openHttpsConnection(serverFileAddress, USE_GET_REQUEST_METHOD, 0);
        // From here errorCode is 0 only when openHttpsConnection saw a final 200; later steps
        // replace it with the download outcome.
        errorCode = openConnectionErrorCode;

        // Retry connection during read operation
        while (!stopDownLoad && (urlConnection == null) && isRetryAbleError(errorCode) && (timeoutRetryCount < MAX_RETRY_COUNT)) {
            Utility.writeLog(LanguageUtility.getTranslatedMessage("Retrying access on timeout..."));
            urlConnection = openHttpsConnection(serverFileAddress, USE_GET_REQUEST_METHOD, 0);
            errorCode = openConnectionErrorCode;
            timeoutRetryCount++;
        }

        // Verify if connection exits
        if (urlConnection != null) {
            if (signalSupport != null) {
                signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
            }
            // Get file length
            fTotalSize = urlConnection.getContentLengthLong();
            // Check response code
            try {
                // The status is checked again here because openHttpsConnection also returns a
                // connection for outcomes such as 404 or 503. Any status other than 200 becomes
                // 11, replacing the open code; a timeout becomes 8 and any other failure 5.
                int responseCode = urlConnection.getResponseCode();
                // Unsupported response code ?
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorCode = 11;

                    errorSentence = Error_FilesLoadDownloadFailCte;
                }
            } catch (SocketTimeoutException timeOutException) {
                errorCode = 8;
                errorSentence = GuiConstants.Error_FileHttpTimeOutCte;

            } catch (Exception ex) {
                errorCode = 5;
                errorSentence = GuiConstants.Error_HttpUnknownProtocolCte;
            }


            // Only a 200 with no error left from the checks above starts the transfer; otherwise
            // the method goes straight to the final log and disconnect with the code set so far.
            if (errorCode == 0) {
                if (signalSupport != null) {
                    // Unknown file length: indeterminate progress
                    if (fTotalSize <= 0.0f) {
                        signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, true);
                    } else {
                        signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
                        // The total size is shown in decimal units and the running count in binary
                        // units: 5000000 bytes gives "5.0 MBytes" here, while the same count
                        // through valueString(..., true) gives 4.8 MBytes (10 * 5000000 / 1048576
                        // = 47.68, rounded to 48, divided by 10).
                        totalSize = " / " + valueString(fTotalSize, false);

                        String sizeDisplay = LanguageUtility.getTranslatedMessage("Download new Updater package : 0 Bytes") + totalSize;
                        signalSupport.firePropertyChange("Dialog_SetProgressText", Integer.valueOf(0), sizeDisplay);
                    }
                }

                try {
                    String sentence = GuiConstants.Info_FileLoadOnGoing2Cte + fileName;
                    if (signalSupport != null) {
                        signalSupport.firePropertyChange("Dialog_SetText", true, sentence);
                    }
                    // Initialized the Hash calculation
                    if (hashPossible) {
                        // Reset so the digest covers only the bytes of this file, not leftovers
                        // from an earlier call on the same instance.
                        messageMD5.reset();
                    }
                    Utility.writeLog(LanguageUtility.getTranslatedMessage("Start download"));
                    
                    bufferReader = new BufferedInputStream(urlConnection.getInputStream());
                    // Files.newOutputStream with no options creates the file or truncates an
                    // existing one with the same name.
                    bufferWriter = new BufferedOutputStream(Files.newOutputStream(new File(fullFileName).toPath()));
                    do {
                        // Bytes are written and hashed in the order they are read, so the logged
                        // MD5 matches the file contents on disk.
                        counter = bufferReader.read(byteBuffer);
                        if (counter != -1) {
                            bufferWriter.write(byteBuffer, 0, counter);
                            if (hashPossible) {
                                messageMD5.update(byteBuffer, 0, counter);
                            }
                        }
                        // Manage the display of the installation progress
                        if (signalSupport != null) {
                            totalCount += counter;
                            if (fTotalSize > 0.0f) {
                                // Example: 2500000 of 5000000 bytes gives (int)(100 * 2500000 /
                                // 5000000) = 50.
                                percent = (int) (100 * totalCount / fTotalSize);
                                signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
                                String sizeDisplay = LanguageUtility.getTranslatedMessage("Download new package: ") +
                                        valueString(totalCount, true) + totalSize;
                                signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, sizeDisplay);
                            }
                        }
                        // continue until the end of file or if a cancel is requested
                    } while (counter != -1 && !stopDownLoad);

                    if (!stopDownLoad) {
                        Utility.writeLog(LanguageUtility.getTranslatedMessage("download succeed"));
                        // readHttpFile reports success as 10, not 0; 9 means the transfer was
                        // stopped by the cancel flag.
                        errorCode = 10;
                    } else {
                        Utility.writeLog(LanguageUtility.getTranslatedMessage("download canceled"));
                        errorCode = 9;
                    }
                } catch (SocketTimeoutException timeOutException) {
                	Utility.writeLog(LanguageUtility.getTranslatedMessage("Timeout Exception during http download :") + timeOutException.getMessage());
                	Utility.writeLog(LanguageUtility.getTranslatedMessage("Timeout value :") + " " + urlConnection.getReadTimeout());
                    errorSentence = Error_FileHttpTimeOutCte;
                    errorCode = 16;
                } catch (IOException ioException) {
                    Utility.writeLog(LanguageUtility.getTranslatedMessage("IOException during http download :") + " " + ioException.getMessage());
                    errorSentence = Error_FilesLoadDownloadFailCte;
                    errorCode = 11;
                    if (signalSupport != null) {
                        signalSupport.firePropertyChange("Dialog_SetErrorText", progressBarNumber, errorSentence);
                    }
                } catch (Exception ex) {
                    Utility.writeLog(LanguageUtility.getTranslatedMessage("Exception during http download :") + ex.getMessage());
                    errorSentence = Error_FilesLoadDownloadFailCte;
                    errorCode = 11;
                    if (signalSupport != null) {
                        signalSupport.firePropertyChange("Dialog_SetErrorText", progressBarNumber, errorSentence);
                    }
                } finally {
                    // Runs after success, failure or cancel, so the dialog always gets a final
                    // state and both streams are always closed.
                    if (signalSupport != null) {
                        if(errorCode == 10) {
                            percent = 100;
                            signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
                            signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber,
                                    LanguageUtility.getTranslatedMessage("Downloading new version of Updater succeed: ") + fileName);
                        }else {
                            // For any code other than 10, the indeterminate event carries the
                            // failure message as its value instead of a boolean.
                            signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber,
                                    LanguageUtility.getTranslatedMessage("Downloading new version of Updater failed: ") + fileName);
                        }
                        // Clears the progress text after the final message above.
                        signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, "");
                    }
                    // display the checkSum of the downloaded file
                    byteHashCode = messageMD5.digest();
                    StringBuilder sb = new StringBuilder();
                    for (byte b : byteHashCode) {
                        sb.append(String.format("%02x", b));
                    }
                    String md5Checksum = sb.toString();
                    Utility.writeLog(LanguageUtility.getTranslatedMessage("checkSum of download file:") + " " + md5Checksum);

                    try {
                        // A flush or close failure turns the result into 11, even when the read
                        // loop finished normally.
                        if (bufferWriter != null) {
                            bufferWriter.flush();
                            bufferWriter.close();
                        }
                    } catch (Exception ex) {
                    	Utility.writeLog(LanguageUtility.getTranslatedMessage("Exception during buffer flush :") + ex.getMessage());
                        errorSentence = Error_FilesLoadDownloadFailCte;
                        errorCode = 11;
                    }
                    try {
                        if (bufferReader != null) {
                            // A failure while closing the input is only logged and does not change
                            // the result.
                            bufferReader.close();
                        }
                    } catch (Exception ex) {
                    	Utility.writeLog(LanguageUtility.getTranslatedMessage("Exception during buffer close :") + ex.getMessage());
                    }
                    // Checked last, so a cancel takes precedence over every other outcome,
                    // including a flush failure.
                    if (stopDownLoad) {
                        errorSentence = Error_FilesLoadUserCancelCte;
                        errorCode = 9;
                    }

                }
            }
        } else {
            // Each openHttpsConnection resets openErrorSentence to "", so it is never null here;
            // when no handler set a message, the generic server-access text is used.
            if (!openErrorSentence.isEmpty()) {
                errorSentence = openErrorSentence;
            } else {
                errorSentence = Error_FilesLoadServerAccessCte;
            }
            if (signalSupport != null) {
                signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, true);
                signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, errorSentence);
            }
        }

        if (!errorSentence.isEmpty()) {
        	Utility.writeLog(errorSentence + " : " + fileName + ".");
        }

        // Disconnect errors are ignored because the result is already decided.
        if (urlConnection != null) {
            try {
                urlConnection.disconnect();
            } catch (Exception ignored) {
            }
        }

        // Possible results: 10 success, 9 cancel, 11 for a status other than 200 or an I/O
        // failure, 16 read timeout during the transfer, 8 or 5 when the status check fails, 18
        // when the directory cannot be created, otherwise the code left by openHttpsConnection.
        return errorCode;
    }
    
    
    public CompletableFuture<Integer> readHttpFileAsync(String serverFileAddress, 
    		String fullFilePath, PropertyChangeSupport signalSupport) {
        // Queued on the same single worker as checkConnectionAsync, so a download waits until any
        // earlier queued check or download of this instance has finished.
        return CompletableFuture.supplyAsync(() -> readHttpFile(serverFileAddress, fullFilePath, signalSupport), executorService);
    }
    
    /**
     * start an Https connection
     *
     * @param address    internet address use for http connection
     * @param requestMethod GET or HEAD method for the http connection
     * @param depth level of deep for the redirection treatment
     * @return HttpsURLConnection
     */
    public HttpsURLConnection openHttpsConnection(String address, int requestMethod, int depth) {
    	// Keep these steps in order: reset the error fields, set proxy properties and the
    	// authenticator before the connection object exists, and install the TLS context as JVM
    	// default before openConnection, because an HttpsURLConnection takes the default socket
    	// factory when it is created. Returns null for a non-HTTPS or unparsable address, a failed
    	// TLS setup or an untrusted server; otherwise it returns the connection, which
    	// cleanupConnection has disconnected unless the code is 0.
    	int responseCode = 0;
    	HttpsURLConnection urlConnection = null;

        // The logged elapsed time includes proxy setup, TLS setup, the status request and any
        // redirects followed by recursion.
        long dateStart = new Date().getTime();
        
        initializeConnectionParameters();
        applyProxySettingsAndAuthentication(address);
        
        try {
            URL url = new URL(address);
            if (!isHttpsProtocol(url)) {
                return null;
            }
            if (!setSSLContext()) {
                return null;
            }
            if (serverCertificate == null) {
                fetchServerCertificate();
                setSSLContext(); // new context: a full handshake checks the server against the fetched certificate
            }
            urlConnection = (HttpsURLConnection) url.openConnection();
            configureConnection(urlConnection, requestMethod);

            if(!stopDownLoad) {
                // getResponseCode sends the request and, on first use of the connection, performs
                // the TLS handshake in which checkServerTrusted sets isTrustedServer; when
                // canceled, no request is sent and the code becomes -1.
                responseCode = urlConnection.getResponseCode();
            }else {
                responseCode = USER_REQUEST_CANCEL;
            }
            
            // checkServerTrusted does not throw when the leaf differs from serverCertificate, so
            // the handshake completes and the mismatch is handled here with code 3; when a cancel
            // skipped the request, the flag still holds the result of an earlier handshake.
            if (!isTrustedServer) {
                urlConnection.disconnect();
                openConnectionErrorCode = 3;
                openErrorSentence = Error_FilesLoadServerConnexionCte;
                return null;
            } 
            		
            // Redirects recurse into openHttpsConnection with depth + 1, which overwrites the
            // error fields with the outcome for the new address.
            handleResponseCode(responseCode, urlConnection, address, requestMethod, depth);
        } catch (Exception e) {
            handleException(e);
        }
        cleanupConnection(urlConnection);

        long dateStop = new Date().getTime();
        Utility.writeLog(LanguageUtility.getTranslatedMessage("Open Http connection execution time :") + " " + (dateStop - dateStart) + " ms.");
        return urlConnection;
    }

    /**
     * Each open starts with an empty message and code -1, so fields left by an earlier call never
     * carry into this call's result.
     */
    private void initializeConnectionParameters() {
    	Utility.writeLog(Info_FilesLoadServerConnectionCte);
        openErrorSentence = "";
        openConnectionErrorCode = USER_REQUEST_CANCEL;
    }

    /**
     * Only https URLs are accepted, compared case-insensitively; plain http returns false, and
     * openHttpsConnection then returns null with the error code still at -1 from
     * initializeConnectionParameters.
     */
    private boolean isHttpsProtocol(URL url) {
        String urlProtocol = url.getProtocol();
        if (!urlProtocol.equalsIgnoreCase("HTTPS")) {
        	Utility.writeLog(LanguageUtility.getTranslatedMessage("Unsupported Url protocol :") + " " + urlProtocol);
            return false;
        }
        Utility.writeLog("Url protocol : " + urlProtocol);
        return true;
    }

    /**
     * The timeouts set after setConnectionProperties replace its 2 s defaults.
     */
    private void configureConnection(HttpsURLConnection urlConnection, int requestMethod) throws ProtocolException {
        setConnectionProperties(urlConnection);
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(30000);

        if (requestMethod == USE_HEAD_REQUEST_METHOD) {
            urlConnection.setRequestMethod("HEAD");
        } else {
            urlConnection.setRequestMethod("GET");
        }
    }

    /**
     * Status-to-code map: -1 (canceled) gives 9, 200 gives 0, 301, 302, 303 and 307 are redirects,
     * 403 gives 17, 404 gives 1, 407 gives 2, 408 gives 15, 503 gives 13, 504 gives 14, and any
     * other status gives 3. Of these, 13, 14 and 15 are in RETRYABLE_ERROR_LIST together with
     * timeout code 8.
     */
    private void handleResponseCode(int responseCode, HttpsURLConnection urlConnection, String address, int requestMethod, int depth) throws IOException {
        switch (responseCode) {
            case USER_REQUEST_CANCEL: handleUserCancel(); break;
            case HttpsURLConnection.HTTP_OK: handleHttpOk(); break;
            case HTTP_TEMP_REDIRECT:
            case HttpsURLConnection.HTTP_MOVED_PERM:
            case HttpsURLConnection.HTTP_MOVED_TEMP:
            case HttpsURLConnection.HTTP_SEE_OTHER: handleRedirection(urlConnection, address, requestMethod, depth); break;
            case HttpsURLConnection.HTTP_FORBIDDEN: handleHttpForbidden(); break;
            case HttpsURLConnection.HTTP_NOT_FOUND: handleHttpNotFound(address); break;
            case HttpsURLConnection.HTTP_PROXY_AUTH: handleHttpProxyAuth(address); break;
            case HttpsURLConnection.HTTP_CLIENT_TIMEOUT: handleHttpClientTimeout(address); break;
            case HttpsURLConnection.HTTP_UNAVAILABLE: handleHttpUnavailable(address); break;
            case HttpsURLConnection.HTTP_GATEWAY_TIMEOUT: handleHttpGatewayTimeout(address); break;
            default: handleUnexpectedResponse(responseCode, address); break;
        }
    }

    private void handleUserCancel() {
    	System.out.println("User Cancel");
    	openConnectionErrorCode = 9;
    	openErrorSentence = Error_FilesLoadUserCancelCte;
    }

    private void handleHttpOk() {
    	Utility.writeLog(LanguageUtility.getTranslatedMessage("Connection Successful http 200"));
        openConnectionErrorCode = 0;
    }

    /**
     * The Location header is read before the connection is closed. Calls at depth 0 to 3 may
     * follow a redirect, so at most four hops are followed; a fifth redirect, or one with an empty
     * or missing Location, gives code 3.
     */
    private void handleRedirection(HttpsURLConnection urlConnection, String address, int requestMethod, int depth) throws IOException {
   	    Utility.writeLog(LanguageUtility.getTranslatedMessage("Connection Redirect request http") + " " + urlConnection.getResponseCode());
        String redirectionLocation = urlConnection.getHeaderField("Location");
        urlConnection.disconnect();

        if ((redirectionLocation != null) && (!redirectionLocation.isEmpty()) && (depth < MAX_REDIRECT_COUNT)) {
            Utility.writeLog(LanguageUtility.getTranslatedMessage("Redirection location :") + " " + redirectionLocation);
            // The recursive call resets and then sets the instance error fields for the new
            // address, so the check below sees the final hop's result.
            urlConnection = openHttpsConnection(redirectionLocation, requestMethod, depth + 1);
        } else {
        	Utility.writeLog(LanguageUtility.getTranslatedMessage("Too many Connection Redirection") + " ");
            openConnectionErrorCode = 3;
            openErrorSentence = GuiConstants.Error_HttpConnectionCte;
        }

        if (openConnectionErrorCode == 0) {
            Utility.writeLog(LanguageUtility.getTranslatedMessage("Connection Redirection successful") + " ");
        }
    }

    private void handleHttpNotFound(String address) {
    	Utility.writeLog(Error_FileHttpNotFoundCte);
    	Utility.writeLog(LanguageUtility.getTranslatedMessage("address:") + " " + address);
        openErrorSentence = Error_FileHttpNotFoundCte;
        openConnectionErrorCode = 1;
    }

    private void handleHttpForbidden() {
    	Utility.writeLog(Error_FileHttpForbiddenCte);
        openErrorSentence = Error_FileHttpForbiddenCte;
        openConnectionErrorCode = 17;
    }

    private void handleHttpProxyAuth(String address) {
    	Utility.writeLog(Error_HttpProxyAuthenticationCte + " for: " + address);
        openErrorSentence = Error_HttpProxyAuthenticationCte;
        openConnectionErrorCode = 2;
    }

    /**
     * 408, 503 and 504 share the service-unavailable message but keep separate codes, which
     * RETRYABLE_ERROR_LIST uses to allow a retry.
     */
    private void handleHttpClientTimeout(String address) {
    	Utility.writeLog(LanguageUtility.getTranslatedMessage("HTTP Client timeout") + " " + address);
        openErrorSentence = Error_HttpServiceUnavailableCte;
        openConnectionErrorCode = 15;
    }

    private void handleHttpUnavailable(String address) {
    	Utility.writeLog(LanguageUtility.getTranslatedMessage("HTTP Service Unavailable") + " " + address);
        openErrorSentence = Error_HttpServiceUnavailableCte;
        openConnectionErrorCode = 13;
    }

    private void handleHttpGatewayTimeout(String address) {
    	Utility.writeLog(LanguageUtility.getTranslatedMessage("HTTP Gateway Timeout") + " " + address);
        openErrorSentence = Error_HttpServiceUnavailableCte;
        openConnectionErrorCode = 14;
    }

    private void handleUnexpectedResponse(int responseCode, String address) {
    	Utility.writeLog(LanguageUtility.getTranslatedMessage("HTTP unexpected response") + " (" + responseCode + ") " + LanguageUtility.getTranslatedMessage("for") + " " + address);
        openErrorSentence = Error_HttpConnectionCte;
        openConnectionErrorCode = 3;
    }

    /**
     * The subclasses are tested before IOException because MalformedURLException,
     * UnknownHostException, UnknownServiceException, ProtocolException, FileNotFoundException and
     * SocketTimeoutException all extend it; a handshake refused by checkServerTrusted arrives as
     * an IOException and gives code 3.
     */
    private void handleException(Exception e) {
        if (e instanceof MalformedURLException) {
        	Utility.writeLog(Warning_FilesLoadServerConnexionCte + " " + LanguageUtility.getTranslatedMessage("Invalid URL") + " " + e.getMessage());
            openConnectionErrorCode = 4;
            openErrorSentence = Error_HttpInvalidURLCte;
        } else if (e instanceof UnknownHostException) {
        	Utility.writeLog(Warning_FilesLoadServerConnexionCte + " " + LanguageUtility.getTranslatedMessage("Unknown host") + " " + e.getMessage());
            openConnectionErrorCode = 6;
            openErrorSentence = Error_HttpUnknownHostCte;
        } else if (e instanceof UnknownServiceException) {
        	Utility.writeLog(Warning_FilesLoadServerConnexionCte + " " + LanguageUtility.getTranslatedMessage("Invalid Service") + " " + e.getMessage());
            openConnectionErrorCode = 7;
            openErrorSentence = Error_HttpUnknownServiceCte;
        } else if (e instanceof ProtocolException) {
        	Utility.writeLog(Warning_FilesLoadServerConnexionCte + " " + LanguageUtility.getTranslatedMessage("Invalid protocol") + " " + e.getMessage());
            openConnectionErrorCode = 5;
            openErrorSentence = Error_HttpUnknownProtocolCte;
        } else if (e instanceof FileNotFoundException) {
        	Utility.writeLog(Error_FileHttpNotFoundCte + e.getMessage());
            openErrorSentence = Error_FileHttpNotFoundCte;
            openConnectionErrorCode = 1;
        } else if (e instanceof SocketTimeoutException) {
        	Utility.writeLog(Warning_FilesLoadServerConnexionCte + " " + LanguageUtility.getTranslatedMessage("timeout") + " " +  e.getMessage());
            openConnectionErrorCode = 8;
            openErrorSentence = Error_FileHttpTimeOutCte;
        } else if (e instanceof IOException) {
        	Utility.writeLog(Error_FilesLoadServerConnexionCte + " " + LanguageUtility.getTranslatedMessage("IO error") + " " +  e.getMessage());
            openConnectionErrorCode = 3;
            openErrorSentence = Error_FilesLoadServerConnexionCte;
        } else {
        	Utility.writeLog(Error_FilesLoadServerConnexionCte + e.getMessage());
            openConnectionErrorCode = 3;
            openErrorSentence = Error_FilesLoadServerConnexionCte;
        }
    }

    private void cleanupConnection(HttpsURLConnection urlConnection) {
        // A connection is left open only when the code is 0, so the caller can read its body;
        // every other outcome is disconnected here but still returned to the caller.
        if (openConnectionErrorCode != 0 && urlConnection != null) {
            try {
                urlConnection.disconnect();
            } catch (Exception ex) {
            	Utility.writeLog(LanguageUtility.getTranslatedMessage("Error cleaning connection :") + " " + ex.getMessage());
            }
        }
    }

    /**
     * define the HTTP Connection properties
     *
     * @param urlConnection : HTTP Connection
     */
    private static void setConnectionProperties(HttpURLConnection urlConnection) {
        // setDefaultUseCaches changes the default for all URLConnections created afterwards in the
        // JVM, not only this one; redirect following is enabled on the instance, so the JDK may
        // follow some redirects itself before openHttpsConnection sees a status.
        urlConnection.setConnectTimeout(DEFAULT_HTTP_CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
        urlConnection.setUseCaches(false);
        urlConnection.setDefaultUseCaches(false);
        urlConnection.setRequestProperty(MX_BROWSER_HTTP_AGENT, MX_BROWSER_AGENT_ID);
        urlConnection.setInstanceFollowRedirects(true);
    }
    
    /**
     * Rebuilt on every openHttpsConnection with the custom trust manager; both the socket factory
     * and the hostname verifier are installed as JVM-wide defaults, so they apply to every
     * HttpsURLConnection created afterwards in the process. Returns false when either step throws.
     */
    private static boolean setSSLContext() {
        boolean status = false; // returns true in case of success.
        try {
        	// Configure and use the custom TrustManager 
        	TrustManager[] trustManagers = getCustomTrustManager();  
            
            SSLContext sslContext = SSLContext.getInstance("TLS");       		

            // Initialize SSLContext with the custom trust manager
            sslContext.init(null, trustManagers, new SecureRandom()); 
	        // Set the custom SSL socket factory for all HTTPS connections
        	HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            status = true;
        } catch (Exception ex) {
        	Utility.writeLog(LanguageUtility.getTranslatedMessage("HTTPS unsupported trust manager:") + " \n" + ex.getMessage());
        }
        // define the host verifier only if the TrustManager is correctly initialized
        if (status) {
	        try {
	            // Define a custom hostname verifier
	            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
	                @Override
	                public boolean verify(String hostname, SSLSession session) {
	                   	// Returns true only when the requested host name equals the whole
	                   	// comma-separated subject distinguished name of the leaf certificate, as
	                   	// returned by getName; a failure to read the peer certificates is logged
	                   	// and gives false.
	                   	System.out.println("verify of setDefaultHostnameVerifier is called");
	                	System.out.println("hostname: " + hostname);
		                try {
		                	Utility.writeLog(LanguageUtility.getTranslatedMessage("HostnameVerifier invoked"));
		                	Certificate[] certs = session.getPeerCertificates();
		                	X509Certificate x509Cert = (X509Certificate) certs[0];
		                	String certHostname = x509Cert.getSubjectX500Principal().getName();
		                	System.out.println(LanguageUtility.getTranslatedMessage("Get the server's host name:") + " " + certHostname);
		                	// Check if the hostname matches the certificate's subject name
		                	return hostname.equals(certHostname); 
						} catch (SSLException ex) {
							Utility.writeLog(LanguageUtility.getTranslatedMessage("Unable to get the server's certificates:") + " \n" + ex.getMessage());
						}
	                    // Only accept connections to the legitimate server
	                	return false;
	                }
	            });
	        } catch (Exception ex) {
	            status = false;
	            Utility.writeLog(LanguageUtility.getTranslatedMessage("HTTPS unsupported host verifier:") + " " + ex.getMessage());
	        }
        }
        // Set on every call, whatever the status; HttpsURLConnection reads this property for the
        // protocol versions it enables.
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
        return status;
    }
     
    /**
     * Returns the custom trust manager.
     *
     * @return TrustManager array containing the configured trust managers.
     */
    private static TrustManager[] getCustomTrustManager() {
        // Every TLS handshake started through the default factory consults this manager, and its
        // checkServerTrusted also sets isTrustedServer.
        return new TrustManager[] { 
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {                
                 // Check if the client certificate chain is not empty or null
                     if (chain != null && chain.length != 0) {
                        // The chain is checked against every platform X509TrustManager; if any
                        // rejects it, the message is printed and the method returns without
                        // throwing, skipping the date and subject checks below.
                        try {
                            // Retrieve the trust manager factory instance
                            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            // Initialize the factory with the default key store
                            factory.init((KeyStore) null);
                            // Iterate through all trust managers provided by the factory
                            for (TrustManager tm : factory.getTrustManagers()) {              
                                // Check if the trust manager is an instance of X509TrustManager
                                if (tm instanceof X509TrustManager) {
                                    // Check if the trust manager trusts the provided client certificate
                                    ((X509TrustManager)tm).checkClientTrusted(chain, authType);
                                }
                            }
                        } catch (Exception e) {
                            // Catch any exceptions that occur during the client certificate retrieval
                            System.out.println("Client Certificate chain validation failed: " + e.getMessage());
                            return;
                        }

                        // Perform additional client certificate checks
                        for (X509Certificate cert : chain) {
                            // checkValidity throws CertificateExpiredException or
                            // CertificateNotYetValidException for any certificate outside its
                            // validity dates, and that exception leaves this method.
                            cert.checkValidity();
                        }

                        // Verify the client certificate's subject matches the expected client name
                        boolean validSubject = false;
                        // The loop stops at the first certificate whose subject contains the given
                        // CN text and prints the flag.
                        for (X509Certificate cert : chain) {
                            String subjectDN = cert.getSubjectX500Principal().getName();
                            if (subjectDN.contains("CN=ExpectedClientName")) {
                                validSubject = true;
                                System.out.println("validSubject: " + validSubject);
                                break;
                            }
                        }

                     } else {
                        // Print a message if the client certificate chain is empty or null
                        System.out.println("Client Certificate chain is empty or null");
                     }
                }
 
                /**
                 * Performs basic and additional checks to validate the server certificate.
                 *
                 * @param chain The server certificate chain.
                 * @param authType The authentication type.
                 */
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {                
                    // Check if the certificate chain is not empty or null
                    if (chain == null || chain.length == 0) {
                        // An empty or null chain is rejected by throwing, which aborts the
                        // handshake, so openHttpsConnection sees an IOException rather than the
                        // flag.
                        System.out.println("Certificate chain is empty or null");
                        Utility.writeLog(LanguageUtility.getTranslatedMessage("Certificate chain is empty or null"));
                        isTrustedServer = false;
                        throw new CertificateException("Certificate chain is empty or null");
                    }

                    // Validate the certificate chain with the platform trust store
                    try {
                        // Platform validation comes first: a chain the default trust store does
                        // not accept throws here, the flag is cleared and the handshake fails.
                        getDefaultTrustManager().checkServerTrusted(chain, authType);
                    } catch (CertificateException ex) {
                        System.out.println("Server certificate chain validation failed: " + ex.getMessage());
                        isTrustedServer = false;
                        throw ex;
                    }
                   
                    // Check if the server certificate is avaialble
                    if (serverCertificate == null) {
                        System.out.println("Server certificate is not available");
                        Utility.writeLog(LanguageUtility.getTranslatedMessage("Server certificate is not available"));
                        // Without a reference certificate the comparison below cannot match, so
                        // the flag stays false; unlike the checks above, this does not throw.
                        isTrustedServer = false;
                    }
                    
                    try {
						// The trust decision is the equals test between the leaf and
						// serverCertificate; Certificate.equals compares the encoded forms, so
						// only the exact certificate fetched earlier sets the flag to true, and
						// any other valid leaf leaves it false while the handshake still succeeds.
						String serverLeafCertifFingerprint = getCertificateFingerprint(chain[0]);
	                    String expectedCertif = "c13f69bce1f19679664eae5187daa19054cd87658d1c1f88cd9f186398ad7750";
	                    // Validate the server certificate against the one retrieved at class initialization
	                    if (!chain[0].equals(serverCertificate)) {
	                        isTrustedServer = false;
	                        System.out.println("Server certificate verification fails");
	                    }else {
	                    	System.out.println("Server certificate verification succeed");
	                        isTrustedServer = true;
	                    }
                    }catch(Exception ex) {
                       	System.out.println("Failed to calculate certificate fingerprint: " + ex.getMessage());
                        isTrustedServer = false;
                    }
                }
 
                /**
                 * Returns the accepted issuer certificates.
                 *
                 * @return The accepted issuer certificates.
                 */
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Offers the issuer certificate from the last successful fetch, or an empty
                    // array when none was found.
                    if (issuerCertificate != null) {
                        return new X509Certificate[]{issuerCertificate};
                    }
                    // If there are no accepted issuers, return an empty array
                    return new X509Certificate[0];
                }
            }
        };
    }

    /**
     * Returns the platform default X.509 trust manager.
     *
     * @return the default X509TrustManager
     * @throws CertificateException if no default trust manager is available
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        // A TrustManagerFactory initialised with a null KeyStore uses the platform default trust
        // store, and the first X509TrustManager it provides is returned; factory failures are
        // wrapped in CertificateException so checkServerTrusted handles them like a rejected
        // chain.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * Calculates the SHA-256 certificate Fingerprint of the provided X.509 certificate.
     *
     * @param cert The X.509 certificate for which the Fingerprint is calculated.
     * @return The SHA-256 certificate Fingerprint as a hexadecimal string, empty if it cannot be calculated.
     */
    private static String getCertificateFingerprint(X509Certificate cert) {
    	// Returns the SHA-256 of the DER encoding as lowercase hex: 32 digest bytes give a
    	// 64-character string; any failure is printed and an empty string is returned.
    	String certificate ="";
    	try {
	        MessageDigest md = MessageDigest.getInstance("SHA-256");
	        byte[] der = cert.getEncoded();
	        md.update(der);
	        byte[] digest = md.digest();
	        StringBuilder sb = new StringBuilder();
	        for (byte b : digest) {
	            sb.append(String.format("%02x", b));
	        }
	        certificate = sb.toString();
        }catch(Exception ex) {
           	System.out.println("Unable to get the certificate Fingerprint: " + ex.getMessage());
        }
        return certificate;
    }
    
    /**
     * Method to get the needed proxy properties
     * @param urlString address used for the system proxy detection
     */
    private void defineProxy(String urlString) {

    	// readProxyParameters sets proxyType and, for a non-zero type, host, port and credentials
    	// before the switch uses them.
    	readProxyParameters();
        
        switch (proxyType) {
            case 0:
            	Utility.writeLog(LanguageUtility.getTranslatedMessage("Using No Proxy"));
                // Turns off system proxy lookup and removes the host and port properties so
                // connections go direct.
                System.setProperty("java.net.useSystemProxies", "false");
                clearProxyProperties();
                break;
            case 1:
            	Utility.writeLog(LanguageUtility.getTranslatedMessage("Using System Proxy"));
                System.setProperty("java.net.useSystemProxies", "true");
                clearProxyProperties();

                // The list is scanned in order until a DIRECT entry or an HTTP entry with an
                // address is found. An HTTP proxy becomes the http and https proxy properties with
                // empty user and password, while other types such as SOCKS are logged and skipped.
                // Example: [SOCKS, HTTP host:3128] ends with the properties set to host and
                // "3128".
                List<Proxy> proxyList = getExtendedSystemProxyList(urlString);
                boolean systemProxyFound = false;

                if (proxyList != null) {
                    int index = 0;
                    int size = proxyList.size();

                    while (!systemProxyFound && index < size) {
                        Proxy proxyLoop = proxyList.get(index);
                        // Inside this loop, the local Proxy.Type named proxyType hides the int
                        // field of the same name.
                        Proxy.Type proxyType = proxyLoop.type();
                        Utility.writeLog(LanguageUtility.getTranslatedMessage("System Proxy :") + " " +  proxyType);

                        switch (proxyType) {
                            case DIRECT -> systemProxyFound = true;
                            case HTTP -> {
                                InetSocketAddress socketAddress = (InetSocketAddress) proxyLoop.address();
                                if (socketAddress != null) {
                                    httpProxyName = socketAddress.getHostName();
                                    httpProxyPort = Integer.toString(socketAddress.getPort());
                                    Utility.writeLog(LanguageUtility.getTranslatedMessage("System Proxy : host") + " (" + httpProxyName + ") " + LanguageUtility.getTranslatedMessage("port") + " (" + httpProxyPort + ")");

                                    setProxyProperties(httpProxyName, httpProxyPort, "", "");
                                    systemProxyFound = true;
                                }
                            }
                            default -> Utility.writeLog(LanguageUtility.getTranslatedMessage("Not a supported proxy type"));
                        }
                        index++;
                    }
                }

                if(!systemProxyFound) {
                	Utility.writeLog(LanguageUtility.getTranslatedMessage("No System Proxy available"));
                }
                break;
            case 2:
            	Utility.writeLog(LanguageUtility.getTranslatedMessage("Using manual Proxy : host") + " (" + httpProxyName + ") " + LanguageUtility.getTranslatedMessage("port") + " (" + httpProxyPort + ")");
                System.setProperty("java.net.useSystemProxies", "false");
                // A manual proxy always enables the authenticator in
                // applyProxySettingsAndAuthentication. setProxyProperties takes the password
                // before the user, and this call follows that order. System.setProperty throws
                // NullPointerException on a null value, so host, port, user and password must all
                // be present in the stored parameters.
                proxyAuth = 1;
                setProxyProperties(httpProxyName, httpProxyPort, userPassword, userLoggin);
                break;
            default:
            	Utility.writeLog(LanguageUtility.getTranslatedMessage("Using No Proxy"));
                System.setProperty("java.net.useSystemProxies", "false");
                clearProxyProperties();
        }
    }
    /**
     * Method to get the type of proxy used
     * @param urlString address used for the proxy detection
     * @return the type of the first proxy found
     */
    public Proxy.Type getProxyType(String urlString) {
        // The list is fetched before defineProxy changes any property, and only its first entry is
        // inspected; a null list makes get throw NullPointerException and an empty one
        // IndexOutOfBoundsException.
        List<Proxy> proxyList = getExtendedSystemProxyList(urlString);

        defineProxy(urlString);
        int index = 0;
        Proxy proxyLoop = proxyList.get(index);
        return proxyLoop.type();
    }

    /**
     * Proxy settings are written for both http and https URLs.
     */
    private static void setProxyProperties(String proxyHostName, String proxyPort, String password, String user) {
        System.setProperty("http.proxyHost", proxyHostName);
        System.setProperty("http.proxyPort", proxyPort);
        System.setProperty("http.proxyUser", user);
        System.setProperty("http.proxyPassword", password);

        System.setProperty("https.proxyHost", proxyHostName);
        System.setProperty("https.proxyPort", proxyPort);
        System.setProperty("https.proxyUser", user);
        System.setProperty("https.proxyPassword", password);

        // Reset authentication restriction
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
        System.setProperty("jdk.https.auth.tunneling.disabledSchemes", "");
        System.setProperty("jdk.https.auth.proxying.disabledSchemes", "");

        // On Windows the trust store type property is pointed at the Windows root certificate
        // store.
        if(SystemUtils.IS_OS_WINDOWS) {
            System.setProperty("javax.net.ssl.trustStoreType", "WINDOWS-ROOT");
        }
    }

    /**
     * Only host and port are removed; user, password, the disabled-scheme properties and the trust
     * store type keep their last values.
     */
    private static void clearProxyProperties() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");

        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Plain ProxySelector lookup used as a fallback; a bad URI or a null default selector gives
     * null instead of a list.
     */
    private List<Proxy> getSystemProxyList(String urlString) {
        try {
            URI uri = new URI(urlString);
            return ProxySelector.getDefault().select(uri);
        } catch (URISyntaxException | NullPointerException e) {
            System.out.println("Error during System Proxy discovery.");
            return null;
        }
    }

    private List<Proxy> getExtendedSystemProxyList(String urlString) {
        List<Proxy> resultProxyList = null;

        try {
            // ProxyFinder is created once per instance and kept, so its selector and cache persist
            // across calls; when it throws IllegalArgumentException or returns null, the plain
            // lookup is tried.
            if (proxyFinder == null) {
                proxyFinder = new ProxyFinder();
            }
            resultProxyList = proxyFinder.getProxyList(urlString);
        } catch (IllegalArgumentException e) {
            System.out.println("Error during Extended System Proxy discovery.");
        }
        if (resultProxyList == null) {
            resultProxyList = getSystemProxyList(urlString);
        }
        return resultProxyList;
    }

    private void readProxyParameters() {

        HashMap<String, String> proxyParameter = new HashMap<>();

        proxyParameter = FileManager.getProxyParameter();
        // A non-empty type from ProxyManager takes precedence over the stored Type; a non-numeric
        // value makes parseInt throw NumberFormatException, which is not caught here and leaves
        // openHttpsConnection before its try block.
        if(ProxyManager.proxyType().isEmpty()){
            proxyType = Integer.parseInt(proxyParameter.get("Type"));
        }else {
            proxyType = Integer.parseInt(ProxyManager.proxyType());
        }
        
        
        // With type 0 nothing else is read, so host, port and credentials keep their earlier
        // values; the password follows the same Base64 and decryption path as in
        // applyProxySettingsAndAuthentication.
        if(proxyType != 0){
            boolean isEncryptedPassword = Base64.isBase64((proxyParameter.get("Password")).
                    getBytes());

            if(!isEncryptedPassword){
                userPassword = proxyParameter.get("Password");
            }else{
                userPassword = proxyParameter.get("Password");
                try {
                    userPassword = FieldCrypt.decryptData(proxyParameter.get("Password"));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                }
            }

            httpProxyName = proxyParameter.get("HttpName");
            httpProxyPort = proxyParameter.get("HttpPort");
            userLoggin = proxyParameter.get("User");
        }
    }

    /**
     * Rounds to one decimal. Example: 1536 with isHexa true gives 10 * 1536 / 1024 = 15, then 1.5
     * KBytes; 999 gives 999.0 Bytes; 2500000 with isHexa false gives 25, then 2.5 MBytes.
     */
    private String valueString(float value, boolean isHexa) {
        String finalText = "";
        String unit = "Bytes";
        long megaDivider = 1000000;
        long kiloDivider = 1000;
        if (isHexa) {
            megaDivider = 1048576;
            kiloDivider = 1024;
        }
        if (value >= megaDivider) {
            value = Math.round((10 * value) / megaDivider) / 10f;
            finalText = value + " M" + unit;
        } else if (value >= kiloDivider) {
            value = Math.round((10 * value) / kiloDivider) / 10f;
            finalText = value + " K" + unit;
        } else {
            value = Math.round((10 * value)) / 10f;
            finalText = value + " " + unit;
        }
        return finalText;
    }

    /**
     * Class managing the cache of proxy request results
     *
     */
    private static class ProxyCache {
        /**
         * Entries expire 30 s after they are stored; the two plain HashMaps share keys and are
         * updated together by put and get, with no locking.
         */
        private final Map<URI, List<Proxy>> cache = new HashMap<>();
        private final long cacheDuration = 30000; // 30 seconds cache duration
        private final Map<URI, Long> cacheTimestamps = new HashMap<>();

        /**
         * Get the Proxy Object associated to the requested URI, if it exists
         *
         * @param uri requested URI
         * @return Proxy Object or null if not in the cache
         */
        public List<Proxy> get(URI uri) {
            Long timestamp = cacheTimestamps.get(uri);
            // A missing or expired entry is removed from both maps and null is returned. Example:
            // an entry stored at t=0 is returned at t=29999 ms and dropped at t=30000 ms.
            if (timestamp != null && (System.currentTimeMillis() - timestamp) < cacheDuration) {
                return cache.get(uri);
            }
            cache.remove(uri);
            cacheTimestamps.remove(uri);
            return null;
        }

        /**
         * Add an URI/Proxy object in cache
         *
         * @param uri requested URI
         * @param proxies Proxy Object
         */
        public void put(URI uri, List<Proxy> proxies) {
            // Storing the same URI again overwrites the list and restarts its 30 s window.
            cache.put(uri, proxies);
            cacheTimestamps.put(uri, System.currentTimeMillis());
        }
    }

    /**
     * Class managing the extended System Proxy
     *
     */
    private static class ProxyFinder {
        private ProxySelector proxySelector = null;
        private ProxyCache proxyCache = new ProxyCache();

        /**
         * Method constructor trying to get the default proxy
         */
        public ProxyFinder() {
            try {
                // ProxySelector.getDefault can return null when no default is installed; the
                // finder then works only from its cache.
                proxySelector = ProxySelector.getDefault();
            }catch(Exception ex) {
                System.out.println("Unexpected error while initializing ProxyFinder.");
            }
            if(proxySelector == null) {
                System.out.println("No proxySelector available.");
            }
        }

        /**
         *
         * @param urlString URI used for request information
         * @return List used for configuration information for a URI
         */
        private List<Proxy> getProxyList(String urlString) {
            List<Proxy> resultProxyList = null;
            // A null or empty address is replaced with a fixed http URL so the selector always
            // gets a URI with a scheme and a host.
            if(urlString == null || urlString.isEmpty()) {
                System.out.println("Use dummy url for proxy detection");
                urlString = "http://foo.com/bar";
            }
            try {
                URI uri = new URI(urlString);
                resultProxyList = proxyCache.get(uri);
                // When a selector exists, a fresh select result replaces the cached value and is
                // stored with a new timestamp; without one, the cache lookup is the result. URI
                // errors and IllegalArgumentException from select are caught and give null.
                if (proxySelector != null) {

                    resultProxyList = proxySelector.select(new URI(urlString));
                    proxyCache.put(uri, resultProxyList);
                }
            } catch ( URISyntaxException | IllegalArgumentException | NullPointerException e) {
                System.out.println("Error during Extended System Proxy discovery.");
            }
            return resultProxyList;
        }
    }

    /**
     * Simple class to set the user and password
     *
     */
    private static class SimpleAuthenticator extends Authenticator {
        private String userName;
        private String password;

        public SimpleAuthenticator() {
            super();
        }

        /**
         * The no-argument constructor leaves both fields null, and getPasswordAuthentication then
         * throws NullPointerException on password.toCharArray.
         */
        public SimpleAuthenticator(String userName, String password) {
            super();
            this.userName = userName;
            this.password = password;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            // The same credentials are returned for every authentication request, whatever host or
            // scheme asks.
            return new PasswordAuthentication(userName, password.toCharArray());
        }
    }

    // Connection error codes for which a new attempt is made
    private static final List<Integer> RETRYABLE_ERROR_LIST = Arrays.asList(
        8,
        13,
        15,
        14
    );

    /**
     * contains compares the autoboxed code with equals, so only 8, 13, 14 and 15 are retryable: 8
     * is a timeout, and 13, 14 and 15 come from 503, 504 and 408.
     */
    private static boolean isRetryAbleError(int errorCode) {
        return RETRYABLE_ERROR_LIST.contains(errorCode);
    }
}
