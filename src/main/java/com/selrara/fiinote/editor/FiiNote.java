package com.selrara.fiinote.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.common.DrawerController;
import com.selrara.fiinote.R;
import com.selrara.fiinote.alarm.AlarmDialog;
import com.selrara.fiinote.alarm.AlarmScheduler;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.backup.BackupManager;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.HomeActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.category.DrawableSpan;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.commonviews.StorageWindowController;
import com.selrara.fiinote.dlg.PreviewDialog;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.NoteDialog;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.dlg.ShareDialogs;
import com.selrara.fiinote.editor.core.AddMenu;
import com.selrara.fiinote.editor.core.ContentCache;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.core.EditorCore;
import com.selrara.fiinote.editor.core.HandMenu;
import com.selrara.fiinote.editor.core.PicView;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.core.TextBox;
import com.selrara.fiinote.editor.core.calc.IdleTimer;
import com.selrara.fiinote.editor.core.calc.SafeDecimal;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.editor.gesture.GestureHandler;
import com.selrara.fiinote.editor.gesture.GestureState;
import com.selrara.fiinote.editor.render.pen.PenDetector;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.editor.render.HintView;
import com.selrara.fiinote.editor.render.NoteExporter;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.MenuScrollView;
import com.selrara.fiinote.editor.topmenu.MessageBar;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.leftmenu.LeftMenuState;
import com.selrara.fiinote.leftmenu.LinkDialog;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.leftmenu.SearchPanel;
import com.selrara.fiinote.leftmenu.SettingsMenu;
import com.selrara.fiinote.leftmenu.SettingsPanel;
import com.selrara.fiinote.lifecycle.LifecycleHelper;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.resources.AssetLoader;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.request.RequestHandler;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.NoteEntry;

import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.queue.TaskQueue;
import com.selrara.fiinote.storage.backup.restore.RestoreState;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.edit.EditState;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.sync.DataFlusher;
import com.selrara.fiinote.text.FiiBackgroundSpan;
import com.selrara.fiinote.text.IconSpan;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.text.ObjectSpan;
import com.selrara.fiinote.text.TextMarkerSpan;
import com.selrara.fiinote.widget.WidgetConfigure;
import com.selrara.fiinote.widget.WidgetUpdater;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import com.selrara.fiinote.wxapi.HandwritingCursorOverlay;
import com.selrara.fiinote.wxapi.ImeHost;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

/**
 * The activity also serves as ImeHost: the pad accessors near the end only store and return three
 * ints. The fields used here without a declaration (editor, currentMode, previousMode, mode,
 * pendingMode, lineSpacing, uiHandler, topMenu and others) are inherited through FiiNoteBase.
 */
public class FiiNote extends FiiNoteBase implements ImeHost {

    /**
     * Label cache for getMenuItems. It is static, so it is filled once per process with the
     * strings of the Context passed on that first call, and every later instance reuses them.
     */
    private static String[] menuLabels;
    /**
     * Static, so the alarm rescheduling that onResume guards with it runs once per process rather
     * than once per activity instance.
     */
    private static boolean firstResume = true;

    public boolean viewOnly;
    public int jumpType;
    public int jumpPage;
    public int jumpOffset;
    public int jumpIndex;
    public float jumpScale;
    public int jumpScroll;
    /**
     * Import state for a folder handed over by the old app: 0 none, 1 pending (onResume sets it
     * when the IMPORT_FROM_OLDVERSION extra carries a path), 2 done (importOldVersionFolder moves
     * it there before importing).
     */
    public int oldVersionImport;
    public String oldVersionImportPath;
    public SpannableStringBuilder savedText;
    public SpannableStringBuilder savedTitleText;
    public boolean calcMode;
    public boolean calcVisible;
    public String calcExpression;
    private boolean fromShortcut;
    /**
     * Set in onCreate so the first page shown counts as arriving from the browser; showPage clears
     * it in its finally block, and onPause and onActivityResult clear it too. updateToolbar and
     * switchToNote read it.
     */
    private boolean fromBrowser;
    private com.selrara.fiinote.alarm.AlarmInfo pendingAlarm;
    /**
     * Book path and page id that afterPrompt last recorded. updateToolbar compares savedBook with
     * the current book to decide whether the "current book" prompt is due.
     */
    String savedBook;
    String savedNote;
    private BroadcastReceiver screenReceiver;
    private boolean receiverRegistered;
    private boolean resumed;
    private KeyguardManager keyguardManager;
    private SpannableStringBuilder undoText;
    private SpannableStringBuilder redoText;

    //
    public EditorScreen autoSaver;
    public com.selrara.fiinote.text.RichTextHelper richText;
    public View contentView;
    public DocumentController documentController;
    /**
     * Created lazily by setVisible2 the first time it is asked to be visible on a device that
     * isDeviceValid rejects; onDestroy drops the reference.
     */
    public HintView floatingBar;
    /**
     * Set by autoUnlock when a page was opened while the keyguard restricts input.
     */
    public boolean shownOnLockScreen;
    public boolean restarting;
    public String pendingPath;
    public Throwable lastError;
    public ScrollFrameLayout pageScrollFrame;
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
    public final StorageWindowController storageWindow = new StorageWindowController(this);
    public final GuideWindowController dialogHelper = new GuideWindowController(this);
    public final LockScreenController actionHelper = new LockScreenController(this);
    public final NoteFlagHolder noteFlags = new NoteFlagHolder(this);
    public final PayBarController layoutController = new PayBarController(this);
    /**
     * Start action picked by onResume from a link (1 to 15) or by the homepage setting (14).
     * showPage copies it into a local and zeroes it on entry; switchToNote's same-page branch runs
     * it and zeroes it; cancelAction zeroes it.
     */
    private int pendingAction = 0;
    public final TopMenuController topMenuController = new TopMenuController(this);
    public final com.selrara.fiinote.search.SearchCache searchState = new com.selrara.fiinote.search.SearchCache();
    /**
     * Scheduled for 1200 ms by showPage on pages with calculations, started by changeMode when
     * mode 7 begins, cancelled by openPage and restarted by onPreInit.
     */
    public final IdleTimer idleTimer = new IdleTimer(new CalcCallbackImpl(this));
    /**
     * Result kept for calculation pages. openPage and showPage reset it to zero;
     * processEditorState shows the category menu when it is non-zero as a new kind-1 page leaves
     * mode 7.
     */
    public SafeDecimal calcState = SafeDecimal.ZERO;
    /**
     * Messages posted here: 1 by openPage after 200 ms, 7 by onRequestPermissionsResult in the
     * splash state, 8 once after an initial open, 9 after 100 ms; openPage and showPage remove 1,
     * 9, 10 and 11 left from an earlier page.
     */
    public Handler uiHandler2 = new EditorMessageHandler(this);
    private boolean firstLayout = true;

    /**
     * Looks the label up by index in getMenuItems; indices 0 to 7 exist, anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getCategoryName(Context ctx, int index) {
        return getMenuItems(ctx)[index];
    }

    /**
     * Moves the editor caret to a character offset inside a text or box item drawn on the page.
     * The item's text is laid out at scale 1 with the page's text size, the offset's x and line
     * top are divided by the page scale, mapped through the item's matrix into page coordinates,
     * shifted up by the page's top offset and multiplied back by the scale. Any item that is not a
     * TextItem is cast to BoxItem.
     */
    private void placeCursorOnItem(com.selrara.fiinote.model.NoteItem item, int offset, float scale) {
        if (item instanceof com.selrara.fiinote.model.TextItem) {
            Layout layout = ((com.selrara.fiinote.model.TextItem) item).createLayout(1.0F, null, com.selrara.fiinote.storage.AppSettings.currentNote.getTextSize(0), com.selrara.fiinote.drawing.Constants.ItemRendererRegistry.state.textPaint);
            if (layout != null) {
                int line = layout.getLineForOffset(offset);
                // The cast truncates the horizontal position before the division. Example: x 41.7
                // becomes 41, and with scale 2 the point starts at (20.5, lineTop / 2).
                float[] pts = new float[]{(int) layout.getPrimaryHorizontal(offset) / scale, layout.getLineTop(line) / scale};
                // Flipped text is mapped through a copy of the matrix pre-translated by -offsetX,
                // so the item's own matrix stays untouched.
                if (((com.selrara.fiinote.model.TextItem) item).flipped) {
                    Matrix mat = new Matrix();
                    mat.set(((com.selrara.fiinote.model.TextItem) item).matrix);
                    mat.preTranslate(-((com.selrara.fiinote.model.TextItem) item).offsetX, 0);
                    mat.mapPoints(pts);
                } else {
                    ((com.selrara.fiinote.model.TextItem) item).matrix.mapPoints(pts);
                }
                // Worked example: mapped point (120, 210), top offset 50, scale 2 gives move(240,
                // 320).
                editor.move((int) (pts[0] * scale), (int) ((pts[1] - com.selrara.fiinote.storage.AppSettings.currentNote.getTopOffset()) * scale), true);
            }
        } else {
            Layout layout = ((com.selrara.fiinote.model.BoxItem) item).label.createLayout(1.0F, null, com.selrara.fiinote.storage.AppSettings.currentNote.getTextSize(0), com.selrara.fiinote.drawing.Constants.ItemRendererRegistry.state.textPaint);
            if (layout != null) {
                int line = layout.getLineForOffset(offset);
                float[] pts = new float[]{(int) layout.getPrimaryHorizontal(offset) / scale, layout.getLineTop(line) / scale};
                Matrix mat = new Matrix();
                mat.set(((com.selrara.fiinote.model.BoxItem) item).matrix);
                // The label's text starts at getTextX and getTextY, and the layout is centred
                // vertically on that point by lifting it half its height. Example: text y 100 and
                // layout height 40 translate y by 80.
                mat.preTranslate(((com.selrara.fiinote.model.BoxItem) item).getTextX(), ((com.selrara.fiinote.model.BoxItem) item).getTextY() - layout.getHeight() / 2);
                mat.mapPoints(pts);
                editor.move((int) (pts[0] * scale), (int) ((pts[1] - com.selrara.fiinote.storage.AppSettings.currentNote.getTopOffset()) * scale), true);
            }
        }
    }

    public static void showEmptyTrashPrompt(FiiNote note) {
        DialogHelper.showConfirmDialog(note, R.string.empty_trash, note.getString(R.string.prompt_empty_trash), R.string.yes, new DeleteConfirmListener(note));
    }

    // The title is the first non-blank line of the page, cut to 80 chars
    static void updateTitleFromFirstLine(FiiNote note, int start, int count) {
        if (com.selrara.fiinote.storage.AppSettings.currentNote != null && !com.selrara.fiinote.storage.AppSettings.currentNote.encrypted && !com.selrara.fiinote.storage.AppSettings.currentNote.hidden) {
            FiiSpannableStringBuilder builder = com.selrara.fiinote.storage.AppSettings.currentNote.text;
            if (builder.length() >= start + count) {
                int lineStart = com.selrara.fiinote.editor.core.LineFinder.findFirstLine(builder);
                if (lineStart == -1) {
                    note.updateTitle(null, false, true);
                } else {
                    int lineEnd = TextUtils.indexOf(builder, '\n', lineStart);
                    if (lineEnd == -1) {
                        lineEnd = builder.length();
                    }
                    // An edit that starts after the end of the first line cannot change the title,
                    // so the method does nothing.
                    if (start <= lineEnd) {
                        // Skips leading full-width spaces, spaces, tabs, line breaks and object
                        // characters. Example: "  Shopping list\n..." moves lineStart from 0 to 2
                        // with lineEnd 15, so the title becomes "Shopping list"; a line made only
                        // of such characters clears the title.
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
                        // A first line of 200 characters from lineStart 2 is cut at 82; the second
                        // start check then ignores edits past that cut.
                        if (lineEnd > lineStart + 80) {
                            lineEnd = lineStart + 80;
                        }
                        if (start <= lineEnd) {
                            note.updateTitle(TextUtils.substring(builder, lineStart, lineEnd).replace("\ufffc", "").trim(), false, true);
                        }
                        return;
                    }
                }
            }
        }
    }

    static void jumpToSpanOf(FiiNote note, com.selrara.fiinote.storage.NoteItem page, int index) {
        note.selectItem(page, index);
    }

