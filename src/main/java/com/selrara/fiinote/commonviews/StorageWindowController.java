/*
 * Shows and hides a storage-location window, inflated on first use from a ViewStub in the host
 * activity. show records the current location mode and whether the window was opened for a move,
 * then sets buttons, checks the matching radio button and builds the welcome text. The listeners
 * it creates reach back into this controller through package-visible fields. For a FiiNote host
 * opened with move set, showing may lock the editor and hiding reloads the activity.
 */
package com.selrara.fiinote.commonviews;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.widgets.ViewUtils;

public final class StorageWindowController {
	public ScrollGuideLayout guideLayout;
	Activity activity;
	RadioButton privRadio;
	RadioButton pubRadio;
	RadioButton extRadio;
	TextView selectText;
	TextView welcomeText;
	View selectBar;
	RadioGroup radioGroup;
	Button skipButton;
	Button okButton;
	/**
	 * -1 for welcome,
	 * 0 for private,
	 * 1 for public,
	 * 2 for external sd card
	 */
	int mode;
	private boolean fromMove;

	public StorageWindowController(Activity parent) {
		activity = parent;
	}

	public void show(int where, boolean move) {
		// Views are looked up only on the first call. updateSkipColor uses skipButton, so show
		// must run first.
		if (guideLayout == null && guideLayout == null) {
			ViewStub inflater = (ViewStub)activity.findViewById(R.id.storage_window_stub);
			ViewInflater.inflate(inflater, R.layout.storage_window);
			guideLayout = (ScrollGuideLayout)activity.findViewById(R.id.storage_window);
			privRadio = (RadioButton)activity.findViewById(R.id.priv_save);
			pubRadio = (RadioButton)activity.findViewById(R.id.pub_save);
			extRadio = (RadioButton)activity.findViewById(R.id.ext_sdcard);
			// The external card option is disabled, though mode 2 still checks it.
			ViewUtils.setEnabled(extRadio, false);
			radioGroup = (RadioGroup)activity.findViewById(R.id.storage_radio);
			welcomeText = (TextView)activity.findViewById(R.id.storage_welcome);
			selectText = (TextView)activity.findViewById(R.id.storage_select);
			selectBar = activity.findViewById(R.id.storage_select_bar);
			TextView tv = (TextView)activity.findViewById(R.id.priv_save_tip);
			tv.getPaint().setTextSkewX(-0.25f);
			tv = (TextView)activity.findViewById(R.id.pub_save_tip);
			tv.getPaint().setTextSkewX(-0.25f);
			tv = (TextView)activity.findViewById(R.id.not_support);
			tv.getPaint().setTextSkewX(-0.25f);
			skipButton = (Button)activity.findViewById(R.id.storage_skip);
			okButton = (Button)activity.findViewById(R.id.storage_ok);
		}

		mode = where;
		fromMove = move;
		// The editor is locked only when the settings instance exists and autoPause is on.
		if (activity instanceof FiiNote && fromMove && AppSettings.instance != null && AppSettings.load(activity).autoPause) {
			((FiiNote)activity).editor.setLocked(true);
		}

		guideLayout.show(activity instanceof FiiNote && fromMove ? new StorageCancelRunnable(this) : null, 0xff7fd6e5);
		// When opened for a move, only skip is offered and the selection bar is hidden. Otherwise
		// OK is shown with the change-path label.
		okButton.setVisibility(fromMove ? View.GONE : View.VISIBLE);
		okButton.setText(R.string.modify_save_path);
		// Skip reads as cancel except when the window is opened for a move or the data is in
		// public storage.
		skipButton.setText(!fromMove && mode != 1 ? android.R.string.cancel : R.string.skip2);
		selectBar.setVisibility(fromMove ? View.GONE : View.VISIBLE);
		// The location in use starts checked.
		radioGroup.check(mode == 1 ? R.id.pub_save : mode == 2 ? R.id.ext_sdcard : R.id.priv_save);
		welcomeText.setVisibility(View.VISIBLE);
		// Starts in the 0xff00968c colour until the radio listener sees a change.
		updateSkipColor(true);

		SpannableStringBuilder ssb = SpanUtils.strong(activity.getString(R.string.save_welcome)+"\n\n");
		ssb.append(SpanUtils.styled(activity.getString(R.string.save_welcome2)));
		// Mode -1 shows only the welcome text. Other modes add a tip whose placeholders are filled
		// in.
		if (mode == -1) {
			welcomeText.setText(ssb);
		} else if (mode == 1) {
			ssb.append("\n\n" + activity.getString(R.string.save_move_tip1));
			// Each marker is searched for only after the previous replace, because swapping a
			// two-character marker for longer text shifts later offsets.
			int pos = TextUtils.indexOf(ssb, "%1");
			ssb.replace(pos, pos+2, SpanUtils.strong(activity.getString(R.string.pub_save)));
			pos = TextUtils.indexOf(ssb, "%2");
			ssb.replace(pos, pos+2, SpanUtils.colored(activity.getString(R.string.modify_save_path), 0xff00968c));
			pos = TextUtils.indexOf(ssb, "%3");
			ssb.replace(pos, pos+2, SpanUtils.colored(activity.getString(R.string.skip2), 0xff00968c));
			welcomeText.setText(ssb);
		} else {
			ssb.append("\n\n" + activity.getString(R.string.save_move_tip0));
			int pos = TextUtils.indexOf(ssb, "%s");
			// Mode 0 names private storage. Any other mode reaching here, such as 2, names the
			// external card.
			ssb.replace(pos, pos+2, SpanUtils.strong(activity.getString(mode == 0 ? R.string.priv_save : R.string.ext_sdcard)));
			welcomeText.setText(ssb);
		}

		// Listeners are set after the check above, so the initial check does not recolour the skip
		// button.
		radioGroup.setOnCheckedChangeListener(new StorageRadioListener(this));
		skipButton.setOnClickListener(new StorageSkipClickListener(this));
		okButton.setOnClickListener(new StorageOkClickListener(this));
	}

	public final void updateSkipColor(boolean change) {
		skipButton.setTextColor(change ? 0xff00968c : 0xff909090);
	}

	public final boolean isShowing() {
		return guideLayout != null && guideLayout.getVisibility() == View.VISIBLE;
	}

	public final void hide() {
		if (isShowing())
			guideLayout.hide(activity instanceof FiiNote && fromMove ? new StorageCloseRunnable(this) : null);
	}
}
