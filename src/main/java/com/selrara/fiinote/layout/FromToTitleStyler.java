/*
 * Sizes the two title labels of dlg_from_to_title when that layout is inflated and ignores any
 * other id. Both labels get the same padding, a 50-unit height, 16-unit text and a 70-unit minimum
 * width. They therefore come out the same size unless one label's text is wider, and only totitle
 * adds a left margin.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

// Scales paddings, sizes, margins and text sizes of dlg_from_to_title by the display density.
public final class FromToTitleStyler implements LayoutApplier {

    @Override
    public void apply(View root, int layoutId) {
        if (layoutId != R.layout.dlg_from_to_title) return;

        TextView tv1 = root.findViewById(R.id.fromtitle);
        tv1.setPadding((int) (5 * AppSettings.density), (int) (5 * AppSettings.density),
                (int) (5 * AppSettings.density), (int) (5 * AppSettings.density));
        LinearLayout.LayoutParams llptv1 = (LinearLayout.LayoutParams) tv1.getLayoutParams();
        // The height is fixed and the width follows the content: at density 2 the label is 100 px
        // tall and, through setMinWidth below, at least 140 px wide.
        llptv1.width = LinearLayout.LayoutParams.WRAP_CONTENT; llptv1.height = (int) (50 * AppSettings.density);
        tv1.setLayoutParams(llptv1);
        tv1.setTextSize(16 * AppSettings.density / AppSettings.spScale);
        tv1.setMinWidth((int) (70 * AppSettings.density));

        TextView tv2 = root.findViewById(R.id.totitle);
        tv2.setPadding((int) (5 * AppSettings.density), (int) (5 * AppSettings.density),
                (int) (5 * AppSettings.density), (int) (5 * AppSettings.density));
        LinearLayout.LayoutParams llptv2 = (LinearLayout.LayoutParams) tv2.getLayoutParams();
        llptv2.width = LinearLayout.LayoutParams.WRAP_CONTENT; llptv2.height = (int) (50 * AppSettings.density);
        // This 5-unit left margin is the only gap set between the two labels, since fromtitle gets
        // no margin.
        llptv2.leftMargin = (int) (5 * AppSettings.density);
        tv2.setLayoutParams(llptv2);
        tv2.setTextSize(16 * AppSettings.density / AppSettings.spScale);
        tv2.setMinWidth((int) (70 * AppSettings.density));
    }
}
