package com.selrara.fiinote.editor;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.commonviews.StorageWindowController;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.core.AddMenu;
import com.selrara.fiinote.editor.core.HandMenu;
import com.selrara.fiinote.editor.core.calc.IdleTimer;
import com.selrara.fiinote.editor.core.calc.SafeDecimal;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.request.RequestHandler;
import com.selrara.fiinote.text.TextMarkerSpan;
import com.selrara.fiinote.util.ViewUtils;

import java.io.File;

/**
 * Main editor screen. The helper objects below are built during field initialization with this
 * instance, so they exist before any lifecycle callback runs.
 */
public class FiiNote extends FiiNoteBase {

    private static String[] menuLabels;
    private static boolean firstResume = true;
    public static int JUMP_POSITION = 1;
    public static int JUMP_ITEM = 2;
    public static int JUMP_SPAN = 3;
    public static int OPEN_ATTACHMENT = 4;

    public boolean viewOnly;
    public int jumpType;
    public int jumpPage;
    public int jumpOffset;
    public int jumpIndex;
    public float jumpScale;
    public int jumpScroll;
    public int oldVersionImport;
    public String oldVersionImportPath;
    public SpannableStringBuilder savedText;
    public SpannableStringBuilder savedTitleText;
    public boolean calcMode;
    public boolean calcVisible;
    public String calcExpression;
    private com.selrara.fiinote.editor.panel.PanelController panel;
    private boolean fromShortcut;
    private boolean fromBrowser;
    private com.selrara.fiinote.alarm.AlarmInfo pendingAlarm;
    String savedBook;
    String savedNote;
    private BroadcastReceiver screenReceiver;
    private boolean receiverRegistered;
    private boolean resumed;
    private KeyguardManager keyguardManager;
    private SpannableStringBuilder undoText;
    private SpannableStringBuilder redoText;
    private com.selrara.fiinote.dlg.LoadingDialog dialog;

    //
    public EditorScreen autoSaver;
    public com.selrara.fiinote.text.RichTextHelper richText;
    public View contentView;
    public DocumentController documentController;
    public HintView floatingBar;
    public boolean shownOnLockScreen;
    public boolean restarting;
    public String pendingPath;
    public Throwable lastError;
    public ScrollFrameLayout scrollFrame;
    public HandMenu handMenu;
    public AddMenu addMenu;
    public CommandBar topMenu3;
    public BgView bgLayer;
    //
    public final RequestHandler requestHandler = new RequestHandler(this);
    public final com.selrara.fiinote.storage.GestureHandler gestureHandler = new com.selrara.fiinote.storage.GestureHandler(this);
    public final com.selrara.fiinote.storage.edit.EditState actionHandler = new com.selrara.fiinote.storage.edit.EditState(this);
    public final com.selrara.fiinote.alarm.AlarmScheduler alarmScheduler = new com.selrara.fiinote.alarm.AlarmScheduler(this);
    public CategoryBrowser categoryManager = new CategoryBrowser(this);
    //
    public final StorageWindowController contextMenu = new StorageWindowController(this);
    public final com.selrara.drawer.DrawerController drawerController = new com.selrara.drawer.DrawerController(this);
    public final GuideWindowController dialogHelper = new GuideWindowController(this);
    public final LockScreenController actionHelper = new LockScreenController(this);
    public final NoteFlagHolder noteFlags = new NoteFlagHolder(this);
    public final PayBarController layoutController = new PayBarController(this);
    private int pendingAction = 0;
    public final TopMenuController topMenuController = new TopMenuController(this);
    public final com.selrara.fiinote.search.SearchState searchState = new com.selrara.fiinote.search.SearchState();
    public final IdleTimer idleTimer = new IdleTimer(new CalcCallbackImpl(this));
    public SafeDecimal calcState = SafeDecimal.ZERO;
    public Handler uiHandler2 = new EditorMessageHandler(this);
    private boolean firstLayout = true;

