/*
 * Sizes the views of the note_layout screen for the current screen density, and does nothing for
 * any other layout id. It first runs LayoutScaler.scaleLayout on the whole tree, then sets fixed
 * sizes on named child views. Each size is a dp value multiplied by AppSettings.density and
 * truncated by the int cast. For most views it reads the existing layout params, casts them to the
 * parent's params type, changes width, height and margins, and sets them back. A cast throws
 * ClassCastException if a view's parent uses a different params type.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.AddBtn;
import com.selrara.fiinote.commonviews.BorderTextView;
import com.selrara.fiinote.editor.ScrollFrameLayout;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.core.TextBox;
import com.selrara.fiinote.wxapi.HwToolbar;
import com.selrara.fiinote.wxapi.WriteArea;
import com.selrara.fiinote.editor.topmenu.Menu2;
import com.selrara.fiinote.editor.topmenu.MenuScrollView;
import com.selrara.fiinote.editor.topmenu.TitleTextView;
import com.selrara.fiinote.editor.topmenu.ZoomInfoView;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

public final class NoteLayoutSizer implements LayoutApplier {
	@Override
	public final void apply(View v, int layout) {
		if (layout != R.layout.note_layout)
			return;
		// Runs before the per-view settings below, so for any field both touch, the explicit value
		// set here is the one that remains.
		LayoutScaler.scaleLayout(v);
		ViewGroup.LayoutParams lp0 = ((LinearLayout) v.findViewById(R.id.overlay)).getLayoutParams();
		lp0.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The overlay is 351dp tall; at density 1.5 that is 526.5, truncated to 526 px.
		lp0.height = (int) (351 * AppSettings.density);
		v.findViewById(R.id.overlay).setLayoutParams(lp0);
		LinearLayout.LayoutParams lp20 = (LinearLayout.LayoutParams) (v.findViewById(R.id.shadow).getLayoutParams());
		lp20.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp20.height = (int) (20 * AppSettings.density);
		v.findViewById(R.id.shadow).setLayoutParams(lp20);

		// Both handwriting toolbar rows get the full width and a 40dp height.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) (v.findViewById(R.id.hwtoolbar2).getLayoutParams());
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = (int) (40 * AppSettings.density);
		v.findViewById(R.id.hwtoolbar2).setLayoutParams(lp);

		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) (((LinearLayout) v.findViewById(R.id.hwtoolbar1)).getLayoutParams());
		lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp2.height = (int) (40 * AppSettings.density);
		v.findViewById(R.id.hwtoolbar1).setLayoutParams(lp2);

		ViewUtils.styleIcon((ImageView) v.findViewById(R.id.hwf));
		ViewUtils.styleIcon((ImageView) v.findViewById(R.id.hwkeyboard));
		ViewUtils.styleIcon((ImageView) v.findViewById(R.id.hwvoice));
		ViewUtils.styleIcon((ImageView) v.findViewById(R.id.hwtodo));
		ViewUtils.styleIcon((ImageView) v.findViewById(R.id.hwsmile));

		((TextView) v.findViewById(R.id.hwtab)).setTextSize(11 * AppSettings.density / AppSettings.spScale);
		// Icons here are styled one by one, so each id must resolve to an ImageView in this layout
		// or the cast throws.
		ViewUtils.styleIcon((ImageView) v.findViewById(R.id.spaceKey));
		ViewUtils.styleIcon((ImageView) v.findViewById(R.id.deleteKey));
		ViewUtils.styleIcon((ImageView) v.findViewById(R.id.enterKey));

		// The writing area is 222dp tall, 444 px at density 2.
		WriteArea writeRect = (WriteArea) (v.findViewById(R.id.inner_rect));
		LinearLayout.LayoutParams areaLp = (LinearLayout.LayoutParams) (writeRect.getLayoutParams());
		areaLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		areaLp.height = (int) (222 * AppSettings.density);
		writeRect.setLayoutParams(areaLp);

		FrameLayout.LayoutParams lpp = (FrameLayout.LayoutParams) ((ImageButton) v.findViewById(R.id.hwsetting)).getLayoutParams();
		lpp.width = (int) (40 * AppSettings.density);
		lpp.height = (int) (36 * AppSettings.density);
		// A negative top margin in a FrameLayout moves the button up past its parent's top edge by
		// 18dp; at density 1.5 that is -27 px.
		lpp.topMargin = (int) (-18 * AppSettings.density);
		((ImageButton) v.findViewById(R.id.hwsetting)).setLayoutParams(lpp);

		FrameLayout.LayoutParams lpp2 = (FrameLayout.LayoutParams) (((ImageButton) v.findViewById(R.id.drag2))
				.getLayoutParams());
		lpp2.width = (int) (40 * AppSettings.density);
		lpp2.height = (int) (36 * AppSettings.density);
		lpp2.topMargin = (int) (-18 * AppSettings.density);
		((ImageButton) v.findViewById(R.id.drag2)).setLayoutParams(lpp2);

		// The close button matches the settings and drag buttons in height and offset but is
		// wider, 52dp instead of 40dp.
		FrameLayout.LayoutParams lpp3 = (FrameLayout.LayoutParams) (((ImageButton) v.findViewById(R.id.hw_close))
				.getLayoutParams());
		lpp3.width = (int) (52 * AppSettings.density);
		lpp3.height = (int) (36 * AppSettings.density);
		lpp3.topMargin = (int) (-18 * AppSettings.density);
		((ImageButton) v.findViewById(R.id.hw_close)).setLayoutParams(lpp3);

		ScrollFrameLayout scroll = (ScrollFrameLayout) v.findViewById(R.id.scroll_page_view);
		// Sets a 5dp horizontal scroll offset on the page view while the tree is being sized.
		scroll.scrollTo((int) (5 * AppSettings.density), 0);

		ImageView navigationLeft = (ImageView) v.findViewById(R.id.id8201);

		ViewGroup.LayoutParams lp5 = navigationLeft.getLayoutParams();
		lp5.width = (int) (15 * AppSettings.density);
		lp5.height = (int) (10 * AppSettings.density);
		navigationLeft.setLayoutParams(lp5);

		// lp5 is reused here for the container's own params, since the navigationLeft params were
		// already applied above.
		RelativeLayout toolbar_container2 = (RelativeLayout) v.findViewById(R.id.toolbar_container);
		lp5 = toolbar_container2.getLayoutParams();
		lp5.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp5.height = (int) (62 * AppSettings.density);
		toolbar_container2.setLayoutParams(lp5);

		// The zoom info strip is 20dp tall and sits 3dp above its RelativeLayout parent's bottom.
		RelativeLayout.LayoutParams lpr = (RelativeLayout.LayoutParams) (((ZoomInfoView) v.findViewById(R.id.zoom_info)).getLayoutParams());
		lpr.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lpr.height = (int) (20 * AppSettings.density);
		lpr.bottomMargin = (int) (3 * AppSettings.density);
		v.findViewById(R.id.zoom_info).setLayoutParams(lpr);

		// A ViewStub hands its layout params to the view it inflates, so sizing the stubs now
		// sizes the list and trash toolbars when they are inflated later.
		ViewStub vv = (ViewStub) v.findViewById(R.id.list_toolbar_stub);
		lpr = (RelativeLayout.LayoutParams) (vv.getLayoutParams());
		lpr.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lpr.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lpr.bottomMargin = (int) (15 * AppSettings.density);
		vv.setLayoutParams(lpr);

		vv = (ViewStub) v.findViewById(R.id.trash_toolbar_stub);
		lpr = (RelativeLayout.LayoutParams) (vv.getLayoutParams());
		lpr.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lpr.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lpr.bottomMargin = (int) (15 * AppSettings.density);
		vv.setLayoutParams(lpr);

		// The inline toolbar gets the same full size and 15dp bottom margin as the two stubbed
		// toolbars, so whichever one shows fills the same space.
		LinearLayout l = (LinearLayout) v.findViewById(R.id.toolbar);
		lpr = (RelativeLayout.LayoutParams) (l.getLayoutParams());
		lpr.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lpr.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lpr.bottomMargin = (int) (15 * AppSettings.density);
		l.setLayoutParams(lpr);

		LinearLayout.LayoutParams lpi80 = (LinearLayout.LayoutParams) ((AddBtn) v.findViewById(R.id.menuAddText)).getLayoutParams();
		lpi80.width = (int) (42 * AppSettings.density);
		lpi80.height = ViewGroup.LayoutParams.MATCH_PARENT;
		((AddBtn) v.findViewById(R.id.menuAddText)).setLayoutParams(lpi80);

		LinearLayout.LayoutParams lpi81 = (LinearLayout.LayoutParams) ((TitleTextView) v.findViewById(R.id.pagetitle)).getLayoutParams();
		// With width 0, the title only gets space through a LinearLayout weight; with no weight it
		// would collapse to zero width.
		lpi81.width = 0;
		lpi81.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lpi81.rightMargin = (int) (15 * AppSettings.density);
		((TitleTextView) v.findViewById(R.id.pagetitle)).setLayoutParams(lpi81);

		LinearLayout.LayoutParams lpi82 = (LinearLayout.LayoutParams) ((MenuScrollView) v.findViewById(R.id.menu_group))
				.getLayoutParams();
		lpi82.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lpi82.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lpi82.rightMargin = (int) (3 * AppSettings.density);
		((MenuScrollView) v.findViewById(R.id.menu_group)).setLayoutParams(lpi82);

		LinearLayout.LayoutParams lpi83 = (LinearLayout.LayoutParams) (((ImageView) v.findViewById(R.id.menuOther)).getLayoutParams());
		lpi83.width = (int) (45 * AppSettings.density);
		lpi83.height = ViewGroup.LayoutParams.MATCH_PARENT;
		((ImageView) v.findViewById(R.id.menuOther)).setLayoutParams(lpi83);

		// Both hint labels get the same margins (10dp on the sides, 2dp on top) and a text size of
		// 16 * density / AppSettings.spScale. TextView.setTextSize(float) reads its argument in
		// sp.
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) ((TextView) v.findViewById(R.id.text_select_hint))
				.getLayoutParams();
		lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp1.leftMargin = (int) (10 * AppSettings.density);
		lp1.topMargin = (int) (2 * AppSettings.density);
		lp1.rightMargin = (int) (10 * AppSettings.density);
		((TextView) v.findViewById(R.id.text_select_hint)).setLayoutParams(lp1);
		((TextView) v.findViewById(R.id.text_select_hint)).setTextSize(16 * AppSettings.density / AppSettings.spScale);

		lp1 = (RelativeLayout.LayoutParams) ((TextView) v.findViewById(R.id.drag_remove_hint)).getLayoutParams();
		lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp1.leftMargin = (int) (10 * AppSettings.density);
		lp1.topMargin = (int) (2 * AppSettings.density);
		lp1.rightMargin = (int) (10 * AppSettings.density);
		((TextView) v.findViewById(R.id.drag_remove_hint)).setLayoutParams(lp1);
		((TextView) v.findViewById(R.id.drag_remove_hint)).setTextSize(16 * AppSettings.density / AppSettings.spScale);

		((TextBox) v.findViewById(R.id.textbox)).setTextSize(25 * AppSettings.density / AppSettings.spScale);

		// The editor gets 14dp of horizontal padding and no vertical padding.
		Editor editor = (Editor) v.findViewById(R.id.editor);
		editor.setPadding((int) (14 * AppSettings.density), 0, (int) (14 * AppSettings.density), 0);
		editor.setTextSize(22 * AppSettings.density / AppSettings.spScale);

		Menu2 menu_group2 = (Menu2) (v.findViewById(R.id.menu_group2));

		// The second menu group floats 42dp below the top of its FrameLayout, with a 39dp height.
		FrameLayout.LayoutParams lp33 = (FrameLayout.LayoutParams) (menu_group2.getLayoutParams());
		lp33.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp33.height = (int) (39 * AppSettings.density);
		lp33.topMargin = (int) (42 * AppSettings.density);
		lp33.rightMargin = (int) (3 * AppSettings.density);
		menu_group2.setLayoutParams(lp33);

		// The command bar stub is sized before inflation, 36dp from the top at full width.
		vv = (ViewStub) v.findViewById(R.id.cmd_bar_stub);

		lp33 = (FrameLayout.LayoutParams) (vv.getLayoutParams());
		lp33.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp33.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp33.topMargin = (int) (36 * AppSettings.density);
		vv.setLayoutParams(lp33);

		// The command bar has 5dp side padding, 15dp vertical padding and a 70dp bottom margin.
		// Its minimum size of 45dp by 32dp keeps short commands at a tappable size.
		BorderTextView cmd_bar = (BorderTextView) v.findViewById(R.id.cmd2_bar);
		cmd_bar.setPadding((int) (5 * AppSettings.density), (int) (15 * AppSettings.density), (int) (5 * AppSettings.density),
				(int) (15 * AppSettings.density));
		lp33 = (FrameLayout.LayoutParams) (cmd_bar.getLayoutParams());
		lp33.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp33.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp33.bottomMargin = (int) (70 * AppSettings.density);
		cmd_bar.setLayoutParams(lp33);
		cmd_bar.setTextSize(14 * AppSettings.density / AppSettings.spScale);

		cmd_bar.setMinHeight((int) (32 * AppSettings.density));
		cmd_bar.setMinWidth((int) (45 * AppSettings.density));

		ImageView navigationRight = (ImageView) v.findViewById(R.id.id8202);

		ViewGroup.LayoutParams lp6 = navigationRight.getLayoutParams();
		lp6.width = (int) (15 * AppSettings.density);
		lp6.height = 0;
		navigationRight.setLayoutParams(lp6);
	}
}
