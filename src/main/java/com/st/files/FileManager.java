package com.st.files;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.util.List;

/**
 * Opens a firmware or TSV file through the native library and keeps its native data.
 */
public class FileManager {
	private IProgrammer.fileData_C data = null;
	private FileData fileData = null;
	private boolean tsv = false;

	/**
	 * Opens the file: a FileTsvData for a .tsv file, a FileData otherwise; null when the library could not open it.
	 */
	public FileType openFile(WString path) {
		tsv = path.toString().toLowerCase().endsWith(".tsv");
		Pointer p = Programmer.getInstance().FileOpen(path);
		if (p == null)
			return null;
		if (tsv) {
			IProgrammer.tsvData_C tsvData = new IProgrammer.tsvData_C(p);
			FileTsvData file = new FileTsvData();
			if (tsvData.partitionsNbr > 0 && tsvData.Partitions != null)
				for (IProgrammer.partition_C part : (IProgrammer.partition_C[]) tsvData.Partitions.toArray(tsvData.partitionsNbr))
					file.partitions.add(new String[] {string(part.opt), "0x" + Integer.toHexString(part.phaseID), string(part.partName),
							string(part.partType), string(part.partIp), string(part.offset), string(part.binary)});
			return file;
		}
		data = new IProgrammer.fileData_C(p);
		fileData = new FileData();
		fileData.fileType = data.fileType;
		if (data.segmentsNbr > 0 && data.segments != null)
			for (IProgrammer.segmentData_C seg : (IProgrammer.segmentData_C[]) data.segments.toArray(data.segmentsNbr))
				fileData.getSegments().add(new SegmentData(seg.address, seg.size,
						seg.size > 0 && seg.data != null ? seg.data.getByteArray(0, seg.size) : new byte[0]));
		return fileData;
	}

	private static String string(Pointer p) {
		return p == null ? "" : p.getString(0);
	}

	public boolean isTsv() {
		return tsv;
	}

	/** The native data of the last opened firmware file (null for a TSV file). */
	public IProgrammer.fileData_C getData() {
		return data;
	}

	/** Start address of the first segment. */
	public int getHexLikeStartAddress() {
		return fileData.getSegments().get(0).getAddress();
	}

	/** Bytes from the start of the first segment to the end of the last one. */
	public int getHexLikeWidth() {
		List<SegmentData> segs = fileData.getSegments();
		SegmentData last = segs.get(segs.size() - 1);
		return last.getAddress() + last.getSize() - segs.get(0).getAddress();
	}

	/** Releases the native data of the last opened firmware file. */
	public void freeFileData() {
		if (data == null)
			return;
		// the library frees the segments: JNA must not read the structure back afterwards
		data.setAutoRead(false);
		Programmer.getInstance().FreeFileData(data);
		data = null;
	}
}
