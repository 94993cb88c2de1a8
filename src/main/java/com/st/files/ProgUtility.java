package com.st.files;

/**
 * File helpers shared by the edition views.
 */
public class ProgUtility {
	/** File types; the ordinal is the fileType of FileType and of the native fileData_C (0 = raw binary). */
	public enum fType {
		FTYPE_BIN, FTYPE_HEX, FTYPE_SREC, FTYPE_ELF, FTYPE_TSV, FTYPE_PART
	}
}
