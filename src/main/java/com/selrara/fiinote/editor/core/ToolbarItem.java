/*
 * Mutable record for one toolbar slot. draw2 rewrites bounds twice per frame and may swap
 * actionId, label and icons in place.
 */
package com.selrara.fiinote.editor.core;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class ToolbarItem
{
	/**
	 * draw2 picks the index: 1 for a light note or no note, 0 for a dark note. A null entry means
	 * the item is drawn as text or as a colour dot.
	 */
	public Drawable[] icons; // 0: black 1: white
	public Rect bounds;
	
	public int actionId;
	public String label;
	public boolean longPress;
	
	public ToolbarItem(int actionId, Drawable blackIcon, Drawable whiteIcon, String label, boolean longPress)
	{
		this.actionId = actionId;
		this.label = label;
		this.longPress = longPress;
		
		bounds = new Rect();
		icons = new Drawable[2];
		
		icons[0] = blackIcon;
		icons[1] = whiteIcon;
	}
}
