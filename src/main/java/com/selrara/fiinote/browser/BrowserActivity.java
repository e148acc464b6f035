/*
 * Each start opens the stores; on success it inflates the layout and wires the listeners,
 * readIntent picks the folder key or search, and reloadPages fills pageAdapter. It lists a folder
 * at once, but a search runs under a progress dialog through BrowserLoadCallback. showPageList
 * then switches the report views and bars to match pageType. Select mode is shared state:
 * pageAdapter's checked flags, the title's count and the visible bar all follow selectMode, and
 * the actions on checked pages leave it again. Opening a page hands it to the editor through
 * AppSettings and finishes this activity.
 */
package com.selrara.fiinote.browser;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.category.NewFolderSubmit;
import com.selrara.fiinote.colorpicker.ColorPickerPanel;
import com.selrara.fiinote.commonviews.ActionPopup;
import com.selrara.fiinote.commonviews.ActivityCallback;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.commonviews.SimpleScrollFrameLayout;
import com.selrara.fiinote.commonviews.StorageWindowController;
import com.selrara.fiinote.dlg.InputDialog;
import com.selrara.fiinote.dlg.NameInputDialog;
import com.selrara.fiinote.dlg.NewBookDialog;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.core.calc.CalcText;
import com.selrara.fiinote.editor.topmenu.BackEditText;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.leftmenu.LeftMenuState;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.leftmenu.SearchPanel;
import com.selrara.fiinote.search.SearchCache;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.net.URLDecoder;
import java.util.Calendar;

/**
 * The page browser: a folder listing (pageType -1) or a search result list (pageType is the
 * search type of SearchHelper.parseCode). Opened plainly, with fiinote_find://n<type>,
 * fiinote_find://<folder>, fiinote_find://b<folder> or the extra SHOW_CURR_PAGE.
 */
public class BrowserActivity extends Activity implements ActivityCallback, FolderListener {
	/**
	 * Cleared in each onResume with open storage.
	 */
	public static boolean transitionPending;
	public static boolean darkTheme;
	/**
	 * Wall-clock time of the last onPause.
	 */
	public static long pauseTimestamp;
	/**
	 * ARGB, fully opaque.
	 */
	public static int accentColor = 0xFF619A13;
	/**
	 * Item ids of the home button's folder context menu.
	 */
	static final int MENU_OPEN_FOLDER = 31, MENU_REMOVE_FOLDER = 32;

	public SimpleScrollFrameLayout pageScrollFrame;
	public BrowserBackgroundView bgRoot;
	public ScrollListView pageList;
	public PageListAdapter pageAdapter;
	public PageListAdapter blankAdapter;
	/**
	 * Carries the delayed list messages 1, 4 and 6 used in this class.
	 */
	public final BrowserHandler uiHandler = new BrowserHandler(this);
	public final CategoryBrowser categoryPanel = new CategoryBrowser(this);
	public TextView categoryTitle, categorySelect;
	public BackEditText searchEdit;
	public View clearSearchButton, homeButton, shareButton;
	public ListCalcTextView calcText;
	public ListCalcChartView calcChart;
	public ListView recentList;
	public ColorPickerPanel colorPicker;
	public DropdownMenu contextMenuHelper;
	public final StorageWindowController storageWindow = new StorageWindowController(this);
	public final LockScreenController lockScreen = new LockScreenController(this);
	/**
	 * Cleared by releaseResources.
	 */
	public final SearchCache stateHolder = new SearchCache();

