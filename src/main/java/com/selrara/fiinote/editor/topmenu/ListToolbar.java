/*
 * Top toolbar for the editor's list selection mode. It is inflated from a ViewStub on the first
 * show() call and after that only switched between visible and invisible. The count, typeface and
 * theme setters may be called before inflation: they store the value, show() applies all of them
 * once the views exist, and later calls update the views directly. Touches on its six views all go
 * to one ListToolbarTouchListener, which compares the view against the package-visible fields to
 * tell which one was hit.
 */
package com.selrara.fiinote.editor.topmenu;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.AddBtn;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

public final class ListToolbar {
	final FiiNote editor;
	private View toolbar;
	/**
	 * Kept outside the views so that setCount can run before inflation; show() renders them.
	 */
	private int selectedCount, totalCount;
	AddBtn backButton;
	ImageView copyIcon,upIcon ,downIcon;
	public ImageView menuIcon;
	TextView selectAllText;
	/**
	 * Chooses between the _b and _w icon sets in applyTheme.
	 */
	private boolean blackTheme;
	private final ListToolbarTouchListener touchListener;
	private Typeface typeface;
	
	public ListToolbar(FiiNote editor) {
		super();
		this.editor = editor;
		touchListener = new ListToolbarTouchListener(this);
	}

	// shows "selected / total" with the selected count in red
	private void updateCount(final int selectedCount, final int totalCount) {
		// For setCount(3, 10) the text reads 3 / 10, with only the 3 colored.
		SpannableStringBuilder builder = SpanUtils.colored(String.valueOf(selectedCount), Color.RED);
		builder.append( " / " + totalCount );
		selectAllText.setText(builder);
	}
	
	private void applyTheme(){
		menuIcon.setImageResource( blackTheme ? R.drawable.menu_b : R.drawable.menu_w);
		ViewUtils.styleIcon(menuIcon);
		copyIcon.setImageResource( blackTheme ? R.drawable.copy_b : R.drawable.copy_w);
		ViewUtils.styleIcon(copyIcon);
		upIcon.setImageResource( blackTheme ? R.drawable.listup_b : R.drawable.listup_w);
		ViewUtils.styleIcon(upIcon);
		downIcon.setImageResource( blackTheme ? R.drawable.listdown_b : R.drawable.listdown_w);
		ViewUtils.styleIcon(downIcon);
		selectAllText.setTextColor(ThemeColors.textColor);
	}
	
	public final void show(){
		// Inflation and listener wiring happen once; a non-null toolbar marks the views as ready
		// for the setters.
		if(toolbar==null){
			ViewInflater.inflate((ViewStub)editor.findViewById(R.id.list_toolbar_stub), R.layout.list_toolbar);
			toolbar = editor.findViewById(R.id.toolbar3);
			backButton = (AddBtn)editor.findViewById(R.id.tb3back);
			backButton.setStyle(6);
			selectAllText = (TextView)editor.findViewById(R.id.tb3selectAll);
			selectAllText.setCompoundDrawablesWithIntrinsicBounds(editor.getResources().getDrawable(R.drawable.gou),null,null,null);
			selectAllText.setCompoundDrawablePadding((int)(5*AppSettings.density));
			menuIcon = (ImageView)editor.findViewById(R.id.tb3menu);
			copyIcon = (ImageView)editor.findViewById(R.id.tb3menuCopy);
			upIcon = (ImageView)editor.findViewById(R.id.tb3menuUp);
			downIcon = (ImageView)editor.findViewById(R.id.tb3menuDown);
			backButton.setOnTouchListener(touchListener);
			copyIcon.setOnTouchListener(touchListener);
			upIcon.setOnTouchListener(touchListener);
			downIcon.setOnTouchListener(touchListener);
			menuIcon.setOnTouchListener(touchListener);
			selectAllText.setOnTouchListener(touchListener);
			// Applies the theme, typeface and count that were stored before inflation.
			applyTheme();
			selectAllText.setTypeface(typeface);
			updateCount(selectedCount,totalCount);
		}
		toolbar.setVisibility(View.VISIBLE);
	}
	
	public final void setCount(int selected,int total){
		selectedCount = selected;
		totalCount = total;
		// Before the first show() the values are only stored.
		if(selectAllText!=null){
			updateCount(selectedCount,totalCount);
		}
	}
	
	public final void setTypeface(Typeface typeface){
		this.typeface = typeface;
		if(selectAllText!=null){
			selectAllText.setTypeface(typeface);
		}
	}
	
	public final void setBlackTheme(boolean blackTheme){
		this.blackTheme = blackTheme;
		if(toolbar!=null){
			applyTheme();
		}
	}
	
	public final void hide(){
		if(toolbar!=null){
			// INVISIBLE keeps the toolbar's space in the layout, unlike GONE; calling hide()
			// before show() does nothing.
			toolbar.setVisibility(View.INVISIBLE);
		}
	}
}
