/*
 * Takes pattern and number entries from the lock view and drives LockScreenController's mode
 * machine: recording a new lock in two steps, unlocking a folder, or confirming its lock. Numbers
 * get the "lock_number:" prefix, so stored locks of both kinds are strings that start() can tell
 * apart. Each entry is compared with owner.savedInput, which holds either the first recording or
 * the stored lock. A match updates the static lock fields in ActivityHelper and hides the window,
 * and repeated mismatches end the activity.
 */
package com.selrara.fiinote.commonviews;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.LockInputCallback;
import com.selrara.fiinote.android.PatternCell;
import com.selrara.fiinote.android.PatternUtils;
import com.selrara.fiinote.storage.ActivityHelper;

import android.widget.Toast;

import java.util.List;

final class LockInputListener implements LockInputCallback {
    final LockScreenController owner;

    LockInputListener(LockScreenController ownecontroller) {
        owner = ownecontroller;
    }

    @Override
    public final void onNumberEntered(String k) {
        // Empty numbers are ignored, and so is any input that arrives after the window was hidden.
        if (owner.isShowing() && k.length() > 0) {
            handleInput("lock_number:" + k);
        }
    }

    @Override
    public final void onPatternEntered(List<PatternCell> k) {

        if (!owner.isShowing()) {
            return;
        }

        // Pattern cells are turned into a string so that patterns and numbers are compared the
        // same way.
        handleInput(PatternUtils.patternToString(k));
    }

    private void handleInput(String input) {

        int msgId = R.string.lockpattern_too_many_failed_confirmation_attempts_header;

        // First recording step: the entry is kept, and the mode moves from 2 to 4 for a pattern or
        // from 5 to 6 for a number, so the user is asked to enter it again.
        if (owner.mode == 2 || owner.mode == 5) {

            owner.savedInput = input;
            owner.tipsView.setText(R.string.lockpattern_need_to_confirm);
            if (owner.mode == 2) {
                owner.mode = 4;
            } else {
                owner.mode = 6;
            }
            owner.patternView.clearInput();
        } else if (owner.mode == 4 || owner.mode == 6) {
            owner.patternView.clearInput();

            // Second step: verifyInput saves the lock and hides the window on a match. On a
            // mismatch the mode drops back to the first recording step, so the user starts over.
            if (!owner.verifyInput(input)) {
                owner.tipsView.setText(R.string.lockpattern_need_to_unlock_wrong);
                if (owner.mode == 4) {
                    owner.mode = 2;
                } else {
                    owner.mode = 5;
                }
            }

        } else if (owner.mode == 1 || owner.mode == 8) {
            // Unlock mode: a match records the entry as the current lock, marks the folder
            // unlocked and hides the window.
            owner.patternView.clearInput();

            if (owner.savedInput.equals(input)) {
                ActivityHelper.previousLock = null;
                ActivityHelper.currentLock = input;
                ActivityHelper.instance.markUnlocked(owner.primaryKey, owner.secondaryKey);
                owner.hideWindow();
            } else {
                // The counter starts from the reset done in start(). Failures 1 to 4 toast
                // "invalid" and later ones toast "too many", while the tip switches to "too many"
                // from the fourth failure. For example, the fifth wrong entry makes failedAttempts
                // 5, which exceeds 4 and finishes the activity.
                owner.failedAttempts++;

                if (owner.failedAttempts > 4) {
                    msgId = R.string.lockpattern_too_many_failed_confirmation_attempts_header;
                } else {
                    msgId = R.string.password_invalid;
                }
                Toast.makeText(owner.activity, msgId, Toast.LENGTH_SHORT).show();

                if (owner.failedAttempts <= 3) {
                    owner.tipsView.setText(R.string.lockpattern_need_to_unlock_wrong);
                } else {
                    owner.tipsView
                            .setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
                }

                if (owner.failedAttempts > 4) {
                    // If the activity implements ActivityCallback, it gets to free its resources
                    // before it is finished.
                    if (owner.activity instanceof ActivityCallback) {
                        ((ActivityCallback) owner.activity).releaseResources();
                    }
                    owner.activity.finish();
                }

            }

        } else if (owner.mode == 3 || owner.mode == 9) {
            // Confirm mode counts failures the same way. On a match it moves the old current lock
            // into previousLock and does not mark the folder unlocked.
            owner.patternView.clearInput();

            if (owner.savedInput.equals(input)) {
                ActivityHelper.previousLock = ActivityHelper.currentLock;
                ActivityHelper.currentLock = input;

                owner.hideWindow();
            } else {
                owner.failedAttempts++;

                if (owner.failedAttempts > 4) {
                    msgId = R.string.lockpattern_too_many_failed_confirmation_attempts_header;
                } else {
                    msgId = R.string.password_invalid;
                }
                Toast.makeText(owner.activity, msgId, Toast.LENGTH_SHORT).show();

                if (owner.failedAttempts <= 3) {
                    owner.tipsView.setText(R.string.lockpattern_need_to_unlock_wrong);
                } else {
                    owner.tipsView
                            .setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
                }

                if (owner.failedAttempts > 4) {
                    if (owner.activity instanceof ActivityCallback) {
                        ((ActivityCallback) owner.activity).releaseResources();
                    }
                    owner.activity.finish();
                }

            }
        }

    }

    @Override
    public final void onNumberChanged(String k) {
        // This runs each time the typed digits change, before the number is submitted.
        if (k.length() > 0) {
            // Mask the typed digits
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < k.length(); i++) {
                b.append("*");
            }

            // The tip shows the password label followed by one asterisk per digit; for example,
            // "123" shows three asterisks.
            owner.tipsView.setText(owner.activity.getString(R.string.password) + ": " + b.toString());

            // In number unlock and confirm modes the lock opens as soon as the typed digits equal
            // the stored number, without waiting for the entry to be submitted.
            if (owner.mode == 8) {
                if (owner.savedInput.equals("lock_number:" + k)) {
                    ActivityHelper.previousLock = null;
                    ActivityHelper.currentLock = "lock_number:" + k;
                    ActivityHelper.instance.markUnlocked(owner.primaryKey, owner.secondaryKey);
                    owner.hideWindow();
                }
            } else if (owner.mode == 9) {
                if (owner.savedInput.equals("lock_number:" + k)) {
                    ActivityHelper.previousLock = ActivityHelper.currentLock;
                    ActivityHelper.currentLock = "lock_number:" + k;

                    owner.hideWindow();
                }
            } else if (owner.mode == 6) {
                // In the number repeat step every change is checked, so a matching repeat is saved
                // on its last digit. The boolean result is not used here, so a partial mismatch
                // changes nothing.
                owner.verifyInput("lock_number:" + k);
            }

        } else if (owner.mode == 6 || owner.mode == 5) {
            // Clearing the field during number recording restarts it at mode 5 with the recording
            // prompt.
            owner.tipsView.setText(R.string.lockpattern_recording_intro_header);
            owner.mode = 5;
            owner.patternView.clearInput();

        } else if (owner.mode == 8 || owner.mode == 9) {

            // Clearing the field during number unlock or confirm restores the unlock prompt and
            // sets mode 8.
            owner.tipsView.setText(R.string.master_clear_gesture_prompt);
            owner.mode = 8;
            owner.patternView.clearInput();
        }
    }
}
