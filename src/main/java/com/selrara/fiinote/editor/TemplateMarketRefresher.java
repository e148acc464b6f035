package com.selrara.fiinote.editor;

import com.selrara.fiinote.editor.core.DelayedTask;

/**
 * DelayedTask with zero delay whose onReady schedules handler message 0 for 100 ms later.
 */
final class TemplateMarketRefresher
        extends DelayedTask {

    //
    //延迟刷新模板网格
    //

    /**
     * 模板市场
     */
    final TemplateMarket owner;

    public TemplateMarketRefresher(TemplateMarket owner, String name) {
        super(0, name);
        this.owner = owner;
    }

    @Override
    public final void onReady() {
        // Dropping a pending message first means several onReady calls within 100 ms give one grid
        // refresh.
        owner.handler.removeMessages(0);
        owner.handler.sendEmptyMessageDelayed(0, 100);
    }
}
