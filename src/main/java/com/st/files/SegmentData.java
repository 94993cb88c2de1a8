/*
 * Holds one block of a firmware file: start address, size and bytes. The size is kept as given and
 * is not checked against the array length.
 */
package com.st.files;

/**
 * One contiguous block of a firmware file.
 */
public class SegmentData {
	private final int address;
	private final int size;
	private final byte[] data;

	public SegmentData(int address, int size, byte[] data) {
		this.address = address;
		this.size = size;
		this.data = data;
	}

	public int getAddress() {
		return address;
	}

	public int getSize() {
		return size;
	}

	public byte[] getData() {
		return data;
	}
}
