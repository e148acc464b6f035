/*
 * Shows the zoom percentage from zoomFromProgress while the user drags and refreshes the preview
 * once the drag stops.
 */
package com.selrara.fiinote.widget;

import android.widget.SeekBar;

import com.selrara.fiinote.R;

final class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
	final WidgetConfigure configure;

	ZoomSeekListener(WidgetConfigure widgetConfig) {
		this.configure = widgetConfig;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser){
			int pageWidth = WidgetConfigure.zoomFromProgress(progress);
			// Snap values close to 100% to exactly 100%
			if(pageWidth >= 97 && pageWidth <= 103){
				// Only the label is snapped: progress giving 98 shows 100%, while 104 stays 104%;
				// the seek bar itself does not move.
				pageWidth = 100;
			}
			this.configure.zoomLabel.setText(this.configure.getString(R.string.prompt_page_zoom)+": "+pageWidth+"%");
		}
	}
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
		this.configure.refresh();
	}
}
