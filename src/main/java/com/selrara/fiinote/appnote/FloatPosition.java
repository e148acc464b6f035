package com.selrara.fiinote.appnote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Where the floating note was left, per orientation (its centre; -1 before it was moved), and what a
 * tap on it opens: a new page in the app.
 */
final class FloatPosition {
	private FloatPosition() {
	}

	private static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
	}

	static int getLandX(Context c) {
		return prefs(c).getInt("FLOAT_LAND_X", -1);
	}

	static int getLandY(Context c) {
		return prefs(c).getInt("FLOAT_LAND_Y", -1);
	}

	static int getPortX(Context c) {
		return prefs(c).getInt("FLOAT_PORT_X", -1);
	}

	static int getPortY(Context c) {
		return prefs(c).getInt("FLOAT_PORT_Y", -1);
	}

	static void saveLandPosition(Context c, int x, int y) {
		// Both coordinates go in one edit, so x and y are saved together; apply writes them in the
		// background.
		prefs(c).edit().putInt("FLOAT_LAND_X", x).putInt("FLOAT_LAND_Y", y).apply();
	}

	static void savePortPosition(Context c, int x, int y) {
		prefs(c).edit().putInt("FLOAT_PORT_X", x).putInt("FLOAT_PORT_Y", y).apply();
	}

	static void open(Context c) {
		Intent i = new Intent(c, FiiNote.class);
		i.putExtra("RUN_SELF", true);
		i.setData(Uri.parse("fiinote_open://0"));
		// NEW_TASK lets a non-Activity context, such as a service, start the editor; CLEAR_TOP
		// with SINGLE_TOP brings a running editor to the front through onNewIntent instead of
		// stacking another one.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		c.startActivity(i);
	}
}
