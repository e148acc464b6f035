/*
 * Global-layout callback that keeps the shared screen size in AppSettings in step with the browser
 * window's decor view. It acts only while the activity's lockState is 0, and only when the
 * measured size is non-zero and differs from the stored one. In that case it stores the new size,
 * recomputes the landscape flag and, if the category panel is showing, refreshes it with its
 * current list.
 */
package com.selrara.fiinote.browser;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.selrara.fiinote.storage.AppSettings;

final class BrowserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final BrowserActivity activity;

    BrowserLayoutListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public final void onGlobalLayout() {
        if (activity.lockState == 0) {
            View decorView = activity.getWindow().getDecorView();
            int w = decorView.getMeasuredWidth();
            int h = decorView.getMeasuredHeight();
            if (w != 0 && h != 0 && (w != AppSettings.screenWidth || h != AppSettings.screenHeight)) {
                Log.d("FreeNote", "onConfigurationChanged relayout");
                AppSettings.screenWidth = w;
                AppSettings.screenHeight = h;
                // Landscape means strictly wider than tall, so a square window counts as portrait.
                activity.landscape = AppSettings.screenWidth > AppSettings.screenHeight;
                if (activity.categoryPanel.isShowing()) {
                    activity.categoryPanel.refresh(activity.categoryPanel.list, false, false);
                }
            }
        }
    }
}
