/*
 * Base class for text edit steps, aimed at the note body when document is null or at one item's
 * text otherwise. create picks the subclass from editType, and for span edits it snapshots the
 * spans in a range. execute and executeWith share the same flow: set wrap, send the inherited type
 * to handleKey under mode rules, resolve the target FiiSpannableStringBuilder and mark the note,
 * then hand over to applyChange or applyEdit. Each of the two methods calls a different abstract
 * method. wrap is reset in finally.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.NoteSpan;
import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * 编辑操作基类
 */
public abstract class TextAction2 extends EditAction {

    /**
     * 被编辑的Item，为null时编辑正文
     */
    public final NoteItem document;

    public TextAction2(int mode, int newMode, NoteItem p)
    {
        super(mode, newMode);
        this.document = p;
    }

    /**
     * editType 1 builds a TextReplaceAction with length end - start, and editType 2 builds a
     * TextAction that gets only end. Any other value records the spans in [start, end). Each
     * span's offsets are made relative to start and clamped to [0, end - start]. With start 10 and
     * end 20, a span 5..15 becomes 0..5, and a span 12..30 becomes 2..10. Each span is replaced by
     * its copy(), made after AppSettings.currentNote.prepare(), which runs once per span.
     */
    public static TextAction2 create(int editType, int newMode, NoteItem p, int start, int end, FiiSpannableStringBuilder sp, boolean clear)
    {
        TextAction2 ret = null;
        if(editType == 1)
        {
            ret = new TextReplaceAction(newMode, p, start, end - start, sp, clear);
        }
        else if(editType == 2)
        {
            ret = new TextAction(newMode, p, end, sp);
        }
        else
        {
            NoteSpan[] s = sp.getSpans(start, end, NoteSpan.class);
            int[] startIndexes = new int[s.length];
            int[] endIndexes = new int[s.length];
            for(int i = 0;i < s.length; i++)
            {
                startIndexes[i] = sp.getSpanStart(s[i]) - start;
                if(startIndexes[i] < 0) startIndexes[i] = 0;
                endIndexes[i] = sp.getSpanEnd(s[i]) - start;
                if(endIndexes[i] >= end - start) endIndexes[i] = end - start;
                AppSettings.currentNote.prepare();
                s[i] = s[i].copy();
            }
            ret = new SpanAction(newMode, p, s, startIndexes, endIndexes, start, end);
        }
        return ret;
    }


    @Override
    protected final void execute(Context param) {
        EditorHost host = (EditorHost)param;
        host.setWrap(true);
        // In text mode, only type 5 reaches handleKey. Outside text mode, any type except 0, -1
        // and 6 does.
        if(ViewModeUtils.isTextMode(host.getCurrentMode()))
        {
            if(type == 5)
            {
                host.handleKey(type, false);
            }
        }
        else
        {
            if(type != 0 && type != -1 && type != 6)
            {
                host.handleKey(type, false);
            }
        }
        try
        {
            FiiSpannableStringBuilder ssb;
            // A null document edits the body text and sets the dirty flag. An item is loaded into
            // tableEditor first, so its editBox holds that item's text, and the item layer is flagged
            // for relayout.
            if(document == null)
            {
                ssb = (FiiSpannableStringBuilder)host.getEditor().getText();
                AppSettings.currentNote.changed = true;
            }
            else
            {
                host.getEditor().tableEditor.select(document, false);
                ssb = (FiiSpannableStringBuilder)host.getEditor().tableEditor.editBox.getText();
                AppSettings.currentNote.layer.relayoutPending = true;
            }

            // Exceptions thrown by applyChange end in the empty catch, and wrap is still reset.
            applyChange(host, ssb);
        }
        catch (final Exception e) {

        }
        finally
        {
            host.setWrap(false);
        }
    }

    /**
     * Receives the resolved body or item builder, after the dirty or relayout flag is already set.
     */
    protected abstract void applyChange(EditorHost host, FiiSpannableStringBuilder ssb);

    @Override
    protected final boolean executeWith(Context param, Callback updateCallback) {

        EditorHost host = (EditorHost)param;

        host.setWrap(true);
        // handleKey is skipped only when both the inherited type and the host's current mode are
        // text modes. Otherwise, the same 0, -1 and 6 exclusion applies.
        if(!ViewModeUtils.isTextMode(type) || !ViewModeUtils.isTextMode(host.getCurrentMode()) )
        {
            if(type != 0 && type != -1 && type != 6)
            {
                host.handleKey(type, false);
            }
        }
        try
        {
            FiiSpannableStringBuilder ssb;
            if(document == null)
            {
                ssb = (FiiSpannableStringBuilder) host.getEditor().getText();
                AppSettings.currentNote.changed = true;
            }
            else
            {
                host.getEditor().tableEditor.select(document, false);
                ssb = (FiiSpannableStringBuilder) host.getEditor().tableEditor.editBox.getText();
                AppSettings.currentNote.layer.relayoutPending = true;
            }

            applyEdit(host, ssb);
        }
        catch (final Exception e) {
        }
        finally
        {
            host.setWrap(false);
        }
        return true;
    }


    /**
     * Counterpart of applyChange, used by executeWith, which always returns true.
     */
    protected abstract void applyEdit(EditorHost host, FiiSpannableStringBuilder ssb);
}
