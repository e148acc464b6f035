package com.selrara.fiinote.wxapi;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.selrara.fiinote.storage.AppSettings;

final class RelayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final FiiNoteIME ime;

	RelayoutListener(FiiNoteIME ime) {
		this.ime=ime;
	}

	@Override
	public final void onGlobalLayout() {
		// Screen size is tracked only while lineSpacing is 0.
		if (ime.lineSpacing==0) {
			View v=ime.getWindow().getDecorView();
			int w=v.getMeasuredWidth(),h=v.getMeasuredHeight();

			// Zero sizes come before the first measure and are ignored. landscape becomes true when
			// width exceeds height.
			if (w!=0&&h!=0&&(w!=AppSettings.screenWidth||h!=AppSettings.screenHeight)) {
				Log.d("FreeNote","onConfigurationChanged relayout");
				AppSettings.screenWidth=w;
				AppSettings.screenHeight=h;
				ime.landscape=AppSettings.screenWidth>AppSettings.screenHeight;
			}
		}
	}

}
