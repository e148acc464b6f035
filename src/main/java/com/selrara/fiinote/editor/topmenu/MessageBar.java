/*
 * Shows a one-line text strip in the cmd2_bar view, with an optional click listener, placed by
 * gravity and bottom margin. Each show cancels any pending hide, picks colours from the duration
 * and theme, and posts what 2 to hideHandler after the duration. MessageHandler then starts the
 * one-second fade and, 900 ms later, makes the view invisible. hide() is called directly. It
 * always resets the editor drawer's handle state, but the pinned flags keep a 1200 or 2200 ms
 * message on screen. While suppressed is set, no new message or refresh is shown.
 */
package com.selrara.fiinote.editor.topmenu;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.BorderTextView;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.wxapi.EditorHost;

public final class MessageBar {
    /**
     * The text now on screen; it is set to null when the strip is hidden, and refresh needs it to
     * be non-null.
     */
    public CharSequence message;
    /**
     * Duration in milliseconds of the last shown message; it also decides the colour scheme and
     * which pinned flag applies in hide.
     */
    public int duration;
    /**
     * Keeps a message with duration 2200 on screen when hide() is called; the timed fade still
     * runs.
     */
    public boolean pinnedLong;
    /**
     * Keeps a message with duration 1200 on screen when hide() is called.
     */
    public boolean pinnedShort;
    /**
     * Set while the editor moves the cursor or deletes for a key, so no message comes up meanwhile.
     */
    public boolean suppressed;
    /**
     * Kept so that refresh can show the message again with the same click handler.
     */
    private View.OnClickListener listener;
    final EditorHost activity;
    BorderTextView messageView;
    Animation fadeOut;
    Handler hideHandler = new MessageHandler(this);

    public MessageBar(EditorHost activity) {
        this.activity = activity;
        this.messageView = (BorderTextView) activity.findViewById(R.id.cmd2_bar);
        this.fadeOut = new AlphaAnimation(1.0f, 0.0f);
        // The fade lasts 1000 ms, while the handler makes the view invisible 900 ms after the fade
        // starts.
        this.fadeOut.setDuration(1000L);
    }

