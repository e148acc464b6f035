package com.selrara.fiinote.editor.render;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.selrara.fiinote.editor.PayBarController;

final class HintClickListener implements View.OnClickListener {
    final HintView view;
    final Context context;
    HintClickListener(HintView hintView, Context context)
    {
        this.view = hintView;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        // The listener's own context is tried first, and the view's context is used only when
        // tryOpen returns false.
        if(!PayBarController.tryOpen((Activity)context, false)) {
            PayBarController.show((Activity) view.getContext(), false);
        }
    }
}
