package com.selrara.fiinote.wxapi;

import android.view.View;

final class KeyboardClickListener implements View.OnClickListener {
	final FiiKeyboard keyboard;

	KeyboardClickListener(FiiKeyboard keyboard) {
		this.keyboard=keyboard;
	}

	@Override
	public final void onClick(View v) {
		// Any click dismisses both the top menu and the keyboard UI.
		keyboard.topMenu.hide();
		keyboard.keyboardUi.dismiss();
	}

}
