package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.storage.ActivityCleaner;

final class TemplateMarketHelpClickListener
        implements View.OnClickListener {

    /**
     * 模板市场
     */
    final TemplateMarket owner;

    TemplateMarketHelpClickListener(TemplateMarket owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // The click only runs ActivityCleaner.exitApp on the market activity.
        ActivityCleaner.exitApp(this.owner);
    }
}
