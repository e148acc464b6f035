/*
 * While the user drags, it converts progress to pixels with heightFromProgress and writes the
 * height label; the preview is refreshed only when the drag ends.
 */
package com.selrara.fiinote.widget;

import android.widget.SeekBar;

import com.selrara.fiinote.R;

final class HeightSeekListener implements SeekBar.OnSeekBarChangeListener {
	final WidgetConfigure configure;

	HeightSeekListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Calls to setProgress arrive with fromUser false and leave the label unchanged.
		if(fromUser){
			int v = this.configure.heightFromProgress(progress);
			this.configure.heightLabel.setText(this.configure.getString(R.string.height)+": "+v+"px");
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
		this.configure.refresh();
	}
}
