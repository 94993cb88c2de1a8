/*
 * Builds a hex grid whose data columns come from cellNames. It reuses the four 32-bit columns of
 * Grid32 for zero, four, eight and c and adds new columns for the other names. newRow supplies the
 * matching row model, so Grid8 only overrides those two methods.
 */
package com.st.edition;

import com.st.controllers.ConfigController;
import com.st.files.FileType;
import com.st.files.ProgUtility;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Grid showing the data as 16-bit values: address, eight data columns (0, 2, ... E) and ASCII.
 */
public class Grid16 extends Grid32 {
	// data columns in row order; no initialiser, they are made by initColumns during the Grid32 constructor
	protected List<TableColumn<GridModel32, String>> dataCols;

	public Grid16(FileType fileData, boolean bRemoveAddress, String sGridName) {
		super(fileData, bRemoveAddress, sGridName);
	}

	/** Names of the row model cells, in row order. */
	protected String[] cellNames() {
		return new String[] {"zero", "two", "four", "six", "eight", "a", "c", "e"};
	}

	/** Row model of this width. */
	protected GridModel32 newRow(int address, byte[] data, int index) {
		return new GridModel16(address, data, index);
	}

	@Override
	protected void initColumns(boolean bRemoveAddress) {
		super.initColumns(bRemoveAddress);
		if (zeroCol == null)
			return; // TSV table
		String[] names = cellNames();
		dataCols = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			TableColumn<GridModel32, String> col;
			switch (names[i]) {
			case "zero": col = zeroCol; break;
			case "four": col = fourCol; break;
			case "eight": col = eightCol; break;
			case "c": col = cCol; break;
			default:
				// The header is the column's byte offset: with eight names, i = 5 gives 5*16/8 =
				// 10, shown as A. With sixteen names, i = 11 gives B.
				col = new TableColumn<GridModel32, String>(Integer.toHexString(i * 16 / names.length).toUpperCase());
				col.setSortable(false);
				col.setCellValueFactory(new PropertyValueFactory<GridModel32, String>(names[i]));
			}
			dataCols.add(col);
		}
		// The group is rebuilt in display order: the address column when kept, then the data
		// columns, then ASCII.
		mainCol.getColumns().clear();
		if (addressCol != null)
			mainCol.getColumns().add(addressCol);
		mainCol.getColumns().addAll(dataCols);
		mainCol.getColumns().add(asciiCol);
	}

	@Override
	protected void initCellWriteMemory() {
		super.initCellWriteMemory();
		// Null for a TSV table, which has no data columns to make editable.
		if (dataCols != null)
			for (TableColumn<GridModel32, String> col : dataCols) {
				col.setCellFactory(tableCallBack);
				col.setOnEditCommit(tableEditEvent);
			}
	}

	@Override
	protected void prepareGrid(int fileType, ConfigController ccontroller) {
		super.prepareGrid(fileType, ccontroller);
		if (dataCols == null || fileType == ProgUtility.fType.FTYPE_PART.ordinal())
			return;
		if (gridType == 0)
			getColumns().setAll(mainCol.getColumns());
		for (TableColumn<GridModel32, String> col : dataCols)
			col.prefWidthProperty().bind(widthProperty().multiply(0.5 / dataCols.size()));
	}

	@Override
	protected void displayData(byte data[], int address, int size, int offset) {
		// One row is made per 16 bytes. Size 40 gives rows at address, address+16 and address+32;
		// the last row holds 8 bytes, and its missing cells are null.
		for (int i = 0; i < size; i += 16) {
			GridModel32 model = newRow(address + i, data, i + offset);
			model.loadData();
			this.data.add(model);
		}
	}
}
