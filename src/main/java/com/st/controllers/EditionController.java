/*
 * Backs the JavaFX editing view, which reads device memory or a programming file into a hex grid
 * and shows it. The shown code builds an 8-, 16- or 32-bit grid (Grid8/Grid16/Grid32) for the
 * chosen width, or two grids side by side to compare memory with a file or one file with another.
 * The address and size come from the editable fields through getAddressAndSize, which fills in
 * defaults and may clip the size to the flash range before any read. The parsed values go into the
 * instance field address and the static field size, which find, read and compare operations all
 * use.
 */
package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.Translation.LanguageUtility;
import com.st.edition.EditionWindow;
import com.st.edition.Grid16;
import com.st.edition.Grid32;
import com.st.edition.Grid8;
import com.st.files.FileManager;
import com.st.files.FileType;
import com.st.files.ProgUtility;
import com.st.files.SegmentData;
import com.st.utility.Utility;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * The FXML fields are injected before initialize runs. setConfigController and
 * setMainWindowController must be called before any read, find or width change, because those
 * paths use controller and mcontroller directly.
 */
public class EditionController implements Initializable {

	@FXML
	private VBox mainBox;
	@FXML
	public ComboBox<String> dataWidth;
	@FXML
	private SplitMenuButton read;

	@FXML
	public ComboBox<String> addressField;
	@FXML
	public TextField sizeField;
	@FXML
	public TextField findField;

	/**
	 * It starts with zero permits, so an acquire on it blocks until some release happens. The
	 * getter and setter let other code share or replace this instance.
	 */
	private Semaphore semaphore = new Semaphore(0);

	private HBox compareBox = new HBox();
	private HBox filesCompareBox = new HBox();
	/**
	 * Single-view grid, shown in mainBox and replaced by changeGrid whenever the data width
	 * changes.
	 */
	private Grid32 grid;
	/**
	 * Pair for comparing memory with a file, shown in compareBox. memGrid holds the device side
	 * and fileGrid holds the file side.
	 */
	private Grid32 memGrid;
	private Grid32 fileGrid;
	/**
	 * Pair for comparing one file with another, shown in filesCompareBox.
	 */
	private Grid32 firstFileGrid;
	private Grid32 secondFileGrid;

	/**
	 * Start of the range most recently parsed or derived. Reads and find cast it to int, so the
	 * values used are only those that fit in 32 bits.
	 */
	public long address = 0x00000000;
	/**
	 * It is static, so every instance of this controller shares the last size. A read made through
	 * one instance changes the range that findData reports in another.
	 */
	public static int size = 0;
	/**
	 * One-shot flag. While it is set, getAddressAndSize replaces the size text with the opened
	 * file's size, and then clears the flag.
	 */
	public static boolean firstFileOpen = false;
	// addressandsize flag to read for one time without entering the read button
	public static boolean sizeandaddress = false;

	private ConfigController controller = null;
	private MainWindowController mcontroller = null;
	private Programmer programmer = Programmer.getInstance();

	public static ArrayList<String> filesList = new ArrayList<String>();
	/**
	 * The address history persists across controller instances. addressAndSizeFields copies it
	 * into each new combo box, and saveAddress keeps it in step with the combo items.
	 */
	public static ArrayList<String> addresses = new ArrayList<String>();
	/**
	 * Updated by saveAddress to the address last confirmed with Enter.
	 */
	public static String selectedAddress = "0x08000000";
	/**
	 * Bit width chosen in changeWidth (8, 16 or 32). updateCompareGrid passes it when it
	 * recomputes differences.
	 */
	public static int selectedDataWidth = 32;

	private File dir;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Installs the hex-only text filters and seeds the address history, so the fields are
		// ready before any read can use them.
		addressAndSizeFields();

