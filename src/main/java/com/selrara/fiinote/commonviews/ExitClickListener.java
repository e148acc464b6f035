/*
 * Sends the lock window's exit button to LockScreenController.onBack, which either finishes the
 * activity or only hides the window, depending on the mode.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

final class ExitClickListener implements View.OnClickListener {
    final LockScreenController owner;

    ExitClickListener(LockScreenController ownecontroller) {
        owner = ownecontroller;
    }

    @Override
    public final void onClick(View v) {
        owner.onBack();
    }
}