    /**
     * Valid indexes are 0 to 7, matching the eight labels built below; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getMenuLabel(Context ctx, int index) {
        return buildMenuLabels(ctx)[index];
    }

    /**
     * Lays out the item's text at scale 1 and converts the offset to a point. Dividing by scale,
     * mapping through the item matrix and multiplying back gives view pixels for editor.move. The
     * page scroll is subtracted in page units before scaling.
     */
    private void placeCursorOnItem(com.selrara.fiinote.model.item.NoteItem item, int offset, float scale) {
        if (item instanceof com.selrara.fiinote.model.TextItem) {
            Layout layout = ((com.selrara.fiinote.model.TextItem) item).buildLayout(1.0F, com.selrara.fiinote.storage.AppSettings.activePage.textSize, com.selrara.fiinote.storage.AppSettings.activePage.getLayoutWidth(), com.selrara.fiinote.model.render.ItemRendererRegistry.defaultRenderer.paint);
            if (layout != null) {
                int line = layout.getLineForOffset(offset);
                // The horizontal position is cut to a whole pixel before it is divided by the
                // scale.
                float[] pts = new float[]{(int) layout.getPrimaryHorizontal(offset) / scale, layout.getLineTop(line) / scale};
                if (((com.selrara.fiinote.model.TextItem) item).flipped) {
                    Matrix mat = new Matrix();
                    mat.set(((com.selrara.fiinote.model.TextItem) item).matrix);
                    // Flipped text is shifted left by offsetX before the item matrix applies, so
                    // the caret lands on the mirrored glyph position.
                    mat.preTranslate(-((com.selrara.fiinote.model.TextItem) item).offsetX, 0);
                    mat.mapPoints(pts);
                } else {
                    ((com.selrara.fiinote.model.TextItem) item).matrix.mapPoints(pts);
                }
                editor.move((int) (pts[0] * scale), (int) ((pts[1] - com.selrara.fiinote.storage.AppSettings.activePage.getScrollY()) * scale), true);
            }
        } else {
            Layout layout = ((com.selrara.fiinote.model.BoxItem) item).text.buildLayout(1.0F, com.selrara.fiinote.storage.AppSettings.activePage.textSize, com.selrara.fiinote.storage.AppSettings.activePage.getLayoutWidth(), com.selrara.fiinote.model.render.ItemRendererRegistry.defaultRenderer.paint);
            if (layout != null) {
                int line = layout.getLineForOffset(offset);
                float[] pts = new float[]{(int) layout.getPrimaryHorizontal(offset) / scale, layout.getLineTop(line) / scale};
                Matrix mat = new Matrix();
                mat.set(((com.selrara.fiinote.model.BoxItem) item).matrix);
                // Box text is centred on the box, so the layout origin is the box centre minus
                // half the layout height. For example, centre (100, 200) with height 40 gives an
                // origin of (100, 180).
                mat.preTranslate(((com.selrara.fiinote.model.BoxItem) item).getCenterX(), ((com.selrara.fiinote.model.BoxItem) item).getCenterY() - layout.getHeight() / 2);
                mat.mapPoints(pts);
                editor.move((int) (pts[0] * scale), (int) ((pts[1] - com.selrara.fiinote.storage.AppSettings.activePage.getScrollY()) * scale), true);
            }
        }
    }

    static void showEmptyTrashPrompt(FiiNote note) {
        DialogHelper.confirm(note, R.string.empty_trash, note.getString(R.string.prompt_empty_trash), R.string.yes, new EmptyTrashAction(note));
    }

