/*
 * Closes the colour picker whenever a scroll is intercepted, whatever isStart is. It applies the
 * picker's colour only if it changed, notifies the activity, and always consumes the event.
 */
package com.selrara.fiinote.browser;

import android.view.View;

import com.selrara.fiinote.commonviews.ScrollInterceptor;

final class SelectionActionListener implements ScrollInterceptor {
  final BrowserActivity activity;
  SelectionActionListener(BrowserActivity activity) {
    this.activity=activity;
  }

  @Override
  public final boolean intercept(View v, boolean isStart) {
   
    activity.colorPicker.setShowing(false);
    if (activity.colorPicker.isChanged()) {
     activity.applyColor(activity.colorPicker.getColor());
    }
    activity.colorPicker.dismiss();
    
    activity.onColorPickerClosed();
    return true;
  }
}
