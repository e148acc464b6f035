/*
 * Called with a view and a fling flag. Both implementations here can answer true to intercept.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

public interface ScrollInterceptor {
	public boolean intercept(View view, boolean flinging);
}
