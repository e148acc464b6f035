/*
 * A RelativeLayout that replaces a MATCH_PARENT or WRAP_CONTENT width with an exact width. That
 * width is the screen width minus a fixed density-scaled reserve, which depends on the activity's
 * landscape flag.
 */
package com.selrara.fiinote.editor.topmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.storage.AppSettings;

public class MenuRelativeLayout extends RelativeLayout{
	private final FiiNoteBase	activity;
	public MenuRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a FiiNoteBase, or this cast throws.
		activity=(FiiNoteBase)context;
	}
	protected static int adjustWidth(int	width, boolean hasShowNote){
		// With density 2 and width 1080, true gives 1080-602=478 and false gives 1080-230=850.
		return hasShowNote?(width-(int)(301f*AppSettings.density)):(width-(int)(115f*AppSettings.density)) ;
	}
	@SuppressLint("WrongCall")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams	lp=getLayoutParams();
		// Negative widths are the MATCH_PARENT and WRAP_CONTENT constants; fixed widths keep the
		// spec they were given.
		if(lp.width<0){
				widthMeasureSpec=MeasureSpec.makeMeasureSpec(adjustWidth(AppSettings.screenWidth,activity.landscape),MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
