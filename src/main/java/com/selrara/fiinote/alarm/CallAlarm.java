package com.selrara.fiinote.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.StoragePaths;

/**
 * Receives the alarms AlarmStore schedules: shows the alarm over the note it belongs to (the editor opens
 * the page, or the calendar when the page is gone) and a notification that opens it; a repeating alarm is
 * scheduled again for its next time.
 */
public class CallAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmInfo info = AlarmInfo.from(intent);
		if (info.id == null)
			return;
		if (AlarmStore.getInstance() == null) {
			StoragePaths.initPaths(context);
			if (!AlarmStore.load(context))
				return;
		}
		AlarmStore store = AlarmStore.getInstance();
		AlarmEntry entry = store.findById(info.id);
		// an alarm removed since it was set has nothing to show
		if (entry == null)
			return;
		Intent open = buildOpenIntent(context, intent);
		PendingIntent pi = PendingIntent.getActivity(context, info.id.hashCode(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String title = entry.getTitle(context).length() > 0 ? entry.getTitle(context) : context.getString(R.string.alarm);
		Notification n = Notifier.builder(context).setContentTitle(context.getString(R.string.alarm)).setContentText(title)
				.setTicker(title).setContentIntent(pi).setFullScreenIntent(pi, true).setAutoCancel(true)
				.setCategory(Notification.CATEGORY_ALARM).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Notifier.ALARM_ID, n);
		try {
			context.startActivity(open);
		} catch (RuntimeException e) {
			// without leave to start from the background the notification opens it
		}
		if (info.isRepeating() && !info.snoozed)
			store.scheduleAll(context, null, false, false);
	}

	// the editor with the alarm's uri and options; it shows AlarmDialog
	static Intent buildOpenIntent(Context context, Intent alarm) {
		Intent open = new Intent(context, FiiNote.class);
		open.setData(alarm.getData());
		if (alarm.getExtras() != null)
			open.putExtras(alarm.getExtras());
		open.putExtra("RUN_SELF", true);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return open;
	}

	/** Rings the alarm again after its snooze minutes. */
	public static void snooze(Context context, AlarmInfo info) {
		Intent intent = new Intent(context, CallAlarm.class);
		intent.setData(Uri.parse("fiinote_snooze_alarm://" + info.id));
		info.toIntent(intent);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + info.snoozeMinutes() * 60000L, pi);
	}
}
