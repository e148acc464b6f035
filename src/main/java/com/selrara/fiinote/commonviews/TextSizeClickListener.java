/*
 * Opens a popup with a seek bar for choosing the guide's text scale from textScales. The seek bar
 * starts at the index of the pending scale, and the label shows the matching entry of scaleLabels.
 * WriteSpeedListener gets the owner, label and context to handle changes. The popup is focusable,
 * closes on outside touch and sits centred below the clicked button.
 */
package com.selrara.fiinote.commonviews;

import static com.selrara.fiinote.commonviews.GuideWindowController.indexOfScale;
import static com.selrara.fiinote.commonviews.GuideWindowController.scaleLabels;
import static com.selrara.fiinote.storage.AppSettings.density;
import static com.selrara.fiinote.storage.AppSettings.load;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiPopupWindow;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.layout.ViewInflater;

final class TextSizeClickListener implements View.OnClickListener {
	final GuideWindowController owner;
	TextSizeClickListener(GuideWindowController owner) {
		this.owner=owner;
	}
	@Override
	public final void onClick(View v) {
		Context ctx=v.getContext();
		// inflate the popup with the pending scale, then restore the saved one
		int originalScale=load(ctx).dpiScale;
		load(ctx).dpiScale=owner.textScale;
		View textSizePopupView = ViewInflater.inflate(ctx, R.layout.hwclock_popup);
		load(ctx).dpiScale=originalScale;
		// Fills the null first label on every click, so index 0 shows this string in the popup.
		GuideWindowController.scaleLabels[0]=ctx.getString(R.string.set_write_std);
	    TextView txtSpd=(TextView) textSizePopupView.findViewById(R.id.hw_write_speed_txt);
		SeekBar seekBar = (SeekBar) textSizePopupView.findViewById(R.id.hw_write_speed);
		int index=indexOfScale(owner.textScale);
		// Progress is the index into textScales, for example 2 for 115.
		seekBar.setProgress(index);
	    txtSpd.setText(scaleLabels[index]);
	    txtSpd.setSelected(true);
	    txtSpd.setTextColor(ThemeColors.textColor);
		seekBar.setOnSeekBarChangeListener(new WriteSpeedListener(owner, txtSpd,ctx));
	    // The popup is 158 by 80 dp, and the final true makes it focusable.
	    PopupWindow popupWindow = new FiiPopupWindow(textSizePopupView, (int)(158f*density), (int)(80f*density), true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set next to setOutsideTouchable so that outside touches can
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // The x offset centres the popup under the button; for example, a 100 px button at density
        // 2 gives (100-316)/2 = -108.
        popupWindow.showAsDropDown(v, (int) ((v.getWidth()-158f*density)/2f), 0);
	}
}
