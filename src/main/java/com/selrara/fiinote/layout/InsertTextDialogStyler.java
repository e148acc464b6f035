/*
 * Adjusts dlg_insert_txt after inflation and skips every other layout id. The parent id8056 gets
 * 10 units of padding on each side, and the demo text gets full width, a 10-unit top margin and a
 * 13-unit text size.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

// Scales the padding, margin and text size of dlg_insert_txt by the display density.
public final class InsertTextDialogStyler implements LayoutApplier {

    @Override
    public void apply(View root, int layoutId) {
        if (layoutId != R.layout.dlg_insert_txt) return;

        LinearLayout llParent = root.findViewById(R.id.id8056);
        llParent.setPadding((int) (10 * AppSettings.density), (int) (10 * AppSettings.density),
                (int) (10 * AppSettings.density), (int) (10 * AppSettings.density));

        TextView tvd = root.findViewById(R.id.demo);
        LinearLayout.LayoutParams pvllp = (LinearLayout.LayoutParams) tvd.getLayoutParams();
        // Width and height are reset along with the margin, and the cast needs demo to sit in a
        // LinearLayout.
        pvllp.width = LinearLayout.LayoutParams.MATCH_PARENT; pvllp.height = LinearLayout.LayoutParams.WRAP_CONTENT; pvllp.topMargin = (int) (10 * AppSettings.density);
        tvd.setLayoutParams(pvllp);
        tvd.setTextSize(13 * AppSettings.density / AppSettings.spScale);
    }
}
