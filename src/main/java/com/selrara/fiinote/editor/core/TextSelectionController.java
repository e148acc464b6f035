/*
 * Drives text selection in the note editor and the table cell edit box: it draws the two round
 * selection handles, lets the user drag them, and shows the floating toolbar or dropdown menus for
 * a caret or a selected range. showContextMenu looks for a web, email or phone link around the
 * caret with findLink, then picks the bars and actions for the host's topMenu3. drawHandles
 * records the on-screen handle positions each frame, and onTouchEvent hit-tests those positions to
 * start a drag. While the drag runs, onTouchEvent extends the selection, and on release it calls
 * showSelectionMenu. setRangeBounds and selectRange share the range, touch and toolbar fields with
 * that flow, so these calls must stay in step with it.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.category.DrawableSpan;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.PopupMenuAdapter;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.write.InkStroke;
import com.selrara.fiinote.model.LinkBlock;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.FiiHighlightSpan;
import com.selrara.fiinote.text.LayoutBlock;
import com.selrara.fiinote.text.TextModel;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.text.ObjectSpan;
import com.selrara.fiinote.text.ReferenceSpan;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.wxapi.ImeHost;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages text selection, context menu display, and selection handle interaction.
 */
public final class TextSelectionController {

    /**
     * Shared filters for findLink: the match filter screens Patterns.WEB_URL hits, and the phone
     * match and transform filters screen Patterns.PHONE hits and rewrite their URL before
     * applyScheme adds a scheme.
     */
    public static final Linkify.MatchFilter webUrlFilter = new WebUrlMatchFilter();

    public static final Linkify.MatchFilter phoneMatchFilter = new PhoneMatchFilter();

    public static final Linkify.TransformFilter phoneTransformFilter = new PhoneTransformFilter();

    /**
     * Order matters: position k pairs with the k-th display name in showLanguageMenu, so both
     * arrays must gain or lose entries together.
     */
    private static final String[] languageCodes = new String[] { "en", "de", "es", "fr", "hu", "it", "ja", "ko", "pt-BR", "ru", "tr", "zh-Hans", "zh-Hant" };

    /**
     * Index of the supported language code matching the given locale, or -1.
     */
    private static int indexOfLocale(String[] codes, String lang, String country) {

        // Portuguese is split by country and Chinese by script: "pt" with "BR" becomes "pt-BR"
        // (index 8), "zh" with "CN" becomes "zh-Hans" (11), and "zh" with any other country
        // becomes "zh-Hant" (12). "pt" with "PT" stays "pt", which is not in the list.
        if( lang.equals("pt") && country.equals("BR")) {
            lang = "pt-BR";
        }
        else if( lang.equals("zh") ) {
            if( country.equals("CN") )
                lang = "zh-Hans";
            else
                lang = "zh-Hant";
        }

        // Linear exact match against the rewritten code, so "fr" returns 3 and an unlisted
        // language such as "nl" falls through.
        for(int t=0;t<codes.length;t++) {
            if( lang.equals(codes[t]) )
                return t;
        }

        // -1 tells callers the locale has no supported entry.
        return -1;

    }

    /**
     *	Returns the supported language code for the default locale.
     */
    public static String getLocaleCode() {

        // Language is lowercased and country uppercased to match the forms that indexOfLocale
        // compares against.
        Locale loc = Locale.getDefault();

        String lang = loc.getLanguage().toLowerCase();
        String country = loc.getCountry().toUpperCase();

        int t;

        // indexOfLocale only rewrites its own copy of lang, so the mapped code, for example
        // "zh-Hans", is read back from the array by index.
        if( (t=indexOfLocale(languageCodes, lang, country)) != -1)
            lang = languageCodes[t];

        // For an unsupported locale the raw lowercase language code is returned unchanged, for
        // example "nl".
        return lang;

    }

    /**
     * Builds a link URI string by adding the matching scheme prefix if needed.
     */
    public static final String applyScheme(String matchedString, String[] schemes, Matcher matcher, Linkify.TransformFilter filter) {

        // The transform filter, when given, rewrites the matched text first, so the scheme is
        // applied to the transformed URL.
        String url = filter != null? filter.transformUrl(matcher, matchedString) : matchedString;
        boolean hasPrefix = false;

        // The first scheme that matches the start of the URL ignoring case wins; schemes must hold
        // at least one entry because schemes[0] is the fallback.
        for(int i = 0; i < schemes.length; i++) {
            if( url.regionMatches(true, 0, schemes[i], 0, schemes[i].length()) ) {
                hasPrefix = true;
                if( !url.regionMatches(false, 0, schemes[i], 0, schemes[i].length()) ) {
                    url = schemes[i] + url.substring(schemes[i].length());
                }
                break;
            }
        }

        if( hasPrefix == false ) {
            url = schemes[0] + url;
        }

        return url;

    }

    /**
     * Tries patterns in a fixed priority: web URL, then email, then phone. The first pattern that
     * has a match covering the whole start..end span inside contentStart..contentEnd decides the
     * result; null means none matched.
     */
    private static final LinkMatch findLink(Editable str, int contentStart , int contentEnd, int start , int end) {

        LinkMatch query = findLinkMatch(str, Patterns.WEB_URL, new String[]{"http://", "https://", "rtsp://"}, webUrlFilter, null, contentStart, contentEnd, start, end);

        if( query == null ) {

            query = findLinkMatch(str, Patterns.EMAIL_ADDRESS, new String[]{"mailto:"}, null, null, contentStart, contentEnd, start, end);

            if( query == null ) {

                query = findLinkMatch(str, Patterns.PHONE, new String[]{"tel:"}, phoneMatchFilter, phoneTransformFilter, contentStart, contentEnd, start, end);

            }

        }

        return query;

    }

