package com.selrara.fiirecorder;

import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The binder RecordService returns from onBind; maps the interface's calls onto the service.
 */
final class RecordBinder extends RecordServiceStub {
	private final RecordService service;

	RecordBinder(RecordService service) {
		this.service = service;
	}

	public int getRecorderTime() {
		return service.getElapsedSeconds();
	}

	public long getFileSize() {
		return RecordService.getRecordingSize();
	}

	public void setDb(int db) {
		service.setDb(db);
	}

	public int getDb() {
		return service.getDb();
	}

	public void setVolume(int volume) {
		service.setVolume(volume);
	}

	public int getVolume() {
		return service.getVolume();
	}

	public boolean isRecording() {
		return service.isRecording();
	}

	public int getRondomDb() {
		return service.getRandomDb();
	}

	public int flag() {
		return service.getFlag();
	}

	public void stopRecord() {
		synchronized (service) {
			service.stopRecording();
		}
	}

	/**
	 * Keeps the finished recording under a dated name beside it (with its fir file) and starts the
	 * next one empty; returns the new mp3 path, or null when there is nothing to keep.
	 */
	public String renameAudio() {
		synchronized (service) {
			if (service.isRecording())
				service.stopRecording();
			File mp3 = new File(service.recorder.mp3Path);
			if (!mp3.exists())
				return null;
			String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(mp3.lastModified()));
			File dst = new File(mp3.getParentFile(), name + ".mp3");
			for (int i = 1; dst.exists(); i++)
				dst = new File(mp3.getParentFile(), name + "_" + i + ".mp3");
			if (!mp3.renameTo(dst))
				return null;
			File fir = new File(service.recorder.firPath);
			if (fir.exists())
				fir.renameTo(new File(dst.getPath().substring(0, dst.getPath().length() - 4) + ".fir"));
			clear();
			return dst.getPath();
		}
	}

	public void deleteAudio() {
		synchronized (service) {
			if (service.isRecording())
				service.stopRecording();
			new File(service.recorder.mp3Path).delete();
			new File(service.recorder.firPath).delete();
			clear();
		}
	}

	private void clear() {
		synchronized (service.timestamps) {
			service.timestamps.clear();
			service.pauses.clear();
		}
		service.recorder.reset();
	}

	public String getPath() {
		return StoragePaths.getStoragePath() + "fiirecorder/";
	}

	public String getPathCur() {
		return service.recorder.mp3Path;
	}

	public boolean isFile() {
		return RecordService.hasRecording();
	}

	public int getSilentTime() {
		return service.getSilentTime();
	}
}
