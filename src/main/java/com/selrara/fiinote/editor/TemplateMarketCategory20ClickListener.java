/*
 * Click handler that loads template category "20" into the market screen.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class TemplateMarketCategory20ClickListener
        implements View.OnClickListener {

    /**
     * 模板市场
     */
    final TemplateMarket owner;

    TemplateMarketCategory20ClickListener(TemplateMarket owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        this.owner.loadCategory("20");
    }
}
