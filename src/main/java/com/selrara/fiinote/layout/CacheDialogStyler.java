/*
 * Adjusts one inflated layout in place and leaves any other layout id untouched. The parent gets a
 * uniform pixel padding from density, and the checked row gets a text size from density and
 * spScale.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

// Scales the padding and text size of dlg_cache by the display density.
public final class CacheDialogStyler implements LayoutApplier {

    @Override
    public void apply(View root, int layoutId) {
        if (layoutId != R.layout.dlg_cache) return;

        LinearLayout llParent = root.findViewById(R.id.id8101);
        llParent.setPadding((int) (10 * AppSettings.density), (int) (10 * AppSettings.density),
                (int) (10 * AppSettings.density), (int) (10 * AppSettings.density));

        CheckedTextView ct = root.findViewById(R.id.auto_del_offline);
        // setTextSize(float) takes scaled-pixel units, so the value is divided by spScale first;
        // with density 2 and spScale 2 this gives 13.
        ct.setTextSize(13 * AppSettings.density / AppSettings.spScale);
    }
}
