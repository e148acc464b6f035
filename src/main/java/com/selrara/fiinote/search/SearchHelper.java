/*
 * Static helpers that run in-page find over a note and build the lists of search results and
 * pages. find moves one position counter, matchPos, through the page's title (text searches only),
 * then the editor's text, then the text of each item in the note's layer. findInText, findInRange
 * and findInSpans each search one of these parts; on a hit they store the new position and show
 * the find prompt. countSpans decides whether a position counts characters or bookmark or object
 * spans. When the page holds no further match, find either keeps the prompt open or calls
 * navigateToNote, which opens a neighbouring page from SearchProvider.findPages or shows a
 * not-found prompt; buildOptionItems, buildNoteItems and listPages turn stored entries into
 * PageEntry arrays under folder, calendar or month headers.
 */
package com.selrara.fiinote.search;

import android.app.Activity;
import android.content.Context;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.text.BookmarkSpan;
import com.selrara.fiinote.text.ObjectSpan;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

public final class SearchHelper {
	/**
	 * Orders pinned entries in buildSortedList and highlighted entries inside each folder in
	 * buildOptionItems.
	 */
	private static Comparator<NoteEntry> sortOrder = new NoteEntryComparator();
	/**
	 * Set to the old matchPos at the start of every find call.
	 */
	static int	prevMatchPos;
	/**
	 * Position of the last match in the title, editor and layer-item space that find walks; -1
	 * means there is no position on the current page, so the next continuing find goes straight to
	 * navigateToNote.
	 */
	static int	matchPos;
	/**
	 * Set by each find call and cleared when there is no position to continue from; navigateToNote
	 * only moves to another page while it is true.
	 */
	static boolean searchAll;

	/**
	 * Gives the number of position units in a text: bookmark spans for type 4, object spans for
	 * any other type with bit 1 or bit 2 set, and characters otherwise, so types 0 and 8 count
	 * characters and types 2 and 3 count object spans.
	 */
	private static int countSpans(SpannableStringBuilder ssb, int searchIn) {
		return searchIn == 4 ? ssb.getSpans(0, ssb.length(), BookmarkSpan.class).length :
				(searchIn != -1 && (((searchIn & 2) == 2) || ((searchIn & 1) == 1)) ?
						ssb.getSpans(0, ssb.length(), ObjectSpan.class).length : ssb.length());
	}

	/**
	 * Looks for the next match in one text from the local position start and selects it; returns
	 * the position the next call should start from, or -1 when there is none. bies 0 or 1 searches
	 * forward and 2 backward; txt chooses a text search, otherwise rule 4 walks bookmark spans and
	 * other rules walk object spans.
	 */
	private static int selectMatch(SpannableStringBuilder ssb, int start, int rule, String txt, int bies) {
		int matchStart = -1;
		// A negative start never matches.
		if (start < 0) {
			start = -1;
		} else if (txt != null) {
			String[] arr;

			// With bit 8 set each space-separated word is its own query and a match of any word
			// counts; empty words from repeated spaces are skipped below.
			if ((rule & 8) == 8)
				arr = ViewUtils.split(txt, ' ');
			else {
				arr = new String[1];
				arr[0] = txt;
			}

			// Sentinels for "nothing found": forward starts at the text's length so any real match
			// is smaller, backward starts at -1 so any real match end is larger.
			matchStart = bies == 0 || bies == 1 ? ssb.length() : -1;
			String text = ssb.toString().toLowerCase();
			int pos, matchEnd = matchStart;
			for (int k = 0; k < arr.length; ++k) {
				if (arr[k].length() > 0) {
					// txt is matched against the lowercased text, so callers pass it already
					// lowercased, as find does.
					if (bies == 0 || bies == 1)
						pos = text.indexOf(arr[k], start);
					else
						pos = text.lastIndexOf(arr[k], start - arr[k].length());
					if (bies == 0 || bies == 1) {
						// Forward keeps the earliest match and, at the same start, the longer
						// word. With text "a cat sat", words sat and cat and start 0, cat at 2
						// wins and [2, 5) is selected.
						if (pos != -1 && (pos < matchStart || (pos == matchStart && pos + arr[k].length() > matchEnd))) {
							matchStart = pos;
							matchEnd = pos + arr[k].length();
						}
					} else {
						// Backward only takes matches ending at or before start and keeps the one
						// ending last, then the one starting first. With "a cat sat", start 9, sat
						// ends at 9 and beats cat, so [6, 9) is selected.
						if (pos != -1 && (pos + arr[k].length() > matchEnd || (pos + arr[k].length() == matchEnd && pos < matchStart))) {
							matchStart = pos;
							matchEnd = pos + arr[k].length();
						}
					}
				}
			}
			// Neither sentinel changed means no word matched.
			if (matchEnd != -1 && matchStart != ssb.length()) {
				try {
					Selection.setSelection(ssb, matchStart, matchEnd);
				} catch (Exception e) {
				}
				// Forward continues after the match end; backward returns the match start plus
				// one, which find takes back by one on the next backward call, so the next match
				// must end at or before this one's start.
				start = bies == 2 ? matchStart + 1 : matchEnd;
			} else
				start = -1;
		} else if (rule == 4) {
			// For span searches start is a span index, not a character offset.
			BookmarkSpan[] spans = ssb.getSpans(0, ssb.length(), BookmarkSpan.class);
			// Fails with no spans, an index past the end, backward at index 0, or forward already
			// past the last span.
			if (spans == null || spans.length == 0 || start > spans.length || (bies == 2 && start <= 0) || (bies != 2 && start == spans.length))
				start = -1;
			else {
				// Backward selects the span before start and returns start unchanged; after find
				// subtracts one, the following call selects the span before that.
				int i = bies == 2 ? start - 1 : start;
				try {
					int s = ssb.getSpanStart(spans[i]);
					Selection.setSelection(ssb, s, s + 1);
				} catch (Exception e) {
				}
				// Forward returns the index after the selected span; any exception from setting
				// the selection is ignored and the index still advances.
				start = bies == 2 ? start : start + 1;
			}
		} else {
			ObjectSpan[] spans = ssb.getSpans(0, ssb.length(), ObjectSpan.class);
			// The same bounds checks as for bookmarks, now over object spans.
			if (spans == null || spans.length == 0 || start > spans.length || (bies == 2 && start <= 0) || (bies != 2 && start == spans.length))
				start = -1;
			else if (rule == 3) {
				// Rule 3 takes every object span in order, checked or not, and moves one index
				// like the bookmark case.
				int i = bies == 2 ? start - 1 : start;
				try {
					int s = ssb.getSpanStart(spans[i]);
					Selection.setSelection(ssb, s, s + 1);
				} catch (Exception e) {
				}
				start = bies == 2 ? start : start + 1;
			} else if (bies == 2) {
				// Other rules only take object spans whose checked state equals bit 1 of the rule:
				// odd rules find checked spans, even rules unchecked ones.
				for (int i = start - 1; i >= 0; --i) {
					ObjectSpan span = spans[i];
					if (span.isChecked() == ((rule & 1) == 1)) {
						try {
							int s = ssb.getSpanStart(span);
							Selection.setSelection(ssb, s, s + 1);
						} catch (Exception e) {
						}
						// Returns the index after the hit, so the next backward call, after find's
						// decrement, starts below it.
						return i + 1;
					}
				}
				return -1;
			} else {
				// Forward scan from start; the first span with the wanted state is selected and
				// the index after it returned.
				for (int i = start; i < spans.length; ++i) {
					ObjectSpan span = spans[i];
					if (span.isChecked() == ((rule & 1) == 1)) {
						try {
							int s = ssb.getSpanStart(span);
							Selection.setSelection(ssb, s, s + 1);
						} catch (Exception e) {
						}
						return i + 1;
					}
				}
				return -1;
			}
		}
		return start;
	}

