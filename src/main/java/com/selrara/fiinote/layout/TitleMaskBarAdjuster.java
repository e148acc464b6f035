/*
 * Sets the sizes in a title bar layout when layoutId matches: a 47dp bar, a title edit field inset
 * by margins and padding, and an image 45dp wide.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.topmenu.BackEditText;
import com.selrara.fiinote.storage.AppSettings;

public final class TitleMaskBarAdjuster implements LayoutApplier {
    @Override
    public final void apply(View view, int layoutId) {
        // All three ids must exist in the inflated view and each parent must be a LinearLayout, or
        // the null lookup or the params cast throws.
        if (layoutId == R.layout.titlemask_bar) {
            LinearLayout titleMask = view.findViewById(R.id.id8194);
            LinearLayout.LayoutParams titleMaskParams = (LinearLayout.LayoutParams) titleMask.getLayoutParams();
            titleMaskParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            // The int cast truncates: at density 2.625 the height is 123 px, from 123.375.
            titleMaskParams.height = (int) (47f * AppSettings.density);
            titleMask.setLayoutParams(titleMaskParams);

            BackEditText titleText = view.findViewById(R.id.titleText);
            titleText.setPadding((int) (AppSettings.density * 6f), 0, (int) (AppSettings.density * 5f), 0);
            LinearLayout.LayoutParams titleTextParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
            // Width 0 leaves the field's width to LinearLayout weight. Its height matches the
            // parent, less the 12dp top and 12dp bottom margins, 24dp in total.
            titleTextParams.width = 0;
            titleTextParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            titleTextParams.leftMargin = (int) (AppSettings.density * 6f);
            titleTextParams.topMargin = (int) (AppSettings.density * 12f);
            titleTextParams.bottomMargin = (int) (AppSettings.density * 12f);
            titleText.setLayoutParams(titleTextParams);
            titleText.setTextSize(13f * AppSettings.density / AppSettings.spScale);

            ImageView titleGou = view.findViewById(R.id.titleGou);
            LinearLayout.LayoutParams titleGouParams = (LinearLayout.LayoutParams) titleGou.getLayoutParams();
            titleGouParams.width = (int) (AppSettings.density * 45f);
            titleGouParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            titleGou.setLayoutParams(titleGouParams);
        }
    }
}
