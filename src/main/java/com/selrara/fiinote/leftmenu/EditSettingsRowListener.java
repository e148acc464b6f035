/*
 * Each row of the edit settings gets one listener holding an action code. onClick switches on that
 * code to open a sub-panel through QuickLaunchPanel, show a dialog, or flip a stored option. Codes
 * without their own case, such as EDIT, fall to the default, which only calls enableStylusMode.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.dlg.CalcDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

/**
 * One edit-settings row: opens its panel or flips its option.
 */
final class EditSettingsRowListener implements View.OnClickListener {
	/**
	 * These are the row codes; only KEYBOARD through ADVANCED have a case of their own.
	 */
	static final int KEYBOARD = 0, HANDWRITE = 1, PAINT = 2, STYLUS = 3, CALC = 4, VOICE = 5, CAMERA = 6, DISPLAY = 7, ADVANCED = 8, EDIT = 9;
	final SettingsMenu menu;
	final int action;

	EditSettingsRowListener(SettingsMenu menu, int action) {
		this.menu = menu;
		this.action = action;
	}

	@Override
	public final void onClick(View v) {
		switch (action) {
		case KEYBOARD:
			QuickLaunchPanel.openKeyboardMenu(menu.activity, SettingsMenu.editSettingsAction);
			break;
		case HANDWRITE:
			QuickLaunchPanel.openWriteMenu(menu.activity, SettingsMenu.editSettingsAction);
			break;
		case PAINT:
			QuickLaunchPanel.openPaintMenu(menu.activity, SettingsMenu.editSettingsAction);
			break;
		case STYLUS:
			// The saved palm rejection value is read fresh from AppSettings and flipped, so the
			// row's view state plays no part.
			AppSettings.setPalmRejected(!AppSettings.load(menu.activity).palmRejected);
			AppSettings.previewState = 0;
			menu.enableStylusMode();
			break;
		case CALC:
			new CalcDialog(menu.activity).show();
			break;
		case VOICE:
			QuickLaunchPanel.startVoiceRecording(menu.activity);
			break;
		case CAMERA:
			AppSettings.setCameraHigh(!AppSettings.load(menu.activity).cameraHigh);
			// The row's selected state is set from the value read back after the write, so it
			// shows what was stored.
			v.setSelected(AppSettings.load(menu.activity).cameraHigh);
			break;
		case DISPLAY:
			if (menu.activity instanceof FiiNote)
				((FiiNote) menu.activity).dialogHelper.showText(R.string.help_dpi, true);
			break;
		case ADVANCED:
			// Each activity type owns its own pageScrollFrame, so the usage layout is shown
			// through whichever activity is running. Any other activity returns before the
			// settings panel is built.
			if (menu.activity instanceof FiiNote)
				((FiiNote) menu.activity).pageScrollFrame.showLayout(R.layout.nest_menu_usage_layout, true, true, SettingsMenu.pageSettingsAction, false);
			else if (menu.activity instanceof BrowserActivity)
				((BrowserActivity) menu.activity).pageScrollFrame.showLayout(R.layout.nest_menu_usage_layout, true, true, SettingsMenu.pageSettingsAction, false);
			else if (menu.activity instanceof CalendarActivity)
				((CalendarActivity) menu.activity).pageScrollFrame.showLayout(R.layout.nest_menu_usage_layout, true, true, SettingsMenu.pageSettingsAction, false);
			else
				return;
			// This is created only after showLayout has run, since the return above skips it when
			// no layout was shown.
			new LeftMenuSettingsPanel(menu.activity);
			break;
		default:
			menu.enableStylusMode();
			break;
		}
	}
}
