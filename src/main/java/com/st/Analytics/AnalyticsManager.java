/*
 * Stores per-version analytics settings for the current user and passes usage data from the GUI
 * and CLI to AnalyticsAPI. Each setting key is a fixed name plus the programmer version up to its
 * first hyphen. Settings live in Java Preferences on Windows, in a prefs.xml file on Linux and in
 * a property list on macOS. GUI data goes to AnalyticsAPI and is also copied into the static JSON
 * fields, which saveBackupFile writes to Backup.json; sendBackupRequest later replays and
 * truncates that file, and sendCliRequest does the same with TrackedData.json. The three send
 * methods first check isAnalyticsEnabled, isServerEnabled and the ENABLED activation state, and
 * saveAnalyticsBackupData must run before saveBackupFile because they share the static state.
 */
package com.st.Analytics;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;
import com.st.updaterManager.FieldCrypt;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.ProxyManager;
import com.st.updaterManager.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SystemUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AnalyticsManager {

  /**
   * Document that saveBackupFile serialises into Backup.json: a "CubePRG_GI_PRGMode" entry of
   * "GUI" plus a "Requests" object mapping request names to field maps.
   */
  public static JSONObject backupJson = new JSONObject();
  /**
   * Fields gathered from GUI calls in this run, keyed by data type; every type except
   * "CubePRG_GI_PRGMode" is added, and a repeated type overwrites its earlier value.
   */
  public static JSONObject newRequest = new JSONObject();
  /**
   * Container used only when Backup.json was empty; it maps "Request1" to the same newRequest
   * object, so later puts into newRequest also appear under "Request1".
   */
  public static JSONObject Requests = new JSONObject();
  /**
   * The "Requests" object read from a non-empty Backup.json; it stays null until such a file with
   * at least one request has been read.
   */
  public static JSONObject oldRequests ;
  /**
   * True when the last saveAnalyticsBackupData call found Backup.json empty, so backupJson already
   * holds the full request set; false tells saveBackupFile to merge newRequest into oldRequests.
   */
  public static boolean isNewRequest ;
  public static boolean isConnected;
  /**
   * Distinct data types registered by sendGuiRequest since the last flush; the flush condition in
   * sendGuiRequest reads this list.
   */
  private static List<String> requests = new ArrayList<>();

    /**
     * This function is used to init proxy settings for analytics.
     */
    public static void initProxySettings() {
      // The proxy type chooses between using the system proxy and copying host, port and
      // credentials from the updater ini; any other type leaves the proxy untouched.
      String sProxyType = FileManager.getUpdateIniParameter("Proxy", "Type");
      if (sProxyType.equals(ProxyManager.SYSTEM_PROXY)) {
        ProxyManager.setSystemProxy();
      } else if (sProxyType.equals(ProxyManager.MANUAL_PROXY)) {
        String sHost = FileManager.getUpdateIniParameter("Proxy", "HttpName");
        String sPort = FileManager.getUpdateIniParameter("Proxy", "HttpPort");
        String sUsername = FileManager.getUpdateIniParameter("Proxy", "User");
        String sPassword = FileManager.getUpdateIniParameter("Proxy", "Password");
        String sDecryptedPassword = sPassword;
        // A password that is valid Base64 is taken as encrypted and passed to FieldCrypt;
        // otherwise it is used as written.
        boolean isEncryptedPassword = Base64.isBase64(sPassword.getBytes());

        if(!isEncryptedPassword){
          sDecryptedPassword = sPassword;
        }else {
          try {
            // If decryption throws, the stack trace is printed and the raw stored string stays in
            // sDecryptedPassword and is still passed on.
            sDecryptedPassword = FieldCrypt.decryptData(sPassword);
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
        // The proxy is set up here because initAnalytics calls this method before
        // AnalyticsAPI.initialize.
        ProxyManager.setProxyParameters(sHost, sPort, sUsername, sDecryptedPassword, sProxyType);
      }
    }

    /**
     * This function is used to init AnalyticsAPI.
     */
    public static void initAnalytics() {
    	
      // The version string drives both the version passed to AnalyticsAPI and whether this build
      // counts as a release.
      String sSoftPath = Utility.cubePrgPath();
      String sCurrentPrgVersion = Utility.getProgrammerVersion(sSoftPath);
      initProxySettings();
      // A build counts as a release if it is a release candidate or has no suffix at all:
      // "2.15.0-RC1" and "2.15.0" give true, while "2.15.0-B01" gives false.
      boolean isReleaseVersion = sCurrentPrgVersion.contains("-RC") || sCurrentPrgVersion.split("-").length == 1;

      // Only the part before the first hyphen is passed, so "2.15.0-RC1" initialises the API with
      // "2.15.0".
      AnalyticsAPI.initialize(ToolID.STM32CUBEPRG, sCurrentPrgVersion.split("-")[0],isReleaseVersion , null);
      // The stored per-version user choice, not any default, decides whether the API starts
      // enabled or disabled.
      if (isAnalyticsEnabled()) {
        AnalyticsAPI.enable();
      } else {
        AnalyticsAPI.disable();
      }
    }
    
    
    /**
     * This function is used to get the server enable value in order to send data to the server.
     */
    public static boolean isServerEnabled() {
        // The version prefix makes each programmer version keep its own setting, for example key
        // "isServerEnableSTM32CUBEPRG2.15.0" for version "2.15.0-B01".
        String sVersion = Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];
        boolean bStatus = false;
        String isServerEnabled = "";

        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows reads the Java Preferences user node; Linux and macOS read their files
            // directly; on any other OS the value stays empty and the result is false.
            Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
            try {
                if (prefs.nodeExists("/com/st/library/analyticscore")) {
                    isServerEnabled = prefs.get("isServerEnableSTM32CUBEPRG" + sVersion, "");
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            isServerEnabled = parsePreferenceFile("isServerEnableSTM32CUBEPRG" + sVersion);
        } else if (SystemUtils.IS_OS_MAC) {
            isServerEnabled = parsePropertyListFile("isServerEnableSTM32CUBEPRG" + sVersion);
        }
        // Only the text "ENABLED" in any letter case returns true; a missing key, an empty string
        // or any other text returns false.
        if (isServerEnabled.compareToIgnoreCase("ENABLED") == 0) {
            bStatus = true;
        }
        return bStatus;
    }

    /**
     * This function is used to get the analytics enable value in order to send data to the server.
     */
    public static boolean isAnalyticsEnabled() { 
        // Same lookup as isServerEnabled but with the "isEnableSTM32CUBEPRG" prefix; this is the
        // user's opt-in flag, and setAnalyticsStatus writes it.
        String sVersion = Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];
        boolean bStatus = false;
        String isAnalyticsEnabled = "";

        if (SystemUtils.IS_OS_WINDOWS) {
            Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
            try {
                if (prefs.nodeExists("/com/st/library/analyticscore")) {
                    isAnalyticsEnabled = prefs.get("isEnableSTM32CUBEPRG" + sVersion, "");
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            isAnalyticsEnabled = parsePreferenceFile("isEnableSTM32CUBEPRG" + sVersion);
        } else if (SystemUtils.IS_OS_MAC) {
            isAnalyticsEnabled = parsePropertyListFile("isEnableSTM32CUBEPRG" + sVersion);
        }
        // The match ignores letter case, so "enabled" and "Enabled" also count as enabled.
        if (isAnalyticsEnabled.compareToIgnoreCase("ENABLED") == 0) {
            bStatus = true;
        }
        return bStatus;
    }
    
    
    /**
     * This function is used to get  the askAgainStatusKey  key value
     */
    public static String askAgainStatus() { 
        
        // "remindme" is returned only when the OS matches none of the three branches, or on
        // Windows when nodeExists returns false or throws; a missing key on any matched OS gives
        // an empty string.
        String sAskAgain = "remindme";
        String sVersion = Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];

        if (SystemUtils.IS_OS_WINDOWS) {
            Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
            try {
                if (prefs.nodeExists("/com/st/library/analyticscore")) {
                	// Key shared with setAskAgainStatus; the scheduled exit task in sendGuiRequest
                	// sets it to "true".
                	sAskAgain = prefs.get("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion, "");
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            sAskAgain = parsePreferenceFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion);
        } else if (SystemUtils.IS_OS_MAC) {
        	sAskAgain = parsePropertyListFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion);
        }
        return sAskAgain;
    }
    

    /**
     * This function is used to Set the "Dont not ask me again tab  value in order to send data to the server.
     */
    public static void setAskAgainStatus(String sStatus) {
        // The write goes to the same per-OS store that askAgainStatus reads, with the same
        // version-prefixed key.
        String sVersion = Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];
       
        if (SystemUtils.IS_OS_WINDOWS) {
            Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
            try {
                if (prefs.nodeExists("/com/st/library/analyticscore")) {
                    // On Windows the value is written only when nodeExists reports the node;
                    // otherwise the call does nothing.
                    prefs.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion, sStatus);
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            updatePreferenceFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion, sStatus);
        } else if (SystemUtils.IS_OS_MAC) {
            updatePropertyListFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion, sStatus);
        }
    }

    /**
     * This function is used to synchronize analytics with updater.
     */
    public static void synchronizeAnalyticsWithUpdater() {
      try {
          // Both the stored user choice and the API's own activation state must be enabled before
          // the updater check runs; any exception is printed and ignored.
          if (isAnalyticsEnabled() && AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED)) {
              AnalyticsAPI.checkAnalyticsUpdater();
          }
      } catch (Exception e){
        e.printStackTrace();
      }

    }

    /**
     * This function is used to send Analytics Requests from GUI.
     */
    public static void sendGuiRequest(String sType, String sValue,boolean bSendRequest){

      // All three gates must pass; otherwise the data is neither registered nor backed up.
      if (isAnalyticsEnabled() && isServerEnabled() &&  (AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED) )) {
        
        // The value goes to the API at once and is also copied into newRequest, so it can be
        // resent from Backup.json if the flush below never happens.
        AnalyticsAPI.registerData(sType, sValue);
        saveAnalyticsBackupData(sType,sValue);
        // Each type is recorded once; the list drives the flush condition below.
        if(!requests.contains(sType)) {
        requests.add(sType);
        }
        // When bSendRequest is true, the application is set to end within about five seconds.
        if(bSendRequest) {
          saveAnalyticsBackupData(sType,sValue);
          ExecutorService service = Executors.newSingleThreadExecutor();
          ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(); 

          // If there is no connection, the backup file is written at once; the scheduled task
          // below writes it again before exit.
          if(!ProxyManager.checkForConnection()) {
            saveBackupFile();
          }
          // After five seconds this task saves the backup, stores the "do not ask again" status as
          // "true" and exits the JVM, whether or not a flush happened.
          Runnable r = new Runnable() {
          @Override
           public void run() {
           saveBackupFile();  
           setAskAgainStatus("true");
           System.exit(0);   
          }
         };
         // The five-second delay gives the flush below time to run before System.exit ends the
         // process.
         scheduler.schedule(r, 5, TimeUnit.SECONDS); 
    	  // The flush happens only when both "CubePRG_SI_DeviceID" and "series" were registered,
    	  // or when the compare-files type was; for example, a session that registered only
    	  // "series" sends nothing here and relies on the backup file.
    	  if(!requests.isEmpty() && ((requests.contains("CubePRG_SI_DeviceID") && requests.contains("series")) || requests.contains("CubePRG_PF_MemoryFileEdition_CompareFiles"))) {
    		  
    	  AnalyticsAPI.flushAnalyticsData();
    	  requests.clear();
    	  }
          service.shutdown();
        }
      }

    }


    /**
     * This function is used to set Analytics Status.
     */
    public static void setAnalyticsStatus(String sStatus) { 
    	
        // Writes the flag that isAnalyticsEnabled reads, under the version-prefixed key, so the
        // setting applies only to this programmer version.
        String sVersion = Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];
        
        if (SystemUtils.IS_OS_WINDOWS) {
            Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
            try {
                if (prefs.nodeExists("/com/st/library/analyticscore")) {
                    prefs.put("isEnableSTM32CUBEPRG"+sVersion, sStatus);
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            updatePreferenceFile("isEnableSTM32CUBEPRG"+sVersion, sStatus);
        } else if (SystemUtils.IS_OS_MAC) {
        	updatePropertyListFile("isEnableSTM32CUBEPRG"+sVersion, sStatus);
        }
    }


  /**
   * This function is used to send Analytics Requests from CLI.
   */
    public static void sendCliRequest()  {
      // Same three gates as sendGuiRequest; when any fails, a message is printed and the file is
      // left alone.
      if (isAnalyticsEnabled() && isServerEnabled() && AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED) ) {
        // TrackedData.json is expected to hold a "Requests" object whose members are maps of data
        // key to value.
        String sCliJsonPath = Utility.getProgrammerPath() + "Analytics/TrackedData.json";
        File cliJsonFile = new File(sCliJsonPath);
        if (cliJsonFile.exists()) {
          // An empty file means nothing was recorded since the last send, because each send
          // truncates the file to zero length.
          if(cliJsonFile.length() == 0) {
            System.out.println("[Analytics] No requests are done with CLI");
            return;
          }

          JSONParser fileParser = new JSONParser();
          try (FileReader reader = new FileReader(sCliJsonPath)) {
            // Read JSON file
            Object fileContent = fileParser.parse(reader);
            // A missing "Requests" member sends nothing, but the file is still truncated below.
            JSONObject requests = (JSONObject)((JSONObject)fileContent).get("Requests");

            if (requests != null ) {
              for ( Object key: requests.keySet()) {
                // The CLI mode marker is registered again before each request, because each
                // request is flushed on its own.
                AnalyticsAPI.registerData("CubePRG_GI_PRGMode", "CLI");
                String sRequestKey = key.toString();
                JSONObject request = (JSONObject)requests.get(sRequestKey);
                for (Object data: request.keySet() ) {
                  String sDataKey = data.toString();
                  String sValue = request.get(data).toString();
                  AnalyticsAPI.registerData(sDataKey, sValue);
                }
                // One flush per stored request, so a file with three requests makes three flushes.
                AnalyticsAPI.flushAnalyticsData();
              }

            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (ParseException e) {
            e.printStackTrace();
          }

          // The file is emptied rather than deleted, so later CLI runs can write to it again; this
          // also happens when parsing failed, and that data is dropped.
          try (FileChannel fileChannel = FileChannel.open(Paths.get(sCliJsonPath), StandardOpenOption.WRITE)){
            fileChannel.truncate(0);
            System.out.println("delete the content of the TrackedData.json file after sending the request");

          } catch (IOException e) {
            e.printStackTrace();
          }
        }else {
          System.out.println("TrackedData.json file does not exist !");

        }
      }else {
        System.out.println("The Analytics API is not enabled");
      }

    }



    /**
     * This function is used to parse Analytics preference file ("prefs.xml").
     */	
    public static String parsePreferenceFile(String sKey) {
        // Returns the empty string when the file is missing, the key is absent or parsing throws;
        // callers treat empty as "not enabled".
        String sValue = "";

        if (SystemUtils.IS_OS_LINUX) {
            // This is the file where Java Preferences keeps user settings for this node on Linux,
            // so Windows and Linux share the same key names.
            String sPrefsXmlFile = SystemUtils.USER_HOME + "/.java/.userPrefs/com/st/library/analyticscore/prefs.xml";

            File xmlFile = new File(sPrefsXmlFile);

            if (!xmlFile.exists()) {
                System.out.println("The prefs.xml file does not exist: \n" + sPrefsXmlFile);
                return sValue;
            }

            try {
            	File inputFile = new File(sPrefsXmlFile);
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Turning off external entities keeps the parser from pulling in outside content
                // while reading the file.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // The prefs file declares a DOCTYPE; any system id containing "dtd" resolves to
                // empty input, so parsing needs no network, while other ids return null and use
                // the default resolution.
                dBuilder.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity (String publicId, String systemId)
                        throws SAXException, IOException
                    {
                        // Matching only on the substring "dtd" covers the preferences DTD whatever
                        // the exact form of its identifier.
                        if (systemId.contains("dtd")) 
                        {
                            return new InputSource(new StringReader(""));
                        }
                        else 
                        {
                            return null;
                        }
                    }
                });
                Document doc = dBuilder.parse(inputFile);
                doc.getDocumentElement().normalize();
                NodeList entryList = doc.getElementsByTagName("entry");
                // The loop scans the entries in document order and returns the value of the first
                // entry whose key matches.
                for (int iIdx = 0; iIdx < entryList.getLength(); iIdx++) {
                    Node nNode = entryList.item(iIdx);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        String sKeyAttribute = eElement.getAttribute("key");
                        // The key comparison ignores letter case, so "isenablestm32cubeprg2.15.0"
                        // would match "isEnableSTM32CUBEPRG2.15.0".
                        if (sKeyAttribute.compareToIgnoreCase(sKey) == 0) {
                            sValue = eElement.getAttribute("value");
                            return sValue;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on non-Linux systems, on a parse failure, or when no entry matched, and returns
        // the empty default in each case.
        return sValue;
    }
    
    /**
     * This function is used to update Analytics preference file ("prefs.xml").
     */
    public static void updatePreferenceFile(String sKey, String sValue) {
        String  sPrefsXmlFile;
        if (SystemUtils.IS_OS_LINUX) {
        	// The path is the same one parsePreferenceFile reads, so a value written here is what
        	// the next read returns.
        	sPrefsXmlFile = SystemUtils.USER_HOME + "/.java/.userPrefs/com/st/library/analyticscore/prefs.xml";
            File xmlFile = new File(sPrefsXmlFile);
            // A missing file is first created with the entry; parsing then finds that entry, sets
            // it to the same value and rewrites the file.
            if (!xmlFile.exists()) {
                createPreferenceXmlFile(sPrefsXmlFile, sKey, sValue);
            }
              try {
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            db.setEntityResolver(new EntityResolver()
	            {
	                @Override
	                public InputSource resolveEntity (String publicId, String systemId)
	                    throws SAXException, IOException
	                {
	                    if (systemId.contains("dtd")) 
	                    {
	                        return new InputSource(new StringReader(""));
	                    }
	                    else 
	                    {
	                        return null;
	                    }
	                }
	            });
	            // The same entity resolver as the reader is needed here, because the file carries
	            // the preferences DOCTYPE that would otherwise be fetched.
	            Document doc = db.parse(sPrefsXmlFile);
	            boolean keyExist = false;
	            int iIdx;
	            NodeList entryList = doc.getElementsByTagName("entry");
	            // Entries that lack either attribute are skipped, so a malformed entry is never
	            // changed.
	            for (iIdx = 0; iIdx < entryList.getLength(); iIdx++) {
	                NamedNodeMap attribute = entryList.item(iIdx).getAttributes();
	                if (attribute != null) {
	                    Node nodeKey = attribute.getNamedItem("key");
	                    Node nodeValue = attribute.getNamedItem("value");
	
	                    if (nodeKey != null && nodeValue != null) {
	                        // Keys match ignoring letter case, the same rule parsePreferenceFile
	                        // uses, so reads and writes agree on which entry is meant.
	                        if (nodeKey.getNodeValue().compareToIgnoreCase(sKey) == 0) {
	                            // On an attribute node, setTextContent replaces the attribute's
	                            // value; the loop stops at the first match, so duplicate keys are
	                            // not all updated.
	                            nodeValue.setTextContent(sValue);
	                            keyExist = true;
	                            break;
	                        }
	                    }
	                }
	            }
	            // An absent key becomes a new entry at the end of the root map element.
	            if (!keyExist) {
	            	Element root = doc.getDocumentElement();  
		            Element entry = doc.createElement("entry");
		    		entry.setAttribute("key", sKey);
		    		entry.setAttribute("value", sValue);
		    		root.appendChild(entry);
	            }
	            
	     		   TransformerFactory tf = TransformerFactory.newInstance();
	     		  Transformer transformer;
	     		  
	 			transformer = tf.newTransformer();
	
	     			// The transformer drops the DOCTYPE unless it is set again as output
	     			// properties, so the public and system ids are copied from the parsed
	     			// document.
	     			DocumentType docType = doc.getDoctype();
	    			if (docType != null){
	    				 String pub = docType.getPublicId();
	 	    			if (pub != null){
	 	    				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, pub);
	 	    			}
	 	    			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
	    			}
	    			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    			transformer.setOutputProperty(OutputKeys.METHOD,"xml");
	    			transformer.setOutputProperty(OutputKeys.STANDALONE,"no");
	    			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
	    			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4"); 
	    			DOMSource src = new DOMSource(doc);
		            // The same file is overwritten in full with the re-serialised document.
		            StreamResult res = new StreamResult(new File(sPrefsXmlFile));
		            transformer.transform(src, res);
            
              } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
    }

    /**
     * This function is used to parse MacOs Analytics preference file ("com.st.library.plist").
     */	
    public static String parsePropertyListFile(String sKey) {
    	// The plist is read as a root dictionary holding "/com/st/library/", which holds
    	// "analyticscore/", which holds the setting keys; createPropertylistFile builds this
    	// shape.
    	String sPropertyListFile = SystemUtils.USER_HOME +"/Library/Preferences/com.st.library.plist" ;
    	File propertyFile = new File(sPropertyListFile);
    	String sValue = "";
    	if(!propertyFile.exists()) {
    		System.out.println("The property list doesn't exist!");
    		return sValue;
    	}
    	
    	try {
			// If any level is missing or is not a dictionary, the exception is caught below and
			// the empty default is returned.
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(propertyFile);
			NSDictionary libraryKey = (NSDictionary) rootDict.get("/com/st/library/");
			NSDictionary analyticscoreKey = (NSDictionary) libraryKey.get("analyticscore/");
			// Values are converted with toString, so a stored string comes back as its text for
			// the "ENABLED" comparison.
			sValue = analyticscoreKey.get(sKey).toString();
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
		return sValue;
    	
    }
    /**
     * This function is used to update Macos Analytics preference file ("com.st.library.plist").
     */
    public static void updatePropertyListFile(String sKey, String sNewValue) { 
    	// Unlike the Linux writer, this method does not create a missing file; it prints a message
    	// and returns without storing the value.
    	String sPropertyListFile = SystemUtils.USER_HOME +"/Library/Preferences/com.st.library.plist" ;
        File propertyFile = new File(sPropertyListFile);
        if(!propertyFile.exists()) {
        	System.out.println("The property file does not exist");
        	return;
        }else {
        	try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(propertyFile);
			NSDictionary libraryKey = (NSDictionary) rootDict.get("/com/st/library/");
			NSDictionary analyticscoreKey = (NSDictionary) libraryKey.get("analyticscore/"); 
			// Puts into the nested dictionary add the key or replace its value; the parents are
			// then put back so the saved root holds the changed tree.
			analyticscoreKey.put(sKey,sNewValue);
			libraryKey.put("analyticscore/", analyticscoreKey);
			rootDict.put("/com/st/library/", libraryKey);
			// The whole file is rewritten in binary plist form, replacing the XML form that
			// createPropertylistFile writes.
			PropertyListParser.saveAsBinary(rootDict, new File(sPropertyListFile));
        	}catch(Exception ex) {
        		ex.printStackTrace();
        	}
        } 
    }
	
	    /**
	     * This function is used to create Analytics property list file for macos ("com.st.library.plist").
	     */
		public static void createPropertylistFile()throws java.io.IOException  {
	        // Generate a Property List XML file
	        NSDictionary root = new NSDictionary();
	        // Builds the empty nested layout, root to "/com/st/library/" to "analyticscore/", that
	        // the plist reader and writer walk.
	        NSDictionary analyticscore = new NSDictionary();
	        NSDictionary values = new NSDictionary();
	        analyticscore.put("analyticscore/",values);
	        root.put("/com/st/library/",analyticscore);
	        String sPropertyListFile = SystemUtils.USER_HOME +"/Library/Preferences/com.st.library.plist"; 
	         // Writes XML and overwrites any existing plist, removing settings stored earlier.
	         XMLPropertyListWriter.write(root, new File(sPropertyListFile));
	        
	    }
	    /**
	     * This function is used to create Analytics preference file ("prefs.xml") under Linux.
	     */
	    public static void createPreferenceXmlFile(String sPrefsXmlFile,String sKey, String sValue) {
	    	
	    	try {
	    		// Parent folders are created first, because the file may be the first thing
	    		// written under the user's preferences tree.
	    		new File(sPrefsXmlFile).getParentFile().mkdirs();
	    		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    			Document document = docBuilder.newDocument();
    			// The root "map" element with MAP_XML_VERSION follows the layout Java Preferences
    			// uses for its files, so the Preferences API and parsePreferenceFile can both read
    			// the result.
    			Element rootElement = document.createElement("map");
    			rootElement.setAttribute("MAP_XML_VERSION", "1.0");
    			document.appendChild(rootElement);

    			Element entryElement = document.createElement("entry");
    			entryElement.setAttribute("key",sKey);
    			entryElement.setAttribute("value",sValue);
    			rootElement.appendChild(entryElement);
    			// create the xml file
    			//transform the DOM Object to an XML File
    			TransformerFactory transformerFactory = TransformerFactory.newInstance();
    			Transformer transform = transformerFactory.newTransformer();
    			// The DOCTYPE points to the preferences DTD; the readers here resolve it to empty
    			// input rather than fetching it.
    			transform.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"http://java.sun.com/dtd/preferences.dtd");
    			transform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    			transform.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
    			transform.setOutputProperty(OutputKeys.STANDALONE,"no");
    			transform.setOutputProperty(OutputKeys.METHOD,"xml");
    			transform.setOutputProperty(OutputKeys.INDENT,"yes");
    			DOMSource source = new DOMSource(document);
    			StreamResult streamResult = new StreamResult(new File(sPrefsXmlFile));
    			transform.transform(source, streamResult);
                  
            } catch (Exception e) {
	            e.printStackTrace();
	        }
	   }
	    
	    
	 /**
	  * Copies one GUI data value into the static backup state and decides how saveBackupFile will
	  * merge it: an empty Backup.json starts a new request set, while a non-empty one loads its
	  * existing requests.
	  */
	 public static void saveAnalyticsBackupData(String sType, String sValue) { 
		   String sBackupJsonPath = Utility.getProgrammerPath() + "Analytics/Backup.json";
		   File backupJsonFile = new File(sBackupJsonPath);
		   // A missing file is created empty, so on first use the length check below takes the
		   // new-file branch.
		   if(!backupJsonFile.exists()) {
			   try {
			       File backupFile = new File(sBackupJsonPath);
			       backupFile.getParentFile().mkdirs();
			       backupFile.createNewFile();
			      } catch (Exception e) {
			            e.printStackTrace();
			        }
		      }
		   
		   if (backupJsonFile.exists()) {
			   // An empty file means no earlier backup exists, so backupJson is built from scratch
			   // with "Request1".
			   if(backupJsonFile.length() == 0) {
			     
				   try {
				    	   backupJson.put("CubePRG_GI_PRGMode", "GUI");
				    	 }catch (JsonIOException e) {
				    		 e.printStackTrace();
				    	 }
				   try { 
					  if (!"CubePRG_GI_PRGMode".equals(sType)) {
						  // The mode marker is kept out of the request fields because it is stored
						  // once at the top of backupJson.
						  newRequest.put(sType, sValue);
					  } 
					   // Re-putting the same newRequest object on every call is harmless; the map
					   // entry keeps pointing at the growing field set.
					   Requests.put("Request1", newRequest);
					   backupJson.put("Requests", Requests);
				   }catch (JsonIOException e) {
					   e.printStackTrace();
				   }
				   // isNewRequest tells saveBackupFile to write backupJson as it is, without
				   // merging oldRequests.
				   isNewRequest = true;
			   }else {
				   
			      JSONParser fileParser = new JSONParser();
			      try (FileReader reader = new FileReader(sBackupJsonPath)) {
			         
			        	 
			          // Read JSON file
			          Object fileContent = fileParser.parse(reader);
			          // The file is expected to hold a "Requests" object; the file is only read
			          // here, and the new field goes into newRequest rather than straight into the
			          // file.
			          JSONObject requests = (JSONObject)((JSONObject)fileContent).get("Requests");
			          int requestNum = requests.size();
			          
			          // An empty "Requests" object does not overwrite oldRequests, so any earlier
			          // value of it is kept.
			          if(requestNum > 0) { 
			        	   oldRequests = requests;
			          }
			          try { 
							  backupJson.put("CubePRG_GI_PRGMode", "GUI"); 
						  }catch (JsonIOException e) {
							   e.printStackTrace();
						   }   
						   try { 
							  if (!"CubePRG_GI_PRGMode".equals(sType)) {
								  newRequest.put(sType, sValue);
							  }	 
						   }catch (JsonIOException e) {
							   e.printStackTrace();
						   }
			          	   
			      } catch (FileNotFoundException e) {
			            e.printStackTrace();
			        } catch (IOException e) {
			            e.printStackTrace();
			        } catch (ParseException e) {
			            e.printStackTrace();
			        }
			      // The flag is set to false even if reading failed, so saveBackupFile then merges
			      // only when oldRequests is not null.
			      isNewRequest = false;
			   }
		   }
		  
		   
	   }
	    
    
	 /**
	  * Writes backupJson to Backup.json, first appending the current session's fields as the next
	  * numbered request when earlier requests were loaded.
	  */
	 public static void saveBackupFile() { 
		    String sBackupJsonPath = Utility.getProgrammerPath() + "Analytics/Backup.json";
		    // The merge applies only when the file held requests at the last save call; for a new
		    // file, backupJson already contains "Request1".
		    if(!isNewRequest && oldRequests != null) {
		    // containsValue compares maps by content, so an identical request already in the file
		    // is not stored twice.
		    if(!oldRequests.containsValue(newRequest)) {
	    		  // The new request is named after the count: with Request1 and Request2 loaded,
	    		  // it is stored as Request3.
	    		  int requestNum = oldRequests.size();
	    		  requestNum = requestNum+1;
	    		  oldRequests.put("Request" + requestNum, newRequest);
	    		  backupJson.put("Requests", oldRequests);  
	    		  
	    	  }else { 
	    		  backupJson.put("Requests", oldRequests); 
	    	  } 
		    }
		   // FileWriter truncates the file, so the pretty-printed JSON fully replaces the previous
		   // contents.
		   try (PrintWriter out = new PrintWriter(new FileWriter(sBackupJsonPath))){
		     
		    Gson gson = new GsonBuilder().setPrettyPrinting().create();
		    String jsonString = gson.toJson(backupJson);
		    out.write(jsonString);
		     
		   } catch (Exception e) { 
			   e.printStackTrace();
		   }
	 }
	 
	 
	 /**
	  * Returns true when the version-specific key holds any non-empty value; otherwise it returns
	  * true only when the key without a version holds exactly "ENABLED". For example, an empty
	  * "X2.15.0" with "X" set to "enabled" gives false, because this comparison is case-sensitive.
	  */
	 public static boolean isAnalyticsEnabledKeyExists(String Key_name) {
		 String sVersion = Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];
	        boolean bStatus = true;
	        String isAnalyticsEnabledKeyExists = "";
	        String isDisableCliAnalyticsKey = "";

	        if (SystemUtils.IS_OS_WINDOWS) {
	            Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
	            try {
	                if (prefs.nodeExists("/com/st/library/analyticscore")) {
	                	isAnalyticsEnabledKeyExists = prefs.get(Key_name+sVersion, "");
	                	isDisableCliAnalyticsKey = prefs.get(Key_name, "");
	                }
	            } catch (BackingStoreException e) {
	                e.printStackTrace();
	            }
	        } else if (SystemUtils.IS_OS_LINUX) {
	        	isAnalyticsEnabledKeyExists = parsePreferenceFile(Key_name+sVersion);
	        	isDisableCliAnalyticsKey = parsePreferenceFile(Key_name);
	        } else if (SystemUtils.IS_OS_MAC) {
	        	isAnalyticsEnabledKeyExists = parsePropertyListFile(Key_name+sVersion);
	        	isDisableCliAnalyticsKey = parsePropertyListFile(Key_name);
	        }
	        // When nothing is stored under the versioned key, the fallback checks a value stored
	        // without a version suffix.
	        if (isAnalyticsEnabledKeyExists.isEmpty()) {
	            bStatus = false;
	            if(isDisableCliAnalyticsKey.equals("ENABLED")) { 
	        	  bStatus = true;  
	            }
	     	}
	        return bStatus;
	    }

	 /**
	  * Resends the requests saved in Backup.json, one flush per request, and then empties the file
	  * so they are not sent again.
	  */
	 public static void sendBackupRequest(){   
		 if (isAnalyticsEnabled() && isServerEnabled() && AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED) ) {
      	 String sBackupJsonPath = Utility.getProgrammerPath() + "Analytics/Backup.json";
      	 File bckupJsonFile = new File(sBackupJsonPath); 
      	 if (bckupJsonFile.exists()) {
      		 // A file larger than 5,000,000 bytes is deleted without sending any of its requests.
      		 if(bckupJsonFile.length() > 5000000) {
      			 bckupJsonFile.delete();
      			 return;
      		 }
      		 
      		 if (bckupJsonFile.exists()) {
		         // An empty file means everything saved earlier was already sent or nothing was
		         // saved.
		         if(bckupJsonFile.length() == 0) {
		           return;
		         }
	
		         JSONParser fileParser = new JSONParser(); 
		         try (FileReader reader = new FileReader(sBackupJsonPath)) {
		         // Read JSON file
		             Object fileContent = fileParser.parse(reader); 
		             if(fileContent == null) {
		            	 return;
		             }
		             
		             String sPrgMode = ""; 
		             if(((JSONObject)fileContent).get("CubePRG_GI_PRGMode") != null) { 
		            	 sPrgMode = ((JSONObject)fileContent).get("CubePRG_GI_PRGMode").toString(); 
		             }
		             JSONObject requests = (JSONObject)((JSONObject)fileContent).get("Requests"); 
		             if (requests != null ) {
		               for ( Object key: requests.keySet()) { 
		                 if(key == null) {
		                	 continue;
		                 }
		                 // The stored mode is resent with each request when the file carries one;
		                 // the OS architecture is always added at send time.
		                 if(!sPrgMode.isEmpty()) {
		                 AnalyticsAPI.registerData("CubePRG_GI_PRGMode",sPrgMode);
		                 }  
			     		// Each request is registered field by field and flushed on its own, so a
			     		// file holding Request1 to Request3 makes three flushes.
			     		AnalyticsAPI.registerData("CubePRG_GI_OSArchitecture", Utility.getWindowsOsArch());
		                 String sRequestKey = key.toString();
		                 Object request_= (JSONObject)requests.get(sRequestKey);
		                 if(request_!=null) {
		                 JSONObject request = (JSONObject)request_;
		                 for (Object data: request.keySet() ) {
		                   String sDataKey = data.toString();
		                   String sValue = request.get(data).toString();
		                   AnalyticsAPI.registerData(sDataKey, sValue);
		                 }
		                 // Each flush sends only the data registered since the previous flush,
		                 // including the mode and architecture added for this request.
		                 AnalyticsAPI.flushAnalyticsData();
		                 }
		               }
		               
		             }
		         } catch (FileNotFoundException e) {
		           e.printStackTrace();
		         } catch (IOException e) {
		           e.printStackTrace();
		         } catch (ParseException e) {
		           e.printStackTrace();
		        }
		
		         // The file is truncated after the loop whether or not sending or parsing
		         // succeeded, so a failed parse discards the backup.
		         try (FileChannel fileChannel = FileChannel.open(Paths.get(sBackupJsonPath), StandardOpenOption.WRITE)){
		        	 fileChannel.truncate(0);
		
		         } catch (IOException e) {
		           e.printStackTrace();
		         } 
      	        }else {
	                System.out.println("Backup.json file does not exist !");
	
	              }
      	        
      	       }
		 }else { 
             System.out.println("The Analytics API is not enabled");
           }

	     }


	}
