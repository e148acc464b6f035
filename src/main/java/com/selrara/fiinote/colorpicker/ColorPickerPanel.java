/*
 * Builds the colour panel from the views of the given layout and keeps the pick as an opaque RGB
 * in color plus a separate alpha, which getColor joins for the preview, for applyCurrent and for
 * isChanged against the opening value. The constructor wires the hue, saturation and alpha bars,
 * two rows of eight swatches loaded from palette indexes 1 to 16, the buttons, and one PenView per
 * toolbar pen id plus a last one for id 7. Swatch taps and saturation drags rewrite color and the
 * shared hsv array, then repaint the bar backgrounds and the preview. The slot chooser is kept in
 * slotDialog so that dismiss can close it.
 */
package com.selrara.fiinote.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * The colour panel of the nested settings menu (R.layout.color_picker_layout): hue, saturation
 * and alpha bars, sixteen swatches (16 is the custom colour), hex entry, transparent, default
 * and no-fill, and the pens with the custom pen slots. color is opaque, alpha 0 to 255; the
 * caller reads color, alpha and fill when the panel closes.
 */
public final class ColorPickerPanel implements ColorPreview.Source {
	final View rootView;
	final Activity activity;
	final ColorPicker settings;
	public final int mode;
	/**
	 * Kept opaque: the constructor and the swatch listener set the top byte, and HSVToColor
	 * returns an opaque colour, so transparency lives only in alpha (0 to 255).
	 */
	public int color;
	public int alpha;
	public boolean fill;
	/**
	 * Maps bar progress 0 to 100 onto alpha 0 to 255, e.g. progress 40 gives 102.
	 */
	final float alphaScale = 2.55f;
	/**
	 * Hue, saturation and value of the pick, shared by the bar listeners; it is rebuilt from color
	 * whenever a swatch is picked.
	 */
	final float[] hsv = new float[3];
	int hue;
	/**
	 * The picked swatch as its 1-based palette index (the view is colorViews[colorIndex - 1]), or
	 * 0 for none.
	 */
	int colorIndex;
	final ColorView[] colorViews = new ColorView[16];
	final ColorPreview preview;
	final SeekBar hueBar;
	final SeekBar saturationBar;
	final SeekBar alphaBar;
	final View[] penViews;
	/**
	 * The pen id from the tag of the PenView last tapped; it starts as the current pen id.
	 */
	int penKind;
	/**
	 * Custom slot chosen in the slot chooser, 0 to 3, or -1; openSlotChooser resets it on each
	 * opening.
	 */
	int selectedSlot = -1;
	AlertDialog slotDialog;
	/**
	 * The ARGB at opening, built the same way getColor builds it, so an untouched panel reports no
	 * change.
	 */
	private final int startColor;