    private static final LinkMatch findLinkMatch(Spannable content, Pattern pattern, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter, int startPos, int endPos, int linkStart, int linkEnd) {

        // The region confines matching to the given bounds, which callers set to the current line,
        // so a link never spans a line break.
        Matcher matcher = pattern.matcher(content).region(startPos, endPos);

        while (matcher.find()) {

            int start = matcher.start();
            int end = matcher.end();

            // A match is kept only if it covers the target span completely. For a caret (linkStart
            // == linkEnd) a position on either edge of the match counts. Matches that fail the
            // test are skipped and the search continues.
            if( start <= linkStart && end >= linkEnd && (matchFilter == null || matchFilter.acceptMatch(content, start, end)) ) {

                final LinkMatch query = new LinkMatch();

                // group(0) is the matched text; applyScheme may run it through the transform
                // filter and add a scheme.
                query.url = applyScheme(matcher.group(0), schemes, matcher, transformFilter);
                query.start = start;
                query.end = end;
                query.pattern = pattern;

                return query;

            }

        }

        return null;

    }

    /**
     * Opens the last reference span starting inside the range, or looks up a short selection.
     */
    static void handleSelectedLink(TextSelectionController controller, Editable editable, int start, int end) {

        ((FiiNote)controller.editorHost).topMenu3.hideAll();
        ((FiiNote)controller.editorHost).topMenu3.hide(13);

        // Collects every reference span touching start..end; the loop below narrows them to spans
        // that begin inside the range.
        ReferenceSpan[] spans = editable.getSpans(start, end, ReferenceSpan.class);

        int index;

        // Walks backwards so that, of several qualifying spans, the one last in getSpans order is
        // chosen.
        for(index = spans.length - 1; index >= 0; index--) {
            int spanStart = editable.getSpanStart(spans[index]);
            if( spanStart >= start && spanStart < end )
                break;
        }

        // index ends at -1 when no span starts in [start, end), which falls through to the lookup
        // branch.
        if( index >= 0 ) {
            controller.editorHost.getEditor().referenceHandler.open(spans[index]);
        } else if( end - start <= 20 ) {
            // Only ranges of at most 20 characters are looked up; longer selections with no
            // reference span do nothing beyond the menu hiding above.
            controller.editorHost.getEditor().inputHandler.lookup(editable, start, end);
        }

    }

    /**
     * Opens the editor's tool panel anchored to the given view.
     */
    static void showToolPanel(TextSelectionController controller, View anchor) {

        ((FiiNote)controller.editorHost).editor.panelHelper.showPanel(anchor);

    }

    /**
     * Two-item Copy/Paste dropdown whose clicks go to a CopyPasteMenuListener bound to this
     * editable.
     */
    static void showCopyPasteMenu(TextSelectionController controller, View anchor, Editable editable) {

        String[] items = { ((Context)controller.editorHost).getString(android.R.string.copy),
                ((Context)controller.editorHost).getString(android.R.string.paste) };

        CopyPasteMenuListener l = new CopyPasteMenuListener(controller, editable);

        // Menu width is 130dp but never narrower than the anchor view.
        int width = (int)(130 * AppSettings.density);
        int anchorWidth = anchor.getWidth();

        if( width < anchorWidth ) width = anchorWidth;

        DropdownMenu helper = new DropdownMenu((Context)controller.editorHost, null, -1, width);

        helper.listener = l;
        helper.listView.setAdapter(new PopupMenuAdapter((Context)controller.editorHost, items, -1, 0, helper, false));

        // Centres the popup under the anchor: width 390 with an anchor 300 wide gives dx = -45; an
        // anchor not yet measured (width 0) gets dx 0.
        int dx = anchorWidth > 0 ? (-width + anchorWidth)/2 : 0;

        helper.popupWindow.showAsDropDown(anchor, dx, 0);

    }

    /**
     * Three-item menu: hyperlink, edit, and an entry drawn with an ink stroke; a
     * LinkEditMenuListener handles the choice for start..end of the editable.
     */
    static void showLinkEditMenu(TextSelectionController controller, View anchor, FiiEditText ctrl, Editable editable, int start, int end) {

        int width = (int)(160 * AppSettings.density);

        CharSequence[] items = new CharSequence[3];
        items[0] = ((Context)controller.editorHost).getString(R.string.hyperlink);
        items[1] = ((Context)controller.editorHost).getString(R.string.edit);

        // Third item shows a handwritten arrow followed by text
        FiiSpannableStringBuilder builder = new FiiSpannableStringBuilder("\ufffc \u2192 f");

        Paint.FontMetricsInt fmi = new Paint.FontMetricsInt();
        Paint paint = new Paint();
        paint.setTextSize(22 * AppSettings.density * 0.9f);
        paint.getFontMetricsInt(fmi);

        fmi.top = (int)(-23.24f * AppSettings.density * 0.9f + 0.5f);
        fmi.bottom = (int)(29.2f * AppSettings.density * 0.9f + 0.5f) + fmi.top;

        // The third entry's leading object replacement character is drawn by a LayoutBlock
        // wrapping an InkStroke built from AppSettings.curveDataA, scaled by screen density.
        int[] strokeLengths = { 29, 10 };
        float strokeScale = 23.652f * AppSettings.density / 222f;

        InkStroke stroke = new InkStroke(null, AppSettings.curveDataA, AppSettings.curveDataA.length, strokeLengths, 2, false, 222, strokeScale, 1f, false, 103, -172, 74);

        LayoutBlock span = new LayoutBlock(new TextModel(stroke, 0xff000000, AppSettings.load(null).inkStyle, 0, 0));

        // The span covers only character 0, the placeholder, leaving the arrow and letter as plain
        // text.
        builder.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        items[2] = builder;

        LinkEditMenuListener l = new LinkEditMenuListener(controller, anchor, editable, start, end, ctrl);

        int anchorWidth = anchor.getWidth();

        if( width < anchorWidth ) width = anchorWidth;

        DropdownMenu helper = new DropdownMenu((Context)controller.editorHost, null, -1, width);

        helper.listener = l;
        // The PopupMenuAdapter receives index 2, the last item, together with the option2
        // drawable.
        helper.listView.setAdapter(new PopupMenuAdapter((Context)controller.editorHost, items, 2, R.drawable.option2, helper, false));

        int dx = anchorWidth > 0 ? (-width + anchorWidth)/2 : 0;

        helper.popupWindow.showAsDropDown(anchor, dx, 0);

    }

