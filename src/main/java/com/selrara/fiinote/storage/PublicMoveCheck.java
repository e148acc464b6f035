/*
 * Reports a public move as cancelled once the shared StoragePaths.moveAborted flag is set.
 */
package com.selrara.fiinote.storage;

import com.selrara.fiinote.net.CancelChecker;

final class PublicMoveCheck implements CancelChecker {
    PublicMoveCheck() {}

    @Override
    public final boolean isCancelled() {
        return StoragePaths.moveAborted;
    }
}
