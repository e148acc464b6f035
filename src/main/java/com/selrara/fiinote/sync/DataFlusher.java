package com.selrara.fiinote.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.cloud.CloudAccount;

/**
 * Automatic sync: while an account is signed in and the sync interval (AppSettings.autoSyncInterval,
 * 0 = off) is set, a pass sends the changed notes once the interval has passed since the last one, and a
 * timer asks again after each interval. Wi-Fi only (onlyWifiSync) waits for an unmetered network.
 */
public final class DataFlusher {
	public static DataFlusher instance;
	private static Context appContext;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		public void run() {
			flush();
			schedule();
		}
	};
	private DataFlusher() {
	}

	private static boolean enabled() {
		if (appContext == null || AppSettings.load(appContext).autoSyncInterval <= 0)
			return false;
		CloudAccount a = CloudAccount.getInstance();
		return a != null && a.accountCount() > 0;
	}

	private static DataFlusher ensure() {
		if (instance == null && enabled())
			instance = new DataFlusher();
		return instance;
	}

	/** Starts a pass (it sends what changed) when the interval has passed, unless one is running. */
	public static void flush() {
		DataFlusher f = instance;
		if (f == null || !enabled())
			return;
		SyncState s = SyncState.current;
		if (s != null && !s.done)
			return;
		CloudAccount a = CloudAccount.getInstance();
		long interval = AppSettings.load(appContext).autoSyncInterval;
		synchronized (a.lock) {
			if (System.currentTimeMillis() - a.lastSyncTime < interval)
				return;
		}
		if (!networkAllowed())
			return;
		start();
	}

	/** Sets up the flusher for the app (when sync is on) and flushes. */
	public static void flush(Context context) {
		if (context != null)
			appContext = context.getApplicationContext();
		if (ensure() != null)
			schedule();
		flush();
	}

	/** Runs a pass now, whatever the interval; returns it, or null when no account is signed in. */
	public static SyncState start() {
		SyncState s = SyncState.current;
		if (s != null && !s.done)
			return s;
		CloudAccount a = CloudAccount.getInstance();
		if (a == null || a.accountCount() == 0)
			return null;
		s = new SyncState();
		SyncState.current = s;
		s.start();
		return s;
	}

	/** Asks again after the interval. */
	public static void schedule() {
		DataFlusher f = ensure();
		if (f == null)
			return;
		f.handler.removeCallbacks(f.tick);
		f.handler.postDelayed(f.tick, AppSettings.load(appContext).autoSyncInterval);
	}

	public static void clearPending() {
		DataFlusher f = instance;
		if (f != null)
			f.handler.removeCallbacks(f.tick);
	}

	/** Stops the timer and forgets the flusher; the interval or account changed. */
	public static void reset() {
		DataFlusher f = instance;
		if (f != null)
			f.handler.removeCallbacks(f.tick);
		instance = null;
	}

	/** The editor came to the front (the timer is set up again), or left it (null: the timer keeps running). */
	public static void attach(FiiNote editor) {
		if (editor == null)
			return;
		appContext = editor.getApplicationContext();
		if (ensure() != null)
			schedule();
	}

	private static boolean networkAllowed() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		if (ni == null || !ni.isConnected())
			return false;
		return !AppSettings.load(appContext).onlyWifiSync || !cm.isActiveNetworkMetered();
	}
}