    /**
     * With a detected link the menu lists the link URL first, then hyperlink and more; without
     * one, only the last two.
     */
    static void showLinkMenu(TextSelectionController controller, View anchor, LinkMatch query, Editable editable) {

        // Array size follows query, so the text entries below always land in the last two slots.
        CharSequence[] items = new CharSequence[query == null ? 2 : 3];

        int i;

        if( query != null ) {
            items[0] = query.url;
            i = 1;
        } else {
            i = 0;
        }

        items[i] = ((Context)controller.editorHost).getString(R.string.hyperlink);
        items[i + 1] = ((Context)controller.editorHost).getString(R.string.more_);

        // The listener receives the items array and query so it can map a clicked position back to
        // the URL entry or to the later ones.
        LinkMenuListener l = new LinkMenuListener(controller, query, editable, items, anchor);

        int width = (int)(200 * AppSettings.density);
        int anchorWidth = anchor.getWidth();

        if( width < anchorWidth ) width = anchorWidth;

        DropdownMenu helper = new DropdownMenu((Context)controller.editorHost, null, -1, width);

        helper.listener = l;
        // items.length - 1 is handed to the adapter with the QR code drawable, pointing at the
        // last entry in both the 2- and 3-item forms.
        helper.listView.setAdapter(new PopupMenuAdapter((Context)controller.editorHost, items, items.length - 1, R.drawable.qrcode_w, helper, false));

        int dx = anchorWidth > 0 ? (-width + anchorWidth)/2 : 0;

        helper.popupWindow.showAsDropDown(anchor, dx, 0);

    }

    /**
     * Six fixed entries whose clicks go to the shared popupCallback listener, not to a per-call
     * listener.
     */
    static void showInsertLinkMenu(TextSelectionController controller, View anchor) {

        String[] items = { ((Context)controller.editorHost).getString(android.R.string.search_go),
                ((Context)controller.editorHost).getString(R.string.url), ((Context)controller.editorHost).getString(R.string.file),
                ((Context)controller.editorHost).getString(R.string.page), ((Context)controller.editorHost).getString(R.string.bookmark),
                ((Context)controller.editorHost).getString(R.string.contact) };

        int width = (int)(130 * AppSettings.density);
        int anchorWidth = anchor.getWidth();

        if( width < anchorWidth ) width = anchorWidth;

        // Uses popup_menu_list_item2 rows, unlike the language menu's popup_menu_list_item.
        SelectableArrayAdapter<String> adapter = new SelectableArrayAdapter<String>((Context)controller.editorHost, R.layout.popup_menu_list_item2, R.id.list_item_tv, items);

        DropdownMenu helper = new DropdownMenu((Context)controller.editorHost, adapter, -1, width);

        helper.listener = controller.popupCallback;

        int dx = anchorWidth > 0 ? (-width + anchorWidth)/2 : 0;

        helper.popupWindow.showAsDropDown(anchor, dx, 0);

    }

