/*
 * Sizes the compact note screen's views in pixels once compact_note_layout is inflated and ignores
 * any other layout id. It works through the editor and its selection hint, the close icon, the
 * overlay panel with its shadow strip and toolbar, the write area, the three handwriting buttons
 * and the command bar. For each view it reads the existing layout params, overwrites some fields
 * and writes them back. The casts fix each view's parent type: FrameLayout for most, LinearLayout
 * for the shadow and the toolbar. Every id must exist in the layout; otherwise findViewById yields
 * null and the next call throws.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.BorderTextView;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.HwToolbar;
import com.selrara.fiinote.wxapi.WriteArea;

// Scales paddings, sizes, margins and text sizes of compact_note_layout by the display density.
public final class CompactNoteStyler implements LayoutApplier {

    @Override
    public void apply(View root, int layoutId) {
        if (layoutId != R.layout.compact_note_layout) return;

        Editor editor = root.findViewById(R.id.editor);
        // Only the horizontal padding is scaled and the vertical padding is forced to 0. The
        // vertical gap comes from the 10-unit top margin set next.
        editor.setPadding((int) (14 * AppSettings.density), 0, (int) (14 * AppSettings.density), 0);
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) editor.getLayoutParams();
        flp.width = FrameLayout.LayoutParams.MATCH_PARENT; flp.height = FrameLayout.LayoutParams.MATCH_PARENT; flp.topMargin = (int) (10 * AppSettings.density);
        editor.setLayoutParams(flp);
        // At 25 units this is the largest text size in these stylers; with density 2 and spScale 2
        // it stays 25.
        editor.setTextSize((25 * AppSettings.density) / AppSettings.spScale);

        TextView tvHint = root.findViewById(R.id.text_select_hint);
        FrameLayout.LayoutParams flp_h = (FrameLayout.LayoutParams) tvHint.getLayoutParams();
        flp_h.width = FrameLayout.LayoutParams.WRAP_CONTENT; flp_h.height = FrameLayout.LayoutParams.WRAP_CONTENT; flp_h.leftMargin = (int) (10 * AppSettings.density);
        flp_h.topMargin = (int) (2 * AppSettings.density); flp_h.rightMargin = (int) (10 * AppSettings.density);
        tvHint.setLayoutParams(flp_h);
        tvHint.setTextSize(16 * AppSettings.density / AppSettings.spScale);

        ImageView v = root.findViewById(R.id.closeime);
        ViewUtils.styleIcon(v);
        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Width and height take one value, so the icon is square: 55 units is 110 px at density 2.
        lp2.width = lp2.height = (int) (55 * AppSettings.density);
        v.setLayoutParams(lp2);

        LinearLayout ll = root.findViewById(R.id.overlay);
        FrameLayout.LayoutParams flp1 = (FrameLayout.LayoutParams) ll.getLayoutParams();
        // The overlay has a fixed height of 351 units while its width follows the parent; at
        // density 1.5 that is 526.5, truncated to 526 px.
        flp1.width = FrameLayout.LayoutParams.MATCH_PARENT; flp1.height = (int) (351 * AppSettings.density);
        ll.setLayoutParams(flp1);

        View shadow = root.findViewById(R.id.shadow);
        // The shadow and the toolbar are cast to LinearLayout params, so each must sit inside a
        // LinearLayout, unlike the FrameLayout children around them.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) shadow.getLayoutParams();
        llp.width = LinearLayout.LayoutParams.MATCH_PARENT; llp.height = (int) (20 * AppSettings.density);
        shadow.setLayoutParams(llp);

        HwToolbar hw = root.findViewById(R.id.hwtoolbar);
        LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams) hw.getLayoutParams();
        llp2.width = LinearLayout.LayoutParams.MATCH_PARENT; llp2.height = (int) (40 * AppSettings.density);
        hw.setLayoutParams(llp2);

        WriteArea area = root.findViewById(R.id.inner_rect);
        FrameLayout.LayoutParams fllp3 = (FrameLayout.LayoutParams) area.getLayoutParams();
        // The write area fills its parent except for an 18-unit strip left at the bottom by the
        // margin.
        fllp3.width = FrameLayout.LayoutParams.MATCH_PARENT; fllp3.height = FrameLayout.LayoutParams.MATCH_PARENT; fllp3.bottomMargin = (int) (18 * AppSettings.density);
        area.setLayoutParams(fllp3);

        TextView tvPaint = root.findViewById(R.id.hwpaint);
        FrameLayout.LayoutParams flp3 = (FrameLayout.LayoutParams) tvPaint.getLayoutParams();
        flp3.width = FrameLayout.LayoutParams.WRAP_CONTENT; flp3.height = (int) (36 * AppSettings.density);
        tvPaint.setLayoutParams(flp3);
        tvPaint.setTextSize(13 * AppSettings.density / AppSettings.spScale);
        // hwpaint and hwkeyboard share a 36-unit height and a 60-unit minimum width, which matches
        // the fixed 60 by 36 size of hwadd below, so the three come out equally tall.
        tvPaint.setMinWidth((int) (60 * AppSettings.density));

        TextView tvKey = root.findViewById(R.id.hwkeyboard);
        FrameLayout.LayoutParams flp4 = (FrameLayout.LayoutParams) tvKey.getLayoutParams();
        flp4.width = FrameLayout.LayoutParams.WRAP_CONTENT; flp4.height = (int) (36 * AppSettings.density);
        tvKey.setLayoutParams(flp4);
        tvKey.setTextSize(13 * AppSettings.density / AppSettings.spScale);
        tvKey.setMinWidth((int) (60 * AppSettings.density));

        ImageButton ib = root.findViewById(R.id.hwadd);
        FrameLayout.LayoutParams flp5 = (FrameLayout.LayoutParams) ib.getLayoutParams();
        flp5.width = (int) (60 * AppSettings.density); flp5.height = (int) (36 * AppSettings.density);
        ib.setLayoutParams(flp5);

        BorderTextView tvBar = root.findViewById(R.id.cmd2_bar);
        // The vertical padding of 15 units works with the 32-unit minimum height; at density 2
        // that is 30 px above and below and at least 64 px in total.
        tvBar.setPadding((int) (5 * AppSettings.density), (int) (15 * AppSettings.density),
                (int) (5 * AppSettings.density), (int) (15 * AppSettings.density));
        FrameLayout.LayoutParams flp6 = (FrameLayout.LayoutParams) tvBar.getLayoutParams();
        // The 70-unit bottom margin keeps the command bar up from the bottom edge of its
        // FrameLayout parent.
        flp6.width = FrameLayout.LayoutParams.WRAP_CONTENT; flp6.height = FrameLayout.LayoutParams.WRAP_CONTENT; flp6.bottomMargin = (int) (70 * AppSettings.density);
        tvBar.setLayoutParams(flp6);
        tvBar.setTextSize(14 * AppSettings.density / AppSettings.spScale);
        tvBar.setMinHeight((int) (32 * AppSettings.density));
        tvBar.setMinWidth((int) (45 * AppSettings.density));
    }
}
