package com.selrara.fiinote.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.pen.DrawableResolver;

/**
 * The pen palette and its stored preferences. Colour indexes 100 and up are the palette colours
 * (100 + n, preset n until changed), 1 to 16 the swatches of the colour popup. Pen ids are item
 * kinds, except 82 to 85, the four custom pen slots, which keep a kind and a colour of their own.
 */
public final class ColorPicker {
	public static final int[] presetColors = { 0xFF000000, 0xFFE51C23, 0xFF3F51B5, 0xFF259B24, 0xFFFF9800, 0xFF9C27B0,
			0xFF795548, 0xFF607D8B, 0xFF00BCD4, 0xFFFFEB3B, 0xFFE91E63, 0xFF8BC34A, 0xFF03A9F4, 0xFFFF5722, 0xFF9E9E9E,
			0xFFFFFFFF };
	private static final int[] penSlots = { 1, 5, 12, 82, 83, 84, 85 };

	public final SharedPreferences prefs;

	public ColorPicker(Context context) {
		prefs = context.getSharedPreferences("fiinote_colors", Context.MODE_PRIVATE);
	}

	public static void putColor(SharedPreferences.Editor e, String key, int color) {
		e.putInt("c" + key, color);
	}

	public static void putCurrentColorIndex(SharedPreferences.Editor e, int index) {
		e.putInt("ci", index);
	}

	public static void savePenWidth(SharedPreferences.Editor e, int penId, float width) {
		e.putFloat("pw" + penId, width);
	}

	public static void savePenSetting(SharedPreferences.Editor e, int penId, int setting) {
		e.putInt("ps" + penId, setting);
	}

	public static void savePenOpacity(SharedPreferences.Editor e, int penId, int opacity) {
		e.putInt("po" + penId, opacity);
	}

	public final float getPenWidth(int penId, float def) {
		return prefs.getFloat("pw" + penId, def);
	}

	public final int getPenOpacity(int penId, int def) {
		return prefs.getInt("po" + penId, def);
	}

	public final int getPenSetting(int penId, int def) {
		return prefs.getInt("ps" + penId, def);
	}

	public final int getColor(int index) {
		int def;
		if (index >= 100)
			def = presetColors[(index - 100) % presetColors.length];
		else if (index >= 1 && index <= presetColors.length)
			def = presetColors[index - 1];
		else
			return getColor();
		return prefs.getInt("c" + index, def);
	}

	/**
	 * The colour at the current index.
	 */
	public final int getColor() {
		int index = getCurrentColorIndex();
		return index >= 1 ? getColor(index) : presetColors[0];
	}

	/**
	 * Makes the current colour the given one. A current index below 100 is moved to 100 first,
	 * as saved pen colours live there.
	 */
	public final void setColor(int color) {
		int index = getCurrentColorIndex();
		SharedPreferences.Editor e = prefs.edit();
		if (index < 100) {
			index = 100;
			putCurrentColorIndex(e, index);
		}
		putColor(e, String.valueOf(index), color);
		e.apply();
		applyToPen(color);
	}

	/**
	 * Gives the colour index another colour (the page colour picker, and its undo); the current
	 * pen follows when index is the current one.
	 */
	public final void setColor(int index, int color) {
		if (index < 1) {
			setColor(color);
			return;
		}
		SharedPreferences.Editor e = prefs.edit();
		putColor(e, String.valueOf(index), color);
		e.apply();
		if (index == getCurrentColorIndex())
			applyToPen(color);
	}

	public final int getCurrentColorIndex() {
		return prefs.getInt("ci", 100);
	}

	/**
	 * The tool the current pen draws with; the eraser for an empty slot.
	 */
	public final DrawableResolver getTool() {
		int type = getPenType(getCurrentPenId());
		ItemKinds kind = type == -1 ? null : Constants.ItemRendererRegistry.getRenderer(type);
		return kind instanceof DrawableResolver ? (DrawableResolver) kind : Constants.ItemRendererRegistry.defaultTool;
	}

