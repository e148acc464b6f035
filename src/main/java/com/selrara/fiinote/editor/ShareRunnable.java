/*
 * Runnable that reruns the share activity's intent handling with its saved action, intent and
 * streams.
 */
package com.selrara.fiinote.editor;

final class ShareRunnable
        implements Runnable {

    final ShareIn owner;

    ShareRunnable(ShareIn owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.handleIntent(this.owner.action, this.owner.intent, this.owner.streams);
    }
}
