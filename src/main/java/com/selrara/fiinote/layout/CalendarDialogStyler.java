/*
 * Resizes the calendar dialog after it is inflated and returns early for any other layout id.
 * Every label, edit field and the checked row get the same 13-unit text size, and only the labels
 * id8075 and id8076 also get a 5-unit top margin. Each lookup assumes the view exists in this
 * layout; a missing id makes findViewById return null, and the next call throws.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

// Scales paddings, margins and text sizes of dlg_calendar by the display density.
public final class CalendarDialogStyler implements LayoutApplier {

    @Override
    public void apply(View root, int layoutId) {
        if (layoutId != R.layout.dlg_calendar) return;

        LinearLayout llParent = root.findViewById(R.id.id8101);
        // The cast to int truncates, so density 1.5 gives 15 px and density 1.33 gives 13 px.
        llParent.setPadding((int) (10 * AppSettings.density), (int) (10 * AppSettings.density),
                (int) (10 * AppSettings.density), (int) (10 * AppSettings.density));

        TextView td0 = root.findViewById(R.id.id8074);
        td0.setTextSize(13 * AppSettings.density / AppSettings.spScale);

        EditText et0 = root.findViewById(R.id.first_day);
        et0.setTextSize(13 * AppSettings.density / AppSettings.spScale);

        TextView td1 = root.findViewById(R.id.id8075);
        // The cast requires td1's parent to be a LinearLayout, and any other parent type throws
        // ClassCastException. Width and height are reset to wrap content along with the margin.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) td1.getLayoutParams();
        llp.width = LinearLayout.LayoutParams.WRAP_CONTENT; llp.height = LinearLayout.LayoutParams.WRAP_CONTENT; llp.topMargin = (int) (5 * AppSettings.density);
        // Writing the params back through setLayoutParams is what requests a new layout pass;
        // editing the object alone would not.
        td1.setLayoutParams(llp);
        td1.setTextSize(13 * AppSettings.density / AppSettings.spScale);

        EditText et1 = root.findViewById(R.id.holidays_);
        et1.setTextSize(13 * AppSettings.density / AppSettings.spScale);

        TextView td2 = root.findViewById(R.id.id8076);
        LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams) td2.getLayoutParams();
        llp2.width = LinearLayout.LayoutParams.WRAP_CONTENT; llp2.height = LinearLayout.LayoutParams.WRAP_CONTENT; llp2.topMargin = (int) (5 * AppSettings.density);
        td2.setLayoutParams(llp2);
        td2.setTextSize(13 * AppSettings.density / AppSettings.spScale);

        CheckedTextView ct = root.findViewById(R.id._24hour);
        ct.setTextSize(13 * AppSettings.density / AppSettings.spScale);
    }
}
