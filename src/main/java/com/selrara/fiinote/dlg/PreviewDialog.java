/*
 * Builds a VideoView with a MediaController inside an AlertDialog, starts playback and leaves
 * looping to the prepared callback. Dismissing the dialog stops playback through StopListener.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a sound or video attachment in a dialog; playback stops when the dialog closes. index is
 * the attachment's place among the page's attachments, shown in the title with its extension.
 */
public final class PreviewDialog {
	final Activity activity;
	final String uri;
	final int index;
	final String extension;
	final boolean loop;

	public PreviewDialog(Activity activity, String uri, int index, String extension, boolean loop) {
		this.activity = activity;
		this.uri = uri;
		this.index = index;
		this.extension = extension;
		this.loop = loop;
	}

	public final void show() {
		VideoView video = new VideoView(activity);
		MediaController controller = new MediaController(activity);
		controller.setAnchorView(video);
		video.setMediaController(controller);
		video.setVideoURI(Uri.parse(uri));
		video.setOnPreparedListener(new PreparedListener(this));
		// Example: index 0 with "mp3" gives "#1 (mp3)", and with no extension just "#1".
		String title = "#" + (index + 1) + (extension != null ? " (" + extension + ")" : "");
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(video).setCancelable(true)
				.setNegativeButton(android.R.string.ok, null).create();
		// A dismiss listener covers the OK button, the back key and touches outside alike.
		dialog.setOnDismissListener(new StopListener(video));
		dialog.show();
		video.start();
	}

	static final class PreparedListener implements MediaPlayer.OnPreparedListener {
		final PreviewDialog owner;

		PreparedListener(PreviewDialog owner) {
			this.owner = owner;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Looping is set here because the MediaPlayer is only handed over once it is prepared.
			mp.setLooping(owner.loop);
		}
	}

	static final class StopListener implements DialogInterface.OnDismissListener {
		final VideoView video;

		StopListener(VideoView video) {
			this.video = video;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			video.stopPlayback();
		}
	}
}
