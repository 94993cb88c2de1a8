package com.st.files;

import java.util.ArrayList;
import java.util.List;

/**
 * A TSV file: its partition table.
 */
public class FileTsvData extends FileType {
	/** one line per partition: opt, id ("0x" + phase id in hex), name, type, ip, offset, binary */
	public List<String[]> partitions = new ArrayList<>();

	public FileTsvData() {
		fileType = ProgUtility.fType.FTYPE_TSV.ordinal();
	}
}
