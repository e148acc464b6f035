/*
 * Click handler that makes the template market load category "28".
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class TemplateMarketCategory28ClickListener
        implements View.OnClickListener {

    /**
     * 模板市场
     */
    final TemplateMarket owner;

    TemplateMarketCategory28ClickListener(TemplateMarket owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        this.owner.loadCategory("28");
    }
}
