package com.selrara.fiinote.editor;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that redraws the market grid's items for any message unless the activity is finishing.
 */
final class TemplateMarketRefreshHandler
        extends Handler {

    /**
     * 模板市场
     */
    final TemplateMarket owner;

    TemplateMarketRefreshHandler(TemplateMarket owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Any Throwable from the redraw is swallowed, so a refresh never crashes the screen.
        try {
            if (!owner.isFinishing())
                owner.grid.invalidateViews();
        } catch (Throwable e) {
            ;
        }
    }
}
