/*
 * When the layout width is a negative special value, it is replaced with an exact width chosen
 * from the activity's top-menu state. The choices are a collapsed 45dp, a wide 294dp, 108dp for
 * other modes, or nearly the full screen while the scroll view is shown. A fixed layout width
 * passes through unmeasured by these rules.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

public class MenuLinearLayout extends LinearLayout {
    private final FiiNote activity;

    public MenuLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FiiNote) context;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Negative widths are LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2); only these
        // trigger the computed width.
        if (params.width < 0) {
            int eWidth;
            // Before topMenuController or its scroll view exists, the collapsed 45dp width is used.
            if (activity.topMenuController == null || activity.topMenuController.menuGroup == null) {
                eWidth = (int) (45 * AppSettings.density);
            } else if (activity.topMenuController.menuGroup.getVisibility() == View.VISIBLE) {
                // While the scroll view is visible, the width follows AppSettings.screenWidth minus
                // 42dp.
                eWidth = (int) (AppSettings.screenWidth - 42 * AppSettings.density);
            } else if (activity.isTablet) {
                // This check comes before currentMode, so a tablet keeps 294dp in every mode
                // whenever the scroll view is hidden.
                eWidth = (int) (294F * AppSettings.density);
            } else if (activity.currentMode == 0 || activity.currentMode == -1) {
                if (activity.topMenuController.wideLayout) {
                    eWidth = (int) (294F * AppSettings.density);
                } else {
                    eWidth = (int) (45 * AppSettings.density);
                }
            } else {

                // Any other currentMode gets a fixed 108dp.
                eWidth = (int) (108 * AppSettings.density);
            }
            // EXACTLY overrides whatever the parent offered; for example, at density 3 in mode 2
            // the view measures exactly 324px.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(eWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override
    public android.view.PointerIcon onResolvePointerIcon(android.view.MotionEvent event, int pointerIndex) {
        return PointerIcon.getSystemIcon(getContext(),PointerIcon.TYPE_ARROW);
    }
}
