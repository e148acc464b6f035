/*
 * Keeps the web viewer's menuTitle text in step with the page: load progress shows as a
 * percentage, then the page title once loading completes.
 */
package com.selrara.fiinote.editor;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.selrara.fiinote.R;

final class MhtChromeClient extends WebChromeClient {
    final MhtViewer viewer;
    MhtChromeClient(MhtViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		// The title is kept in pageTitle so onProgressChanged can restore it at 100%; a null or
		// empty title shows as blank text.
		viewer.pageTitle = title;
        if (viewer.pageTitle == null || viewer.pageTitle.length() <= 0)
            ((TextView) viewer.findViewById(R.id.menuTitle)).setText("");
        else
            ((TextView) viewer.findViewById(R.id.menuTitle)).setText(viewer.pageTitle);
	}
	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		TextView tv = (TextView) viewer.findViewById(R.id.menuTitle);
		if (newProgress == 100) {
			if (viewer.pageTitle != null && viewer.pageTitle.length() > 0)
				tv.setText(viewer.pageTitle);
			else
				tv.setText("");
		} else
			tv.setText(newProgress + "% ...");
	}
}