    // The title is the first non-blank line of the page, cut to 80 chars
    static void updateTitleFromFirstLine(FiiNote note, int start, int count) {
        // Locked or hidden pages never get a title from their text.
        if (com.selrara.fiinote.storage.AppSettings.activePage != null && !com.selrara.fiinote.storage.AppSettings.activePage.locked && !com.selrara.fiinote.storage.AppSettings.activePage.hidden) {
            FiiSpannableStringBuilder builder = com.selrara.fiinote.storage.AppSettings.activePage.text;
            // Skips the update when the edited range start+count no longer fits inside the page
            // text.
            if (builder.length() >= start + count) {
                int lineStart = com.selrara.fiinote.editor.core.LineFinder.findFirstLine(builder);
                if (lineStart == -1) {
                    note.updateTitle(null, false, true);
                } else {
                    int lineEnd = TextUtils.indexOf(builder, '\n', lineStart);
                    if (lineEnd == -1) {
                        lineEnd = builder.length();
                    }
                    // An edit that starts below the first text line cannot change the title, so it
                    // is ignored.
                    if (start <= lineEnd) {
                        // Skips leading ideographic spaces, spaces, tabs, newlines and object
                        // replacement characters. A line made only of these clears the title.
                        while (true) {
                            if (lineStart >= lineEnd) {
                                lineStart = -1;
                                break;
                            }
                            char ch = builder.charAt(lineStart);
                            if (ch != '\u3000' && ch != ' ' && ch != '\t' && ch != '\n' && ch != '\ufffc') {
                                break;
                            }
                            lineStart++;
                        }
                        if (lineStart == -1) {
                            note.updateTitle(null, false, true);
                            return;
                        }
                        // The 80 characters are counted from the first visible character and still
                        // include any object replacement characters. Because those are removed
                        // afterwards, the title can be shorter than 80.
                        if (lineEnd > lineStart + 80) {
                            lineEnd = lineStart + 80;
                        }
                        // Checked again after the cut. For example, with lineStart 2 on a
                        // 200-character line, lineEnd becomes 82, so an edit at 90 leaves the
                        // title alone.
                        if (start <= lineEnd) {
                            note.updateTitle(TextUtils.substring(builder, lineStart, lineEnd).replace("\ufffc", "").trim(), false, true);
                        }
                        return;
                    }
                }
            }
        }
    }

    static void jumpToSpanOf(FiiNote note, com.selrara.fiinote.storage.NotePage page, int index) {
        note.jumpToSpan(page, index);
    }

