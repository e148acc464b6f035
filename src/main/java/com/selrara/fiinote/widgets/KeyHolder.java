package com.selrara.fiinote.widgets;

import android.util.Log;

/**
 * Logs the error codes the app reports, with their detail.
 */
public final class KeyHolder {
	public final void log(int code, String detail) {
		Log.w("FreeNote", "error " + code + (detail != null ? ": " + detail : ""));
	}
}
