/*
 * Resizes the widgets of the browser container layout for the current screen density, and leaves
 * the view untouched for any other layout id. After a general LayoutScaler pass, apply looks up
 * each child by id and writes pixel sizes, margins, paddings and text sizes, each computed as
 * AppSettings.density times a fixed dp figure. Each LayoutParams cast must match the parent type
 * of that child in the layout. Moving a view under a different kind of parent would throw
 * ClassCastException, and a missing id would throw NullPointerException.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.CalcDateTextView;
import com.selrara.fiinote.browser.TopBarLayout;
import com.selrara.fiinote.editor.topmenu.BackEditText;
import com.selrara.fiinote.commonviews.AddBtn;
import com.selrara.fiinote.commonviews.SimpleScrollFrameLayout;
import com.selrara.fiinote.commonviews.SimpleTextView;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

public final class BrowserContainerScaler implements LayoutApplier {
	@Override
	public final void apply(View v, int layoutId) {
		// The layoutId check lets apply be called for any inflated view, but only a browser
		// container view is changed.
		if (layoutId == R.layout.browser_container_layout) {
			// Runs before the per-view settings below, so those settings are the last values
			// written to the views they touch.
			LayoutScaler.scaleLayout(v);

			SimpleScrollFrameLayout l = (SimpleScrollFrameLayout)v.findViewById(R.id.basePageRoot);
			// Starts the root scrolled 5 dp horizontally, so density 3.0 gives 15 px. The int cast
			// truncates, so density 1.5 gives 7 px rather than 7.5.
			l.scrollTo((int)(AppSettings.density * 5), 0);

			// Both images get a fixed 15 dp width and a zero height, and the same steps are
			// repeated for id8198.
			ImageView img = (ImageView) v.findViewById(R.id.id8197);
			ViewGroup.LayoutParams p = img.getLayoutParams();
			p.width = (int)(AppSettings.density * 15);
			p.height = 0;
			img.setLayoutParams(p);

			img = (ImageView) v.findViewById(R.id.id8198);
			p = img.getLayoutParams();
			p.width = (int)(AppSettings.density * 15);
			p.height = 0;
			img.setLayoutParams(p);

			RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.id8205);
			p = rl.getLayoutParams();
			p.width = LayoutParams.MATCH_PARENT;
			// A 62 dp bar height, which is 124 px at density 2.0.
			p.height = (int)(AppSettings.density * 62);
			rl.setLayoutParams(p);

			SimpleTextView title = (SimpleTextView) v.findViewById(R.id.browser_title);
			// The title's parent is a RelativeLayout, hence the RelativeLayout.LayoutParams cast;
			// the title gets the full width and a 20 dp height.
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) title.getLayoutParams();
			rp.width = LayoutParams.MATCH_PARENT;
			rp.height = (int)(AppSettings.density * 20);
			title.setLayoutParams(rp);

			// This row, browser_second_line_root, browser_second_line_3_root and brs_toolbar2 all
			// fill their RelativeLayout parent and keep a 15 dp bottom margin.
			LinearLayout l2 = (LinearLayout)v.findViewById(R.id.browser_second_line_another_root);
			rp = (RelativeLayout.LayoutParams)l2.getLayoutParams();
			rp.width = LayoutParams.MATCH_PARENT;
			rp.height = LayoutParams.MATCH_PARENT;
			rp.bottomMargin = (int)(AppSettings.density * 15);
			l2.setLayoutParams(rp);
			
			AddBtn buttonAnother = (AddBtn) v.findViewById(R.id.browser_add_another);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)buttonAnother.getLayoutParams();
			lp.width = (int) (AppSettings.density * 42);
			lp.height = LayoutParams.MATCH_PARENT;
			buttonAnother.setLayoutParams(lp);

			TextView selectAll = (TextView)v.findViewById(R.id.selectAll);
			selectAll.setPadding((int) (AppSettings.density * 5), 0, 0, 0);
			// setTextSize takes scaled pixels, so the dp figure times density is divided by
			// AppSettings.spScale. With density 2.0 and spScale 2.0 the call passes 16. Every text
			// size in this method uses the same formula.
			selectAll.setTextSize(AppSettings.density * 16 / AppSettings.spScale);

			// The four action icons share a 49 dp width and the full row height inside a
			// LinearLayout parent.
			img = (ImageView)v.findViewById(R.id.menuDel);
			lp = (LinearLayout.LayoutParams)img.getLayoutParams();
			lp.width = (int)(AppSettings.density * 49);
			lp.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(lp);

			img = (ImageView)v.findViewById(R.id.menuHighlight);
			lp = (LinearLayout.LayoutParams)img.getLayoutParams();
			lp.width = (int)(AppSettings.density * 49);
			lp.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(lp);

			img = (ImageView)v.findViewById(R.id.menuShare2);
			lp = (LinearLayout.LayoutParams)img.getLayoutParams();
			lp.width = (int)(AppSettings.density * 49);
			lp.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(lp);

			img = (ImageView)v.findViewById(R.id.menuShare);
			lp = (LinearLayout.LayoutParams)img.getLayoutParams();
			lp.width = (int)(AppSettings.density * 49);
			lp.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(lp);

			TopBarLayout tbl = (TopBarLayout)v.findViewById(R.id.browser_second_line_root);
			rp = (RelativeLayout.LayoutParams)tbl.getLayoutParams();
			rp.width = LayoutParams.MATCH_PARENT;
			rp.height = LayoutParams.MATCH_PARENT;
			rp.bottomMargin = (int)(AppSettings.density * 15);
			tbl.setLayoutParams(rp);
			
			TextView textview = (TextView)v.findViewById(R.id.menuCategory);
			// A 13 dp right padding plus a 15 dp right margin on a wrap-content width, with the
			// compound drawable placed 5 dp from the text.
			textview.setPadding(0, 0, (int) (AppSettings.density * 13), 0);
			FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)textview.getLayoutParams();
			fp.width = LayoutParams.WRAP_CONTENT;
			fp.height = LayoutParams.MATCH_PARENT;
			fp.rightMargin = (int) (AppSettings.density * 15);
			textview.setLayoutParams(fp);
			textview.setTextSize(AppSettings.density * 17 / AppSettings.spScale);
			textview.setCompoundDrawablePadding((int) (AppSettings.density * 5));
			
			textview = (TextView)v.findViewById(R.id.menuCategory_select);
			textview.setPadding((int) (AppSettings.density * 10), 0, 0, 0);
			textview.setTextSize(AppSettings.density * 16 / AppSettings.spScale);
			// menuFind, createday, menuOther and menuOther2 need only width and height, so the
			// plain ViewGroup.LayoutParams is used without a cast.
			img = (ImageView)v.findViewById(R.id.menuFind);
			p = img.getLayoutParams();
			p.width = (int)(AppSettings.density * 49);
			p.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(p);

			img = (ImageView)v.findViewById(R.id.createday);
			p = img.getLayoutParams();
			p.width = (int)(AppSettings.density * 49);
			p.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(p);

			img = (ImageView)v.findViewById(R.id.menuOther);
			p = img.getLayoutParams();
			p.width = (int)(AppSettings.density * 49);
			p.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(p);

			LinearLayout tbl3 = (LinearLayout)v.findViewById(R.id.browser_second_line_3_root);
			rp = (RelativeLayout.LayoutParams)tbl3.getLayoutParams();
			rp.width = LayoutParams.MATCH_PARENT;
			rp.height = LayoutParams.MATCH_PARENT;
			rp.bottomMargin = (int)(AppSettings.density * 15);
			tbl3.setLayoutParams(rp);

			img = (ImageView)v.findViewById(R.id.menu22);
			ViewUtils.prepare(img);
			img.setPadding(0, 0, (int) (AppSettings.density * 13), 0);
			
			textview = (TextView)v.findViewById(R.id.info3);
			textview.setTextSize(AppSettings.density * 16 / AppSettings.spScale);

			// The add image goes through ViewUtils.prepare before its LinearLayout params are set
			// to a 49 dp width and full height.
			img = (ImageView)v.findViewById(R.id.browser_add3);
			ViewUtils.prepare(img);

			lp = (LinearLayout.LayoutParams)img.getLayoutParams();
			lp.width = (int)(AppSettings.density * 49);
			lp.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(lp);

			tbl = (TopBarLayout)v.findViewById(R.id.brs_toolbar2);
			rp = (RelativeLayout.LayoutParams)tbl.getLayoutParams();
			rp.width = LayoutParams.MATCH_PARENT;
			rp.height = LayoutParams.MATCH_PARENT;
			rp.bottomMargin = (int)(AppSettings.density * 15);
			tbl.setLayoutParams(rp);

			img = (ImageView)v.findViewById(R.id.brs_menu2);
			img.setPadding((int)(AppSettings.density * 5), 0, (int) (AppSettings.density * 13), 0);
			
			textview = (TextView)v.findViewById(R.id.menuCalcTitle);
			textview.setTextSize(AppSettings.density * 14 / AppSettings.spScale);

			BackEditText edit = (BackEditText)v.findViewById(R.id.brs_search);
			// The 36 dp right padding is wider than the 32 dp clear-search image sized below, and
			// the field itself is 36 dp tall.
			edit.setPadding((int) (AppSettings.density * 8), 0, (int) (AppSettings.density * 36), 0);
			fp = (FrameLayout.LayoutParams)edit.getLayoutParams();
			fp.width = LayoutParams.MATCH_PARENT;
			fp.height = (int) (AppSettings.density * 36);
			edit.setLayoutParams(fp);

			edit.setTextSize(AppSettings.density * 15 / AppSettings.spScale);
			img = (ImageView) v.findViewById(R.id.brs_clear_search);
			img.setPadding(0, 0, (int)(AppSettings.density * 8), 0);
			fp = (FrameLayout.LayoutParams) img.getLayoutParams();
			fp.width = (int)(AppSettings.density * 32);
			fp.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(fp);

			img = (ImageView) v.findViewById(R.id.menuOther2);
			p = img.getLayoutParams();
			p.width = (int)(AppSettings.density * 49);
			p.height = LayoutParams.MATCH_PARENT;
			img.setLayoutParams(p);

			LinearLayout ll2 = (LinearLayout) v.findViewById(R.id.listCalcDateBar);
			// The date bar wraps its content and keeps a 25 dp right margin inside its FrameLayout
			// parent.
			fp = (FrameLayout.LayoutParams)ll2.getLayoutParams();
			fp.width = LayoutParams.WRAP_CONTENT;
			fp.height = LayoutParams.WRAP_CONTENT;
			fp.rightMargin = (int) (AppSettings.density * 25);
			ll2.setLayoutParams(fp);

			// Both calculated-date views get 10 dp padding on every side, a 42 dp height and a 14
			// dp text size, and the block is repeated unchanged for listCalcDate2.
			CalcDateTextView listCalcDate = (CalcDateTextView)v.findViewById(R.id.listCalcDate1);
			listCalcDate.setPadding((int) (AppSettings.density * 10), (int) (AppSettings.density * 10), (int) (AppSettings.density * 10), (int) (AppSettings.density * 10));
			lp = (LinearLayout.LayoutParams)listCalcDate.getLayoutParams();
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = (int)(AppSettings.density * 42);
			listCalcDate.setLayoutParams(lp);
			listCalcDate.setTextSize(14 * AppSettings.density / AppSettings.spScale);

			listCalcDate = (CalcDateTextView)v.findViewById(R.id.listCalcDate2);
			listCalcDate.setPadding((int) (AppSettings.density * 10), (int) (AppSettings.density * 10), (int) (AppSettings.density * 10), (int) (AppSettings.density * 10));
			lp = (LinearLayout.LayoutParams)listCalcDate.getLayoutParams();
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = (int)(AppSettings.density * 42);
			listCalcDate.setLayoutParams(lp);
			listCalcDate.setTextSize(14 * AppSettings.density / AppSettings.spScale);
		}
	}
}
