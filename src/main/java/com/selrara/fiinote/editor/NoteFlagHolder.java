/*
 * Holds a static ready flag and the FiiNote it was constructed with.
 */
package com.selrara.fiinote.editor;

public final class NoteFlagHolder {
    public static boolean ready = false;

    private FiiNote note;

    public NoteFlagHolder(FiiNote FiiNote) {
        note = FiiNote;
    }
}
