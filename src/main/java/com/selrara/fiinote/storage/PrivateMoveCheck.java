/*
 * Reports a private move as cancelled once the shared StoragePaths.moveAborted flag is set.
 */
package com.selrara.fiinote.storage;

import com.selrara.fiinote.net.CancelChecker;

final class PrivateMoveCheck implements CancelChecker {
    PrivateMoveCheck() {}

    @Override
    public final boolean isCancelled() {
        return StoragePaths.moveAborted;
    }
}
