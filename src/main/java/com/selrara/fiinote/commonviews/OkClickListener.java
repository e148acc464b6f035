/*
 * Confirms the chosen text scale when the guide's OK button is clicked. If the scale differs from
 * the saved one, it saves it and recreates the activity. Otherwise it hides the guide, instantly
 * or animated.
 */
package com.selrara.fiinote.commonviews;

import static com.selrara.fiinote.commonviews.GuideWindowController.computeTextScale;
import static com.selrara.fiinote.storage.AppSettings.load;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.editor.core.write.WriteState;

final class OkClickListener implements View.OnClickListener {
	final GuideWindowController owner;
	final boolean setScale;
	OkClickListener(GuideWindowController owner,boolean setScale) {
		this.owner=owner;
		this.setScale=setScale;
	}
	@Override
	public final void onClick(View v) {
		int scale=computeTextScale(owner.activity.getResources().getDisplayMetrics());
		// Caps the scale at what the screen allows; for example, a pending 125 on a screen that
		// supports only 110 becomes 110.
		if(owner.textScale>scale)
			owner.textScale=scale;
		
		if(owner.textScale != load(owner.activity).dpiScale) {
			AppSettings.setDpiScale(owner.textScale);
			// Clearing the instance makes load reread the settings before the activity is
			// recreated.
			AppSettings.instance=null;
			load(owner.activity);
			WriteState.reset();
			owner.activity.recreate();
		}else if(setScale)
			owner.hideImmediately();
		else
			owner.hideAnimated();
		
	}
}
