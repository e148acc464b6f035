/*
 * Records each URL the web view navigates to in the viewer's lastUrl, then returns false so the
 * WebView loads it itself.
 */
package com.selrara.fiinote.editor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MhtUrlClient extends WebViewClient {
    final MhtViewer viewer;
    MhtUrlClient(MhtViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		viewer.lastUrl = url;
		return false;
	}
}
