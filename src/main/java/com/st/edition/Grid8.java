package com.st.edition;

import com.st.files.FileType;

/**
 * Grid showing the data byte by byte: address, sixteen data columns (0 ... F) and ASCII.
 */
public class Grid8 extends Grid16 {

	public Grid8(FileType fileData, boolean bRemoveAddress, String sGridName) {
		super(fileData, bRemoveAddress, sGridName);
	}

	@Override
	protected String[] cellNames() {
		return new String[] {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "a", "b", "c", "d", "e", "f"};
	}

	@Override
	protected GridModel32 newRow(int address, byte[] data, int index) {
		return new GridModel8(address, data, index);
	}
}
