package com.selrara.fiinote.editor;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.storage.AppSettings;

import java.io.File;

/**
 * The voice memo bar of an editor screen: records into target (or plays it back) while the page
 * stays open. Pausing the screen pauses the recording; leaving or hiding it ends the recording and
 * keeps the file only when it is saved.
 */
public final class EditorScreen {
	final FiiNoteBase context;
	final Handler handler;
	BlinkingCursor cursor;
	View cursorTarget;
	File target;
	boolean paused;
	boolean visible;
	private boolean expanded;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private long startTime;
	private long pausedAt;

	public EditorScreen(FiiNoteBase context) {
		this.context = context;
		this.handler = new CursorBlinkHandler(this);
	}

	/**
	 * Milliseconds recorded or played so far, not counting pauses.
	 */
	final int elapsedMs() {
		if (player != null)
			return player.getCurrentPosition();
		long now = paused ? pausedAt : SystemClock.elapsedRealtime();
		return (int) (now - startTime);
	}

	/**
	 * Shows the bar and starts recording into file.
	 */
	public final boolean start(File file) {
		finishEditing(true);
		stop();
		target = file;
		file.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			context.showToast(R.string.prompt_err_use, Toast.LENGTH_SHORT);
			return false;
		}
		startTime = SystemClock.elapsedRealtime();
		paused = false;
		visible = true;
		cursor = new BlinkingCursor();
		cursorTarget = context.editor;
		handler.sendEmptyMessage(1);
		handler.sendEmptyMessageDelayed(2, 300);
		return true;
	}

	/**
	 * Shows the bar and plays the sound of item, an attachment of the open page; with expand the
	 * bar opens full size.
	 */
	public final boolean play(AttachmentItem item, boolean expand) {
		finishEditing(true);
		stop();
		File file = item.resolveFile(AppSettings.currentNote);
		player = new MediaPlayer();
		player.setOnErrorListener(new MediaErrorListener(this));
		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			player.release();
			player = null;
			context.showToast(R.string.prompt_err_use, Toast.LENGTH_SHORT);
			return false;
		}
		target = file;
		paused = false;
		visible = true;
		expanded = expand;
		cursorTarget = context.editor;
		handler.sendEmptyMessage(1);
		return true;
	}

	public final boolean isShowing() {
		return visible;
	}

	public final boolean isExpanded() {
		return visible && expanded;
	}

	public final void collapse(boolean animate) {
		expanded = false;
		if (cursorTarget != null)
			cursorTarget.invalidate();
	}

	/**
	 * True while a recording is running (paused or not).
	 */
	public final boolean isEditing() {
		return recorder != null;
	}

	public final void stopEditing() {
		finishEditing(true);
	}

	/**
	 * Ends the recording; with keep false the recorded file is removed.
	 */
	public final void finishEditing(boolean keep) {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// A recording stopped right after its start has no data.
				keep = false;
			}
			recorder.release();
			recorder = null;
			if (!keep && target != null)
				target.delete();
			else if (target != null && target.exists())
				context.attachmentPicker.attach(target, -1, Uri.fromFile(target), 60, null, false, false);
		}
		handler.removeMessages(1);
		handler.removeMessages(2);
		cursor = null;
	}

	public final void save() {
		finishEditing(true);
	}

	final void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		handler.removeMessages(1);
	}

	/**
	 * Pauses the recording and playback while the screen is in the background and resumes them
	 * when it is back; the paused time is not counted.
	 */
	public final void setActive(boolean active) {
		if (active == !paused)
			return;
		if (!active) {
			paused = true;
			pausedAt = SystemClock.elapsedRealtime();
			if (recorder != null)
				recorder.pause();
			if (player != null && player.isPlaying())
				player.pause();
			handler.removeMessages(1);
		} else {
			paused = false;
			startTime += SystemClock.elapsedRealtime() - pausedAt;
			if (recorder != null)
				recorder.resume();
			if (player != null)
				player.start();
			handler.sendEmptyMessage(1);
		}
	}

	public final void hide() {
		if (!visible)
			return;
		finishEditing(false);
		stop();
		visible = false;
		expanded = false;
		if (cursorTarget != null)
			cursorTarget.invalidate();
		cursorTarget = null;
	}

	public final void close(boolean keep) {
		finishEditing(keep);
		hide();
	}

	public final void destroy() {
		hide();
		handler.removeCallbacksAndMessages(null);
	}
}