	/**
	 * Makes index the current colour and gives it to the current pen; the index left is kept as
	 * the last colour.
	 */
	public final void select(int index) {
		int old = getCurrentColorIndex();
		SharedPreferences.Editor e = prefs.edit();
		if (old != index)
			e.putInt("last", old);
		putCurrentColorIndex(e, index);
		e.apply();
		applyToPen(getColor(index));
	}

	/**
	 * A cell of the colour grid: rows of eight palette colours.
	 */
	public final void select(int row, int column) {
		select(100 + row * 8 + column);
	}

	/**
	 * The colour index used before the last change, 0 for none.
	 */
	public final int lastColor() {
		return prefs.getInt("last", 0);
	}

	public final int getPaletteSize() {
		return presetColors.length;
	}

	/**
	 * The palette index holding the colour of a custom pen slot, or the current index when no
	 * palette colour matches.
	 */
	public final int indexOf(int slot) {
		int color = getCustomPenColor(slot);
		for (int i = 0; i < presetColors.length; i++) {
			if (getColor(100 + i) == color)
				return 100 + i;
		}
		return getCurrentColorIndex();
	}

	/**
	 * A custom pen slot takes the current colour, if it is one of the first size palette colours.
	 */
	public final void setPalette(int slot, int size) {
		int index = getCurrentColorIndex();
		if (index >= 100 && index < 100 + size)
			setCustomPenColor(slot, getColor(index));
	}

	private void applyToPen(int color) {
		ItemKinds kind = Constants.ItemRendererRegistry.getRenderer(getPenType(getCurrentPenId()));
		if (kind instanceof DrawableResolver && kind != Constants.ItemRendererRegistry.defaultTool)
			((DrawableResolver) kind).color = color;
	}

	public final int getCurrentPenId() {
		return prefs.getInt("pen", 1);
	}

	public final void putCurrentPenId(SharedPreferences.Editor e, int penId) {
		e.putInt("pen", penId);
	}

	/**
	 * The pen ids the toolbar offers.
	 */
	public final int[] slots() {
		return penSlots.clone();
	}

	/**
	 * The item kind a pen id draws: its own id, or for a custom slot the kind stored there (-1
	 * when empty).
	 */
	public final int getPenType(int penId) {
		if (penId >= 82 && penId <= 85)
			return prefs.getInt("pt" + (penId - 82), -1);
		return penId < 0 ? -1 : penId;
	}

	public final void setCustomPenType(int slot, int kind) {
		prefs.edit().putInt("pt" + slot, kind).apply();
	}

	public final int getCustomPenColor(int slot) {
		return prefs.getInt("pc" + slot, presetColors[0]);
	}

	public final void setCustomPenColor(int slot, int color) {
		prefs.edit().putInt("pc" + slot, color).apply();
	}

	/**
	 * Makes penId the current pen and gives its kind the stored settings; true when the pen draws
	 * with a colour (not the eraser, not an empty slot).
	 */
	public final boolean selectColor(Context context, int penId) {
		SharedPreferences.Editor e = prefs.edit();
		putCurrentPenId(e, penId);
		e.apply();
		int type = getPenType(penId);
		if (type == -1)
			return false;
		ItemKinds kind = Constants.ItemRendererRegistry.getRenderer(type);
		if (!(kind instanceof DrawableResolver) || kind == Constants.ItemRendererRegistry.defaultTool)
			return false;
		DrawableResolver pen = (DrawableResolver) kind;
		pen.setSize(getPenWidth(penId, pen.getSize()));
		pen.color = penId >= 82 && penId <= 85 ? getCustomPenColor(penId - 82) : getColor();
		return true;
	}

	/**
	 * A negative size makes the eraser cut whole strokes.
	 */
	public final void setEraserSize(float size) {
		prefs.edit().putFloat("eraser", size).apply();
		Constants.ItemRendererRegistry.defaultTool.setSize(size);
	}

	/**
	 * The highlight alpha kept for the text pens; -1 restores the default.
	 */
	public final void setAlpha(float alpha) {
		prefs.edit().putFloat("alpha", alpha).apply();
	}
}
