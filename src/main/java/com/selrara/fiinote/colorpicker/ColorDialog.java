package com.selrara.fiinote.colorpicker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * The colour popup of the editors: sixteen swatches (1 to 8 the theme colours, 15 a custom one,
 * 16 the highlight) and a preview; in pen mode also the pen width. What was picked is saved and
 * applied when the popup closes.
 */
public final class ColorDialog implements ColorPreview.Source {
	final Context context;
	int color;
	int colorIndex = -1;
	boolean penMode;
	int penId;
	int penSetting;
	float penWidth;
	ColorView[] colorViews;
	private PopupWindow popup;

	public ColorDialog(Context context) {
		this.context = context;
	}

	@Override
	public final int previewColor() {
		return color | 0xFF000000;
	}

	/**
	 * The colour popup; penMode also offers the pen width and keeps the colour for the pen.
	 */
	public final void show(View anchor, float x, boolean penMode) {
		open(anchor, x, penMode, false, false);
	}

	/**
	 * The colour popup of a toolbar cube; fromSubmenu tells that a text selection is coloured. In
	 * drawing it is the pen's popup, its colour the cube's.
	 */
	public final void showPopup(View anchor, float x, boolean fromSubmenu) {
		open(anchor, x, context instanceof FiiNote && ((FiiNote) context).currentMode == 3, fromSubmenu, false);
	}

	/**
	 * The settings popup of the current pen: colour, width and pressure; saved on close.
	 */
	public final void select(View anchor, float x) {
		open(anchor, x, true, false, true);
	}

	private void open(View anchor, float x, boolean penMode, boolean fromSubmenu, boolean settings) {
		dismiss();
		EditorHost host = (EditorHost) context;
		ColorPicker palette = host.getColorPalette();
		this.penMode = penMode;
		penId = palette.getCurrentPenId();
		ItemKinds kind = Constants.ItemRendererRegistry.getRenderer(palette.getPenType(penId));
		float defWidth = kind instanceof DrawableResolver ? ((DrawableResolver) kind).getSize() : 3;
		penWidth = palette.getPenWidth(penId, defWidth);
		penSetting = palette.getPenSetting(penId, 0);
		color = penId >= 82 && penId <= 85 && penMode ? palette.getCustomPenColor(penId - 82) : palette.getColor();
		int current = palette.getCurrentColorIndex();
		colorIndex = current >= 1 && current <= 16 ? current : -1;

		float d = AppSettings.density;
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(0xFFF5F5F5);
		int pad = (int) (6 * d);
		box.setPadding(pad, pad, pad, pad);
		ColorPreview preview = new ColorPreview(context);
		preview.setSource(this);
		box.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (24 * d)));
		ColorSelectListener listener = new ColorSelectListener(this, preview);
		colorViews = new ColorView[16];
		for (int row = 0; row < 2; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int i = row * 8; i < row * 8 + 8; i++) {
				ColorView cv = new ColorView(context);
				cv.setTag(String.valueOf(i + 1));
				// the highlight swatch: 15 on the editor screen, 16 elsewhere (SaveColorOnDismiss);
				// none in select mode, whose items take the palette's 15
				cv.setColor(i + 1 == (context instanceof FiiNote ? ((FiiNote) context).currentMode == 4 ? 0 : 15 : 16) ? AppSettings.load(context).highlightColor : palette.getColor(i + 1));
				cv.setSelected(i + 1 == colorIndex);
				cv.setCallback(listener);
				colorViews[i] = cv;
				line.addView(cv, new LinearLayout.LayoutParams((int) (32 * d), (int) (32 * d)));
			}
			box.addView(line);
		}
		if (penMode) {
			SeekBar width = new SeekBar(context);
			width.setMax(40);
			width.setProgress((int) penWidth);
			width.setOnSeekBarChangeListener(new WidthListener(this));
			box.addView(width, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		popup = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		if (settings)
			popup.setOnDismissListener(new SaveSettingsOnDismiss(this));
		else
			popup.setOnDismissListener(new SaveColorOnDismiss(this, fromSubmenu, anchor));
		if (anchor != null)
			popup.showAsDropDown(anchor, (int) x, 0);
		else
			popup.showAtLocation(host.getEditor(), Gravity.BOTTOM | Gravity.LEFT, (int) x, 0);
	}

	public final void dismiss() {
		if (popup != null && popup.isShowing())
			popup.dismiss();
		popup = null;
	}

	static final class WidthListener implements SeekBar.OnSeekBarChangeListener {
		final ColorDialog owner;

		WidthListener(ColorDialog owner) {
			this.owner = owner;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser)
				owner.penWidth = progress < 1 ? 1 : progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	}
}