		// adjust options
		dataWidth.getItems().addAll(LanguageUtility.getTranslatedMessage("8-bit"),
				LanguageUtility.getTranslatedMessage("16-bit"), LanguageUtility.getTranslatedMessage("32-bit"));
		// Index 2 is the 32-bit entry. This matches the default selectedDataWidth of 32 and the
		// Grid32 base type.
		dataWidth.getSelectionModel().select(2);
	}

	public void setStartAddress(long lAddress) {
		address = lAddress;
	}

	/**
	 * Validates the address and size fields for the given grid, filling in defaults first and
	 * clipping device sizes to flash. It returns false only after showing an error popup for text
	 * that cannot be parsed. On success, the results are left in address and size for the caller's
	 * next read.
	 */
	public boolean getAddressAndSize(Grid32 grid) {
		// An empty address defaults to the flash start of the connected device family. The STM32
		// start is used when no device info is present.
		if (addressField.getEditor().getText().isEmpty()) {
			boolean isNull = controller.b == null;
			if (!isNull) {
				if (Utility.isBlueNrgSpirit(controller.b.deviceId))
					addressField.getEditor().setText(Utility.BLUENRG_FLASH_START);
				else
					addressField.getEditor().setText(Utility.STM32_FLASH_START);
			} else
				addressField.getEditor().setText(Utility.STM32_FLASH_START);
		}
		boolean isMemory = false;
		isMemory = grid.isDevice();

		// Device grids default to a 0x400-byte (1024-byte) window. File grids default to the whole
		// opened file.
		if (sizeField.getText().isEmpty() && isMemory) {
			sizeField.setText("0x400");
		}

		if ((sizeField.getText().isEmpty() && !isMemory) || firstFileOpen)
			sizeField.setText("0x" + Integer.toHexString(EditionWindow.opnedFileSize).toUpperCase());

		// Cleared here so that only the first call after a file is opened forces the file size.
		firstFileOpen = false;

		try {
			// Long.decode accepts a 0x or # prefix, a leading 0 for octal, or plain decimal. For
			// example, "0x08000000" becomes 134217728.
			address = Long.decode(addressField.getEditor().getText());
		} catch (NumberFormatException e) {
			Utility.messagePopup(AlertType.ERROR, "Invalid address", "Error", null, true);
			return false;
		}

		try {
			size = Integer.decode(sizeField.getText());

			// Clipping applies only to device grids. When connected, it happens only if isDfuIap()
			// returns 0.
			if (controller.isConnected) {
				if (programmer.isDfuIap() == 0 && isMemory) {
					size = setMaxSize(address, size);
				}
			} else {
				if (isMemory) {
					size = setMaxSize(address, size);
				}
			}

		} catch (NumberFormatException e) {
			Utility.messagePopup(AlertType.ERROR, "Invalid size", "Error", null, true);
			return false;
		}
		return true;
	}

	/**
	 * Returns the requested size, or the size that ends exactly at the last flash address if the
	 * user chooses Apply. On Apply it also rewrites sizeField in hex. Cancel or a closed dialog
	 * keeps the requested size, even when it runs past flash.
	 */
	private int setMaxSize(long address, int size) {
		int maxSize = size;
		// Last byte the request would touch. For example, address 0x08010000 with size 0x20000
		// gives 0x0802FFFF.
		int endAddr = (int) (size - 1 + address);

		// BLUENRG spirit18, 31 and 32
		if (controller.b.deviceId == 0x495 || controller.b.deviceId == 0x496 || controller.b.deviceId == 0x494) {
			int Interface = controller.stlinkPort.getSelectionModel().getSelectedIndex();
			int FLASH_SFR = 0;
			// if we have stlink or stlink-v3 + swd
			if (controller.isStlinkTarget() && (Interface == 0 || Interface == 1)) {
				FLASH_SFR = 0x58004080;
			}
			// if we have stlink or stlink-v3 + jtag or direct serial or direct usb
			else if (!controller.isStlinkTarget() || Interface == 2 || Interface == 3 || Interface == 4) {
				if (controller.b.deviceId == 0x495 || controller.b.deviceId == 0x496) {
					FLASH_SFR = 0x1FFF8070;
				} else if (controller.b.deviceId == 0x494) {
					FLASH_SFR = 0x1FFF7870;
				}
			}
			PointerByReference dataFLASH_SFR = new PointerByReference();
			// Reads 4 bytes. Only the low byte is used below.
			programmer.ReadMemory(FLASH_SFR, dataFLASH_SFR, 4);
			int dataWB = dataFLASH_SFR.getValue().getInt(0);
			int valueSFSA = dataWB & 0x000000FF;
			// The low byte counts 0x1000-byte blocks from 0x08000000. For example, a low byte of
			// 0x40 gives 0x08040000, so maxAddrWB is 0x0803FFFF.
			int addressSFSA = valueSFSA * 0x1000 + 0x8000000;
			int maxAddrWB = addressSFSA - 1;

			// Prompts only when the start lies inside the region and the end passes it. Starts
			// outside the region are never clipped.
			if (address >= 0x8000000 && address <= maxAddrWB && endAddr > maxAddrWB) {
				Alert alert = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage(
						"You have exceeded the maximum size, redirected to the maximum Size starting from the start address.\nDo you want to proceed ?"),
						new ButtonType[0]);
				alert.setHeaderText(null);

				((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL))
						.setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
				((Button) alert.getDialogPane().lookupButton(ButtonType.OK))
						.setText(LanguageUtility.getTranslatedMessage("Apply"));
				Optional<ButtonType> result = alert.showAndWait();

				if (result.isPresent() && result.get() == ButtonType.CANCEL) {
				}
				if (result.isPresent() && result.get() == ButtonType.OK) {
					// Size that ends exactly at maxAddrWB. With start 0x08030000 and maxAddrWB
					// 0x0803FFFF, this gives 0x10000.
					maxSize = (int) (maxAddrWB - address + 1l);
					String HexmaxSize = Integer.toHexString(maxSize);
					sizeField.setText("0x" + HexmaxSize);
				}

			}

		} else {
			// flashSize is treated as kilobytes, with bank 1 at 0x08000000 and bank 2 at
			// 0x0C000000. For example, flashSize 128 gives maxAddr 0x0801FFFF and maxAddr1
			// 0x0C01FFFF.
			int maxAddr = (controller.b.flashSize * 1024 + 0x8000000) - 1;
			int maxAddr1 = (controller.b.flashSize * 1024 + 0xC000000) - 1;
			// bank 1 ends at 0x0807FFFF for these flash sizes
			if ((controller.b.deviceId == 0x469 && controller.b.flashSize == 128) || controller.b.flashSize == 256) {
				maxAddr = 0x8080000 - 1;
			}
			// address within the range of bank1
			if (address >= 0x8000000 && address <= maxAddr) {
				// entered size out of range of bank 1
				if (endAddr > maxAddr) {
					Alert alert = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage(
							"You have exceeded the maximum size, redirected to the maximum Size starting from the start address.\nDo you want to proceed ?"),
							new ButtonType[0]);
					alert.setHeaderText(null);

					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL))
							.setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK))
							.setText(LanguageUtility.getTranslatedMessage("Apply"));
					Optional<ButtonType> result = alert.showAndWait();

					if (result.isPresent() && result.get() == ButtonType.CANCEL) {
					}
					if (result.isPresent() && result.get() == ButtonType.OK) {
						// Using the earlier numbers (start 0x08010000, maxAddr 0x0801FFFF), Apply
						// sets the size to 0x10000.
						maxSize = (int) (maxAddr - address + 1l);
						String HexmaxSize = Integer.toHexString(maxSize);
						sizeField.setText("0x" + HexmaxSize);
					}
				}
				// address within the range of bank2 if exists
			} else if (address >= 0xC000000 && address <= maxAddr1) {
				// entered size out of range of bank 2
				if (endAddr > maxAddr1) {
					Alert alert = new Alert(AlertType.CONFIRMATION, LanguageUtility.getTranslatedMessage(
							"You have exceeded the maximum size, redirected to the maximum Size starting from the start address.\nDo you want to proceed ?"),
							new ButtonType[0]);
					alert.setHeaderText(null);

					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL))
							.setText(LanguageUtility.getTranslatedMessage("Do Not Apply"));
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK))
							.setText(LanguageUtility.getTranslatedMessage("Apply"));
					Optional<ButtonType> result = alert.showAndWait();

					if (result.isPresent() && result.get() == ButtonType.CANCEL) {
					}
					if (result.isPresent() && result.get() == ButtonType.OK) {
						maxSize = (int) (maxAddr1 - address + 1l);
						String HexmaxSize = Integer.toHexString(maxSize);
						sizeField.setText("0x" + HexmaxSize);
					}
				}
			}
		}
		return maxSize;
	}

	@FXML
	private void enter(ActionEvent event) {
		// Enter in a field triggers a read only while the read button is enabled, so it follows
		// the same lock as the button.
		if (!read.isDisabled()) {
			theRead(grid);
		}
	}

	/**
	 * Searches the current grid for one value in the selected width, highlights matches through
	 * Grid32's static find state, and reports how many matched in the last read range.
	 */
	@FXML
	private void findData(ActionEvent event) {
		// checks if driver is connected or not
		if (grid == null)
			return;
		if (grid.isDevice() && !controller.isConnected) {
			Utility.messagePopup(AlertType.ERROR, "Device is disconnected, please connect to device !", "Error", null,
					true);
		} else {
			String pattern = new String("");
			// Clears the previous pattern first, so a failed or empty search leaves no stale
			// highlight.
			Grid32.patternFind = "";
			int dataGridWidh = dataWidth.getSelectionModel().getSelectedIndex();
			try {
				pattern = findField.getText();
			} catch (NumberFormatException e) {
				Utility.messagePopup(AlertType.ERROR, "Device is disconnected, please connect to device !", "Error",
						null, true);
				return;
			}

			// An empty field turns highlighting off and redraws the grid.
			if (pattern.isEmpty()) {
				Grid32.isGridFind = false;
				grid.refresh();
				return;
			}

			// The pattern must be "0x" plus exactly 2, 4 or 8 hex digits for width index 0, 1 or
			// 2. For example, "0x1234ABCD" is valid only at 32-bit.
			if (pattern.startsWith("0x") && pattern.length() > 2) {
				pattern = pattern.substring(2, pattern.length());
				if (dataGridWidh == 2 && pattern.length() != 8) {
					Utility.messagePopup(AlertType.ERROR, "Invalid value. Data width = 32-bit !", "Error", null, true);
				} else if (dataGridWidh == 1 && pattern.length() != 4) {
					Utility.messagePopup(AlertType.ERROR, "Invalid value. Data width = 16-bit !", "Error", null, true);
				} else if (dataGridWidh == 0 && pattern.length() != 2) {
					Utility.messagePopup(AlertType.ERROR, "Invalid value. Data width = 8-bit !", "Error", null, true);
				} else {
					// The find flag and pattern are set before the refresh, so the redraw
					// highlights matches. The count then covers address through address plus size.
					Grid32.isGridFind = true;
					Grid32.patternFind = pattern;
					int number = 0;
					grid.refresh();
					number = grid.getFindDataNumber(pattern, (int) address, size, dataGridWidh);
					// The result is reported only if the find flag is still set after the search.
					if (Grid32.isGridFind) {
						if (number == 0)
							Utility.messagePopup(AlertType.INFORMATION, "No Data Found", "Find data", null, true);
						else {
							String msg = LanguageUtility.getTranslatedMessage("Pattern : 0x");
							msg = msg + pattern.toUpperCase() + "\n";
							msg = msg + Integer.toString(number);
							msg = msg + " ";
							msg = msg + LanguageUtility.getTranslatedMessage("data matching [from 0x");
							// The printed end, address plus size, is one past the last byte
							// searched.
							msg = msg + Integer.toHexString((int) address).toUpperCase() + " to 0x"
									+ Integer.toHexString((int) (address + size)).toUpperCase() + "]";
							Utility.messagePopup(AlertType.INFORMATION, msg, "Find data", null, true);
						}
					}
				}
			} else {
				Utility.messagePopup(AlertType.ERROR, "Hex value should start with 0x", "Error",
						null, true);
			}
		}
	}

	/**
	 * Reads with the typed address, then records that address in the history. The history is
	 * limited to nine entries, and the oldest entry is dropped first.
	 */
	@FXML
	private void saveAddress(ActionEvent event) {
		String newItem = addressField.getEditor().getText();
		if (!read.isDisabled()) {
			theRead(grid);
		}
		// if it doesn't exist and it's a valid address 0x08000000 --> 4-bytes
		if ((!addressField.getItems().contains(newItem)) && newItem.length() == 10) {
			// The list can grow to nine entries. After that, each addition appends and then
			// removes index 0, so the count stays at nine.
			if (addressField.getItems().size() <= 8) {
				addresses.add(newItem);
				addressField.getItems().add(newItem);
			}
			// remove the first to add the new
			else {
				addresses.add(newItem);
				addressField.getItems().add(newItem);
				addresses.remove(0);
				addressField.getItems().remove(0);
			}
		}
		// Selects the entry even if it was not stored, and mirrors it into the static
		// selectedAddress.
		addressField.getSelectionModel().select(newItem);
		selectedAddress = addressField.getSelectionModel().getSelectedItem();
	}

	@FXML
	public void changeWidth(ActionEvent event) {

		boolean bIsCompareTab = EditionWindow.getInstance().isComparisonTab();
		FileManager fileManager = new FileManager();

		switch (dataWidth.getSelectionModel().getSelectedIndex()) {
			case 0:
				// if user choose to change data width that the file will be parsed again with
				// data width = 8 bit
				selectedDataWidth = 8;
				if (bIsCompareTab) {
					// The memory-versus-file pair is rebuilt only while a device is connected. It
					// reuses both grids' loaded data and takes both titles from the file path.
					if (controller.isConnected && memGrid != null && fileGrid != null) {

						String sFirstFilePath = fileGrid.getFilePath();
						FileType fileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
						String sFileGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType,
								sFirstFilePath, true);
						String sMemGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType,
								sFirstFilePath, false);

						Grid8 firstGrid = new Grid8(memGrid.getFileData(), false, sMemGridTitle);
						Grid8 secondGrid = new Grid8(fileGrid.getFileData(), true, sFileGridTitle);

						updateCompareGrid(firstGrid, secondGrid, sFirstFilePath);
					}
					if (firstFileGrid != null && secondFileGrid != null) {

						String sFirstFilePath = firstFileGrid.getFilePath();
						String sSecondFilePath = secondFileGrid.getFilePath();
						FileType firstFileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath,
								fileManager);
						FileType secondFileType = EditionWindow.getInstance().displayFileInfo(sSecondFilePath,
								fileManager);
						String sFirstGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller,
								firstFileType, sFirstFilePath, true);
						String sSecondGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller,
								secondFileType, sSecondFilePath, true);

						// The file-versus-file grids are rebuilt from a fresh parse of each file
						// path, not from the old grids' data.
						Grid8 firstGrid = new Grid8(firstFileType, false, sFirstGridTitle);
						Grid8 secondGrid = new Grid8(secondFileType, false, sSecondGridTitle);

						updateCompareFileToFileGrid(firstGrid, secondGrid, sFirstFilePath, sSecondFilePath);
					}
				} else {
					if (grid != null) {
						// changeGrid destroys the old grid, so its data is read before the call.
						// The new grid is filled again by theRead.
						changeGrid(new Grid8(grid.getFileData(), false, null));
						theRead(grid);
					}
				}
				break;
			case 1:
				selectedDataWidth = 16;
				if (bIsCompareTab) {
					if (controller.isConnected && memGrid != null && fileGrid != null) {

						String sFirstFilePath = fileGrid.getFilePath();
						FileType fileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
						String sFileGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType,
								sFirstFilePath, true);
						String sMemGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType,
								sFirstFilePath, false);

						Grid16 firstGrid = new Grid16(memGrid.getFileData(), false, sMemGridTitle);
						Grid16 secondGrid = new Grid16(fileGrid.getFileData(), true, sFileGridTitle);

						updateCompareGrid(firstGrid, secondGrid, sFirstFilePath);
					}
					if (firstFileGrid != null && secondFileGrid != null) {
						String sFirstFilePath = firstFileGrid.getFilePath();
						String sSecondFilePath = secondFileGrid.getFilePath();
						FileType firstFileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath,
								fileManager);
						FileType secondFileType = EditionWindow.getInstance().displayFileInfo(sSecondFilePath,
								fileManager);
						String sFirstFileGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller,
								firstFileType, sFirstFilePath, true);
						String sSecondGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller,
								secondFileType, sSecondFilePath, true);

						Grid16 firstGrid = new Grid16(firstFileType, false, sFirstFileGridTitle);
						Grid16 secondGrid = new Grid16(secondFileType, false, sSecondGridTitle);

						updateCompareFileToFileGrid(firstGrid, secondGrid, sFirstFilePath, sSecondFilePath);
					}
				} else {
					if (grid != null) {
						changeGrid(new Grid16(grid.getFileData(), false, null));
						theRead(grid);
					}
				}
				break;
			case 2:
				selectedDataWidth = 32;
				if (bIsCompareTab) {
					if (controller.isConnected && memGrid != null && fileGrid != null) {

						String sFirstFilePath = fileGrid.getFilePath();
						FileType fileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
						String sFileGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType,
								sFirstFilePath, true);
						String sMemGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType,
								sFirstFilePath, false);
						Grid32 firstGrid = new Grid32(memGrid.getFileData(), false, sMemGridTitle);
						Grid32 secondGrid = new Grid32(fileGrid.getFileData(), true, sFileGridTitle);

						updateCompareGrid(firstGrid, secondGrid, sFirstFilePath);
					}
					if (firstFileGrid != null && secondFileGrid != null) {

						String sFirstFilePath = firstFileGrid.getFilePath();
						String sSecondFilePath = secondFileGrid.getFilePath();
						FileType firstFileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath,
								fileManager);
						FileType secondFileType = EditionWindow.getInstance().displayFileInfo(sSecondFilePath,
								fileManager);
						String sFirstFileGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller,
								firstFileType, sFirstFilePath, true);
						String sSecondGridTitle = EditionWindow.getInstance().getCompareGridTitle(mcontroller,
								secondFileType, sSecondFilePath, true);
						Grid32 firstGrid = new Grid32(firstFileType, false, sFirstFileGridTitle);
						Grid32 secondGrid = new Grid32(secondFileType, false, sSecondGridTitle);

						updateCompareFileToFileGrid(firstGrid, secondGrid, sFirstFilePath, sSecondFilePath);
					}
				} else {
					if (grid != null) {
						changeGrid(new Grid32(grid.getFileData(), false, null));
						theRead(grid);
					}
				}
				break;
		}
	}

	/**
	 * Read path for the Read button. If the device is disconnected, this call only connects, and
	 * the user must press Read again. MPU targets show partitions and lock the fields. Other
	 * targets read the range from the fields or, in the compare tab, the first segment of the
	 * compared file.
	 */
	private void readData(Grid32 grid, boolean bIsCompTab) {

		if (grid != null && grid.isDevice()) {
			if (controller != null && !controller.isConnected) {
				controller.connect();
			} else {
				if (programmer.isMPU) {
					if (ConfigController.isDFUInterface) {
						controller.fillAltSettingInfo();
						grid.displayPartitionInfo(controller);
					}
					addressField.setDisable(true);
					dataWidth.setDisable(true);
					sizeField.setDisable(true);
					findField.setDisable(true);
					EditionWindow.getInstance().mainMemoryTab
							.setText(LanguageUtility.getTranslatedMessage("Partitions"));
					EditionWindow.getInstance().tabs.getSelectionModel().getSelectedItem()
							.setText(LanguageUtility.getTranslatedMessage("Partitions"));
				} else {
					// In the compare tab, the range mirrors the file's first segment. A binary
					// file uses the start address held by mcontroller, because binaries carry no
					// address of their own, while other formats take it from the segment.
					if (bIsCompTab && fileGrid != null) {
						size = fileGrid.getFileData().getSegments().get(0).getSize();
						address = Long.decode(mcontroller.getStartAddress());
						// for other files the address is set in the segment
						if (fileGrid.getFileData().fileType != ProgUtility.fType.FTYPE_BIN.ordinal()) {
							int iAddress = fileGrid.getFileData().getSegments().get(0).getAddress();
							address = new Long(iAddress);
						}

						// Now set differences in grids
						IProgrammer.differentDataValues[] diffDataValues = mcontroller.computeDifferentDataValues(
								mcontroller.getSelectedDataWidth(), mcontroller.getSelectedFile());
						fileGrid.setDifferentData(diffDataValues);
						memGrid.setDifferentData(diffDataValues);

						fileGrid.refresh();
					}

					else if (!getAddressAndSize(grid))
						return;

					grid.readDeviceMemory((int) address, size, controller, this, mcontroller);
					EditionWindow.getInstance().mainMemoryTab
							.setText(LanguageUtility.getTranslatedMessage("Device memory"));
					EditionWindow.getInstance().tabs.getSelectionModel().getSelectedItem()
							.setText(LanguageUtility.getTranslatedMessage("Device memory"));
				}
			}
		}
	}

	@FXML
	private void readData(ActionEvent event) {
		if (grid != null)
			readData(grid, false);
		else
			readData(memGrid, true);
	}

	/**
	 * Lets the user choose a folder. It starts from the last folder used, if that still exists,
	 * and remembers the choice in mcontroller.
	 */
	public void browseFilePATH() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle(LanguageUtility.getTranslatedMessage("Binaries path"));
		if (mcontroller.lastBinOpenFileDir != null && mcontroller.lastBinOpenFileDir.exists()) {
			dirChooser.setInitialDirectory(mcontroller.lastBinOpenFileDir);
		}
		dir = dirChooser.showDialog(EditionWindow.getInstance().browseFile.getScene().getWindow());
		if (dir != null) {
			EditionWindow.TFselectFile.setText(dir.toString());
			mcontroller.lastBinOpenFileDir = dir;
		}
	}

	/**
	 * Shared read used by Enter, saveAddress and width changes. Device grids read the memory range
	 * from the fields, or connect first if disconnected. File grids re-parse the file range.
	 */
	private void theRead(Grid32 grid) {
		if (grid == null)
			return;
		if (grid.isDevice()) {
			if (controller != null && !controller.isConnected) {
				controller.connect();
			} else {
				if (programmer.isMPU) {
					if (ConfigController.isDFUInterface) {
						grid.displayPartitionInfo(controller);
					}
					addressField.setDisable(true);
					dataWidth.setDisable(true);
					sizeField.setDisable(true);
					findField.setDisable(true);
				} else {
					if (!sizeandaddress) {
						sizeandaddress = true;
					}
					if (getAddressAndSize(grid)) {
						grid.readDeviceMemory((int) address, size, controller, this, mcontroller);
					}
				}
			}
		} else {
			readFromFile(controller, mcontroller, grid);
		}
	}

	public Grid32 getGrid() {
		return grid;
	}

	/**
	 * Parses the address and size, then reads that window of the grid's file. A parse error stops
	 * it after the popup.
	 */
	public void readFromFile(ConfigController ccontroller, MainWindowController mcontroller, Grid32 grid) {
		if (getAddressAndSize(grid)) {
			grid.readDataFromFile((int) address, size, ccontroller, mcontroller);
		}
	}

	/**
	 * Installs two file grids in filesCompareBox, loads both, then links their selection and
	 * scrolling. Each call adds children without removing the earlier ones.
	 */
	public HBox setFilesCompareGrid(Grid32 newGrid1, Grid32 newGrid2) {

		// First file grid
		firstFileGrid = newGrid1;
		firstFileGrid.setPlaceholder(new Label("First file grid"));
		// set construction and compare flag
		firstFileGrid.setGridType(1);
		firstFileGrid.setEditable(false);
		HBox.setHgrow(firstFileGrid, Priority.ALWAYS);
		filesCompareBox.getChildren().add(firstFileGrid);

		// Second file grid
		secondFileGrid = newGrid2;
		secondFileGrid.setPlaceholder(new Label("Second file grid"));
		// set construction and compare flag
		secondFileGrid.setGridType(1);
		secondFileGrid.setEditable(false);
		HBox.setHgrow(secondFileGrid, Priority.ALWAYS);
		filesCompareBox.getChildren().add(secondFileGrid);

		// Each file grid loads its whole contents here, because fireRead sums all segments when
		// both file grids are set.
		fireRead(newGrid1, true);
		fireRead(newGrid2, true);

		// bind selection model's
		EditionWindow.getInstance().computeSelectionModel(firstFileGrid, secondFileGrid);

		EditionWindow.getInstance().synchronizeGridView(firstFileGrid, secondFileGrid);

		return filesCompareBox;
	}

	/**
	 * The same setup as setFilesCompareGrid when bIsCompareFileToFile is true. Otherwise it fills
	 * the memory-versus-file pair in compareBox. It returns whichever box holds the new pair, and
	 * the caller places that box in the view.
	 */
	public HBox setCompareGrid(Grid32 newMemGrid, Grid32 newFileGrid, boolean bIsCompareFileToFile) {
		if (bIsCompareFileToFile) // compare file to file
		{
			// First file grid
			firstFileGrid = newMemGrid;
			firstFileGrid.setPlaceholder(new Label("First file grid"));
			// set construction and compare flag
			firstFileGrid.setGridType(1);
			firstFileGrid.setEditable(false);
			HBox.setHgrow(firstFileGrid, Priority.ALWAYS);
			filesCompareBox.getChildren().add(firstFileGrid);

			// Second file grid
			secondFileGrid = newFileGrid;
			secondFileGrid.setPlaceholder(new Label("Second file grid"));
			// set construction and compare flag
			secondFileGrid.setGridType(1);
			secondFileGrid.setEditable(false);
			HBox.setHgrow(secondFileGrid, Priority.ALWAYS);
			filesCompareBox.getChildren().add(secondFileGrid);
		}

		else // compare file to memory
		{
			// MEM grid
			memGrid = newMemGrid;
			memGrid.setPlaceholder(new Label("Memory device grid"));
			// set construction and compare flag
			memGrid.setGridType(1);
			memGrid.setEditable(false);
			HBox.setHgrow(memGrid, Priority.ALWAYS);
			compareBox.getChildren().add(memGrid);

			// File grid
			fileGrid = newFileGrid;
			fileGrid.setPlaceholder(new Label("File grid"));
			// set construction and compare flag
			fileGrid.setGridType(2);
			fileGrid.setEditable(false);
			HBox.setHgrow(fileGrid, Priority.ALWAYS);
			compareBox.getChildren().add(fileGrid);
		}

		// Loads both grids. The memory side is read only if a device is connected.
		fireRead(newMemGrid, true);
		fireRead(newFileGrid, true);

		// bind selection model's
		EditionWindow.getInstance().computeSelectionModel(newMemGrid, newFileGrid);

		EditionWindow.getInstance().synchronizeGridView(newMemGrid, newFileGrid);

		if (bIsCompareFileToFile)
			return filesCompareBox;
		else
			return compareBox;
	}

	/**
	 * Makes this the single-view grid. It is added below existing children, so the call expects an
	 * empty mainBox.
	 */
	public void setGrid(Grid32 grid) {
		this.grid = grid;
		this.grid.setPlaceholder(new Label(LanguageUtility.getTranslatedMessage("No data to display")));
		mainBox.getChildren().add(this.grid);
		VBox.setVgrow(grid, Priority.ALWAYS);
	}

	/**
	 * Replaces the memory-versus-file pair and reapplies the difference marks. The new grids are
	 * loaded through setCompareGrid before their paths are set.
	 */
	private void updateCompareGrid(Grid32 newMemGrid, Grid32 newFileGrid, String sSelectedFile) {
		if (memGrid != null)
			compareBox.getChildren().remove(memGrid);
		memGrid.destroyGrid(controller);

		if (fileGrid != null)
			compareBox.getChildren().remove(fileGrid);
		fileGrid.destroyGrid(controller);

		setCompareGrid(newMemGrid, newFileGrid, false);

		// The memory side has no file path, so it gets an empty string.
		memGrid.setFilePath("");
		fileGrid.setFilePath(sSelectedFile);
		IProgrammer.differentDataValues[] diffDataValues = mcontroller
				.computeDifferentDataValues(selectedDataWidth, sSelectedFile);
		memGrid.setDifferentData(diffDataValues);
		fileGrid.setDifferentData(diffDataValues);
	}

	/**
	 * The file-versus-file version of updateCompareGrid. Differences are computed from the two
	 * file paths at mcontroller's selected width.
	 */
	private void updateCompareFileToFileGrid(Grid32 newMemGrid, Grid32 newFileGrid, String sFirstFile,
			String sSecondFile) {
		if (firstFileGrid != null)
			filesCompareBox.getChildren().remove(firstFileGrid);
		firstFileGrid.destroyGrid(controller);

		if (secondFileGrid != null)
			filesCompareBox.getChildren().remove(secondFileGrid);
		secondFileGrid.destroyGrid(controller);

		setCompareGrid(newMemGrid, newFileGrid, true);

		firstFileGrid.setFilePath(sFirstFile);
		secondFileGrid.setFilePath(sSecondFile);

		IProgrammer.differentDataValues[] diffDataValues = mcontroller.computeDifferentFilesData(sFirstFile, sSecondFile,
				mcontroller.getSelectedDataWidth());
		firstFileGrid.setDifferentData(diffDataValues);
		secondFileGrid.setDifferentData(diffDataValues);
	}

	/**
	 * Swaps the single grid in place. The old one is removed from the layout and destroyed before
	 * the new one is added.
	 */
	private void changeGrid(Grid32 newGrid) {
		mainBox.getChildren().remove(grid);
		grid.destroyGrid(controller);
		grid = newGrid;
		grid.setPlaceholder(new Label(LanguageUtility.getTranslatedMessage("No data to display")));
		mainBox.getChildren().add(grid);
		VBox.setVgrow(grid, Priority.ALWAYS);
	}

	/**
	 * Sets the single grid's live flag.
	 */
	public void fireCompareOn(Boolean value) {
		grid.setLive(value);
	}

	/**
	 * Rereads device memory with the current fields without connecting. On MPU targets it shows
	 * partitions instead.
	 */
	public void fireCompare() {
		if (grid.isDevice()) {
			if (programmer.isMPU) {
				if (ConfigController.isDFUInterface) {
					grid.displayPartitionInfo(controller);
				}
				addressField.setDisable(true);
				dataWidth.setDisable(true);
				sizeField.setDisable(true);
				findField.setDisable(true);
			} else {
				if (getAddressAndSize(grid)) {
					grid.readDeviceMemory((int) address, size, controller, this, mcontroller);
				}
			}
		}
	}

	/**
	 * Fills a newly built grid. Device grids are read only when connected. File grids take their
	 * address from the first segment. Each branch leaves address and size set to the range it
	 * read.
	 */
	public void fireRead(Grid32 newGrid, boolean bIsCompTab) {
		if (newGrid == null) {
			System.out.println("Can't load the grid");
			return;
		}
		// A disconnected device grid stays empty with no message. Readers such as readData connect
		// on demand.
		if (newGrid.isDevice() && (controller == null || !controller.isConnected))
			return;
		if (newGrid.isDevice()) {
			if (programmer.isMPU) {
				if (ConfigController.isDFUInterface) {
					newGrid.displayPartitionInfo(controller);
				}
				addressField.setDisable(true);
				dataWidth.setDisable(true);
				sizeField.setDisable(true);
				findField.setDisable(true);
				EditionWindow.getInstance().mainMemoryTab
						.setText(LanguageUtility.getTranslatedMessage("Partitions"));
			} else {
				// Memory is read over the same range as the compared file's first segment, using
				// the same address rules as readData.
				if (bIsCompTab && fileGrid != null) {
					size = fileGrid.getFileData().getSegments().get(0).getSize();
					address = Long.decode(mcontroller.getStartAddress());
					if (fileGrid.getFileData().fileType != ProgUtility.fType.FTYPE_BIN.ordinal()) {
						int iAddress = fileGrid.getFileData().getSegments().get(0).getAddress();
						address = new Long(iAddress);
					}
				} else if (!getAddressAndSize(newGrid))
					return;

				newGrid.readDeviceMemory((int) address, size, controller, this, mcontroller);
				EditionWindow.getInstance().mainMemoryTab
						.setText(LanguageUtility.getTranslatedMessage("Device memory"));
			}
		} else {
			// TSV files skip the address and size fields entirely.
			if (newGrid.getFileType() != ProgUtility.fType.FTYPE_TSV.ordinal()) {
				addressField.getEditor().setText("0x" + Integer
						.toHexString(newGrid.getFileData().getSegments().get(0).getAddress()).toUpperCase());
				// The size field shows the first segment's size up to 1024 bytes, and 0x400
				// otherwise. Because firstFileOpen is set next, getAddressAndSize replaces this
				// text with the opened file's size.
				sizeField.setText(
						newGrid.getFileData().getSegments().get(0).getSize() <= 1024
								? "0x" + Integer.toHexString(newGrid.getFileData().getSegments().get(0).getSize())
										.toUpperCase()
								: "0x400");
				firstFileOpen = true;

				if (!bIsCompTab || firstFileGrid == null || secondFileGrid == null) {
					if (!getAddressAndSize(newGrid))
						return;
				} else {
					// For file-to-file comparison, the read covers all segments added together,
					// starting at the first segment's address. For example, segments of 0x100 and
					// 0x200 bytes give a size of 0x300.
					int iTotalSize = 0;
					for (SegmentData segData : newGrid.getFileData().getSegments())
						iTotalSize += segData.getSize();

					size = iTotalSize;
					address = newGrid.getFileData().getSegments().get(0).getAddress();
				}

				newGrid.readDataFromFile((int) address, size, controller, mcontroller);
			} else {
				newGrid.readDataFromTSV(controller);
			}
		}
	}

	/**
	 * Empties the single grid and any comparison grids that exist.
	 */
	public void clearTab() {
		grid.clearGrid(controller);
		if (memGrid != null)
			memGrid.clearGrid(controller);
		if (fileGrid != null)
			fileGrid.clearGrid(controller);
	}

	public void setConfigController(ConfigController controller) {
		this.controller = controller;
	}

	public void setMainWindowController(MainWindowController mcontroller) {
		this.mcontroller = mcontroller;
	}

	/**
	 * Makes the address combo editable, filters both fields to hex input, and fills the address
	 * list from the shared history. If the history is empty, it is seeded with one flash start
	 * address.
	 */
	private void addressAndSizeFields() {
		addressField.setEditable(true);
		addressField.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Validate the input to allow only hexadecimal characters
				if (!newValue.matches("[0-9a-fA-F]*")) {
					addressField.getEditor().setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			}
		});

		sizeField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Validate the input to allow only hexadecimal characters
				if (!newValue.matches("[0-9a-fA-F]*")) {
					sizeField.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			}
		});

		// The first controller seeds the history with the BlueNRG flash start only if a config
		// controller is already set and reports that family. Later controllers copy the existing
		// history.
		if (addresses.isEmpty()) {
			if (controller != null && Utility.isBlueNrgSpirit(controller.b.deviceId)) {
				addresses.add(Utility.BLUENRG_FLASH_START);
				addressField.getItems().add(Utility.BLUENRG_FLASH_START);
			} else {
				addresses.add(Utility.STM32_FLASH_START);
				addressField.getItems().add(Utility.STM32_FLASH_START);
			}
		} else {
			for (int i = 0; i < addresses.size(); i++)
				addressField.getItems().add(addresses.get(i));
		}
	}

	/**
	 * Locks or unlocks all inputs, the Read button and the window's tabs together.
	 */
	public void disableRead(boolean isDisabled) {
		dataWidth.setDisable(isDisabled);
		addressField.setDisable(isDisabled);
		sizeField.setDisable(isDisabled);
		findField.setDisable(isDisabled);
		read.setDisable(isDisabled);
		EditionWindow.getInstance().disableTabs(isDisabled);
	}

	/**
	 * true disables connection controls, enables Cancel and stops the connection monitor. false
	 * reverses all three.
	 */
	public void disableConnectionForEdition(boolean dis) {

		controller.disableConnection(dis);
		mcontroller.disableCancel(!dis);
		if (!dis) {
			controller.startConnectionMonitor();
		} else {
			controller.stopConnectionMonitor();
		}
	}

	public SplitMenuButton getRead() {
		return read;
	}

	/**
	 * The address, size, find and width inputs stay locked for TSV content.
	 */
	public void disableForTsv() {
		addressField.setDisable(true);
		sizeField.setDisable(true);
		findField.setDisable(true);
		dataWidth.setDisable(true);
	}

	/**
	 * Returns the instance set in the field, or one installed through setSemaphore.
	 */
	public Semaphore getSemaphore() {
		return semaphore;
	}

	public void setSemaphore(Semaphore semaphore) {
		this.semaphore = semaphore;
	}
}
