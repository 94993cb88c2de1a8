package com.st.files;

import java.util.ArrayList;
import java.util.List;

/**
 * A firmware file (bin, hex, srec, elf) as a list of segments.
 */
public class FileData extends FileType {
	private final List<SegmentData> segments = new ArrayList<>();

	public List<SegmentData> getSegments() {
		return segments;
	}
}
