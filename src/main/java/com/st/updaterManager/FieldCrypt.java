package com.st.updaterManager;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Decryption of the fields kept encrypted in the updater ini file (the proxy password):
 * AES with the application's key, stored as Base64 text
 */
public class FieldCrypt {

    private static final SecretKeySpec KEY = new SecretKeySpec("UpdaterIniField!".getBytes(StandardCharsets.US_ASCII), "AES");

    /**
     * Decrypt a Base64 field of the ini file
     *
     * @return the plain text, empty for an empty field
     */
    public static String decryptData(String data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if (data.isEmpty()) {
            return data;
        }
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.decodeBase64(data)), StandardCharsets.UTF_8);
    }
}
