/*
 * Global-layout callback for the home activity that copies the decor view's measured size into the
 * shared AppSettings screen size. It acts only while startupCode is 0. It skips zero sizes and
 * sizes equal to the stored ones.
 */
package com.selrara.fiinote.browser;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.selrara.fiinote.storage.AppSettings;

final class HomeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final HomeActivity activity;

    HomeLayoutListener(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    @Override
    public final void onGlobalLayout() {
        if (activity.startupCode == 0) {
            View decorView = activity.getWindow().getDecorView();
            int w = decorView.getMeasuredWidth();
            int h = decorView.getMeasuredHeight();
            if (w != 0 && h != 0 && (w != AppSettings.screenWidth || h != AppSettings.screenHeight)) {
                Log.d("FreeNote", "onConfigurationChanged relayout");
                AppSettings.screenWidth = w;
                AppSettings.screenHeight = h;
            }
        }
    }
}
