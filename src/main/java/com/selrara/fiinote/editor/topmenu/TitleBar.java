/*
 * Runs the inline title editor that covers the page title. On first use, show() inflates its stub
 * and wires the check button, the IME done action, the back key and the mask tap. It then swaps
 * the field in for the controller's pageTitle and animates it in over 180 ms. hide(finish)
 * animates it out. When finish is true, a note is open and the editor is not read-only, it also
 * stores the trimmed text as the note title and refreshes the title and category views. Text
 * colours and the right margin can be set before inflation; show applies them once the views
 * exist.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

public final class TitleBar
{
	/**
	 * Read on every frame by the show and hide animations, which grow or shrink the right margin
	 * toward this setting.
	 */
	boolean rightMarginEnabled;
	FiiNote editor;
	
	public TitleBar(FiiNote e)
	{
		editor=e;
	}
	BackEditText titleEdit;// 标题输入框
	View titleMask;// 标题编辑项的遮罩
	public View titleMaskWrap; // 标题编辑项及遮罩的包裹容器
	private ImageView titleGou; // 标题编辑项右侧的"勾"确定按钮
	private boolean nightMode;
	public void setNightMode(boolean night)
	{
		this.nightMode=night;
		// A null titleMaskWrap means the views are not inflated yet; show applies the setting when
		// it inflates them.
		if(this.titleMaskWrap!=null)
		{
			applyTextColors();
		}
	}
	private void applyTextColors()
	{
		titleEdit.setTextColor(ThemeColors.titleColor);
		titleEdit.setBackgroundColor(ThemeColors.backgroundColor);
	}
	public void setRightMarginEnabled(boolean enabled)
	{
		this.rightMarginEnabled=enabled;
		if(this.titleMaskWrap!=null)
		{
			applyRightMargin();
		}
	}
	private void applyRightMargin() {
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) this.titleEdit.getLayoutParams();
		// Example: with density 2 the margin is 83 × 2 × 3 = 498 px when enabled.
		llp.rightMargin = (int) (this.rightMarginEnabled ? 83.0F * AppSettings.density * 3.0F : 0.0F);
		this.titleEdit.setLayoutParams(llp);
	}
	public final void show()
	{
		if(AppSettings.currentNote==null)return;
		
		// The stub is inflated only once; afterwards the same views are reused.
		if(this.titleMaskWrap==null)
		{
			ViewInflater.inflate((ViewStub) editor.findViewById(R.id.titlemask_bar_stub),
					R.layout.titlemask_bar);
			this.titleMaskWrap=(View) editor.findViewById(R.id.titleMaskWrap);
			this.titleGou=(ImageView) editor.findViewById(R.id.titleGou);
			this.titleGou.setImageResource(R.drawable.gou);
			ViewUtils.styleIcon(this.titleGou);
			this.titleGou.setOnClickListener(new TitleOkClick(this));
			
			this.titleEdit=(BackEditText) editor.findViewById(R.id.titleText);
			// A negative skew slants the text forward, like italic.
			this.titleEdit.getPaint().setTextSkewX(-0.25f);
			this.titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			this.titleEdit.setOnEditorActionListener(new TitleEditorAction(this));
			this.titleEdit.setBackListener(new TitleBackKey(this));
			
			this.titleMask=(View) editor.findViewById(R.id.titleMask);
			this.titleMask.setOnClickListener(new TitleMaskClick(this));
			
			applyTextColors();
			applyRightMargin();
		}
		// When the bar is already visible, show does nothing, so typed text is not reset.
		if(this.titleMaskWrap.getVisibility()!=View.VISIBLE)
		{
			this.titleMaskWrap.setVisibility(View.VISIBLE);
			this.editor.topMenuController.pageTitle.setVisibility(View.INVISIBLE);
			
			// A title that was never set shows an empty field with the hint "Title..." instead.
			String title=AppSettings.currentNote.titleSet?AppSettings.currentNote.title:"";
			this.titleEdit.setText(title);
			if(AppSettings.currentNote.title==null||!AppSettings.currentNote.titleSet)this.titleEdit.setHint(this.editor.getString(R.string.title)
					+"...");
			
			Animation anim=new TitleShowAnimation(this);
			anim.setAnimationListener(new TitleShowListener(this));
			anim.setDuration(180);
			this.titleEdit.startAnimation(anim);
		}
	}
	public final void hide(boolean finish)
	{
		if(this.titleMaskWrap!=null&&this.titleMaskWrap.getVisibility()==View.VISIBLE)
		{
			// The text is read before the hide animation starts, which is the value that gets
			// saved.
			String newtitle=this.titleEdit.getText().toString().trim();
			Animation anim=new TitleHideAnimation(this);
			anim.setAnimationListener(new TitleHideListener(this));
			anim.setDuration(180);
			this.titleEdit.startAnimation(anim);
			// The hide animation runs in every case; the title is saved only when finish is true,
			// the editor is not read-only and a note is open. Nothing happens if the bar was never
			// shown or is already hidden.
			if(finish&&(!(editor instanceof FiiNote)||!editor.readOnly)&&AppSettings.currentNote!=null)
			{
				AppSettings.currentNote.setTitle(newtitle);
				this.editor.refreshTitle();
				// The category manager is reloaded before it is refreshed, so it shows the new
				// title.
				this.editor.categoryManager.reload();
				this.editor.categoryManager.refresh(true);
			}
		}
	}
}
