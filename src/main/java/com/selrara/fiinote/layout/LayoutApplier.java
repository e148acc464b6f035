package com.selrara.fiinote.layout;

import android.view.View;

/**
 * Sizes the views of one inflated layout; every applier gets every layout id and leaves the
 * layouts it does not name untouched.
 */
public interface LayoutApplier {
	public void apply(View root, int layoutId);
}
