package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.AppSettings;

public final class ViewModeUtils {

    /**
     * Typing on the page (mode 1) alone; the checks below add the calculator and handwriting.
     */
    public static final boolean isTypingMode(int viewmode) {
        return viewmode == 1;
    }

    public static final boolean isKeyboardMode(int viewmode) {
        return viewmode == 1 || viewmode == 7;
    }

    public static final boolean isTextMode(int viewmode) {
        return viewmode == 1 || viewmode == 2 || viewmode == 7;
    }

    public static final boolean isNewHandwriting(int viewmode) {
        // Mode 2 splits on handwriteMode: 4 means the new style and any other value the old.
        // Settings are loaded with a null context.
        return viewmode == 2 && AppSettings.load(null).handwriteMode == 4;
    }

    public static final boolean isOldHandwriting(int viewmode) {
        return viewmode == 2 && AppSettings.load(null).handwriteMode != 4;
    }

    public static final boolean isHandwriteMode(int viewmode) {
        return viewmode == 2;
    }

    /**
     * Modes in which a pen stroke does not write: all but handwriting (2) and drawing (3).
     */
    public static final boolean isNonPenMode(int viewmode) {
        return viewmode != 2 && viewmode != 3;
    }

    public static final boolean isFreeMode(int viewmode) {
        return viewmode == 2 || viewmode == 3;
    }

    public static final boolean isPagedMode(int viewmode) {
        return viewmode == 4 || viewmode == 5;
    }

    public static final boolean isTableMode(int viewmode) {
        return viewmode == 5;
    }

    public static final boolean isScrollMode(int viewmode) {
        return viewmode == 6;
    }

    public static final boolean isCalcMode(int viewmode) {
        return viewmode == 7;
    }

    /**
     * No mode (-1), view (0) and scroll/zoom (6) take no input.
     */
    public static final boolean isViewOnly(int viewmode) {
        return viewmode == -1 || viewmode == 0 || viewmode == 6;
    }

    /**
     * The keyboard host knows keyboard (1), handwriting (2) and drawing (3); scroll and calc go
     * to handwriting.
     */
    public static final boolean needsRemap(int viewmode) {
        return viewmode == 6 || viewmode == 7;
    }
}
