package com.selrara.fiinote.editor.gesture;

import android.content.Context;

/**
 * The gesture handling of an editor host (the editor screen or the keyboard).
 */
public final class GestureHandler {
	public final Context host;

	public GestureHandler(Context host) {
		this.host = host;
	}
}
