package com.selrara.fiinote.alarm;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.selrara.fiinote.storage.AppSettings;

/**
 * The alarm an activity is showing: rings and vibrates while the activity is in front (start on resume,
 * stop on pause) until reset; a minute after it went off it stays quiet.
 */
public final class AlarmScheduler {
	private static final long RING_MILLIS = 60000L;
	private static final long[] VIBRATE_PATTERN = new long[] { 0, 800, 800 };
	private final Activity activity;
	private AlarmInfo info;
	private long firedAt;
	private Ringtone ringtone;
	private boolean vibrating;

	public AlarmScheduler(Activity activity) {
		this.activity = activity;
	}

	public AlarmInfo current() {
		return info;
	}

	public void ring(AlarmInfo alarm) {
		stop();
		info = alarm;
		firedAt = System.currentTimeMillis();
		start();
	}

	public void start() {
		if (info == null || ringtone != null || vibrating || System.currentTimeMillis() - firedAt > RING_MILLIS)
			return;
		if (info.volume > 0 || info.ring != 0) {
			Uri uri = info.sound != null ? Uri.parse(info.sound) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (uri == null)
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			ringtone = uri != null ? RingtoneManager.getRingtone(activity, uri) : null;
			if (ringtone != null) {
				ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
				if (info.volume > 0) {
					// the entry's volume mode rings at the settings' volume, a percentage of the alarm stream
					AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
					am.setStreamVolume(AudioManager.STREAM_ALARM, Math.min(max, Math.max(1, max * AppSettings.load(activity).maxVolume / 100)), 0);
				}
				ringtone.play();
			}
		}
		if (info.vibrate) {
			Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null && v.hasVibrator()) {
				v.vibrate(VIBRATE_PATTERN, 0);
				vibrating = true;
			}
		}
	}

	public void stop() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
		if (vibrating) {
			((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
			vibrating = false;
		}
	}

	public void reset() {
		stop();
		info = null;
	}
}
