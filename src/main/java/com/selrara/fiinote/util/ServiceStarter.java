package com.selrara.fiinote.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selrara.fiinote.R;
import com.selrara.fiinote.appnote.AppNoteService;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.nm.Notifier;

/**
 * Keeps the floating note service running: from the service itself it goes to the foreground with an
 * ongoing notification (id 4) that opens the app; from elsewhere it starts the service (stop ends it).
 */
public final class ServiceStarter {
	private ServiceStarter() {
	}

	public static void start(Context context, boolean stop) {
		if (context instanceof Service) {
			Service s = (Service) context;
			if (stop) {
				s.stopForeground(true);
				return;
			}
			Intent open = new Intent(s, FiiNote.class);
			open.putExtra("RUN_SELF", true);
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(s, 4, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification n = Notifier.builder(s).setContentTitle(s.getString(R.string.app_name)).setContentIntent(pi)
					.setOngoing(true).build();
			s.startForeground(4, n);
			return;
		}
		Intent i = new Intent(context, AppNoteService.class);
		if (stop)
			context.stopService(i);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(i);
		else
			context.startService(i);
	}
}
