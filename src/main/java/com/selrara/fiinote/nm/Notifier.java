package com.selrara.fiinote.nm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.shortcut.ShortcutHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Status bar notifications: the ringing alarm (id 1) and the pages kept in the status bar. PH__notify_flags
 * bit 1 keeps the latest page, bit 2 the last viewed page; PH__notify_pages holds the ids of other pinned pages.
 */
public final class Notifier {
	public static final String CHANNEL = "fiinote";
	public static final int ALARM_ID = 1;

	private Notifier() {
	}

	public static void init(Context context, boolean refresh) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(CHANNEL) == null)
				nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
						NotificationManager.IMPORTANCE_HIGH));
		}
		if (refresh)
			refreshAll(context);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static int getPinnedFlags(Context context) {
		return prefs(context).getInt("PH__notify_flags", 0);
	}

	private static Set<String> pinnedPages(Context context) {
		return new HashSet<String>(prefs(context).getStringSet("PH__notify_pages", new HashSet<String>()));
	}

	public static int pendingCount(Context context) {
		return pinnedPages(context).size();
	}

	public static boolean isEnabled(Context context) {
		return getPinnedFlags(context) != 0;
	}

	public static Notification.Builder builder(Context context) {
		init(context, false);
		Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL)
				: new Notification.Builder(context);
		return b.setSmallIcon(R.drawable.logo).setWhen(System.currentTimeMillis());
	}

	// the page (its id) or folder key opened from a notification
	public static Intent openIntent(Context context, String key) {
		if (!key.endsWith("##all"))
			return ShortcutHelper.buildNoteIntent(context, key);
		Intent i = new Intent(context, FiiNote.class);
		i.putExtra("RUN_SELF", true);
		i.setData(Uri.parse("fiinote_open://1"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return i;
	}

	/** Text for a key: the page title, or for a folder its name and page count. */
	public static CharSequence query(Context context, String key, boolean withPath) {
		if (key == null)
			return null;
		if (key.endsWith("##all") || key.endsWith("/")) {
			String name = NoteStorage.displayName(context, key);
			return name + " (" + NoteStorage.notesPageCount() + ")";
		}
		NoteEntry e = NoteStorage.findPage(key, null);
		CharSequence title = e != null ? e.getTitle(true) : NoteStorage.pathTail(key);
		if (withPath)
			return NoteStorage.displayPath(context, key) + ": " + title;
		return title;
	}

	/** Shows key's notification with the text; an ongoing one stays until taken off in the settings. */
	public static void post(Context context, String key, CharSequence text, boolean ongoing) {
		if (key == null || text == null)
			return;
		PendingIntent pi = PendingIntent.getActivity(context, key.hashCode(), openIntent(context, key),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification n = builder(context).setContentTitle(context.getString(R.string.app_name)).setContentText(text)
				.setTicker(text).setContentIntent(pi).setOngoing(ongoing).setAutoCancel(!ongoing).build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(key, 2, n);
	}

	/** Re-posts a kept notification: LATEST_PAGE, LAST_VIEWED_PAGE or a pinned page path. */
	public static void refresh(Context context, String key) {
		String path = key;
		if ("LATEST_PAGE".equals(key) || "LAST_VIEWED_PAGE".equals(key)) {
			if (AppSettings.currentNote != null && "LATEST_PAGE".equals(key))
				path = AppSettings.currentNote.id;
			else
				path = AppSettings.load(context).currentPage;
		}
		if (path == null)
			return;
		CharSequence text = query(context, path, false);
		if (text == null)
			return;
		// the fixed keys keep one notification each and open the page they show now
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pi = PendingIntent.getActivity(context, key.hashCode(), openIntent(context, path),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		nm.notify(key, 2, builder(context).setContentTitle(context.getString(R.string.app_name)).setContentText(text)
				.setContentIntent(pi).setOngoing(true).build());
	}

	static void refreshAll(Context context) {
		int f = getPinnedFlags(context);
		if ((f & 1) == 1)
			refresh(context, "LATEST_PAGE");
		if ((f & 2) == 2)
			refresh(context, "LAST_VIEWED_PAGE");
		for (String path : pinnedPages(context))
			refresh(context, path);
	}

	/** A page's title or marks changed: the kept notifications are shown again. */
	public static void update(Context context, NoteEntry entry) {
		if (getPinnedFlags(context) != 0 || pendingCount(context) > 0)
			refreshAll(context);
	}

	/** Takes the alarm notification away. */
	public static void dismiss(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(ALARM_ID);
	}
}
