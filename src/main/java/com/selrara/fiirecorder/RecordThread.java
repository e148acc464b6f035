package com.selrara.fiirecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.android.cong.mediaeditdemo.audiomux.LameUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads the microphone while the engine's state is 1 and appends the mp3 frames to its file. A stamp is
 * added when a take starts and when it ends; the gap since the previous take, and any stretch below the
 * engine's dB threshold, go to the pause list in seconds. flag: 1 no microphone, 2 file not writable.
 */
final class RecordThread extends Thread {
	private final RecordEngine engine;

	RecordThread(RecordEngine engine) {
		super("RecordThread");
		this.engine = engine;
	}

	@Override
	public void run() {
		RecordEngine e = engine;
		int minSize = AudioRecord.getMinBufferSize(e.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int frames = Math.max(minSize / 2, e.sampleRate / 10);
		AudioRecord record;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, e.sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, frames * 2);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release();
				record = null;
			}
		} catch (Exception ex) {
			record = null;
		}
		if (record == null) {
			e.flag = 1;
			RecordEngine.setIdle(e);
			return;
		}
		FileOutputStream mp3Stream = null;
		try {
			File mp3 = new File(e.mp3Path);
			mp3.getParentFile().mkdirs();
			boolean append = e.stamps != null && e.stamps.size() > 0 && mp3.exists();
			mp3Stream = new FileOutputStream(mp3, append);
		} catch (IOException ex) {
			e.flag = 2;
			record.release();
			RecordEngine.setIdle(e);
			return;
		}
		short[] pcmBuffer = new short[frames];
		byte[] mp3Buffer = new byte[(int) (7200 + frames * 2 * 1.25)];
		LameUtil.init(e.sampleRate, 1, e.sampleRate, 32, 7);
		e.flag = 0;
		e.stopped = false;
		long now = System.currentTimeMillis();
		if (e.stamps != null) {
			synchronized (e.stamps) {
				if (e.stamps.size() > 0)
					e.pauseList.add((now - e.stamps.get(e.stamps.size() - 1)) / 1000);
				e.stamps.add(now);
				if (e.stamps.size() == 1)
					e.setStartTime(now);
			}
		} else if (e.startTime == 0)
			e.setStartTime(now);
		long first = e.startTime;
		e.silent = false;
		try {
			record.startRecording();
			while (e.state == 1 && !isInterrupted()) {
				int readSize = record.read(pcmBuffer, 0, frames);
				if (readSize <= 0)
					continue;
				e.level = (int) RecordEngine.calculateLevel(e, pcmBuffer, readSize);
				now = System.currentTimeMillis();
				if (e.db > 0 && e.level < e.db) {
					// below the threshold nothing is written; the stretch counts as a pause
					if (!e.silent) {
						e.silent = true;
						e.lastTime = now;
					}
				} else {
					if (e.silent) {
						e.silent = false;
						if (e.pauseList != null)
							synchronized (e.stamps) {
								e.pauseList.add((now - e.lastTime) / 1000);
							}
					}
					RecordEngine.encodeToStream(mp3Stream, pcmBuffer, mp3Buffer, readSize);
					e.hasData = true;
				}
				e.elapsedMillis = now - first;
			}
			record.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			record.release();
			RecordEngine.flushEncoder(mp3Stream, mp3Buffer);
			LameUtil.close();
			try {
				mp3Stream.close();
			} catch (IOException ignored) {
			}
			now = System.currentTimeMillis();
			if (e.stamps != null) {
				synchronized (e.stamps) {
					if (e.silent && e.pauseList != null)
						e.pauseList.add((now - e.lastTime) / 1000);
					e.stamps.add(now);
				}
				RecordEngine.writeFirFile(e);
			}
			e.silent = false;
			e.stopped = true;
			if (e.state == 1)
				RecordEngine.setIdle(e);
		}
	}
}
