/*
 * Hands interception to a ScrollInterceptor stored as the view's tag. Views without one are
 * intercepted by default.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

import com.selrara.fiinote.widgets.ViewUtils;

final class TaggedTouchDelegate implements ScrollInterceptor {
	final ScrollFrameLayout layout;

	TaggedTouchDelegate(ScrollFrameLayout parent) {
		this.layout = parent;
	}

	@Override
	public boolean intercept(View view, boolean flinging) {
		ViewUtils.prepare(view);
		Object tag = view.getTag();
		if (tag != null && tag instanceof ScrollInterceptor)
			return ((ScrollInterceptor)tag).intercept(view, flinging);
		return true;
	}
}
