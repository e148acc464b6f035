/*
 * Ends the ScrollFrameLayout's scroll and always claims the interception, whatever the view or
 * fling flag.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

final class ScrollFinishHandler implements ScrollInterceptor {
	final ScrollFrameLayout layout;

	ScrollFinishHandler(ScrollFrameLayout parent) {
		this.layout = parent;
	}

	@Override
	public boolean intercept(View view, boolean flinging) {
		layout.finishScroll();
		return true;
	}
}
