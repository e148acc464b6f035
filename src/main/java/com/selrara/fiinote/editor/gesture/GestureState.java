package com.selrara.fiinote.editor.gesture;

import android.content.Context;

/**
 * The gesture of the editor screen in progress: whether one is active and where it began. reset
 * ends it, as a new tool or panel takes over.
 */
public final class GestureState {
	public final Context host;
	public boolean active;
	public float startX;
	public float startY;

	public GestureState(Context host) {
		this.host = host;
	}

	public final void reset() {
		active = false;
		startX = 0;
		startY = 0;
	}
}
