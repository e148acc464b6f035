/*
 * Applies density-scaled spacing to dlg_fptbar and returns at once for other layout ids. The
 * dialog has two icon-plus-text option rows, fpt_next and fpt_zoom, which are styled the same way.
 * Between them sits the fpt_next_sub block, indented 25 units and holding a speed label and a seek
 * bar. Every lookup and cast assumes the view exists and has a LinearLayout parent; if either
 * fails, the first use throws.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

// Scales paddings, sizes, margins and text sizes of dlg_fptbar by the display density.
public final class FptBarDialogStyler implements LayoutApplier {

    @Override
    public void apply(View root, int layoutId) {
        if (layoutId != R.layout.dlg_fptbar) return;

        LinearLayout llParent = root.findViewById(R.id.id8101);
        // This is the same 10-unit uniform padding that dlg_cache and dlg_calendar give their
        // id8101 parent.
        llParent.setPadding((int) (10 * AppSettings.density), (int) (10 * AppSettings.density),
                (int) (10 * AppSettings.density), (int) (10 * AppSettings.density));

        ImageView b0 = root.findViewById(R.id.fpt_next);
        ViewUtils.styleIcon(b0);
        // Only right padding is set, after styleIcon; the same pattern repeats for fpt_zoom
        // below.
        b0.setPadding(0, 0, (int) (5 * AppSettings.density), 0);
        LinearLayout.LayoutParams llpb = (LinearLayout.LayoutParams) b0.getLayoutParams();
        // The icon's height is fixed at 38 units, while its width follows its content and padding.
        llpb.width = LinearLayout.LayoutParams.WRAP_CONTENT; llpb.height = (int) (38 * AppSettings.density);
        b0.setLayoutParams(llpb);

        TextView tv0 = root.findViewById(R.id.fpt_next_txt);
        LinearLayout.LayoutParams llptv0 = (LinearLayout.LayoutParams) tv0.getLayoutParams();
        // Width 0 with the icon's 38-unit height means that, in a LinearLayout, this text gets
        // width only from a layout weight, which is not set here.
        llptv0.width = 0; llptv0.height = (int) (38 * AppSettings.density);
        tv0.setLayoutParams(llptv0);
        tv0.setTextSize(13 * AppSettings.density / AppSettings.spScale);

        LinearLayout ll1 = root.findViewById(R.id.fpt_next_sub);
        LinearLayout.LayoutParams llp1 = (LinearLayout.LayoutParams) ll1.getLayoutParams();
        // The 25-unit left margin indents the whole sub-block; at density 2 that is 50 px.
        llp1.width = LinearLayout.LayoutParams.MATCH_PARENT; llp1.height = LinearLayout.LayoutParams.WRAP_CONTENT; llp1.leftMargin = (int) (25 * AppSettings.density);
        ll1.setLayoutParams(llp1);

        TextView tv1 = root.findViewById(R.id.hw_write_speed_txt);
        LinearLayout.LayoutParams llptv1 = (LinearLayout.LayoutParams) tv1.getLayoutParams();
        // The speed label gets a fixed 30-unit height but no text size here, so it keeps the size
        // from its layout.
        llptv1.width = LinearLayout.LayoutParams.MATCH_PARENT; llptv1.height = (int) (30 * AppSettings.density);
        tv1.setLayoutParams(llptv1);

        SeekBar sb = root.findViewById(R.id.hw_write_speed);
        LinearLayout.LayoutParams llpsb = (LinearLayout.LayoutParams) sb.getLayoutParams();
        llpsb.width = LinearLayout.LayoutParams.MATCH_PARENT; llpsb.height = LinearLayout.LayoutParams.WRAP_CONTENT; llpsb.leftMargin = (int) (10 * AppSettings.density);
        // The seek bar gets 10 units of margin on each side and 15 below it; at density 2 that is
        // 20 px and 30 px.
        llpsb.rightMargin = (int) (10 * AppSettings.density); llpsb.bottomMargin = (int) (15 * AppSettings.density);
        sb.setLayoutParams(llpsb);

        ImageView b1 = root.findViewById(R.id.fpt_zoom);
        ViewUtils.styleIcon(b1);
        b1.setPadding(0, 0, (int) (5 * AppSettings.density), 0);
        LinearLayout.LayoutParams llpb1 = (LinearLayout.LayoutParams) b1.getLayoutParams();
        llpb1.width = LinearLayout.LayoutParams.WRAP_CONTENT; llpb1.height = (int) (38 * AppSettings.density);
        b1.setLayoutParams(llpb1);

        TextView tv2 = root.findViewById(R.id.fpt_zoom_txt);
        LinearLayout.LayoutParams llptv2 = (LinearLayout.LayoutParams) tv2.getLayoutParams();
        llptv2.width = 0; llptv2.height = (int) (38 * AppSettings.density);
        tv2.setLayoutParams(llptv2);
        tv2.setTextSize(13 * AppSettings.density / AppSettings.spScale);
    }
}
