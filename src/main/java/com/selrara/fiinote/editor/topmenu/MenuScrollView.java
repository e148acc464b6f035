/*
 * Builds and runs the editor's horizontally scrolling toolbar. rebuildToolbar works out how many
 * 38dp slots fit on the screen and returns the old children of both containers to two view pools.
 * It then adds image buttons, labelled cubes, pen swatches and colour cubes for the current mode,
 * either all in the scrolling panel or, in two-row mode, the overflow in menuPanel. The public
 * button fields point at the views of the latest build and are nulled at each rebuild, so the
 * style, zoom and align updaters check them before use. Tool selection lives in selectedButton and
 * pickingColor, which setSelectedButton and startColorPicking each reset for the other. onDraw
 * paints a fixed slot grid behind the buttons, and the touch handlers snap the scroll to whole
 * pages when a drag ends between them.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.DrawableSpan;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

import java.text.NumberFormat;
import java.util.LinkedList;

public class MenuScrollView extends HorizontalScrollView {
	/**
	 * The hosting activity, taken by casting the constructor's context, so this view can only be
	 * inflated inside a FiiNote; builds and popups read mode, editor, colour picker and top-menu
	 * state through it.
	 */
	FiiNote activity;

	/**
	 * Overflow toggle placed at the end of menuPanel when the single-row layout cannot fit every
	 * fixed button; its click goes to the same listener as the image buttons.
	 */
	public ImageView moreButton;
	/**
	 * Second container that rebuildToolbar fills with overflowing buttons in two-row mode, or with
	 * moreButton otherwise; it must be assigned before the first rebuild, since each build
	 * recycles its children and sets its visibility.
	 */
	public Menu2 menuPanel;

	public MenuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (FiiNote) context;

		separatorPaint.setStyle(Paint.Style.STROKE);
		setDrawingCacheEnabled(false);

		moreButton = new ImageView(activity);
		// onImageClick is already set here although it is declared further down, because Java runs
		// instance field initializers before the constructor body.
		moreButton.setOnClickListener(onImageClick);
		// 38 by 24 dp and top-aligned, so it is shorter than the full-height slot buttons.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (38 * AppSettings.density),
				(int) (24 * AppSettings.density));
		lp.gravity = Gravity.TOP;
		moreButton.setLayoutParams(lp);
		moreButton.setScaleType(ImageView.ScaleType.CENTER);
		moreButton.setBackgroundResource(R.drawable.menu_background);
	}

	/*
	 * Number of fixed buttons shown for the given mode; 0 means the mode has
	 * no toolbar.
	 */
	public static int modeToMenuKind(int mode) {
		int menuKind;
		// The typing-mode test runs first, so any mode it accepts maps to 7 before the numeric
		// cases are compared.
		if (ViewModeUtils.isTypingMode(mode) || mode == 2) {
			menuKind = 7;
		} else if (mode == 7) {
			menuKind = 5;
		} else if (mode == 3) {
			menuKind = 7;
		} else if (mode == 4) {
			menuKind = 9;
		} else {
			menuKind = 0;
		}
		return menuKind;
	}

	/**
	 * Mixes two colours channel by channel with 20 percent of c1 and 80 percent of c2, truncating
	 * each result; for example red channels 255 and 0 give 51. The alpha bytes of both inputs are
	 * masked out and take no part.
	 */
	public static int blendColors(int c1, int c2) {
		int r = (int) (((c1 >> 16) & 0xFF) * 0.2f + ((c2 >> 16) & 0xFF) * 0.8f);
		int g = (int) (((c1 >> 8) & 0xFF) * 0.2f + ((c2 >> 8) & 0xFF) * 0.8f);
		int b = (int) ((c1 & 0xFF) * 0.2f + (c2 & 0xFF) * 0.8f);
		return ViewUtils.rgb(r, g, b);
	}

	/**
	 * Stroke paint shared by onDraw for the slot separators and the outline; its width is set on
	 * each rebuild and its colour on each draw.
	 */
	public Paint separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Pools of detached buttons, refilled by recycleChildren and drained from the end by the add
	 * methods, so a rebuild reuses views instead of creating new ones.
	 */
	private LinkedList<MyImageView> recycledImages = new LinkedList<MyImageView>();
	private LinkedList<ColorCubeView> recycledCubes = new LinkedList<ColorCubeView>();

	/**
	 * Number of 38dp slots that fit on screen, from computeButtonSlots at the last rebuild; it
	 * sizes the colour-cube count, the drawn grid and the snap page, and zero or less stops both
	 * the build and the drawing.
	 */
	public int slotCount;

	public MyImageView undoButton;
	public ColorCubeView textMoreCube;
	public MyImageView redoButton;
	public MyImageView selectAllButton;
	public MyImageView dottedLineButton;
	public MyImageView flipButton;

	public ColorCubeView fontSizeCube;
	public MyImageView alignButton;
	public MyImageView todayButton;

	public MyImageView closeButton;

	public ColorCubeView hashCube;

	public MyImageView eraserButton;
	public MyImageView deleteButton;
	public MyImageView brushColorButton;
	public MyImageView pasteButton;
	public MyImageView selectButton;
	/**
	 * How many colour cubes the last build asked for; in typing mode it can come out negative, and
	 * then no cube is added.
	 */
	public static int colorCount;

	/**
	 * Formats zoomPercent / 100 with one or two fraction digits and no grouping, so 135 shows as
	 * 1.35 and 150 as 1.5; the decimal separator follows the default locale.
	 */
	static NumberFormat percentFormat = NumberFormat.getNumberInstance();

	/**
	 * The tool button currently shown as selected; set by setSelectedButton and addColorSwatch,
	 * and nulled by clearButtonRefs and startColorPicking.
	 */
	public MyImageView selectedButton;
	public ColorCubeView selectedCube;
	/**
	 * True while screen colour picking runs after startColorPicking; setSelectedButton, a selected
	 * swatch, clearButtonRefs and clearSelectionState turn it off.
	 */
	boolean pickingColor = false;

	/**
	 * Drawable id of the text-style icon shown on fontSizeCube, with textmore_b meaning no
	 * particular style; the initial 0 matches no style, so the first text build resets it to
	 * textmore_b.
	 */
	int activeStyleIcon;

	static {
		percentFormat.setGroupingUsed(false);
		percentFormat.setMaximumFractionDigits(2);
		percentFormat.setMinimumFractionDigits(1);
	}

	/**
	 * Click target for image buttons, labelled cubes and moreButton.
	 */
	private View.OnClickListener onImageClick = new MenuClickListener(this);

	/**
	 * Click target for pen swatches only.
	 */
	private View.OnClickListener onMenuClick = new ToolSelectClickListener(
			this);

	/**
	 * Click target for colour cubes only.
	 */
	private View.OnClickListener onCubeClick = new MenuItemClickListener(this);

	/**
	 * Receives delayed message 1 from scheduleUndoRedoRefresh and message 2 from
	 * scheduleWidthCheck.
	 */
	private final Handler handler = new MenuHandler(this);

	/**
	 * Width of the toolbar strip: the slot count times 38dp plus a 3dp margin rounded to the
	 * nearest pixel; at density 2 with 5 slots this is 5 * 76 + 6 = 386 px.
	 */
	public static int computeContentWidth(boolean wideIcons, boolean bSelectAll) {
		int r;
		int margin = (int) (3 * AppSettings.density + 0.5f);
		r = computeButtonSlots(wideIcons, bSelectAll) * (int) (38 * AppSettings.density) + margin;
		return r;
	}

	/**
	 * Builds a one-line label of an image, an arrow and another image, with the placeholder
	 * characters at each end replaced by DrawableSpans; flipped swaps which drawable comes first.
	 */
	public static SpannableStringBuilder createDirectionArrows(Context c,
			boolean flipped) {
		SpannableStringBuilder ss = new SpannableStringBuilder(
				"\ufffc   \u2192   \ufffc");
		// Each span covers exactly one placeholder character, the first at 0 and the last at
		// length - 1.
		if (flipped) {
			ss.setSpan(
					new DrawableSpan(c.getResources().getDrawable(
							R.drawable.picwrt), 0, -2), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(
					new DrawableSpan(c.getResources().getDrawable(
							R.drawable.picwgt), 0, -2), ss.length() - 1, ss
							.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			ss.setSpan(
					new DrawableSpan(c.getResources().getDrawable(
							R.drawable.picwgt), 0, -2), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(
					new DrawableSpan(c.getResources().getDrawable(
							R.drawable.picwrt), 0, -2), ss.length() - 1, ss
							.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * Adds a colour cube for colorPicker index index, showing the display form of that colour;
	 * when selected is true the cube also becomes selectedCube, replacing any earlier one.
	 */
	private ColorCubeView addColorCube(LinearLayout p, int index,
			boolean selected) {
		ColorCubeView cc;
		if (recycledCubes.isEmpty()) {
			cc = new ColorCubeView(activity);
			cc.setLayoutParams(new LinearLayout.LayoutParams((int) (38 * AppSettings.density),
					LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			cc = recycledCubes.removeLast();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cc.getLayoutParams();
			// Density can differ from when the pooled view was sized, so the width is reset to the
			// current 38dp.
			if (lp.width != (int) (38 * AppSettings.density)) {
				lp.width = (int) (38 * AppSettings.density);
				cc.setLayoutParams(lp);
			}
		}
		cc.setState(6);
		cc.setOnClickListener(onCubeClick);
		cc.setValue(index, ThemeColors.toDisplayColor(activity.colorPicker.getColor(index)));
		p.addView(cc);
		// Selection is set every time, so a pooled cube that was selected in the previous build is
		// cleared when selected is false.
		cc.setSelected(selected);
		if (selected)
			selectedCube = cc;
		return cc;
	}

	/**
	 * Adds a cube showing the drawable, or the text when d is null; it reacts through onImageClick
	 * like an image button rather than as a colour choice.
	 */
	private ColorCubeView addLabeledCube(LinearLayout p, Drawable d, String text) {
		ColorCubeView cc;
		if (recycledCubes.isEmpty()) {
			cc = new ColorCubeView(activity);
			cc.setLayoutParams(new LinearLayout.LayoutParams((int) (38 * AppSettings.density),
					LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			cc = recycledCubes.removeLast();
			cc.setSelected(false);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cc.getLayoutParams();
			if (lp.width != (int) (38 * AppSettings.density)) {
				lp.width = (int) (38 * AppSettings.density);
				cc.setLayoutParams(lp);
			}
		}
		// State 0 replaces the state 6 that a pooled cube may carry from addColorCube.
		cc.setState(0);
		cc.setOnClickListener(onImageClick);
		if (d != null)
			cc.setDrawable(d);
		else
			cc.setText(text);
		p.addView(cc);
		return cc;
	}

	/**
	 * Adds a pooled image button with the given icon; the third argument goes straight to
	 * setState, and rebuildToolbar passes 0, 2, 3, 4 or 6.
	 */
	private MyImageView addImageButton(LinearLayout p, int iconResId,
			int allowDisable) {
		MyImageView mi = obtainImageButton();
		mi.setImageResource(iconResId);
		mi.setOnClickListener(onImageClick);
		mi.setState(allowDisable);
		ViewUtils.styleIcon(mi);
		p.addView(mi);
		return mi;
	}

	/**
	 * Moves the image buttons and cubes of p into their pools and then detaches every child; other
	 * views, such as moreButton, are only removed.
	 */
	private void recycleChildren(ViewGroup p) {
		View v;
		for (int i = 0, len = p.getChildCount(); i < len; i++) {
			v = p.getChildAt(i);
			if (v instanceof MyImageView) {
				recycledImages.addLast((MyImageView) v);
			} else if (v instanceof ColorCubeView) {
				recycledCubes.addLast((ColorCubeView) v);
			}
		}
		p.removeAllViews();
	}

	/**
	 * Takes the most recently pooled image button or makes a new centred 38dp one; a pooled button
	 * is reset because it still carries the selection, pressed state, tag and enabled state of its
	 * previous role.
	 */
	private MyImageView obtainImageButton() {
		MyImageView image;
		if (recycledImages.isEmpty()) {
			image = new MyImageView(activity);
			image.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (38 * AppSettings.density), LinearLayout.LayoutParams.MATCH_PARENT));
			image.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			image = recycledImages.removeLast();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
			if (lp.width != (int) (38 * AppSettings.density)) {
				lp.width = (int) (38 * AppSettings.density);
				image.setLayoutParams(lp);
			}
			image.setSelected(false);
			image.setPressed(false);
			// The tag must be cleared, since selectToolFor finds pen swatches by their Integer tag
			// and a stale tag would match a button now used in another role.
			image.setTag(null);
			ViewUtils.setEnabled(image, true);
		}
		return image;
	}

	/**
	 * Adds a pen swatch for colorPicker slot index, drawn with the icon for its pen type and the
	 * note's theme, and tagged with the slot so selectToolFor can find it again.
	 */
	private void addColorSwatch(LinearLayout p, int index, boolean sel, boolean dark) {
		MyImageView mi = obtainImageButton();
		int penType = activity.colorPicker.getPenType(index);
		// A pen type of -1 falls back to pen type 1 and slot 1, so the tag names slot 1 as well.
		if (penType == -1) {
			penType = 1;
			index = 1;
		}
		// Slots 82 to 85 carry a badge with custom pen colour 0 to 3; for example slot 84 shows
		// custom colour 2.
		if (index >= 82 && index <= 85) {
			mi.setState(8);
			mi.setBadge(index - 82, activity.colorPicker.getCustomPenColor(index - 82));
		} else {
			mi.setState(6);
		}
		mi.setOnClickListener(onMenuClick);
		mi.setImageResource(DrawableResolver.iconFor(penType, dark));
		ViewUtils.styleIcon(mi);
		mi.setTag(Integer.valueOf(index));
		mi.setSelected(sel);
		// A selected swatch also ends colour picking.
		if (sel) {
			selectedButton = mi;
			pickingColor = false;
		}
		p.addView(mi);
	}

	/**
	 * Counts the 38dp slots left after reserved space: 249dp in wide layout or 63dp otherwise,
	 * plus 45dp when the second flag is set, plus 42dp and a 3dp margin, capped at 11. At density
	 * 2 and screenWidth 720, narrow and without the extra, (720 - 84 - 126 - 6) / 76 gives 6. A
	 * narrow screen yields zero or a negative count.
	 */
	private static int computeButtonSlots(boolean b, boolean bSellectAll) {
		boolean wideIcons = b;
		int margins = (int) (3.0f * AppSettings.density);
		int f = (int) (wideIcons ? 249 * AppSettings.density
				: 63 * AppSettings.density);
		if (bSellectAll)
			f = (int) (f + 45 * AppSettings.density);
		// The float difference is truncated first and then integer-divided, so a partial slot is
		// dropped.
		f = (int) (AppSettings.screenWidth - 42 * AppSettings.density - f
				- margins)
				/ (int) (38 * AppSettings.density);
		if (f > 11)
			f = 11;
		return f;
	}

	/**
	 * Shows the copy, cut, paste, duplicate and share menu under anchor, with a sixth save entry
	 * in mode 4; MenuActionCallback receives the picks.
	 */
	public final void showEditPopup(View anchor) {
		if (anchor == null)
			return;

		CharSequence[] items;
		if (activity.currentMode == 4)
			items = new CharSequence[] { activity.getString(android.R.string.copy),
					activity.getString(android.R.string.cut),
					activity.getString(android.R.string.paste),
					activity.getString(R.string.duplicate),
					activity.getString(R.string.share_to),
					activity.getString(R.string.save) };
		else
			items = new CharSequence[] { activity.getString(android.R.string.copy),
					activity.getString(android.R.string.cut),
					activity.getString(android.R.string.paste),
					activity.getString(R.string.duplicate),
					activity.getString(R.string.share_to) };

		MenuActionCallback onMenuItemClickListener = new MenuActionCallback(
				this);

		// The popup is at least 130dp wide, or as wide as the anchor if that is wider.
		int maxWidth = (int) (130 * AppSettings.density);
		int width = anchor.getWidth();
		if (maxWidth < width) {
			maxWidth = width;
		}
		// Centres the popup under the anchor, so a 260 px popup under a 76 px anchor starts at
		// -92.
		int x = (-maxWidth + width) / 2;
		int[] pos = new int[2];
		anchor.getLocationInWindow(pos);

		// If the right edge would pass the screen width, the popup is aligned to the anchor's
		// right edge instead: with the anchor at x 600 on a 720 px screen the centred edge is 768,
		// so x becomes -184 and the edge 676.
		if (pos[0] + x + maxWidth > AppSettings.screenWidth)
			x = -maxWidth + width;

		SelectableArrayAdapter<CharSequence> adapter = new SelectableArrayAdapter<CharSequence>(activity,
				R.layout.popup_menu_list_item2, R.id.list_item_tv, items);
		DropdownMenu pm = new DropdownMenu(activity, adapter, -1,
				maxWidth);
		pm.listener = onMenuItemClickListener;
		pm.popupWindow.showAsDropDown(anchor, x, 0);
	}

	/**
	 * Sets v's drawable to light when the note is dark and to dark otherwise, so callers passing
	 * the _b id first and the _w id second get _b on dark notes, as rebuildToolbar does. Without a
	 * view or a current note nothing happens.
	 */
	public final void applyThemeIcon(ColorCubeView v, int light, int dark) {
		if (v != null && AppSettings.currentNote != null) {
			boolean bDark = AppSettings.currentNote.isDark();
			v.setDrawable(activity.getResources().getDrawable(
					!bDark ? dark : light));
		}
	}

	/**
	 * Moves selection to v, or clears it for null, and ends colour picking.
	 */
	public final void setSelectedButton(MyImageView v) {
		if (selectedButton != null)
			selectedButton.setSelected(false);

		pickingColor = false;
		selectedButton = v;
		if (v != null)
			selectedButton.setSelected(true);
	}

	/**
	 * Rebuilds every toolbar button for the current mode and theme. The old children of both
	 * containers return to the pools first, then one branch adds the buttons. A text-selection
	 * toolbar with copy, text-more, align and colour cubes takes priority over the mode's own
	 * layout. Afterwards the style and align icons, undo/redo enablement and layout are refreshed.
	 */
	public final void rebuildToolbar(boolean bDark) {
		if (AppSettings.currentNote == null)
			return;

		this.slotCount = computeButtonSlots(activity.topMenuController.wideLayout,
				activity.topMenuController.hasVerticalRoom);

		// A zero or negative count leaves the existing children and button references untouched.
		if (slotCount <= 0)
			return;

		separatorPaint.setStrokeWidth(Math.max(AppSettings.density/2, 1));
		// References are dropped before any later return, because the views they point at are
		// about to be pooled and reused in other roles.
		clearButtonRefs();
		// Mode 5 borrows the layout of previousMode.
		int mode = activity.currentMode == 5
				? activity.previousMode
				: activity.currentMode;
		// menuKind is the number of fixed buttons in the layout, used below to decide how many
		// colour cubes fit and when buttons overflow.
		int menuKind = modeToMenuKind(mode);

		LinearLayout panel = (LinearLayout) findViewById(R.id.menu_parent);
		if (menuKind == 0 || panel == null)
			return;

		int defaultTextSizePercent = 100;
		// Both containers are emptied before any button is added, so the pools can hand out views
		// taken from either one.
		recycleChildren(panel);
		recycleChildren(menuPanel);

		// A text selection in keyboard mode, or in a visible table edit box in mode 5, shows the
		// selection toolbar instead of the mode's own.
		if ((ViewModeUtils.isKeyboardMode(activity.currentMode)
				&& activity.editor.hasSelection())
				|| (activity.currentMode == 5
						&& activity.editor.tableEditor.editBox
								.getVisibility() == View.VISIBLE && activity.editor.tableEditor.editBox
						.hasSelection())) {
			pasteButton = addImageButton(panel, bDark ? R.drawable.copy_b
					: R.drawable.copy_w, 4);
			textMoreCube = addLabeledCube(panel, activity.getResources()
					.getDrawable(bDark ? R.drawable.textmore_b
							: R.drawable.textmore_w), null);
			alignButton = addImageButton(panel,
					AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft ? bDark
							? R.drawable.layright_b
							: R.drawable.layright_w : bDark
							? R.drawable.layleft_b
							: R.drawable.layleft_w,
					4);
			// Colour cubes use indices from 100 up, so a current index below 100 is moved to 100
			// and cube 100 is shown selected.
			int ci = activity.colorPicker.getCurrentColorIndex();
			if (ci < 100) {
				activity.colorPicker.select(100);
				ci = 100;
			}
			// Three fixed buttons leave slotCount - 3 cubes, for example 5 with 8 slots; below 4
			// slots the count is slotCount + 1, for example 3 with 2 slots, and the strip scrolls.
			colorCount = Math.min(this.slotCount < 4 ? this.slotCount + 1
					: this.slotCount - 3, ColorPicker.presetColors.length);
			for (int i = 0; i < colorCount; i++)
				addColorCube(panel, i + 100, i + 100 == ci);
			menuPanel.setVisibility(View.GONE);
		} else {
			if (ViewModeUtils.isTypingMode(mode)) {
				int ci = activity.colorPicker.getCurrentColorIndex();
				if (ci < 100) {
					activity.colorPicker.select(100);
					ci = 100;
				}
				// With 9 slots and menuKind 7 the spare slots give 2 cubes. When slots are short
				// the count is at most 1: 5 slots give min(1, 2) = 1, while 2 slots give -1, which
				// adds no cube and fails both the two-row and the more-button checks below.
				colorCount = Math
						.min(this.slotCount < menuKind ? Math.min(1,
								this.slotCount - (menuKind - 4))
								: this.slotCount - menuKind,
								ColorPicker.presetColors.length);

				// Once p has switched to menuPanel it never switches back, since slots keeps
				// falling below zero. With 4 slots, undo, redo, paste and select fill the panel,
				// and select all, font size, align and every cube go to menuPanel before the close
				// button.
				if (AppSettings.load(null).twoRowMode
						&& this.slotCount < menuKind && colorCount >= 0) {
					menuPanel.setVisibility(View.VISIBLE);
					// once the visible slots are used up, the remaining
					// buttons go to the overflow panel
					LinearLayout p = panel;
					int slots = this.slotCount;
					undoButton = addImageButton(p, bDark ? R.drawable.undo_b
							: R.drawable.undo_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					redoButton = addImageButton(p, bDark ? R.drawable.redo_b
							: R.drawable.redo_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					pasteButton = addImageButton(p, bDark ? R.drawable.paste_b
							: R.drawable.paste_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					selectButton = addImageButton(p, bDark ? R.drawable.select_b
							: R.drawable.select_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					selectAllButton = addImageButton(p, bDark ? R.drawable.a_b
							: R.drawable.a_w, 3);
					slots--;
					if (slots == 0)
						p = menuPanel;
					fontSizeCube = AppSettings.zoomPercent == 100
							? addLabeledCube(p, activity.getResources()
									.getDrawable(
											bDark
													? R.drawable.textmore_b
													: R.drawable.textmore_w),
									null) : addLabeledCube(p, null,
									percentFormat
											.format(AppSettings.zoomPercent / 100f));
					slots--;
					if (slots == 0)
						p = menuPanel;
					alignButton = addImageButton(p, bDark ? R.drawable.layleft_b
							: R.drawable.layleft_w, 6);
					slots--;
					// The budget is checked before each cube, since after align it may have just
					// reached zero.
					for (int i = 0; i < colorCount; i++) {
						if (slots == 0)
							p = menuPanel;
						addColorCube(p, i + 100, i + 100 == ci);
						slots--;
					}

					// The close button always ends menuPanel in a two-row layout;
					// refreshAfterSettingChange uses its presence to tell that this layout was
					// built.
					closeButton = addImageButton(menuPanel,
							bDark ? R.drawable.close_b : R.drawable.close_w, 0);
				} else {
					// Single-row layout: every button goes to the scrolling panel, and menuPanel
					// holds only moreButton when the fixed buttons do not fit.
					if (this.slotCount < menuKind && colorCount >= 0) {
						menuPanel.setVisibility(View.VISIBLE);
						showMoreButton(bDark);
					} else {
						menuPanel.setVisibility(View.GONE);
					}

					undoButton = addImageButton(panel, bDark ? R.drawable.undo_b
							: R.drawable.undo_w, 0);
					redoButton = addImageButton(panel, bDark ? R.drawable.redo_b
							: R.drawable.redo_w, 0);
					pasteButton = addImageButton(panel, bDark ? R.drawable.paste_b
							: R.drawable.paste_w, 0);
					selectButton = addImageButton(panel, bDark ? R.drawable.select_b
							: R.drawable.select_w, 0);
					selectAllButton = addImageButton(panel, bDark ? R.drawable.a_b
							: R.drawable.a_w, 3);
					fontSizeCube = AppSettings.zoomPercent == 100
							? addLabeledCube(panel, activity.getResources()
									.getDrawable(
											bDark
													? R.drawable.textmore_b
													: R.drawable.textmore_w),
									null) : addLabeledCube(panel, null,
									percentFormat
											.format(AppSettings.zoomPercent / 100f));
					alignButton = addImageButton(panel, bDark ? R.drawable.layleft_b
							: R.drawable.layleft_w, 6);
					for (int i = 0; i < colorCount; i++)
						addColorCube(panel, i + 100, i + 100 == ci);
				}
			} else if (mode == 7) {
				// Mode 7 has five fixed buttons, no colour cubes and no use of menuPanel.
				menuPanel.setVisibility(View.GONE);
				undoButton = addImageButton(panel, bDark ? R.drawable.undo_b
						: R.drawable.undo_w, 0);
				redoButton = addImageButton(panel, bDark ? R.drawable.redo_b
						: R.drawable.redo_w, 0);
				pasteButton = addImageButton(panel, bDark ? R.drawable.paste_b
						: R.drawable.paste_w, 0);
				hashCube = addLabeledCube(panel, null, "#");
				todayButton = addImageButton(panel, bDark ? R.drawable.today_b
						: R.drawable.today_w, 0);
			} else if (mode == 2) {
				int ci = activity.colorPicker.getCurrentColorIndex();
				if (ci < 100) {
					activity.colorPicker.select(100);
					ci = 100;
				}
				// Mode 2 keeps the typing buttons but reserves one slot more and counts at least
				// one cube when short: 5 slots give max(1, 2) = 2 cubes, 2 slots give 1, and 10
				// slots give 3.
				colorCount = Math.min(this.slotCount < menuKind + 1 ? Math.max(
						1, this.slotCount - (menuKind - 4))
						: this.slotCount - menuKind,
						ColorPicker.presetColors.length);

				// Overflow here starts below menuKind + 1 slots, so a full row still has room for
				// at least one cube.
				if (AppSettings.load(null).twoRowMode
						&& this.slotCount < menuKind + 1) {
					menuPanel.setVisibility(View.VISIBLE);
					LinearLayout p = panel;
					int slots = this.slotCount;
					undoButton = addImageButton(p, bDark ? R.drawable.undo_b
							: R.drawable.undo_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					redoButton = addImageButton(p, bDark ? R.drawable.redo_b
							: R.drawable.redo_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					pasteButton = addImageButton(p, bDark ? R.drawable.paste_b
							: R.drawable.paste_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					selectButton = addImageButton(p, bDark ? R.drawable.select_b
							: R.drawable.select_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					selectAllButton = addImageButton(p, bDark ? R.drawable.a_b
							: R.drawable.a_w, 3);
					slots--;
					if (slots == 0)
						p = menuPanel;
					fontSizeCube = AppSettings.zoomPercent == 100
							? addLabeledCube(p, activity.getResources()
									.getDrawable(
											bDark
													? R.drawable.textmore_b
													: R.drawable.textmore_w),
									null) : addLabeledCube(p, null,
									percentFormat
											.format(AppSettings.zoomPercent / 100f));
					slots--;
					if (slots == 0)
						p = menuPanel;
					alignButton = addImageButton(p, bDark ? R.drawable.layleft_b
							: R.drawable.layleft_w, 6);
					slots--;
					for (int i = 0; i < colorCount; i++) {
						if (slots == 0)
							p = menuPanel;
						addColorCube(p, i + 100, i + 100 == ci);
						slots--;
					}
					closeButton = addImageButton(menuPanel,
							bDark ? R.drawable.close_b : R.drawable.close_w, 0);

				} else {
					if (this.slotCount < menuKind + 1) {
						menuPanel.setVisibility(View.VISIBLE);
						showMoreButton(bDark);
					} else {
						menuPanel.setVisibility(View.GONE);
					}

					undoButton = addImageButton(panel, bDark ? R.drawable.undo_b
							: R.drawable.undo_w, 0);
					redoButton = addImageButton(panel, bDark ? R.drawable.redo_b
							: R.drawable.redo_w, 0);
					pasteButton = addImageButton(panel, bDark ? R.drawable.paste_b
							: R.drawable.paste_w, 0);
					selectButton = addImageButton(panel, bDark ? R.drawable.select_b
							: R.drawable.select_w, 0);
					selectAllButton = addImageButton(panel, bDark ? R.drawable.a_b
							: R.drawable.a_w, 3);
					fontSizeCube = AppSettings.zoomPercent == 100
							? addLabeledCube(panel, activity.getResources()
									.getDrawable(
											bDark
													? R.drawable.textmore_b
													: R.drawable.textmore_w),
									null) : addLabeledCube(panel, null,
									percentFormat
											.format(AppSettings.zoomPercent / 100f));
					alignButton = addImageButton(panel, bDark ? R.drawable.layleft_b
							: R.drawable.layleft_w, 6);
					for (int i = 0; i < colorCount; i++) {
						addColorCube(panel, i + 100, i + 100 == ci);
					}
				}
			} else if (mode == 3) {
				// In pen mode ci is the pen slot shown on the swatch, while the colour index picks
				// the highlighted cube and is kept in defaultTextSizePercent, which stays 100 when
				// the index was below 100.
				int ci = activity.colorPicker.getCurrentPenId();
				int zp = activity.colorPicker.getCurrentColorIndex();
				if (zp < 100) {
					activity.colorPicker.select(100);
				} else {
					defaultTextSizePercent = zp;
				}
				// Seven fixed buttons: 6 slots give 6 - 3 = 3 cubes and 10 slots give 10 - 7 = 3;
				// with very few slots the count falls to zero or below and no cube is added.
				colorCount = Math.min(this.slotCount < menuKind + 1 ? this.slotCount
						- (menuKind - 4)
						: this.slotCount - menuKind,
						ColorPicker.presetColors.length);

				if (AppSettings.load(null).twoRowMode
						&& this.slotCount < menuKind + 1) {
					menuPanel.setVisibility(View.VISIBLE);
					LinearLayout p = panel;
					int slots = this.slotCount;
					undoButton = addImageButton(p, bDark ? R.drawable.undo_b
							: R.drawable.undo_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					redoButton = addImageButton(p, bDark ? R.drawable.redo_b
							: R.drawable.redo_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					pasteButton = addImageButton(p, bDark ? R.drawable.paste_b
							: R.drawable.paste_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					selectButton = addImageButton(p, bDark ? R.drawable.select_b
							: R.drawable.select_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					selectAllButton = addImageButton(p, bDark ? R.drawable.a_b
							: R.drawable.a_w, 3);
					slots--;
					if (slots == 0)
						p = menuPanel;
					// The swatch is selected only when the real mode is 3, not when mode 5 borrows
					// this layout.
					addColorSwatch(p, ci,
							activity.currentMode == 3, bDark);
					slots--;
					if (slots == 0)
						p = menuPanel;
					// The eraser shows the knife icon when the default tool's size is negative.
					eraserButton = addImageButton(p,
							Constants.ItemRendererRegistry.defaultTool.getSize() < 0
									? bDark ? R.drawable.e_knife_b
											: R.drawable.e_knife_w
									: bDark ? R.drawable.eraser_b
											: R.drawable.eraser_w,
							6);
					slots--;
					for (int i = 0; i < colorCount; i++) {
						if (slots == 0)
							p = menuPanel;
						addColorCube(p, i + 100, i + 100 == defaultTextSizePercent);
						slots--;
					}
					closeButton = addImageButton(menuPanel,
							bDark ? R.drawable.close_b : R.drawable.close_w, 0);
				} else {
					if (this.slotCount < menuKind + 1) {
						menuPanel.setVisibility(View.VISIBLE);
						showMoreButton(bDark);
					} else {
						menuPanel.setVisibility(View.GONE);
					}

					undoButton = addImageButton(panel, bDark ? R.drawable.undo_b
							: R.drawable.undo_w, 0);
					redoButton = addImageButton(panel, bDark ? R.drawable.redo_b
							: R.drawable.redo_w, 0);
					pasteButton = addImageButton(panel, bDark ? R.drawable.paste_b
							: R.drawable.paste_w, 0);
					selectButton = addImageButton(panel, bDark ? R.drawable.select_b
							: R.drawable.select_w, 0);
					selectAllButton = addImageButton(panel, bDark ? R.drawable.a_b
							: R.drawable.a_w, 3);
					addColorSwatch(panel, ci,
							activity.currentMode == 3, bDark);
					eraserButton = addImageButton(panel,
							Constants.ItemRendererRegistry.defaultTool.getSize() < 0
									? bDark ? R.drawable.e_knife_b
											: R.drawable.e_knife_w
									: bDark ? R.drawable.eraser_b
											: R.drawable.eraser_w,
							6);
					for (int i = 0; i < colorCount; i++)
						addColorCube(panel, i + 100, i + 100 == defaultTextSizePercent);
				}
				// Pen options are disabled in a read-only mode-5 view or when getCurrentPenId() returns
				// 75.
				if ((activity.currentMode == 5 && !activity
						.isActionAllowed()) || ci == 75) {
					activity.topMenuController.disablePenOptions();
				} else {
					activity.topMenuController.enablePenOptions();
				}
			} else if (mode == 4) {
				// Mode 4 has nine fixed buttons and no colour cubes; pasteButton carries the copy
				// icon here.
				if (AppSettings.load(null).twoRowMode
						&& this.slotCount < menuKind) {
					menuPanel.setVisibility(View.VISIBLE);
					LinearLayout p = panel;
					int slots = this.slotCount;
					undoButton = addImageButton(p, bDark ? R.drawable.undo_b
							: R.drawable.undo_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					redoButton = addImageButton(p, bDark ? R.drawable.redo_b
							: R.drawable.redo_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					pasteButton = addImageButton(p, bDark ? R.drawable.copy_b
							: R.drawable.copy_w, 4);
					slots--;
					if (slots == 0)
						p = menuPanel;
					selectButton = addImageButton(p, bDark ? R.drawable.select_b
							: R.drawable.select_w,
							2);
					slots--;
					if (slots == 0)
						p = menuPanel;
					selectAllButton = addImageButton(p, bDark ? R.drawable.a_b
							: R.drawable.a_w, 3);
					slots--;
					if (slots == 0)
						p = menuPanel;
					deleteButton = addImageButton(p, bDark ? R.drawable.delete2_b
							: R.drawable.delete2_w, 0);
					slots--;
					if (slots == 0)
						p = menuPanel;
					dottedLineButton = addImageButton(p,
							bDark ? R.drawable.dottedline1_b
									: R.drawable.dottedline1_w,
							6);
					slots--;
					if (slots == 0)
						p = menuPanel;
					brushColorButton = addImageButton(p, bDark
							? R.drawable.brush_color_b
							: R.drawable.brush_color_w,
							6);
					slots--;
					if (slots == 0)
						p = menuPanel;
					flipButton = addImageButton(p, bDark ? R.drawable.flip_b
							: R.drawable.flip_w, 6);
					closeButton = addImageButton(menuPanel,
							bDark ? R.drawable.close_b : R.drawable.close_w, 0);
				} else {
					if (this.slotCount < menuKind) {
						menuPanel.setVisibility(View.VISIBLE);
						showMoreButton(bDark);
					} else {
						menuPanel.setVisibility(View.GONE);
					}

					undoButton = addImageButton(panel, bDark ? R.drawable.undo_b
							: R.drawable.undo_w, 0);
					redoButton = addImageButton(panel, bDark ? R.drawable.redo_b
							: R.drawable.redo_w, 0);
					pasteButton = addImageButton(panel, bDark ? R.drawable.copy_b
							: R.drawable.copy_w,
							4);
					selectButton = addImageButton(panel, bDark
							? R.drawable.select_b
							: R.drawable.select_w,
							2);
					selectAllButton = addImageButton(panel, bDark ? R.drawable.a_b
							: R.drawable.a_w, 3);
					deleteButton = addImageButton(panel, bDark ? R.drawable.delete2_b
							: R.drawable.delete2_w, 0);
					dottedLineButton = addImageButton(panel,
							bDark ? R.drawable.dottedline1_b
									: R.drawable.dottedline1_w,
							6);
					brushColorButton = addImageButton(panel, bDark
							? R.drawable.brush_color_b
							: R.drawable.brush_color_w,
							6);
					flipButton = addImageButton(panel, bDark ? R.drawable.flip_b
							: R.drawable.flip_w, 6);
				}
				// The select tool starts highlighted in this mode; this does not make it
				// selectedButton.
				selectButton.setSelected(true);
			}

			// Style and align icons are refreshed for text modes and mode 2, whether current or
			// borrowed by mode 5.
			if (ViewModeUtils.isTextMode(activity.currentMode)
					|| activity.currentMode == 2
					|| (activity.currentMode == 5 && (ViewModeUtils.isTextMode(activity.previousMode) || activity.previousMode == 2))) {
				// A remembered style icon is shown again only while its style is still on;
				// otherwise it falls back to textmore_b. For example, if italic was turned off
				// since, the cube keeps the icon or zoom label it was built with.
				if (activeStyleIcon != R.drawable.textmore_b) {
					if (activeStyleIcon == R.drawable.bold_b
							&& AppSettings.styleBold) {
						applyThemeIcon(fontSizeCube, R.drawable.bold_b,
								R.drawable.bold_w);
					} else if (activeStyleIcon == R.drawable.u_b
							&& AppSettings.styleUnderline) {
						applyThemeIcon(fontSizeCube, R.drawable.u_b,
								R.drawable.u_w);
					} else if (activeStyleIcon == R.drawable.italic_b
							&& AppSettings.styleItalic) {
						applyThemeIcon(fontSizeCube, R.drawable.italic_b,
								R.drawable.italic_w);
					} else if (activeStyleIcon == R.drawable.strike_b
							&& AppSettings.styleStrike) {
						applyThemeIcon(fontSizeCube, R.drawable.strike_b,
								R.drawable.strike_w);
					} else if (activeStyleIcon == R.drawable.sb_b
							&& AppSettings.scrollOffset == 1) {
						applyThemeIcon(fontSizeCube, R.drawable.sb_b,
								R.drawable.sb_w);
					} else if (activeStyleIcon == R.drawable.xb_b
							&& AppSettings.scrollOffset == 2) {
						applyThemeIcon(fontSizeCube, R.drawable.xb_b,
								R.drawable.xb_w);
					} else {
						activeStyleIcon = R.drawable.textmore_b;
					}
				}
				updateAlignIcon();
			}

			// In mode 5 select all is always shown selected, and highlighted when the table's
			// selection exists and is not a TextItem.
			if (activity.currentMode == 5) {
				selectAllButton.setSelected(true);
				selectAllButton
						.setHighlighted(activity.editor.tableEditor.selected != null
								&& !(activity.editor.tableEditor.selected instanceof TextItem));
			}
		}
		// requestLayout lets onMeasure apply a width that may have changed with the layout flags.
		activity.editor.invalidate();
		refreshUndoRedoState();
		requestLayout();
	}

	public final boolean canAddToolItem() {
		// True when the toolbar is short of slots for its fixed buttons plus a cube: mode 2 below
		// 8 and text modes below 7, both only without a text selection, and mode 3 below 8; other
		// modes give false.
		return activity.currentMode == 2 ? (!activity.editor
				.hasSelection() && this.slotCount < 8)
				: ViewModeUtils.isTextMode(activity.currentMode) ? (!activity.editor
						.hasSelection() && this.slotCount < 7)
						: (activity.currentMode == 3 && this.slotCount < 8);
	}

	/**
	 * Nulls every button reference and the selection state, so no field keeps pointing at a view
	 * about to be pooled and reused elsewhere.
	 */
	public final void clearButtonRefs() {
		pickingColor = false;
		selectedButton = null;
		selectedCube = null;
		hashCube = null;
		textMoreCube = null;
		fontSizeCube = null;
		brushColorButton = null;
		dottedLineButton = null;
		selectAllButton = null;
		flipButton = null;
		deleteButton = null;
		eraserButton = null;
		alignButton = null;
		pasteButton = null;
		selectButton = null;
		todayButton = null;
		redoButton = null;
		undoButton = null;
		closeButton = null;
	}

	/**
	 * Shows the selection menu with select all, crop, bring to top, bring to bottom, group or
	 * ungroup, and the arrow row. Unavailable entries are drawn grey but keep their places, so
	 * item positions seen by SelectionActionCallback do not shift.
	 */
	public final void showGroupPopup(View anchor) {
		NoteItem ms = AppSettings.currentNote;
		if (anchor == null || ms == null)
			return;

		boolean canReorder = activity.editor.selection.canReorder();
		String groupLabel;
		CharSequence g;
		// A tagged anchor offers ungroup, an untagged one offers group.
		if (anchor.getTag() != null) {
			groupLabel = activity.getString(R.string.prompt_ungroup);
			g = groupLabel;
		} else {
			groupLabel = activity.getString(R.string.prompt_group);
			g = groupLabel;
		}
		SpannableStringBuilder sb = createDirectionArrows(activity, false);
		// When reordering is impossible the whole arrow row is greyed.
		if (!canReorder) {
			sb.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sb.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Select all is active only in mode 4; crop is grey for an encrypted note, or for one with
		// no background image and an empty layer.
		CharSequence[] data = new CharSequence[] {
				activity.currentMode == 4
						? activity.getString(android.R.string.selectAll)
						: SpanUtils.colored(
								activity.getString(android.R.string.selectAll),
								Color.GRAY),
				ms.encrypted
						|| ((ms.bgImage == null || ms.bgImage.length() == 0) && ms.layer
								.isEmpty())
						? SpanUtils.colored(activity.getString(R.string.crop),
								Color.GRAY)
						: activity.getString(R.string.crop),
				canReorder
						? activity
								.getString(R.string.prompt_bring_selected_to_top)
						: SpanUtils
								.colored(activity
										.getString(R.string.prompt_bring_selected_to_top),
										Color.GRAY),
				canReorder
						? activity
								.getString(R.string.prompt_bring_selected_to_bottom)
						: SpanUtils
								.colored(activity
										.getString(R.string.prompt_bring_selected_to_bottom),
										Color.GRAY),
				canReorder ? g : SpanUtils.colored(groupLabel, Color.GRAY), sb };

		SelectionActionCallback onMenuItemClickListener = new SelectionActionCallback(
				this);

		// Same placement rule as showEditPopup, with a 200dp minimum width.
		int maxWidth = (int) (200 * AppSettings.density);
		int width = anchor.getWidth();
		if (maxWidth < width) {
			maxWidth = width;
		}
		int x = (-maxWidth + width) / 2;
		int[] pos = new int[2];
		anchor.getLocationInWindow(pos);

		if (pos[0] + x + maxWidth > AppSettings.screenWidth)
			x = -maxWidth + width;

		SelectableArrayAdapter<CharSequence> adapter = new SelectableArrayAdapter<CharSequence>(activity,
				R.layout.popup_menu_list_item2, R.id.list_item_tv, data);
		DropdownMenu pm = new DropdownMenu(activity, adapter, -1,
				maxWidth);
		pm.listener = onMenuItemClickListener;
		pm.popupWindow.showAsDropDown(anchor, x, 0);
	}

	/**
	 * Re-selects the swatch of the current pen. When the note is dark and that pen's type is 75,
	 * the first slot whose type is not 75 is chosen instead. Its custom colour is applied for
	 * slots 82 to 85, the top menu is refreshed, the editor cache is reset, and the method returns
	 * without touching the buttons.
	 */
	public final void selectToolFor(boolean currentIsDark) {
		activity.topMenuController.enablePenOptions();
		LinearLayout panel = (LinearLayout) findViewById(R.id.menu_parent);

		int tool = activity.colorPicker.getCurrentPenId();
		if (currentIsDark) {
			if (activity.colorPicker.getPenType(tool) == 75) {
				for (int slot : activity.colorPicker.slots()) {
					int pic = activity.colorPicker.getPenType(slot);
					// As in addColorSwatch, type -1 means slot 1 with pen type 1.
					if (pic == -1) {
						pic = 1;
						slot = 1;
					}
					if (pic != 75) {
						activity.colorPicker.selectColor(activity, slot);
						if (slot >= 82 && slot <= 85) {
							int ci = activity.colorPicker.getCustomPenColor(slot - 82);
							if (ci != activity.colorPicker
									.getColor()) {
								activity.colorPicker.setColor(ci);
							}
						}
						activity.topMenuController
								.refresh(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
						activity.editor.cache.setState(0);
						activity.editor.invalidate();
						return;
					}
				}
			}
		}

		// Only panel is searched, so a swatch placed in menuPanel by the two-row layout is not
		// found and selection stays as it was; the int tool is boxed and matched by Integer
		// equality.
		MyImageView mi = (MyImageView) panel.findViewWithTag(tool);
		if (mi != null && selectedButton != mi) {
			setSelectedButton(mi);

			activity.editor.invalidate();
			activity.topMenuController.zoomInfo.invalidate();
		}
	}

	/**
	 * True only when the selected button is the eraser of the current build; both being null gives
	 * false.
	 */
	public final boolean isEraserSelected() {
		return selectedButton != null && selectedButton == eraserButton;
	}

	public final boolean isPickingColor() {
		return pickingColor;
	}

	/**
	 * Pen input on: the eraser and colour picking end and the current pen's swatch is selected
	 * again. Off: no tool button stays selected.
	 */
	public final void setActive(boolean active) {
		if (active)
			selectToolFor(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
		else
			setSelectedButton(null);
	}

	/**
	 * Clears the selected tool and starts screen colour picking with a prompt in topMenu3;
	 * pickingColor stays true until a selection or rebuild clears it.
	 */
	public final void startColorPicking() {
		activity.topMenuController.enablePenOptions();
		if (selectedButton != null) {
			selectedButton.setSelected(false);
			selectedButton = null;
		}
		pickingColor = true;
		activity.topMenu3
				.show(activity.getString(R.string.pick_color_from_screen),
						activity.pauseIcon,
						new ScrollToStartListener(this),
						null, null, null, true, false, true,
						0,
						true, true);
	}

	/**
	 * Flips bold only while a text toolbar with fontSizeCube exists. The icons fall back to
	 * text-more when bold goes off while its icon is shown, or goes on while the no-format icon is
	 * shown.
	 */
	public final void toggleBold() {
		if (fontSizeCube != null) {
			AppSettings.styleBold = !AppSettings.styleBold;
			if ((!AppSettings.styleBold && activeStyleIcon == R.drawable.bold_b)
					|| (AppSettings.styleBold && activeStyleIcon == R.drawable.noformat_b))
				resetTextMoreIcons();
		}
	}

	@Override
	public void fling(int velocityX) {
		// flingEnabled is reset on each ACTION_DOWN; while it is false a fling is dropped and
		// onTouchEvent snaps to a page instead.
		if (flingEnabled) {
			super.fling(velocityX);
		}
	}

	/**
	 * Same rule as toggleBold, for italic.
	 */
	public final void toggleItalic() {
		if (fontSizeCube != null) {
			AppSettings.styleItalic = !AppSettings.styleItalic;
			if ((!AppSettings.styleItalic && activeStyleIcon == R.drawable.italic_b)
					|| (AppSettings.styleItalic && activeStyleIcon == R.drawable.noformat_b))
				resetTextMoreIcons();
		}
	}

	/**
	 * Same rule as toggleBold, for underline.
	 */
	public final void toggleUnderline() {
		if (fontSizeCube != null) {
			AppSettings.styleUnderline = !AppSettings.styleUnderline;
			if ((!AppSettings.styleUnderline && activeStyleIcon == R.drawable.u_b)
					|| (AppSettings.styleUnderline && activeStyleIcon == R.drawable.noformat_b))
				resetTextMoreIcons();
		}
	}

	/**
	 * Same rule as toggleBold, for strike-through.
	 */
	public final void toggleStrike() {
		if (fontSizeCube != null) {
			AppSettings.styleStrike = !AppSettings.styleStrike;
			if ((!AppSettings.styleStrike && activeStyleIcon == R.drawable.strike_b)
					|| (AppSettings.styleStrike && activeStyleIcon == R.drawable.noformat_b))
				resetTextMoreIcons();
		}
	}

	/**
	 * Puts the text-more icon back on each style cube that exists and forgets the remembered style
	 * icon.
	 */
	final void resetTextMoreIcons() {
		if (fontSizeCube != null) {
			activeStyleIcon = R.drawable.textmore_b;
			applyThemeIcon(fontSizeCube, R.drawable.textmore_b,
					R.drawable.textmore_w);
		}
		if (textMoreCube != null) {
			applyThemeIcon(textMoreCube, R.drawable.textmore_b,
					R.drawable.textmore_w);
		}
	}

	/**
	 * Turns two-row mode off. Only when the last build had a close button, and so used the two-row
	 * layout, is the toolbar rebuilt as one scrolling row; if that row still overflows,
	 * PageDownRunnable is posted 100ms later.
	 */
	public final void refreshAfterSettingChange() {
		AppSettings.set2RowMode(false);
		if (closeButton != null) {
			rebuildToolbar(AppSettings.currentNote != null
					&& AppSettings.currentNote.isDark());
			if (canAddToolItem()) {
				postDelayed(new PageDownRunnable(this), 100);
			}
		}
	}

	/**
	 * Moves zoomPercent up to the next table value. From 100 the downward scan stops at a[3] = 100
	 * and picks 120; a value above 27 but below 50, such as 40, finds nothing and becomes 50; 27
	 * or less grows by 15, for example 20 to 35. At 200 or above nothing changes.
	 */
	public final void increaseFontSize() {
		int[] a = new int[] { 50, 65, 80, 100, 120, 135, 150, 165, 180, 200 };
		if (AppSettings.zoomPercent < a[9]) {
			if (AppSettings.zoomPercent > a[0] - 23) {
				for (int i = 8; i >= 0; i--) {
					if (a[i] <= AppSettings.zoomPercent) {
						AppSettings.zoomPercent = a[i + 1];
						updateFontSizeLabel();
						return;
					}
				}
				AppSettings.zoomPercent = a[0];
				updateFontSizeLabel();
			} else {
				AppSettings.zoomPercent += 15;
				updateFontSizeLabel();
			}
		}
	}

	/**
	 * Moves zoomPercent down to the previous table value. From 100 the upward scan stops at a[3] =
	 * 100 and picks 80; 210 finds no larger entry and becomes 200; 230 or more shrinks by 20, for
	 * example 250 to 230. At 50 or below nothing changes.
	 */
	public final void decreaseFontSize() {
		int[] a = new int[] { 50, 65, 80, 100, 120, 135, 150, 165, 180, 200 };
		if (AppSettings.zoomPercent > a[0]) {
			if (AppSettings.zoomPercent < a[9] + 30) {
				for (int i = 1; i < a.length; i++) {
					if (a[i] >= AppSettings.zoomPercent) {
						AppSettings.zoomPercent = a[i - 1];
						updateFontSizeLabel();
						return;
					}
				}
				AppSettings.zoomPercent = a[9];
				updateFontSizeLabel();
			} else {
				AppSettings.zoomPercent -= 20;
				updateFontSizeLabel();
			}
		}
	}

	/**
	 * Shows the text-more icon at 100 percent, which needs a current note, and the formatted
	 * factor otherwise, such as 1.2 for 120.
	 */
	final void updateFontSizeLabel() {
		if (fontSizeCube != null) {
			if (AppSettings.zoomPercent == 100) {
				fontSizeCube.setDrawable(activity.getResources().getDrawable(
						AppSettings.currentNote.isDark() ? R.drawable.textmore_b
								: R.drawable.textmore_w));
			} else {
				fontSizeCube.setText(percentFormat
						.format(AppSettings.zoomPercent / 100f));
			}
		}
	}

	public final void updateAlignIcon() {
		if (alignButton != null && AppSettings.currentNote != null) {
			boolean bDark = AppSettings.currentNote.isDark();
			// Normal alignment points to the leading side: left for left-to-right notes, right for
			// right-to-left ones. Opposite alignment mirrors this, and any other alignment shows
			// the middle icon.
			int res = AppSettings.layoutAlignment == Layout.Alignment.ALIGN_NORMAL ? (AppSettings.currentNote.rightToLeft
					? (bDark ? R.drawable.layright_b : R.drawable.layright_w)
					: (bDark ? R.drawable.layleft_b : R.drawable.layleft_w))
					: (AppSettings.layoutAlignment == Layout.Alignment.ALIGN_OPPOSITE
							? (AppSettings.currentNote.rightToLeft
									? (bDark ? R.drawable.layleft_b
											: R.drawable.layleft_w)
									: (bDark ? R.drawable.layright_b
											: R.drawable.layright_w))
							: (bDark ? R.drawable.laymiddle_b
									: R.drawable.laymiddle_w));
			alignButton.setImageResource(res);
			ViewUtils.styleIcon(alignButton);
		}
	}

	/**
	 * Enables undo and redo from the history manager and drops any pending message 1, so a refresh
	 * queued by scheduleUndoRedoRefresh does not follow this one.
	 */
	public final void refreshUndoRedoState() {
		if (undoButton == null || redoButton == null || activity == null)
			return;

		handler.removeMessages(1);

		boolean u = activity.historyManager.canUndo();
		boolean r = activity.historyManager.canRedo();

		ViewUtils.setEnabled(undoButton, u);
		ViewUtils.setEnabled(redoButton, r);

		if (activity.currentMode != 0
				&& activity.currentMode == 6) {
		}
	}

	/**
	 * Each call replaces the pending message 1, so a burst of calls leaves a single message 500ms
	 * after the last one.
	 */
	public final void scheduleUndoRedoRefresh() {
		handler.removeMessages(1);
		handler.sendMessageDelayed(handler.obtainMessage(1), 500);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Paints the slot grid behind the buttons. The canvas is already shifted by the scroll
		// position, so drawing from getScrollX keeps the grid still while the buttons scroll over
		// it.
		if (slotCount > 0 && AppSettings.currentNote != null) {
			int lc;
			// Notes with flag 1 take the theme line colour as it is; others resolve it through the
			// note.
			if (AppSettings.currentNote.hasFlag(1)) {
				lc = ThemeColors.lineColor;
			} else {
				lc = AppSettings.currentNote.resolveColor(ThemeColors.lineColor);
			}
			int offsetX = getScrollX();
			int units = (int) (38 * AppSettings.density);
			// The 38dp band is centred vertically in the view.
			int offsetY = (getHeight() - units) / 2;
			ThemeColors.fillPaint
					.setColor(41975936);
			canvas.drawRect(offsetX, offsetY, offsetX + getWidth()
					- AppSettings.density, offsetY + units, ThemeColors.fillPaint);
			separatorPaint.setColor(lc);
			// One separator at each inner slot boundary, slotCount - 1 in all.
			for (int i = 1; i < slotCount; i++) {
				canvas.drawLine(offsetX + i * units, offsetY, offsetX + i
						* units, offsetY + units, separatorPaint);
			}
			// The outline mixes 20 percent accent colour with 80 percent line colour and is inset
			// by half a density unit, so its stroke stays inside the band.
			separatorPaint.setColor(blendColors(
					ThemeColors.accentColor, lc));
			canvas.drawRect(offsetX + AppSettings.density / 2f, offsetY,
					(offsetX + getWidth() - AppSettings.density / 2f), offsetY
							+ units, separatorPaint);
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The intercept decision is left to the superclass; ACTION_DOWN only records where the
		// gesture started and clears the fling and consumed flags.
		boolean r = super.onInterceptTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			flingEnabled = false;
			touchDownX = ev.getRawX();
			touchConsumed = false;
		}
		return r;
	}

	/**
	 * Raw X of the last ACTION_DOWN, compared with the release point to tell the swipe direction.
	 */
	private float touchDownX;
	/**
	 * When true, onTouchEvent reports events as handled without passing them to the superclass; it
	 * is cleared on each ACTION_DOWN.
	 */
	private boolean touchConsumed;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The cast requires LinearLayout params, so this view must sit directly in a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
		int width = widthMeasureSpec;
		// A MATCH_PARENT or WRAP_CONTENT width is replaced by an exact width of
		// computeContentWidth minus the right margin.
		if (params.width < 0) {
			width = View.MeasureSpec.makeMeasureSpec(
					computeContentWidth(activity.topMenuController.wideLayout,
							activity.topMenuController.hasVerticalRoom)
							- params.rightMargin,
					View.MeasureSpec.EXACTLY);
		}
		super.onMeasure(width, heightMeasureSpec);
	}

	/**
	 * Gate for fling, cleared on every ACTION_DOWN.
	 */
	private boolean flingEnabled;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean b;
		if (touchConsumed) {
			b = true;
		} else {
			b = super.onTouchEvent(ev);

			if (flingEnabled || slotCount == 0) {
				// ignore fling
			} else {
				int action = ev.getAction();
				// After a handled release or cancel, a scroll position strictly inside the range
				// is snapped to a page boundary, one page being slotCount slots.
				if (b && (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL)) {
					int offsetX = getScrollX();
					int sx = computeHorizontalScrollRange()
							- computeHorizontalScrollExtent();

					if (offsetX > 0 && offsetX < sx) {
						int size = (int) (AppSettings.density * 38 * slotCount);
						int offsetXUnit = offsetX % size;
						if (offsetXUnit != 0) {
							// hit to next or prev, or restore
							int target;
							// A finger that moved right scrolls back to the start of the current
							// page; otherwise the view scrolls forward to the next page, capped at
							// the end of the range. At density 2 with 5 slots a page is 380 px:
							// from 500 with range 1000, a left swipe moves by 260 to 760 and a
							// right one by -120 to 380; from 900, the 240 is capped to 100.
							if (ev.getRawX() > touchDownX) { // swipe to right
								target = -offsetXUnit;
							} else { // swipe to left
								target = size - offsetXUnit;
								if (target > sx - offsetX)
									target = sx - offsetX;
							}
							scrollByAnimated(target);
						}
					}
				}
			}
		}
		return b;
	}

	/**
	 * Moves of up to 20dp, where a tenth of the distance is at most 2dp, use smoothScrollBy.
	 * Longer moves run a ScrollAnimator given the current offset, a tenth of the distance and the
	 * full distance. Returns true only in the animator case.
	 */
	private boolean scrollByAnimated(int target) {
		boolean b = false;
		int offsetX = getScrollX();
		float estimated = target / 10f;
		if (Math.abs(estimated) <= 2 * AppSettings.density) {
			smoothScrollBy(target, 0);
		} else {
			ScrollAnimator sa = new ScrollAnimator(this, offsetX, estimated,
					target);
			sa.start();
			b = true;
		}
		return b;
	}

	/* Maps a zoom menu item to its percentage. */
	static void markSelected(View view) {
		if (view.getId() == R.id.x05) {
			AppSettings.zoomPercent = 50;
		} else if (view.getId() == R.id.x065) {
			AppSettings.zoomPercent = 65;
		} else if (view.getId() == R.id.x08) {
			AppSettings.zoomPercent = 80;
		} else if (view.getId() == R.id.x1) {
			AppSettings.zoomPercent = 100;
		} else if (view.getId() == R.id.x12) {
			AppSettings.zoomPercent = 120;
		} else if (view.getId() == R.id.x135) {
			AppSettings.zoomPercent = 135;
		} else if (view.getId() == R.id.x15) {
			AppSettings.zoomPercent = 150;
		} else if (view.getId() == R.id.x165) {
			AppSettings.zoomPercent = 165;
		} else if (view.getId() == R.id.x18) {
			AppSettings.zoomPercent = 180;
		} else {
			// Any other id sets 200.
			AppSettings.zoomPercent = 200;
		}
	}

	/**
	 * Ends colour picking and always returns false.
	 */
	static boolean clearSelectionState(MenuScrollView view) {
		view.pickingColor = false;
		return false;
	}

	/**
	 * Debounces message 2 in the same way as scheduleUndoRedoRefresh.
	 */
	public final void scheduleWidthCheck() {
		handler.removeMessages(2);
		handler.sendMessageDelayed(handler.obtainMessage(2), 500);
	}

	/**
	 * Puts moreButton, with the icon for the note's theme, at the end of menuPanel.
	 */
	private void showMoreButton(boolean bDark) {
		moreButton
				.setImageResource(bDark ? R.drawable.unclose_b : R.drawable.unclose_w);
		ViewUtils.styleIcon(moreButton);
		// addView throws when moreButton still has a parent; the exception is ignored and the
		// button stays where it is.
		try {
			menuPanel.addView(moreButton);
		} catch (Exception e) {
		}
	}

}