    private void jumpToSpan(com.selrara.fiinote.storage.NotePage page, int index) {
        // Span jumps only work while the page shows its own text. When displayText is a different
        // object, nothing happens.
        if (page.text != page.displayText) return;
        // cnt counts markers in document order: the page text first, then each top-level item,
        // then the children of an ElementChange after that item's own text.
        int cnt = 0;
        if (page.text != null) {
            TextMarkerSpan[] visSpans = page.text.getSpans(0, page.text.length(), TextMarkerSpan.class);
            cnt += visSpans.length;
            if (index < cnt) {
                // visSpans.length - cnt + index is the index relative to this segment. For the
                // page text it equals index. For a later item with 2 spans, after 3 on the page,
                // index 4 gives 2 - 5 + 4 = 1, which is the item's second marker.
                int pos = page.text.getSpanEnd(visSpans[visSpans.length - cnt + index]);
                // The caret is placed one character before the span end, so a span ending at 0 is
                // skipped. The jump is still used up by the return.
                if (pos > 0) {
                    try {
                        editor.setSelection(pos - 1);
                        int savedMode = currentMode;
                        // Mode 1 is set only for the bringPointIntoView call and is put back right
                        // after it.
                        currentMode = 1;
                        editor.bringPointIntoView(pos - 1);
                        currentMode = savedMode;
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
        }
        for (com.selrara.fiinote.model.item.NoteItem node = (com.selrara.fiinote.model.item.NoteItem) page.root.firstChild; node != null; node = (com.selrara.fiinote.model.item.NoteItem) node.next) {
            FiiSpannableStringBuilder nodeText = com.selrara.fiinote.model.ItemKinds.textOf(node);
            if (nodeText != null) {
                TextMarkerSpan[] spans = nodeText.getSpans(0, nodeText.length(), TextMarkerSpan.class);
                cnt += spans.length;
                if (index < cnt) {
                    int pos = nodeText.getSpanEnd(spans[spans.length - cnt + index]);
                    if (pos > 0) {
                        placeCursorOnItem(node, pos, page.scaleFor(fontLevel));
                    }
                    return;
                }
            }
            if (node instanceof com.selrara.fiinote.model.ElementChange) {
                for (com.selrara.fiinote.model.item.NoteItem child : ((com.selrara.fiinote.model.ElementChange) node).items) {
                    FiiSpannableStringBuilder childText = com.selrara.fiinote.model.ItemKinds.textOf(child);
                    if (childText != null) {
                        TextMarkerSpan[] spans = childText.getSpans(0, childText.length(), TextMarkerSpan.class);
                        cnt += spans.length;
                        if (index < cnt) {
                            int pos = childText.getSpanEnd(spans[spans.length - cnt + index]);
                            if (pos > 0) {
                                placeCursorOnItem(child, pos, page.scaleFor(fontLevel));
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    private static String[] buildMenuLabels(Context ctx) {
        // The labels are built once from the first context and cached in a static, so they keep
        // the language in use at the first call.
        if (menuLabels == null) {
            menuLabels = new String[]{
                    ctx.getString(R.string.all_pages) + "...",
                    ctx.getString(R.string.financial_reports) + "...",
                    ctx.getString(R.string.spending),
                    ctx.getString(R.string.income),
                    ctx.getString(R.string.receivables),
                    ctx.getString(R.string.payables),
                    ctx.getString(R.string.investment),
                    ctx.getString(R.string.tag) + "...",
            };
        }
        return menuLabels;
    }

    private void applyKeyguardFlags() {
        // Runs only while the keyguard restricts input. It drops saved state and marks the screen
        // as shown over the lock screen.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            stateHolder.clear();
            shownOnLockScreen = true;
            // isKeyguardSecure and isKeyguardLocked exist only from API 16. Older versions get
            // both flags at once: 4718592 is 524288 + 4194304.
            if (Build.VERSION.SDK_INT >= 16) {
                if (keyguardManager.isKeyguardSecure()) {
                    getWindow().addFlags(524288);
                } else if (keyguardManager.isKeyguardLocked()) {
                    getWindow().addFlags(4194304);
                }
            } else {
                getWindow().addFlags(4718592);
            }
        }
    }

    private void importOldVersionFolder() {
        // The state moves from 1 to 2 before the import starts, so the import runs at most once
        // per instance, even if it fails.
        if (oldVersionImport == 1) {
            oldVersionImport = 2;
            File f = new File(oldVersionImportPath);
            if (f.exists()) {
                // A folder that already holds the .fiinote_import marker file is not imported
                // again.
                if (!new File(f, ".fiinote_import").exists()) {
                    com.selrara.fiinote.storage.transfer.local.ImportHelper.importFolder(this, f, com.selrara.fiinote.storage.NoteStorage.getStore());
                }
            }
        }
    }

    private void scheduleDeferredStart() {
        // Only scheduled while startState is 0, with a 250 ms delay.
        if (startState == 0) {
            uiHandler2.postDelayed(new DeferredStartTask(this), 250L);
        }
    }

    private void dismissDialog() {
        // dismiss can throw once the activity window is gone. That exception is ignored.
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void showGpuWarning() {
        topMenu3.showCommand(getString(R.string.disable_gpu), getString(R.string.compatible), new DisableGpuAction(this), getString(R.string.preference), new OpenPreferenceAction(this), null, true, true, false, 0, true, false);
    }

    /**
     * savedNote is null when no page is active.
     */
    private void rememberCurrentBook() {
        savedBook = com.selrara.fiinote.storage.AppSettings.currentBook;
        savedNote = com.selrara.fiinote.storage.AppSettings.activePage == null ? null : com.selrara.fiinote.storage.AppSettings.activePage.name;
    }

    private void updateToolbar() {
        String leaf = com.selrara.fiinote.storage.NoteStorage.pathTail(com.selrara.fiinote.storage.AppSettings.currentBook);
        // Every branch remembers the current book. Only the middle branch also shows the prompt.
        if (com.selrara.fiinote.storage.NoteStorage.isNotesPath(com.selrara.fiinote.storage.AppSettings.currentBook) && "##all".equals(leaf)) {
            rememberCurrentBook();
        } else if (fromBrowser && (com.selrara.fiinote.storage.AppSettings.load((Context) null).paidUser || com.selrara.fiinote.storage.NoteStorage.isFolderName(leaf)) || (null != savedBook && currentMode != 6 && !com.selrara.fiinote.storage.NoteStorage.isTrashPath(savedBook) && !com.selrara.fiinote.storage.NoteStorage.isArchivePath(savedBook)) && !savedBook.equals(com.selrara.fiinote.storage.AppSettings.currentBook)) {
            rememberCurrentBook();
            topMenu3.showCommand(getString(R.string.prompt_cur_book).replace("%s", com.selrara.fiinote.storage.NoteStorage.displayPath(this, com.selrara.fiinote.storage.AppSettings.currentBook)), null, null, getString(R.string.more_), new MoreBooksAction(this), null, true, true, true, 0, com.selrara.fiinote.storage.NoteStorage.isTrashPath(com.selrara.fiinote.storage.AppSettings.currentBook), true);
        } else {
            rememberCurrentBook();
        }
    }

    private com.selrara.fiinote.storage.NoteEntry resolveCurrentBook() {
        String leaf = com.selrara.fiinote.storage.NoteStorage.pathTail(com.selrara.fiinote.storage.AppSettings.currentBook);
        // Any current book outside the notes path is replaced by the default book, and currentBook
        // is rewritten to "##notes/" plus that leaf.
        if (!com.selrara.fiinote.storage.NoteStorage.isNotesPath(com.selrara.fiinote.storage.AppSettings.currentBook)) {
            leaf = com.selrara.fiinote.storage.AppSettings.load((Context) null).getDefaultBook();
            com.selrara.fiinote.storage.AppSettings.currentBook = "##notes/" + leaf;
        }
        com.selrara.fiinote.storage.BookHandle store = com.selrara.fiinote.storage.NoteStorage.storeFor(com.selrara.fiinote.storage.AppSettings.currentBook);
        com.selrara.fiinote.storage.AppSettings.bookSelected = true;
        // launchMode 7 passes 1 to openEntry. Every other mode passes 0.
        return store.openEntry(this, leaf, null, launchMode == 7 ? 1 : 0);
    }

    private com.selrara.fiinote.storage.NoteEntry resolveDisplayedFolder() {
        com.selrara.fiinote.storage.NoteEntry candidate = null;
        com.selrara.fiinote.storage.NoteEntry found = com.selrara.fiinote.storage.NoteStorage.findPage(com.selrara.fiinote.storage.AppSettings.load((Context) null).currentPage, com.selrara.fiinote.storage.NoteStorage.storeFor(com.selrara.fiinote.storage.AppSettings.currentBook));
        // A page that is marked removed is never reused.
        if (found == null || !found.isRemoved()) {
            candidate = found;
        }
        // Falls back first to a folder named like the current book's leaf, then to the current or
        // default book.
        if (null == candidate || !com.selrara.fiinote.storage.NoteStorage.matchesFolder(candidate, com.selrara.fiinote.storage.AppSettings.currentBook)) {
            String leaf = com.selrara.fiinote.storage.NoteStorage.pathTail(com.selrara.fiinote.storage.AppSettings.currentBook);
            com.selrara.fiinote.storage.NoteEntry byTitle = com.selrara.fiinote.storage.NoteStorage.getStore().findFolder(leaf);
            if (byTitle == null) {
                return resolveCurrentBook();
            }
            return byTitle;
        }
        return candidate;
    }

    public final void confirmDeletePage() {
        // Cancelable, so back or an outside touch dismisses the dialog without calling either
        // button action.
        ViewUtils.newAlertBuilder((Context) this).setPositiveButton(R.string.delete, new DeletePageAction(this)).setNegativeButton(android.R.string.cancel, new CancelDeleteAction(this)).setCancelable(true).setTitle(R.string.prompt).setMessage(R.string.prompt_delete_current_page).show();
    }

    public final void openDefaultPage() {
        openNoteIfUnlocked(resolveCurrentBook(), 0);
    }

    public final void handleKeyguardOpen() {
        // While still locked, only the window flags are cleared. Otherwise the action waits for
        // the unlock.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            clearWindowFlags();
        } else {
            ViewUtils.runAfterUnlock(this, new UnlockedAction(this), true);
        }
    }

    public final void showSearchPanel() {
        View panel = scrollFrame.inflatePanel(R.layout.search, true, true, scrollFrame.contentHelper, false);

        new com.selrara.fiinote.leftmenu.SearchPanel(this, panel, 0, null, 0, 0, null);
    }

}
