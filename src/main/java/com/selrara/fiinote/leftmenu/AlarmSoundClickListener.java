package com.selrara.fiinote.leftmenu;

import android.view.View;

/**
 * Picks a sound file for the alarm.
 */
final class AlarmSoundClickListener implements View.OnClickListener {
	final LeftMenuState state;

	AlarmSoundClickListener(LeftMenuState state) {
		this.state = state;
	}

	@Override
	public final void onClick(View v) {
		state.pickSound();
	}
}