	/**
	 * Folder key listed when pageType is -1; it survives new intents unless one names another
	 * folder.
	 */
	public String currentKey = "##notes/##all";
	/**
	 * -1 for a folder listing, else the search type from SearchHelper.parseCode.
	 */
	public int pageType = -1;
	/**
	 * The term without its code prefix; null when there is none.
	 */
	public String searchKey;
	public boolean selectMode;
	/**
	 * Row that refreshPageAdapter scrolls back to after a reload; new searches and type changes
	 * reset it to 0.
	 */
	public int listPosition;
	/**
	 * NoteStorage.init's result; anything but 0 leaves the views unbuilt and passes the user on to
	 * the editor in onResume.
	 */
	public int lockState;
	/**
	 * Set once in onCreate.
	 */
	public boolean landscape;
	/**
	 * Non-zero only for an ACTION_PICK start, where a tapped page is returned instead of opened.
	 */
	public int pickTitleRes;
	/**
	 * Folder of the long-pressed row, read by the home button's context menu.
	 */
	public String contextPath;
	public boolean compactMode;
	/**
	 * Raised only while showSearchField puts the term back into the field.
	 */
	public boolean suppressTextChange;
	public NoteEntry pageEntry;
	/** the financial report's range, end exclusive (midnight after its last day); null: the listed pages' span */
	public java.util.GregorianCalendar reportStart, reportEnd;
	/**
	 * The main, select and pick bars show one at a time; the search bar replaces them (see
	 * resetToolbars).
	 */
	private View toolbar, selectToolbar, searchBar, pickToolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Paths are set up before NoteStorage.init opens the stores.
		StoragePaths.initPaths(this);
		lockState = NoteStorage.init(this, false);
		if (lockState != 0) {
			// A blank view only: the view fields stay null, methods that check toolbar or
			// pageScrollFrame do nothing, and onResume hands over to the editor.
			setContentView(new View(this));
			return;
		}
		View root = ViewInflater.inflate(this, R.layout.browser_container_layout);
		setContentView(root);
		pageScrollFrame = (SimpleScrollFrameLayout) findViewById(R.id.basePageRoot);
		bgRoot = new BrowserBackgroundView(this);
		pageList = (ScrollListView) findViewById(R.id.pageList);
		categoryTitle = (TextView) findViewById(R.id.menuCategory);
		categorySelect = (TextView) findViewById(R.id.menuCategory_select);
		searchEdit = (BackEditText) findViewById(R.id.brs_search);
		clearSearchButton = findViewById(R.id.brs_clear_search);
		homeButton = findViewById(R.id.browser_title);
		shareButton = findViewById(R.id.menuShare);
		calcText = (ListCalcTextView) findViewById(R.id.listCalcText);
		calcChart = (ListCalcChartView) findViewById(R.id.listCalcChart);
		recentList = (ListView) findViewById(R.id.recentList);
		recentList.setOnItemClickListener(new RecentPageClickListener(this));
		toolbar = findViewById(R.id.browser_second_line_root);
		selectToolbar = findViewById(R.id.browser_second_line_another_root);
		searchBar = findViewById(R.id.brs_toolbar2);
		pickToolbar = findViewById(R.id.browser_second_line_3_root);

