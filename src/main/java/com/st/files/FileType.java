package com.st.files;

/**
 * An opened file: the base of FileData (firmware segments) and FileTsvData (partition table).
 */
public class FileType {
	/** the file type, a ProgUtility.fType ordinal */
	public int fileType;
}
