package com.selrara.fiinote.wxapi;

import android.os.Handler;
import android.os.Message;

/**
 * Commits the WriteArea's pending work and redraws it, unless the host is finishing or the area is
 * anchored left, dismissed or showing its close button.
 */
final class RedrawHandler extends Handler {
	final WriteArea area;
	RedrawHandler(WriteArea area) {
		super();
		this.area=area;
	}
	@Override
	public final void handleMessage(Message msg) {
		if (area.host.isFinishing())
			return;
		if (!area.anchoredLeft&&!area.dismissed&&!area.showCloseButton) {
			area.commit();
			area.invalidate();
		}
	}
}
