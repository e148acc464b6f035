/*
 * Growable int list: data holds the values in its first size slots and grows by 10 when full.
 */
package com.selrara.fiinote.editor.core.calc;

public final class IntList {
	public int size;
	public int[] data = new int[10];
	
	public final void add(int data) {
		if (size == this.data.length) {
			int[] nd = new int[size + 10];
			System.arraycopy(this.data, 0, nd, 0, size);
			this.data = nd;
		}
		
		this.data[size] = data;
		size++;
	}
}
