/*
 * Replaces a range of a note's text and turns itself into its own inverse. After each call, text
 * holds what was removed and length holds the size of what was inserted, so the next call at the
 * same offset restores the previous text. applyChange does the same and, when keepSpans is set,
 * reapplies the replacement's formatting spans over the inserted range.
 */
package com.selrara.fiinote.editor.action;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.ColorSpan;
import com.selrara.fiinote.text.FiiBackgroundSpan;
import com.selrara.fiinote.text.FiiBoldSpan;
import com.selrara.fiinote.text.FiiHighlightSpan;
import com.selrara.fiinote.text.FiiItalicSpan;
import com.selrara.fiinote.text.FiiQuoteSpan;
import com.selrara.fiinote.text.FiiScaleSpan;
import com.selrara.fiinote.text.FiiSizeSpan;
import com.selrara.fiinote.text.FiiStrikethroughSpan;
import com.selrara.fiinote.text.FiiUnderlineSpan;
import com.selrara.fiinote.text.NoteSpan;
import com.selrara.fiinote.wxapi.EditorHost;

public final class TextReplaceAction extends TextAction2{
	public final int offset;
	private boolean keepSpans;
	public int length;
	public FiiSpannableStringBuilder text;
	
	public TextReplaceAction(int type,NoteItem textItem,int offset,int length,FiiSpannableStringBuilder replacementText,boolean keepSpans) {
		super(1, type,textItem);
		
		this.offset=offset;
		this.length=length;
		this.text=replacementText;
		this.keepSpans=keepSpans;
	}

	@Override
	protected final void applyEdit(EditorHost context,FiiSpannableStringBuilder ssb) {
		FiiSpannableStringBuilder undo=null;
		// Nothing is copied for an empty range. Inserting "ab" at 3 leaves text null and length 2,
		// so the next call deletes those two characters.
		if(length!=0){
			AppSettings.currentNote.syncText();
			undo=SpanUtils.copyRange(ssb, offset, offset+length, null, null, 0.0F);
		}
		SpanUtils.replace(context,ssb, offset, offset+length, text==null ? "" : text);
		
		// In "hello world" with offset 6, length 5 and text "there", "world" is saved, length
		// stays 5 and text becomes "world" for the next call.
		length=text==null ? 0 : text.length();
		text=undo;
	}
	
	@Override
	protected final void applyChange(EditorHost context,FiiSpannableStringBuilder ssb) {
		FiiSpannableStringBuilder undo=null;
		if(length!=0){
			AppSettings.currentNote.syncText();
			undo=SpanUtils.copyRange(ssb, offset, offset+length, null, null, 0.0F);
		}
		SpanUtils.replace(context,ssb, offset, offset+length, text==null ? "" : text);
		if(keepSpans && text!=null){
			NoteSpan[] spans = text.getSpans(0, text.length(),NoteSpan.class);
			
			// Existing spans over the inserted range are stripped first.
			SpanUtils.removeSpans(null, ssb, offset, offset+text.length(),true);
			
			for(int i=0;i<spans.length;i++){
				if(spans[i] instanceof FiiStrikethroughSpan
						||spans[i] instanceof FiiUnderlineSpan
						||spans[i] instanceof FiiBoldSpan
						||spans[i] instanceof FiiItalicSpan
						||spans[i] instanceof FiiSizeSpan
						||spans[i] instanceof ColorSpan
						||spans[i] instanceof FiiBackgroundSpan
						||spans[i] instanceof FiiHighlightSpan
						||spans[i] instanceof FiiScaleSpan
						||spans[i] instanceof FiiQuoteSpan
						){
					// Span positions in the replacement are shifted by offset. Empty spans, and
					// spans outside the inserted range, are skipped, and each span keeps its own
					// flags.
					int s=text.getSpanStart(spans[i])+offset;
					int e=text.getSpanEnd(spans[i])+offset;
					if(e<=s || s<offset || e>offset+text.length())
						continue;
					ssb.setSpan(spans[i], s, e, spans[i].getFlags());
				}
			}
		}
		
		length=text==null ? 0 : text.length();
		text=undo;
	}
}
