/*
 * Posted Runnable that calls categoryManager.refresh(true) on the editor and holds no other state.
 */
package com.selrara.fiinote.editor;

final class RefreshFooterTask implements Runnable {

    final FiiNote note;

    RefreshFooterTask(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void run() {
        note.categoryManager.refresh(true);
    }

}
