/*
 * Sets pixel paddings, sizes and text sizes on the custom zoom dialog when that layout is inflated
 * and ignores any other id. The zoom edit field gets a fixed width, and the row below it gets a
 * top margin. The icon and its text share one 38-unit height, so they line up. Each view is
 * assumed to be present and to sit in a LinearLayout, as the casts require.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

// Scales paddings, sizes, margins and text sizes of dlg_custom_zoom by the display density.
public final class CustomZoomDialogStyler implements LayoutApplier {

    @Override
    public void apply(View root, int layoutId) {
        if (layoutId != R.layout.dlg_custom_zoom) return;

        LinearLayout llParent = root.findViewById(R.id.id8226);
        // The bottom padding stays 0, unlike the other three sides, which become 15 px at density
        // 1.5.
        llParent.setPadding((int) (10 * AppSettings.density), (int) (10 * AppSettings.density),
                (int) (10 * AppSettings.density), 0);

        EditText zed = root.findViewById(R.id.zoom);
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) zed.getLayoutParams();
        // A fixed 100-unit width (200 px at density 2) keeps the field from resizing with its
        // content.
        llp.width = (int) (100 * AppSettings.density); llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        zed.setLayoutParams(llp);
        // The field and the label next to it both use 16 units, larger than the 13 used for the
        // option text below.
        zed.setTextSize(16 * AppSettings.density / AppSettings.spScale);

        TextView zedt = root.findViewById(R.id.id8227);
        zedt.setTextSize(16 * AppSettings.density / AppSettings.spScale);

        LinearLayout ll0 = root.findViewById(R.id.id8228);
        LinearLayout.LayoutParams llp0 = (LinearLayout.LayoutParams) ll0.getLayoutParams();
        llp0.width = LinearLayout.LayoutParams.MATCH_PARENT; llp0.height = LinearLayout.LayoutParams.WRAP_CONTENT; llp0.topMargin = (int) (10 * AppSettings.density);
        ll0.setLayoutParams(llp0);

        ImageView b0 = root.findViewById(R.id.set_add_to_list);
        ViewUtils.styleIcon(b0);
        // Only the right side gets padding. It is set after styleIcon, so this is the padding
        // the method leaves on the view.
        b0.setPadding(0, 0, (int) (5 * AppSettings.density), 0);
        LinearLayout.LayoutParams llpb = (LinearLayout.LayoutParams) b0.getLayoutParams();
        llpb.width = LinearLayout.LayoutParams.WRAP_CONTENT; llpb.height = (int) (38 * AppSettings.density);
        b0.setLayoutParams(llpb);

        TextView tv0 = root.findViewById(R.id.set_add_to_list_txt);
        LinearLayout.LayoutParams llptv0 = (LinearLayout.LayoutParams) tv0.getLayoutParams();
        // A width of 0 gives the text no width of its own in a LinearLayout, so it gets space only
        // through a layout weight, which this code does not set. The height matches the icon's 38
        // units.
        llptv0.width = 0; llptv0.height = (int) (38 * AppSettings.density);
        tv0.setLayoutParams(llptv0);
        tv0.setTextSize(13 * AppSettings.density / AppSettings.spScale);
    }
}
