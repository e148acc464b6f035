package com.selrara.fiinote.storage;

import com.selrara.fiinote.util.CancelCheck;

/**
 * Cancel check for the move to external storage, using the shared abort flag.
 */
final class PublicMoveCheck implements CancelCheck {
    PublicMoveCheck() {}

    @Override
    public final boolean isAborted() {
        return StoragePaths.moveAborted;
    }
}
