/*
 * Sizes the page row of a browser_list_item view to full width, a 34 dp height and a 7 dp top
 * margin, and ignores any other layout id. With density 1.5 these come to 51 px and 10 px, because
 * the int cast drops the .5 of 10.5.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.PageListItemView;
import com.selrara.fiinote.storage.AppSettings;

public final class BrowserListItemScaler implements LayoutApplier {
	@Override
	public final void apply(View v, int layoutId) {
		if (layoutId != R.layout.browser_list_item)
			return;
		PageListItemView page = (PageListItemView) v.findViewById(R.id.page);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) page
				.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = (int) (34.0f * AppSettings.density);
		lp.topMargin = (int)(7 * AppSettings.density);
		page.setLayoutParams(lp);
	}
}