		// Wider than high counts as landscape; a square screen counts as portrait.
		landscape = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels;
		PressTouchListener press = new PressTouchListener(this);
		// These buttons act through PressTouchListener, which calls onToolbarClick on release.
		int[] toolIds = { R.id.menuCategory, R.id.menuFind, R.id.createday, R.id.menuOther, R.id.menuShare, R.id.menuDel,
				R.id.menuHighlight, R.id.menuShare2, R.id.menuOther2, R.id.selectAll, R.id.browser_add3, R.id.menu22, R.id.brs_menu2,
				R.id.listCalcDate1, R.id.listCalcDate2 };
		for (int id : toolIds) {
			View v = findViewById(id);
			// Ids missing from the inflated layout are skipped.
			if (v != null)
				v.setOnTouchListener(press);
		}
		registerForContextMenu(homeButton);
		findViewById(R.id.browser_add_another).setOnClickListener(new BrowserSecondClickListener(this));
		findViewById(R.id.info3).setOnClickListener(new BrowserThirdClickListener(this));
		findViewById(R.id.browser_back).setOnClickListener(new BackClickListener(this));
		clearSearchButton.setOnClickListener(new BrowserFourthClickListener(this));
		findViewById(R.id.brs_back).setOnClickListener(new ClearAndBackClickListener(this));
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));

		// Empty adapter that clearSearch swaps in.
		blankAdapter = new PageListAdapter(this, new PageEntry[0], null);
		pageList.setOnScrollListener(new BrowserScrollListener(this));
		pageList.setOnItemLongClickListener(new PageLongClickListener(this));
		pageList.setOnItemClickListener(new PageClickListener(this));
		pageList.setDragSelectListener(new PageSelectionListener(this));
		root.getViewTreeObserver().addOnGlobalLayoutListener(new BrowserLayoutListener(this));

		// readIntent must run first, since it sets the key, type and term that reloadPages lists.
		readIntent(getIntent());
		reloadPages();
		// The search field opens only if the intent carried a term.
		if (getIntent().getBooleanExtra("SHOW_SEARCH", false) && searchKey != null)
			showSearchField();
	}

	private void readIntent(Intent intent) {
		// Each intent starts from a folder listing; currentKey is kept unless this intent names
		// another folder.
		pageType = -1;
		searchKey = null;
		// AttachmentPicker.pick: a tapped page goes back to the caller
		pickTitleRes = intent != null && Intent.ACTION_PICK.equals(intent.getAction()) ? R.string.insert : 0;
		Uri data = intent == null ? null : intent.getData();
		if (data != null && "fiinote_find".equals(data.getScheme())) {
			String host = data.toString().substring("fiinote_find://".length());
			try {
				// If decoding fails, the raw text is used.
				host = URLDecoder.decode(host, "UTF-8");
			} catch (Exception e) {
			}
			// The prefixes are tried in the order n, then b; any other non-empty text is a folder
			// key, and an empty host leaves currentKey as it was.
			if (host.startsWith("n")) {
				// n<search code>: a result list, e.g. n9 financial reports, n0_word a text search
				String code = host.substring(1);
				pageType = SearchHelper.parseCode(code);
				searchKey = SearchHelper.stripPrefix(pageType, code);
				// An empty term is stored as null, as everywhere else in this class.
				if (searchKey != null && searchKey.length() == 0)
					searchKey = null;
			} else if (host.startsWith("b")) {
				// b<folder>: a folder's launcher shortcut (ShortcutHelper), passed on by FiiNote
				currentKey = host.substring(1);
			} else if (host.length() > 0) {
				currentKey = host;
			}
		} else if (intent != null && intent.getBooleanExtra("SHOW_CURR_PAGE", false) && AppSettings.currentNote != null) {
			// SHOW_CURR_PAGE lists the folder of the page open in the editor.
			currentKey = AppSettings.currentNote.folder;
		} else {
			// Otherwise the folder listed last; if none was saved, the default key stays.
			String last = AppSettings.load(this).lastExpandFolder;
			if (last != null)
				currentKey = last;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls see this intent rather than the first one.
		setIntent(intent);
		// Without open storage there are no views to fill.
		if (lockState == 0) {
			readIntent(intent);
			reloadPages();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (lockState != 0) {
			// storage could not be opened: the editor shows why
			Intent it = new Intent(this, FiiNote.class);
			it.putExtra("RUN_SELF", true);
			startActivity(it);
			finish();
			return;
		}
		transitionPending = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseTimestamp = System.currentTimeMillis();
		// Pending reveal and update messages are dropped so they do not run while paused.
		cancelDelayedUpdates();
	}

	/** Lists the current folder, or runs the current search in the background, then shows the rows. */
	public final void reloadPages() {
		// Messages 4 and 6 belong to the list being replaced and are dropped first.
		cancelDelayedUpdates();
		if (pageType != -1) {
			// search results are built in the background
			new ProgressDialog<Object>(this, R.string.prompt_processing, -1, new BrowserLoadCallback(this, null)).show();
			return;
		}
		// Remembered, so a plain start lists this folder again.
		AppSettings.setLastExpandFolder(currentKey);
		int mode = getSortMode();
		// getSortMode packs the sort field and direction into one int; BookHandle unpacks them.
		pageAdapter = new PageListAdapter(this, SearchHelper.listPages(this, currentKey, BookHandle.fromSortMode(mode), BookHandle.isDescending(mode)), null);
		refreshPageAdapter();
		showPageList();
	}

	/** Called after a load: reveals long lists gradually and restores the scroll position. */
	public final void refreshPageAdapter() {
		// A list that reveals gradually gets its next step from message 4 after 250 ms.
		if (pageAdapter.startReveal())
			uiHandler.sendEmptyMessageDelayed(4, 250);
		pageList.setAdapter(pageAdapter);
		// A position is restored only if it lies inside the new list; an empty list selects
		// nothing.
		if (listPosition < pageAdapter.getCount())
			pageList.setSelection(listPosition);
	}

	public final void showPageList() {
		// Types 9 to 15 are the financial reports.
		boolean report = pageType >= 9 && pageType <= 15;
		pageList.setVisibility(View.VISIBLE);
		if (calcText != null)
			calcText.setVisibility(report ? View.VISIBLE : View.GONE);
		if (calcChart != null)
			calcChart.setVisibility(View.INVISIBLE);
		findViewById(R.id.listCalcDateBar).setVisibility(report ? View.VISIBLE : View.GONE);
		if (report)
			showReport();
		updateTitle();
		resetToolbars();
	}

	/**
	 * The financial report over the listed calculator pages: each category with the total of its
	 * pages (a link to that category's report), the text/chart switches, and a chart of the
	 * totals by month, one line per category.
	 */
	private void showReport() {
		// A page's category k (1-based) is names[k-1]; totals and used share that index.
		String[] names = getResources().getStringArray(R.array.calc_categories);
		double[] totals = new double[names.length];
		boolean[] used = new boolean[names.length];
		// Month keys yyyy-MM sort as text in date order, so each chart line runs oldest month
		// first.
		java.util.TreeMap<String, double[]> months = new java.util.TreeMap<String, double[]>();
		// range[1] is exclusive, so the To cell below shows range[1] - 1, the last day included.
		long[] range = reportRange();
		((TextView) findViewById(R.id.listCalcDate1)).setText(android.text.format.DateFormat.format(DateFormats.pattern, range[0]));
		((TextView) findViewById(R.id.listCalcDate2)).setText(android.text.format.DateFormat.format(DateFormats.pattern, range[1] - 1));
		for (PageEntry e : pageAdapter.getItems()) {
			NoteEntry ne = e == null || !e.isPage() ? null : e.note;
			// Skips rows that are not pages, pages without a category or with one beyond the list,
			// and pages modified outside [start, end).
			if (ne == null || ne.category < 1 || ne.category > names.length || ne.modified < range[0] || ne.modified >= range[1])
				continue;
			NoteItem page = NoteItem.load(ne, -1, false, false);
			if (page == null || page.text == null)
				continue;
			// The page's calculator result; e.g. two category-2 pages worth 10 and 5 in one month
			// give totals[1] = 15 and that month's row[1] = 15.
			double v = CalcText.evaluate(null, page.text, null).recycle().doubleValue();
			int c = ne.category - 1;
			totals[c] += v;
			used[c] = true;
			String month = android.text.format.DateFormat.format("yyyy-MM", ne.modified).toString();
			double[] row = months.get(month);
			if (row == null)
				months.put(month, row = new double[names.length]);
			row[c] += v;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		java.text.NumberFormat format = CalcText.getResultFormat(false);
		// One line per category, its name as a link and then its total, even when the total is 0.
		for (int i = 0; i < names.length; i++) {
			appendLink(ssb, names[i], i + 1);
			ssb.append(format.format(totals[i])).append("\n");
		}
		// Link actions: i + 1 for a category, -1 for the text view, -2 for the chart.
		appendLink(ssb, getString(R.string.report_text), -1);
		appendLink(ssb, getString(R.string.report_chart), -2);
		// as a Spannable, where ListCalcTextView looks for the link a tap lands on
		calcText.setText(ssb, TextView.BufferType.SPANNABLE);
		// If no page counted, the text is set but the chart is left undrawn.
		if (months.isEmpty())
			return;
		ChartSeriesBuilder chart = new ChartSeriesBuilder();
		// Only categories with at least one page get a line; it has a point for every month, 0
		// where the category had none.
		for (int i = 0; i < names.length; i++) {
			if (!used[i])
				continue;
			java.util.ArrayList<PointUnit> points = new java.util.ArrayList<PointUnit>();
			for (java.util.Map.Entry<String, double[]> m : months.entrySet())
				points.add(new PointUnit((float) m.getValue()[i], m.getKey()));
			// Pen colours repeat when there are more categories than colours.
			chart.addSeries(points, names[i], AppSettings.penColors[i % AppSettings.penColors.length]);
		}
		chart.drawChart(calcChart);
	}

	// the picked range, else from the first listed page's day to the end of the last one's
	private long[] reportRange() {
		// A picked range wins over the listed pages.
		if (reportStart != null)
			return new long[] { reportStart.getTimeInMillis(), reportEnd.getTimeInMillis() };
		// Both ends start at now, so the range always covers today; e.g. pages only from last week
		// still end the range at the midnight that closes today.
		long first = System.currentTimeMillis(), last = first;
		for (PageEntry e : pageAdapter.getItems()) {
			if (e != null && e.isPage() && e.note != null) {
				first = Math.min(first, e.note.modified);
				last = Math.max(last, e.note.modified);
			}
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(first);
		// Midnight at the start of the first day.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		first = c.getTimeInMillis();
		c.setTimeInMillis(last);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Midnight after the last day: the exclusive end.
		c.add(Calendar.DAY_OF_MONTH, 1);
		return new long[] { first, c.getTimeInMillis() };
	}

	/** The report's From/To cells: the range dialog, after which the report is built again. */
	final void showDateRange(boolean from) {
		// The first time, the computed range is copied into the calendars the dialog edits; from
		// then on reportRange returns them.
		if (reportStart == null) {
			long[] range = reportRange();
			reportStart = new java.util.GregorianCalendar();
			reportStart.setTimeInMillis(range[0]);
			reportEnd = new java.util.GregorianCalendar();
			reportEnd.setTimeInMillis(range[1]);
		}
		new DateRangeDialog(this, reportStart, reportEnd, new RefreshClickListener(this), from).show();
	}

	private void appendLink(SpannableStringBuilder ssb, String label, int action) {
		// The span covers the label only, not the two spaces appended after it.
		int start = ssb.length();
		ssb.append(label).append("  ");
		ssb.setSpan(new LinkSpan(this, null, action), start, start + label.length(), 0);
	}

	public final void refreshList(boolean keepPosition, boolean reload) {
		// With keepPosition false the list goes back to the top.
		if (!keepPosition)
			listPosition = 0;
		// Without reload, only the rows are redrawn from the current adapter.
		if (reload)
			reloadPages();
		else if (pageList != null)
			pageList.invalidateViews();
	}

	public final void refreshPageList(String path) {
		// A null path keeps the current listing and reloads it in place.
		if (path != null) {
			currentKey = path;
			pageType = -1;
			searchKey = null;
		}
		refreshList(true, true);
	}

	public final void updateTitle() {
		if (selectMode) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.select) + "  ");
			// E.g. "Select  3 / 10", with the 3 in red.
			ssb.append(SpanUtils.colored(String.valueOf(pageAdapter.countCheckedSelectable()), 0xFFFF0000));
			ssb.append(" / " + pageAdapter.countSelectable());
			categorySelect.setText(ssb);
			// INVISIBLE rather than GONE keeps the title's space while the select title shows.
			categorySelect.setVisibility(View.VISIBLE);
			categoryTitle.setVisibility(View.INVISIBLE);
		} else {
			if (pageType == -1)
				categoryTitle.setText(NoteStorage.displayName(this, currentKey));
			else
				categoryTitle.setText(SearchHelper.typeLabel(this, searchKey, pageType));
			categorySelect.setVisibility(View.INVISIBLE);
			categoryTitle.setVisibility(View.VISIBLE);
		}
	}

	public final int getSortMode() {
		// field << 1, plus 1 when ascending (see BookHandle.fromSortMode)
		AppSettings s = AppSettings.load(this);
		// E.g. sortBy 2 ascending gives 5, descending 4; search results always get 0.
		return pageType == -1 ? s.sortBy << 1 | (s.sortAsc ? 1 : 0) : 0;
	}

	public final void enterSelectMode() {
		// A repeated call does nothing.
		if (selectMode)
			return;
		selectMode = true;
		resetToolbars();
		updateTitle();
		pageList.invalidateViews();
	}

	public final void exitSelectMode() {
		if (!selectMode)
			return;
		selectMode = false;
		// Checks are cleared on the way out, so the next selection starts empty.
		if (pageAdapter != null)
			pageAdapter.uncheckAll();
		resetToolbars();
		updateTitle();
		pageList.invalidateViews();
	}

	public final void resetToolbars() {
		// Null when storage failed to open and no views were built.
		if (toolbar == null)
			return;
		boolean searching = searchBar.getVisibility() == View.VISIBLE;
		// At most one of the three bars shows: the select bar in select mode, none while
		// searching, else the pick bar in pick mode or the main bar.
		toolbar.setVisibility(!selectMode && !searching && pickTitleRes == 0 ? View.VISIBLE : View.GONE);
		selectToolbar.setVisibility(selectMode ? View.VISIBLE : View.GONE);
		pickToolbar.setVisibility(!selectMode && !searching && pickTitleRes != 0 ? View.VISIBLE : View.GONE);
	}

	public final void showSearchField() {
		exitSelectMode();
		searchBar.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.GONE);
		suppressTextChange = true;
		searchEdit.setText(searchKey == null ? "" : searchKey);
		suppressTextChange = false;
		searchEdit.requestFocus();
		ViewUtils.showKeyboard(searchEdit);
	}

	private void hideSearchField() {
		ViewUtils.hideKeyboard(searchEdit);
		searchBar.setVisibility(View.GONE);
		resetToolbars();
	}

	public final void cancelDelayedUpdates() {
		// Message 4 is the gradual reveal that refreshPageAdapter schedules.
		uiHandler.removeMessages(6);
		uiHandler.removeMessages(4);
	}

	public final void submitSearch() {
		cancelDelayedUpdates();
		String term = searchEdit.getText().toString().trim();
		// Blank input does nothing; e.g. "  Word " runs the code 0_word.
		if (term.length() > 0)
			searchPages("0_" + term.toLowerCase());
	}

	/** Runs a search given as a SearchHelper code, e.g. "0_word" or "4". */
	public final void searchPages(String code) {
		// The type is parsed first because stripPrefix takes it to cut the code.
		pageType = SearchHelper.parseCode(code);
		searchKey = SearchHelper.stripPrefix(pageType, code);
		listPosition = 0;
		reloadPages();
	}

	public final void openSearchKey(String code) {
		pageScrollFrame.closeMenu(true);
		searchPages(code);
	}

	public final void setPageType(int type) {
		pageType = type;
		searchKey = null;
		listPosition = 0;
		reloadPages();
	}

	public final void showPage(int type) {
		setPageType(type);
	}

	public final void showSecret() {
		// The lock screen for the secret area starts before its list, type 5, is loaded.
		lockScreen.start("##secret/", null);
		setPageType(5);
	}

	public final void switchKeyWithDelay(String key, int type) {
		currentKey = key;
		pageType = type;
		searchKey = null;
		// The state is set now; DelayedPathRunnable runs 100 ms later.
		uiHandler.postDelayed(new DelayedPathRunnable(this), 100);
	}

	public final void openFolderByType() {
		// Reloads the same search type from scratch, else the current folder.
		if (pageType != -1)
			setPageType(pageType);
		else
			refreshPageList(currentKey);
	}

	public final void selectFolder(String path) {
		String[] names = pageAdapter.getCheckedNames();
		// A result list passes no source store (null); the list changes only when the move reports
		// success.
		if (names.length > 0 && NoteStorage.moveNotes(this, names, pageType == -1 ? NoteStorage.storeFor(currentKey) : null, path)) {
			exitSelectMode();
			reloadPages();
		}
	}

	public final void selectTargetFolder(String path) {
		selectFolder(path);
	}

	/** To the trash; in the trash, for good once asked. */
	public final void deleteSelected() {
		String[] names = pageAdapter.getCheckedNames();
		// With nothing checked nothing happens; a result list passes no store.
		if (names.length > 0)
			NoteStorage.deleteNotes(this, this, pageType == -1 ? NoteStorage.storeFor(currentKey) : null, null, names, R.string.prompt_delete_pages);
	}

	/** The pages were deleted (deleteSelected): the list is read again. */
	@Override
	public void onFoldersChanged() {
		exitSelectMode();
		reloadPages();
	}

	/** The full picker's colour: a page keeps the place (1-based) of a pen colour, so the nearest one marks the selected pages. */
	public final void applyColor(int color) {
		// index stays 0 if there are no pen colours.
		int index = 0, best = Integer.MAX_VALUE;
		for (int i = 0; i < AppSettings.penColors.length; i++) {
			int c = AppSettings.penColors[i], r = Color.red(c) - Color.red(color), g = Color.green(c) - Color.green(color), b = Color.blue(c) - Color.blue(color);
			// Squared RGB distance, where ties keep the earlier colour; e.g. a colour equal to
			// penColors[2] gives distance 0 and index 3.
			if (r * r + g * g + b * b < best) {
				best = r * r + g * g + b * b;
				index = i + 1;
			}
		}
		BookHandle store = NoteStorage.storeFor(currentKey);
		for (String name : pageAdapter.getCheckedNames()) {
			// The mark is written through the store of the page's own folder, found from its
			// entry.
			NoteEntry ne = NoteStorage.findPage(name, store, false);
			if (ne != null)
				NoteStorage.setMarks(this, NoteStorage.storeFor(ne.folder), new String[] { name }, index, ne.style, ne.mark);
			// the page open in the editor takes the colour too, so the editor's next save keeps it
			if (ne != null && AppSettings.currentNote != null && name.equals(AppSettings.currentNote.id))
				AppSettings.currentNote.color = index;
		}
		// Only redrawn; the list is not read again.
		pageList.invalidateViews();
	}

	public final void onColorPickerClosed() {
		colorPicker = null;
		pageScrollFrame.closeMenu(true);
		exitSelectMode();
	}

	final void showColorPicker() {
		View panel = pageScrollFrame.showLayout(R.layout.color_picker_layout, false, true, new SelectionActionListener(this), false);
		colorPicker = new ColorPickerPanel(panel, this, 0, 0xFF353535, 255);
	}

	// a row of the page colours: the first clears it, the last opens the full colour picker
	private void showPriorityColors(View anchor) {
		LinearLayout row = new LinearLayout(this);
		PopupWindow popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0xFFF4F4F4));
		int n = AppSettings.penColors.length;
		// One id per colour button (the clear button plus n pen colours); the picker button gets
		// none.
		int[] ids = new int[n + 1];
		int size = (int) (36 * AppSettings.density);
		PriorityClickListener priority = new PriorityClickListener(this, ids);
		// n + 2 buttons: 0 white to clear, 1 to n the pen colours, n + 1 the full picker, which
		// gets no PriorityClickListener.
		for (int i = 0; i <= n + 1; i++) {
			View b = new View(this);
			if (i <= n) {
				ids[i] = View.generateViewId();
				b.setId(ids[i]);
				b.setBackgroundColor(i == 0 ? 0xFFFFFFFF : AppSettings.penColors[i - 1]);
			} else {
				b.setBackgroundResource(R.drawable.brush_color_b);
			}
			b.setOnClickListener(new ColorRowClickListener(this, popup, i <= n ? priority : null));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// An eighth of the button on each side, e.g. 9px around a 72px button at density 2.
			lp.setMargins(size / 8, size / 8, size / 8, size / 8);
			row.addView(b, lp);
		}
		popup.showAsDropDown(anchor);
	}

	private void showDatePicker() {
		String[] names = pageAdapter.getCheckedNames();
		if (names.length == 0)
			return;
		Calendar c = Calendar.getInstance();
		// Opens on today; a result list passes no store.
		new DatePickerDialog(this, new DateSetListener(this, pageType == -1 ? NoteStorage.storeFor(currentKey) : null, names), c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showMoveMenu(View anchor) {
		String[] folders = NoteStorage.storeFor(currentKey).recentFolders.toArray(new String[0]);
		// Rows: the recent folders, then the notes root, the archive and Delete, folders.length +
		// 3 in all; e.g. two recent folders put Delete at row 4.
		String[] rows = new String[folders.length + 3];
		for (int i = 0; i < folders.length; i++)
			rows[i] = NoteStorage.displayName(this, folders[i]);
		rows[folders.length] = NoteStorage.displayName(this, "##notes/");
		rows[folders.length + 1] = NoteStorage.displayName(this, "##archive/");
		rows[folders.length + 2] = getString(R.string.delete);
		// The menu is 220dp wide.
		contextMenuHelper = new DropdownMenu(this, new ArrayAdapter<String>(this, R.layout.popup_menu_list_item, R.id.list_item_tv, rows), -1,
				(int) (220 * AppSettings.density));
		contextMenuHelper.listener = new NotesFolderChoiceListener(this, folders);
		contextMenuHelper.popupWindow.showAsDropDown(anchor);
	}

	/** Toolbar buttons; PressTouchListener calls this on release. */
	public final void onToolbarClick(View v) {
		int id = v.getId();
		if (id == R.id.menuCategory) {
			toggleMenu(v);
		} else if (id == R.id.menuFind) {
			showSearchField();
		} else if (id == R.id.createday) {
			openPageEditor();
		} else if (id == R.id.menuOther || id == R.id.brs_menu2 || id == R.id.menu22) {
			pageScrollFrame.showLayout(R.layout.nest_menu_layout, false, true, null, false);
			new QuickLaunchPanel(this);
		} else if (id == R.id.menuShare) {
			ActionPopup.showShare(this, v);
		} else if (id == R.id.selectAll) {
			pageAdapter.checkAll();
			pageList.invalidateViews();
		} else if (id == R.id.menuDel) {
			showMoveMenu(v);
		} else if (id == R.id.menuHighlight) {
			showPriorityColors(v);
		} else if (id == R.id.menuShare2) {
			showDatePicker();
		} else if (id == R.id.menuOther2) {
			String[] names = pageAdapter.getCheckedNames();
			// The title dialog opens only when exactly one page is checked.
			if (names.length == 1)
				new InputDialog(this, getString(R.string.title), InputType.TYPE_CLASS_TEXT, 1, null, getString(android.R.string.ok), new EditValueListener(this, names[0])).show();
		} else if (id == R.id.browser_add3) {
			exitSelectMode();
		} else if (id == R.id.listCalcDate1 || id == R.id.listCalcDate2) {
			showDateRange(id == R.id.listCalcDate1);
		}
	}

	/** Shows or hides the category drawer. */
	public final void toggleMenu(View v) {
		if (categoryPanel.isShowing())
			categoryPanel.hide(true);
		else
			categoryPanel.show(currentKey, true, true);
	}

	public final void showSearchPanel() {
		View view = pageScrollFrame.showLayout(R.layout.search, true, true, pageScrollFrame.panelParent, false);
		new SearchPanel(this, view, 0, null, 0, 0, null);
	}

	/** Opens the page of a row in the editor. */
	public final void openNote(String id) {
		// The chosen page is stored as current before the editor starts, and the browser finishes.
		ActivityCleaner.clean();
		AppSettings.setCurrentPage(id);
		Intent intent = new Intent(this, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		startActivity(intent);
		finish();
		// Applies to this transition only because it follows startActivity and finish.
		overridePendingTransition(R.anim.right_to_left, R.anim.a_right_to_left);
	}

	/** Hands an internal link (fiinote_open://<link>) to the editor. */
	public final void openNoteLink(String link) {
		ActivityCleaner.clean();
		Intent intent = new Intent(this, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		intent.setData(Uri.parse("fiinote_open://" + link));
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/** A new page in the current folder, opened in the editor. */
	public final void openPageEditor() {
		// A folder listing passes its key URL-encoded after 12+b; a result list passes 0.
		openNoteLink(pageType == -1 ? "12+b" + Uri.encode(currentKey) : "0");
	}

	final void onRowClick(int position) {
		// Rows without an entry are ignored.
		PageEntry entry = pageAdapter.getPage(position);
		if (entry == null)
			return;
		// The cases are tried in this order: select mode, pick mode, a page, a folder row, a book
		// header, a reminder; a row matching none does nothing.
		if (selectMode) {
			if (entry.isSelectable()) {
				// Only selectable rows toggle, and the title's count follows.
				pageAdapter.checked[position] = !pageAdapter.checked[position];
				updateTitle();
				pageList.invalidateViews();
			}
		} else if (entry.isPage() && pickTitleRes != 0) {
			// The caller gets the page's folder and id as FOLDER and ID.
			setResult(RESULT_OK, new Intent().putExtra("FOLDER", entry.note.folder).putExtra("ID", entry.note.id));
			finish();
		} else if (entry.isPage()) {
			// the editor finds the searched words on the page it opens
			AppSettings.lastAlignIndex = pageType;
			AppSettings.pendingQuery = searchKey;
			// a folder's list makes that folder the notebook the editor pages through
			if (pageType == -1)
				AppSettings.setCurrentBook(currentKey);
			openNote(entry.name);
		} else if (entry.folder != null) {
			refreshPageList(entry.folder);
		} else if (entry.path != null && entry.noteId == null) {
			// a book's header row in the results lists that book
			refreshPageList(entry.path);
		} else if (entry.reminder != null) {
			// a reminder without a page opens its alarm panel, as in the calendar's day list
			new LeftMenuState(this, pageScrollFrame.showLayout(R.layout.alarm_set, true, true, pageScrollFrame.panelParent, false), entry.reminder, true);
		}
	}

	final void showNewBookDialog() {
		new NewBookDialog(this, categoryPanel, NoteStorage.storeFor(currentKey), 0).show();
	}

	final void showNewFolderDialog() {
		// In a result list, new folders go under ##notes/.
		new NameInputDialog(this, pageType == -1 ? NoteStorage.storeFor(currentKey).prefix() : "##notes/", new NewFolderSubmit(categoryPanel), true, null).show();
	}

	final void clearSearch() {
		searchEdit.setText("");
		// The empty adapter shows while the field is cleared, and listPosition restarts at 0.
		pageAdapter = blankAdapter;
		pageList.setAdapter(pageAdapter);
		listPosition = 0;
	}

	/** The recently opened pages instead of the list, or the list again. */
	public final void toggleRecent() {
		if (recentList.getVisibility() == View.VISIBLE) {
			recentList.setVisibility(View.GONE);
			pageList.setVisibility(View.VISIBLE);
			return;
		}
		// pages gone to the trash or removed are left out, as the editor would not open them
		java.util.ArrayList<PageEntry> pages = AppSettings.load(this).getRecentPages(false);
		String[] titles = new String[pages.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = pages.get(i).note.getTitle(true);
		recentList.setAdapter(new ArrayAdapter<String>(this, R.layout.popup_menu_list_item, R.id.list_item_tv, titles));
		recentList.setVisibility(View.VISIBLE);
		pageList.setVisibility(View.GONE);
	}

	/** A long press on a toolbar button says what the button does. */
	public final void onToolbarLongClick(View v) {
		CharSequence what = v.getContentDescription();
		// Buttons without a content description show nothing.
		if (what != null)
			Toast.makeText(this, what, Toast.LENGTH_SHORT).show();
	}

	public final void requestThumbnails() {
		// Message 1 goes to BrowserHandler at once.
		uiHandler.sendEmptyMessage(1);
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost layer first: lock screen, storage window, a panel that can go
		// back itself, the drawer, select mode, the search bar, a result list; only a plain folder
		// listing leaves the app.
		if (lockScreen.isShowing()) {
			lockScreen.onBack();
		} else if (storageWindow.isShowing()) {
			storageWindow.hide();
		} else if (pageScrollFrame != null && pageScrollFrame.goBack()) {
		} else if (categoryPanel.isShowing()) {
			categoryPanel.hide(true);
		} else if (selectMode) {
			exitSelectMode();
		} else if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
			hideSearchField();
			// Closing the search bar also returns from results to the folder.
			if (pageType != -1)
				refreshPageList(currentKey);
		} else if (pageType != -1) {
			refreshPageList(currentKey);
		} else {
			// Caches and pending messages are released before the app exits.
			releaseResources();
			ActivityCleaner.exitApp(this);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of the search key is consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
			showSearchPanel();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The drawer's anchor gets the drawer's own menu.
		if (v == categoryPanel.anchorView) {
			categoryPanel.menuHandler.onCreateContextMenu(menu);
		} else if (v == homeButton && contextPath != null) {
			// the folder row that was long pressed
			menu.setHeaderTitle(NoteStorage.folderLabel(this, contextPath));
			menu.add(0, MENU_OPEN_FOLDER, 0, R.string.open);
			menu.add(0, MENU_REMOVE_FOLDER, 0, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The drawer's handler sees each item first.
		if (categoryPanel.menuHandler.onItemSelected(item.getItemId()))
			return true;
		if (item.getItemId() == MENU_OPEN_FOLDER && contextPath != null) {
			refreshPageList(contextPath);
			return true;
		}
		if (item.getItemId() == MENU_REMOVE_FOLDER && contextPath != null) {
			NoteStorage.removeFolder(this, categoryPanel, contextPath);
			// Reloaded so the removed folder's rows are gone.
			reloadPages();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings' restore (19) and backup (20 to 22) go where the editor hands them, the side menu's picks (16 to 18) to LeftMenuState.
		if (requestCode >= 19 && requestCode <= 22)
			new AttachmentPicker(this, requestCode).dispatchActivityResult(requestCode, resultCode, data);
		else if (requestCode >= 16 && requestCode <= 18)
			LeftMenuState.handleResult(this, requestCode, resultCode, data);
		else if (!categoryPanel.menuHandler.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ViewUtils.onPermissionsResult(this, grantResults);
	}

	public final void releaseResources() {
		stateHolder.clear();
		cancelDelayedUpdates();
	}
}
