package com.selrara.fiinote.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.HomeActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Notebook and folder locks: one secret per (store prefix, folder), "##all" locking the whole
 * store. Folders unlocked in this process stay open until the app restarts.
 */
public final class ActivityHelper {
	public static final ActivityHelper instance = new ActivityHelper();
	/** the secret last entered, and the one before a change */
	public static String currentLock;
	public static String previousLock;

	final HashMap<String, String> locks = new HashMap<String, String>();
	final HashSet<String> unlocked = new HashSet<String>();
	boolean loaded;

	static String key(String prefix, String folder) {
		return prefix + "\t" + (folder == null ? "##all" : folder);
	}

	public static void init(Activity activity) {
		if (activity != null) instance.load(activity);
	}

	public final synchronized void load(Context context) {
		SharedPreferences prefs = AppSettings.load(context).prefs;
		if (prefs == null) return;
		locks.clear();
		String s = prefs.getString("PH__locks", null);
		if (s != null && s.length() > 0) {
			for (String line : ViewUtils.split(s, '\n')) {
				String[] p = ViewUtils.split(line, '\t');
				if (p.length == 3) locks.put(key(p[0], p[1]), p[2]);
			}
		}
		loaded = true;
	}

	final void save() {
		if (AppSettings.prefs == null) return;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : locks.entrySet()) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(e.getKey()).append('\t').append(e.getValue());
		}
		ViewUtils.applyEditor(AppSettings.prefs.edit().putString("PH__locks", sb.toString()));
	}

	/**
	 * The secret of the lock on exactly this folder, or null.
	 */
	public final synchronized String getLock(String prefix, String folder) {
		return locks.get(key(prefix, folder));
	}

	/**
	 * Sets (or with a null secret removes) the lock; the one who set it has it open.
	 */
	public final synchronized void setLock(String prefix, String folder, String secret) {
		if (secret == null) locks.remove(key(prefix, folder));
		else locks.put(key(prefix, folder), secret);
		unlocked.add(key(prefix, folder));
		save();
	}

	public final synchronized void markUnlocked(String prefix, String folder) {
		unlocked.add(key(prefix, folder));
	}

	/**
	 * A new folder under a locked store is open to the one who made it.
	 */
	public final synchronized void update(String prefix, String folder) {
		if (locks.containsKey(key(prefix, "##all"))) unlocked.add(key(prefix, folder));
	}

	/**
	 * The lock that still closes the folder path ("##notes/##a"), or null when it is open.
	 */
	public final synchronized String[] closedLock(String path) {
		if (path == null) return null;
		int i = path.indexOf('/');
		String prefix = i < 0 ? path : path.substring(0, i + 1).intern();
		String folder = NoteStorage.pathTail(path);
		if (folder.equals(prefix)) folder = "##all";
		if (locks.containsKey(key(prefix, "##all")) && !unlocked.contains(key(prefix, "##all"))) {
			return new String[]{prefix, "##all"};
		}
		if (locks.containsKey(key(prefix, folder)) && !unlocked.contains(key(prefix, folder))) {
			return new String[]{prefix, folder};
		}
		return null;
	}

	public final boolean isLocked(NoteEntry e) {
		return e != null && closedLock(e.folder) != null;
	}

	/**
	 * Hides the text of a locked page: every letter and digit becomes '*'.
	 */
	public static FiiSpannableStringBuilder mask(FiiSpannableStringBuilder text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetterOrDigit(text.charAt(i))) text.replace(i, i + 1, "*");
		}
		return text;
	}

	public static LockScreenController getLockScreen(Activity activity) {
		if (activity instanceof FiiNote) return ((FiiNote) activity).actionHelper;
		if (activity instanceof BrowserActivity) return ((BrowserActivity) activity).lockScreen;
		if (activity instanceof HomeActivity) return ((HomeActivity) activity).menuController;
		if (activity instanceof CalendarActivity) return ((CalendarActivity) activity).lockScreen;
		return null;
	}

	/**
	 * Asks for the secret when a page of a locked folder is opened.
	 */
	public static void onPageOpened(Activity activity, String folder) {
		String[] lock = instance.closedLock(folder);
		if (lock == null) return;
		LockScreenController c = getLockScreen(activity);
		if (c != null && !c.isShowing()) c.start(lock[0], lock[1]);
	}
}
