/*
 * An ImageView that carries a checked flag and reports it as the state_checked drawable state, so
 * a state-list drawable can show it; toggle and setChecked both go through the one setter that
 * triggers a refresh.
 */
package com.selrara.fiinote.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {
	
	public CheckableImageView(Context context) {
		super(context);
	}

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private boolean checked;
        
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so state_checked has room to be merged into the array when
        // the flag is set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
    
	@Override
	public boolean onHoverEvent(MotionEvent event) {
		// Returns false without calling super, so hover is reported as unhandled and the default
		// hover handling does not run.
		return false;
	}
	
    @Override
    public void setChecked(boolean checked) {
        // Drawable state is rebuilt only when the flag actually changes; repeated calls with the
        // same value do nothing.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }
}
