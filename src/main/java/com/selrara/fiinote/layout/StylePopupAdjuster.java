/*
 * Sizes the style popup's icons and the thin views between them in density-scaled pixels, and does
 * nothing for any other layout id. apply handles seven icons, each passed through
 * ViewUtils.styleIcon and given full width and a 36dp height, alternating with six 8dp views that
 * get no styling call. Every view after the first gets a -4dp top margin, so neighbours overlap,
 * while the first icon keeps whatever top margin its layout declares. Each step reads the current
 * LinearLayout params, edits them and sets them back so the change is laid out.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

public final class StylePopupAdjuster implements LayoutApplier {
    @Override
    public final void apply(View view, int layoutId) {
        // The view must be inflated from this layout, since a missing id makes findViewById return
        // null and the next line throw. Every parent must be a LinearLayout for the params casts
        // to succeed.
        if (layoutId == R.layout.b_style_popup) {
            ImageView noformatW = view.findViewById(R.id.noformat_w);
            ViewUtils.styleIcon(noformatW);
            // No topMargin is written for this first icon, unlike every view after it.
            LinearLayout.LayoutParams noformatParams = (LinearLayout.LayoutParams) noformatW.getLayoutParams();
            noformatParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            // 36dp is the height for all seven icons: 72 px at density 2, and 94 px at density
            // 2.625 after truncating 94.5.
            noformatParams.height = (int) (AppSettings.density * 36);
            noformatW.setLayoutParams(noformatParams);

            ImageView line19 = view.findViewById(R.id.id8121);
            LinearLayout.LayoutParams line19Params = (LinearLayout.LayoutParams) line19.getLayoutParams();
            line19Params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            // Each of these thin views is 8dp tall, which is 16 px at density 2.
            line19Params.height = (int) (AppSettings.density * 8);
            // A negative margin pulls this view 4dp into the one before it. The cast truncates
            // toward zero, so this is -6 px at density 1.5 and -10 px at density 2.625, from
            // -10.5.
            line19Params.topMargin = (int) (AppSettings.density * -4);
            line19.setLayoutParams(line19Params);

            ImageView strikeW = view.findViewById(R.id.strike_w);
            ViewUtils.styleIcon(strikeW);
            LinearLayout.LayoutParams strikeParams = (LinearLayout.LayoutParams) strikeW.getLayoutParams();
            strikeParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            strikeParams.height = (int) (AppSettings.density * 36);
            strikeParams.topMargin = (int) (AppSettings.density * -4);
            strikeW.setLayoutParams(strikeParams);

            ImageView line18 = view.findViewById(R.id.id8122);
            LinearLayout.LayoutParams line18Params = (LinearLayout.LayoutParams) line18.getLayoutParams();
            line18Params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            line18Params.height = (int) (AppSettings.density * 8);
            line18Params.topMargin = (int) (AppSettings.density * -4);
            line18.setLayoutParams(line18Params);

            ImageView boldW = view.findViewById(R.id.bold_w);
            ViewUtils.styleIcon(boldW);
            LinearLayout.LayoutParams boldParams = (LinearLayout.LayoutParams) boldW.getLayoutParams();
            boldParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            boldParams.height = (int) (AppSettings.density * 36);
            boldParams.topMargin = (int) (AppSettings.density * -4);
            boldW.setLayoutParams(boldParams);

            ImageView line15 = view.findViewById(R.id.id8119);
            LinearLayout.LayoutParams line15Params = (LinearLayout.LayoutParams) line15.getLayoutParams();
            line15Params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            line15Params.height = (int) (AppSettings.density * 8);
            line15Params.topMargin = (int) (AppSettings.density * -4);
            line15.setLayoutParams(line15Params);

            ImageView uW = view.findViewById(R.id.u_w);
            ViewUtils.styleIcon(uW);
            LinearLayout.LayoutParams uParams = (LinearLayout.LayoutParams) uW.getLayoutParams();
            uParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            uParams.height = (int) (AppSettings.density * 36);
            uParams.topMargin = (int) (AppSettings.density * -4);
            uW.setLayoutParams(uParams);

            ImageView line14 = view.findViewById(R.id.id8120);
            LinearLayout.LayoutParams line14Params = (LinearLayout.LayoutParams) line14.getLayoutParams();
            line14Params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            line14Params.height = (int) (AppSettings.density * 8);
            line14Params.topMargin = (int) (AppSettings.density * -4);
            line14.setLayoutParams(line14Params);

            ImageView italicW = view.findViewById(R.id.italic_w);
            ViewUtils.styleIcon(italicW);
            LinearLayout.LayoutParams italicParams = (LinearLayout.LayoutParams) italicW.getLayoutParams();
            italicParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            italicParams.height = (int) (AppSettings.density * 36);
            italicParams.topMargin = (int) (AppSettings.density * -4);
            italicW.setLayoutParams(italicParams);

            ImageView line11 = view.findViewById(R.id.id8018);
            LinearLayout.LayoutParams line11Params = (LinearLayout.LayoutParams) line11.getLayoutParams();
            line11Params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            line11Params.height = (int) (AppSettings.density * 8);
            line11Params.topMargin = (int) (AppSettings.density * -4);
            line11.setLayoutParams(line11Params);

            ImageView sbW = view.findViewById(R.id.sb_w);
            ViewUtils.styleIcon(sbW);
            LinearLayout.LayoutParams sbParams = (LinearLayout.LayoutParams) sbW.getLayoutParams();
            sbParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            sbParams.height = (int) (AppSettings.density * 36);
            sbParams.topMargin = (int) (AppSettings.density * -4);
            sbW.setLayoutParams(sbParams);

            ImageView line10 = view.findViewById(R.id.id8019);
            LinearLayout.LayoutParams line10Params = (LinearLayout.LayoutParams) line10.getLayoutParams();
            line10Params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            line10Params.height = (int) (AppSettings.density * 8);
            line10Params.topMargin = (int) (AppSettings.density * -4);
            line10.setLayoutParams(line10Params);

            // Across the popup the twelve -4dp margins remove 48dp, exactly the total of the six
            // 8dp views, so stacked vertically the set spans 7 × 36 = 252dp plus the first icon's
            // own margin.
            ImageView xbW = view.findViewById(R.id.xb_w);
            ViewUtils.styleIcon(xbW);
            LinearLayout.LayoutParams xbParams = (LinearLayout.LayoutParams) xbW.getLayoutParams();
            xbParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            xbParams.height = (int) (AppSettings.density * 36);
            xbParams.topMargin = (int) (AppSettings.density * -4);
            xbW.setLayoutParams(xbParams);
        }
    }
}