	public ColorPickerPanel(View panelView, Activity activity, int mode, int color, int alpha) {
		this.rootView = panelView;
		this.activity = activity;
		// Hosts without an editor palette (the browser) read the stored palette.
		this.settings = activity instanceof EditorHost ? ((EditorHost) activity).getColorPalette() : new ColorPicker(activity);
		this.mode = mode;
		// The incoming colour's own top byte is dropped; transparency comes only from the alpha
		// argument.
		this.color = color | 0xFF000000;
		this.alpha = alpha;
		this.fill = AppSettings.load(activity).defFill;
		this.startColor = (alpha << 24) | (color & 0xFFFFFF);
		Color.colorToHSV(this.color, hsv);
		// Whole degrees, truncated: a hue of 210.7 becomes 210, matching the hue bar's 0 to 359
		// range.
		hue = (int) hsv[0];

		preview = (ColorPreview) panelView.findViewById(R.id.cp_preview);
		preview.setSource(this);
		hueBar = (SeekBar) panelView.findViewById(R.id.cp_hue);
		hueBar.setMax(359);
		hueBar.setOnSeekBarChangeListener(new HueSeekListener(this));
		saturationBar = (SeekBar) panelView.findViewById(R.id.cp_saturation);
		saturationBar.setMax(100);
		saturationBar.setOnSeekBarChangeListener(new SaturationSeekListener(this));
		alphaBar = (SeekBar) panelView.findViewById(R.id.cp_alpha);
		alphaBar.setMax(100);
		alphaBar.setOnSeekBarChangeListener(new AlphaSeekListener(this));

		LinearLayout swatches = (LinearLayout) panelView.findViewById(R.id.cp_swatches);
		ColorSelectionCallback pick = new SwatchListener(this);
		float d = AppSettings.density;
		// Swatch i (0-based) shows palette index i + 1; its tag keeps that index as a string for
		// the swatch listener.
		for (int row = 0; row < 2; row++) {
			LinearLayout line = new LinearLayout(activity);
			for (int i = row * 8; i < row * 8 + 8; i++) {
				ColorView cv = new ColorView(activity);
				cv.setTag(String.valueOf(i + 1));
				cv.setColor(settings.getColor(i + 1));
				cv.setCallback(pick);
				colorViews[i] = cv;
				// Zero width with weight 1 gives eight equal cells in a row, each 32 dp high.
				line.addView(cv, new LinearLayout.LayoutParams(0, (int) (32 * d), 1));
			}
			swatches.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Only the first swatch equal to the opening colour is framed; with no match colorIndex
		// stays 0.
		for (int i = 0; i < colorViews.length; i++) {
			if (colorViews[i].getColor() == this.color) {
				colorIndex = i + 1;
				colorViews[i].setSelected(true);
				break;
			}
		}

		panelView.findViewById(R.id.cp_hex).setOnClickListener(new HexInputClickListener(this, activity));
		panelView.findViewById(R.id.cp_transparent).setOnClickListener(new TransparentClickListener(this, activity));
		panelView.findViewById(R.id.cp_clear_alpha).setOnClickListener(new ClearAlphaClickListener(this));
		panelView.findViewById(R.id.cp_default).setOnClickListener(new DefaultColorClickListener(this, activity));
		panelView.findViewById(R.id.no_fill).setOnClickListener(new NoFillToggleListener(this));
		// The check mark shows as selected when filling is off.
		panelView.findViewById(R.id.no_fill_check).setSelected(!fill);
		panelView.findViewById(R.id.cp_pen_mode).setOnClickListener(new ColorModeClickListener(this));
		panelView.findViewById(R.id.cp_paint_menu).setOnClickListener(new OpenPaintMenuListener(this, activity));

		// The pens with the four custom slots, then the eraser: slot n is at length - 5 + n.
		int[] slots = settings.slots();
		LinearLayout pens = (LinearLayout) panelView.findViewById(R.id.cp_pens);
		// One view more than the slots, for the entry appended after them.
		penViews = new View[slots.length + 1];
		penKind = settings.getCurrentPenId();
		for (int i = 0; i <= slots.length; i++) {
			int id = i < slots.length ? slots[i] : 7;
			PenView pv = new PenView(activity);
			int kind = settings.getPenType(id);
			// An empty custom slot (type -1) shows the icon of kind 1.
			pv.setImageResource(DrawableResolver.getIconResource(kind == -1 ? 1 : kind, 0));
			// Only the custom slots 82 to 85 get a colour dot, with slot number id - 82.
			if (id >= 82 && id <= 85)
				pv.setPen(id - 82, settings.getCustomPenColor(id - 82));
			pv.setTag(Integer.valueOf(id));
			pv.setSelected(id == penKind);
			pv.setOnClickListener(new PenClickListener(this));
			penViews[i] = pv;
			pens.addView(pv, new LinearLayout.LayoutParams(0, (int) (38 * d), 1));
		}

		// hsv is already filled by colorToHSV above; updateHue reads hsv[2] for the gradient, and
		// the saturation position comes from hsv[1].
		hueBar.setProgress(hue);
		updateSaturationPanel();
		updateHue(hue);
		// Alpha 128 gives progress round(50.2) = 50.
		alphaBar.setProgress(alphaToProgress(alphaScale, alpha));
		updateAlphaBar();
	}

	@Override
	public final int previewColor() {
		return getColor();
	}

	/**
	 * The colour picked, with its alpha.
	 */
	public final int getColor() {
		return (alpha << 24) | (color & 0xFFFFFF);
	}

	public final boolean isChanged() {
		// Alpha counts too: changing only the transparency makes the panel changed.
		return getColor() != startColor;
	}

	/**
	 * A panel that is closing no longer redraws its preview.
	 */
	public final void setShowing(boolean showing) {
		// With a null source the preview draws the checkerboard alone.
		preview.setSource(showing ? this : null);
	}

	/**
	 * Closes the slot chooser if it is open.
	 */
	public final void dismiss() {
		if (slotDialog != null && slotDialog.isShowing())
			slotDialog.dismiss();
		// Cleared even when the dialog was already hidden, so a later call does nothing.
		slotDialog = null;
	}

	static int progressToAlpha(float scale, int progress) {
		int a = Math.round(progress * scale);
		// The clamp keeps alpha within a byte whatever scale or progress is passed; with 2.55,
		// progress 100 rounds to 255.
		return a > 255 ? 255 : a;
	}

	static int alphaToProgress(float scale, int alpha) {
		// The inverse, rounded: alpha 255 gives 100, 102 gives 40.
		return Math.round(alpha / scale);
	}

	/**
	 * The saturation bar runs from grey to the pure hue.
	 */
	final void updateHue(int hue) {
		// Full saturation at the current value, but a value under 0.2 is raised to 1 so a
		// near-black pick still shows a visible gradient; the saturation drag makes the same
		// raise.
		int pure = Color.HSVToColor(new float[] { hue, 1f, hsv[2] < 0.2f ? 1f : hsv[2] });
		saturationBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFFFFFFFF, pure }));
	}

	final void updateSaturationPanel() {
		// Saturation 0 to 1 becomes progress 0 to 100, truncated: 0.456 gives 45.
		saturationBar.setProgress((int) (hsv[1] * 100));
	}

	final void setHueProgress(int hue) {
		this.hue = hue;
		hueBar.setProgress(hue);
	}

	/**
	 * The alpha bar shows the colour from clear to opaque.
	 */
	final void updateAlphaBar() {
		// From the same RGB with alpha 0 on the left to fully opaque on the right.
		alphaBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { color & 0xFFFFFF, color | 0xFF000000 }));
	}

	/**
	 * Swatch 16 holds the custom colour: it is stored and becomes the picked swatch.
	 */
	static void refreshCustomColor(ColorPickerPanel panel) {
		android.content.SharedPreferences.Editor e = panel.settings.prefs.edit();
		// Stored under palette index 16, the index getColor(16) and swatch 16 read.
		ColorPicker.putColor(e, "16", panel.color);
		e.apply();
		panel.colorIndex = 16;
	}

	/**
	 * Gives the panel's colour to the current pen; refresh also redraws the page behind.
	 */
	final void applyCurrent(boolean refresh) {
		// ColorPicker.setColor moves a current index below 100 to 100, stores this ARGB there and
		// gives it to the current pen.
		settings.setColor((alpha << 24) | (color & 0xFFFFFF));
		// Only a FiiNote host has a page frame to redraw.
		if (refresh && activity instanceof com.selrara.fiinote.editor.FiiNote)
			((com.selrara.fiinote.editor.FiiNote) activity).pageScrollFrame.refresh(true);
	}

	/**
	 * Opens the settings of the custom pen picked (or of the slot chosen) in the editor's pen
	 * popup.
	 */
	static void openCustomPen(ColorPickerPanel panel) {
		// A tapped custom pen wins; otherwise the slot chosen in the chooser, or slot 0 when none:
		// penKind 5 with selectedSlot 2 gives 84.
		int penId = panel.penKind >= 82 && panel.penKind <= 85 ? panel.penKind : 82 + (panel.selectedSlot < 0 ? 0 : panel.selectedSlot);
		// Stores penId as the current pen and loads its width and colour; the result is not used
		// here.
		panel.settings.selectColor(panel.activity, penId);
		// The four custom slot views sit just before the last view: with eight views, pen 84 is at
		// 8 - 5 + 2 = 5.
		View anchor = panel.penViews[panel.penViews.length - 5 + (penId - 82)];
		if (panel.activity instanceof FiiNoteBase)
			((FiiNoteBase) panel.activity).colorController.select(anchor, 0f);
	}

	/**
	 * Asks which custom slot takes the pen kind and colour now picked.
	 */
	static void openSlotChooser(ColorPickerPanel panel) {
		// Labels 1 to 4 stand for slots 0 to 3.
		String[] labels = new String[4];
		for (int i = 0; i < 4; i++)
			labels[i] = String.valueOf(i + 1);
		ListView list = new ListView(panel.activity);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(panel.activity, android.R.layout.simple_list_item_single_choice, labels));
		list.setOnItemClickListener(new ItemSelectListener(panel));
		panel.selectedSlot = -1;
		panel.slotDialog = new AlertDialog.Builder(panel.activity).setView(list)
				.setPositiveButton(android.R.string.ok, new DismissClickListener(panel))
				.setNeutralButton(R.string.edit, new EmptyClickListenerB(panel))
				.setNegativeButton(android.R.string.cancel, new EmptyClickListenerC(panel)).create();
		// AlertDialog buttons exist only once the dialog is shown, so their listeners are swapped
		// in from the show listener.
		panel.slotDialog.setOnShowListener(new DialogShowListener(panel));
		panel.slotDialog.show();
	}

	/**
	 * Buttons that must not close the chooser by themselves get their own listeners here.
	 */
	final void onDialogShown() {
		slotDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ApplyClickListener(this));
		slotDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new CloseClickListener(this));
	}

	static final class SwatchListener implements ColorSelectionCallback {
		final ColorPickerPanel owner;

		SwatchListener(ColorPickerPanel owner) {
			this.owner = owner;
		}

		@Override
		public void onColorSelected(ColorView colorView) {
			// The previously framed swatch, if any, loses its frame first.
			if (owner.colorIndex > 0)
				owner.colorViews[owner.colorIndex - 1].setSelected(false);
			colorView.setSelected(true);
			owner.colorIndex = Integer.valueOf((String) colorView.getTag()).intValue();
			owner.color = colorView.getColor() | 0xFF000000;
			// A fully transparent pick becomes opaque when a swatch is tapped; any other alpha is
			// kept.
			if (owner.alpha == 0)
				owner.alpha = 255;
			Color.colorToHSV(owner.color, owner.hsv);
			// hsv must be refreshed first: the hue bar, the saturation position and the saturation
			// gradient all read it.
			owner.setHueProgress((int) owner.hsv[0]);
			owner.updateSaturationPanel();
			owner.updateHue(owner.hue);
			owner.alphaBar.setProgress(alphaToProgress(owner.alphaScale, owner.alpha));
			owner.updateAlphaBar();
			owner.preview.invalidate();
		}

		@Override
		public void onSelectionCleared() {
			if (owner.colorIndex > 0)
				owner.colorViews[owner.colorIndex - 1].setSelected(false);
			// No swatch is marked as picked afterwards.
			owner.colorIndex = 0;
		}
	}

	static final class SaturationSeekListener implements SeekBar.OnSeekBarChangeListener {
		final ColorPickerPanel owner;

		SaturationSeekListener(ColorPickerPanel owner) {
			this.owner = owner;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only user drags change the colour; the setProgress calls made by
			// updateSaturationPanel arrive with fromUser false and cause no feedback.
			if (fromUser) {
				owner.hsv[1] = progress / 100f;
				// A very dark colour would barely change with saturation, so its value jumps to 1:
				// black dragged to 100 becomes the full, bright hue.
				if (owner.hsv[2] < 0.2f)
					owner.hsv[2] = 1f;
				owner.color = Color.HSVToColor(owner.hsv);
				owner.updateAlphaBar();
				owner.preview.invalidate();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	}

	static final class PenClickListener implements View.OnClickListener {
		final ColorPickerPanel owner;

		PenClickListener(ColorPickerPanel owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(View v) {
			for (View pv : owner.penViews)
				pv.setSelected(pv == v);
			owner.penKind = ((Integer) v.getTag()).intValue();
		}
	}
}
