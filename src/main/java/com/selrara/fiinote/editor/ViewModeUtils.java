package com.selrara.fiinote.editor;

import android.content.Context;

import com.selrara.fiinote.storage.AppSettings;

public final class ViewModeUtils {

    /**
     * Mode 1 is read-only here, yet the checks below also count it as editing.
     */
    public static final boolean isReadOnly(int viewmode) {
        return viewmode == 1;
    }

    public static final boolean isNoteEditing(int viewmode) {
        return viewmode == 1 || viewmode == 7;
    }

    public static final boolean isEditing(int viewmode) {
        return viewmode == 1 || viewmode == 2 || viewmode == 7;
    }

    public static final boolean isNewHandwriting(int viewmode) {
        // Mode 2 splits on handwriteMode: 4 means the new style and any other value the old.
        // Settings are loaded with a null context.
        return viewmode == 2 && AppSettings.load((Context) null).handwriteMode == 4;
    }

    public static final boolean isOldHandwriting(int viewmode) {
        return viewmode == 2 && AppSettings.load((Context) null).handwriteMode != 4;
    }
}
