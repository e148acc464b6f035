/*
 * Reads the saved settings once and sets each check view's selected state from them. Each check
 * and its text label share a single listener, so a tap on either flips the same option. The
 * listeners get this panel, whose gridContainerCheck and fillBar fields they can reach.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.widget.ImageView;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Binds the paint panel (nest_menu_paint_layout): grid, palm rejection, smooth paint, shape
 * recognition and no-fill, each kept in AppSettings.
 */
public final class DrawingSettingsPanel {
	final Activity activity;
	final View gridContainerCheck;
	final View fillBar;

	public DrawingSettingsPanel(Activity activity) {
		this.activity = activity;
		AppSettings settings = AppSettings.load(activity);
		gridContainerCheck = activity.findViewById(R.id.paint_grid_check);
		// defGrid is an int, and any non-zero value shows as checked.
		gridContainerCheck.setSelected(settings.defGrid != 0);
		ModeToggleListener grid = new ModeToggleListener(this);
		gridContainerCheck.setOnClickListener(grid);
		activity.findViewById(R.id.paint_grid_txt).setOnClickListener(grid);

		ImageView palm = (ImageView) activity.findViewById(R.id.paint_palm_check);
		palm.setSelected(settings.palmRejected);
		ViewToggleListener palmListener = new ViewToggleListener(this, palm);
		palm.setOnClickListener(palmListener);
		activity.findViewById(R.id.paint_palm_txt).setOnClickListener(palmListener);

		ImageView smooth = (ImageView) activity.findViewById(R.id.paint_smooth_check);
		smooth.setSelected(settings.smoothPaint);
		ImageToggleListener smoothListener = new ImageToggleListener(this, smooth);
		smooth.setOnClickListener(smoothListener);
		activity.findViewById(R.id.paint_smooth_txt).setOnClickListener(smoothListener);

		View shape = activity.findViewById(R.id.paint_shape_check);
		shape.setSelected(settings.recogShape);
		PlainViewToggleListener shapeListener = new PlainViewToggleListener(this, shape);
		shape.setOnClickListener(shapeListener);
		activity.findViewById(R.id.paint_shape_txt).setOnClickListener(shapeListener);

		fillBar = activity.findViewById(R.id.paint_fill_bar);
		// The check shows the opposite of defFill: it is selected when filling is off.
		fillBar.findViewById(R.id.no_fill_check).setSelected(!settings.defFill);
		// Here the whole bar takes the click, not the check inside it.
		fillBar.setOnClickListener(new NoFillToggleListener(this));
	}
}
