package com.st.edition;

import com.st.files.FileTsvData;
import com.st.files.PartitionInfo;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * One row of an edition grid: 16 bytes of data as four little-endian 32-bit words and ASCII,
 * or one partition of a TSV file or of a USB-DFU device.
 */
public class GridModel32 {
	private static final String HEX = "0123456789ABCDEF";

	// data row
	private String address;
	String zero, four, eight, c;
	/** byte offset of the row in the data buffer */
	int index;
	protected byte[] data;

	// partition row
	SimpleBooleanProperty sel = new SimpleBooleanProperty(true);
	String id;
	private String opt, name, type, ip, offset, binary, size, unit, rights;

	public GridModel32(int address, byte[] data, int index) {
		this.address = String.format("0x%08X", address);
		this.data = data;
		this.index = index;
	}

	public GridModel32(PartitionInfo part) {
		name = part.partitionName;
		id = "0x" + Integer.toHexString(part.partId);
		size = Integer.toString(part.partSize);
		unit = part.partSizeUnit;
		rights = part.accessRights;
	}

	public GridModel32(FileTsvData tsv, int i) {
		String[] part = tsv.partitions.get(i);
		opt = part[0];
		id = part[1];
		name = part[2];
		type = part[3];
		ip = part[4];
		offset = part[5];
		binary = part[6];
	}

	/** Fills the cells from the data buffer. */
	public void loadData() {
		zero = cell(0, 4);
		four = cell(4, 4);
		eight = cell(8, 4);
		c = cell(12, 4);
	}

	/** The little-endian value of width bytes at offset in the row, in upper-case hex; null past the end of the data. */
	protected String cell(int offset, int width) {
		int n = Math.min(width, data.length - index - offset);
		if (n <= 0)
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = n - 1; i >= 0; i--) {
			int v = data[index + offset + i];
			s.append(HEX.charAt(v >> 4 & 0xF)).append(HEX.charAt(v & 0xF));
		}
		return s.toString();
	}

	public String getAscii() {
		if (data == null)
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = index; i < Math.min(index + 16, data.length); i++)
			s.append(data[i] >= 0x20 && data[i] < 0x7F ? (char) data[i] : '.');
		return s.toString();
	}

	public String getAddress() { return address; }
	public String getZero() { return zero; }
	public String getFour() { return four; }
	public String getEight() { return eight; }
	public String getC() { return c; }
	public String getOpt() { return opt; }
	public String getId() { return id; }
	public String getName() { return name; }
	public String getType() { return type; }
	public String getIp() { return ip; }
	public String getOffset() { return offset; }
	public String getBinary() { return binary; }
	public String getSize() { return size; }
	public String getUnit() { return unit; }
	public String getRights() { return rights; }
	public Boolean getSel() { return sel.getValue(); }
	public void setSel(Boolean value) { sel.setValue(value); }
}
