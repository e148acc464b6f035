/*
 * Paints an opaque, static picture of the note screen's chrome: the themed background, side-menu
 * handle, capture buttons, menu icon, input-mode labels and the title bar. The constructor sets up
 * the theme renderer and the global theme from the current book's config. onDraw then takes every
 * color choice from ThemeColors. On the first draw it resolves which entry to title and keeps it
 * for later draws. It then paints its layers back to front, so each later layer covers the earlier
 * ones.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.BackgroundRenderer;
import com.selrara.fiinote.editor.core.BackgroundDrawer;
import com.selrara.fiinote.editor.core.EditorToolbar2;
import com.selrara.fiinote.editor.core.SideMenuHandle;
import com.selrara.fiinote.editor.topmenu.ScrollButtons;
import com.selrara.fiinote.editor.topmenu.TitleTextView;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.ViewUtils;

public final class BrowserBackgroundView extends View {
    /**
     * Entry whose title is drawn. It is resolved on the first draw and kept for every later draw.
     */
    private NoteEntry currentFolder;
    /**
     * Application context used for resources and strings in onDraw.
     */
    private Context appContext;
    public final BackgroundRenderer themeRenderer = new BackgroundRenderer();

    public BrowserBackgroundView(Context context) {
        super(context);
        appContext = ViewUtils.appContext(context);
        // Clearing the will-not-draw flag makes sure the framework calls onDraw for this view.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        // The theme comes from the config of the book named by AppSettings.currentBook. themeMode
        // 1 selects the alternate mode for both the renderer and the global colors.
        NoteConfig storeConfig = NoteStorage.storeFor(AppSettings.currentBook)
                .getConfig(NoteStorage.pathTail(AppSettings.currentBook));
        // The renderer is given the shorter screen side, e.g. 1080 for a 1080x1920 screen.
        themeRenderer.setup(getContext(), storeConfig.bgColor, storeConfig.bgAltColor, storeConfig.textColor,
                Math.min(AppSettings.screenWidth, AppSettings.screenHeight), storeConfig.themeMode == 1);
        ThemeColors.applyTheme(storeConfig.themeMode == 1);
    }

    /**
     * Declares the view opaque, so views behind it need not be drawn. Once settings load, onDraw
     * paints a full-canvas color before anything else.
     */
    @Override
    public final boolean isOpaque() {
        return true;
    }

    @Override
    public final void onDraw(Canvas canvas) {

        // Until settings can be loaded, nothing is drawn and the canvas is left untouched.
        if (AppSettings.load(null) == null) return;
        String bookPath = AppSettings.currentBook;

        boolean drewToolbar;
        int menuX;
        
        // First draw only. It prefers the saved current page in the current book's store, then the
        // store's last note for the book, and finally a placeholder entry.
        if (currentFolder == null) {
            String pageName = AppSettings.load(null).currentPage;
            NoteEntry page = NoteStorage.findPage(pageName, NoteStorage.storeFor(bookPath));
            if (page != null) {
                currentFolder = page;
            } else {
                String path = AppSettings.currentBook;
                NoteEntry dir = NoteStorage.notesStore().getLastNote(path);
                if (dir == null) {
                    // When isFolderName accepts the path, the placeholder path becomes
                    // "##notes/##all" rather than "##notes/" plus the book path.
                    if (NoteStorage.isFolderName(path)) {
                        path = "##all";
                    }
                    // The placeholder gets a fresh id from newId and is cached like a real entry.
                    dir = new NoteEntry("##notes/" + path, NoteEntry.newId(), null);
                }
                currentFolder = dir;
            }
        }
        // If the entry does not match the current book, its own folder is used for the trash check
        // and the title below.
        if (!NoteStorage.matchesFolder(currentFolder, bookPath)) {
            bookPath = currentFolder.folder;
        }
        // Gray base fill under the theme layer, so any area the renderer leaves unpainted is still
        // opaque.
        canvas.drawColor(0xFFD8D8D8);

        themeRenderer.draw(canvas, getWidth(), getHeight());

        boolean isTrash = NoteStorage.isTrashPath(bookPath);
        // Any text color other than pure black counts as a dark theme.
        boolean isDark = ThemeColors.textColor != Color.BLACK;

        // Trash folders get neither the side handle nor the capture buttons. drewToolbar passes
        // which case applied on to drawBackground.
        if (!isTrash) {
            SideMenuHandle.drawHandle(canvas, getWidth(), getHeight(), isDark);

            Context appContext = this.appContext;
            int width = getWidth();
            int height = getHeight();
            int fg = ThemeColors.textColor;
            int bg = ThemeColors.backgroundColor;

            EditorToolbar2.drawCaptureButtons(appContext, canvas, 0, 0, width, height, fg);

            drewToolbar = true;
        } else {
            drewToolbar = false;
        }

        BackgroundDrawer.drawBackground(appContext, canvas, 0, 0, getWidth(), getHeight(), ThemeColors.textColor, drewToolbar);

        // Top bar height is 47 dp in pixels, e.g. 94 px at density 2. The menu icon and the labels
        // are centered vertically in it.
        float topBarH = 47.0F * AppSettings.density;

        // The icon flips with the text color: black text takes menu_w, any other color takes
        // menu_b.
        Drawable menuDrawable = appContext.getResources().getDrawable(
                ThemeColors.textColor == Color.BLACK ? R.drawable.menu_w : R.drawable.menu_b);

        // The icon center sits half of 45 dp left of the right edge. E.g. width 1080 at density 2
        // gives x = 1035 and y = 47.
        menuX = (int) ((float) getWidth() - 45.0F * AppSettings.density / 2.0F);
        int menuY = (int) (topBarH / 2.0F);
        menuDrawable.setBounds(menuX - menuDrawable.getIntrinsicWidth() / 2, menuY - menuDrawable.getIntrinsicHeight() / 2,
                menuX + menuDrawable.getIntrinsicWidth() / 2, menuY + menuDrawable.getIntrinsicHeight() / 2);
        menuDrawable.draw(canvas);

        // Input mode labels are shown in landscape or on wide windows
        boolean showScrollBtns = AppSettings.screenWidth > AppSettings.screenHeight
                || (float) AppSettings.screenWidth > AppSettings.density * 294.0F * 2.0F;

        // The shared label paint is created and its size fitted on the first draw that finds it
        // null; later draws reuse it.
        if (ScrollButtons.textPaint == null) {
            (ScrollButtons.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG)).setTextAlign(Paint.Align.CENTER);
            ScrollButtons.fitTextSize(appContext);
        }
        // Baseline that centers text in the top bar. Ascent is negative, so the text's middle
        // lands at exactly topBarH / 2.
        float textY = (topBarH - ScrollButtons.fontMetrics.descent - ScrollButtons.fontMetrics.ascent) / 2.0F;
        // Three labels sit in 83 dp slots starting 294 dp from the right edge, each centered in
        // its slot. 3 x 83 = 249 dp, which is the width reserved for them below.
        if (showScrollBtns) {
            ScrollButtons.textPaint.setColor(ThemeColors.textColor);
            float buttonW = 83.0F * AppSettings.density;
            float startX = (float) getWidth() - 294.0F * AppSettings.density;
            canvas.drawText(appContext.getString(R.string.keyboard), buttonW / 2.0F + startX, textY, ScrollButtons.textPaint);
            canvas.drawText(appContext.getString(R.string.handwrite), startX + buttonW + buttonW / 2.0F, textY, ScrollButtons.textPaint);
            canvas.drawText(appContext.getString(R.string.paint), startX + buttonW + buttonW + buttonW / 2.0F, textY, ScrollButtons.textPaint);
        }

        int extraWidth;
        if (showScrollBtns) {
            extraWidth = 249;
        } else {
            extraWidth = 0;
        }
        // Title width is the view width minus 60 dp, or minus 309 dp when the labels show, e.g.
        // 1080 - 618 = 462 px at density 2. The last argument is chosen by the same dark-theme
        // test as isDark.
        TitleTextView.drawItem(canvas, appContext, currentFolder,
                ThemeColors.textColor, bookPath, topBarH,
                (float) getWidth() - (extraWidth + 60) * AppSettings.density,
                ThemeColors.textColor != Color.BLACK ? 1627389951 : 1610612736);
    }

}
