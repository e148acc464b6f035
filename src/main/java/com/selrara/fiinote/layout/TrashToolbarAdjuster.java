/*
 * Sizes the trash screen's toolbar and its four controls in density-scaled pixels when layoutId
 * matches, and leaves other layouts untouched. The toolbar fills its RelativeLayout parent apart
 * from a 15dp bottom margin. All four controls take the parent's full height, three of them get
 * fixed widths, and the title gets width 0.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.AddBtn;
import com.selrara.fiinote.editor.topmenu.TitleTextView;
import com.selrara.fiinote.storage.AppSettings;

public final class TrashToolbarAdjuster implements LayoutApplier {
    @Override
    public final void apply(View view, int layoutId) {
        if (layoutId == R.layout.trash_toolbar) {
            LinearLayout toolbar = view.findViewById(R.id.toolbar2);
            // Unlike the other casts here, this one expects a RelativeLayout parent; any other
            // parent type throws ClassCastException.
            RelativeLayout.LayoutParams toolbarParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            toolbarParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            toolbarParams.bottomMargin = (int) (AppSettings.density * 15f);
            toolbar.setLayoutParams(toolbarParams);

            AddBtn menuBack = view.findViewById(R.id.menuBack);
            LinearLayout.LayoutParams menuBackParams = (LinearLayout.LayoutParams) menuBack.getLayoutParams();
            // The fixed widths are 42dp here, 63dp for menuRestore and 45dp for menuOther, 150dp
            // together, which is 300 px at density 2.
            menuBackParams.width = (int) (AppSettings.density * 42f);
            menuBackParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            menuBack.setLayoutParams(menuBackParams);

            TitleTextView pageTitle = view.findViewById(R.id.pagetitle2);
            LinearLayout.LayoutParams pageTitleParams = (LinearLayout.LayoutParams) pageTitle.getLayoutParams();
            // With width 0, LinearLayout gives the title only its weighted share of space, and its
            // 15dp right margin keeps that much clear on its right.
            pageTitleParams.width = 0;
            pageTitleParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            pageTitleParams.rightMargin = (int) (AppSettings.density * 15f);
            pageTitle.setLayoutParams(pageTitleParams);

            TextView menuRestore = view.findViewById(R.id.menuRestore);
            LinearLayout.LayoutParams menuRestoreParams = (LinearLayout.LayoutParams) menuRestore.getLayoutParams();
            menuRestoreParams.width = (int) (AppSettings.density * 63f);
            menuRestoreParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            menuRestore.setLayoutParams(menuRestoreParams);

            ImageView menuOther = view.findViewById(R.id.menuOther2);
            LinearLayout.LayoutParams menuOtherParams = (LinearLayout.LayoutParams) menuOther.getLayoutParams();
            menuOtherParams.width = (int) (AppSettings.density * 45f);
            menuOtherParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            menuOther.setLayoutParams(menuOtherParams);
        }
    }
}
