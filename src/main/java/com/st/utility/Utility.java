/*
 * Static helpers used across the application: classifying a device by its ID, a lookup table from
 * device family names to integers, recursive file deletion, JavaFX alert dialogs with optional
 * translation, locating or creating config.properties, and reversing the byte order of a hex
 * string. The only shared state is the public static fields, and mapDevicePwdWith stays empty
 * until initializeMapDevicePwdWith runs.
 */
package com.st.utility;

import com.st.app.Main;
import com.st.controllers.ConfigController;
import com.st.controllers.Translation.LanguageUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.HashMap;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;

import org.apache.commons.lang3.SystemUtils;

public class Utility {

	public static String STM32_FLASH_START = "0x08000000";
	public static String BLUENRG_FLASH_START = "0x10040000";
	public static ConfigController ccontroller;

	/**
	 * Returns true only for the four listed IDs and false for any other value.
	 */
	public static Boolean isBlueNrgSpirit(short deviceId) {
		if (deviceId == 0x32 || deviceId == 0x27 || deviceId == 0x28 || deviceId == 0x1e)
			return true;
		return false;
	}

	public static HashMap<String, Integer> mapDevicePwdWith = new HashMap<String, Integer>();

	/**
	 * Must run before mapDevicePwdWith is read. Calling it again rewrites the same keys with the
	 * same values, leaving the map unchanged.
	 */
	public static void initializeMapDevicePwdWith() {
		mapDevicePwdWith.put("STM32U5", 2);
		mapDevicePwdWith.put("STM32U0", 4);
		mapDevicePwdWith.put("STM32U3", 4);
		mapDevicePwdWith.put("STM32WBA", 2);
	}

	/**
	 * Deletes depth-first so that children go before their parent, because File.delete fails on a
	 * non-empty directory. If listFiles returns null, the directory is left in place. Failed
	 * deletions are printed, not thrown.
	 */
	public static void deleteRecursive(java.io.File file) {
		if (file.isDirectory()) {
			java.io.File[] files = file.listFiles();
			if (files == null) {
				return;
			}
			for (java.io.File f : files) {
				deleteRecursive(f);
			}
		}
		if (!file.delete()) {
			System.out.println("Unable to delete file : " + file.getName());
		}
	}

	public static void messagePopup(javafx.scene.control.Alert.AlertType alertType,String msgContent, String title,String header, boolean hasOwner) {
		messagePopup(alertType,msgContent,title,header,hasOwner,true);
	}

	/**
	 * When translateMsg is false the text is shown as given. A non-null title is always
	 * translated; the header never is.
	 */
	public static void messagePopup(javafx.scene.control.Alert.AlertType alertType,String msgContent, String title,String header, boolean hasOwner, boolean translateMsg) {
		Alert message = new Alert(alertType, translateMsg ? LanguageUtility.getTranslatedMessage(msgContent) : msgContent, new ButtonType[0]);
		if(title!=null)
		{
			message.setTitle(LanguageUtility.getTranslatedMessage(title));
		}
		message.setHeaderText(header);
		// Without this, long message text can be cut off by the dialog's default height.
		message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		if (Main.parentStage != null && hasOwner == true) {
			message.initOwner(Main.parentStage);
		}
		// Blocks until the user closes the dialog.
		message.showAndWait();
	}

	/**
	 * Creates an empty file if none exists and returns null on any failure. The programmer path is
	 * joined by plain concatenation, so it must end with a separator. The caller must close the
	 * returned stream.
	 */
	public static InputStream createConfigFile() {

		String cubeProg = com.st.updaterManager.Utility.getProgrammerPath();
		java.io.File configPropertyFile = new java.io.File(cubeProg + "config.properties");

		if (!configPropertyFile.exists()) {
			try {
				if (!configPropertyFile.createNewFile()) {
					return null;
				}
			} catch (IOException e) {
				return null;
			}
		}

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(configPropertyFile);
		} catch (java.io.FileNotFoundException e) {
			return null;
		}
		return inputStream;
	}

	public static String getConfigFilePath() {
		String configFilePath = "";

		if (SystemUtils.IS_OS_WINDOWS) {
			configFilePath = Paths
					.get(System.getProperty("user.home") + "/STMicroelectronics/STM32CubeProgrammer/config.properties")
					.toString();
		} else {
			configFilePath = Paths
					.get(System.getProperty("user.home") + "/.STM32CubeProgrammer/config.properties")
					.toString();
		}

		return configFilePath;
	}

	public static String convertDataToBigEndian(String data) {

		// Only a lowercase "0x" prefix is stripped, and hex digits are not checked.
		if (data.startsWith("0x")) {
			data = data.substring(2);
		}

		if (data.length() % 2 != 0) {
			data = "0"+data;
		}

		int length = data.length();
		String bytes[] = new String[length / 2];
		for (int i = 0; i < length; i += 2) {
			bytes[i / 2] = data.substring(i, i + 2);
		}

		StringBuilder bigEndianValue = new StringBuilder();
		// Example: "0x12345" becomes "012345", splits into 01, 23 and 45, and is returned as
		// "452301".
		for (int i = bytes.length - 1; i >= 0; i--) {

			bigEndianValue.append(bytes[i]);
		}
		return bigEndianValue.toString();
	}

}
