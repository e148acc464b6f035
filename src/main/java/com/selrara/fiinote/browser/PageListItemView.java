/*
 * Draws one row of a note browser list straight onto a canvas. bind() turns a PageEntry into
 * cached fields (body text, subtitle, thumbnail path, date labels, font metrics) and sets the row
 * height. onDraw() reads only those fields and the entry, and paints one of three layouts: a "more
 * results" footer, a section header, or a note, search-hit or reminder row. A note row can have a
 * thumbnail, checkbox, colour mark, date line and wrapped body text. bind() must run before a row
 * shows content; until then onDraw() draws nothing.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.EditableFactory;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.android.MyStaticLayout;
import com.selrara.fiinote.search.CacheEntry;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.editor.render.ImageData;
import com.selrara.fiinote.editor.core.EditorCore;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.text.FiiHighlightSpan;
import com.selrara.fiinote.text.IconSpan;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class PageListItemView extends View {

	private PageEntry item;
	private FiiSpannableStringBuilder text;
	private String subtitle;

	private boolean highlight;

	private String thumbPath;

	private boolean checkable;
	private boolean checked;
	private Typeface typeface;
	private int textColor;
	private String modifiedText;
	private String dateText;

	/**
	 * ascent, descent and dateWidth are set in bind() only when a date label exists. Otherwise
	 * they keep the values from the previous bind.
	 */
	private float ascent;
	private float descent;
	private float dateWidth;

	/**
	 * The constructor casts the context to BrowserActivity, so this view can only be inflated
	 * inside that activity.
	 */
	final BrowserActivity activity;

	private TextPaint paint;

	public PageListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		setDrawingCacheEnabled(false);
		activity = (BrowserActivity) context;
		// TextPaint.linkColor is what link spans read when styling text, so links in the body text
		// take the configured colour.
		paint.linkColor = AppSettings.load(null).linkColor;
	}
	
	/**
	 * Builds a two-digit day and month. Calendar.MONTH is zero-based, which is why the month is
	 * padded when below 9 and printed as month+1. For 5 March, day=5 and month=2 give "03-05", or
	 * "05-03" when the current date order is 1. With no current DateFormats the order is
	 * month-day.
	 */
	private static String formatDayMonth(long d){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(d);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		String dayt = (day < 10 ? "0" : "") + day;
		String montht = (month < 9 ? "0" : "") + (month + 1);
		return (DateFormats.current() != null && DateFormats.current().dateOrder == 1) ? dayt + "-" + montht : montht + "-" + dayt;
	}

	/**
	 * Returns "" for a zero timestamp. Otherwise it builds a time or date string and puts it into
	 * prompt in place of "%2". Today's year, month and day are read before setTimeInMillis,
	 * because that call overwrites the calendar.
	 */
	public static String formatTimeLabel(Context ctx, String prompt, long l) {
		String date;

		if (l == 0)
			date = "";
		else {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int day = c.get(Calendar.DAY_OF_MONTH);
			int month = c.get(Calendar.MONTH);
			c.setTimeInMillis(l);
			if (year == c.get(Calendar.YEAR) && month == c.get(Calendar.MONTH) && day == c.get(Calendar.DAY_OF_MONTH)) {

				int hour = c.get(Calendar.HOUR_OF_DAY);

				int minute = c.get(Calendar.MINUTE);

				if (DateFormats.current() != null && DateFormats.current().use12Hour) {
					// Converts to 12-hour time: 0 becomes 12, 13..23 become 1..11, and 12 stays
					// 12. Hours of 12 and above get PM. For example, 13:05 gives "01:05 PM".
					int hour12 = hour == 0 ? 12 : hour > 12 ? hour - 12 : hour;
					date = (hour12 < 10 ? "0" + hour12 : String.valueOf(hour12)) + (minute < 10 ? ":0" + minute : ":" + minute) + (hour < 12 ? " AM" : " PM");
				} else
					date = (hour < 10 ? "0" + hour : hour) + (minute < 10 ? ":0" + minute : ":" + minute);

				date += " " + ctx.getString(R.string.today);
			} else {
				// Moves the timestamp forward one day. If it then falls on today, the original
				// time was yesterday. Any older time is formatted with the current pattern, or
				// with the first entry of AppSettings.dateFormats when no pattern is set.
				c.add(Calendar.DAY_OF_MONTH, 1);
				if (year == c.get(Calendar.YEAR) && month == c.get(Calendar.MONTH) && day == c.get(Calendar.DAY_OF_MONTH)) {
					date = ctx.getString(R.string.yesterday);
				} else
					date = DateFormat.format(DateFormats.pattern == null ? AppSettings.dateFormats[0] : DateFormats.pattern, l).toString();
			}

			date = prompt.replace("%2", date);

		}
		return date;
	}

	/**
	 * Every per-row field is cleared first so values from an earlier bind don't carry over. Each
	 * branch below then fills only the fields it needs.
	 */
	public final void bind(View v, PageEntry item, int index, int pageType, boolean checkable, Typeface typeface, int textColor, boolean checked) {
		this.item = item;

		this.checkable = checkable;
		this.checked = checked;

		text = null;
		subtitle = null;
		highlight = false;
		thumbPath = null;
		this.textColor = textColor;
		modifiedText = null;
		dateText = null;

		PageListItemView pageView = (PageListItemView) v.findViewById(R.id.page);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pageView.getLayoutParams();

		PageEntry pe = item;
		NoteEntry e = pe.note;
		// Only notes with a non-empty id get their content resolved here. A note with a null or
		// empty id skips everything, leaving text and the labels null; onDraw paints such entries
		// as the "more results" footer.
		if (e == null || (e.id != null && e.id.length() != 0)) {
			if (e != null) {

				if (e.voice) {
					String newFormat = e.getTitle(true);
					text = new FiiSpannableStringBuilder(newFormat);
					thumbPath = e.getThumbPath();
					if (!new File(thumbPath).exists())
						thumbPath = null;
				} else if (pe.shortcut) {
					text = new FiiSpannableStringBuilder(ViewUtils.toDisplayName(NoteStorage.folderLabel(activity, NoteStorage.pathTail(e.folder))));
					text.setSpan(new FiiHighlightSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					thumbPath = null;
				} else {

					// A null result from getTitle(false) sends the row down the cached-content
					// paths below. A non-null result is kept as the subtitle for page type 2.
					String newFormat = e.getTitle(false);

					subtitle = newFormat;

					// In page type 2, a note without that title shows the cached body text with
					// getTitle(true) inserted as its first line. When there is no cache entry, it
					// shows the title alone.
					if (pageType == 2) {

						if (newFormat == null) {
							String str = e.getTitle(true);

							CacheEntry ce = activity.stateHolder.get(e);

							if (ce != null && ce.text != null) {
								text = new FiiSpannableStringBuilder(ce.text);
								text.insert(0, str + "\n");
								highlight = ce.highlight;
							}

							if (ce != null)
								thumbPath = ce.thumbPath;

							if (text == null)
								text = new FiiSpannableStringBuilder(str);

						} else {
							text = new FiiSpannableStringBuilder(newFormat);
							thumbPath = e.getThumbPath();
							if (!new File(thumbPath).exists())
								thumbPath = null;

						}

					} else {
						// For other page types, a title-only note shows its title and file
						// thumbnail. Any other note shows cached text and thumbnail, falling back
						// to getTitle(true). The subtitle is cleared in both cases.
						if (newFormat != null && e.titleOnly) {

							text = new FiiSpannableStringBuilder(newFormat);
							
							subtitle = null;

							thumbPath = e.getThumbPath();
							if (!new File(thumbPath).exists())
								thumbPath = null;

						} else {
							subtitle = null;

							CacheEntry ce = activity.stateHolder.get(e);

							if (ce != null && ce.text != null) {
								text = new FiiSpannableStringBuilder(ce.text);
								highlight = ce.highlight;
							}

							if (ce != null)
								thumbPath = ce.thumbPath;

							if (text == null) {

								String str = e.getTitle(true);

								text = new FiiSpannableStringBuilder(str);
							}
						}
					}
				}

				// Every branch above leaves text non-null. A locked note loses its thumbnail and
				// has its text masked, but only when there is text to mask.
				if (text.length() > 0) {

					if (ActivityHelper.instance.isLocked(e)) {
						thumbPath = null;
						text = ActivityHelper.mask(text);
					}

				}

				if (pe.shortcut) {
					// U+FFFC, the object replacement character, reserves one character for the
					// IconSpan drawn over it. Here it sits before the text; for attachments or
					// voice notes it goes after it.
					text.insert(0, Character.toString((char) 65532));
					text.setSpan(new IconSpan(12, 0, null), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				if (e.hasAttachment || e.voice) {
					text.append((char) 65532);
					text.setSpan(new IconSpan(e.voice ? 15 : 11, 0, null), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				modifiedText = formatTimeLabel(activity, activity.getString(R.string.prompt_pager_modified), e.modified);
				dateText = formatDayMonth(e.created);

			} else if (pe.noteId != null) {
				// A search hit is looked up by store path, note id and hit position. If the note
				// can't be found and nothing is cached, text stays null and no body is drawn.
				CacheEntry ce = activity.stateHolder.getSearchHit(pe.path, pe.noteId, pe.hitPage, pe.hitStart, pe.hitEnd);

				if (ce != null && ce.text != null) {
					text = new FiiSpannableStringBuilder(ce.text);
					highlight = ce.highlight;
				}

				if (ce != null)
					thumbPath = ce.thumbPath;

				NoteEntry e1 = NoteStorage.storeFor(pe.path).find(pe.noteId);

				if (text == null && (e1 != null))
					text = new FiiSpannableStringBuilder(e1.getTitle(true));

				if (e1 != null) {
					subtitle = e1.getTitle(false);
					modifiedText = formatTimeLabel(activity, activity.getString(R.string.prompt_pager_modified), e1.modified);
					dateText = formatDayMonth(e1.created);
				}
			} else if (pe.reminder != null) {
				// For reminders, the title goes in dateText and is drawn as the top line. The body
				// holds the description and the remaining time, which is empty when there is no
				// due date or it has passed.
				dateText = pe.reminder.getTitle(activity);

				String date = pe.reminder.getDescription(activity);
				Date due = pe.reminder.getDueDate();
				long remain = due != null ? due.getTime() - System.currentTimeMillis() : 0;
				String elapse = remain > 0 ? pe.reminder.formatRemaining(activity, remain) : "";

				text = new FiiSpannableStringBuilder(date + "\n" + elapse);

			}
		}

		if (text != null)
			text.setLineHeight(EditableFactory.lineHeight);

		// The typeface is set on the paint only when it changes.
		if (this.typeface != typeface) {
			this.typeface = typeface;
			paint.setTypeface(typeface);
		}
		
		if (dateText != null) {
			paint.setTextSize(13f * AppSettings.density);
			// The date column is as wide as "00-00" at the same 13dp size onDraw uses, plus a 6dp
			// gap. The subtitle or modified label starts after it.
			dateWidth = paint.measureText("00-00") + 6f * AppSettings.density;
			Paint.FontMetrics fm = paint.getFontMetrics();
			ascent = fm.ascent;
			descent = fm.descent;
		}
		
		// Rows are 88dp tall when they carry content and 30dp otherwise. A row is short when it
		// has no reminder or search id and is at index 0, or when it has a positive moreCount and
		// an empty noteId. For example, moreCount 3 with noteId "" gives 30dp.
		int h = (item.reminder != null || (item.noteId != null) || index != 0) && (item.moreCount <= 0 || item.noteId == null || item.noteId.length() != 0) ? (int) (88 * AppSettings.density)
				: (int) (30 * AppSettings.density);

		// setLayoutParams requests a new layout, so it is called only when the height actually
		// changes.
		if (lp.height != h) {
			lp.height = h;
			pageView.setLayoutParams(lp);
		}

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (item == null)
			return;

		PageEntry pe = item;
		NoteEntry e = pe.note;
		// Footer row. A moreCount of 0 draws only the "more results" label 10dp from the left. Any
		// other value draws a tinted star, then the count and the label, so 5 gives "5  more
		// results" after the icon.
		if (e != null && (e.id == null || e.id.length() == 0)) {
			int prTp = pe.moreCount;

			{
				ThemeColors.linePaint.setColor(ThemeColors.dividerColor);
				canvas.drawLine(0, 1, getWidth(), 1, ThemeColors.linePaint);

			}

			float x = 10 * AppSettings.density;

			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(13 * AppSettings.density);

			Paint.FontMetrics fm = paint.getFontMetrics();

			paint.setColor(textColor);
			float y = -fm.ascent + 6 * AppSettings.density;

			if (prTp == 0) {
				canvas.drawText(activity.getString(R.string.more_results), x, y + 7 * AppSettings.density, paint);
			} else {
				// mutate() gives this copy its own state, so the colour filter does not tint other
				// users of the same drawable.
				Drawable d = getResources().getDrawable(R.drawable.fav_w).getConstantState().newDrawable().mutate();
				d.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
				float s = 13 * AppSettings.density;

				d.setBounds((int) x, (int) (14 * AppSettings.density), (int) (x + s), (int) (14 * AppSettings.density + s));
				d.draw(canvas);

				x = x + s + 3 * AppSettings.density;
				canvas.drawText((prTp) + "  " + activity.getString(R.string.more_results), x, y + 7 * AppSettings.density, paint);
			}

		} else if (pe.header != null) {

			ThemeColors.fillPaint.setColor(ThemeColors.textColor == Color.BLACK ? 0x0d000000 : 0x15ffffff);

			// Header row. The bottom 28dp band is shaded and carries the header text, or the
			// path's display name when the header is empty. Three faint lines at the band's top
			// form its edge.
			canvas.drawRect(0, getHeight() - AppSettings.density * 28, getWidth() - 0, getHeight(), ThemeColors.fillPaint);

			paint.setColor(ThemeColors.headerColor);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(13 * AppSettings.density);

			canvas.drawText(pe.header.length() == 0 ? NoteStorage.displayName(getContext(), pe.path) : pe.header, 10 * AppSettings.density, getHeight() - 9 * AppSettings.density, paint);

			{
				ThemeColors.linePaint.setColor(ThemeColors.textColor == Color.BLACK ? 0x16000000 : 0x16ffffff);

				canvas.drawLine(0, getHeight() - AppSettings.density * 28, getWidth() - 0, getHeight() - AppSettings.density * 28, ThemeColors.linePaint);

				ThemeColors.thinLinePaint.setColor(ThemeColors.textColor == Color.BLACK ? 0x14000000 : 0x14ffffff);

				canvas.drawLine(0, getHeight() - AppSettings.density * 27.5f, getWidth() - 0, getHeight() - AppSettings.density * 27.5f, ThemeColors.thinLinePaint);

				ThemeColors.thinLinePaint.setColor(ThemeColors.textColor == Color.BLACK ? 0x0f000000 : 0x0fffffff);
				canvas.drawLine(0, getHeight() - AppSettings.density * 26.5f, getWidth() - 0, getHeight() - AppSettings.density * 26.5f, ThemeColors.thinLinePaint);
			}

		} else {
			// A row with a positive moreCount gets a tinted background and layered top lines.
			if (pe.moreCount > 0) {
				canvas.drawColor(ThemeColors.textColor == Color.BLACK ? 0x09000000 : 0x0effffff);

				ThemeColors.linePaint.setColor(ThemeColors.textColor == Color.BLACK ? 0x0f000000 : 0x0fffffff);
				canvas.drawLine(0, 0, getWidth() + 0, 0, ThemeColors.linePaint);

				ThemeColors.thinLinePaint.setColor(ThemeColors.textColor == Color.BLACK ? 0x0e000000 : 0x0effffff);
				canvas.drawLine(0, 0.5f * AppSettings.density, getWidth() + 0, 0.5f * AppSettings.density, ThemeColors.thinLinePaint);

				ThemeColors.thinLinePaint.setColor(ThemeColors.textColor == Color.BLACK ? 0x0a000000 : 0x0affffff);
				canvas.drawLine(0, 1.5f * AppSettings.density, getWidth() + 0, 1.5f * AppSettings.density, ThemeColors.thinLinePaint);
			}

			{
				ThemeColors.linePaint.setColor(ThemeColors.dividerColor);
				canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, ThemeColors.linePaint);
			}

			// rightWidth is the right edge of the text area, 22dp in from the view's edge. A drawn
			// thumbnail moves it left to 8dp before the image.
			float rightWidth = getWidth() - 22 * AppSettings.density;

			if (thumbPath != null) {

				File f = new File(thumbPath);

				if (f.exists()) {
					synchronized (BitmapSaver.getInstance()) {
						// The bitmap is loaded under the BitmapSaver instance's lock, capped at
						// 120dp high. The cache key comes from the note id and folder, or from the
						// search hit's note id and path.
						ImageData id = BitmapSaver.getInstance().load(f.getAbsolutePath(), Integer.MAX_VALUE, (int) (120 * AppSettings.density), null, e != null ? "thumb" + e.id + "+" + e.folder : "thumb" + pe.noteId + "+" + pe.path);

						if (id != null) {
							float x;
							float y;
							int bw;
							int bh;
							
							int h = id.bitmap.getHeight();

							// Thumbnails under 80dp tall are drawn unscaled and clipped to 120dp
							// wide. Taller ones are scaled to exactly 80dp. At density 2, a
							// 240x320 bitmap gets factor 0.5 and a clip of 120x160, centred
							// vertically against the right margin.
							if (h < (int) ((80 * AppSettings.density))) {
								bw = (int) Math.min((int) (120 * AppSettings.density), id.bitmap.getWidth());
								bh = h;
								x = rightWidth - bw;
								y = (getHeight() / 2) - bh / 2;
								canvas.save();
								canvas.clipRect(x, y, rightWidth, (getHeight() / 2) + bh / 2);
								canvas.translate(x, y);
								rightWidth = x - (8 * AppSettings.density);
							} else {
								float factor = (80 * AppSettings.density) / h;

								bw = (int) Math.min((int) (120 * AppSettings.density), (int) (id.bitmap.getWidth() * factor));
								bh = (int) (80 * AppSettings.density);

								x = rightWidth - bw;
								y = (getHeight() / 2) - bh / 2;

								canvas.save();
								canvas.clipRect(x, y, rightWidth, (getHeight() / 2) + bh / 2);
								canvas.translate(x, y);
								canvas.scale(factor, factor);
								rightWidth = x - (8 * AppSettings.density);
							}

							try {
								canvas.drawBitmap(id.bitmap, ThemeColors.identityMatrix, ThemeColors.bitmapPaint);
							} catch (Throwable e1) {
							}

							canvas.restore();

						}
					}
				} else {

					if (activity instanceof BrowserActivity) {
						if (!e.isThumbPending())
							EditorCore.getInstance().post(new DelayedRedrawTask(this, e));
					}

				}

			}
			float padding = 10 * AppSettings.density;
			float leftWidth = padding;

			// Reminder rows draw the title line in the row colour, then the wrapped body just
			// below it.
			if (pe.reminder != null) {
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(13 * AppSettings.density);
				paint.setColor(textColor);

				canvas.drawText(dateText, leftWidth, -ascent + 6 * AppSettings.density, paint);

				float top = -ascent + 6 * AppSettings.density + descent;

				// The bottom clip keeps a 20dp margin with the large list font and 5dp otherwise,
				// so the last wrapped line is cut off cleanly.
				canvas.clipRect(leftWidth, 0, rightWidth, getHeight() - (AppSettings.load(null).largeFontList ? 20f : 5f) * AppSettings.density);

				paint.setColor(ThemeColors.textColor);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(AppSettings.load(null).largeFontList ? 22 * AppSettings.density : 16 * AppSettings.density);

				try {
					// Both body layouts use a 1.35 line-spacing multiplier and pass the highlight
					// flag from the cache entry.
					StaticLayout layout = MyStaticLayout.newStaticLayout(text, paint, (int) (rightWidth - leftWidth), Layout.Alignment.ALIGN_NORMAL, 1.35f, 0, false, highlight);

					canvas.translate(leftWidth, top + 7 * AppSettings.density);
					layout.draw(canvas);
				} catch (Exception e1) {
				}
			} else {

				String title;

				if ((e != null)) {

					if (NoteStorage.storeRoot(pe.path) != "##notes/" && activity.pageType == 5) {
						title = NoteStorage.displayName(getContext(), pe.path) + " " + e.getTitle(true);
					} else {
						// In page type -1, an entry outside the current folder, and not unfiled,
						// gets its folder label before the title.
						String k = NoteStorage.pathTail(pe.path);
						if (activity.pageType == -1 && !pe.path.equals(activity.currentKey) && !k.equals("##unfiled"))
							title = ViewUtils.toDisplayName(NoteStorage.folderLabel(getContext(), k)) + " " + e.getTitle(true);
						else
							title = e.getTitle(true) + "";
					}

					// The 16dp checkbox is centred vertically 4dp from the left, and the row
					// content moves 25dp right to clear it.
					if (checkable && pe.isSelectable()) {
						Drawable d = activity.getResources().getDrawable(checked ? R.drawable.checkbox_on : R.drawable.checkbox_off);

						int center = getHeight() / 2;
						d.setBounds((int) (4 * AppSettings.density), (int) (center - 8 * AppSettings.density), (int) (20 * AppSettings.density), (int) (center + 8 * AppSettings.density));

						d.draw(canvas);

						leftWidth = leftWidth + AppSettings.density * 25;
					}

				} else if (pe.path != null)
					title = NoteStorage.displayName(getContext(), pe.path);
				else
					title = null;

				// The title is drawn faint and right-aligned against rightWidth, 9dp above the
				// bottom edge.
				if (title != null) {
					paint.setColor(ThemeColors.textColor == Color.BLACK ? 0x40000000 : 0x60ffffff);
					paint.setTextAlign(Paint.Align.RIGHT);
					paint.setTextSize(13 * AppSettings.density);

					canvas.drawText(title, rightWidth, getHeight() - 9 * AppSettings.density, paint);
				}

				float favWidth = 0f;
				if ((e != null) && e.color != 0) {

					Drawable d = getResources().getDrawable(R.drawable.fav_fill).getConstantState().newDrawable().mutate();
					// e.color is 1-based into AppSettings.penColors; 0 means no mark.
					d.setColorFilter(AppSettings.penColors[e.color - 1], PorterDuff.Mode.SRC_ATOP);
					float s = 13 * AppSettings.density;

					d.setBounds((int) leftWidth, (int) (7 * AppSettings.density), (int) (leftWidth + s), (int) (7 * AppSettings.density + s));
					d.draw(canvas);

					// favWidth pushes the date line right by the mark's size plus a 3dp gap.
					favWidth = s + 3 * AppSettings.density;
				}

				float top = 0;
				// The top line shows the day-month date, then, after dateWidth, either the
				// subtitle or the modified label. A skew of -0.25 slants both. top then moves
				// below this line so the body starts under it.
				if (modifiedText != null) {

					paint.setTextAlign(Paint.Align.LEFT);
					paint.setTextSize(13 * AppSettings.density);
					paint.setColor(textColor);
					
					canvas.drawText(dateText, leftWidth + favWidth,-ascent + 6 * AppSettings.density, paint);
					
					// The subtitle replaces the modified label only when the page type is not -1
					// and has bit 1 or bit 2 set, or equals 4.
					if (subtitle != null && activity.pageType != -1 && ((activity.pageType & 2) == 2 || (activity.pageType & 1) == 1 || activity.pageType == 4)) {
						paint.setColor(ThemeColors.textColor);
						paint.setTextSkewX(-0.25f); 
						canvas.drawText(subtitle, leftWidth + favWidth + dateWidth,  -ascent + 6 * AppSettings.density, paint);
						paint.setTextSkewX(0f);
					} else {
						paint.setColor(ThemeColors.textColor == Color.BLACK ? 0x50000000 : 0x60ffffff);
						paint.setTextSkewX(-0.25f); 
						canvas.drawText(modifiedText, leftWidth + favWidth + dateWidth,  -ascent + 6 * AppSettings.density, paint);
						paint.setTextSkewX(0f);
					}
					
					top = -ascent + 6 * AppSettings.density + descent;
				}

				if (text != null) {

					// The clip starts at top, so the body can't draw over the date line, and it
					// ends above the bottom margin.
					canvas.clipRect(leftWidth, top, rightWidth, getHeight() - (AppSettings.load(null).largeFontList ? 20f : 5f) * AppSettings.density);

					paint.setColor(ThemeColors.textColor);
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setTextSize(AppSettings.load(null).largeFontList ? 22 * AppSettings.density : 16 * AppSettings.density);

					try {
						StaticLayout layout = MyStaticLayout.newStaticLayout(text, paint, (int) (rightWidth - leftWidth), Layout.Alignment.ALIGN_NORMAL, 1.35f, 0, false, highlight);

						canvas.translate(leftWidth, top + 7 * AppSettings.density);
						layout.draw(canvas);
					} catch (Exception e1) {
					}
				}
			}
		}
	}
}
