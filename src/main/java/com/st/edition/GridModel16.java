package com.st.edition;

/**
 * One row of 16 bytes shown as eight little-endian 16-bit values (zero, four, eight and c are inherited).
 */
public class GridModel16 extends GridModel32 {
	String two, six, a, e;

	public GridModel16(int address, byte[] data, int index) {
		super(address, data, index);
	}

	@Override
	public void loadData() {
		zero = cell(0, 2);
		two = cell(2, 2);
		four = cell(4, 2);
		six = cell(6, 2);
		eight = cell(8, 2);
		a = cell(10, 2);
		c = cell(12, 2);
		e = cell(14, 2);
	}

	public String getTwo() { return two; }
	public String getSix() { return six; }
	public String getA() { return a; }
	public String getE() { return e; }
}