	/**
	 * Maps a search code ("<type>" or "<type>_<query>") to its search type, or -1 if it is not valid.
	 */
	public static int parseCode(String code) {
		int searchIn;
		// A single character names a type without a query: 1 to 7, 9, and a to f for 10 to 15,
		// which matches the hex text openSearchById builds.
		if (code.length() == 1) {
			switch (code.charAt(0)) {
				case '1':
					searchIn = 1;
					break;
				case '2':
					searchIn = 2;
					break;
				case '3':
					searchIn = 3;
					break;
				case '4':
					searchIn = 4;
					break;
				case '5':
					searchIn = 5;
					break;
				case '6':
					searchIn = 6;
					break;
				case '7':
					searchIn = 7;
					break;
				case '9':
					searchIn = 9;
					break;
				case 'a':
					searchIn = 10;
					break;
				case 'b':
					searchIn = 11;
					break;
				case 'c':
					searchIn = 12;
					break;
				case 'd':
					searchIn = 13;
					break;
				case 'e':
					searchIn = 14;
					break;
				case 'f':
					searchIn = 15;
					break;
				default:
					searchIn = -1;
					break;
			}
		} else if (code.length() > 1 && code.charAt(1) == '_') {
			// Only types 0 and 8 take a query after the underscore; "0_" or "8_" with nothing
			// after it is rejected.
			if (code.length() == 2)
				searchIn = -1;
			else {
				switch (code.charAt(0)) {

					case '0':
						searchIn = 0;
						break;
					case '8':
						searchIn = 8;
						break;
					default:
						searchIn = -1;
						break;
				}
			}
		} else
			searchIn = -1;
		return searchIn;
	}

