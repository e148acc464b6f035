/*
 * Top toolbar for the trash view. It is inflated from a ViewStub on the first show() call and
 * after that only made visible or invisible. The button mode, typeface and theme setters store
 * their value and reach the views only once the views exist. show() applies the stored values
 * after inflation, so the setters may be called before or after it.
 */
package com.selrara.fiinote.editor.topmenu;

import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.AddBtn;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

public final class TrashToolbar {
	private final FiiNote editor;
	private View toolbar;
	public TitleTextView titleView;
	protected TextView restoreText;
	protected AddBtn backButton;
	public ImageView otherIcon;
	private int buttonMode;
	private boolean blackTheme;
	private Typeface typeface;
	
	public TrashToolbar(FiiNote editor) {
		super();
		this.editor = editor;
	}

	private void applyTheme(){
		otherIcon.setImageResource( blackTheme ? R.drawable.menu_b : R.drawable.menu_w);
		ViewUtils.styleIcon(otherIcon);
		restoreText.setTextColor(ThemeColors.textColor);
	}
	
	private void applyTypeface(){
		titleView.setTypeface(typeface);
		restoreText.setTypeface(typeface);
	}
	
	public final void show(){
		if(toolbar==null){
			ViewInflater.inflate((ViewStub)editor.findViewById(R.id.trash_toolbar_stub), R.layout.trash_toolbar);
			toolbar = editor.findViewById(R.id.toolbar2);
			backButton = ((AddBtn)editor.findViewById(R.id.menuBack));
			restoreText = ((TextView)editor.findViewById(R.id.menuRestore));
			// On API 26 and later the restore text auto-sizes from 12 to 16 dp in 1 dp steps.
			// Older versions get a fixed 16 dp converted to pixels with the screen density, for
			// example 32 px at density 2.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				restoreText.setAutoSizeTextTypeUniformWithConfiguration(12,16,1,TypedValue.COMPLEX_UNIT_DIP);
			}
			else{
				android.graphics.Paint p = restoreText.getPaint();
				p.setTextSize(16 * AppSettings.density);
			}
			titleView = ((TitleTextView)editor.findViewById(R.id.pagetitle2));
			TitleTextView.release();
			otherIcon = ((ImageView)editor.findViewById(R.id.menuOther2));
			// All four views share the top menu's listener, so their clicks go through
			// TopMenuController.onToolbarClick.
			titleView.setOnTouchListener(editor.topMenuController.touchListener);
			otherIcon.setOnTouchListener(editor.topMenuController.touchListener);
			restoreText.setOnTouchListener(editor.topMenuController.touchListener);
			backButton.setOnTouchListener(editor.topMenuController.touchListener);
			titleView.reset();
			// Uses style 5 here, where the list toolbar's back button uses 6.
			backButton.setStyle(5);
			applyTheme();
			applyTypeface();
			// Applies a mode that was set through setButtonMode before inflation.
			backButton.setMode(buttonMode);
		}
		toolbar.setVisibility(View.VISIBLE);
	}
	
	public final void setButtonMode(int mode){
		buttonMode = mode;
		// A non-null toolbar means show() has run, so backButton exists.
		if(toolbar!=null){
			backButton.setMode(buttonMode);
		}
	}
	
	public final void setTypeface(Typeface typeface){
		this.typeface = typeface;
		if(toolbar!=null){
			applyTypeface();
		}
	}
	
	public final void setBlackTheme(boolean blackTheme){
		this.blackTheme = blackTheme;
		if(toolbar!=null){
			applyTheme();
		}
	}
	
	public final void hide(){
		// INVISIBLE keeps the toolbar's layout space; before show() this does nothing.
		if(toolbar!=null){
			toolbar.setVisibility(View.INVISIBLE);
		}
	}
}
