package com.selrara.fiinote.wxapi;

import android.view.View;

final class KeyboardClickListener implements View.OnClickListener {
	final FiiKeyboard keyboard;

	KeyboardClickListener(FiiKeyboard keyboard) {
		this.keyboard=keyboard;
	}

	@Override
	public final void onClick(View v) {
		// The paste message: it is hidden and the clip pasted.
		keyboard.topMenu.hide();
		keyboard.keyboardUi.paste();
	}

}
