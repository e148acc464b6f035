package com.selrara.fiinote.editor;

import com.selrara.fiinote.colorpicker.ColorPickerPanel;
import com.selrara.fiinote.commonviews.PendingScroll;

/**
 * The colour being picked in the side panel: its target is what the picker shows when the page
 * comes back, and there is none while the colour is unchanged.
 */
final class PickedColor extends PendingScroll {
	final ColorPickerPanel picker;

	PickedColor(int kind, ColorPickerPanel picker) {
		super(kind, 0, new int[] { picker.getColor() }, 0, false, 1.0f, false);
		this.picker = picker;
	}

	@Override
	public boolean hasTarget() {
		return super.hasTarget() && picker.isChanged();
	}

	@Override
	public int target() {
		return picker.getColor();
	}
}
