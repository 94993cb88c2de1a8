/*
 * Holds one 16-byte row as sixteen one-byte cells. loadData reads each byte at its own offset.
 * PropertyValueFactory finds the getters by Grid8's cell names, so the column named nine is read
 * through getNine.
 */
package com.st.edition;

/**
 * One row of 16 bytes shown byte by byte (zero, four, eight and c are inherited).
 */
public class GridModel8 extends GridModel32 {
	String one, two, three, five, six, seven, nine, a, b, d, e, f;

	public GridModel8(int address, byte[] data, int index) {
		super(address, data, index);
	}

	@Override
	public void loadData() {
		// Width 1 makes each cell two hex digits. On a short last row, the cells past the end of
		// the data are null.
		zero = cell(0, 1);
		one = cell(1, 1);
		two = cell(2, 1);
		three = cell(3, 1);
		four = cell(4, 1);
		five = cell(5, 1);
		six = cell(6, 1);
		seven = cell(7, 1);
		eight = cell(8, 1);
		nine = cell(9, 1);
		a = cell(10, 1);
		b = cell(11, 1);
		c = cell(12, 1);
		d = cell(13, 1);
		e = cell(14, 1);
		f = cell(15, 1);
	}

	public String getOne() { return one; }
	public String getTwo() { return two; }
	public String getThree() { return three; }
	public String getFive() { return five; }
	public String getSix() { return six; }
	public String getSeven() { return seven; }
	public String getNine() { return nine; }
	public String getA() { return a; }
	public String getB() { return b; }
	public String getD() { return d; }
	public String getE() { return e; }
	public String getF() { return f; }
}
