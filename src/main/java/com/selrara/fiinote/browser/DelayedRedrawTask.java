/*
 * Delayed task built with 1 and the entry's id. When ready, it replaces any pending message 1 on
 * the activity's UI handler with one sent 150 ms later, so bursts collapse into a single message.
 */
package com.selrara.fiinote.browser;

import com.selrara.fiinote.editor.core.DelayedTask;
import com.selrara.fiinote.storage.NoteEntry;

final class DelayedRedrawTask extends DelayedTask {
    final PageListItemView view;

    public DelayedRedrawTask(PageListItemView pageListItemView, NoteEntry entry) {
        super(1, entry.id);
        view = pageListItemView;
        this.entry = entry;
    }

    @Override
    public final void onReady() {
        view.activity.uiHandler.removeMessages(1);
        view.activity.uiHandler.sendEmptyMessageDelayed(1, 150L);
    }
}
