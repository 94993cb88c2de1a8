/*
 * Loads translation property files named after the language that
 * LanguageWindowController.getCurrentLanguage returns. createResourceBundle builds a standalone
 * bundle from its own local Properties and falls back to the English file. loadTranslatorFile
 * fills the shared static table, and getTranslatedMessage reads from it, so until a load succeeds
 * every lookup returns its own key.
 */
package com.st.controllers.Translation;

import com.st.api.Programmer;
import com.st.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

public class LanguageUtility {
    /**
     * Shared between loadTranslatorFile, which fills it, and getTranslatedMessage, which reads it;
     * the local Properties in createResourceBundle hides this field.
     */
    static Properties properties = new Properties();

    /**
     * Create a resource bundle based on currentLanguage.
     *
     * @return ResourceBundle complete object
     */
    public static ResourceBundle createResourceBundle() {
        String currentLanguage = LanguageWindowController.getCurrentLanguage();
        String propertiesFilePath = "/translations_files/Tr_" + currentLanguage + ".properties";

        InputStream inputStream = null;
        Properties properties = new Properties();
        try{
            inputStream = Utility.class.getResourceAsStream(propertiesFilePath);
            // A null stream is turned into an exception so the catch below switches to the English
            // file; if that file is missing too, the method fails with a RuntimeException.
            if (inputStream == null) {
                throw new NullPointerException("Properties file not found for language: " + currentLanguage);
            }
        } catch (NullPointerException e) {
            propertiesFilePath = "/translations_files/Tr_English.properties";
            inputStream = Utility.class.getResourceAsStream(propertiesFilePath);
            if (inputStream == null) {
                throw new RuntimeException("Default properties file not found: " + propertiesFilePath);
            }
        }

        try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            properties.load(reader);
            return new ResourceBundle() {
                @Override
                protected Object handleGetObject(String key) {
                    // Returning the key for an absent entry means getString never throws
                    // MissingResourceException here; for example, a missing "Cancel" shows as
                    // "Cancel".
                    return properties.getProperty(key, key); // Default to key if missing
                }

                @Override
                public boolean containsKey(String key) {
                    // Reports only keys really present in the file, even though lookups of absent
                    // keys still succeed.
                    return properties.containsKey(key); // Check if the specified key is present
                }

                @Override
                public Enumeration<String> getKeys() {
                    // Return an Enumeration of all the keys in the resource bundle
                    return Collections.enumeration(properties.stringPropertyNames());
                }
            };

        } catch (IOException ex) {
            throw new RuntimeException("Failed to load properties file: " + propertiesFilePath, ex);
        }
    }

    /**
     * Method that loads the translation .properties file into the storage dictionary
     */
    public static void loadTranslatorFile() {
        Programmer.getInstance().setTranslationFilesPath(com.st.updaterManager.Utility.cubeProgrammerBinPath);
        String baseName = "translations_files/Tr";
        String currentLanguage = LanguageWindowController.getCurrentLanguage();

        // The latch makes the call synchronous: the caller waits until the worker counts down,
        // which the finally block does even when loading fails.
        CountDownLatch latch = new CountDownLatch(1);
        new Thread(() -> {
            try {
                // Cleared first, so a missing file (requireNonNull throws, and the exception is
                // swallowed) leaves an empty table with no English fallback.
                properties.clear();
                try (InputStream inputStream = LanguageUtility.class.getClassLoader().getResourceAsStream(baseName + "_" + currentLanguage + ".properties");
                     InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(inputStream), StandardCharsets.UTF_8)) {

                    properties.load(reader);
                }
            } catch (Exception ignored) {
            } finally {
                latch.countDown();
            }
        }).start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method may then return before loading has finished.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Get the translated message according to current language
     * @return The translated message by keyword in properties file
     */
    public static String getTranslatedMessage(String originMsg) {
        properties.getProperty(originMsg, originMsg);
        return properties.getProperty(originMsg, originMsg);
    }
}
