/*
 * Turns a list of PageEntry objects into single-line rows whose text is a styled snippet. For each
 * row, getView takes the note's text from storage, from a snippet cache held by the host activity,
 * or from the title. It masks the text for locked notes, puts a highlighted modification time and
 * an optional icon in front, and may append a status icon. The adapter therefore needs the
 * activity it finds from its context.
 */
package com.selrara.fiinote.commonviews;

import android.app.Activity;
import android.content.Context;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrara.fiinote.android.EditableFactory;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.search.CacheEntry;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.text.FiiHighlightSpan;
import com.selrara.fiinote.text.IconSpan;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.ArrayList;

public final class NoteListAdapter extends BaseAdapter {
	/**
	 * The caller's own list is held, so clear() also empties it for the caller.
	 */
	private ArrayList<PageEntry> notes;
	private LayoutInflater inflater;
	private final Activity activity;

	public NoteListAdapter(Context context, ArrayList<PageEntry> data) {
		notes = data;
		// Kept so getView can read page text and reach the snippet cache of each activity type.
		activity = (Activity)ViewUtils.findActivity(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public PageEntry getNote(int index) {
		// An index at or past the end gives null instead of throwing.
		if (index >= notes.size())
			return null;
		return notes.get(index);
	}

	public void clear() {
		notes.clear();
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return getNote(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no notes, the recycled view is returned as it is, even if null.
		if (notes.isEmpty())
			return convertView;
		
		if (convertView == null) {
			convertView = ViewInflater.inflate(inflater, android.R.layout.simple_list_item_1);
		}

		final PageEntry note_entry = getNote(position);
		final TextView view = (TextView) convertView.findViewById(android.R.id.text1);
		view.setTextColor(ThemeColors.textColor);

		FiiSpannableStringBuilder snippet = null;
		// Text sources in priority order: title only; the full note text, highlighted; the title
		// when titleOnly is set; the host activity's cached summary; finally the full title.
		if (note_entry.note != null) {
			if (note_entry.note.titleOnly) {
				String header = note_entry.note.getTitle(true);
				snippet = new FiiSpannableStringBuilder(header);
			} else if (note_entry.note.color != 0) {
				String content = NoteStorage.readPageText(activity, note_entry.note);
				snippet = new FiiSpannableStringBuilder(ViewUtils.toPlainText(content));
				snippet.setSpan(new FiiHighlightSpan(), 0, snippet.length(), FiiSpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String header  = note_entry.note.getTitle(false);
				if (header != null && note_entry.note.titleOnly) {
					snippet = new FiiSpannableStringBuilder(header);
				} else {
					// get from cache
					CacheEntry cache = null;
					// Each host activity type keeps its own cache keyed by note. Other activities
					// get no cache and fall back to the title.
					if (activity instanceof BrowserActivity)
						cache = ((BrowserActivity)activity).stateHolder.get(note_entry.note);
					else if (activity instanceof FiiNote)
						cache = ((FiiNote)activity).searchState.get(note_entry.note);
					else if (activity instanceof CalendarActivity)
						cache = ((CalendarActivity)activity).snippetCache.get(note_entry.note);
					if (cache != null && cache.summary != null)
						snippet = new FiiSpannableStringBuilder(cache.summary);
					
					if (snippet == null) {
						header  = note_entry.note.getTitle(true);
						snippet = new FiiSpannableStringBuilder(header);
					}
				}
			}
		}
		// The size is 14 times AppSettings.density, e.g. 28 at a density of 2.
		view.getPaint().setTextSize(14*AppSettings.density);
		if (snippet != null) {
			// Empty snippets are not masked. For locked notes, ActivityHelper.mask replaces the
			// text.
			if (snippet.length() > 0 && ActivityHelper.instance.isLocked(note_entry.note))
				snippet = ActivityHelper.mask(snippet);
			// dp is the time text plus one space. For a five-character time, dp has length 6 and
			// the spans below cover 0 to 5, which leaves the space unstyled.
			String dp = ViewUtils.formatTime(!DateFormats.current().use12Hour, note_entry.note.modified)+" ";
			snippet.insert(0, dp);
			snippet.setSpan(new BackgroundColorSpan(0xff33b3e2), 0, dp.length()-1, FiiSpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			snippet.setSpan(new ForegroundColorSpan(0xffffffff), 0, dp.length()-1, FiiSpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			snippet.setSpan(new RelativeSizeSpan(0.8f), 0, dp.length()-1, FiiSpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			// This is inserted at 0 after the time, so the icon comes before the time and the time
			// spans shift right by one.
			if (note_entry.hasPrefixIcon) {
				// U+FFFC is a placeholder character that the IconSpan draws over.
				snippet.insert(0, "\uFFFC");
				snippet.setSpan(new IconSpan(12, 0, null), 0, 1, FiiSpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (note_entry.note.reminderCount > 0 || note_entry.note.hasAttachment || note_entry.note.titleOnly) {
				snippet.append('\uFFFC');
				// titleOnly takes the icon first, then an attachment, then reminders. For example,
				// a note with an attachment and reminders gets 11.
				snippet.setSpan(new IconSpan(note_entry.note.titleOnly ? 15 : note_entry.note.hasAttachment ? 11 : 5, 0xffffffff, view.getPaint().getFontMetricsInt()), snippet.length()-1, snippet.length(), FiiSpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			snippet.setLineHeight(EditableFactory.lineHeight);
		}
		view.setPadding(0, (int)(5*AppSettings.density), 0, (int)(5*AppSettings.density));
		view.setText(snippet);
		return convertView;
	}
}
