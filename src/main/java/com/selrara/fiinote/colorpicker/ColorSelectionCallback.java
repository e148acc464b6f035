package com.selrara.fiinote.colorpicker;

/**
 * Told when a swatch is tapped, or when the swatches lose their selection.
 */
public interface ColorSelectionCallback {
	public void onColorSelected(ColorView colorView);

	public void onSelectionCleared();
}
