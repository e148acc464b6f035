/*
 * Switches the recording screen to number entry: the view takes digits, the recording prompt is
 * shown, and the mode becomes 5, the first number recording step.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

import com.selrara.fiinote.R;

final class NumberModeClickListener implements View.OnClickListener {
    final LockScreenController owner;

    NumberModeClickListener(LockScreenController ownecontroller) {
        owner = ownecontroller;
    }

    @Override
    public final void onClick(View v) {


        owner.tipsView.setText(R.string.lockpattern_recording_intro_header);
        owner.patternView.setInputMode(1);
        owner.mode = 5;


    }
}
