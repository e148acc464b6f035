/*
 * Click handler that asks the template market to load category "27".
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class TemplateMarketCategory27ClickListener
        implements View.OnClickListener {

    /**
     * 模板市场
     */
    final TemplateMarket owner;

    TemplateMarketCategory27ClickListener(TemplateMarket owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        this.owner.loadCategory("27");
    }
}