    /**
     * Only stores the host and resets state; the toolbar bars exist only for a FiiNote host, and
     * for any other host they stay null.
     */
    public TextSelectionController(EditorHost e) {
        editorHost = e;

        // -Float.MAX_VALUE marks a handle as not drawn, which onTouchEvent checks before any hit
        // test.
        endHandleY = -Float.MAX_VALUE;
        endHandleX = -Float.MAX_VALUE;

        startHandleY = -Float.MAX_VALUE;
        startHandleX = -Float.MAX_VALUE;

        scale = 1f;

        // Each bar is a short spannable whose object replacement characters are drawn by
        // DrawableSpans, with one shared background colour under the whole string, including its
        // padding spaces.
        if( editorHost instanceof FiiNote ) {
            bothSidesBar = new FiiSpannableStringBuilder(" \ufffc ");
            bothSidesBar.setSpan(new DrawableSpan( ((FiiNote)editorHost).getResources().getDrawable(R.drawable.bothsides_w), 0, 0, 0xf0b0b0b0 ), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bothSidesBar.setSpan(new BackgroundColorSpan(0xf0b0b0b0), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            formatBrushBar = new FiiSpannableStringBuilder(" \ufffc ");
            formatBrushBar.setSpan(new DrawableSpan( ((FiiNote)editorHost).getResources().getDrawable(R.drawable.format_brush_w), 0, 0, 0xf0b0b0b0 ), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            formatBrushBar.setSpan(new BackgroundColorSpan(0xf0b0b0b0), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            highlightBar = new FiiSpannableStringBuilder(" \ufffc ");
            highlightBar.setSpan(new DrawableSpan( ((FiiNote)editorHost).getResources().getDrawable(R.drawable.highlight), 0, 0, 0xf0b0b0b0 ), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            highlightBar.setSpan(new BackgroundColorSpan(0xf0b0b0b0), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            unhighlightBar = new FiiSpannableStringBuilder(" \ufffc ");
            unhighlightBar.setSpan(new DrawableSpan( ((FiiNote)editorHost).getResources().getDrawable(R.drawable.unhighlight), 0, 0, 0xf0b0b0b0 ), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            unhighlightBar.setSpan(new BackgroundColorSpan(0xf0b0b0b0), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Two-icon bars hold four characters: space, two placeholders, space; the background
            // span therefore covers 0..4.
            translateEditBar = new FiiSpannableStringBuilder(" \ufffc\ufffc ");
            translateEditBar.setSpan(new DrawableSpan( ((FiiNote)editorHost).getResources().getDrawable(R.drawable.translate_w), 5, 0, 0xf0b0b0b0 ), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            translateEditBar.setSpan(new DrawableSpan( ((FiiNote)editorHost).getResources().getDrawable(R.drawable.menu_edit_w), 0, 0, 0xf0b0b0b0 ), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            translateEditBar.setSpan(new BackgroundColorSpan(0xf0b0b0b0), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            attachQrBar = new FiiSpannableStringBuilder(" \ufffc\ufffc ");
            // The attach icon is copied through its constant state and mutated, so the black
            // colour filter applies only to this copy and not to other users of the same resource.
            Drawable attach = ((FiiNote)editorHost).getResources().getDrawable(R.drawable.attach).getConstantState().newDrawable().mutate();
            attach.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
            attachQrBar.setSpan(new DrawableSpan( attach, 5, 0, 0xf0b0b0b0 ), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            attachQrBar.setSpan(new DrawableSpan( ((FiiNote)editorHost).getResources().getDrawable(R.drawable.qrcode_w), 0, 0, 0xf0b0b0b0 ), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            attachQrBar.setSpan(new BackgroundColorSpan(0xf0b0b0b0), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

    }

    /**
     * Reacts to a new selection from the host. A non-empty range only refreshes the toolbar or
     * redraws; an empty range places the cursor, unless the editor is read-only or
     * skipCursorPlacement is set.
     */
    public final void selectRange(int min, int max) {

        // An active host selection takes precedence; this call then changes nothing.
        if( editorHost.isSelectionActive() )
            return;

        FiiSpannableStringBuilder content;

        // Mode 5 edits a table cell through its edit box and only counts while that box is
        // visible; other text modes use the main editor; any other mode is ignored.
        if( editorHost.getCurrentMode() == 5 ) {

            if( editorHost.getEditor().tableEditor.editBox.getVisibility() != View.VISIBLE ) {

                return;

            }

            content = (FiiSpannableStringBuilder) editorHost.getEditor().tableEditor.editBox.getText();

        } else if( ViewModeUtils.isTextMode(editorHost.getCurrentMode()) ) {

            content = (FiiSpannableStringBuilder) editorHost.getEditor().getText();

        } else {
            return;
        }

        // Relayout before acting so cursor placement and the toolbar use current geometry.
        editorHost.applyLayout(false, 0, true);

        // Callers may pass the bounds in either order; they are normalised so min <= max.
        if( min > max ) { int t = min; min = max; max = t; }

        // A real range needs no cursor placement: with no active panel the toolbar is refreshed in
        // light or dark style from the current note, and hosts other than FiiNote just redraw the
        // editor.
        if( min != max ) {

            if( editorHost instanceof FiiNote ) {

                if( ((FiiNote)editorHost).editor.panelHelper.activePanel==null ) {
                    ((FiiNote)editorHost).editor.refreshToolbar(true, AppSettings.currentNote!=null && (AppSettings.currentNote.isDark()) );
                }

            } else {

                editorHost.getEditor().invalidate();

            }

            return;

        }

        // An empty range hides toolbar 13, which showContextMenu opens for the main editor.
        if( editorHost instanceof FiiNote ) {

            ((FiiNote)editorHost).topMenu3.hide(13);

            // With a tool panel open, the cursor is placed with a final argument of false and the
            // toolbar is refreshed, and the normal placement below is skipped.
            if( ((FiiNote)editorHost).editor.panelHelper.activePanel!=null ) {

                if( !editorHost.isReadOnly() )
                    editorHost.getEditor().cursorHelper.placeCursor(content, min, false);

                ((FiiNote)editorHost).editor.refreshToolbar(true, AppSettings.currentNote!=null && (AppSettings.currentNote.isDark()) );

                return;

            }

        }

        // skipCursorPlacement is a one-shot flag: when set, it suppresses one placement and is
        // cleared here.
        if( AppSettings.skipCursorPlacement==false && !editorHost.isReadOnly() ) {

            editorHost.getEditor().cursorHelper.placeCursor(content, min, true);

        } else {

            AppSettings.skipCursorPlacement = false;

        }

    }
    
    /**
     * Prepares a handle drag for a fresh range: min..max is stored as the span that later moves
     * may stay inside without changing the selection. The call is skipped while the input
     * controller or input handler still has a live position above the -1000 sentinel.
     */
    public final void setRangeBounds(int textSize, int min, int max) {

        if( (editorHost instanceof ImeHost && ((ImeHost)editorHost).getInputController().cursorX > -1000f) ||
            (editorHost.getEditor().inputHandler != null && editorHost.getEditor().inputHandler.lastY > -1000f) ) {
            return;
        }

        // Relayout using the supplied text size before the range is recorded.
        editorHost.applyLayout(true, textSize, true);

        // Handles stay hidden for this drag (drawHandles needs handleAboveFinger) and moves use no
        // 32dp upward offset; touchActive sends the following move events to the drag branch of
        // onTouchEvent.
        handleAboveFinger = false;
        touchActive = true;

        if( min != max ) {

            rangeMin = min;
            rangeMax = max;

        } else {

            // An empty range means no protected span, so the first move that changes the offset
            // extends the selection.
            rangeMax = -1; rangeMin = -1;

        }

        editorHost.getEditor().invalidate();

    }
    
    /**
     * Called each frame to draw the handles and keep the floating toolbar in step. It redraws the
     * handles when they should be above the finger and draw is set, and repositions toolbar 13
     * when it is showing or pending.
     */
    public final void drawHandles(Canvas canvas, boolean draw) {

        // Cleared first, so a frame that draws no handles leaves nothing for onTouchEvent to
        // hit-test.
        endHandleY = -Float.MAX_VALUE;
        endHandleX = -Float.MAX_VALUE;

        startHandleY = -Float.MAX_VALUE;
        startHandleX = -Float.MAX_VALUE;

        scale = 1f;

        // b1: draw handles. This needs a drag set up to draw them, a drawing pass, and no hardware
        // keyboard.
        boolean b1 = handleAboveFinger && draw && !editorHost.hasHardwareKeyboard();
        // b2: toolbar 13 is showing, or message 10 on uiHandler2 (the delayed re-show posted
        // below) is pending.
        boolean b2 = editorHost instanceof FiiNote && ( ( ((FiiNote)editorHost).topMenu3.getMenuId() == 13 ) || ((FiiNote)editorHost).uiHandler2.hasMessages(10) );

        if( b1 || b2 ) {

            FiiEditText ac;

            // Same target view as selectRange: the table edit box in mode 5 if visible, otherwise
            // the main editor in text modes.
            if( editorHost.getCurrentMode() == 5 ) {

                if( editorHost.getEditor().tableEditor.editBox.getVisibility() != View.VISIBLE )
                    return;

                ac = editorHost.getEditor().tableEditor.editBox;

            } else if( ViewModeUtils.isTextMode(editorHost.getCurrentMode()) ) {

                ac = editorHost.getEditor();

            } else {
                return;
            }

            // Nothing is drawn while the input controller or input handler holds a live position.
            if( (editorHost instanceof ImeHost && ((ImeHost)editorHost).getInputController().cursorX > -1000f) ||
                (editorHost.getEditor().inputHandler != null && editorHost.getEditor().inputHandler.lastY > -1000f) ) {
                return;
            }

            int start = ac.getSelectionStart();
            int end = ac.getSelectionEnd();

            // Handles exist only for a non-empty selection.
            if( start != end ) {

                boolean z = false;

                // z records that the selection was reversed (anchor after the moving end); after
                // the swap, start is the smaller offset.
                if( start > end ) {
                    int t = start; start = end; end = t;
                    z = true;
                }

                final float paddingL = ac.getPaddingLeft();
                final int fontH = ac.getLineHeight();

                final Layout layout = ac.getLayout();

                if( layout != null ) {

                    int line = layout.getLineForOffset(start);

                    // Handle y is the line top plus one line height, about the line's bottom, so
                    // the circle hangs just below the text.
                    int y = layout.getLineTop(line) + fontH;

                    float x0 = layout.getPrimaryHorizontal( start ) + paddingL;

                    // Recomputes the toolbar position exactly as showContextMenu does, so a change
                    // shows the selection has moved since the toolbar was placed.
                    if( b2 ) {

                        // 38dp above the line top, converted to on-screen coordinates by
                        // subtracting the scroll.
                        float y1 = y-fontH-38*AppSettings.density - ac.getScrollY();
                        // Clamped so a 220dp toolbar fits: layout width 1000, padding 20 and
                        // density 2 give a limit of 1040 - 440 = 600, so x 800 becomes 600.
                        float x1 = Math.min( (layout.getWidth() + 2*paddingL) - 220*AppSettings.density, x0 - ac.getScrollX() );

                        // On a move the toolbar is hidden and re-shown after 500ms. Repeated moves
                        // keep cancelling the earlier message, so it reappears only once the
                        // position settles.
                        if( x1 != toolbarX || y1 != toolbarY ) {

                            // Nothing is done when both the old and the new position are above the
                            // visible top.
                            if( !((y1 < 0 && this.toolbarY < 0) ) ) {

                                ((FiiNote)editorHost).topMenu3.hide(13);

                                ((FiiNote)editorHost).uiHandler2.removeMessages(10);
                                ((FiiNote)editorHost).uiHandler2.sendEmptyMessageDelayed(10, 500);

                            }

                        }

                    }

                    // Drawing happens inside save/restore so canvas state changes stay local.
                    if( b1 ) {

                        canvas.save();

                        canvas.getMatrix(matrix);
                        matrix.getValues(matrixValues);

                        // The length of the transformed x unit vector gives the canvas zoom even
                        // under rotation: scale 2 with no rotation gives sqrt(4 + 0) = 2.
                        float s1 = matrixValues[Matrix.MSCALE_X];
                        float s2 = matrixValues[Matrix.MSKEW_Y];

                        scale = (float)Math.sqrt(s1 * s1 + s2 * s2);

                        // Stroke width and radius are divided by scale so the handles keep a
                        // constant on-screen size when the canvas is zoomed.
                        ThemeColors.handleStrokePaint.setColor( ThemeColors.accentColor );
                        ThemeColors.handleStrokePaint.setStrokeWidth((AppSettings.density*1.5f)/scale);
                        // Fill contrasts with the accent colour: white when the accent is black,
                        // black otherwise.
                        ThemeColors.handleFillPaint.setColor( 0xff000000 == ThemeColors.accentColor ? 0xffffffff : 0xff000000);

                        float r1 = (AppSettings.density * 8)/scale;

                        // While a handle is dragged (touchX set) only the fixed handle is drawn;
                        // with z false the start is the fixed one. The dragged end is shown by
                        // drawTouchPoint instead.
                        if( touchX==Integer.MIN_VALUE || !z )
                            canvas.drawCircle(x0, y + r1, r1, ThemeColors.handleFillPaint);

                        if( touchX==Integer.MIN_VALUE || !z )
                            canvas.drawCircle(x0, y + r1, r1, ThemeColors.handleStrokePaint);

                        // Stored in view coordinates without scroll, matching the touch
                        // coordinates onTouchEvent compares against.
                        startHandleY = y - ac.getScrollY();
                        startHandleX = x0 - ac.getScrollX();

                        float x1;
                        line = layout.getLineForOffset(end);

                        y = layout.getLineTop(line) + fontH;

                        // getSecondaryHorizontal is tried first for the end x. If it throws,
                        // getPrimaryHorizontal is used, and if that throws too the end handle is
                        // placed 60dp right of the start.
                        try {

                            x1 = layout.getSecondaryHorizontal( end ) + paddingL;

                        } catch (Exception e) {

                            try {
                                x1 = layout.getPrimaryHorizontal( end ) + paddingL;

                            } catch (Exception e2) {

                                x1 = 60 * AppSettings.density + x0;

                            }

                        }

                        // Mirror of the start rule: the end circle is drawn while idle, or when z
                        // is true, meaning the start is being dragged and the end is fixed.
                        if( touchX==Integer.MIN_VALUE || z )
                            canvas.drawCircle(x1, y + r1, r1, ThemeColors.handleFillPaint);

                        if( touchX==Integer.MIN_VALUE || z )
                            canvas.drawCircle(x1, y + r1, r1, ThemeColors.handleStrokePaint);

                        endHandleY = y - ac.getScrollY();
                        endHandleX = x1 - ac.getScrollX();

                        // touchX/touchY are stored in content coordinates, which match this
                        // scrolled canvas.
                        if( touchX != Integer.MIN_VALUE )
                            LinkBlock.drawTouchPoint(canvas, touchX, touchY, scale);

                        canvas.restore();

                    }

                }

            }

        }

    }

    /**
     * Language picker, anchored to the view, that lists the current locale's language first and
     * preselects the default OCR language; a LanguageMenuListener maps the chosen row to its code
     * in values.
     */
    public final void showLanguageMenu(View anchor, final EditorStateHolder host) {

        // Display names in the same order as languageCodes.
        String[] items = new String[] { "English", "Deutsch", "Español", "Français", "Magyar", "Italiano", "日本語", "한국어", "Português(Brasil)", "Русский", "Türkçe", "中文简体", "中文繁體" };
        int width = (int)(160 * AppSettings.density);

        Locale loc = Locale.getDefault();

        String display = loc.getDisplayLanguage();
        String lang = loc.getLanguage().toLowerCase();
        String country = loc.getCountry().toUpperCase();
        int t = indexOfLocale(languageCodes, lang, country);

        // One extra row when the locale is unsupported: it shows the locale's own display name
        // with its raw language code, followed by all 13 supported entries.
        String[] array = new String[(t == -1 ? 1 : 0) + 13];
        String[] values = new String[(t == -1 ? 1 : 0) + languageCodes.length];

        int i;

        // i is the preselected row: the one whose code equals defaultOcrLang, or 0 when none does.
        if( t == -1 ) {
            array[0] = display;
            values[0] = lang;

            i = 0;

            for(int k=0;k<languageCodes.length;k++) {
                values[k + 1] = languageCodes[k];
                array[k + 1] = items[k];
                if( languageCodes[k].equals(AppSettings.load(null).defaultOcrLang) ) {
                    i = k + 1;
                }
            }

        } else {
            // Supported locale: its entry moves to the top and the other 12 follow in order. For
            // French (t = 3) with defaultOcrLang "ja", k = 6 lands at row 6, so i = 6.
            array[0] = items[t];
            values[0] = languageCodes[t];

            i = 0;

            int next = 1;

            for(int k=0;k<languageCodes.length;k++) {
                if( k != t ) {
                    values[next] = languageCodes[k];
                    array[next] = items[k];
                    if( languageCodes[k].equals(AppSettings.load(null).defaultOcrLang) ) {
                        i = next;
                    }
                    next++;
                }
            }

        }

        LanguageMenuListener l = new LanguageMenuListener(this, values, anchor, host);

        int anchorWidth = anchor.getWidth();

        if( width<anchorWidth ) width = anchorWidth;

        // The preselected index i is passed to the dropdown so that row starts out marked.
        DropdownMenu helper = new DropdownMenu((Context)editorHost, new SelectableArrayAdapter<String>((Context)editorHost, R.layout.popup_menu_list_item, R.id.list_item_tv, array), i, width);

        helper.listener = l;

        int dx = 0;

        if( anchorWidth>0 ) {
            dx = (-width+anchorWidth)/2;
        }

        // Clipping off lets the popup extend past the screen edge.
        helper.popupWindow.setClippingEnabled(false);

        helper.popupWindow.showAsDropDown(anchor, dx, 0);

    }

    /**
     * Opens the context menu for a non-empty selection in ctrl; empty text or a bare caret does
     * nothing.
     */
    public final void showSelectionMenu(FiiEditText ctrl) {

        Editable content = ctrl.getText();

        if( content.length() > 0 ) {

            int start = Selection.getSelectionStart(content);
            int end = Selection.getSelectionEnd(content);

            if( start != end ) {
                // After the swap start is the larger offset, so the call below passes (smaller,
                // larger).
                if( start < end ) { int t = start; start = end; end = t; }
                showContextMenu( ctrl, true, end, start );
            }

        }

    }

    /**
     * Builds the floating toolbar for a caret or a range. A caret shows one bar, and only when it
     * lies in a detected link or on an object line. A range shows five bars; attachQrBar replaces
     * translateEditBar when a usable text exists. Object spans open the colour picker instead. A
     * non-FiiNote host just shows the keyboard for a range.
     */
    public final void showContextMenu(FiiEditText ctrl, boolean force , int innerStart , int innerEnd ) {

        if( editorHost instanceof FiiNote ) {

            Editable content = ctrl.getText();

            // Unless forced, a toolbar already showing (menu id not -1) is left alone.
            if( force || ((FiiNote)editorHost).topMenu3.getMenuId()==-1 ) {

                LinkMatch query;

                if( innerStart == innerEnd ) {

                    int start;

                    // Caret line bounds: the character after the previous newline up to the next
                    // newline or the text end.
                    if( innerStart==0 )
                        start = 0;
                    else
                        start = TextUtils.lastIndexOf(content, '\n', innerStart-1) + 1;

                    int end = TextUtils.indexOf(content, '\n', innerStart);

                    if( end == -1 )
                        end = content.length();

                    // An empty line has nothing to show.
                    if( start == end )
                        return;

                    // Exactly one object span at the line start opens the colour picker for it.
                    ObjectSpan[] ba = content.getSpans(start, start, ObjectSpan.class);

                    if( ba.length == 1 ) {

                        ((FiiNote)editorHost).showColorPicker(ba[0], ctrl);

                        return;

                    } else {

                        // A caret outside any web, email or phone link shows no toolbar.
                        if( (query=findLink( content , start, end , innerStart , innerEnd )) == null )
                            return;

                    }

                } else {

                    ObjectSpan[] ba = content.getSpans(innerStart, innerStart, ObjectSpan.class);

                    if( ba.length == 1 ) {

                        // The object colour picker opens only when the selection is exactly one
                        // whole line: it starts at a line start, contains no newline and ends at a
                        // newline or the text end.
                        if( (innerStart == 0||content.charAt(innerStart-1)=='\n') && TextUtils.indexOf(content, '\n', innerStart,  innerEnd)==-1 && ( innerEnd == content.length() || content.charAt(innerEnd) == '\n' )       ) {
                            ((FiiNote)editorHost).showColorPicker(ba[0], ctrl);

                            return;
                        }

                    }

                    // Text that already carries LinkInfo spans is not scanned for a new link.
                    if( content.getSpans(innerStart, innerEnd, LinkInfo.class).length > 0 ) {
                        query = null;
                    } else {

                        // Bounds of the line holding innerStart; a selection reaching past that
                        // line's newline gets no link.
                        int start = TextUtils.lastIndexOf(content, '\n', innerStart) + 1;
                        int end = TextUtils.indexOf(content, '\n', innerStart);

                        if( end == -1 ) {
                            end = content.length();
                            query = findLink( content , start, end , innerStart , innerEnd );
                        } else if( end < innerEnd ) {
                            query = null;
                        } else {
                            query = findLink( content , start, end , innerStart , innerEnd );
                        }

                    }

                }

                // Stays at -Float.MAX_VALUE unless the control is the main Editor with a layout.
                float toolbar_x = -Float.MAX_VALUE , toolbar_y = -Float.MAX_VALUE;

                String text;

                int italic;

                // Out-of-range bounds give no text and the highlight bar.
                if( innerStart < 0 || innerEnd > content.length() ) {

                    text = null;

                    italic = 0;

                } else {

                    if( innerStart == innerEnd ) {

                        // Caret case: query is non-null here, since a missing link returned
                        // earlier; the link's own text becomes the candidate text.
                        if( query.start < query.end && query.start>=0&&query.end<=content.length() ) {

                            text = TextUtils.substring(content, query.start, query.end);

                            // Text containing an object replacement character, or only whitespace,
                            // counts as no text.
                            if( text.indexOf('\ufffc')!=-1 ) {
                                text = null;
                            } else {
                                text = text.trim();
                                if( text.length() <= 0 )
                                    text = null;
                            }

                        } else {
                            text = null;
                        }

                        // A highlighted caret or selection picks the unhighlight bar over the highlight bar.
                        if( content.getSpans(innerStart, innerStart, FiiHighlightSpan.class).length > 0 )
                            italic = 1;
                        else
                            italic = 0;

                    } else {

                        // For a range, any embedded object placeholder discards the text outright.
                        if( TextUtils.indexOf(content, '\ufffc', innerStart,  innerEnd) != -1 ) {
                            text = null;
                        } else {
                            text = TextUtils.substring(content, innerStart, innerEnd).trim();
                            if( text.length() <= 0 )
                                text = null;
                        }

                        // italic = 1 when any highlight span touches the range, choosing
                        // unhighlightBar.
                        if( content.getSpans(innerStart, innerEnd, FiiHighlightSpan.class).length > 0 )
                            italic = 1;
                        else
                            italic = 0;

                    }

                    // The toolbar position is computed only for the main editor; for other
                    // controls it stays at -Float.MAX_VALUE.
                    if( ctrl instanceof Editor ) {

                        final Layout layout = ctrl.getLayout();

                        if( layout != null ) {

                            final float paddingL = ctrl.getPaddingLeft();
                            final int fontH = ctrl.getLineHeight();

                            int line = layout.getLineForOffset(innerStart);
                            int y = layout.getLineTop(line) + fontH;
                            float x = layout.getPrimaryHorizontal( innerStart ) + paddingL;

                            // Same formula as drawHandles: 38dp above the line top, x clamped so a
                            // 220dp toolbar fits.
                            toolbar_y = y - fontH - 38*AppSettings.density - ctrl.getScrollY();
                            toolbar_x = Math.min( (layout.getWidth() + 2*paddingL) - 220*AppSettings.density, x - ctrl.getScrollX() );

                        }

                    }

                }

                // Stored so the toolbar actions can read the chosen text later.
                selectedText = text;

                // A caret shows a single bar: translateEditBar without text, attachQrBar with it.
                if( innerStart == innerEnd ) {

                    ((FiiNote)editorHost).topMenu3.showText( selectedText==null ? translateEditBar : attachQrBar , new CaretToolbarAction(this, content, query, innerStart, innerEnd, ctrl), toolbar_x, toolbar_y  );

                } else {

                    ((FiiNote)editorHost).topMenu3.showFourButtons(
                            ((FiiNote)editorHost).topMenu3.selectModeBar, new SelectModeAction(this),
                            bothSidesBar, new BothSidesAction(this, content, ctrl),
                            selectedText==null ? translateEditBar : attachQrBar, new TranslateOrAttachAction(this, query, content, ctrl, innerStart, innerEnd),
                            formatBrushBar, new FormatBrushAction(this, content),
                            italic==1?unhighlightBar:highlightBar, new HighlightAction(this, ctrl),

                            toolbar_x,toolbar_y, ( ctrl instanceof Editor ? 13 : 0 )   );

                }

                // Remembered so drawHandles can tell when the selection has moved away from this
                // placement.
                this.toolbarX = toolbar_x;
                this.toolbarY = toolbar_y;

            }

        } else if( innerStart != innerEnd ) {

            // Hosts other than FiiNote have no toolbar; a non-empty range just raises the
            // keyboard.
            editorHost.setKeyboardShown(true);

        }

    }

    /**
     * Shared listener for showInsertLinkMenu.
     */
    DropdownListener popupCallback = new InsertLinkMenuListener(this);

    final EditorHost editorHost;

    /**
     * Last toolbar position from showContextMenu; -Float.MAX_VALUE until one is computed.
     */
    private float toolbarY = -Float.MAX_VALUE;

    private float toolbarX = -Float.MAX_VALUE;

    /**
     * Offsets from setRangeBounds that moves may stay within without changing the selection; -1
     * when there are none.
     */
    private int rangeMin = -1, rangeMax = -1;
    /**
     * When true, drags target 32dp above the finger and drawHandles may draw the handles.
     */
    private boolean  handleAboveFinger = true;

    /**
     * On-screen handle positions from the last drawHandles; -Float.MAX_VALUE when not drawn.
     */
    private float endHandleY , endHandleX;
    private float startHandleY , startHandleX;

    /**
     * Canvas zoom from the last drawHandles, used to scale the hit boxes in onTouchEvent.
     */
    private float scale;

    /**
     * Finger position in content coordinates during a handle drag; Integer.MIN_VALUE when no
     * handle is held.
     */
    private int touchX = Integer.MIN_VALUE, touchY = Integer.MIN_VALUE;

    /**
     * True from a handle grab or setRangeBounds until the next up or cancel event.
     */
    private boolean touchActive;

    /**
     * Time of the last auto-scroll, used to space out scrolls during a drag.
     */
    private long lastScrollTime;

    /**
     * Reused buffer for canvas matrix values, avoiding an allocation each frame.
     */
    private final float[] matrixValues = new float[9];

    private Matrix matrix = new Matrix();
    private SpannableStringBuilder bothSidesBar;
    private SpannableStringBuilder formatBrushBar;
    private SpannableStringBuilder highlightBar;
    private SpannableStringBuilder unhighlightBar;
    private SpannableStringBuilder translateEditBar;
    private SpannableStringBuilder attachQrBar;

    /**
     * Trimmed text chosen by showContextMenu, or null.
     */
    String selectedText;

    /**
     * Returns true when the event was consumed as a handle grab or drag. A grab needs deltaUpdate,
     * an ACTION_DOWN and handles drawn on the last frame; after it, every event is consumed until
     * up or cancel.
     */
    public final boolean onTouchEvent(int action, float x, float y, boolean deltaUpdate) {

        FiiEditText ac;

        // Picks the same target view as drawHandles; other modes never consume touches.
        if( editorHost.getCurrentMode() == 5 ) {

            if( editorHost.getEditor().tableEditor.editBox.getVisibility() != View.VISIBLE )
                return false;

            ac = editorHost.getEditor().tableEditor.editBox;

        } else if( ViewModeUtils.isTextMode(editorHost.getCurrentMode()) ) {

            ac = editorHost.getEditor();

        } else {
            return false;
        }

        // Grab one of the selection handles
        if( !touchActive && deltaUpdate ) {

            // A grab needs ACTION_DOWN and handles drawn on the previous frame.
            if( action != MotionEvent.ACTION_DOWN || startHandleX == -Float.MAX_VALUE ) {
                return false;
            }

            // With density 2 and scale 1 the hit box is ±48px wide, from 32px above the handle y
            // to 64px below it; it shrinks as the canvas zoom grows.
            float t = 24 * AppSettings.density;

            float above = (t - AppSettings.density * 8) / scale;
            float below = (AppSettings.density * 8 + t) / scale;

            if( x > (int)(startHandleX-t/scale) && x < (int)(startHandleX+t/scale) && y > startHandleY-above && y < (int)(startHandleY+below) ) {

                int min = ac.getSelectionStart();
                int max = ac.getSelectionEnd();

                if( min != max ) {

                    // Grabbing the start handle makes the larger offset the anchor, so
                    // extendSelection then moves the smaller end.
                    if( min < max ) {
                        Selection.setSelection( ac.getText(), max, min );
                    }

                    // A grab sets touchX, so drawHandles hides the held handle and shows the touch
                    // point; clearing the range lets the first move take effect at once.
                    handleAboveFinger = true;
                    touchActive = true;
                    rangeMax = -1; rangeMin = -1;

                    touchX = (int) x + ac.getScrollX();
                    touchY = (int) y + ac.getScrollY();

                    ac.invalidate();

                    return true;

                }

            }

            if( x > (int)(endHandleX-t/scale) && x < (int)(t/scale+endHandleX) && y > endHandleY-above && y < (int)(endHandleY+below) ) {

                int min = ac.getSelectionStart();
                int max = ac.getSelectionEnd();

                if( min != max ) {

                    // Grabbing the end handle keeps the smaller offset as anchor, so the larger
                    // end moves.
                    if( min > max ) {
                        Selection.setSelection( ac.getText(), max, min );
                    }

                    handleAboveFinger = true;
                    touchActive = true;
                    rangeMax = -1; rangeMin = -1;

                    touchX = (int) x + ac.getScrollX();
                    touchY = (int) y + ac.getScrollY();

                    ac.invalidate();

                    return true;

                }

            }

        }

        if( touchActive ) {

            if( action == MotionEvent.ACTION_MOVE ) {

                // The touch point is tracked only for grabbed handles; drags begun by
                // setRangeBounds leave touchX unset.
                if( touchX != Integer.MIN_VALUE ) {

                    touchX = (int) x + ac.getScrollX();
                    touchY = (int) y + ac.getScrollY();

                }

                try {

                    int t = 0;
                    // Grabbed handles aim 32dp above the finger so the finger does not cover the
                    // text being selected.
                    if( handleAboveFinger ) {
                        t = (int)(32*AppSettings.density);
                    }

                    // Any exception while finding or applying the offset leaves the selection as
                    // it was for this event.
                    int offset = ac.getOffset(ac.getLayout(),(int)x,(int)y - t, false );

                    if( offset != ac.getSelectionEnd() ) {

                        // Moves that stay within a recorded initial range are ignored. Once the
                        // offset leaves it, the range is cleared and every later change extends
                        // the selection.
                        if( rangeMax==-1 || offset > rangeMax || offset < rangeMin ) {

                            // Within 200ms of the last auto-scroll the move is dropped, so the
                            // view does not scroll on every event.
                            if( (System.currentTimeMillis() - lastScrollTime) < 200 ) {

                                return true;

                            } else if( ac.bringPointIntoView(offset) ) {

                                // Only a move that actually scrolled the view restarts the 200ms
                                // window.
                                lastScrollTime = System.currentTimeMillis();

                            }

                            Selection.extendSelection( ac.getText(), offset);

                            rangeMax = -1; rangeMin = -1;

                            ac.invalidate();

                        }

                    }

                } catch (Exception e) {
                }

            } else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
                // Release shows the menu for the final selection before the drag state is cleared.
                showSelectionMenu(ac);

                endHandleY = -Float.MAX_VALUE;
                endHandleX = -Float.MAX_VALUE;

                startHandleY = -Float.MAX_VALUE;
                startHandleX = -Float.MAX_VALUE;

                scale = 1f;

                touchY = Integer.MIN_VALUE; touchX = Integer.MIN_VALUE;

                touchActive = false;
                rangeMax = -1; rangeMin = -1;handleAboveFinger = true;

                editorHost.getEditor().invalidate();

                // Relayout is the final reset step after a drag.
                editorHost.applyLayout( false , 0, false);

            }

            // Every event during an active drag is consumed, including the up or cancel that ends
            // it.
            return true;

        }

        return false;

    }

}