	/**
	 * Puts txt on a yellow background with dark text and places it where the first "%s" stands in
	 * the resource string.
	 */
	private static SpannableStringBuilder buildHighlightedLabel(Context context, int resId, final String txt) {
		final SpannableStringBuilder ssb = new SpannableStringBuilder(txt);

		ssb.setSpan(new BackgroundColorSpan(0xFFFFFF00), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(0xFF333333), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableStringBuilder retBuf = new SpannableStringBuilder(context.getString(resId));

		int idx = TextUtils.indexOf(retBuf, "%s");

		// Without a "%s" the resource text is returned as is and txt is not shown.
		if (idx != -1)
			retBuf.replace(idx, idx + 2, ssb);

		return retBuf;
	}

	/**
	 * Drops the two characters "<type>_" from a query code; types without a query give null.
	 */
	public static String stripPrefix(int searchIn, String txt) {
		return (searchIn == 8 || searchIn == 0) ? txt.substring(2) : null;
	}

	/**
	 * Returns a bracketed, localized label for the marker and category types, null for -1, and for
	 * any other type the given label, or null when that label is null or empty.
	 */
	public static String typeLabel(Context context, String label, int searchType) {
		if (searchType == 1)
			label = "[" + context.getString(R.string.done) + "]";
		else if (searchType == 2)
			label = "[" + context.getString(R.string.todo) + "]";
		else if (searchType == 3)
			label = "[" + context.getString(R.string.todo) + ' ' + context.getString(R.string.done) + "]";
		else if (searchType == 4)
			label = "[" + context.getString(R.string.bookmark) + "]";
		else if (searchType == 5)
			label = "[" + context.getString(R.string.secret) + "]";
		else if (searchType == 6)
			label = "[" + context.getString(R.string.calendar) + "]";
		else if (searchType == -1)
			label = null;
		else if (searchType == 9)
			label = "[" + context.getString(R.string.financial_reports) + "]";
		else if (searchType == 7)
			label = "[" + context.getString(R.string.highlight) + "]";
		else if (searchType == 10)
			label = "[" + context.getString(R.string.category_uncategorized) + "]";
		else if (searchType == 11)
			label = "[" + context.getString(R.string.spending) + "]";
		else if (searchType == 12)
			label = "[" + context.getString(R.string.income) + "]";
		else if (searchType == 13)
			label = "[" + context.getString(R.string.receivables) + "]";
		else if (searchType == 14)
			label = "[" + context.getString(R.string.payables) + "]";
		else if (searchType == 15)
			label = "[" + context.getString(R.string.investment) + "]";
		else if (label == null || label.length() <= 0)
			label = null;
		return label;
	}

	/**
	 * Builds one line per recorded folder, its shortened display name plus the n_pages text with
	 * %d replaced by its count, joined by newlines; no folders give "".
	 */
	private static String buildPageSummary(Context context, String[] pages, int[] pageNum, int entry) {
		if (entry == 0)
			return "";
		final StringBuilder summary = new StringBuilder();
		summary.append(ViewUtils.shorten(NoteStorage.displayName(context, pages[0])) + ' ' + context.getString(R.string.n_pages).replace("%d", "" + pageNum[0]));
		for (int i = 1; i < entry; ++i) {
			summary.append('\n');
			summary.append(ViewUtils.shorten(NoteStorage.displayName(context, pages[i])) + ' ' + context.getString(R.string.n_pages).replace("%d", "" + pageNum[i]));
		}
		return summary.toString();
	}

	/**
	 * Keeps only entries with a nonzero pinOrder; with none the list is empty.
	 */
	private static LinkedList<PageEntry> buildSortedList(NoteEntry[] items) {
		LinkedList<PageEntry> ret = new LinkedList<PageEntry>();
		LinkedList<NoteEntry> sorted = new LinkedList<NoteEntry>();
		for (NoteEntry i : items)
			if (i != null && i.pinOrder != 0)
				sorted.add(i);
		if (!sorted.isEmpty()) {
			Collections.sort(sorted, sortOrder);
			// Only the first pinned entry in sort order is added, followed by an entry with an
			// empty NoteEntry that carries the notes store's count.
			ret.add(new PageEntry(sorted.getFirst(), false, 1));
			ret.add(new PageEntry(new NoteEntry("", "", null), false, NoteStorage.notesStore().getCount()));
		}
		return ret;
	}

	/**
	 * With extra the code is written in decimal before an underscore (8 and "cat" give "8_cat");
	 * without it in hex (12 gives "c"), the form parseCode reads.
	 */
	public static void openSearchById(Activity context, int code, String extra) {
		if (extra != null)
			showSearch(context, code + "_" + extra, false);
		else
			showSearch(context, Integer.toHexString(code), false);
	}

	/**
	 * Hands the code and flag to a ShowSearchAction run through ViewUtils.runChecked.
	 */
	public static void showSearch(final Activity context, final String param, final boolean setParam) {
		ViewUtils.runChecked(context, new ShowSearchAction(context, setParam, param), true);
	}

	/**
	 * bies: 0 or 1 searches forward, 2 backward, 3 backward from the end of the page.
	 */
	public static void find(final FiiNote context, int context_type, int search_type, String query, int bies,
							boolean search_all) {
		// Nothing happens without a current note, or for an encrypted note with no password.
		if (AppSettings.currentNote != null && (!AppSettings.currentNote.encrypted || AppSettings.currentNote.password != null)) {
			// Lowercasing here matches selectMatch and findInText, which search lowercased text.
			String txt = query != null ? query.toLowerCase().trim() : query;
			prevMatchPos = matchPos;

			searchAll = search_all;
			// context_type -1 continues from matchPos. Backward continuation subtracts one, since
			// backward matches return one past their start or span index.
			if (context_type == -1) {
				context_type = matchPos;
				if (context_type == -1) {
					searchAll = false;
					navigateToNote(context, search_type, txt, bies);
					return;
				} else if (bies == 2)
					--context_type;
			}

			// Positions run over the title's characters (only for types 0 and 8 with a set title),
			// then over the editor's units, then over the layer items' units; count is the first
			// position past the editor.
			int count;
			// Backward order: layer items, then editor, then title.
			if (!(bies == 0 || bies == 1)) {
				int titleLength;
				if (AppSettings.currentNote != null && AppSettings.currentNote.title != null && AppSettings.currentNote.titleSet && (search_type == 0 || search_type == 8))
					titleLength = AppSettings.currentNote.title.length();
				else
					titleLength = 0;
				count = titleLength + countSpans((SpannableStringBuilder) context.editor.getText(), search_type);
				// bies 3 starts at the very end: every layer item's units, group children
				// included, are added to count and the search goes on as backward.
				if (bies == 3) {
					int additions = 0;
					NoteItem it = (NoteItem) AppSettings.currentNote.layer.head;
					while (it != null) {
						if (it instanceof ElementChange) {
							for (NoteItem i : ((ElementChange) it).children) {
								SpannableStringBuilder ssb = ItemKinds.textOf(i);
								if (ssb != null)
									additions += countSpans(ssb, search_type);
							}
						} else {
							SpannableStringBuilder ssb = ItemKinds.textOf(it);
							if (ssb != null)
								additions += countSpans(ssb, search_type);
						}
						it = (NoteItem) it.next;
					}
					// Example: a 5-character title, 20 editor characters and layer texts of 7 and
					// 3 give count 25 and a start at 35, so findInSpans searches backward from 35.
					context_type = count + additions;
					bies = 2;
				}
				// A start inside the title or editor skips the layer items and becomes the
				// editor's starting point.
				if (context_type > count) {
					if (findInSpans(context, count, context_type, search_type, txt, bies))
						return;
				} else
					count = context_type;

				// A start inside the title skips the editor and lowers titleLength to it, so
				// findInText declines; the title only matches as a whole when the start lies past
				// it.
				if (count > titleLength) {
					if (findInRange(context, count, titleLength, search_type, txt, bies))
						return;
				} else
					titleLength = count;

				if (findInText(context, titleLength, search_type, txt, bies))
					return;
			} else {
				// Forward order: title, editor, then layer items.
				int titleLength = 0;
				if (AppSettings.currentNote != null && AppSettings.currentNote.title != null && AppSettings.currentNote.titleSet && (search_type == 0 || search_type == 8)) {
					titleLength = AppSettings.currentNote.title.length();
					// After the title fails, the search moves on to the editor's first position.
					if (context_type < titleLength) {
						if (findInText(context, context_type, search_type, txt, bies))
							return;
						context_type = titleLength;
					}
				}
				// count again ends the editor range; a start past it goes straight to the layer
				// items.
				count = titleLength + countSpans((SpannableStringBuilder) context.editor.getText(), search_type);
				if (context_type < count) {
					if (findInRange(context, context_type, titleLength, search_type, txt, bies))
						return;
					context_type = count;
				}

				if (findInSpans(context, count, context_type, search_type, txt, bies))
					return;
			}
			// Forward with searchAll keeps the find prompt on this page; every other case leaves
			// the page to navigateToNote.
			if (bies == 0 && searchAll)
				showFindDialog(context, search_type, txt);
			else
				navigateToNote(context, search_type, txt, bies);
		}
	}

	/**
	 * The prompt shows the query (or type label) highlighted, with previous and next buttons
	 * carrying the same type and query.
	 */
	private static void showFindDialog(final FiiNote context, int search_type, final String txt) {
		context.editor.overlay.showPrompt(buildHighlightedLabel(context, R.string.prompt_finding, typeLabel(context, txt, search_type)), new FindingPromptListener(context, txt),
				context.getString(R.string.previous), new FindPreviousListener(context, search_type, txt), context.getString(R.string.next), new FindNextListener(context, search_type, txt));
	}

	/**
	 * Moves the search to another page, or shows an end or not-found prompt when there is none.
	 */
	private static void navigateToNote(final FiiNote context, int search_type, final String txt, int bies) {
		String buttonTitle = null;
		View.OnClickListener buttonListener = null;
		// Forward-with-previous and backward searches get a retry button in the other direction;
		// bies 0 and 3 get none.
		if (bies == 1) {
			buttonTitle = context.getString(R.string.previous);
			buttonListener = new RetryPreviousListener(context, search_type, txt);
		} else if (bies == 2) {
			buttonTitle = context.getString(R.string.next);
			buttonListener = new RetryNextListener(context, search_type, txt);
		}

		// The new page's search starts from no position, so the next continuing find reaches this
		// method again unless a match is made.
		matchPos = -1;

		SearchProvider searchProvider = SearchProvider.getInstance();
		NoteEntry[] list = searchProvider.findPages(search_type, txt);
		// Pages are only switched while searchAll is set and more than one page matches.
		if (searchAll && AppSettings.currentNote != null && list != null && list.length > 1) {
			int k = 0;
			// If the current note is not in the list, k ends at list.length: forward then opens
			// the last entry and backward finds none.
			for (k = 0; k < list.length; ++k)
				if (list[k].id.equals(AppSettings.currentNote.id))
					break;
			switch (bies) {
				// Forward opens the entry before the current note in the list; the false flag goes
				// to openPageAndFind.
				case 1:
				case 0:
					if (k - 1 >= 0) {
						--k;
						context.openPageAndFind(list[k].id, search_type, txt, false);
						return;
					}
					break;

				// Backward opens the entry after the current note, passing true.
				default:
					if (k + 1 < list.length) {
						++k;
						context.openPageAndFind(list[k].id, search_type, txt, true);
						return;
					}
			}
			// No neighbour in that direction: the prompt says the search reached an end, with OK
			// bound to ContinueSearchListener over the same list.
			context.editor.overlay.showPrompt(buildHighlightedLabel(context, (bies == 1 || bies == 0) ? R.string.not_found_from_b : R.string.not_found_from_e,
					typeLabel(context, txt, search_type)), new EndReachedPromptListener(context, txt), context.getString(android.R.string.ok), new ContinueSearchListener(bies, context, list,
					search_type, txt), buttonTitle, buttonListener);

		} else {
			// One page or none, or searchAll off: a not-found prompt offering a new search.
			context.editor.overlay.showPrompt(buildHighlightedLabel(context, R.string.not_found_search, typeLabel(context, txt, search_type)), new NotFoundPromptListener(context, txt),
					context.getString(android.R.string.search_go), new SearchGoListener(context, search_type, txt), buttonTitle, buttonListener);
		}
	}

	/**
	 * Searches the editor text, whose positions start at offset in the shared space; returns true
	 * when the first search finds a match.
	 */
	private static boolean findInRange(final FiiNote context, int context_type, int offset, int search_type, final String txt, int bies) {
		int ci = selectMatch((SpannableStringBuilder) context.editor.getText(), context_type - offset, search_type, txt, bies);
		if (ci == -1)
			return false;
		// Converts the editor-local result back to a shared position.
		matchPos = ci + offset;
		// In a text mode the editor already holds the page's own text, so the prompt is shown at
		// once.
		if (ViewModeUtils.isTextMode(context.currentMode)) {
			showFindDialog(context, search_type, txt);
		} else {
			context.keepViewMode = false;
			// The mode change puts the page's own text in the editor, where the reading view may
			// have drawn other letters before the match, so it is looked for again there after it
			// (at the same distance from the start, or going backward from the end).
			int start = context_type - offset, left = context.editor.length() - start;
			// From mode 5 whose previous mode is a text mode, go back to that mode.
			if (context.currentMode == 5 && ViewModeUtils.isTextMode(context.previousMode))
				context.handleKey(context.previousMode, false);
			else {
				// defState 2 always gives mode 2; a keyboard default gives 1; any other default
				// gives 1 unless secondModeDefault is set.
				int mode = AppSettings.load(null).defState;
				context.handleKey(mode != 2 && (ViewModeUtils.isKeyboardMode(mode) || !AppSettings.load(null).secondModeDefault) ? 1 : 2, false);
			}
			ci = selectMatch((SpannableStringBuilder) context.editor.getText(), bies == 2 ? context.editor.length() - left : start, search_type, txt, bies);
			// If the search after the mode change fails, matchPos keeps the first result and true
			// is still returned.
			if (ci != -1)
				matchPos = ci + offset;
			showFindDialog(context, search_type, txt);
		}
		return true;
	}

	/**
	 * Matches the note's title as a single unit; only types 0 and 8 with a set title take part.
	 */
	private static boolean findInText(final FiiNote context, int context_type, int search_type, final String txt, int bies) {
		if (!(AppSettings.currentNote != null && AppSettings.currentNote.title != null && AppSettings.currentNote.titleSet && (search_type == 8 || search_type == 0)))
			return false;
		String curveData = AppSettings.currentNote.title.toLowerCase();
		// Forward only tries the title while the position lies inside it.
		if ((bies == 1 || bies == 0) && context_type >= curveData.length())
			return false;

		// Backward only tries it once the position is at or past its end.
		if (bies == 2 && context_type < curveData.length())
			return false;

		// Type 8 matches when any whitespace-separated word of the query occurs in the title.
		if (search_type == 8) {
			for (String k : txt.split("\\s+")) {
				if (k.length() > 0 && curveData.indexOf(k) != -1) {
					try {
						context.editor.setSelection(0);
					} catch (Exception e) {
					}

					// Forward sets the title length, so the next forward call starts in the
					// editor; backward sets 1, which the next backward call lowers to 0 and the
					// title then declines.
					matchPos = bies == 2 ? 1 : curveData.length();
					showFindDialog(context, search_type, txt);
					return true;
				}
			}
		} else if (curveData.indexOf(txt) != -1) {
			try {
				context.editor.setSelection(0);
			} catch (Exception e) {
			}

			matchPos = bies == 2 ? 1 : curveData.length();
			showFindDialog(context, search_type, txt);
			return true;
		}
		return false;
	}

	/**
	 * Builds the result list for a search type: calendar alarms, secret, highlighted or category
	 * notes, a text search, or marked items.
	 */
	public static PageEntry[] buildOptionItems(Context context, SearchCache filter, int searchIn, String txt, ProgressDialog<?> pd) {
		PageEntry[] items;
		// Type 6 lists every alarm under one calendar header; a null alarm array gives an empty
		// list.
		if (searchIn == 6) {
			AlarmStore as = AlarmStore.getInstance();
			AlarmEntry[] alarms = as.getAll();
			if (alarms == null)
				items = new PageEntry[0];
			else {
				items = new PageEntry[alarms.length + 1];
				int it = 1;
				items[0] = new PageEntry(NoteStorage.displayPath(context, "##calendar/"), -1, -1, -1);
				for (AlarmEntry item : alarms)
					items[it++] = new PageEntry(item);
			}
		} else if (searchIn == 5) {
			// Secret notes from both the notes and archive stores, grouped per folder in
			// first-seen order.
			ArrayList<NoteEntry> arrayList = new ArrayList<NoteEntry>();

			NoteStorage.notesStore().collectSecret(arrayList);
			NoteStorage.archiveStore().collectSecret(arrayList);
			if (arrayList.size() == 0)
				items = new PageEntry[0];
			else {
				LinkedHashMap<String, LinkedList<NoteEntry>> lists = new LinkedHashMap<String, LinkedList<NoteEntry>>();

				for (NoteEntry i : arrayList) {
					LinkedList<NoteEntry> ll = lists.get(i.folder);
					if (ll == null) {
						ll = new LinkedList<NoteEntry>();
						lists.put(i.folder, ll);
					}
					ll.add(i);
				}
				// One slot per note plus one header per folder.
				items = new PageEntry[arrayList.size() + lists.size()];
				int k = 0;
				for (Map.Entry<String, LinkedList<NoteEntry>> e : lists.entrySet()) {
					// Example: folder A with 2 notes and B with 1 gives 5 slots: header A at 0,
					// notes at 1 and 2, header B at 3, its note at 4. The ++k after each folder
					// steps past its last note.
					items[k] = new PageEntry(null, e.getKey(), 0, 0, 0, 0);
					for (NoteEntry i : e.getValue())
						items[++k] = new PageEntry(i, false);
					++k;
				}
			}
		} else if (searchIn == 7) {
			// Highlighted notes come from the notes store only, and each folder's notes are put in
			// sortOrder.
			ArrayList<NoteEntry> arrayList = new ArrayList<NoteEntry>();

			NoteStorage.notesStore().collectHighlighted(arrayList);
			if (arrayList.size() == 0)
				items = new PageEntry[0];
			else {
				LinkedHashMap<String, LinkedList<NoteEntry>> lists = new LinkedHashMap<String, LinkedList<NoteEntry>>();

				for (NoteEntry i : arrayList) {
					LinkedList<NoteEntry> ll = lists.get(i.folder);
					if (ll == null) {
						ll = new LinkedList<NoteEntry>();
						lists.put(i.folder, ll);
					}
					ll.add(i);
				}
				items = new PageEntry[arrayList.size() + lists.size()];
				int k = 0;
				for (Map.Entry<String, LinkedList<NoteEntry>> e : lists.entrySet()) {
					items[k] = new PageEntry(null, e.getKey(), 0, 0, 0, 0);
					Collections.sort(e.getValue(), sortOrder);
					for (NoteEntry i : e.getValue())
						items[++k] = new PageEntry(i, false);
					++k;
				}
			}
		} else if (searchIn >= 9 && searchIn <= 15) {
			ArrayList<NoteEntry> arrayList = new ArrayList<NoteEntry>();

			// Maps types 10 to 15 onto categories 1 to 6, and 9 (all reports) onto 0: any category.
			NoteStorage.notesStore().collectByCategory(arrayList, searchIn - 10 + 1);
			NoteStorage.archiveStore().collectByCategory(arrayList, searchIn - 10 + 1);
			if (arrayList.size() == 0)
				items = new PageEntry[0];
			else {
				LinkedHashMap<String, LinkedList<NoteEntry>> lists = new LinkedHashMap<String, LinkedList<NoteEntry>>();

				for (NoteEntry i : arrayList) {
					LinkedList<NoteEntry> ll = lists.get(i.folder);
					if (ll == null) {
						ll = new LinkedList<NoteEntry>();
						lists.put(i.folder, ll);
					}
					ll.add(i);
				}
				items = new PageEntry[arrayList.size() + lists.size()];
				int k = 0;
				for (Map.Entry<String, LinkedList<NoteEntry>> e : lists.entrySet()) {
					items[k] = new PageEntry(null, e.getKey(), 0, 0, 0, 0);
					for (NoteEntry i : e.getValue())
						items[++k] = new PageEntry(i, false);
					++k;
				}
			}
		} else if (txt != null) {
			SearchProvider searchProvider;
			NoteEntry[] list;
			AlarmEntry[] alarms;

			searchProvider = SearchProvider.getInstance();
			// Bit 8 of the type asks for a word search, as in selectMatch; a null result gives an
			// empty list, and alarms are not searched then.
			list = searchProvider.search(filter, txt, (searchIn & 8) == 8, pd);
			if (list == null) {
				items = new PageEntry[0];
			} else {
				LinkedHashMap<String, LinkedList<NoteEntry>> lists = new LinkedHashMap<String, LinkedList<NoteEntry>>();

				for (NoteEntry i : list) {
					LinkedList<NoteEntry> ll = lists.get(i.folder);
					if (ll == null) {
						ll = new LinkedList<NoteEntry>();
						lists.put(i.folder, ll);
					}
					ll.add(i);
				}

				AlarmStore as = AlarmStore.getInstance();
				// Matching alarms come first under a calendar header; an empty but non-null alarm
				// array still gets the header.
				alarms = as.search(txt, (searchIn & 8) == 8);
				// Alarm slots count the header, then one per note plus one per folder.
				items = new PageEntry[list.length + lists.size() + (alarms == null ? 0 : alarms.length + 1)];
				int it = 0;
				if (alarms != null) {
					it = 1;
					items[0] = new PageEntry(NoteStorage.displayPath(context, "##calendar/"), -1, -1, -1);
					for (AlarmEntry item : alarms)
						items[it++] = new PageEntry(item);
				}
				for (Map.Entry<String, LinkedList<NoteEntry>> e : lists.entrySet()) {
					items[it] = new PageEntry(null, e.getKey(), 0, 0, 0, 0);
					for (NoteEntry i : e.getValue())
						items[++it] = new PageEntry(i, false);
					++it;
				}
			}
		} else {
			// Without a query the provider lists marked items: 3 for bookmarks, 2 for type 3, 0
			// for types with bit 2, 1 otherwise.
			if (searchIn == 4) {
				SearchProvider searchProvider = SearchProvider.getInstance();
				items = searchProvider.listMarked(pd, 3);
			} else {
				SearchProvider searchProvider = SearchProvider.getInstance();
				if (searchIn == 3)
					items = searchProvider.listMarked(pd, 2);
				else if ((searchIn & 2) == 2)
					items = searchProvider.listMarked(pd, 0);
				else
					items = searchProvider.listMarked(pd, 1);
			}
		}
		return items;
	}

	/**
	 * Lists notes and alarms found for pid under folder and calendar headers; the blank entry nc
	 * is always last.
	 */
	public static PageEntry[] buildNoteItems(Context context, String pid) {
		PageEntry[] items;
		PageEntry nc = new PageEntry(new NoteEntry("", "", null), false);

		NoteEntry[] list;
		AlarmEntry[] alarms;

		SearchProvider searchProvider = SearchProvider.getInstance();
		list = searchProvider.findNotes(pid);
		// Nothing found still gives a one-entry list holding nc.
		if (list == null) {
			items = new PageEntry[1];
			items[0] = nc;
		} else {
			LinkedHashMap<String, LinkedList<NoteEntry>> lists = new LinkedHashMap<String, LinkedList<NoteEntry>>();
			int it;

			for (NoteEntry i : list) {
				LinkedList<NoteEntry> ll = lists.get(i.folder);
				if (ll == null) {
					ll = new LinkedList<NoteEntry>();
					lists.put(i.folder, ll);
				}
				ll.add(i);
			}

			AlarmStore as = AlarmStore.getInstance();
			alarms = as.search(pid, false);
			// Example: 3 notes in 2 folders and null alarms give 3 + 1 + 2 = 6 slots, with nc at
			// index 5 after the loop.
			items = new PageEntry[list.length + 1 + lists.size() + (alarms == null ? 0 : alarms.length + 1)];
			if (alarms != null) {
				items[0] = new PageEntry(NoteStorage.displayPath(context, "##calendar/"), -1, -1, -1);
				it = 1;
				for (AlarmEntry item : alarms)
					items[it++] = new PageEntry(item);
			} else
				it = 0;
			for (Map.Entry<String, LinkedList<NoteEntry>> e : lists.entrySet()) {
				items[it] = new PageEntry(null, e.getKey(), 0, 0, 0, 0);
				for (NoteEntry i : e.getValue())
					items[++it] = new PageEntry(i, false);
				++it;
			}

			items[it] = nc;
		}
		return items;
	}

	/**
	 * Lists a book's pages; modes 0 and 1 group them under month headers taken from modified or
	 * created times, other modes give one entry per page.
	 */
	public static PageEntry[] listPages(Context context, String pid, int mode, boolean heavySort) {
		PageEntry[] pageItems;
		BookHandle book = NoteStorage.storeFor(pid);
		NoteEntry[] items = book.listPages(NoteStorage.pathTail(pid), mode, heavySort);
		if (mode == 0 || mode == 1) {
			// Holds the time of the current month header; it starts at 0, so the first page opens
			// a header unless its month matches that of time 0.
			long lastItem = 0;
			LinkedList<PageEntry> pi = new LinkedList<PageEntry>();
			// Pinned pages are only put first for the notes store.
			if (book == NoteStorage.notesStore())
				pi.addAll(buildSortedList(items));
			PageEntry summary = null;

			// Up to three folders per month, with their page counts, for the header's summary
			// line.
			String[] pages = new String[3];
			int[] pageNum = new int[3];
			int entry = 0;
			Calendar cc = Calendar.getInstance();

			for (int i = 0; i < items.length; ++i) {
				if (items[i] != null) {
					long tm = (mode == 0) ? items[i].modified : items[i].getCreatedTime();
					GregorianCalendar gc1 = new GregorianCalendar();
					gc1.setTimeInMillis(tm);

					int year = gc1.get(Calendar.YEAR);
					int month = gc1.get(Calendar.MONTH);

					gc1.setTimeInMillis(lastItem);

					// A header starts whenever the year or month differs from the current
					// header's, so a month that comes back after another gets a second header.
					if (gc1.get(Calendar.YEAR) != year || gc1.get(Calendar.MONTH) != month) {
						lastItem = (mode == 0) ? items[i].modified : items[i].getCreatedTime();
						// The previous header's summary is filled in before the folder counts are
						// reset for the new month.
						if (summary != null) {
							summary.details = buildPageSummary(context, pages, pageNum, entry);
							entry = 0;
						}
						tm = lastItem;
						cc.setTimeInMillis(tm);
						year = cc.get(Calendar.YEAR);
						month = cc.get(Calendar.MONTH);
						int day = cc.get(Calendar.DAY_OF_MONTH);
						summary = new PageEntry(DateFormat.format(DateFormats.monthFormat, cc.getTime()).toString(), year, month, day);
						pi.add(summary);
					}
					pi.add(new PageEntry(items[i], false));
					String nbid = NoteStorage.pathTail(items[i].folder);
					int pentry;
					// Adds to the folder's count when it is already recorded; a new folder is
					// recorded only while fewer than three are, so later folders are not counted.
					for (pentry = 0; pentry < entry; ++pentry)
						if (nbid.equals(pages[pentry])) {
							++pageNum[pentry];
							break;
						}
					if (pentry == entry && entry < 3) {
						pageNum[pentry] = 1;
						pages[pentry] = nbid;
						++entry;
					}
				}
			}
			// The last header is only summarised here, after the loop.
			if (summary != null)
				summary.details = buildPageSummary(context, pages, pageNum, entry);

			pageItems = pi.toArray(new PageEntry[0]);
		} else {
			pageItems = new PageEntry[items.length];
			for (int i = 0; i < items.length; ++i)
				pageItems[i] = new PageEntry(items[i], false);
		}
		return pageItems;
	}

	/**
	 * Searches the layer items' texts, whose positions begin at c, from position context_type.
	 * Forward walks items in list order; backward first walks forward to the text holding the
	 * position, then goes back through earlier children and items.
	 */
	private static boolean findInSpans(final FiiNote context, int c, int context_type, int search_type, final String txt, int bies) {
		// max is the end position of the text in hand; mi is the child index within a group, kept
		// so the backward phase can resume in the group where the walk stopped.
		int max, mi = -1;

		NoteItem nit = (NoteItem) AppSettings.currentNote.layer.head;
		search:
		while (nit != null) {
			SpannableStringBuilder ssb;
			// A group's children each have their own text and are counted one after another.
			if (nit instanceof ElementChange) {
				mi = -1;
				for (NoteItem i : ((ElementChange) nit).children) {
					++mi;
					if ((ssb = ItemKinds.textOf(i)) == null)
						continue;
					max = c + countSpans(ssb, search_type);
					// Backward also accepts a position equal to the text's end, so a search from
					// the end of the last text starts there.
					if (context_type < max || (bies == 2 && context_type == max)) {
						int ci = selectMatch(ssb, context_type - c, search_type, txt, bies);
						if (ci != -1) {
							matchPos = ci + c;
							int ss = Selection.getSelectionStart(ssb);
							int es = Selection.getSelectionEnd(ssb);
							// A match inside a group switches to mode 0 unless mode 3 or 4 is on;
							// the range selectMatch chose is read first and then selected through
							// the table editor in the TextItem or the BoxItem's label.
							if (context.currentMode != 3 && context.currentMode != 4)
								context.handleKey(0, true);
							showFindDialog(context, search_type, txt);
							context.editor.tableEditor.selectText(i instanceof TextItem ? (TextItem) i : ((BoxItem) i).label, ss, es, i instanceof TextItem);
							return true;
						}
						// A backward miss in the text holding the position ends the forward walk
						// with the position at that text's start; nit and mi stay on this child.
						if (bies == 2) {
							context_type = c;
							break search;
						}
						context_type = max;
					}
					// A text past the position only moves the running start on.
					c = max;
				}
			} else {
				if ((ssb = ItemKinds.textOf(nit)) == null) {
					nit = (NoteItem) nit.next;
					continue;
				}

				max = c + countSpans(ssb, search_type);
				if (context_type < max || (bies == 2 && context_type == max)) {
					int ci = selectMatch(ssb, context_type - c, search_type, txt, bies);
					if (ci != -1) {
						matchPos = c + ci;
						int ss = Selection.getSelectionStart(ssb);
						int es = Selection.getSelectionEnd(ssb);
						// A match in a standalone item switches to mode 5, selects the item, then
						// sets the saved range on its text again.
						context.handleKey(5, false);
						context.editor.selection.setActive(true);
						context.editor.selection.select(nit, false);
						try {
							Selection.setSelection(ssb, ss, es);
						} catch (Exception e) {
						}
						showFindDialog(context, search_type, txt);
						return true;
					}
					// Backward miss in a standalone item: mi is cleared, so the backward phase
					// starts with the item before it.
					if (bies == 2) {
						context_type = c;
						mi = -1;
						break;
					}
					context_type = max;
				}
				c = max;
			}
			nit = (NoteItem) nit.next;
		}

		// nit is only non-null here after a backward miss broke the walk; running out of items
		// returns false.
		if (nit != null) {
			// continue backwards through the earlier items of the group where the search stopped
			if (mi != -1) {
				// listIterator(mi) makes previous() yield child mi - 1 first; c is still the start
				// of child mi.
				ListIterator<NoteItem> iterator = ((ElementChange) nit).children.listIterator(mi);
				while (iterator.hasPrevious()) {
					NoteItem i = iterator.previous();
					SpannableStringBuilder ssb = ItemKinds.textOf(i);
					if (ssb != null) {
						// max becomes the start of this earlier text, so context_type - max is its
						// unit count and selectMatch searches from its end; texts with no units
						// fail the context_type > max test.
						max = c - countSpans(ssb, search_type);
						if (context_type > max) {
							int ci = selectMatch(ssb, context_type - max, search_type, txt, bies);
							if (ci != -1) {
								matchPos = max + ci;
								int ss = Selection.getSelectionStart(ssb);
								int es = Selection.getSelectionEnd(ssb);
								if (context.currentMode != 3 && context.currentMode != 4)
									context.handleKey(0, true);
								showFindDialog(context, search_type, txt);
								context.editor.tableEditor.selectText(i instanceof TextItem ? (TextItem) i : ((BoxItem) i).label, ss, es, i instanceof TextItem);
								return true;
							}
							context_type = max;
						}
						c = max;
					}
				}
			}

			// Then earlier items, each group from its last child backward, with the same start and
			// end arithmetic.
			nit = (NoteItem) nit.prev;
			while (nit != null) {
				if (nit instanceof ElementChange) {
					// Starting the iterator at size makes previous() yield the last child first.
					ListIterator<NoteItem> iterator = ((ElementChange) nit).children.listIterator(((ElementChange) nit).children.size());
					while (iterator.hasPrevious()) {
						NoteItem i = iterator.previous();
						SpannableStringBuilder ssb;

						if ((ssb = ItemKinds.textOf(i)) == null)
							continue;
						max = c - countSpans(ssb, search_type);
						if (context_type > max) {
							int ci = selectMatch(ssb, context_type - max, search_type, txt, bies);
							if (ci != -1) {
								matchPos = max + ci;
								int ss = Selection.getSelectionStart(ssb);
								int es = Selection.getSelectionEnd(ssb);
								if (context.currentMode != 3 && context.currentMode != 4)
									context.handleKey(0, true);
								showFindDialog(context, search_type, txt);
								context.editor.tableEditor.selectText(i instanceof TextItem ? (TextItem) i : ((BoxItem) i).label, ss, es, i instanceof TextItem);
								return true;
							}
							context_type = max;
						}
						c = max;
					}
				} else {
					SpannableStringBuilder ssb;

					if ((ssb = ItemKinds.textOf(nit)) != null) {
						max = c - countSpans(ssb, search_type);
						if (context_type > max) {
							int ci = selectMatch(ssb, context_type - max, search_type, txt, bies);
							if (ci != -1) {
								matchPos = max + ci;
								int ss = Selection.getSelectionStart(ssb);
								int es = Selection.getSelectionEnd(ssb);
								context.handleKey(5, false);
								context.editor.selection.setActive(true);
								context.editor.selection.select(nit, false);
								try {
									Selection.setSelection(ssb, ss, es);
								} catch (Exception e) {
								}

								showFindDialog(context, search_type, txt);
								return true;
							}
							context_type = max;
						}
						c = max;
					}
				}
				nit = (NoteItem) nit.prev;
			}

		}
		// No earlier or later text held a match.
		return false;
	}

}
