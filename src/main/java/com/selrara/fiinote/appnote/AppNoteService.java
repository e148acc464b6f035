/*
 * Keeps a floating note button running from a sticky background service. onStartCommand queues
 * handler message 0 one second later unless one is already pending, and cancelAlarm removes that
 * message. A five-minute restart alarm is re-armed through scheduleAlarm and dropped through
 * cancelAlarm. The button window is created lazily by showFloat, and fwm doubles as the "showing"
 * flag: onFloatClosed and onDestroy clear it, so the next showFloat builds a fresh window.
 * isHomePackage tells launcher packages, plus the two selrara packages, apart from other apps.
 */
package com.selrara.fiinote.appnote;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.selrara.fiinote.util.AppInitializer;
import com.selrara.fiinote.util.ServiceStarter;

import java.util.HashSet;
import java.util.List;

public class AppNoteService extends Service implements FloatListener {
	Handler h = new CheckHandler(this);
	FloatWindowManager fwm;
	/**
	 * Explicit intent that restarts this same service; scheduleAlarm and cancelAlarm both wrap it
	 * with request code 0, so they refer to the same alarm.
	 */
	Intent alarmIntent;
	AlarmManager alarmManager;
	KeyguardManager km;
	/**
	 * Wall-clock time of the last arm or cancel, used to throttle scheduleAlarm.
	 */
	long lastAlarmCheckTime;

	/**
	 * The static set is filled once per process, on the first call. The two selrara packages are
	 * always added, so the set is never empty after that and is not queried again.
	 */
	public static boolean isHomePackage(Context c, String pname) {
		if (homePackages.isEmpty()) {
			PackageManager packageManager = c.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo ri : resolveInfo) {
				homePackages.add(ri.activityInfo.packageName);
			}
			homePackages.add("com.selrara.fiipdf");
			homePackages.add("com.selrara.fiinote");
		}
		return homePackages.contains(pname);
	}

	// Re-arms the restart alarm at most once every four minutes
	void scheduleAlarm() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			long now = System.currentTimeMillis();
			// The alarm fires five minutes after it is set but can be re-armed every four, so
			// steady calls push it back before it fires; armed at t=0 for t=300 s, a call at t=250
			// s moves it to t=550 s.
			if (now - lastAlarmCheckTime > 240000L) {
				lastAlarmCheckTime = now;
				PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
				// ELAPSED_REALTIME does not wake the device, so the restart may wait until the
				// device is awake.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300000L, pi);
			}
		}
	}

	final void cancelAlarm(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			// Stamping the time here also stops scheduleAlarm from re-arming for the next four
			// minutes.
			lastAlarmCheckTime=System.currentTimeMillis();
			// FLAG_NO_CREATE yields null instead of creating a PendingIntent when no matching one
			// exists.
			PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (pi != null) {
				alarmManager.cancel(pi);
			}
		}
		h.removeMessages(0);
	}

	void hideFloat() {
		if (fwm != null) {
			fwm.dismiss();
		}
	}

	void showFloat() {
		if (fwm == null) {
			fwm = new FloatWindowManager(getApplication());
			fwm.setListener(this);
			fwm.show();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.init(this);
		alarmIntent = new Intent(this, AppNoteService.class);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		ServiceStarter.start(this, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAlarm();
		if (fwm != null) {
			// The listener is detached before dismissing so no close callback reaches this
			// destroyed service; fwm is cleared here directly instead.
			fwm.setListener(null);
			fwm.dismiss();
			fwm = null;
		}
	}

	@Override
	public int onStartCommand(Intent i, int f, int id) {
		if (!h.hasMessages(0)) {
			h.sendEmptyMessageDelayed(0, 1000);
		}
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// argument is not read here, so a null one does no harm.
		return START_STICKY;
	}

	/**
	 * Filled lazily by isHomePackage; being static, it is shared by all instances and kept for the
	 * life of the process.
	 */
	static HashSet<String> homePackages = new HashSet<String>();

	@Override
	public final void onFloatClosed() {
		// Forgetting the manager lets the next showFloat create a new window.
		fwm = null;
	}
}