    /**
     * Puts the caret on the index-th TextMarkerSpan counted across the page: first the page text,
     * then each layer item in list order, with an ElementChange's children after the node's own
     * text. Nothing happens unless the page's text is the text shown in the editor, or when index
     * is past the last marker.
     */
    final void selectItem(com.selrara.fiinote.storage.NoteItem page, int index) {
        if (page.text != page.shownText) return;
        int cnt = 0;
        if (page.text != null) {
            TextMarkerSpan[] visSpans = page.text.getSpans(0, page.text.length(), TextMarkerSpan.class);
            cnt += visSpans.length;
            if (index < cnt) {
                // visSpans.length - cnt + index is index minus the markers counted before this
                // text. Example: 2 markers in the page text and 3 in the first item; index 3 fails
                // the first test (3 < 2), then 3 < 5 picks spans[3 - 5 + 3], the item's second
                // marker.
                int pos = page.text.getSpanEnd(visSpans[visSpans.length - cnt + index]);
                // The caret goes one character before the span's end; a span ending at offset 0 is
                // skipped. Exceptions from a position outside the text are swallowed and the caret
                // stays.
                if (pos > 0) {
                    try {
                        editor.setSelection(pos - 1);
                        int savedMode = currentMode;
                        // bringPointIntoView runs with currentMode set to 1, and the saved mode is
                        // put back right after it.
                        currentMode = 1;
                        editor.bringPointIntoView(pos - 1);
                        currentMode = savedMode;
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
        }
        for (com.selrara.fiinote.model.NoteItem node = (com.selrara.fiinote.model.NoteItem) page.layer.head; node != null; node = (com.selrara.fiinote.model.NoteItem) node.next) {
            FiiSpannableStringBuilder nodeText = com.selrara.fiinote.model.ItemKinds.textOf(node);
            if (nodeText != null) {
                TextMarkerSpan[] spans = nodeText.getSpans(0, nodeText.length(), TextMarkerSpan.class);
                cnt += spans.length;
                if (index < cnt) {
                    int pos = nodeText.getSpanEnd(spans[spans.length - cnt + index]);
                    if (pos > 0) {
                        // Items outside the page text get the caret through placeCursorOnItem,
                        // using the page scale for the current font level.
                        placeCursorOnItem(node, pos, page.getScale(fontLevel));
                    }
                    return;
                }
            }
            if (node instanceof com.selrara.fiinote.model.ElementChange) {
                for (com.selrara.fiinote.model.NoteItem child : ((com.selrara.fiinote.model.ElementChange) node).children) {
                    FiiSpannableStringBuilder childText = com.selrara.fiinote.model.ItemKinds.textOf(child);
                    if (childText != null) {
                        TextMarkerSpan[] spans = childText.getSpans(0, childText.length(), TextMarkerSpan.class);
                        cnt += spans.length;
                        if (index < cnt) {
                            int pos = childText.getSpanEnd(spans[spans.length - cnt + index]);
                            if (pos > 0) {
                                placeCursorOnItem(child, pos, page.getScale(fontLevel));
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Index 0 is "all pages", 1 the reports entry, 2 to 6 the categories and 7 the tag entry;
     * showPopupMenu indexes this array with the page kind.
     */
    private static String[] getMenuItems(Context ctx) {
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

    /**
     * Acts only while the keyguard restricts input; it clears stateHolder and marks the page as
     * shown on the lock screen. From API 16 a secure keyguard only lets the window show over it,
     * while a non-secure but locked one is dismissed. clearWindowFlags removes both flags again.
     */
    private void autoUnlock() {
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            stateHolder.clear();
            shownOnLockScreen = true;
            // isKeyguardSecure and isKeyguardLocked exist only from API 16. Older versions get
            // both flags at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (keyguardManager.isKeyguardSecure()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                } else if (keyguardManager.isKeyguardLocked()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        }
    }

    private void importOldVersionFolder() {
        // The state moves to 2 before the import, so a later call skips it even if the import
        // fails. A missing folder, or one holding a ".fiinote_import" file, is not imported.
        if (oldVersionImport == 1) {
            oldVersionImport = 2;
            File f = new File(oldVersionImportPath);
            if (f.exists()) {
                if (!new File(f, ".fiinote_import").exists()) {
                    com.selrara.fiinote.storage.transfer.local.ImportHelper.importFolder(this, f, com.selrara.fiinote.storage.NoteStorage.notesStore());
                }
            }
        }
    }

    private void scheduleDeferredStart() {
        // Only scheduled while lineSpacing is 0, with a 250 ms delay.
        if (lineSpacing == 0) {
            uiHandler2.postDelayed(new SaveSharedUrlTask(this), 250L);
        }
    }

    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void showGpuWarning() {
        topMenu3.show(getString(R.string.disable_gpu), getString(R.string.compatible), new EnableFeatureListener(this), getString(R.string.preference), new OpenDevSettingsListener(this), null, true, true, false, 0, true, false);
    }

    /**
     * Every exit of showPage's prompt chain calls this, so the next updateToolbar compares against
     * the book shown last; savedNote is null when no page is open.
     */
    private void afterPrompt() {
        savedBook = com.selrara.fiinote.storage.AppSettings.currentBook;
        savedNote = com.selrara.fiinote.storage.AppSettings.currentNote == null ? null : com.selrara.fiinote.storage.AppSettings.currentNote.id;
    }

    /**
     * Three outcomes, each recording the current book. "##all" in the notes store only records it.
     * The middle test groups as (fromBrowser && (paid user || folder name)) || (savedBook set,
     * mode not 6, savedBook neither trash nor archive, and savedBook differing from the current
     * book), then shows the prompt naming the book with a "more" button. Example: savedBook
     * "##notes/Work" and current "##notes/Home" in mode 0 show it; a null savedBook stops the
     * second group before equals runs.
     */
    private void updateToolbar() {
        String leaf = com.selrara.fiinote.storage.NoteStorage.pathTail(com.selrara.fiinote.storage.AppSettings.currentBook);
        if (com.selrara.fiinote.storage.NoteStorage.isNotesPath(com.selrara.fiinote.storage.AppSettings.currentBook) && "##all".equals(leaf)) {
            afterPrompt();
        } else if (fromBrowser && (com.selrara.fiinote.storage.AppSettings.load(null).paidUser || com.selrara.fiinote.storage.NoteStorage.isFolderName(leaf)) || (null != savedBook && currentMode != 6 && !com.selrara.fiinote.storage.NoteStorage.isTrashPath(savedBook) && !com.selrara.fiinote.storage.NoteStorage.isArchivePath(savedBook)) && !savedBook.equals(com.selrara.fiinote.storage.AppSettings.currentBook)) {
            afterPrompt();
            topMenu3.show(getString(R.string.prompt_cur_book).replace("%s", com.selrara.fiinote.storage.NoteStorage.displayPath(this, com.selrara.fiinote.storage.AppSettings.currentBook)), null, null, getString(R.string.more_), new ShowNavigationListener(this), null, true, true, true, 0, com.selrara.fiinote.storage.NoteStorage.isTrashPath(com.selrara.fiinote.storage.AppSettings.currentBook), true);
        } else {
            afterPrompt();
        }
    }

    /**
     * A current book outside the notes store is replaced by "##notes/" plus the book name from the
     * settings, so the page always comes from the notes store. applyDefaultMode is set so that
     * showPage opens the page in the configured default mode.
     */
    private com.selrara.fiinote.storage.NoteEntry resolveNote() {
        String leaf = com.selrara.fiinote.storage.NoteStorage.pathTail(com.selrara.fiinote.storage.AppSettings.currentBook);
        if (!com.selrara.fiinote.storage.NoteStorage.isNotesPath(com.selrara.fiinote.storage.AppSettings.currentBook)) {
            leaf = com.selrara.fiinote.storage.AppSettings.load(null).getCurrentBookName();
            com.selrara.fiinote.storage.AppSettings.currentBook = "##notes/" + leaf;
        }
        com.selrara.fiinote.storage.BookHandle store = com.selrara.fiinote.storage.NoteStorage.storeFor(com.selrara.fiinote.storage.AppSettings.currentBook);
        com.selrara.fiinote.storage.AppSettings.applyDefaultMode = true;
        // launchMode 7 passes 1 to createNote. Every other mode passes 0.
        return store.createNote(this, leaf, null, launchMode == 7 ? 1 : 0);
    }

    /**
     * Prefers the page last opened, if it is not deleted and belongs to the current book;
     * otherwise the last note of the book named by the path tail; only when that book has none
     * does it fall back to resolveNote.
     */
    private com.selrara.fiinote.storage.NoteEntry resolveSpecial() {
        com.selrara.fiinote.storage.NoteEntry candidate = null;
        com.selrara.fiinote.storage.NoteEntry found = com.selrara.fiinote.storage.NoteStorage.findPage(com.selrara.fiinote.storage.AppSettings.load(null).currentPage, com.selrara.fiinote.storage.NoteStorage.storeFor(com.selrara.fiinote.storage.AppSettings.currentBook));
        if (found == null || !found.isDeleted()) {
            candidate = found;
        }
        if (null == candidate || !com.selrara.fiinote.storage.NoteStorage.matchesFolder(candidate, com.selrara.fiinote.storage.AppSettings.currentBook)) {
            String leaf = com.selrara.fiinote.storage.NoteStorage.pathTail(com.selrara.fiinote.storage.AppSettings.currentBook);
            com.selrara.fiinote.storage.NoteEntry byTitle = com.selrara.fiinote.storage.NoteStorage.notesStore().getLastNote(leaf);
            if (byTitle == null) {
                return resolveNote();
            }
            return byTitle;
        }
        return candidate;
    }

    public final void confirmDeletePage() {
        ViewUtils.newDialogBuilder(this).setPositiveButton(R.string.delete, new DiscardChangesListener(this)).setNegativeButton(android.R.string.cancel, new CancelDialogListener(this)).setCancelable(true).setTitle(R.string.prompt).setMessage(R.string.prompt_delete_current_page).show();
    }

    public final void openDefaultPage() {
        openNoteIfUnlocked(resolveNote(), 0);
    }

    /**
     * Still locked: the show-when-locked and dismiss flags are cleared so the window does not stay
     * over the lock screen. Unlocked: the current page is opened through OpenCurrentNoteTask.
     */
    public final void handleKeyguardOpen() {
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            clearWindowFlags();
        } else {
            ViewUtils.runChecked(this, new OpenCurrentNoteTask(this), true);
        }
    }

    /**
     * The panel is inflated into pageScrollFrame's panel parent, and SearchPanel gets mode 0 with
     * no link, unlike the edit case in onMenuItemSelected, which passes mode 1 and the selected
     * link.
     */
    public final void showSearchPanel() {
        View panel = pageScrollFrame.showLayout(R.layout.search, true, true, pageScrollFrame.panelParent, false);

        new com.selrara.fiinote.leftmenu.SearchPanel(this, panel, 0, null, 0, 0, null);
    }

	/**
	 * Bound in onCreate to R.id.editNoteLayout and registered for context menus;
	 * onCreateContextMenu compares the view against it to build the span menu.
	 */
	public BgView background;
	


	

	
	/**
	 * Vertical target of a JUMP_POSITION jump; showPage moves there with cursorColumn as x after
	 * setting jumpZoom.
	 */
	public int jumpY;

	/**
	 * Id of the page moveToTrash just sent to the trash. showPage shows the undo prompt once for
	 * it and clears it; while it is set openCurrentNote(boolean) skips its empty-book toast.
	 */
	public String currentNoteName;

	/**
	 * Resolves the page to show: the page from the settings' currentPage in the current book,
	 * unless deleted; otherwise the last note of the settings' book in the notes store, else a new
	 * one, with a special folder replaced by "##all". Only that fallback rewrites currentBook to
	 * "##notes/" plus the folder.
	 */
	public final NoteEntry currentNote() {
		NoteEntry info = NoteStorage.findPage(AppSettings.load(null).currentPage, NoteStorage.storeFor(AppSettings.currentBook));
		if(info!=null && info.isDeleted())
			info = null;
		if(info==null){
			String folder = AppSettings.load(null).getCurrentBookName();
			BookHandle store = NoteStorage.notesStore();
			info = store.getLastNote(folder);
			if(info == null){
				if(NoteStorage.isSpecialFolder(folder)){
					folder = "##all";
				}
				info = store.createNote(this, folder, null, 0);
			}
			AppSettings.currentBook = "##notes/"+folder;
		}
		return info;
	}

	public final void refreshPanel() {
		if(!NoteStorage.isTrashPath(AppSettings.currentBook))
			topMenuController.pageTitle.reset();
		else																															
			if(topMenuController.toolbarHelper.titleView!=null)	topMenuController.toolbarHelper.titleView.reset();
	}
	
	/**
	 * Picks the image of the page button. Without a page it is the menu icon, white on a black
	 * theme and dark otherwise. With a page the entry's marks decide, in order: claimed, playing,
	 * then colour; without any mark the menu icon returns, plus the cred background while helpSet
	 * is 2 and the screen is not locked.
	 */
	public final void updateMenuIcon(){
		int icon = com.selrara.fiinote.R.drawable.menu_b;
		
			if(AppSettings.currentNote==null){
				topMenuController.otherButton.setImageResource(ThemeColors.backgroundColor==Color.BLACK? com.selrara.fiinote.R.drawable.menu_w : icon  );
				ViewUtils.styleIcon(topMenuController.otherButton);
			}else{
				NoteEntry eo = NoteStorage.storeFor(AppSettings.currentNote.folder).find(AppSettings.currentNote.id);
				if(eo!=null && (eo.color!=0 || eo.claimed || eo.playing)){
					Drawable d;
					if(eo.claimed){
						// newDrawable().mutate() gives this drawable its own state, so the colour
						// filter set below does not change the drawable other views get from the
						// same resource.
						d = getResources().getDrawable(com.selrara.fiinote.R.drawable.claim).getConstantState().newDrawable().mutate();
					}else if(eo.playing){
						d = getResources().getDrawable(com.selrara.fiinote.R.drawable.play2).getConstantState().newDrawable().mutate();
						// Without a pen colour, the play icon is
						// white on any other background and black on black.
						d.setColorFilter(eo.color!=0 ? AppSettings.penColors[eo.color-1] : ThemeColors.backgroundColor != Color.BLACK ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_ATOP);
					}else{
						d = getResources().getDrawable(com.selrara.fiinote.R.drawable.fav_b).getConstantState().newDrawable().mutate();
						// eo.color is 1-based here, and 0 means no colour.
						d.setColorFilter(AppSettings.penColors[eo.color-1], PorterDuff.Mode.SRC_ATOP);
					}
					// The bitmap is scaled from the baseline dpi to the screen density.
					if(d instanceof BitmapDrawable) ((BitmapDrawable)d).setTargetDensity((int)(DisplayMetrics.DENSITY_DEFAULT*AppSettings.density));
					topMenuController.otherButton.setImageDrawable(d);
				}else{
					topMenuController.otherButton.setImageResource(ThemeColors.backgroundColor==Color.BLACK? com.selrara.fiinote.R.drawable.menu_w : icon );
					ViewUtils.styleIcon(topMenuController.otherButton);
					if(AppSettings.load(null).helpSet==2 && !keyguardManager.inKeyguardRestrictedInputMode())	topMenuController.otherButton.setBackgroundResource(com.selrara.fiinote.R.drawable.cred);
				}
			}
	}

	/**
	 * A page with bgStyle 0 takes colour, image and opacity from its book's config, any other
	 * style uses its own. The date shown is the entry's modified time, or the page's when no entry
	 * is found, and a time of 0 leaves the calendar on today.
	 */
	public final void showSelectedNote() {
		if(AppSettings.currentNote==null) return; 
		
			if(AppSettings.currentNote.bgStyle==0){
				NoteConfig config = NoteStorage.storeFor(AppSettings.currentNote.folder).getConfig(NoteStorage.pathTail(AppSettings.currentNote.folder));
				background.applyBackground(config.color, config.image, config.opacity, AppSettings.currentNote.isDark());
			}else{
				background.applyBackground(AppSettings.currentNote.bgColor, AppSettings.currentNote.bgImage, AppSettings.currentNote.bgStyle, AppSettings.currentNote.isDark());
			}

			ThemeColors.applyTheme(AppSettings.currentNote.isDark());
			editor.applyTextColor();
			AppSettings.setCurrentBook(AppSettings.currentBook);
			final NoteEntry eo = NoteStorage.findPage(AppSettings.currentNote.id, NoteStorage.storeFor(AppSettings.currentNote.folder));
			refreshPanel();
            topMenuController.refreshPage();
			final long time;
			time = eo==null? AppSettings.currentNote.modified: eo.modified;
			Calendar cal = Calendar.getInstance();
			if(time!=0) cal.setTimeInMillis(time);
			updateButtons();
			topMenuController.year = cal.get(Calendar.YEAR);
			topMenuController.month = cal.get(Calendar.MONTH);
			topMenuController.day = cal.get(Calendar.DAY_OF_MONTH);
			drawerController.update();
	}

	/**
	 * Outside the trash, the file menu replaces the toolbar only in mode 0 while the editor is
	 * editing an editable page; the toolbar turns INVISIBLE, so its space is kept. In the trash
	 * only toolbarHelper is shown.
	 */
	public final void updateButtons() {
		final boolean notTrash = !NoteStorage.isTrashPath(AppSettings.currentBook);
		if(notTrash) {
			if(currentMode == 0 && editor.editing && AppSettings.currentNote!=null && AppSettings.currentNote.isEditable()){
				topMenuController.fileMenu.show();
				topMenuController.toolbar.setVisibility(View.INVISIBLE);
			}else{
				topMenuController.toolbar.setVisibility(View.VISIBLE);
				topMenuController.fileMenu.hide();
			}
			topMenuController.toolbarHelper.hide();
		}else{
			topMenuController.toolbar.setVisibility(View.INVISIBLE);
			topMenuController.toolbarHelper.show();
			topMenuController.fileMenu.hide();
		}
	}

	

	// Duration follows a sine-eased distance, driven by the fling speed when there is one.
	final void startScroll(int y, final int dy, int vel) {
		int sx = AppSettings.scrollRange;
		int half = sx/2;
		float a = (float)((Math.min(1f, Math.abs(dy)*1f/sx) -.5f)*0.4712389167638204); 
		float dx = half*(float)Math.sin(a)+half;
		int speed = Math.abs(vel);
		int t = speed>0 ? Math.round(1000f*Math.abs(dx/speed))*4 : (int)(((float)Math.abs(dy)/sx+3f)*100f);
		t = Math.min(t, 650);
		
		pageScrollFrame.animateScroll(y, dy, t); 
	}

		
	
		
		public final void runLater(final int line, final int cursor, final int x, final boolean keepText){
			ViewUtils.runChecked(this, new RunLaterTask(this, keepText, line, cursor, x), true);
	}
		
	/**
	 * Besides the base class's editor, the font also goes to the table edit box, when there is
	 * one, and to the top menu.
	 */
	@Override
	public final void applyTypeface(Typeface typeface) {
		super.applyTypeface(typeface);
		if(editor.tableEditor!=null)	editor.tableEditor.editBox.setTypeface(typeface);
		topMenuController.setTypeface(typeface);
	}

	/**
	 * A null button restores input after the chooser: menu 0 of topMenu3 closes, mode 5 is
	 * requested, and the edit box, if visible, reopens the handwriting pad when previousMode is 2,
	 * or 3 with handwriteFirst on, and the soft keyboard otherwise. With a button a
	 * keyboard/handwrite dropdown opens below it.
	 */
	public final void showInputMenu(View btn) {
	    if(btn==null) {
	    	topMenu3.hide(0);
	    	handleKey(5, false);
	    	if(topMenuController.menuGroup.selectedButton!=null) topMenuController.menuGroup.selectedButton.setSelected(true);
	    	if(editor.tableEditor.editBox.getVisibility()==View.VISIBLE){
	  		if(previousMode==2 || previousMode==3 && AppSettings.load(null).handwriteFirst){
	  			editor.inputHandler.open();
	  		}else{
	  			inputMethodManager.showSoftInput(editor.tableEditor.editBox, 0);
	  		}
	    	}
	    } else {
	      setKeyboardShown(true);
	      String[] values = new String[] { getString(com.selrara.fiinote.R.string.keyboard), getString(com.selrara.fiinote.R.string.handwrite) };
	    	
	      // The list is at least 150 dp and at least as wide as the button, centred under it.
	      // Example: density 2 and a 100 px button give 300 px and x = (100 - 300) / 2 = -100.
	      int maxWidth = (int)(150*AppSettings.density);
	      EditorFocusListener listener = new EditorFocusListener(this);
	      int w = btn.getWidth();
	      if(maxWidth<w) maxWidth=w;
	      SelectableArrayAdapter adapter = new SelectableArrayAdapter<>(this, com.selrara.fiinote.R.layout.popup_menu_list_item2, com.selrara.fiinote.R.id.list_item_tv, values);
	      DropdownMenu pu3 = new DropdownMenu(this, adapter, -1, maxWidth);
	      pu3.listener = listener;
	      int x = w >0? (-maxWidth+w)/2: 0; 
	      pu3.popupWindow.showAsDropDown(btn, x, 0);
	    }
	  }

  /**
   * Besides a line, this holds the jump request that showPage handles once the page is shown:
   * JUMP_POSITION, JUMP_SPAN, JUMP_ITEM or OPEN_ATTACHMENT; showPage sets it back to 0.
   */
  public int cursorLine;
  public int cursorColumn;
  public float jumpZoom;


  public SpannableStringBuilder playIcon;

  /**
   * Puts a loaded page into the editor, in order: clear messages and prompts of the last page,
   * bind the page and book, write back a restored page, reset editor state and metrics, show text
   * or the locked placeholder, restore the caret, choose the mode, run the start action and the
   * jump in cursorLine, then show at most one prompt. Everything from the page binding on runs
   * only when CloudAccount.getInstance() is not null.
   */
  public final void showPage(NoteItem note,boolean keepZoom,int searchType,String searchText,int initialMode,boolean searchReplace)
  {  
    // Prompts 12 to 14 belong to the page being left, so they are closed before the new page
    // shows.
    this.autoSaver.hide();
    this.topMenu3.hide(12);
    this.topMenu3.hide(13);
    this.topMenu3.hide(14);

    // Taken once: the start action runs for this call only, and a showPage that returns early into
    // openPage has already dropped it.
    int initialAction=pendingAction;
    pendingAction=0;
    
    DataFlusher.flush();
    
    Log.d( "FreeNote","showPage: "+note.id);    
    
    uiHandler2.removeMessages(1);
    uiHandler2.removeMessages(9);
    uiHandler2.removeMessages(10);
    uiHandler2.removeMessages(11);
    
    final CloudAccount wa=CloudAccount.getInstance();
    if(wa!=null) 
    {
      // A page not loaded yet (and not shown as corrupt) is sent back through openPage with the
      // entry from storage, or currentNote() if the entry is gone; the pending align index, query
      // and layout index go with it and are reset. The return leaves the synchronized block and
      // its lock.
      synchronized(wa.syncLock) 
      {
        if(!keepZoom && !note.isLoaded()) 
        {
          AppSettings.prepare();
          final NoteEntry ne=NoteStorage.findPage(note.id,NoteStorage.storeFor(note.folder));
          openPage(ne==null?this.currentNote():ne,0L,AppSettings.lastAlignIndex,AppSettings.pendingQuery,AppSettings.lastLayoutIndex,false,true);
          AppSettings.lastAlignIndex=-1;
          AppSettings.pendingQuery=null;
          AppSettings.lastLayoutIndex=-1;
          return;
        }
        AppSettings.currentNote=note;
      }
    
      EditorCore.currentPageId=note.id;
      EditorCore.onPageChanged();

      canShowKeyboard=true;
      uiHandler2.sendEmptyMessageDelayed(9,100L);

      // The book follows the page's folder; a page of the all-notes book selects "##notes/##all".
      if(!NoteStorage.sameFolderAs(note.folder,AppSettings.currentBook))
      {
        if(NoteStorage.isAllBook(note.folder))
          AppSettings.setCurrentBook("##notes/##all");
        else
          AppSettings.setCurrentBook(note.folder);
      }
      // Neighbours of the page in the current book, used for turning to the previous and next
      // page.
      AppSettings.previousEntry=NoteStorage.storeFor(AppSettings.currentBook).findLeftEntry(note.id,AppSettings.currentBook);
      AppSettings.nextEntry=NoteStorage.storeFor(AppSettings.currentBook).findRightEntry(note.id,AppSettings.currentBook);
    
      // Set by onResume for a fiinote_restore link: the page just loaded is written into its entry
      // and saved, holding the account's sync lock and then NoteStorage.lock, in that order.
      if(needsRefresh)
      {
        needsRefresh=false;
        final boolean same=note.isAttachmentsReady();
        final BookHandle wb=NoteStorage.storeFor(note.folder);
        synchronized(wa.syncLock) 
        {
          synchronized(NoteStorage.lock) 
          {
            NoteEntry ne=wb.find(note.id);
            if(ne!=null) 
            {
              ne.update(note,same);
              wb.savePage(this, ne);
            }
          }
        }
      }
    
      // Undo history never crosses pages.
      historyManager.clear();
      WriteState.getInstance().apply(this,AppSettings.currentNote.getTextSize(fontLevel));
    
      updateMenuIcon();
      showSelectedNote();
    
      if(AppSettings.currentNote!=null)
      {
        // Pages with calculations start from a zero result and run the idle timer after 1200 ms.
        if(AppSettings.currentNote.calcCount>0)
        {
          this.calcState=SafeDecimal.ZERO;
          idleTimer.schedule(1200L);
        }
      }
    
      AppSettings.currentNote.prepare();
      BitmapSaver.DocumentStore.set(AppSettings.currentNote.getAttachDir(), 0, AppSettings.currentNote);
    
      editor.resetState();
    
      editor.setRTL(AppSettings.currentNote.rightToLeft);
      editor.tableEditor.editBox.setRTL(AppSettings.currentNote.rightToLeft);
      applyTypeface(AppSettings.loadTypeface(AppSettings.currentNote.getFontName()));
    
      // A grid too fine to draw at a scale below 0.2 is switched off on the page itself (gridSize
      // -1, gridMode 0), but only when the page has no page style of its own.
      if(AppSettings.currentNote.layer.pageStyle==null && AppSettings.currentNote.gridSize>0 && AppSettings.currentNote.getScale(fontLevel)<0.2f)
      {
        AppSettings.currentNote.gridSize=-1;
        AppSettings.currentNote.gridMode=0;
      }
      editor.scrollController.resetPosition();     
      // Text size is 22 dp times the page scale. Example: scale 1.5 and density 2 give 66 px, for
      // the editor and the table edit box alike.
      editor.getPaint().setTextSize(AppSettings.currentNote.getScale(fontLevel)*22.0F*AppSettings.density);
      editor.tableEditor.editBox.getPaint().setTextSize(AppSettings.currentNote.getScale(fontLevel)*22.0F*AppSettings.density);

      editor.inputHandler.cancel();
      editor.selection.reset();
      editor.cache.clear();
    
      editor.zoom=1.0F;
      editor.scrollTo(0, 0);
    
      pageDirty=false;
    
      scrolling=true;
      editor.setLineSpacing(0.0F,AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()]);
      editor.tableEditor.editBox.setLineSpacing(0.0F,AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()]);
      // Left padding is 14 dp plus the page's left margin at page scale, right padding 14 dp.
      // Example: margin 10, scale 1.5, density 2 give (14 + 15) * 2 = 58 px left and 28 px right.
      editor.setPadding((int)((14.0F+AppSettings.currentNote.getLeftMargin()*AppSettings.currentNote.getScale(fontLevel))*AppSettings.density),(int)(0.0F*AppSettings.density),(int)(14.0F*AppSettings.density),0);
    
      // Reuse the remembered password to open an encrypted page, or forget it
      if(!AppSettings.lockOnShow && AppSettings.password!=null && (AppSettings.currentNote.password==null || AppSettings.password.equals(AppSettings.currentNote.password)))
      {
        // With lockOnShow off and a remembered password that the page shares or the page has none,
        // an encrypted page without its own password is decrypted; a failing decrypt is ignored
        // and the page stays locked. In every other case the page's password is dropped.
        if(AppSettings.currentNote.encrypted && AppSettings.currentNote.password==null)
        {
          try
          {
            AppSettings.currentNote.decrypt(AppSettings.password);
          }
          catch(Exception ex){}
        }
      }
      else
        AppSettings.currentNote.password=null;

      // A page still locked is shown as a placeholder: its layer is cleared and the editor shows
      // the title, a hint and an icon. Open panels close, pendingMode keeps only 0 or 6, and the
      // start action is dropped.
      if(AppSettings.currentNote.encrypted && AppSettings.currentNote.password==null)
      {
        AppSettings.currentNote.lock();
        AppSettings.currentNote.layer.clear();
        FiiSpannableStringBuilder editable=new FiiSpannableStringBuilder(AppSettings.currentNote.getTitle()+"\n");
        // The background span covers the title but not the line break after it.
        editable.setSpan(new FiiBackgroundSpan(),0,editable.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String m=getString(R.string.clickhere2opensecret);
        editable.append(m);
        editable.append('\uFFFC');

        {
          // start is where the hint begins. Example: title "Diary" gives "Diary\n" (6 chars); a
          // 20-char hint and the object character make 27, so start = 27 - 20 - 1 = 6. The first
          // span covers 6..27 with data "0_" plus the hint, the second 6..26.
          int start=editable.length()-m.length()-1;
          editable.setSpan(new IconSpan(15,0,null),editable.length()-1,editable.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          SpanUtils.applySpan(editable,start,editable.length(),1,"0_"+m.trim());
          SpanUtils.applySpan(editable,start,editable.length()-1,70,0.0F);
        }

        editor.setText(editable);

        if(pageScrollFrame.isOpen()) pageScrollFrame.closeMenu(true);
        if(editor.overlay.isShowing()) editor.overlay.hide();
        if(editor.calcPanel.isVisible()) editor.calcPanel.hide();
        if(autoSaver.isShowing()) autoSaver.hide();
        if(editor.scrollController.isActive()) editor.scrollController.deactivate(true);
        if(editor.inputHandler.isActive()) editor.inputHandler.finish();
        if(documentController.isShowing()) documentController.hide();
        topMenu3.hideAll();
        if(pendingMode!=0 && pendingMode!=6)
          pendingMode=0;
        initialAction=0;
      }
      else
      {
        try {
          // shownText is set to the stored text before loading; when buildContent gives null the
          // editor shows that text directly and both fields become the editor's Editable, so
          // typing changes the page. Otherwise the built content is shown and text stays a
          // separate object.
          AppSettings.currentNote.shownText=AppSettings.currentNote.text;
        
          AppSettings.currentNote.load(this);

          FiiSpannableStringBuilder s=AppSettings.currentNote.buildContent(0,0,0.0F);
          if(s==null)
          {
            if(AppSettings.currentNote.text!=null)
            {
              // Strip carriage returns from the stored text
              int pos=0;
              try{
                // pos is not advanced, because the delete shifts the next character into pos.
                // Example: "a\r\nb" becomes "a\nb" and the page is marked changed.
                while((pos=TextUtils.indexOf(AppSettings.currentNote.text,'\r',pos))!=-1)
                {
                  AppSettings.currentNote.text.delete(pos, pos+1);
                  AppSettings.currentNote.textModified=true;
                  AppSettings.currentNote.changed=true;
                }
              }catch(Exception ex){}
            }
        
            editor.setText(AppSettings.currentNote.text==null?new FiiSpannableStringBuilder():AppSettings.currentNote.text);
            AppSettings.currentNote.text=AppSettings.currentNote.shownText=(FiiSpannableStringBuilder)editor.getText();
            
            ContentCache.load(AppSettings.currentNote.layer);
          }
          else {
            editor.setText(s);
            AppSettings.currentNote.shownText=(FiiSpannableStringBuilder)editor.getText();
            AppSettings.currentNote.afterLoad();
          }
        } catch (final Exception e) {
          // A failed load shows the stack trace in a dialog and showPage goes on with whatever the
          // editor holds.
          DialogHelper.showTitledMessage(this, R.string.prompt_error, ViewUtils.stackTraceOf(e));
        }
        // A page changed by its load, as one filled from a template is, names that template in a
        // toast when its config asks for the hint.
        if(AppSettings.currentNote.changed)
        {        
          final NoteConfig nc=AppSettings.currentNote.getConfig();
          if(nc!=null && nc.name!=null && nc.showHint) 
            showToast((CharSequence)(getString(R.string.template)+": "+nc.name), Toast.LENGTH_SHORT);
        }
      }
    
      scrolling=false;
    
      // The saved caret is restored only when the editor shows the page's own text (the
      // direct-text case above); pages that start at the top, and built content, always begin at
      // 0.
      if(AppSettings.currentNote.text!=null && AppSettings.currentNote.text==AppSettings.currentNote.shownText)
      {
        if(AppSettings.currentNote.startsAtTop())
        {
          gestureHandler.forget(AppSettings.currentNote.id);
          editor.setSelection(0);
        }
        else
        {
          int len=AppSettings.currentNote.text.length();
          // The saved offset is read for this page id and modified time, then clamped to the text.
          // Example: saved 500 on a 120-char text puts the caret at 120.
          int curSel=gestureHandler.restore(AppSettings.currentNote.id,AppSettings.currentNote.modified);
          try 
          {
            if(curSel<len)
              editor.setSelection(curSel);
            else
              editor.setSelection(len);
          } catch (Exception ex) {}
        }
      }
      else 
      {
        gestureHandler.forget(AppSettings.currentNote.id);
        editor.setSelection(0);
      }
    
      this.pageScrollFrame.closeMenu(true);
    
      if(pendingMode==6)
        editor.zoom=editor.scrollController.getFitZoom();
    
      // Mode choice. Unless pendingMode is 6, a corrupt page, storage that changed, no book, or a
      // special or new book open in view mode 0. Otherwise, when pendingMode is 0 and a default
      // mode is due and allowed, calculation pages get 7 and other pages defState; every other
      // case keeps pendingMode.
      if(pendingMode!=6 && (keepZoom || NoteStorage.isChanged() || AppSettings.currentBook==null || NoteStorage.isSpecialOrNew(AppSettings.currentBook)))
      {
        AppSettings.applyDefaultMode=false;
        checkAndLoad(0,false,true,false);
      }
      else if(pendingMode==0 && AppSettings.applyDefaultMode && AppSettings.currentNote.allowsDefaultMode())
      {
        AppSettings.applyDefaultMode=false;

        int mode;
        if(AppSettings.currentNote.calcCount>0)
          mode=7;
        else
          mode=AppSettings.load(null).defState;
      
        // Default mode 5 becomes 3 when annotationMode is on. Example: defState 5 with annotation
        // opens mode 3, without it mode 5.
        checkAndLoad(mode==5 && AppSettings.load(null).annotationMode?3:mode,false,true,false);
      
        if(!AppSettings.load(null).annotationMode)
        {
          AppSettings.load(null).getClass();
        }
      }
      else 
      {
        AppSettings.applyDefaultMode=false;
      
        checkAndLoad(pendingMode,false,true,false);
      
        if(currentMode==7)
          editor.calcPanel.refreshIfVisible();
      }
    
      // Runs the start action taken on entry: 1 applies the content helper, 2 pastes, 3 to 6 open
      // a settings menu, 7 to 12 the pay bar or a purchase, 13 the settings menu, 14 and 15 the
      // drawer. Here 1 and 2 run on any page; switchToNote's same-page branch runs them only on a
      // blank, never modified page.
      if(!keepZoom)
      {
        if(initialAction==1)
        {
          contentHelper.reload();
          contentHelper.apply();
        }
        else if(initialAction==2)
          clipboardController.paste();
        else if(initialAction==7)
          PayBarController.show(this,true);
        else if(initialAction==8) 
          PayBarController.show(this,false);
        else if(initialAction==9) 
          PayBarController.startPurchase(this,true,0);
        else if(initialAction==10) 
          PayBarController.startPurchase(this,true,1);
        else if(initialAction==11) 
          PayBarController.startPurchase(this,false,0);
        else if(initialAction==12) 
          PayBarController.startPurchase(this,false,1);
        else if(initialAction==3)
          QuickLaunchPanel.openSkinMenu(this,SettingsMenu.pageSettingsAction);
        else if(initialAction==4)
          QuickLaunchPanel.openTemplateMenu(this,SettingsPanel.touchListener);
        else if(initialAction==5)
          QuickLaunchPanel.openKeyboardMenu(this,SettingsMenu.editSettingsAction);
        else if(initialAction==6)
          QuickLaunchPanel.openWriteMenu(this,SettingsMenu.editSettingsAction);
        else if(initialAction==13)
        {
          pageScrollFrame.showLayout(R.layout.nest_menu_set_layout, false, true, null, false);
          new SettingsMenu(this,false);
        }
        else if(initialAction==14)
          drawerController.setExpanded(true);
        else if(initialAction==15)
        {
          drawerController.setExpanded(false);
          com.selrara.common.NoticeDialogs.show(this);
        }
      }
    
      if(cursorLine>0) 
      {
        // A position jump applies only in mode 3: stored zoom, then a move to (cursorColumn,
        // jumpY).
        if(currentMode==3 && cursorLine==JUMP_POSITION)
        {
          cursorLine=0;
          editor.zoom=jumpZoom;
          editor.move(cursorColumn,jumpY,true);
        }
        else if(currentMode==3 && cursorLine==JUMP_SPAN)
        { 
          cursorLine=0;
        
          // A span jump posts SelectItemTask only when editorState indexes one of the page's
          // LineSpans.
          LineSpan[] list = AppSettings.currentNote.text.getSpans(0,AppSettings.currentNote.text.length(),LineSpan.class);
          if(editorState<list.length) editor.post(new SelectItemTask(this,list));
        }
        else if(cursorLine==JUMP_ITEM)
        {
          cursorLine=0;
        
          com.selrara.fiinote.model.NoteItem o=null;
          int index=0; 
          // editorState counts layer items from the head. Example: editorState 2 stops on the
          // third item; a list of two items leaves o null and nothing happens.
          o=(com.selrara.fiinote.model.NoteItem)AppSettings.currentNote.layer.head;
          while(o!=null && index!=editorState)
          {
            o=(com.selrara.fiinote.model.NoteItem)o.next;
            ++index;
          }
          if(o!=null && o instanceof AttachmentItem)
          {
            // An attachment target is selected in mode 4, and the follow-up runs as a posted task
            // after this pass.
            checkAndLoad(4,false,false,true);
            editor.selection.select(o,false);
            editor.post(new RunDeferredEditTask(this));
          }
        }
        else if(cursorLine==OPEN_ATTACHMENT)
        {
          cursorLine=0;
        
          com.selrara.fiinote.model.NoteItem o=null;
          int index=0; 
          o=(com.selrara.fiinote.model.NoteItem)AppSettings.currentNote.layer.head;
          while(o!=null && index!=editorState)
          {
            o=(com.selrara.fiinote.model.NoteItem)o.next;
            ++index;
          }
          if(o instanceof AttachmentItem)
          {
            // The page leaves editing first; a previewable file opens in PreviewDialog, any other
            // in the attachment picker, both with its index among the page's attachments. An item
            // the page does not list (-1) opens nothing.
            setEditing(false);
          
            int curSel=AppSettings.currentNote.indexOfAttachment((AttachmentItem)o);
            if(curSel!=-1)
            {
              File f=((AttachmentItem)o).resolveFile(AppSettings.currentNote);
              String label=AttachmentItem.displayName(((AttachmentItem)o).key);
              if(ViewUtils.isPreviewable(f.getName()))
                new PreviewDialog(this,Uri.fromFile(f).toString(),curSel,label,false).show();
              else
                attachmentPicker.showAttachment(f,curSel,((AttachmentItem)o).type,44,label,false,false);
            }
          }
        }
        cursorLine=0;
      } 
    
      // The touch time is reset only for pages not in mode 6 at zoom 1, and the caret blink
      // restarts in mode 0.
      if(currentMode!=6 && editor.zoom==1.0F)
      {
        lastTouchTime=System.currentTimeMillis();
        if(currentMode==0)
          editor.cursorDrawer.restart();
      }
      editor.invalidate();
      this.topMenuController.zoomInfo.invalidate();
    
      BrowserActivity.transitionPending=false;
    
      topMenuController.show(false,AppSettings.currentNote.isSideLayout());
      if(ViewModeUtils.isTextMode(currentMode)) try{inputMethodManager.restartInput(editor);}catch(Exception ex){}
    
      // Prompt chain: each prompt shown records the book with afterPrompt and returns, so later
      // ones wait for another showPage. The finally block clears fromBrowser on every exit,
      // including the early ones.
      try
      {
        // This flag marks a page shown as corrupt here: the prompt offers exit and revision
        // history, and the page is never bound to the editor.
        if(keepZoom)
        {
          attachmentPicker.close();
          topMenu3.show(getString(R.string.corrupt_page),
              getString(R.string.exit),new SaveAndExitListener(this),
              getString(R.string.revision_history),new DismissMenuListener(this),
              null,true,true,true,0, true,false);

          afterPrompt();
          return;
        }
        AppSettings.currentNote.attachEditor(editor);
        if(attachmentPicker.isShowing())
        {
          afterPrompt();
          return;
        }

        // Without loaded settings the method returns before afterPrompt runs.
        if(AppSettings.instance==null) return;
      
        hideKeyboard();
      
        // The data-source prompt shows on every page opened while the storage path differs from
        // the external storage root.
        if(AppSettings.load(null).storagePath!=null  && !new File(AppSettings.load(null).storagePath).equals(Environment.getExternalStorageDirectory()))
        {
          DataSourceChangedDialog ds=new DataSourceChangedDialog(this);
          topMenu3.show(getString(R.string.datasource_changed),
              getString(R.string.more_), ds,
              null,null,ds,true,false, false,9,true, false);
        
          afterPrompt();
          return;
        }
      
        if(toolbarVisible && !AppSettings.load(null).toolbarHintShown)
        {
          showToolbarHint();
          afterPrompt();
          return;
        }
      
        // The page only enters the recent list when no earlier prompt returned.
        AppSettings.addRecentPageId(note.id);
      
        if(NoteStorage.isChanged())
        {
          topMenu3.show(getString(R.string.need_recover),null,new ReloadListener(this),
              null,new ResetDocumentListener(this)
              ,null,true,true,true,0,true,false);
          afterPrompt();
          return;
        }
      
        if(RestoreState.justRestored)
        {
          RestoreState.justRestored=false;
          if(RestoreState.canUndo())
          {
            topMenu3.show(getString(R.string.undo_last_restore),null,new ImportConfirmListener(this),
                null,new DismissPopupListener(this)
                ,null,true,true,true,0,true,false);
            afterPrompt();
            return;
          }
        }
      
        if(this.currentNoteName!=null)
        {
          String name=this.currentNoteName;
          this.currentNoteName=null;
          topMenu3.show(getString(R.string.prompt_lastpage2trash),
              getString(R.string.undo),new MoveToFolderListener(this,name),null,null,null,true,false, true,0,true,true);
          afterPrompt();
          return;
        }
      
        if(searchType!=-1)
        {
          // Search types 5, 6, 7 and 9 to 15 are not searched here. The initial mode goes to the
          // search only for types other than 0 and 8 when it is above 0; otherwise the search
          // starts in mode 0.
          if(searchType!=5 && searchType!=6 && searchType!=7 && (searchType<9 || searchType>15))
          {
            if(searchType!=0 && searchType!=8 && initialMode>0)
              SearchHelper.find(this,initialMode,searchType,searchText,searchReplace?3:0,true);
            else
              SearchHelper.find(this, 0, searchType,searchText,searchReplace?3:0,true);
          }
        }
        else if(initialMode!=-1)
        {
          // Without a search, a requested initial mode reopens the page through
          // openNoteIfUnlocked, which passes it on as the align index.
          openNoteIfUnlocked(NoteStorage.findPage(AppSettings.currentNote.id, NoteStorage.storeFor(AppSettings.currentNote.folder)),initialMode);
        }
      
        if(contentHelper!=null && contentHelper.isShowing())  
        {
          afterPrompt();
          return;
        }
      
        // Offered only with a signed-in account, automatic attachment removal on, a page of a
        // cloud book and attachments not yet present.
        if(CloudAccount.getInstance().session!=null && AppSettings.load(null).autoDelAtt && NoteStorage.isCloudBook(AppSettings.currentNote.folder) && !AppSettings.currentNote.isAttachmentsReady())
        {
          topMenu3.show(getString(R.string.download_att),
              getString(R.string.download),new DownloadAttListener(this),null,null,null,true,false, true,0,false,true);
          afterPrompt();
          return;
        }
      
        if(AppSettings.currentNote.layer.frames.count>0 && currentMode!=6)
        {
          topMenu3.show(getString(R.string.fpt_tips1),playIcon,new FptTipsListener(this),null,null,null,true,false, true,0,true,true);
          afterPrompt();
          return;
        } 
      
        // trialDate 0 on a device isDeviceValid rejects, or 1 on one it accepts, is replaced by
        // the current time.
        if((AppSettings.load(this).trialDate==0L && !AppSettings.isDeviceValid(this)) || (AppSettings.load(this).trialDate==1L && AppSettings.isDeviceValid(this))) AppSettings.setTrialDate(System.currentTimeMillis());
        
        // The banner needs a page never modified, trialDate other than 1, a device isDeviceValid
        // rejects, and trialDate 0 or older than 604800000 ms (seven days). It does not end the
        // chain.
        if(AppSettings.currentNote.modified==0L && AppSettings.load(this).trialDate!=1L && !AppSettings.isDeviceValid(this) && (AppSettings.load(this).trialDate==0L || System.currentTimeMillis()-AppSettings.load(this).trialDate>604800000L))
        {
          editor.bannerBar.show();
        }
           
        // Days left until the VIP subscription expires, -1 when not within 30 days
        CloudAccount account=CloudAccount.getInstance();
        int day;
        if(account.session!=null && account.userId!=null && account.vip && account.pendingOrder==null && account.plan!=0)
        {
          // Division truncates toward zero. Example: expiry 5.5 days away gives 5 and the prompt
          // shows; under one day left gives 0, which the day > 0 test does not show.
          long days=(account.expireTime*1000L-System.currentTimeMillis())/86400000L;
          if(days<=30L && days>=0L)
            day=(int)days;
          else
            day=-1;
        }
        else
          day=-1;
          
        if(day>0)
        {
          topMenu3.show(getString(R.string.vip_expire).replace("%s", String.valueOf(day)),
              getString(R.string.order),new ShowSettingsDialogListener(this),null,null,null,true,false, true,0,false,true);
          afterPrompt();
          return;
        }

        // The book prompt of updateToolbar is reached only when neither a search nor an initial
        // mode was asked for and no earlier prompt showed.
        if(searchType==-1 && initialMode==-1)
        {
          updateToolbar();
        }
      }
      finally
      {
        fromBrowser=false;    
      }
    }
  }

  public static int JUMP_POSITION=1;
  public static int JUMP_ITEM=2;
  public static int JUMP_SPAN=3;
  public static int OPEN_ATTACHMENT=4;
  
  /**
   * Index of the jump target for cursorLine: the n-th LineSpan for JUMP_SPAN, or the n-th layer
   * item for JUMP_ITEM and OPEN_ATTACHMENT.
   */
  public int editorState;

  /**
   * Set by onResume for a fiinote_restore link whose page was found, cleared at the start of each
   * normal resume and by showPage once the page is written back. While set, switchToNote always
   * reopens the page.
   */
  private boolean needsRefresh;

  /**
   * Created in onCreate; start actions 1 use reload and apply, onResume resets it, onPause hides
   * it, and a showing helper ends showPage's prompt chain.
   */
  public SpanTouchHelper contentHelper;
  
  
  /**
   * Cleared whenever the zoom goes back to 1, on page show and on mode switches.
   */
  public boolean pageDirty;

	/**
	 * Cleared by openPage each time a page load starts.
	 */
	public boolean pendingLoad;
	public int savedMode;
	public int savedOffset;
	public int savedLength;
	public final com.selrara.common.DrawerController drawerController = new com.selrara.common.DrawerController(this);
	/**
	 * At most one alarm dialog: startAlarm dismisses the last one, and onPause dismisses and drops
	 * it when no dialog is in progress.
	 */
	private AlarmDialog alarmDialog;

	/**
	 * Arrow buttons of the colour prompt, built on the first showColorPicker call and reused.
	 */
	private SpannableStringBuilder startTarget;
	private SpannableStringBuilder downArrowSpan;
	/**
	 * Copied from NoteFlagHolder.ready on resume. While set, the first switchToNote skips the
	 * storage prompt and the flush or start action, then clears it.
	 */
	private boolean pendingStartupFlag;

	/**
	 * Does nothing while the keyguard restricts input.
	 */
	public final void openNoteIfUnlocked(NoteEntry note, int alignIndex) {
		if (!keyguardManager.inKeyguardRestrictedInputMode()) {
			// The page being left is written now: a page turn drops it before the task runs.
			closeEditor();
			ViewUtils.runChecked(this, new ScrollOpenNoteTask(this, note, alignIndex), true);
		}
	}

	/**
	 * Starts opening a page: messages, the idle timer, cache, selection and recorder of the last
	 * page are cleared. md2 also drops the pending name. The load itself is handed to
	 * actionHandler.start with the same arguments and the font level.
	 */
	public final void openPage(NoteEntry note, long time, int alignIndex, String search, int layoutIndex,boolean pos2,boolean md2) {
		uiHandler2.removeMessages(9);
		uiHandler2.removeMessages(10);
		uiHandler2.removeMessages(11);

		idleTimer.cancel();
		editor.cache.setState(0);
		this.calcState = SafeDecimal.ZERO;
		editor.selection.clear();
		editor.recorder.clear();
		if(md2) 
			AppSettings.pendingName = null;

		if (AppSettings.currentNote != null) {
			AppSettings.currentNote.attachEditor(editor);
		}
		// previousItem survives only when it is the page being opened. Otherwise recentItem takes
		// its place if it has that id, or it becomes null, and switchFlag is reset.
		if (AppSettings.previousItem == null || !AppSettings.previousItem.id.equals(note.id)) {
			if (AppSettings.recentItem != null && AppSettings.recentItem.id.equals(note.id)) {
				AppSettings.previousItem = AppSettings.recentItem;
			} else {
				AppSettings.previousItem = null;
			}
			AppSettings.switchFlag = false;
		}

		AppSettings.recentEntry = note;
		// Number of layer items on the page being left, or 0 when no page was open.
		AppSettings.currentIndex = AppSettings.currentNote != null ? AppSettings.currentNote.layer.count : 0;
		if (!NoteStorage.matchesFolder(note, AppSettings.currentBook)) {
			AppSettings.setCurrentBook(note.folder);
		}
		// Mode -1 marks that no page is shown while loading, so isEditorReady is false and back
		// handling ignores the editor.
		handleKey(-1, true);

		// A held copy of the page is shown at once, outside mode 6: the views are drawn with it in
		// mode 0, the settings saved, then the mode goes back to -1 until the load ends.
		if(AppSettings.previousItem != null && pendingMode != 6){
			currentMode = 0;
			AppSettings.currentNote = AppSettings.previousItem;
			showSelectedNote();
			updateMenuIcon();
			editor.redraw();
			topMenuController.setTypeface(AppSettings.loadTypeface(AppSettings.currentNote.getFontName()));
			topMenuController.show(false, AppSettings.currentNote.isSideLayout());
			AppSettings.save();
			currentMode = -1;
		}
		// Time 0 resets the page scroll; switchToNote passes the current time when a browser
		// transition is pending.
		if (time == 0) {
			pageScrollFrame.resetScroll();
		}
		pendingLoad = false;
		uiHandler2.sendMessageDelayed(uiHandler2.obtainMessage(1), 200);
		AppSettings.save();
		actionHandler.start(fontLevel, note, time, alignIndex, search, layoutIndex,pos2);
	}

	/**
	 * A null note means currentNote(). A different or not yet unlocked page is saved away and
	 * reopened through openPage; the same loaded page only refreshes its views.
	 */
	public final void switchToNote(NoteEntry note, boolean initial) {
		NoteEntry target = note == null ? this.currentNote() : note;
		// Same note means matching path and folder and already loaded. A current item with a null
		// folder always takes the reopen branch, and so do a page a revision was restored over and a
		// page a search hit opens (the reopen runs the find).
		boolean sameNote = !needsRefresh && AppSettings.lastAlignIndex == -1 && AppSettings.currentNote != null && AppSettings.currentNote.folder != null && target.id.equals(AppSettings.currentNote.id) && AppSettings.currentNote.folder.equals(target.folder) && AppSettings.currentNote.isLoaded();
		// An encrypted page counts as ready only with a valid key and a remembered password that
		// matches the page's, or when the page has none.
		boolean lockedReady = sameNote && (!AppSettings.currentNote.encrypted || (!AppSettings.keyInvalid && AppSettings.password != null && (AppSettings.currentNote.password == null || AppSettings.password.equals(AppSettings.currentNote.password))));
		if (!sameNote || !lockedReady) {
			closeEditor();
			AppSettings.save();
			if (fromBrowser && BrowserActivity.transitionPending) {
				openPage(target, System.currentTimeMillis(), AppSettings.lastAlignIndex, AppSettings.pendingQuery, AppSettings.lastLayoutIndex,false,true);
			} else {
				openPage(target, 0, AppSettings.lastAlignIndex, AppSettings.pendingQuery, AppSettings.lastLayoutIndex,false,true);
			}

			AppSettings.lastAlignIndex = -1;
			AppSettings.pendingQuery = null;
			AppSettings.lastLayoutIndex = -1;

			// Pages that are new and blank do not count as opened for ActivityHelper.
			if (target.modified != 0 || !target.isBlank()) {
				ActivityHelper.onPageOpened(this, target.folder);
			}

			// On the first open after a resume: the old-version prompts, then the storage prompt
			// when storage isn't ready (skipped while pendingStartupFlag is set) or the share
			// dialogs, a flush unless pendingStartupFlag was set, and message 8 after 500 ms on
			// API 14 and up unless one is queued.
			if (initial) {
				refreshMenu();
				if (!this.isStorageReady(StoragePaths.getStorageMode())) {
					if (!pendingStartupFlag) {
						this.showPrompt();
					}
				} else {
					ShareDialogs.show(this);
				}
				if (pendingStartupFlag) {
					pendingStartupFlag = false;
				} else if (DataFlusher.instance != null) {
					DataFlusher.flush();
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH&&!uiHandler2.hasMessages(8)) uiHandler2.sendEmptyMessageDelayed(8, 500);
			}

			AppSettings.save();
		} else {
			// Here any page of the notes store selects "##notes/##all"; other folders select the
			// folder itself.
			if (!NoteStorage.matchesFolder(target, AppSettings.currentBook)) {
				if (NoteStorage.isNotesPath(target.folder))
					AppSettings.setCurrentBook("##notes/##all");
				else
					AppSettings.setCurrentBook(target.folder);
			}
			showSelectedNote();
			updateMenuIcon();
			topMenuController.show(false, AppSettings.currentNote.isSideLayout());
			editor.invalidate();
			this.updateToolbar();
			if (initial) {
				// The pen settings follow the page's pen mode for the current font level, applied
				// only when they differ.
				int mode = AppSettings.currentNote.getPenMode(this.fontLevel);
				if (WriteState.getInstance().mode != mode) {
					WriteState.getInstance().apply(this, mode);
				}
				refreshMenu();
				hideKeyboard();
				if (target.modified != 0 || !target.isBlank()) {
					ActivityHelper.onPageOpened(this, target.folder);
				}
				if (!isStorageReady(StoragePaths.getStorageMode())) {
						if (!pendingStartupFlag) {
							showPrompt();
						}
				} else {
					ShareDialogs.show(this);
				}
				if(pendingStartupFlag){
					pendingStartupFlag = false;
				} else {
					if (DataFlusher.instance != null) {
						DataFlusher.flush();
					}

					// run the action the editor was started for, if any
					if (pendingAction != 0) {
						if (pendingAction == 1) {
							if (target.modified == 0 && target.isBlank()) {
								this.contentHelper.reload();
								this.contentHelper.apply();
							}
						} else if (pendingAction == 2) {
							if (target.modified == 0 && target.isBlank()) {
								this.clipboardController.paste();
							}
						} else if (pendingAction == 7) {
	                        PayBarController.show(this, true);
						} else if (pendingAction == 8) {
	                        PayBarController.show(this, false);
	                    }else if (pendingAction == 9) {
	                        PayBarController.startPurchase(this, true, 0);
	                    } else if (pendingAction == 10) {
	                        PayBarController.startPurchase(this, true, 1);
	                    } else if (pendingAction == 11) {
	                        PayBarController.startPurchase(this, false, 0);
	                    } else if (pendingAction == 12) {
	                        PayBarController.startPurchase(this, false, 1);
						} else if (pendingAction == 3) {
							QuickLaunchPanel.openSkinMenu(this , SettingsMenu.pageSettingsAction);
						} else if (pendingAction == 4) {
							QuickLaunchPanel.openTemplateMenu(this , SettingsPanel.touchListener);
						} else if (pendingAction == 5) {
							QuickLaunchPanel.openKeyboardMenu(this, SettingsMenu.editSettingsAction);
						} else if (pendingAction == 6) {
							QuickLaunchPanel.openWriteMenu(this, SettingsMenu.editSettingsAction);
						} else if (pendingAction == 13) {
							pageScrollFrame.showLayout(R.layout.nest_menu_set_layout, false, true, null, false);
							new SettingsMenu(this, false);
						} else if (pendingAction == 14) {
				            drawerController.setExpanded(true);
						} else if (pendingAction == 15) {
				            drawerController.setExpanded(false);
					        com.selrara.common.NoticeDialogs.show(this);
	                    }

					} else {
						// Without a start action, message 9 follows after 100 ms unless one is
						// queued.
						if(!uiHandler2.hasMessages(9)) uiHandler2.sendEmptyMessageDelayed(9, 100);
					}
				}
				// Full screen needs its setting on and a non-special current mode. In modes 4 and 5
				// the previous mode must also be non-special.
				if (AppSettings.load(this).fullScreen && !ViewModeUtils.isKeyboardMode(currentMode) && (currentMode != 4 && currentMode != 5 || !ViewModeUtils.isKeyboardMode(previousMode))) {
					setFullScreen(true);
				}
			}
			// The start action is dropped here whether or not initial was set.
			pendingAction = 0;
			AppSettings.save();
			setVisible2(false);
		}
	}

	/**
	 * Shows the colour prompt with up and down arrow buttons; all three listeners get the span and
	 * the anchor view.
	 */
	public final void showColorPicker(ObjectSpan span, View anchor) {
		if (startTarget == null) {
			startTarget = new FiiSpannableStringBuilder(" \uFFFC ");
			startTarget.setSpan(new DrawableSpan(getResources().getDrawable(R.drawable.listup_w), 0, 0, -256855888), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			startTarget.setSpan(new BackgroundColorSpan(-256855888), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			downArrowSpan = new FiiSpannableStringBuilder(" \uFFFC ");
			downArrowSpan.setSpan(new DrawableSpan(getResources().getDrawable(R.drawable.listdown_w), 0, 0, -256855888), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			downArrowSpan.setSpan(new BackgroundColorSpan(-256855888), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		this.topMenu3.show(this.getString(R.string.change_color), startTarget, new ShowOrHidePanelListener(this, span, anchor), downArrowSpan, new ShowOrHideToolbarListener(this, span, anchor), new ScrollOnTouchListener(this, span, anchor), true, true, true, 0, true, true);
	}

	public final void startAlarm(String text) {
		if (alarmDialog != null) alarmDialog.dismiss();
		alarmDialog = new AlarmDialog(this, text);
		alarmDialog.show();
	}

	/**
	 * Picks the page for a book path. If the store has a page under the path tail: the last opened
	 * page when it belongs to this book, else the store's page of that name, else a new page for a
	 * non-folder name in the notes store. A tail starting with "$$" gets a new page. Without any,
	 * the current page reopens with an empty-book toast.
	 */
	public final void openBook(String path, int scrollDelay) {
		BookHandle store = NoteStorage.storeFor(path);
		String name = NoteStorage.pathTail(path);
		NoteEntry note = null;

		if (store.hasPage(name)) {
			String currentPage = AppSettings.load(null).currentPage;
			NoteEntry last = NoteStorage.findPage(currentPage, NoteStorage.storeFor(AppSettings.currentBook));
			if (last != null && !last.isDeleted() && NoteStorage.matchesFolder(last, path)) {
				note = last;
			}
			if (note == null) {
				note = store.find(name);
			}
			if (note == null && NoteStorage.isNotesPath(path) && !NoteStorage.isFolderName(name)) {
				note = store.createNote(this, name, null, 0);
			}
		}

		if (note == null) {
			String tail = NoteStorage.pathTail(path);
			if (tail.startsWith("$$")) {
				note = NoteStorage.storeFor(path).createNote(this, tail, null, 0);
			}
		}

		if (note == null) {
			this.switchToNote(null, false);
			this.showToast(R.string.prompt_book_empty, Toast.LENGTH_LONG);
		} else {
			AppSettings.setCurrentBook(path);
			AppSettings.setCurrentPage(note.id);

			if (!NoteStorage.isNotesPath(AppSettings.currentBook)) {
				ActivityCleaner.clean();
			}

			this.switchToNote(null, false);

			// The category list refreshes at once for 0, after the delay for 1 up to
			// Integer.MAX_VALUE - 1, and not at all for negative values or MAX_VALUE.
			if (scrollDelay == 0) {
				this.categoryManager.refresh(true);
			} else if (scrollDelay > 0 && scrollDelay < Integer.MAX_VALUE) {
				categoryManager.handler.postDelayed(new RefreshFooterTask(this), scrollDelay);
			}
		}
	}

	public final void openPageAndFind(String path, int alignIndex, String search, boolean openIfMissing) {
		ViewUtils.runChecked(this, new OpenNoteAtPositionTask(this, path, alignIndex, search, openIfMissing), true);
	}

	public final void openFileAsync(String path, boolean forceReplace) {
		ViewUtils.runChecked(this, new OpenNoteTask(this, path, forceReplace), true);
	}

	/**
	 * Only acts when the open page contains the path. keepCurrent clears its reload flag; with
	 * refreshSelectedOnly the page is reloaded and the panel refreshed only if load returns true,
	 * otherwise the panel is refreshed without a reload.
	 */
	public final void refreshNote(String path, boolean refreshSelectedOnly, boolean keepCurrent) {
		NoteItem item = AppSettings.currentNote;
		if(item != null && item.contains(path)){
			if (keepCurrent) {
				item.reloadFlag = false;
			}

			if (!refreshSelectedOnly || item.load(this, false, true, true)) {
				this.refreshPanel();
			}
		}
	}

	public final void openNote(String path, boolean append, boolean keepCurrent, boolean replaceHome) {
		ViewUtils.runChecked(this, new OpenNoteByNameTask(this, path, replaceHome, keepCurrent, append), true);
	}

	public final void postAction(boolean keepCurrent, boolean blockTransition) {
		ViewUtils.runChecked(this, new OpenBrowserTask(this, blockTransition, keepCurrent), true);
	}

	/**
	 * checkDpiChange is evaluated before helpStorage, so a pending DPI dialog is shown as a side
	 * effect of this check. needsStorage turns storage help off, opens the storage window and
	 * still returns true.
	 */
	public final boolean isStorageReady(int mode) {
		if (AppSettings.instance != null) {
			// Returns false (the storage prompt shows) only while storage help is on and no DPI
			// dialog shows. A storage path other than the external storage root turns storage help off.
			if (AppSettings.load(null).storagePath != null && !new File(AppSettings.load(null).storagePath).equals(Environment.getExternalStorageDirectory())) {
				AppSettings.setHelpStorage(false);
			} else if (AppSettings.load(this).needsStorage) {
				AppSettings.setHelpStorage(false);
				storageWindow.show(mode, true);
			} else if (!this.checkDpiChange() && AppSettings.load(this).helpStorage) {
				return false;
			}
			return true;
		}

		return true;
	}

	/**
	 * handleKey and checkAndLoad both end in changeMode with visible true, so in this class the
	 * branch of changeMode for a false visible is not reached from them.
	 */
	@Override
	public final boolean handleKey(int keyCode, boolean selected) {
		return this.checkAndLoad(keyCode,selected,true,true);
	}

	public final boolean checkAndLoad(int keyCode, boolean selected, boolean useShift, boolean track) {
		return this.changeMode(keyCode, selected, useShift, track,true);
	}

  /**
   * 切换编辑器模式，完善且复杂的切换逻辑
   *
   * @param modeRequested  目标模式
   * @param softMenuShow   是否显示软件菜单
   * @param commandShow    是否显示命令菜单
   * @param keepCursor     是否保持光标位置
   * @param visible        是否显示
   * @return 是否成功切换
   */
  public final boolean changeMode(int modeRequested, boolean softMenuShow, boolean commandShow,
                            boolean keepCursor, boolean visible) {
    // Mode codes as the code below treats them: -1 no page yet, 0 view, 4 item selection, 5 the
    // table edit box, 6 the scroll view, 7 the calculation panel, 2 loads the gesture library;
    // when isReady, requests for 1 and 2 are carried out as 5 with the request kept in mode and
    // previousMode.
    if (commandShow)
      topMenu3.hide();

    topMenu.hide();

    // Mode 7 on a page without calculations becomes 1.
    if (modeRequested == 7 && AppSettings.currentNote != null && AppSettings.currentNote.calcCount == 0)
      modeRequested = 1;

    if (modeRequested == 0 || modeRequested == -1) {
      setVisible2(true);
    } else {
      // Any mode other than 0 and -1 commits composing text first. Leaving mode 0 on a text page,
      // the editor switches back from the plain-text view to the page's text, and text and
      // shownText become that Editable.
      leaveTextMode();
      if (this.editor.recorder != null)
        this.editor.recorder.resetLastTime();
      // toggling forces the text to be laid out again for the new mode, also when mode 0 wrapped it
      this.editor.setHorizontallyScrolling(true);
      this.editor.setHorizontallyScrolling(false);
      if (currentMode == 0 && AppSettings.currentNote != null && AppSettings.currentNote.isTextPage()) {
        scrolling = true;
        this.editor.setText(
          AppSettings.currentNote.text == null
            ? new FiiSpannableStringBuilder()
            : AppSettings.currentNote.text);
        // text and shownText both become the editor's text object, so edits made in the
        // editor change the page directly.
        AppSettings.currentNote.text = AppSettings.currentNote.shownText = (FiiSpannableStringBuilder) this.editor.getText();
        scrolling = false;
        this.editor.setSelection(0);
      }
    }
    this.editor.invalidate();
    checkNavigationBar(modeRequested);
    // Asking for the current mode stops here, after the menus, composing text and navigation bar
    // have been handled.
    if (modeRequested == currentMode) {
      return true;
    }
    boolean ready = isReady();
    // In mode 5 with 1 or 2 asked again as the previous mode, input stays in the edit box.
    if (ready && (modeRequested == 1 || modeRequested == 2) && modeRequested == previousMode
      && currentMode == 5) {
      return true;
    }
    this.editor.overlayHandler.dismiss();
    overlayShown = false;
    int oldMode = currentMode;
    if (visible) {
      setKeyboardShown(true);
    } else {
      if (currentMode == 2 || currentMode == 5) {
        if (this.editor.inputHandler != null && this.editor.inputHandler.isActive()) {
          this.editor.inputHandler.finish();
        }
      } else if (currentMode == 7 && this.editor.calcPanel != null && this.editor.calcPanel.isVisible()) {
        this.editor.calcPanel.hide();
      }
    }
    if (modeRequested == 2) {
      AppSettings.getGestureLibrary();
    }
    if (modeRequested != -1) {
      if (modeRequested == 0) {
        AppSettings.lastActionTime = 0L;
      }
      topMenuController.zoomInfo.invalidate();
    }
    if (AppSettings.currentNote != null) {
      boolean found = false;
      // The drawer is refreshed when the page has an item of type 9 and the change crosses between
      // modes 3 or 5 (or 1 and 2 when ready) and the rest; without such items, a page with a
      // background image is refreshed when the change crosses between modes 2 or 3 and the rest.
      if ((oldMode == 3 || oldMode == 5) != (modeRequested == 3 || modeRequested == 5 || (ready
        && (modeRequested == 1 || modeRequested == 2)))) {
        com.selrara.fiinote.model.NoteItem item = (com.selrara.fiinote.model.NoteItem) AppSettings.currentNote.layer.head;
        while (item != null) {
          if (item.type == 9) {
            found = true;
            break;
          }
          item = (com.selrara.fiinote.model.NoteItem) item.next;
        }
        if (found) {
          this.editor.drawer.refresh();
        }
      }
      if (!found && AppSettings.currentNote.bgImage != null
        && (((oldMode == 3) || (oldMode == 2)) != (modeRequested == 3 || modeRequested == 2))) {

        this.editor.drawer.refresh();
      }
    }
    boolean locked = AppSettings.currentNote != null && AppSettings.currentNote.isLocked();
    if (oldMode == 5) {
      // If the request would land back in mode 5, or the
      // table input view is showing with softMenuShow set, table editing stays open and the method
      // returns here.
      if (ready && (ViewModeUtils.isKeyboardMode(modeRequested) || modeRequested == 2)
        || this.editor.tableEditor.editBox.getVisibility() == View.VISIBLE && (ViewModeUtils.isKeyboardMode(modeRequested)
        || modeRequested == 2) && softMenuShow) {
        if (this.previousMode != modeRequested) {
          if (!ViewModeUtils.isTextMode(previousMode))
            AppSettings.setHandwriteFirst(modeRequested == 2);
          this.previousMode = modeRequested;
          this.mode = modeRequested;
          topMenuController.show(softMenuShow, locked);

          this.editor.invalidate();
          attachEditText(this.previousMode, this.editor.tableEditor.editBox);

        }
        if (this.editor.tableEditor.editBox.getVisibility() == View.VISIBLE) {
          if (modeRequested == 2) {
            this.editor.postDelayed(new RefreshViewTask(this), 200L);
          } else
            inputMethodManager.showSoftInput(this.editor.tableEditor.editBox, 0);
        }
        return true;
      }

      // Table editing is closed for any other target.
      this.editor.tableEditor.reset();
    }
    // Mode 4 on an empty page, or with no page, is refused; this is the only false result.
    if (modeRequested == 4 && (AppSettings.currentNote == null || AppSettings.currentNote.layer.count == 0)) {
      return false;
    }
    if (oldMode == 0) {
      this.editor.blockHandler.clear();
      // Leaving view mode always shows the soft menu.
      softMenuShow = true;
    }
    boolean wasEditingTable;
    boolean switched = wasEditingTable = false;
    // Bookkeeping of the mode to return to. Example, when ready: asking 2 from view mode sets
    // previousMode, mode and pendingMode to 2 and carries on as mode 5. Leaving 7 resets them to
    // 1; leaving 3 or a text mode keeps that mode; leaving 0 keeps 0 in mode and pendingMode;
    // leaving 6 only sets pendingMode.
    if (ready && (ViewModeUtils.isKeyboardMode(modeRequested) || modeRequested == 2)) {
      wasEditingTable = oldMode == 4 && this.previousMode != modeRequested;
      this.previousMode = modeRequested;
      this.mode = modeRequested;

      pendingMode = modeRequested;
      switched = true;
      modeRequested = 5;
    } else if (AppSettings.calcSessionActive && (pendingMode == 7)) {
      previousMode = mode = 1;
    } else if (oldMode == 7) {
      pendingMode = previousMode = mode = 1;
    } else if (oldMode == 3 || ViewModeUtils.isTextMode(oldMode)) {
      pendingMode = previousMode = this.mode = oldMode;
    } else if (oldMode == 0) {
      this.mode = oldMode;
      pendingMode = oldMode;
    } else if (oldMode == 6) {
      this.pendingMode = oldMode;
    }
    currentMode = modeRequested;
    topMenuController.scrollButtons.invalidate();

    if (modeRequested != 4) {
      topMenu3.hide(14);
    }
    if (!ViewModeUtils.isTextMode(modeRequested)) {
      int selEndIv = this.editor.getSelectionEnd();
      int selStartIv = this.editor.getSelectionStart();
      // A range selection collapses to its end when a mode without text input starts.
      if (selEndIv >= 0 && selEndIv != selStartIv) {
        try {
          this.editor.setSelection(selEndIv);
        } catch (Exception e) {
        }
      }
      topMenu3.hide(13);
      if (this.editor.isAttached)
        this.editor.enableInput(false);
      if (!(modeRequested == 0 || modeRequested == 6 || modeRequested == -1)) {
        if (this.editor.zoom != 1.0F) {
          // Outside view and scroll modes, the zoom returns to 1 only on fixed-width pages or with
          // pen-only input and no gestures.
          if ((AppSettings.currentNote != null && AppSettings.currentNote.fixedWidth) || (AppSettings.load(null).isPenOnly(false) && !AppSettings.load(null).useGesture)) {
            this.editor.zoom = 1.0F;
            this.editor.scrollToLine(this.editor.getVerticalScrollRange(), true);
            this.pageDirty = false;
          }
        }
      } else {
        this.pageDirty = false;
      }
    } else {
      this.editor.enableInput(true);
      if (this.editor.zoom != 1.0F) {
        this.editor.zoom = 1.0F;
        this.pageDirty = false;
      }
      this.editor.scrollToLine(this.editor.getVerticalScrollRange(), true);
      this.pageDirty = false;
      if (modeRequested == 7) {
        this.idleTimer.start();
      }
    }
    attachEditText(modeRequested, this.editor);
    if (modeRequested == -1) {
      return true;
    }
    if (this.toolbarVisible && !AppSettings.load(this).toolbarHintShown) {
      showToolbarHint();
    }
    if (modeRequested == 4) {
      this.editor.cellHandler.show(0, false, 0);
    } else if (oldMode == 4) {
      this.editor.cellHandler.show(1, false, this.editor.selection.getCount());
    } else
      this.editor.cellHandler.hide();
    boolean objectSelected = false;
    if (!ViewModeUtils.isTextMode(oldMode) && ViewModeUtils.isTextMode(modeRequested)
      && (this.editor.cursorHelper
      .hasObjectAt((FiiSpannableStringBuilder) this.editor.getText(), this.editor.getSelectionStart(),
        false) || pendingTool != 0)) {
      objectSelected = true;
    }
    // Going back to the remembered text or drawing mode from 5 or 4 ends here: from 5 the menu's
    // selected button is cleared (or, with an object at the caret or a pending tool, the menu
    // refreshed); from 4 the selection is left and the soft menu shown or the menu reset.
    if ((modeRequested == previousMode) && (ViewModeUtils.isTextMode(modeRequested)
      || modeRequested == 3)) {
      if (oldMode == 5) {
        if (!objectSelected && topMenuController.menuGroup.selectedButton != null) {
          topMenuController.menuGroup.selectedButton.setSelected(false);
          topMenuController.menuGroup.selectedButton.setHighlighted(false);
          if (modeRequested == 3) {
            topMenuController.menuGroup.scrollTo(0, 0);
          }
          topMenuController.selectPrimary();
          this.editor.invalidate();
          return true;
        } else {
          topMenuController.selectPrimary();
          topMenuController.refresh(locked);
          this.editor.invalidate();
          return true;
        }
      } else if (oldMode == 4) {
        this.editor.selection.exitSelection(true);
        if (softMenuShow) {
          topMenuController.show(true, locked);
        } else {
          topMenuController.selectPrimary();
          topMenuController.menuGroup.scrollTo(0, 0);
          topMenuController.refresh(locked);
        }
        this.editor.invalidate();
        return true;
      }
    }
    if (modeRequested == 4) {
      this.editor.selection.enterSelection(false);
      if (oldMode == 0) {
        // Derived start mode when selection begins from view mode: defState 5 becomes 3, 7 becomes
        // 1, and any mode that isTextMode rejects other than 3 becomes 1.
        this.previousMode = AppSettings.load(null).defState;
        if (this.previousMode == 5) {
          this.previousMode = 3;
        } else if (this.previousMode == 7) {
          this.previousMode = 1;
        } else if (!ViewModeUtils.isTextMode(this.previousMode) && this.previousMode != 3) {
          this.previousMode = 1;
        }
        topMenuController.show(true, locked);
      } else {
        topMenuController.selectSecondary();
        topMenuController.menuGroup.scrollTo(0, 0);
        topMenuController.refresh(locked);
        this.editor.selection.restoreSelection();
      }
      this.editor.invalidate();
      return true;
    } else if (modeRequested == 5) {
      if (AppSettings.currentNote == null) {
        return true;
      }
      boolean synced = AppSettings.resetTextFormat(false, true);
      if (oldMode == 5) {
        topMenuController.selectPrimary();
        topMenuController.refresh(locked);
        this.editor.invalidate();
        return true;
      } else if (oldMode == 0 || wasEditingTable || switched && oldMode == 3) {
        if (!switched) {
          this.previousMode = AppSettings.load(null).defState;
          if (this.previousMode == 5) {
            this.previousMode = 3;
          } else if (this.previousMode == 7) {
            this.previousMode = 1;
          } else if (!ViewModeUtils.isTextMode(this.previousMode) && this.previousMode != 3) {
            this.previousMode = 1;
          }
          attachEditText(AppSettings.load(null).handwriteFirst ? 2 : 1,
            this.editor.tableEditor.editBox);
        }

        topMenuController.show(true, locked);
        this.editor.invalidate();
        return true;
      } else if (oldMode == 4) {
        attachEditText(AppSettings.load(null).handwriteFirst ? 2 : 1,
          this.editor.tableEditor.editBox);
        com.selrara.fiinote.model.NoteItem td = null;
        if (this.editor.selection.getCount() != 0) {
          // The last selected text item is found from the tail. The lookup runs before exitSelection,
          // so it reads the selection as it was.
          com.selrara.fiinote.model.NoteItem item = (com.selrara.fiinote.model.NoteItem) AppSettings.currentNote.layer.tail;
          while (item != null) {
            if (item.selected && ItemKinds.isTextual(item)) {
              td = item;
              break;
            }
            item = (com.selrara.fiinote.model.NoteItem) item.prev;
          }
        }
        if (td != null) {
          this.editor.tableEditor.select(td, false);
        }
        this.editor.selection.exitSelection(true);

        if (ready) {
          topMenuController.selectPrimary();
        } else {
          topMenuController.selectSecondary();
        }
        topMenuController.menuGroup.scrollTo(0, 0);
        topMenuController.refresh(locked);
        this.editor.invalidate();
        return true;
      } else if (oldMode == 3) {
        attachEditText(AppSettings.load(null).handwriteFirst ? 2 : 1,
          this.editor.tableEditor.editBox);
        topMenuController.menuGroup.setSelectedButton(topMenuController.menuGroup.selectedButton);
      } else {
        attachEditText(oldMode, this.editor.tableEditor.editBox);
        // When resetTextFormat reports a change, the menu is refreshed and the method returns
        // before the selected button is marked.
        if (synced) {
          if (ready) {
            topMenuController.selectPrimary();
          } else {
            topMenuController.selectSecondary();
          }
          topMenuController.refresh(locked);
          return true;
        }
      }

      if (ready) {
        topMenuController.selectPrimary();
      } else {
        topMenuController.selectSecondary();
      }
      if (topMenuController.menuGroup.selectedButton != null) {
        topMenuController.menuGroup.selectedButton.setSelected(true);
        topMenuController.menuGroup.selectedButton.setHighlighted(false);
      }
      return true;
    } else {
      if (AppSettings.load(null).fullScreen) {
        // With fullScreen on, keyboard modes leave full screen and all other modes enter it.
        if (ViewModeUtils.isKeyboardMode(modeRequested)) {
          setFullScreen(false);
        } else {
          setFullScreen(true);
        }
      }
      if (oldMode == 4) {
        this.editor.selection.exitSelection(true);
      }
      // View mode: an auto-save pass runs; on a text page the editor then shows the plain-text
      // form of the page, built once and kept in plainText.
      if (modeRequested == 0) {
        this.autoSave.hide();
        this.autoSave.update(false, keepCursor);
        this.canShowKeyboard = true;
        if (AppSettings.currentNote != null && AppSettings.currentNote.isTextPage()) {
          this.historyManager.resetLastTime();
          this.scrolling = true;
          this.editor.blockHandler.clear();
          FiiSpannableStringBuilder builder;
          NoteItem page = AppSettings.currentNote;
          if (page.text == null) {
            builder = new FiiSpannableStringBuilder();
          } else if (page.plainText != null) {
            builder = page.plainText;
          } else {
            // Trailing separators are ignored, the text is split on the separator, each non-empty
            // piece is stripped of spans and followed by appendNewLine, the last piece is appended
            // as it is, and when it is empty the final character is deleted. Example with
            // separator "--": "one--two----" gives "one\ntwo", and "one----two" also gives
            // "one\ntwo" because empty pieces are dropped.
            String separator = page.getLineSeparator();
            page.plainText = new FiiSpannableStringBuilder();
            // 忽略末尾连续的分隔符
            int end = page.text.length();
            while (end >= separator.length()
              && TextUtils.substring(page.text, end - separator.length(), end).equals(separator)) {
              end -= separator.length();
            }
            int start = TextUtils.indexOf(page.text, separator, 0, end);
            if (start != -1) {
              CharSequence part = NoteItem.stripSpans(SpanUtils.extract(page.text,
                0, start, null, null, 0.0F, true, true));
              if (part.length() > 0) {
                NoteItem.appendNewLine((FiiSpannableStringBuilder) page.plainText.append(part));
              }
              while (true) {
                int next = TextUtils.indexOf(page.text, separator, separator.length() + start, end);
                if (next == -1) {
                  break;
                }
                CharSequence segment = NoteItem.stripSpans(SpanUtils.extract(page.text,
                  start + separator.length(), next, null, null, 0.0F, true, true));
                if (segment.length() > 0) {
                  NoteItem.appendNewLine((FiiSpannableStringBuilder) page.plainText.append(segment));
                }
                start = next;
              }
              CharSequence last = NoteItem.stripSpans(SpanUtils.extract(page.text,
                start + separator.length(), end, null, null, 0.0F, true, true));
              if (last.length() > 0) {
                page.plainText.append(last);
              } else if (page.plainText.length() > 0) {
                page.plainText.delete(page.plainText.length() - 1, page.plainText.length());
              }
            } else {
              CharSequence part = NoteItem.stripSpans(page.text);
              if (part.length() > 0) {
                page.plainText.append(part);
              } else if (page.plainText.length() > 0) {
                page.plainText.delete(page.plainText.length() - 1, page.plainText.length());
              }
            }
            builder = page.plainText;
          }
          this.editor.setText(builder);
          // plainText becomes the editor's Editable, so view-mode edits land there; scrolling,
          // caret, zoom and position start from the top.
          AppSettings.currentNote.plainText = (FiiSpannableStringBuilder) this.editor.getText();
          this.scrolling = false;
          this.editor.setHorizontallyScrolling(AppSettings.currentNote.scrollsHorizontally());
          this.editor.setSelection(0);
          this.editor.zoom = 1.0F;
          this.editor.move(0, 0, false);
        } else {
          this.editor.setHorizontallyScrolling(false);
          // A non-text page leaving mode 6 goes back to zoom 1 at the top; any other such switch
          // scrolls to the bottom.
          if (oldMode == 6) {
            if (this.editor.zoom != 1.0F)
              this.editor.zoom = 1.0F;
            this.editor.move(0, 0, true);
          } else {
            this.editor.scrollToBottom();
          }
        }
        this.editor.invalidate();
      }

      if (oldMode == 6) {
        this.editor.scrollController.exit();
      }

      // Mode 6 needs a page: pending edits are saved, popups reset, the document controller
      // prepared, menus hidden and the scroll controller started.
      if (modeRequested == 6) {
        if (AppSettings.currentNote == null) {
          return true;
        }
        this.autoSave.hide();
        this.autoSave.update(false, keepCursor);
        autoSaver.save();
        this.editor.popupHandler.reset();
        this.documentController.prepare();
        this.topMenu3.hide();
        this.topMenu.hide();
        setKeyboardShown(true);
        this.editor.scrollController.start();
        return true;
      }

      topMenuController.show(softMenuShow, locked);
      this.editor.invalidate();
      return true;
    }
  }

	/**
	 * Span a context menu acts on. Each handled menu action clears it, and request 70 in
	 * onActivityResult reads it for the save target.
	 */
	public TextMarkerSpan currentSelection;
	/**
	 * Prompt state for a start from the old app: 0 none, 1 due (from the OPEN_FROM_OLDVERSION
	 * extra), 2 shown by refreshMenu.
	 */
	public int oldVersionOpen;






	/**
	 * Failure kept from onCreate or onResume; onResume shows its stack trace while lineSpacing is
	 * 2.
	 */
	public Throwable error;



	public final LifecycleHelper lifecycleHelper = new LifecycleHelper();



	/**
	 * @param hide 为true时只返回是否有可处理的状态，不做改变
	 * @return
	 */
	public final boolean processEditorState(boolean hide) {
		boolean ret = true;
		if (currentMode == -1) {
			ret = false;
		} else if (currentMode == 5) {
			if (!hide) {
				if (this.editor.tableEditor.editBox.getVisibility() == View.VISIBLE) {
					if (this.editor.inputHandler.isActive()) {
						editor.inputHandler.input.commit();
					}
				}
				if (isReady() && previousMode != 3) {
					handleKey(0, false);
				} else {
					handleKey(mode, false);
				}
			}
		} else if (currentMode == 4) {
			if (!hide) {
				handleKey(mode, true);
			}
		} else if (currentMode == 3
				&& (editor.drawer.getCurrentTool() == Constants.ItemRendererRegistry.lassoTool || this.topMenuController.menuGroup.closeButton != null && Constants.ItemRendererRegistry.defaultTool.getSize() < 0)) {
			if (!hide) {
				this.topMenuController.menuGroup.refreshAfterSettingChange();
			}
		} else if (currentMode != 6 && this.topMenuController.toolbarContainer.getVisibility() == View.GONE) {
			if (!hide) {
				topMenuController.toolbarContainer.setVisibility(View.VISIBLE);
				if (topMenuController.menuGroup.moreButton != null) {
					topMenuController.menuGroup.moreButton.setVisibility(View.VISIBLE);
				}
			}
		} else if (currentMode != 0) {
			if (!hide) {
				// Read before handleKey, because the switch below can change AppSettings.currentNote and
				// currentMode.
				boolean newPage = this.currentMode == 7
						&& AppSettings.currentNote != null
						&& AppSettings.currentNote.kind == 1
						&& AppSettings.currentNote.isNew;
				handleKey(0, true);
				// A new kind-1 page leaving mode 7 with a non-zero result opens the category menu
				// on the title.
				if (newPage && this.currentMode == 0) {
					if (!NoteStorage.isTrashPath(AppSettings.currentBook)) {
						if (calcState.compareTo(SafeDecimal.ZERO) != 0) {
							showPopupMenu(this.topMenuController.pageTitle);
						}
					}
				}
			}
		} else if (AppSettings.currentNote != null && AppSettings.currentNote.canCollapse() && editor.blockHandler.selectedIndex != -1) {
			if (!hide) {
				editor.blockHandler.exitSelection();
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * 根据新模式切换全屏
	 *
	 * @param mode
	 */
	public final void checkNavigationBar(int mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && AppSettings.load(null).fullScreen) {
			if (!AppSettings.load(null).keepStatusBar) {
				if (mode != -1) {
					if (mode == 0 || ViewModeUtils.isTextMode(mode)) {
						if (currentMode == 0 || ViewModeUtils.isTextMode(currentMode)) {
						} else {
							setFullScreen(false);
						}
					} else if (mode != 4) {
						setFullScreen(true);
					}
				}
			}
		}
	}

	/**
	 * Kind 1 shows all 8 labels with the image position at 6 and no preselection. Other kinds get
	 * four: all pages, reports, the kind's own label and tag, with the third preselected. Example:
	 * kind 3 gives [all pages, reports, income, tag]. The menu is at least 130 dp wide and opens
	 * at the anchor's x at the top of the window.
	 */
	public final void showPopupMenu(final View anchor) {
		if (anchor == null || AppSettings.currentNote == null) {
			return;
		}
		int kind = AppSettings.currentNote.kind;
		final String[] items;
		if (kind == 1) {
			items = getMenuItems(this);
		} else {
			items = new String[]{
					getMenuItems(this)[0],
					getMenuItems(this)[1],
					getMenuItems(this)[kind],
					getMenuItems(FiiNote.this)[getMenuItems(FiiNote.this).length - 1],
			};
		}
		final MenuItemSelectedListener listener = new MenuItemSelectedListener(this, items, kind);

		int fadeMoreWidth1 = anchor.getWidth();
		int t = (int) (130 * AppSettings.density);
		if (t >= fadeMoreWidth1) {
			fadeMoreWidth1 = t;
		}
		SelectableArrayAdapter<String> adapter = new SelectableArrayAdapter<String>(this, R.layout.popup_menu_list_item,
				R.id.list_item_tv,
				items);
		if (kind == 1) {
			adapter.setImagePosition(6);
		} else {
			adapter.setImagePosition(2);
		}
		final DropdownMenu menu = new DropdownMenu(FiiNote.this, adapter,
				kind == 1 ? -1 : 2, fadeMoreWidth1);
		menu.listener = listener;
		int[] pos = new int[2];
		anchor.getLocationInWindow(pos);
		menu.popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, pos[0], 0);
	}

	/**
	 * Like openNoteIfUnlocked, but the task gets the force value; nothing happens while the
	 * keyguard restricts input.
	 */
	public final void openPreviousEntry(final NoteEntry page, final int force) {
		if (!this.keyguardManager.inKeyguardRestrictedInputMode()) {
			closeEditor();
			ViewUtils.runChecked(this, new ScrollPrevNoteTask(this, page, force), true);
		}
	}

	/**
	 * True while the keyguard restricts input.
	 */
	public final boolean hasPages() {
		return this.keyguardManager.inKeyguardRestrictedInputMode();
	}

	@Override
	public final void onKeyboardToggle(final boolean open) {
		if (editor.scrollController.isActive()) {
		} else if (this.currentMode == 5 && this.editor.tableEditor.editBox.getVisibility() == View.VISIBLE) {
			this.editor.cursorHelper.hide();
			//隐藏顶栏
			this.editor.tableEditor.editBox.setVisibility(View.INVISIBLE);
		} else {
			if (!promptDeleteAll()) {
				if (open && !NoteStorage.isTrashPath(AppSettings.currentBook)) {
					final DiscardChangesListener listener = new DiscardChangesListener(this);
					DialogHelper.showConfirmDialog(FiiNote.this, R.string.prompt, FiiNote.this.getString(R.string.prompt_delete_current_page2), R.string.delete, listener);
				}
			}
		}
	}

	@Override
	public final void clearSelection() {
		if (this.currentMode == 3 || this.currentMode == 5 //
				|| this.currentMode == 0 || this.currentMode == 4) {
			this.topMenuController.zoomInfo.postInvalidateDelayed(100);
		} else if (this.currentMode != -1) {
			this.topMenuController.zoomInfo.invalidate();
		}
	}

	/**
	 * With the floating bar disabled it is only hidden. An existing bar shows in mode 0 or -1 or
	 * when visible is true. A new one is made only when visible is true and isDeviceValid rejects
	 * the device: 3/4 of the shorter screen side wide and 55 dp high, at child index 2 of the
	 * editor container. Example: 1080 x 1920 gives 810 px, bottom right for left-handed use.
	 */
	public final void setVisible2(boolean visible) {
		if (!AppSettings.floatingBarEnabled) {
			this.hideOverlay();
		} else {
			if (this.floatingBar != null) {
				if (this.currentMode == 0 || this.currentMode == -1 || visible) {
					if (this.floatingBar.getVisibility() != View.VISIBLE) {
						this.floatingBar.show();
					}
				}
			} else {
				if (visible && !AppSettings.isDeviceValid(this)) {
					this.floatingBar = new HintView(this);
					final FrameLayout content = (FrameLayout) this.findViewById(R.id.editorContainer);
					final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.min(AppSettings.screenWidth, AppSettings.screenHeight) * 3 / 4, (int) (55 * AppSettings.density));
					if (AppSettings.load(this).leftHand) {
						lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
					} else {
						lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
					}
					floatingBar.setLayoutParams(lp);

					content.addView(this.floatingBar, 2);
					this.floatingBar.show();
				}
			}

		}
	}

	/**
	 * Message 2 follows after 360 ms while the menu group is scrolled less than 38 dp, else after
	 * 50 ms.
	 */
	public final void showKeyboard() {
		this.uiHandler.sendEmptyMessageDelayed(2, topMenuController.menuGroup.getScrollX() < (int) (38 * AppSettings.density) ? 360 : 50);
	}

	/**
	 * Reopens the page shown in the current book once checkStorage agrees. A page gone from the
	 * book falls back to its last note, then to the last note of the settings' book (a folder name
	 * maps to "##all"), possibly one more try in "##all", and finally a new page with the
	 * empty-book toast, unless a page was just trashed. A found fallback names its book in a
	 * toast.
	 */
	public final void openCurrentNote(boolean force) {
		if (AppSettings.currentNote != null) {
			BookHandle book = NoteStorage.storeFor(AppSettings.currentBook);
			String bookName = NoteStorage.pathTail(AppSettings.currentBook);
			NoteEntry entry = book.findNote(bookName, AppSettings.currentNote.id);
			if (NoteStorage.checkStorage(this, force)) {
				if (entry == null) {
					entry = book.getLastNote(bookName);
					if (entry == null) {
						// 当前笔记本为空时回退到默认笔记本或全部笔记
						BookHandle root = NoteStorage.notesStore();
						String name = AppSettings.load(null).getCurrentBookName();
						if (NoteStorage.isFolderName(name)) {
							name = "##all";
						}
						entry = root.getLastNote(name);
						if (entry == null && name != "##all" && (!NoteStorage.isSpecialFolder(AppSettings.currentBook)
								|| NoteStorage.isFolderName(bookName))) {
							name = "##all";
							entry = root.getLastNote("##all");
						}
						if (entry == null) {
							if (this.currentNoteName == null) {
								showToast(R.string.prompt_book_empty, Toast.LENGTH_SHORT);
							}
							entry = root.createNote(this, name, null, 0);
						} else {
							showToast((CharSequence) getString(R.string.prompt_cur_book)
									.replace("%s", NoteStorage.displayName(this, "##notes/" + name)), 0);
						}
						AppSettings.currentBook = "##notes/" + name;
					}
				}
				openPage(entry, 0L, -1, null, -1, false, true);
				if (entry.modified != 0L || !entry.isBlank()) {
					ActivityHelper.onPageOpened(this, entry.folder);
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (!isEditorReady()) {
			handled = super.dispatchKeyEvent(event);
		} else if (!storageWindow.isShowing() && !dialogHelper.isShowing() && !drawerController.isShowing() && !layoutController.isShowing()
				&& (handMenu == null || handMenu.getVisibility() != View.VISIBLE)
				&& (addMenu == null || addMenu.getVisibility() != View.VISIBLE) && !actionHelper.isShowing()) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
				showSearchPanel();
			} else if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
				pageScrollFrame.closeMenu(true);
				categoryManager.hide(true);
				if (topMenuController.listMenu.titleMaskWrap != null && topMenuController.listMenu.titleMaskWrap.getVisibility() == View.VISIBLE) {
					topMenuController.listMenu.hide(false);
				}
			} else {
				handled = super.dispatchKeyEvent(event);
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	public final boolean isSplitMode() {
		return this.editor == null//
				|| lineSpacing != 0//
				|| handMenu.isShowing()//
				|| editor.calcPanel.isVisible()//
				|| autoSaver.isExpanded()//
				|| pageScrollFrame.getVisibility() != View.VISIBLE//
				|| Math.abs(pageScrollFrame.getScrollX() - pageScrollFrame.getRestingScrollX()) > 1//
				|| !pageScrollFrame.scroller.isFinished();
	}

	/**
	 * Second stage of back: when processEditorState has nothing to undo, an ordinary book either
	 * closes through ActivityCleaner.tryClose or runs ClearSelectionTask; a special book, no book
	 * or mode -1 exits the app.
	 */
	public final void showSaveDialog() {
		if (processEditorState(false)) {
		} else if (currentMode != -1 && AppSettings.currentBook != null && !NoteStorage.isSpecialFolder(AppSettings.currentBook)) {
			if (ActivityCleaner.tryClose(this, true)) {
			} else {
				final ClearSelectionTask task = new ClearSelectionTask(this);
				ViewUtils.runChecked(this, task, true);
			}
		} else {
			ActivityCleaner.exitApp(this);
		}
	}

	public final void clearWindowFlags() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * Same as processEditorState(false): true when back was consumed by the editor.
	 */
	public final boolean tryConsumeBack() {
		return this.processEditorState(false);

	}

	public final void toggleToolbar() {
		// The menu group is reset before the toolbar visibility flips. When the toolbar hides,
		// moreButton becomes INVISIBLE, which keeps its space.
		topMenuController.menuGroup.scrollTo(0, 0);
		if (topMenuController.toolbarContainer.getVisibility() == View.GONE) {
			topMenuController.toolbarContainer.setVisibility(View.VISIBLE);
			if (topMenuController.menuGroup.moreButton != null) {
				topMenuController.menuGroup.moreButton.setVisibility(View.VISIBLE);
			}
		} else {
			topMenuController.toolbarContainer.setVisibility(View.GONE);
			if (topMenuController.menuGroup.moreButton != null) {
				topMenuController.menuGroup.moreButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected final void onPreInit() {
		idleTimer.restart();
	}

	/**
	 * 提示卸载免费版, 只提示一次
	 */
	public final void refreshMenu() {
		importOldVersionFolder();
		if (oldVersionOpen == 1) {
			oldVersionOpen = 2;
			final AlertDialog.Builder builder = new AlertDialog.Builder(FiiNote.this);
			final UninstallClickListener uninstallClick = new UninstallClickListener(this);
			DialogCancelListener cancelListener = new DialogCancelListener(this);
			builder.setTitle(R.string.prompt).setCancelable(true)
					.setMessage(getString(R.string.uninstall_freenote).replace("%s", getString(android.R.string.ok)))
					.setPositiveButton(android.R.string.ok, uninstallClick).setNegativeButton(R.string.skip, cancelListener)
					.setOnCancelListener(new FiiNoteCancelListener(this)).show();

		}
	}

	@Override
	public final void releaseResources() {
		// The current page is released before the shared editor resources. The base class releases
		// last. It is written first, with a voice memo still recording: the pause after a switch of
		// screen finds no page to save.
		if (autoSaver != null)
			autoSaver.save();
		saveState(false);
		if (AppSettings.currentNote != null) {
			AppSettings.currentNote.close();
		}

		// Shared editor state is released after the page is closed, then the task queue is
		// stopped.
		EditorCore.releaseAll();

		TaskQueue.get().stop();

		this.lifecycleHelper.reset();
		super.releaseResources();
	}

	/**
	 * 检测是否改变分辨率
	 */
	public final boolean checkDpiChange() {
		if (AppSettings.instance == null) {
			return true;
		}
		if (AppSettings.load(this).helpDpi) {
			AppSettings.setHelpDpi(false);
			this.dialogHelper.showText(R.string.help_dpi, true);
			return true;
		}
		if (AppSettings.load(this).helpDpiChanged) {
			AppSettings.clearHelpDpiChanged();
			ViewUtils.newDialogBuilder(FiiNote.this).setPositiveButton(android.R.string.ok, new ShowDpiHelpListener(FiiNote.this))
					//
					.setNegativeButton(android.R.string.cancel, new ApplyPresetClickListener(FiiNote.this))
					//
					.setOnCancelListener(new NoOpCancelListener(FiiNote.this))
					//
					.setCancelable(true).setTitle(R.string.dpi_changed).setMessage(R.string.dpi_changed_prompt).show();
			return true;
		}
		return this.dialogHelper.isShowing();
	}

	@Override
	public void onActivityResult(final int requestCode, //
	                             final int resultCode, //
	                             final Intent data) {
		if (this.layoutController.payments.handleResult(requestCode, resultCode, data)) {
			return;
		}
		if (AppSettings.currentNote != null) {
			final int mode = AppSettings.currentNote.getPenMode(fontLevel);
			if (WriteState.getInstance().mode != mode) {
				WriteState.getInstance().apply(this, mode);
			}
		}
		ShareDialogs.show(this);
		fromBrowser = false;
		BrowserActivity.transitionPending = false;
		try {
			if (this.categoryManager.menuHandler.onActivityResult(requestCode, resultCode, data)) {
			} else {
				if (requestCode == 17 //
						|| requestCode == 16 //
						|| requestCode == 18) {
					LeftMenuState.handleResult(this, requestCode, resultCode, data);
				} else if (requestCode == 70) {
					// "Save" (37) of a file link: its file (stored relative to rootDir) is copied into the
					// folder picked.
					String dir = resultCode == RESULT_OK && data != null ? ViewUtils.resolvePath(this, data.getData()) : null;
					if (dir != null && currentSelection instanceof LinkInfo) {
						// Example: link data "att/a.pdf" with rootDir /x copies /x/att/a.pdf into
						// the picked folder as a.pdf; the toast shows the new path or the save
						// error.
						File file = new File(AppSettings.rootDir.getPath(), String.valueOf(((LinkInfo) currentSelection).linkData));
						File dest = new File(dir, file.getName());
						Toast.makeText(this, ViewUtils.copyFiles(file, dest, true, null) ? dest.getPath() : getString(R.string.prompt_save_err), Toast.LENGTH_SHORT).show();
					}
					currentSelection = null;
				} else {
					attachmentPicker.dispatchActivityResult(requestCode, resultCode, data);
				}
			}
		} catch (Throwable e) {
			DialogHelper.showTitledMessage(FiiNote.this, R.string.prompt_error, ViewUtils.stackTraceOf(e));
		}
	}

	@Override
	public void onBackPressed() {
		if (this.editor == null) {} else if (this.lineSpacing != 0) {} else {
			if (actionHelper.isShowing()) {
				this.actionHelper.onBack();
				return;
			}
			if (this.editor.overlay.isShowing()) {
				this.editor.overlay.hide();
			} else if (this.topMenuController.listMenu.titleMaskWrap != null
					&& this.topMenuController.listMenu.titleMaskWrap.getVisibility() == View.VISIBLE) {
				this.topMenuController.listMenu.hide(false);
			} else if (storageWindow.isShowing()) {
				storageWindow.hide();
			} else if (this.dialogHelper.isShowing()) {
				this.dialogHelper.hideAnimated();
			} else if (this.addMenu != null && this.addMenu.getVisibility() == View.VISIBLE) {
				this.addMenu.setVisibility(View.INVISIBLE);
			} else if (this.handMenu != null && this.handMenu.getVisibility() == View.VISIBLE) {
				this.handMenu.setVisibility(View.INVISIBLE);
			} else if (this.layoutController.isShowing()) {
				this.layoutController.hide();
			} else if (this.pageScrollFrame.isOpen()) {
				this.pageScrollFrame.goBack();
			} else if (!this.drawerController.handleBack()) {
				if (this.categoryManager.isShowing()) {
					this.categoryManager.hide(true);
				} else if (this.editor.inputHandler.isActive()) {
					this.editor.inputHandler.finish();
				} else if (this.editor.overlay.isShowing()) {
					this.editor.overlay.hide();
				} else if (autoSaver.isExpanded()) {
					autoSaver.collapse(true);
				} else {
					if (this.autoSaver.isEditing()) {
						autoSaver.stopEditing();
					} else if (this.handMenu.isShowing()) {
						this.handMenu.hide(true);
					} else if (this.editor.calcPanel.isVisible()) {
						this.editor.calcPanel.hide();
					} else if (this.documentController.isSearching()) {
						this.documentController.stopSearch();
					} else {
						final int state = topMenu3.getMenuId();
						if (state == 0) {
							this.topMenu3.hide(state);
						} else {
							showSaveDialog();
						}
					}
				}
			}
		}
	}

	/**
	 * Listens for ACTION_SCREEN_OFF from onCreate until onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver;

	/**
	 * True from a normal onCreate until the first onResume, which then skips NoteStorage.init and
	 * runs the startup checks; later resumes call init again and store its result in lineSpacing.
	 * Failing starts set it to false.
	 */
	public boolean editLocked;
	/**
	 * Set when NoteStorage.init returned -1; onResume then seeds an empty store from the bundled
	 * zip and clears the flag in its finally block.
	 */
	private boolean needsRestart;






	public int cursorRow;

	/**
	 * Pause icon string, built like playIcon.
	 */
	public SpannableStringBuilder pauseIcon;







	/**
	 * An instance field: the terms question can come once per activity instance.
	 */
	private boolean firstLaunch = true;

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);

		// The picture view's menu is closed with the context menu.
		if(editor.picView != null){

			editor.picView.closeMenu();
		}
	}

	@Override  
	public void onConfigurationChanged(Configuration newConfig)  
	{  
		super.onConfigurationChanged(newConfig);

		// Only the current size is refreshed on rotation; displayWidth and
		// displayHeight keep the values from onCreate.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		AppSettings.screenWidth = displayMetrics.widthPixels;
		AppSettings.screenHeight = displayMetrics.heightPixels;
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		boolean pickFlag = false;

		// A GET_CONTENT or PICK intent with the "FiiNote" extra true only gets an empty view;
		// onResume finishes such an instance.
		if(Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) || Intent.ACTION_PICK.equals(getIntent().getAction()))
			pickFlag = getIntent().getBooleanExtra("FiiNote", false);
		if(pickFlag){
			lineSpacing = 3;
			setContentView(new View(this));
			return;
		}

		// Refuse to run when the package signature does not match the expected one
		try {
			if(!Arrays.equals(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray(), AppSettings.certificateBytes)){
				lineSpacing = 16;
				setContentView(new View(this));
				return;
			}
		} catch (Exception e) {
		}

		boolean noFlash = this.getIntent().getBooleanExtra("NO_FLASH", false);

		// The splash is skipped when NO_FLASH is set, the home folder exists or storage is
		// writable.
		if(noFlash || StoragePaths.getHomeDir(this).exists() || ViewUtils.canWriteStorage(this)){

			ViewUtils.init(this);

		}else{
			// Splash screen shown on the first start
			lineSpacing = 17;
			AppSettings.load(this);
			
			FrameLayout root = new FrameLayout(this);
			root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Opaque colour behind the splash image.
			root.setBackgroundColor(0xFFECD900);
			ImageView iv = new ImageView(this);		
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			int resid;
			if(!"zh".equals(AppSettings.languageCode)){
				resid = R.drawable.flash_en;
			}else
				resid = "CN".equals(AppSettings.countryCode) ? R.drawable.flash_cn : R.drawable.flash_hk;	

			iv.setImageResource(resid);
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			AppSettings.screenWidth = displayMetrics.widthPixels;
			AppSettings.screenHeight = displayMetrics.heightPixels;
			// The image is 0.343 of the shorter side (at most 950 px) with a 475:360 ratio, lifted
			// by 77/368 of 0.318 of that side (at most 736). Example for 1080 x 1920: w 370, h
			// 280, bottom margin 343 * 77 / 368 = 71.
			int w = Math.min(950, (int)((Math.min(AppSettings.screenWidth, AppSettings.screenHeight) * 0.343f)));		
			int h = w * 360 / 475;
			int marginBottom = Math.min(736, (int)((Math.min(AppSettings.screenWidth, AppSettings.screenHeight) * 0.318f)));
			marginBottom = marginBottom * 77 / 368;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);	
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			lp.bottomMargin = marginBottom;
			iv.setLayoutParams(lp);
			TextView poweredBy = new TextView(this);
			poweredBy.setText("Powered by " + AppSettings.serverHost);
			poweredBy.setTextSize(11);
			poweredBy.setTextColor(Color.BLACK);
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);	
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			lp.bottomMargin = marginBottom;
			poweredBy.setLayoutParams(lp);
			root.addView(iv);
			root.addView(poweredBy);
			setContentView(root);
			
			boolean showGDPRMessage = false;
			
			if(firstLaunch){
				firstLaunch = false;
				
				// The terms question appears only on the first pass with auto sync on and terms
				// not yet accepted.
				if(AppSettings.autoSyncEnabled && ! AppSettings.load(null).termsAccepted){
					showGDPRMessage = true;
				}
			}
			
			if(showGDPRMessage){
				// Ask the user to agree to the terms before going on
				Context context = this;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.TOP);
				tv.getPaint().setTextSize(16 * AppSettings.density);
				tv.setLineSpacing(0, 1.2f);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				int padding = (int)(10 * AppSettings.densityBase);
				lp.bottomMargin = lp.rightMargin = lp.topMargin =lp.leftMargin = padding;
				tv.setLayoutParams(lp);
				FrameLayout fl = new FrameLayout(context);
				fl.addView(tv);
				SpannableStringBuilder ssb = new SpannableStringBuilder(context.getString(R.string.gdpr_content));
				// The placeholders "*1*" and "*2*", three characters each, are replaced by the
				// linked labels for the terms and privacy texts.
				int start = TextUtils.indexOf(ssb, "*1*");
				if(start != -1){
					ssb.replace(start, start + 3, 
							SpanUtils.withSpan(context.getString(R.string.terms_service), new URLSpan("https://" + AppSettings.serverHost + "/#/terms")));
					start = TextUtils.indexOf(ssb, "*2*");
					ssb.replace(start, start + 3,
							SpanUtils.withSpan(context.getString(R.string.terms_private), new URLSpan("https://" + AppSettings.serverHost + "/#/terms")));
				}
				tv.setText(ssb);
				// The dialog cannot be cancelled: disagree goes to ExitDialogListener, agree to
				// ResetDataListener.
				new AlertDialog.Builder(context).setView(fl).setTitle(R.string.gdpr_title).setNegativeButton(R.string.notagree, new ExitDialogListener(this)).setPositiveButton(R.string.agree, new ResetDataListener(this)).setCancelable(false).create().show();				
			}else{
				ViewUtils.init(this);
			}	

			return;
		}

		keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

		// Without a current book, pageChanged makes the next onPause refresh pinned notifications
		// and widgets.
		if(AppSettings.currentBook == null){
			AppSettings.pageChanged = true;
		}

		requestHandler.start();

		StoragePaths.initPaths(this);
		// the page of an editor that ended is closed, so it is not written over the page asked for
		AppSettings.reset();
		AppSettings.save();
		BgView.resetCache();

		// The window resizes for the soft keyboard, which stays hidden at start.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(AppSettings.load(this).fullScreen){
			setFullScreen(true);
		}

		editLocked = true;

		// -1 asks for a restart setup in onResume; any other non-zero code stops the start with an
		// empty view; 0 with an account error becomes state 14, which onResume sends to the login
		// screen.
		int e = NoteStorage.init(this, true);

		if(e == -1){
			needsRestart = true;
		} else{
			needsRestart = false;
			if(e != 0){
				editLocked = false;
				lineSpacing = e;
				setContentView(new View(this));
				return;
			}else if(CloudAccount.getInstance().hasAccountError(Long.MAX_VALUE)){
				editLocked = false;
				lineSpacing = 14;
				setContentView(new View(this));
				return;
			}
		}

		fromBrowser = true;

		Notifier.init(this, false);

		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		pauseIcon = new FiiSpannableStringBuilder(" \ufffc ");
		pauseIcon.setSpan( new DrawableSpan( getResources().getDrawable(R.drawable.option2), 0, 0, 0xF0B0B0B0), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		pauseIcon.setSpan(new BackgroundColorSpan(0xF0B0B0B0), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		playIcon = new FiiSpannableStringBuilder(" \ufffc ");
		playIcon.setSpan( new DrawableSpan( getResources().getDrawable(R.drawable.play2), 0, 0, 0xF0B0B0B0), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		playIcon.setSpan(new BackgroundColorSpan(0xF0B0B0B0), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


		gestureState = new GestureState(this);

		contentHelper = new SpanTouchHelper(this);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// displayWidth and displayHeight are set only here; onConfigurationChanged updates only
		// screenWidth and screenHeight.
		AppSettings.screenWidth = AppSettings.displayWidth = displayMetrics.widthPixels;
		AppSettings.screenHeight = AppSettings.displayHeight = displayMetrics.heightPixels;

		landscape = AppSettings.displayWidth > AppSettings.displayHeight;
		// Tablets are screens whose smallest width is 600 dp or more.
		isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;

		topMenuController.updateLayoutMetrics();


		Log.d("FreeNote", "FiiNote onCreate");

		colorPicker = new ColorPicker(this);

		AssetLoader.instance.init(getAssets());
		Constants.ItemRendererRegistry.register(this, colorPicker);
		// the current pen draws at the width, opacity and fill its settings saved
		colorPicker.getTool().apply(colorPicker.getCurrentPenId(), this, colorPicker);

		EditorCore.init();

		ActivityHelper.init(this);

		try{
			stateHolder.init();

			hardwareKeyboard = this.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;

			View activeContentView = ViewInflater.inflate(this, R.layout.note_layout);

			// From API 11 the editor tree draws in a software layer.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				activeContentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			setContentView(activeContentView);

			pasteBar = (TextView)findViewById(R.id.text_select_hint);
			pageScrollFrame = (ScrollFrameLayout)findViewById(R.id.scroll_page_view);
			editor = (Editor)findViewById(R.id.editor);
			handMenu = (HandMenu)findViewById(R.id.handmenu);
			addMenu = (AddMenu)findViewById(R.id.addmenu);

			contentView = findViewById(R.id.prev_page_preview);

			gestureHelper = new GestureHandler(this);

			AppSettings.setupRoot(pageScrollFrame);

			pageScrollFrame.getViewTreeObserver().addOnGlobalLayoutListener( new RelayoutListener(this));

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				editor.setOnDragListener(new DragListener(this));
			}

			background = (BgView)findViewById(R.id.editNoteLayout);
			background.setLongClickable(false);
			registerForContextMenu(background);

			// The pen detector watches the background's parent and feeds the editor; setPenActive
			// switches that target between the editor and null.
			PenDetector p = PenDetector.instance;
			p.attach((ViewGroup)background.getParent());		
			p.editor = editor;

			editor.inputHandler.init();
			popupController = new HandwritingCursorOverlay(this, editor);
			popupController.initPad();
			editor.calcPanel.findViews();

			topMenuController.initViews();

			topMenu3 = new CommandBar(this);
			topMenu = new MessageBar(this);

			documentController  =  new DocumentController(this);		

			autoSaver = new EditorScreen(this);		

			editor.picView = (PicView)findViewById(R.id.editor_picview);

			registerForContextMenu(editor.picView);

			TextBox input = (TextBox)findViewById(R.id.textbox);

			editor.tableEditor.editBox = input;

			Paint paint = input.getPaint();

			// The edit box draws at 22 dp with linear text; the editor gets the same size and the
			// link colour from the settings.
			paint.setTextSize(22 * AppSettings.density);

			paint.setLinearText(true);

			editor.setLinkTextColor(AppSettings.load(null).linkColor);

			if(editor.getPaint() != null){
				editor.tableEditor.editBox.setLinkTextColor(AppSettings.load(null).linkColor);
				editor.tableEditor.editBox.getPaint().linkColor = editor.getPaint().linkColor = AppSettings.load(null).linkColor;
				editor.getPaint().setTextSize(22 * AppSettings.density);

			}else
				editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * AppSettings.density);

			broadcastReceiver = new ScreenOffReceiver(this);

			registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));		

			categoryManager.reload();

			currentMode = 0;

			// A placeholder page for the current book with no id, used only to draw menus and
			// colours; mode 0 is set while it is shown and -1 afterwards, until a real page opens.
			AppSettings.currentNote = new NoteItem(AppSettings.currentBook, null, null, null);

			updateMenuIcon();

			showSelectedNote();

			editor.applyTextColor();

			topMenuController.setTypeface( AppSettings.loadTypeface(AppSettings.currentNote.getFontName()));
			topMenuController.show(false, AppSettings.currentNote.isSideLayout());

			AppSettings.save();

			currentMode = -1;

			// The notification of the all-notes book is posted once, when the help flag is still
			// set.
			if(AppSettings.load(null).helpNotify){
				AppSettings.setHelpNotify(false);
				Notifier.post(this, "##notes/##all", Notifier.query(this, "##notes/##all", false), false);
			}

		}catch(Throwable t){
			// State 2 with the error kept; onResume shows it in a dialog.
			lineSpacing = 2;
			error = t;
		}
	}

	public int status;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clear();
		if(v == background) {
			if (currentSelection == null) {
				return;
			}
			if (currentSelection instanceof LinkInfo) {
				if (((LinkInfo) currentSelection).linkType == 4) {
					menu.add(0, 46, 0, R.string.select);
					menu.add(0, 43, 0, android.R.string.copy);
					menu.add(0, 44, 0, android.R.string.cut);
					menu.add(0, 37, 0, R.string.save);
					menu.add(0, 39, 0, R.string.share_to);
					menu.add(0, 38, 0, R.string.delete);
				} else if (((LinkInfo) currentSelection).linkType == 2) {
					menu.add(0, 46, 0, R.string.select);
					menu.add(0, 43, 0, android.R.string.copy);
					menu.add(0, 44, 0, android.R.string.cut);
					menu.add(0, 42, 0, R.string.remove_link);
					menu.add(0, 38, 0, R.string.delete);
				} else if (((LinkInfo) currentSelection).linkType == 3) {
					menu.add(0, 46, 0, R.string.select);
					menu.add(0, 43, 0, android.R.string.copy);
					menu.add(0, 44, 0, android.R.string.cut);
					menu.add(0, 40, 0, R.string.edit);
					menu.add(0, 38, 0, R.string.delete);
				} else if (((LinkInfo) currentSelection).linkType == 1) {
					menu.add(0, 46, 0, R.string.select);
					menu.add(0, 43, 0, android.R.string.copy);
					menu.add(0, 44, 0, android.R.string.cut);
					if (((LinkInfo) currentSelection).linkData.toString()
							.startsWith("0_")) {
						menu.add(0, 41, 0, android.R.string.search_go);
					} else {
						menu.add(0, 40, 0, R.string.edit);
					}
					menu.add(0, 38, 0, R.string.delete);
				}
			} else if (currentSelection instanceof LineSpan) {
				menu.add(0, 46, 0, R.string.select);
				menu.add(0, 43, 0, android.R.string.copy);
				menu.add(0, 44, 0, android.R.string.cut);
				if (((LineSpan) currentSelection).canSave()) {
					menu.add(0, 37, 0, R.string.save);
					menu.add(0, 39, 0, R.string.share_to);
				}
				menu.add(0, 38, 0, R.string.delete);
				menu.add(0, 45, 0, MenuScrollView.createDirectionArrows(this, true));
			}
		} else if (v == editor.picView) {
			editor.picView.fillMenu(menu);
		} else {
			categoryManager.menuHandler.onCreateContextMenu(menu);
		}
	}

	@Override
	protected void onDestroy() {
		layoutController.release();
		powerTimer.cancel();
		if (autoSaver != null)
			autoSaver.destroy();
		
		lifecycleHelper.cancel();
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		
		if (floatingBar != null) {
			floatingBar = null;
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (categoryManager.menuHandler.onItemSelected(item.getItemId())) {
			return true;
		}

		if (editor.picView != null && editor.picView.onMenuItem(item.getItemId())) {
			return true;
		}

		if (currentMode == -1 || com.selrara.fiinote.storage.AppSettings.currentNote == null) {
			return true;
		}
		switch (item.getItemId()) {
            case 37:
                if (currentSelection == null) {
                    break;
                }
                // A LineSpan saves itself; any other span opens a folder picker with request 70,
                // handled in onActivityResult.
                if (currentSelection instanceof LineSpan) {
                    ((LineSpan) currentSelection).save(this, com.selrara.fiinote.storage.AppSettings.currentNote);
                    currentSelection = null;
                } else {
                    com.selrara.fiinote.storage.AppSettings.setExportTarget(null);
                    AttachmentPicker.pickFiles(this, 70, null, false, com.selrara.fiinote.storage.NoteStorage.dataPaths(),
                            com.selrara.fiinote.storage.AppSettings.load(this).exportDir);
                }
                break;
            case 42:
                if (currentSelection == null || !(currentSelection instanceof com.selrara.fiinote.text.LinkInfo)) {
                    break;
                }
                setKeyboardShown(false);
                editor.linkController.removeLink((com.selrara.fiinote.text.LinkInfo) currentSelection);
                currentSelection = null;
                break;
            case 43:
            case 44:
                if (currentSelection == null) {
                    break;
                }
                setKeyboardShown(false);
                currentSelection.copy(this, (FiiSpannableStringBuilder) editor.getText(), item.getItemId() == 44);
                currentSelection = null;
                break;
            case 46:
                if (currentSelection == null) {
                    break;
                }

                setKeyboardShown(false);
                currentSelection.select(this, (FiiSpannableStringBuilder) editor.getText());
                currentSelection = null;
                break;
            case 45:
                if (currentSelection == null || !(currentSelection instanceof com.selrara.fiinote.text.LineSpan)) {
                    break;
                }
                // Arrows switch to mode 3 before the span is selected in the document.
                handleKey(3, false);
                editor.document.select((LineSpan) currentSelection);
                currentSelection = null;
                break;
            case 38:
                if (currentSelection == null) {
                    break;
                }

                setKeyboardShown(false);
                currentSelection.delete(this, (FiiSpannableStringBuilder) editor.getText());
                currentSelection = null;
                break;
            case 39:
                if (currentSelection == null) {
                    break;
                }

                currentSelection.share(this, (FiiSpannableStringBuilder) editor.getText(), com.selrara.fiinote.storage.AppSettings.currentNote);
                currentSelection = null;
                break;
            case 40:
                if (currentSelection == null || !(currentSelection instanceof com.selrara.fiinote.text.LinkInfo)) {
                    break;
                }
                if (((LinkInfo) currentSelection).linkType == 3) {
                    final View view = pageScrollFrame.showLayout(R.layout.www, true, true, pageScrollFrame.panelParent, false);
                    new LinkDialog(this, view, (String) ((LinkInfo) currentSelection).linkData, null, (LinkInfo) currentSelection,
                            true, 0, 0);
                } else if (((LinkInfo) currentSelection).linkType == 1) {
                    final View view = pageScrollFrame.showLayout(R.layout.search, true, true, pageScrollFrame.panelParent, false);
                    new SearchPanel(this, view, 1, (LinkInfo) currentSelection, 0, 0, null);
                }
                currentSelection = null;
                break;
            case 41:
                if (currentSelection == null || !(currentSelection instanceof com.selrara.fiinote.text.LinkInfo)) {
                    break;
                }

                SearchHelper.showSearch(this, (String) ((LinkInfo) currentSelection).linkData, false);
                currentSelection = null;
                break;
            default:
                return super.onContextItemSelected(item);
        }

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// While lineSpacing is 17, pausing leaves all editor state untouched.
		if (lineSpacing != 17){
			ready = false;
			fromBrowser = false;
			BrowserActivity.transitionPending = false;
			DataFlusher.attach((FiiNote) null);
			hideOverlay();
			alarmScheduler.stop();
			if (contentHelper != null)
				contentHelper.hide();

			stateHolder.pause();
			// Saving, flushing and refreshing widgets happen only in lineSpacing 0. In other
			// states only the shared teardown above runs.
			if (lineSpacing == 0) {
				autoSaver.setActive(false);
				documentController.flush();
				if (!inDialog) {
					if (alarmDialog != null) {
						alarmDialog.dismiss();
						alarmDialog = null;
					}

					if (currentMode != -1) {
						if (com.selrara.fiinote.storage.AppSettings.currentNote != null) {
							editor.inputHandler.input.commit();
							topMenu3.hide();
							topMenu.refresh();
							saveState(true);
							autoSave.stop();
							autoSave.hide();
							autoSave.update(true, false);
						}

						if (com.selrara.fiinote.storage.AppSettings.pageChanged) {
							AppSettings.pageChanged = false;
							int e = Notifier.getPinnedFlags(this);
							if (e != 0) {
								// Bit 1 refreshes the latest-page notification, bit 2 the
								// last-viewed one.
								if ((e & 1) == 1) {
									Notifier.refresh(this, "LATEST_PAGE");
								}
								if ((e & 2) == 2) {
									Notifier.refresh(this, "LAST_VIEWED_PAGE");
								}
							}
							Set<String> widgets = WidgetConfigure.getWidgetKeys(this);
							if (widgets != null) {
								int[] widgetIds = new int[widgets.size()];
								int k = 0;

								// Keys of the form "widget_<id>_note..." carry the widget id
								for (String i : widgets) {
									// The id sits between "widget_" and "_note". Example:
									// "widget_12_note" gives 12; keys without "_note" are skipped
									// and the array is cut to the ids found.
									if (i.startsWith("widget_")) {
										int j = i.indexOf("_note", 7);
										if (j != -1)
											widgetIds[k++] = Integer.parseInt(i.substring(7, j));
									}
								}

								if (k > 0) {
									if (k < widgetIds.length) {
										int[] b = new int[k];
										System.arraycopy(widgetIds, 0, b, 0, k);
										widgetIds = b;
									}

									WidgetUpdater.update(this, widgetIds, false, null);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Outside the splash state ViewUtils handles the grant results.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (lineSpacing != 17) {
			ViewUtils.onPermissionsResult(this, grantResults);
		} else {
			// In lineSpacing 17 the grant results are not handled here. Message 7 is posted to
			// uiHandler after 1000 ms instead.
			uiHandler2.sendEmptyMessageDelayed(7, 1000L);
		}
	}

	private SpannableStringBuilder textBuffer;
	
	
	@Override
	public void onResume() {
		super.onResume();
		// an attachment opened in its viewer (another app) is no longer shown once the editor is back
		attachmentPicker.close();
		
		// 0x11 is 17, the splash state; the terms dialog or splash stays as it is.
		if(lineSpacing==0x11) return;
		// While a dialog of this activity is in progress, only the content helper resets and
		// alarms restart.
		if(inDialog) {
			if(contentHelper!=null) contentHelper.reset();

			alarmScheduler.start();
			return;
		}
		
		// 0xe is 14, the account error: alarms restart and the activity is replaced by the login
		// screen.
		if(lineSpacing==0xe) {
			alarmScheduler.start();
			AlarmStore.resetActivityAlarm(this);
			releaseResources();
			ActivityCleaner.clean();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			overridePendingTransition(0, 0);
			return;
		}
		
		try {
			// The first resume after a normal onCreate skips NoteStorage.init because editLocked
			// is set; later resumes run it and store its result in lineSpacing, so a failure falls
			// through to the error dialogs.
			if(lineSpacing==0 && (editLocked || (lineSpacing=NoteStorage.init(this, false))==0)) {
				EditorCore.editor=this;
				DataFlusher.flush(this);
				if(contentHelper!=null) contentHelper.reset();
				
				
				int rst=0;
				if(editLocked) {
					// Homepage 5 applies only on devices isDeviceValid accepts; other values
					// always apply on the first resume.
					if(AppSettings.load(null).homepage!=5 || AppSettings.isDeviceValid(this)) {
						rst=AppSettings.load(null).homepage;
					}
				}
				
				if(editLocked) {
					long tnow=System.currentTimeMillis();
					if(needsRestart==true || AppSettings.load(null).checkAlarm==0) {
						AppSettings.setCheckAlarm(tnow);
					} else {
						// 30L makes the product long: 2592000000 ms (30 days) exceeds int. After
						// that long the check time is renewed and temporary files are cleaned.
						if(tnow-AppSettings.load(null).checkAlarm>30L*24*3600*1000) {
							AppSettings.setCheckAlarm(tnow);
							
							NoteStorage.cleanTemp();
						}
					}
				}
				editLocked=false;
				
				stateHolder.clear();
				int orie=AppSettings.load(null).orientation-1;
				// The setting is stored one higher than the orientation constant. Example: setting
				// 0 gives -1, SCREEN_ORIENTATION_UNSPECIFIED.
				if(orie!=getRequestedOrientation())setRequestedOrientation(AppSettings.load(null).orientation-1);
				topMenu3.hide();
				topMenu.hide();
				alarmScheduler.start();
				
				Intent intent=getIntent();
				if(oldVersionOpen==0 && intent.getBooleanExtra("OPEN_FROM_OLDVERSION", false)) oldVersionOpen=1;
				else if(oldVersionImport==0) {
					oldVersionImportPath=intent.getStringExtra("IMPORT_FROM_OLDVERSION");
					if(oldVersionImportPath!=null) oldVersionImport=1;
				}
					
				// RUN_SELF cancels the homepage redirect.
				if(rst!=0 && intent.getBooleanExtra("RUN_SELF", false)) {
					rst=0;
				}
				// An empty store after a restart setup restores the bundled notes for the locale
				// ("cn" for zh-CN, else the language code, falling back to en.zip) and returns;
				// otherwise the homepage and intent data are dropped.
				if(needsRestart) {
					if(AppSettings.load(this).currentPage==null) {
						InputStream stream=null;
						try {
							String l=Locale.getDefault().getLanguage();
							if("zh".equals(l) && "CN".equals(Locale.getDefault().getCountry())) l="cn";
							stream=getAssets().open(l+".zip");
						} catch(Exception x) {
							try {
								stream=getAssets().open("en.zip");
							} catch(Exception xx) {}
						}
						if(stream!=null) {
							BackupManager.restoreStream(this, stream, true);
							return;
						}
					}
					rst=0;
					intent.setData(null);
					AlarmStore.resetActivityAlarm(this);
				}
				needsRefresh=false;
				
				pendingStartupFlag=NoteFlagHolder.ready;
				NoteFlagHolder.ready=false;
				
				if(firstResume) {
					try {
						AlarmStore.getInstance().scheduleAll(this, null, false, true);
					} catch(Throwable x) {}
					firstResume=false;
				}
				
				// process uri
				NoteEntry page=null;
				Uri uri=intent.getData();
				if(uri!=null && ("fiinote_restore".equals(uri.getScheme()) || "fiinote_open".equals(uri.getScheme()) || "fiin".equals(uri.getScheme()) || "fiinote_browse".equals(uri.getScheme()))) {
					String path=uri.getHost();
					// follow-up once the note is resolved: the link number, or -1 for a plain note link
					int linkAction=0;
					launchMode=0;
					// do { } while (false) lets break leave the link handling: a start from
					// history or a failed lookup skips the follow-up actions, and the page stays
					// null.
					do {
						try {
							if("fiinote_browse".equals(uri.getScheme())) {
								// search text
								AlarmStore.resetActivityAlarm(this);
								releaseResources();
								ActivityCleaner.clean();
								try {
									// The host is URL-encoded into a fiinote_find URI for the
									// browser's search.
									path=URLEncoder.encode(path, "UTF-8");
								} catch(Exception x) {}
								Intent browseIntent=new Intent(this, BrowserActivity.class);
								browseIntent.setData(Uri.parse("fiinote_find://"+path));
								startActivity(browseIntent);
								finish();
								overridePendingTransition(0, 0);
								return;
							}
							if("1".equals(path)) {
								AlarmStore.resetActivityAlarm(this);
								releaseResources();
								ActivityCleaner.clean();
								startActivity(new Intent(this, BrowserActivity.class));
								finish();
								overridePendingTransition(0, 0);
								return;
							}
							if("11".equals(path) && (intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0) {
								AlarmStore.resetActivityAlarm(this);
								releaseResources();
								ActivityCleaner.clean();
								Intent browseIntent=new Intent(this, CalendarActivity.class);
								browseIntent.setData(Uri.parse("fiinote_cal://1"));
								startActivity(browseIntent);
								if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
								finish();
								overridePendingTransition(0, 0);
								return;
							}
							if("2".equals(path) || "11".equals(path)) {
								// calendar
								AlarmStore.resetActivityAlarm(this);
								releaseResources();
								ActivityCleaner.clean();
								startActivity(new Intent(this, CalendarActivity.class));
								finish();
								overridePendingTransition(0, 0);
								return;
							}
							if((intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0) {
								break;
							}
							// Hosts 0, 3, 4, 5, 7 and 16 to 32 select the all-notes book first; 0
							// and 3 also unlock the screen. Each new page comes from resolveNote,
							// and 17 to 32 prefer resolveSpecial.
							if("0".equals(path)) {
								autoUnlock();
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
							}
							else if("3".equals(path)) {
								autoUnlock();
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=3;
							}
							else if("4".equals(path)) {	
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=4;
							}
							else if("5".equals(path)) {	
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=5;
							} else if("6".equals(path)) {
								page=resolveNote();
								linkAction=6;
							} else if("7".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=7;
							} else if("8".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								// launchMode 7 makes resolveNote pass 1 to createNote; the
								// calculation session starts and mode 7 is pending.
								launchMode=7;
								page=resolveNote();
								AppSettings.calcSessionActive=true;
								pendingMode=7;
							} else if("9".equals(path)) {
								page=resolveNote();
								linkAction=9;
							} else if("10".equals(path)) {	
								page=resolveNote();
								linkAction=10;
							} else if(path.startsWith("12+")) {
								autoUnlock();
								
								if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
								path=path.substring(3);
								if(path.charAt(0)=='b') {
									path=path.substring(1);
									try {
										path=URLDecoder.decode(path, "UTF-8");
									} catch(Exception x) {}
									AppSettings.openNoteFile(path, true);
								}
								page=resolveNote();
							} else if(path.startsWith("13+")) {
								autoUnlock();
								
								if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
								path=path.substring(3);
								if(path.charAt(0)=='b') {
									path=path.substring(1);
									try {
										path=URLDecoder.decode(path, "UTF-8");
									} catch(Exception x) {}
									AppSettings.openNoteFile(path, true);
								}
								page=resolveNote();
								linkAction=13;
							} else if(path.startsWith("14+")) {
								if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
								path=path.substring(3);
								if(path.charAt(0)=='b') {
									path=path.substring(1);
									try {
										path=URLDecoder.decode(path, "UTF-8");
									} catch(Exception x) {}
									AppSettings.openNoteFile(path, true);
								}
								page=resolveNote();
								linkAction=14;
							} else if(path.startsWith("15+")) {
								path=path.substring(3);
								page=null;
								if(path.charAt(0)=='b') {
									path=path.substring(1);
									try {
										path=URLDecoder.decode(path, "UTF-8");
									} catch(Exception x) {}
									AppSettings.openNoteFile(path, true);
									page=resolveSpecial();
								}
							} else if("16".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=16;
							} else if("17".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=17;
							} else if("18".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=18;
							} else if("19".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=19;
							} else if("20".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=20;
							} else if("21".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=21;
							} else if("22".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=22;
							} else if("23".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=23;
							} else if("24".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=24;
							} else if("25".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=25;
							} else if("26".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=26;
							} else if("27".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=27;
							} else if("28".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=28;
							} else if("29".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=29;
							} else if("30".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=30;
							} else if("31".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=31;
							} else if("32".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=32;
							} else {
								// Any other host is taken as a page id in the current book.
								page=NoteStorage.findPage(path, NoteStorage.storeFor(AppSettings.currentBook));
								linkAction=-1;
							}
						} catch(Exception x) {
							page=null;
							break;
						}
						try {
							// Link follow-ups. Some set pendingAction (3 and 13 to 1, 7 to 2, 17
							// to 3, 20 to 4, 18 to 5, 19 to 6, 21 to 26 to 7..12, 30 to 32 to
							// 13..15), others start the camera, video or a file picker at once; a
							// plain link unlocks unless it restores. Failures are ignored.
							switch(linkAction) {
							case -1:
								if(page!=null && "fiinote_restore".equals(uri.getScheme())) {
									needsRefresh=true;
								} else {
									autoUnlock();
								}
								break;
							case 3:
							case 13:
								pendingAction=1;
								break;
							case 4:
							case 14:
								attachmentPicker.capture(4, true);
								break;
							case 5:
								attachmentPicker.recordVideo();
								break;
							case 6:
								attachmentPicker.recordVideo();
								break;
							case 7:
								pendingAction=2;
								break;
							case 9:
								AttachmentPicker.pickFiles(this, 59, null, true, null, null);
								break;
							case 10:
								AttachmentPicker.pickFiles(this, 60, "*.mp3;*.mp4;*.m4v;*.mkv;*.3gpp;*.3gp;*.webm;*.ts", true, null, null);
								break;
							case 16:
								AttachmentPicker.start(this);
								break;
							case 17:
								pendingAction=3;
								break;
							case 18:
								pendingAction=5;
								break;
							case 19:
								pendingAction=6;
								break;
							case 20:
								pendingAction=4;
								break;
							case 21:
								pendingAction=7;
								break;
							case 22:
								pendingAction=8;
								break;
							case 23:
								pendingAction=9;
								break;
							case 24:
								pendingAction=10;
								break;
							case 25:
								pendingAction=11;
								break;
							case 26:
								pendingAction=12;
								break;
							case 27:
								AttachmentPicker.pickImage(this, 42, true, false);
								break;
							case 28:
								AttachmentPicker.pickFiles(this, 48, "*.pdf;*.jpg;*.png;*.gif;*.bmp", true, null, null);
								break;
							case 29:
								AttachmentPicker.pickFiles(this, 75, "*.htm;*.html;*.mht", true, null, null);
								break;
							case 30:
								pendingAction=13;
								break;
							case 31:
								pendingAction=14;
								break;
							case 32:
								pendingAction=15;
								break;
							}
						} catch(Exception x) {}
					} while(false);
					// A handled link overrides the homepage redirect.
					rst=0;
				}
				
				if(uri!=null && ("fiinote_alarm".equals(uri.getScheme()) || "fiinote_snooze_alarm".equals(uri.getScheme()))) {
					String alarmId=uri.getHost();
					AlarmEntry alm=AlarmStore.getInstance().findById(alarmId);
					if(alm!=null) {
						// An alarm without a file, or whose page is missing or deleted, goes to
						// the calendar with the alarm and this intent's extras; an unknown alarm
						// id leaves page null but still shows the alarm dialog.
						if(alm.file==null || (page=NoteStorage.findPage(alm.file, (BookHandle)null))==null || page.isDeleted()) {
							releaseResources();
							ActivityCleaner.clean();
							Intent browseIntent=new Intent(this, CalendarActivity.class);
							browseIntent.putExtra("RUN_SELF", true);
							browseIntent.setData(Uri.parse("fiinote_alarm://"+alarmId));
							browseIntent.putExtras(intent);
							browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							startActivity(browseIntent);
							finish();
							overridePendingTransition(0, 0);
							return;
						}
						if(alm.unl) {
							Log.d("FreeNote","auto unlock reason: alarm auto unlock");
							autoUnlock();
						}
					} else {
						page=null;
					}
					ActivityCleaner.clean();
					startAlarm(alarmId);
					rst=0;
				} else {
					// no alarm
					AlarmStore.resetActivityAlarm(this);
				}
				
				// Homepage redirects: 3 opens HomeActivity on the notebook list, 4 HomeActivity, 1
				// the browser, 2 the calendar; 5 stays and expands the drawer through
				// pendingAction 14.
				if(rst==3) {
					releaseResources();
					ActivityCleaner.clean();
					Intent browseIntent=new Intent(this, HomeActivity.class);
					browseIntent.putExtra("NOTEBOOK", true);
					startActivity(browseIntent);
					finish();
					overridePendingTransition(0, 0);
					return;
				} else if(rst==4) {
					releaseResources();
					ActivityCleaner.clean();
					Intent browseIntent=new Intent(this, HomeActivity.class);
					startActivity(browseIntent);
					finish();
					overridePendingTransition(0, 0);
					return;
				}else if(rst==1) {
					releaseResources();
					ActivityCleaner.clean();
					Intent browseIntent=new Intent(this, BrowserActivity.class);
					startActivity(browseIntent);
					finish();
					overridePendingTransition(0, 0);
					return;
				} else if(rst==2) {
					releaseResources();
					ActivityCleaner.clean();
					Intent browseIntent=new Intent(this, CalendarActivity.class);
					startActivity(browseIntent);
					finish();
					overridePendingTransition(0, 0);
					return;
				} else if(rst==5) {
					pendingAction=14;
				}
				editor.selection.clear();
				switchToNote(page, true);
				return;
			}
			else {
				// A non-zero state refreshes the store, then 3 finishes, 2 shows the stored error,
				// 16 the related apps dialog, and any other code the file error dialog for that
				// code.
				NoteStorage.refresh();
				if(lineSpacing==3) {
					releaseResources();
					finish();
					return;
				} else if(lineSpacing==2) {
					com.selrara.fiinote.dlg.DialogHelper.showMessageDialog(this, getString(com.selrara.fiinote.R.string.prompt_error), ViewUtils.stackTraceOf(error));
				} else if(lineSpacing==0x10) {
					com.selrara.fiinote.dlg.DialogHelper.showRelatedAppsDialog(this);
				} else {
					com.selrara.fiinote.dlg.DialogHelper.showFileErrorDialog(this, lineSpacing);
				}
				return;
			}
		} catch (Throwable e) {
			// Any failure here turns into state 2, so the next resume shows it again.
			lineSpacing=2;
			error=e;
			com.selrara.fiinote.dlg.DialogHelper.showMessageDialog(this, getString(com.selrara.fiinote.R.string.prompt_error), ViewUtils.stackTraceOf(e));
		} finally {
			needsRestart=false;
		}
	}

	private NoteDialog dialog;



	public boolean selectionPending;




	@Override
	public final boolean isBusy(){
		return menuOpen || currentMode == 0 && AppSettings.currentNote != null && AppSettings.currentNote.isProcessing();
	}

	/**
	 * When the page has selected objects, a 5-second message offers to clear them and true is
	 * returned.
	 */
	public final boolean promptSelectAll() {
		if(AppSettings.currentNote.isSelected()) {
			String text = getString(R.string.prompt_select_all_objects);
			topMenu.showMessageTimed(text, new ClearAllClickListener(this), 5000, false);
			return true;
		}
		return false;
	}

	public final void openDialog() {
		// The page is written before the dialog opens.
		closeEditor();
		dialog=new NoteDialog(this);
		dialog.open();
	}

	public final void refreshMenu2(){
		topMenu3.refresh();
		// Refreshes the command bar, switches to mode 6 and refreshes the floating bar when the
		// overlay setting is on.
		handleKey(6, false);
		if( AppSettings.load(this).overlayEnabled && floatingBar != null){
			floatingBar.refresh();
		}
	}

	@Override
	public final boolean isModified(){
		return lineSpacing==0 && (AppSettings.currentBook==null || !NoteStorage.isTrashPath(AppSettings.currentBook))
				&& currentMode != -1 && AppSettings.currentNote!=null
				&& (!AppSettings.currentNote.encrypted || AppSettings.currentNote.password!=null);
	}

	/**
	 * As isModified, but the lock screen controller must not be showing instead of requiring state
	 * 0.
	 */
	public final boolean isActionAllowed(){
		return !actionHelper.isShowing() && (AppSettings.currentBook==null || !NoteStorage.isTrashPath(AppSettings.currentBook))
				&& currentMode != -1 && AppSettings.currentNote!=null
				&& (!AppSettings.currentNote.encrypted || AppSettings.currentNote.password!=null);
	}


	public final void hideOverlay(){
		if( floatingBar != null && floatingBar.getVisibility()==View.VISIBLE ){
			floatingBar.setVisibility( View.INVISIBLE);
		}
	}

	public final void showDatePicker(int year, int month, int day){
		if(AppSettings.currentNote!=null) {
			DatePickedListener l = new DatePickedListener(this, year, month, day);
			// A page without a date (-1 for all three) opens on today.
			if(year < 0) {
				Calendar cal = Calendar.getInstance();
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day = cal.get(Calendar.DAY_OF_MONTH);
			}
			Dialog dlg = ViewUtils.createDatePickerDialog(this,  l, year, month, day);
			dlg.setTitle(R.string.date_tag);
			dlg.show();
		}
	}

	/**
	 * Only pages of the notes store are processed; the task gets the page id, the store and the
	 * page's book name.
	 */
	public final void showProcessingTask() {
		BookHandle book = NoteStorage.storeFor(AppSettings.currentBook);
		if(AppSettings.currentNote != null && book == NoteStorage.notesStore()) {
			String bookName = NoteStorage.pathTail(AppSettings.currentNote.folder);
			String[] noteIds = new String[]{AppSettings.currentNote.id};
			new ProgressDialog<>(this, R.string.prompt_processing, -1, new SaveNoteTask(this, noteIds, book, bookName)).show();
		}
	}

	/**
	 * Switches to the settings' book in the notes store and opens the page by id there; a missing
	 * page falls back to the book's last note, then to a new page, with a folder name replaced by
	 * "##all".
	 */
	public final void openCurrentNote(){
		if(AppSettings.currentNote != null) {
			String noteName = AppSettings.load(null).getCurrentBookName();
			AppSettings.setCurrentBook("##notes/" + noteName);

			BookHandle book = NoteStorage.notesStore();
			NoteEntry inf = book.find(AppSettings.currentNote.id);
			if(inf == null) {
				inf =book.getLastNote(noteName);
				if(inf == null) {
					// Fall back to the "all notes" book and create a note there
					if(NoteStorage.isFolderName(noteName)) {
						noteName = "##all";
						AppSettings.currentBook = "##notes/" + "##all";
					}
					inf=book.createNote(this,noteName, null, 0);
				}
			}

			openPage(inf, 0L, -1, null, -1, false, true);
			if(!(inf.modified==0 && inf.isBlank()))
				ActivityHelper.onPageOpened(this, inf.folder);
		}
	}

	public int pendingTool;
	public ItemLayer clipboardContent;
	public boolean isTablet;
	public boolean keepTextBox;
	public boolean selectAllPending;
	public boolean keepViewMode;
	public final com.selrara.popup.PopupHelper popupHelper = new com.selrara.popup.PopupHelper(this);
	public final PowerTimer powerTimer = new PowerTimer(this);
	public boolean drawingSuspended;
	public boolean selectionLocked;
	public boolean showBackground = true;
	public boolean fancyMenu;
	public boolean busy;
	public boolean boxEditing;
	public boolean settingText;
	public boolean settingEmptyText;
	public boolean ignoreChanges;
	/**
	 * Set to 0 at the start of link handling and to 7 by link "8"; resolveNote passes 1 to
	 * createNote only for 7.
	 */
	public int launchMode;
	public boolean overlayShown;
	public boolean synced;
	public String alarmNoteId;
	public String returnPath;
	public String returnPageId;

	/**
	 * Names the open page: a title the user typed stays unless userSet, the first line only
	 * names untitled pages.
	 */
	public final void updateTitle(String title, boolean userSet, boolean refresh) {
		// Example: with titleSet true, updateTitleFromFirstLine (userSet false) changes nothing,
		// while a typed title (userSet true) replaces it.
		if (AppSettings.currentNote == null || (!userSet && AppSettings.currentNote.titleSet))
			return;
		AppSettings.currentNote.title = title;
		AppSettings.currentNote.titleSet = userSet;
		if (refresh)
			refreshTitle();
	}

	public final void refreshTitle() {
		topMenuController.pageTitle.invalidate();
	}

	/**
	 * Writes the open page (and flushes the sync data it changed); with force even an unchanged
	 * page is written.
	 */
	public final void saveState(boolean force) {
		// Nothing is written outside state 0. pageChanged only ever turns on here (|=), so an
		// onPause that saves keeps the widget refresh due.
		if (AppSettings.currentNote == null || lineSpacing != 0)
			return;
		historyManager.resetLastTime();
		AppSettings.pageChanged |= AppSettings.currentNote.isModified(false);
		if (force || AppSettings.currentNote.isModified(false)) {
			// The thumbnail and flush follow only a save that returned true.
			if (AppSettings.currentNote.save(this, true, true, true)) {
				saveThumbnail(AppSettings.currentNote);
				if (DataFlusher.instance != null)
					DataFlusher.flush();
			}
		}
	}

	/**
	 * The page list's picture of the saved page (NoteEntry.getThumbPath). A locked page keeps
	 * none, as NoteStorage drops it when a page is locked.
	 */
	private void saveThumbnail(NoteItem n) {
		if (n.id == null || n.encrypted)
			return;
		// The thumbnail is drawn at the editor's width on the page's background colour, written as
		// JPEG in the page folder and recycled.
		Bitmap b = NoteExporter.drawThumbnail(this, n, null, n.getBackgroundColor(), true, false, editor.getWidth());
		if (b != null) {
			BitmapSaver.save(b, new File(n.getDir() + "thumbnail.jpg"), Bitmap.CompressFormat.JPEG);
			b.recycle();
		}
	}

	/**
	 * Before another page opens: input ends and the page is written.
	 */
	public final void closeEditor() {
		// Order: input ends, the auto-saver writes its changes into the page, then the page is
		// saved.
		setKeyboardShown(false);
		autoSaver.save();
		saveState(false);
	}

	public final void hideKeyboard() {
		try {
			inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/** The handwriting pad's ink strip and toolbar (R.id.overlay), bound in onCreate. */
	public HandwritingCursorOverlay popupController;
	// The pad's pen kind and eraser state, kept as FiiNoteIME keeps them; the page's own tools
	// come from the colour picker.
	private int padStatus = 5, padMode, padInputMode = -1;

	@Override
	public HandwritingCursorOverlay getInputController() {
		return popupController;
	}

	@Override
	public void setState(int state) {
		// The pad's state starts at 5 and is only stored and returned.
		padStatus = state;
	}

	@Override
	public int getStatus() {
		return padStatus;
	}

	@Override
	public void setMode(int m) {
		// getCandidateCount returns this value, which starts at -1.
		padInputMode = m;
	}

	@Override
	public int getCandidateCount() {
		return padInputMode;
	}

	@Override
	public void setCandidateIndex(int i) {
		// getMode returns the value stored here, which starts at 0.
		padMode = i;
	}

	@Override
	public int getMode() {
		return padMode;
	}

	/**
	 * Composing text of the keyboard is committed before a mode without text input starts.
	 */
	public final void leaveTextMode() {
		// Only text modes have composing text to commit.
		if (ViewModeUtils.isTextMode(currentMode))
			editor.clearComposingText();
	}

	public final void setEditing(boolean editing) {
		// Turning editing off goes to view mode unless already there or no page is shown; turning
		// it on does nothing.
		if (!editing && currentMode != 0 && currentMode != -1)
			handleKey(0, false);
	}

	/**
	 * False during loading (mode -1), in any state other than 0, or before the editor is bound.
	 */
	public final boolean isEditorReady() {
		return editor != null && lineSpacing == 0 && currentMode != -1;
	}

	/**
	 * Without storage set up yet the storage window asks where the notes go.
	 */
	public final void showPrompt() {
		storageWindow.show(StoragePaths.getStorageMode(), false);
	}

	/**
	 * One time hint on the menu button, shown when a page first opens with the toolbar visible.
	 */
	public final void showToolbarHint() {
		// The flag is saved first, so the hint shows once.
		AppSettings.setToolbarHintShown(true);
		topMenuController.otherButton.setBackgroundResource(R.drawable.cred);
	}

	/**
	 * Reads the open page again from storage and shows it.
	 */
	public final void reload() {
		NoteStorage.refreshAll(this);
		openCurrentNote();
	}

	public final void refresh() {
		showSelectedNote();
		updateMenuIcon();
		editor.invalidate();
	}

	public final void cancelAction() {
		// Drops both the start action and the pending mode, so the next showPage opens plainly.
		pendingAction = 0;
		pendingMode = 0;
	}

	/**
	 * Deletes the open page (into the trash, or for good with permanent) and opens the page the
	 * current book falls back to; a page moved to the trash can be brought back from the prompt.
	 * The page is written first: one never saved has no file and would not go to the trash.
	 */
	public final void moveToTrash(boolean permanent) {
		if (AppSettings.currentNote == null)
			return;
		saveState(false);
		String id = AppSettings.currentNote.id;
		// Only the trash keeps the id for the undo prompt. currentNote is cleared first, so
		// switchToNote finds no same page and opens the book's fallback page.
		if (NoteStorage.deleteCurrentPage(this, permanent)) {
			if (!permanent)
				currentNoteName = id;
			AppSettings.currentNote = null;
			switchToNote(null, false);
		}
	}

	/**
	 * The page menu's "new page": a new page in the open book, opened at once.
	 */
	public final void duplicatePage() {
		closeEditor();
		// The editor is written first; the page comes from resolveNote, which keeps it in the
		// notes store.
		NoteEntry entry = resolveNote();
		if (entry != null)
			openPage(entry, 0L, -1, null, -1, false, true);
	}

	/**
	 * Keeps the position of the page (mode, selection, scroll) before a move of the viewport.
	 */
	public final void saveScrollState() {
		stateHolder.pause();
	}

	/**
	 * After a purchase: the pay bar goes and the toolbar drops its unpaid marks.
	 */
	public final void refreshAds() {
		layoutController.hide();
		topMenuController.refreshPage();
		editor.invalidate();
	}

	/**
	 * The back target was dropped: the toolbar shows the page's own navigation again.
	 */
	public final void refreshNavigation() {
		topMenuController.refreshPage();
	}

	/**
	 * After the window was resized for the keyboard, the caret is brought back into view.
	 */
	public final void applyAutoLayout(boolean animate) {
		// A negative selection start (no caret) is skipped.
		int pos = editor.getSelectionStart();
		if (pos >= 0)
			editor.bringPointIntoView(pos);
	}

	/**
	 * Pen input reaches the editor only while active.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key resets the power timer.
		powerTimer.resetTimer();
	}

	public final void setPenActive(boolean active) {
		PenDetector.instance.editor = active ? editor : null;
	}

	/**
	 * Deletes the selected text, or the selected items in select mode; with collapse the caret stays where the text was.
	 */
	public final void deleteSelected(boolean collapse) {
		if (currentMode == 4) {
			editor.selection.deleteSelected();
			return;
		}
		// start and end are ordered because a backward selection has start above end. Example:
		// selection 10..4 deletes 4..10 and, with collapse, leaves the caret at 4; an empty or
		// missing selection does nothing.
		int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
		int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
		if (start < 0 || start == end)
			return;
		editor.getText().delete(start, end);
		if (collapse)
			editor.setSelection(start);
	}

	/**
	 * Puts today's date in at the caret (or over the selection).
	 */
	public final void insertDate() {
		int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
		int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
		if (start < 0)
			return;
		// The date uses the default locale's medium format and replaces the selection, or is
		// inserted at the caret when empty.
		editor.getText().replace(start, end, java.text.DateFormat.getDateInstance().format(new java.util.Date()));
	}

	/**
	 * Editing on starts the mode chosen in the settings (defState), off goes to the view mode. A
	 * locked page asks its password instead, as the mode button does.
	 */
	public final void setEditMode(boolean edit, boolean notifyUser) {
		// Editing is refused when the top menu says the page isn't editable; off goes to mode 0.
		if (edit && !topMenuController.isPageEditable())
			return;
		handleKey(edit ? AppSettings.load(null).defState : 0, notifyUser);
	}

	/**
	 * Title, book and times of the open page.
	 */
	public final void showNoteInfo() {
		if (AppSettings.currentNote == null)
			return;
		// The dialog lists the book name, then the creation and modification times in the locale's
		// date-time format.
		java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
		StringBuilder sb = new StringBuilder();
		sb.append(NoteStorage.displayName(this, AppSettings.currentNote.folder)).append('\n');
		sb.append(df.format(new java.util.Date(AppSettings.currentNote.created))).append('\n');
		sb.append(df.format(new java.util.Date(AppSettings.currentNote.modified)));
		ViewUtils.newDialogBuilder(this).setTitle(AppSettings.currentNote.getTitle()).setMessage(sb.toString()).setPositiveButton(android.R.string.ok, null).show();
	}
}