    private void layoutAndShow(CharSequence message, View.OnClickListener listener, int duration, int gravity, int bottomMargin) {
        if (this.suppressed) return;
        this.listener = listener;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) this.messageView.getLayoutParams();
        // Layout params are written back only when gravity or margin changed, which avoids a
        // relayout for a strip at the same place.
        if (flp.gravity != gravity || flp.bottomMargin != bottomMargin) {
            flp.gravity = gravity;
            flp.bottomMargin = bottomMargin;
            this.messageView.setLayoutParams(flp);
        }
        // Removing both pending steps gives the new message its full duration instead of
        // inheriting the old timer.
        this.hideHandler.removeMessages(1);
        this.hideHandler.removeMessages(2);
        // Duration 2200 uses the theme foreground and background. Other durations pick a fixed
        // strip color depending on whether the foreground is opaque black.
        if (duration == 2200) {
            this.messageView.setTextColor(ThemeColors.textColor);
            this.messageView.showText(message, ThemeColors.textColor == Color.BLACK ? -252184585 : -265080013, ThemeColors.backgroundColor, (int) (10f * AppSettings.density));
        } else {
            this.messageView.setTextColor(ThemeColors.textColor == Color.BLACK ? Color.WHITE : Color.BLACK);
            // With black text and a duration other than 1200 or 2500, the first strip colour is
            // used; with 1200, 2500 or non-black text, the second. The last argument is 10 dp in
            // pixels.
            this.messageView.showText(message, duration != 1200 && ThemeColors.textColor == Color.BLACK && duration != 2500 ? -1073741824 : -260013952, 0,
                    (int) (10f * AppSettings.density));
        }
        this.message = message;
        this.duration = duration;
        // Clears any touch listener left by setTouchListener, so it does not carry over to this
        // message.
        this.messageView.setOnTouchListener(null);
        if (listener != null) {
            this.messageView.setClickable(true);
            this.messageView.setOnClickListener(listener);
        } else {
            this.messageView.setClickable(false);
        }
        this.messageView.setVisibility(View.VISIBLE);
        // Example: with duration 1500 the fade starts after 1.5 s, and the strip is invisible
        // about 2.4 s after it was shown.
        this.hideHandler.sendEmptyMessageDelayed(2, duration);
    }

    /**
     * Stops a running fade and restores the strip, then reschedules the fade 800 ms from now.
     */
    public final void resetHideTimer() {
        Animation anim = this.messageView.getAnimation();
        if (anim != null) {
            anim.cancel();
            anim.reset();
        }
        this.messageView.setVisibility(View.VISIBLE);
        this.hideHandler.removeMessages(2);
        this.hideHandler.sendEmptyMessageDelayed(2, 800L);
    }

    /**
     * Replaces the click listener with a touch listener; the next layoutAndShow removes it again.
     */
    public final void setTouchListener(View.OnTouchListener touchListener) {
        this.messageView.setClickable(true);
        this.messageView.setOnClickListener(null);
        this.messageView.setOnTouchListener(touchListener);
    }

    public final void showMessage(CharSequence message, View.OnClickListener listener, int displayDuration) {
        // Gravity 80 is BOTTOM, combined with RIGHT (5) or LEFT (3) according to the rightAligned
        // setting. displayDuration is passed on as the bottom margin in pixels, and the message
        // always lasts 1500 ms.
        int gravity = 80 | (AppSettings.load(null).rightAligned ? 5 : 3);
        this.layoutAndShow(message, listener, 1500, gravity, displayDuration);
    }

    public final void showMessageAt(CharSequence message, View.OnClickListener listener, int duration, int gravity, boolean atTop) {
        float density = AppSettings.density;
        // The bottom margin is 70 dp, or 0 when atTop is true.
        int bottomMargin = (int) (density * (atTop ? 0.0f : 70.0f));
        this.layoutAndShow(message, listener, duration, gravity, bottomMargin);
    }

    public final void showMessageTimed(CharSequence message, View.OnClickListener listener, int duration, boolean atTop) {
        int gravity = 80 | (AppSettings.load(null).rightAligned ? 5 : 3);
        this.showMessageAt(message, listener, duration, gravity, atTop);
    }

    public final void hide() {
        // The editor is redrawn only in mode 3 and only when the drawer had a handle target or a
        // draw mode to clear.
        if (this.activity.getCurrentMode() == 3 && (this.activity.getEditor().drawer.handleTarget != null || this.activity.getEditor().drawer.drawMode != 0)) {
            this.activity.getEditor().invalidate();
        }
        this.activity.getEditor().drawer.handleTarget = null;
        this.activity.getEditor().drawer.drawMode = 0;
        // The drawer reset above runs even when a pinned flag stops the strip from hiding.
        if (this.duration == 1200 && this.pinnedShort) {
            return;
        }
        if (this.duration == 2200 && this.pinnedLong) {
            return;
        }
        // Hiding cancels both pending steps, so a later timer cannot fade a message shown
        // afterwards.
        if (this.messageView.getVisibility() == View.VISIBLE) {
            this.hideHandler.removeMessages(1);
            this.hideHandler.removeMessages(2);
            this.messageView.setVisibility(View.INVISIBLE);
            this.message = null;
        }
    }

    public final boolean isSuppressed() {
        return this.suppressed;
    }

    /**
     * Shows the current message again in the current theme colours, at the same place.
     */
    public final void refresh() {
        if (this.message != null && this.isShowing()) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) this.messageView.getLayoutParams();
            // The current gravity and bottom margin are reused, and the hide timer restarts with
            // the stored duration.
            this.layoutAndShow(this.message, this.listener, this.duration, flp.gravity, flp.bottomMargin);
        }
    }

    public final boolean isShowing() {
        return this.messageView.getVisibility() == View.VISIBLE;
    }
}
