/*
 * Mutable holder for size, offset, count and an enabled flag. copy and clone both build a new
 * instance from those four fields. isActive is true only when count is nonzero and enabled is
 * false.
 */
package com.selrara.fiinote.commonviews;

public final class LayoutSpec {
	public int size;
	public int offset;
	public int count;
	public boolean enabled=true;
	public LayoutSpec() {
	}
	public LayoutSpec(int size, int offset, int count, boolean enabled) {
		this.size = size;
		this.offset = offset;
		this.count = count;
		this.enabled = enabled;
	}
	public final LayoutSpec copy() {
		return new LayoutSpec(size, offset, count, enabled);
	}
	public final boolean isActive() {
		return count!=0 && !enabled;
	}
	@Override
	public final Object clone() {
		return copy();
	}
}
