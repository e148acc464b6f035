/*
 * Resizes the views of the link dialog layout in code so every size follows AppSettings.density,
 * and does nothing unless layoutId matches that layout. apply walks the inflated tree in one pass:
 * the scroll container and its padded box, a caption and the edit field, six icon-and-label rows
 * built the same way, then a bar of three buttons. For each view it reads the current layout
 * params, overwrites width and height, and passes them back with setLayoutParams. Text sizes share
 * one formula built from density and spScale, and both are read on every call, so AppSettings must
 * hold them before apply runs.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Has no fields, so one instance can serve every caller; all sizing comes from static AppSettings
 * values read at call time.
 */
public final class LinkDialogAdjuster implements LayoutApplier {
    @Override
    public final void apply(View view, int layoutId) {
        // Any other layout id falls through with no change. The view must come from this layout,
        // because findViewById returns null for a missing id and the next call would then throw
        // NullPointerException.
        if (layoutId == R.layout.www) {
            ScrollView scroll = view.findViewById(R.id.id8182);
            // Plain ViewGroup.LayoutParams are used here, so this step works whatever the
            // ScrollView's parent is. The int cast truncates toward zero: at density 1.33, 200 ×
            // 1.33 gives 266 px.
            ViewGroup.LayoutParams scrollParams = scroll.getLayoutParams();
            scrollParams.width = (int) (AppSettings.density * 200);
            scrollParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Editing the params object alone changes nothing on screen; setLayoutParams is what
            // requests the new layout.
            scroll.setLayoutParams(scrollParams);

            LinearLayout box = view.findViewById(R.id.id8183);
            // Padding order is left, top, right, bottom: 10dp left and top, 5dp right, nothing at
            // the bottom.
            box.setPadding(
                    (int) (AppSettings.density * 10),
                    (int) (AppSettings.density * 10),
                    (int) (AppSettings.density * 5),
                    0
            );

            TextView target = view.findViewById(R.id.id8184);
            target.setPadding(0, 0, 0, (int) (AppSettings.density * 2));
            // setTextSize(float) takes sp, which the platform multiplies by its own scale;
            // dividing by AppSettings.spScale undoes that when the two agree, so the caption ends
            // near 12 × density px. At density 2 and spScale 2 the call passes 12 and renders 24
            // px.
            target.setTextSize(12f * AppSettings.density / AppSettings.spScale);

            EditText text = view.findViewById(R.id.text);
            // The cast assumes a LinearLayout parent and throws ClassCastException for any other
            // parent type; every LinearLayout.LayoutParams cast below has the same requirement.
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
            textParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            // 38dp is the shared height for this field, each icon, each label and each button: 57
            // px at density 1.5, and 99 px at density 2.625 after truncating 99.75.
            textParams.height = (int) (AppSettings.density * 38);
            text.setLayoutParams(textParams);
            text.setTextSize(13f * AppSettings.density / AppSettings.spScale);

            // Each of the six link rows repeats one pattern: the icon gets styleIcon, 5dp of right
            // padding, its natural width and the 38dp height, and its label gets width 0 with the
            // same height and 13-unit text.
            ImageView http = view.findViewById(R.id.http);
            ViewUtils.styleIcon(http);
            http.setPadding(0, 0, (int) (AppSettings.density * 5), 0);
            LinearLayout.LayoutParams httpParams = (LinearLayout.LayoutParams) http.getLayoutParams();
            httpParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            httpParams.height = (int) (AppSettings.density * 38);
            http.setLayoutParams(httpParams);

            TextView http_txt = view.findViewById(R.id.http_txt);
            LinearLayout.LayoutParams http_txtParams = (LinearLayout.LayoutParams) http_txt.getLayoutParams();
            // Width 0 gives the label no size of its own, so LinearLayout sizes it only from
            // layout weight; with no weight it would measure zero wide.
            http_txtParams.width = 0;
            http_txtParams.height = (int) (AppSettings.density * 38);
            http_txt.setLayoutParams(http_txtParams);
            http_txt.setTextSize(13f * AppSettings.density / AppSettings.spScale);

            ImageView https = view.findViewById(R.id.https);
            ViewUtils.styleIcon(https);
            https.setPadding(0, 0, (int) (AppSettings.density * 5), 0);
            LinearLayout.LayoutParams httpsParams = (LinearLayout.LayoutParams) https.getLayoutParams();
            httpsParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            httpsParams.height = (int) (AppSettings.density * 38);
            https.setLayoutParams(httpsParams);

            TextView https_txt = view.findViewById(R.id.https_txt);
            LinearLayout.LayoutParams https_txtParams = (LinearLayout.LayoutParams) https_txt.getLayoutParams();
            https_txtParams.width = 0;
            https_txtParams.height = (int) (AppSettings.density * 38);
            https_txt.setLayoutParams(https_txtParams);
            https_txt.setTextSize(13f * AppSettings.density / AppSettings.spScale);

            ImageView file = view.findViewById(R.id.file);
            ViewUtils.styleIcon(file);
            file.setPadding(0, 0, (int) (AppSettings.density * 5), 0);
            LinearLayout.LayoutParams fileParams = (LinearLayout.LayoutParams) file.getLayoutParams();
            fileParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            fileParams.height = (int) (AppSettings.density * 38);
            file.setLayoutParams(fileParams);

            TextView file_txt = view.findViewById(R.id.file_txt);
            LinearLayout.LayoutParams file_txtParams = (LinearLayout.LayoutParams) file_txt.getLayoutParams();
            file_txtParams.width = 0;
            file_txtParams.height = (int) (AppSettings.density * 38);
            file_txt.setLayoutParams(file_txtParams);
            file_txt.setTextSize(13f * AppSettings.density / AppSettings.spScale);

            ImageView mailto = view.findViewById(R.id.mailto);
            ViewUtils.styleIcon(mailto);
            mailto.setPadding(0, 0, (int) (AppSettings.density * 5), 0);
            LinearLayout.LayoutParams mailtoParams = (LinearLayout.LayoutParams) mailto.getLayoutParams();
            mailtoParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            mailtoParams.height = (int) (AppSettings.density * 38);
            mailto.setLayoutParams(mailtoParams);

            TextView mailto_txt = view.findViewById(R.id.mailto_txt);
            LinearLayout.LayoutParams mailto_txtParams = (LinearLayout.LayoutParams) mailto_txt.getLayoutParams();
            mailto_txtParams.width = 0;
            mailto_txtParams.height = (int) (AppSettings.density * 38);
            mailto_txt.setLayoutParams(mailto_txtParams);
            mailto_txt.setTextSize(13f * AppSettings.density / AppSettings.spScale);

            ImageView tel = view.findViewById(R.id.tel);
            ViewUtils.styleIcon(tel);
            tel.setPadding(0, 0, (int) (AppSettings.density * 5), 0);
            LinearLayout.LayoutParams telParams = (LinearLayout.LayoutParams) tel.getLayoutParams();
            telParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            telParams.height = (int) (AppSettings.density * 38);
            tel.setLayoutParams(telParams);

            TextView tel_txt = view.findViewById(R.id.tel_txt);
            LinearLayout.LayoutParams tel_txtParams = (LinearLayout.LayoutParams) tel_txt.getLayoutParams();
            tel_txtParams.width = 0;
            tel_txtParams.height = (int) (AppSettings.density * 38);
            tel_txt.setLayoutParams(tel_txtParams);
            tel_txt.setTextSize(13f * AppSettings.density / AppSettings.spScale);

            ImageView link6 = view.findViewById(R.id.link6);
            ViewUtils.styleIcon(link6);
            link6.setPadding(0, 0, (int) (AppSettings.density * 5), 0);
            LinearLayout.LayoutParams link6Params = (LinearLayout.LayoutParams) link6.getLayoutParams();
            link6Params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            link6Params.height = (int) (AppSettings.density * 38);
            link6.setLayoutParams(link6Params);

            TextView link6_txt = view.findViewById(R.id.link6_txt);
            LinearLayout.LayoutParams link6_txtParams = (LinearLayout.LayoutParams) link6_txt.getLayoutParams();
            link6_txtParams.width = 0;
            link6_txtParams.height = (int) (AppSettings.density * 38);
            link6_txt.setLayoutParams(link6_txtParams);
            link6_txt.setTextSize(13f * AppSettings.density / AppSettings.spScale);

            // The bar fills the parent's width, takes its buttons' height, and gets 20dp of top
            // margin.
            LinearLayout buttonBar = view.findViewById(R.id.id8185);
            LinearLayout.LayoutParams buttonBarParams = (LinearLayout.LayoutParams) buttonBar.getLayoutParams();
            buttonBarParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            buttonBarParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            buttonBarParams.topMargin = (int) (AppSettings.density * 20);
            buttonBar.setLayoutParams(buttonBarParams);

            Button ok = view.findViewById(R.id.ok);
            LinearLayout.LayoutParams okParams = (LinearLayout.LayoutParams) ok.getLayoutParams();
            okParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            okParams.height = (int) (AppSettings.density * 38);
            ok.setLayoutParams(okParams);
            ok.setTextSize(13f * AppSettings.density / AppSettings.spScale);
            // With WRAP_CONTENT width, setMinWidth keeps a button with a short caption at least
            // 60dp wide, which is 120 px at density 2; longer captions still widen it.
            ok.setMinWidth((int) (AppSettings.density * 60));

            Button cancel = view.findViewById(R.id.cancel);
            LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancel.getLayoutParams();
            cancelParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            cancelParams.height = (int) (AppSettings.density * 38);
            cancel.setLayoutParams(cancelParams);
            cancel.setTextSize(13f * AppSettings.density / AppSettings.spScale);
            cancel.setMinWidth((int) (AppSettings.density * 60));

            // remove gets the same size rules as ok and cancel, so all three buttons match in
            // height and minimum width.
            Button remove = view.findViewById(R.id.remove);
            LinearLayout.LayoutParams removeParams = (LinearLayout.LayoutParams) remove.getLayoutParams();
            removeParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            removeParams.height = (int) (AppSettings.density * 38);
            remove.setLayoutParams(removeParams);
            remove.setTextSize(13f * AppSettings.density / AppSettings.spScale);
            remove.setMinWidth((int) (AppSettings.density * 60));
        }
    }
}
