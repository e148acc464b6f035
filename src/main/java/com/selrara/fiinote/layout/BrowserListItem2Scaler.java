/*
 * Sets the page row of a browser_list_item2 view to the full parent width and a fixed 88 dp
 * height, and returns untouched for any other layout id. With density 2.0 the height is 176 px.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.PageListItemView;
import com.selrara.fiinote.storage.AppSettings;

public final class BrowserListItem2Scaler implements LayoutApplier {
	@Override
	public final void apply(View v, int layoutId) {
		if (layoutId != R.layout.browser_list_item2)
			return;
		PageListItemView page = (PageListItemView) v.findViewById(R.id.page);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) page
				.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = (int) (88.0f * AppSettings.density);

		page.setLayoutParams(lp);
	}
}
