/*
 * Sends the Back key to an optional listener before the input method sees it, and returns
 * onDismiss's result as the consumed flag. With no listener, every key takes the default pre-IME
 * path.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackEditText extends EditText{
    private Activatable backListener;
    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setBackListener(Activatable backListener) {
        this.backListener = backListener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        return (backListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) ? backListener.onDismiss() : super.dispatchKeyEventPreIme(event);
    }
}
