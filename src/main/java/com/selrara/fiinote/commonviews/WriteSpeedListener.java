package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The text-size bar of the guide: each step picks one of the allowed scales as pending, shows its
 * label, and the guide's size button shows it too. OK applies it.
 */
final class WriteSpeedListener implements SeekBar.OnSeekBarChangeListener {
	final GuideWindowController owner;
	final TextView label;
	final Context context;

	WriteSpeedListener(GuideWindowController owner, TextView label, Context context) {
		this.owner = owner;
		this.label = label;
		this.context = context;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (progress < 0 || progress >= GuideWindowController.textScales.length)
			return;
		owner.textScale = GuideWindowController.textScales[progress];
		label.setText(GuideWindowController.scaleLabels[progress]);
		((Button) owner.textSizeButton).setText(GuideWindowController.scaleLabels[progress]);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
