package com.selrara.fiinote.android;

/**
 * One dot of the 3 x 3 lock pattern grid.
 */
public final class PatternCell {
	public final int row;
	public final int column;

	public PatternCell(int row, int column) {
		this.row = row;
		this.column = column;
	}

	/** 0..8, row by row. */
	public final int index() {
		return row * 3 + column;
	}
}
