package com.selrara.fiinote.storage;

import com.selrara.fiinote.util.CancelCheck;

/**
 * Cancel check for the move into private storage, using the shared abort flag.
 */
final class PrivateMoveCheck implements CancelCheck {
    PrivateMoveCheck() {}

    @Override
    public final boolean isAborted() {
        return StoragePaths.moveAborted;
    }
}
