package com.selrara.fiinote.layout;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Rescales the fixed sizes a layout got from its XML (dp at the system density) to the app's own
 * density, which the dpi scale setting may have enlarged.
 */
public final class LayoutScaler {
	public static void scaleLayout(View v) {
		float f = AppSettings.density / AppSettings.densityBase;
		if (f != 1f && f > 0f)
			scale(v, f);
	}

	private static void scale(View v, float f) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp != null) {
			// Only fixed sizes scale; MATCH_PARENT and WRAP_CONTENT are negative.
			if (lp.width > 0) lp.width = (int) (lp.width * f);
			if (lp.height > 0) lp.height = (int) (lp.height * f);
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
				mp.setMargins((int) (mp.leftMargin * f), (int) (mp.topMargin * f), (int) (mp.rightMargin * f), (int) (mp.bottomMargin * f));
			}
			v.setLayoutParams(lp);
		}
		v.setPadding((int) (v.getPaddingLeft() * f), (int) (v.getPaddingTop() * f), (int) (v.getPaddingRight() * f), (int) (v.getPaddingBottom() * f));
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * f);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				scale(g.getChildAt(i), f);
		}
	}
}
