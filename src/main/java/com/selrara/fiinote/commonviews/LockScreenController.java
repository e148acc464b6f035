/*
 * Shows a full-screen lock over an activity for the folder given by primaryKey and secondaryKey,
 * and records, checks or confirms that folder's lock. start() and startConfirm() read the stored
 * lock through ActivityHelper. For "lock_device" they hand off to the system credential screen;
 * otherwise they inflate the lock window and set mode and savedInput. LockInputListener and the
 * bar click listeners then change mode and call back into verifyInput, hideWindow and onBack.
 * System screen results come back through onDeviceResult, which the hosting activity must call,
 * and which reads the keys back from AppSettings.
 */
package com.selrara.fiinote.commonviews;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.LockPatternViewEx;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.PayBarController;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

public final class LockScreenController {
	Activity activity;

	/**
	 * Stays null until the window is first shown; isShowing treats null as hidden.
	 */
	private View lockWindow;
	LockPatternViewEx patternView;

	private View barView;

	TextView tipsView;

	private TextView titleView;

	private View exitButton;
	private View fingerBar;
	private View patternBar;
	private View numberBar;

	/**
	 * Holds the background spec that was in use before the window was shown; hideWindow restores
	 * it.
	 */
	public LayoutSpec background;

	// 1/8: unlock with pattern/number, 3/9: confirm with pattern/number,
	// 2/5: record a new pattern/number, 4/6: repeat the new pattern/number
	int mode;

	/**
	 * During recording this holds the first entry; during unlock or confirm it holds the stored
	 * lock string.
	 */
	String savedInput;
	String primaryKey;
	String secondaryKey;

	/**
	 * Counts wrong entries since the last start or startConfirm; LockInputListener finishes the
	 * activity once it passes 4.
	 */
	int failedAttempts = 0;

	public LockScreenController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Used in the repeat step of recording, and returns true when the input equals the first
	 * entry. If AppSettings.isDeviceValid fails, it hides the window and shows the pay bar without
	 * saving the lock. Otherwise it stores the lock for the folder, clears the static current and
	 * previous locks, and shows a message. On a mismatch it returns false and changes nothing.
	 */
	final boolean verifyInput(String input) {

		if (savedInput.equals(input)) {
			if (!AppSettings.isDeviceValid(activity)) {
				hideWindow();
				PayBarController.show(activity, true);
				return true;
			}
			ActivityHelper.instance.setLock(primaryKey, secondaryKey, input);
			hideWindow();

			ActivityHelper.currentLock = null;
			ActivityHelper.previousLock = null;

			DialogHelper.showTitledMessage(activity,
					R.string.lockpassword_pattern_set_toast, activity
							.getString(R.string.pattern_recorded_content));

			return true;
		} else {
			return false;
		}
	}

	final void hideWindow() {
		// Does nothing when the window was never inflated or is already hidden.
		if (isShowing()) {
			AnimationSet s = new AnimationSet(false);
			Animation animation = AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_out);
			animation.setDuration(800);
			s.addAnimation(animation);
			// The window scales from 1x to 2x about its centre while it fades, and both animations
			// last the 800 ms of the fade.
			animation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,
					lockWindow.getWidth() / 2, lockWindow.getHeight() / 2);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setDuration(s.getAnimations().get(0).getDuration());
			s.addAnimation(animation);
			s.setDuration(s.getAnimations().get(0).getDuration());
			lockWindow.startAnimation(s);

			// Visibility changes at once, while the animation started on the view still plays.
			lockWindow.setVisibility(View.INVISIBLE);

			// Restores the background captured when the window was made visible.
			BgView.applySpec(activity, background);
		}
	}

	private void showLockView() {
		// The stub is inflated and its views cached only once; clearWindow resets this so that the
		// next call inflates again.
		if (lockWindow == null) {
			if (lockWindow == null) {

				ViewInflater.inflate(
						(ViewStub) activity.findViewById(R.id.lock_window_stub),
						R.layout.lock_window);

				lockWindow = activity.findViewById(R.id.lock_window);

				patternView = (LockPatternViewEx) activity
						.findViewById(R.id.lock_pattern);

				barView = activity.findViewById(R.id.lock_window_bar);

				tipsView = (TextView) activity.findViewById(R.id.lock_tips);

				titleView = (TextView) activity.findViewById(R.id.lock_title);

				exitButton = activity.findViewById(R.id.lock_exit);

				fingerBar = activity.findViewById(R.id.lock_bar_finger);

				numberBar = activity.findViewById(R.id.lock_bar_number);

				patternBar = activity.findViewById(R.id.lock_bar_pattern);

			}
		}
		// Recording modes show the bar that lets the user switch between pattern, number and the
		// system credential.
		if (mode == 5 || mode == 2 || mode == 4 || mode == 6) {
			barView.setVisibility(View.VISIBLE);
			fingerBar.setOnClickListener(new DeviceCredentialClickListener(this));
			patternBar.setOnClickListener(new PatternModeClickListener(this));
			numberBar.setOnClickListener(new NumberModeClickListener(this));
		} else {
			barView.setVisibility(View.GONE);

			// 1: number input, 0: pattern input
			if (mode == 8 || mode == 9) {
				patternView.setInputMode(1);
			} else {
				patternView.setInputMode(0);
			}
		}

		// The old background is captured only when the window goes from hidden to visible, so a
		// second call does not overwrite it with the grey spec applied below.
		if (lockWindow.getVisibility() != View.VISIBLE) {
			lockWindow.setVisibility(View.VISIBLE);
			background = BgView.current.getSpec();
		}

		BgView.applySpec(activity, new LayoutSpec(0xFFD8D8D8, 0xFFD8D8D8, 0xFFD8D8D8,
				false));

		// Listeners are created anew on every call, and each one holds this controller.
		exitButton.setOnClickListener(new ExitClickListener(this));

		patternView.setInputListener(new LockInputListener(this));
	}

	/**
	 * The activity must call this with the result of the system credential screen. Code 66 comes
	 * from start (unlock) and 67 from startConfirm. Any other code, such as 65 from
	 * DeviceCredentialClickListener, means the user chose the system lock while recording.
	 */
	public final void onDeviceResult(int requestCode, boolean result) {
		if (requestCode == 66) {

			if (result) {
				// The keys are read back from AppSettings, where they were saved before the
				// credential screen was launched.
				primaryKey = AppSettings.load(activity).string1;
				secondaryKey = AppSettings.load(activity).string2;
				ActivityHelper.previousLock = null;
				ActivityHelper.currentLock = "lock_device";
				ActivityHelper.instance.markUnlocked(primaryKey, secondaryKey);
				hideWindow();
			} else {
				// A cancelled or failed unlock closes the activity, first letting an
				// ActivityCallback free its resources.
				if (activity instanceof ActivityCallback) {
					((ActivityCallback) activity).releaseResources();
				}
				activity.finish();
			}
		} else if (requestCode == 67) {
			if (result) {
				ActivityHelper.previousLock = ActivityHelper.currentLock;
				ActivityHelper.currentLock = "lock_device";
				hideWindow();
			} else {
				if (activity instanceof ActivityCallback) {
					((ActivityCallback) activity).releaseResources();
				}
				activity.finish();
			}
		} else {
			// A failed result while recording leaves the window as it is.
			if (result) {
				if (!AppSettings.isDeviceValid(activity)) {
					PayBarController.show(activity, true);

				} else {

					primaryKey = AppSettings.load(activity).string1;
					secondaryKey = AppSettings.load(activity).string2;

					ActivityHelper.instance.setLock(primaryKey, secondaryKey, "lock_device");
					hideWindow();

					ActivityHelper.currentLock = null;
					ActivityHelper.previousLock = null;

					DialogHelper.showTitledMessage(activity,
							R.string.lockpassword_pattern_set_toast, activity
									.getString(R.string.pattern_recorded_content));
				}
			}
		}
	}

	/**
	 * Opens the unlock flow. With no stored lock the window opens in recording mode 2. A
	 * "lock_device" lock goes to the system credential screen, a "lock_number:" lock uses mode 8,
	 * and any other string is treated as a pattern in mode 1.
	 */
	public final void start(String primaryKey, String secondaryKey) {

		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;

		failedAttempts = 0;

		String input = ActivityHelper.instance.getLock(primaryKey, secondaryKey);
		if (input != null) {
			if (input.equals("lock_device")) {
				KeyguardManager myKM = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					myKM = (KeyguardManager) activity
							.getSystemService(Context.KEYGUARD_SERVICE);
				}
				// If there is no secure keyguard, or if creating or starting the intent throws,
				// the folder is marked unlocked directly.
				if ((myKM != null) && myKM.isKeyguardSecure()) {

					try {
						Intent i;
						i = myKM.createConfirmDeviceCredentialIntent(null, null);
						if (i != null) {
							AppSettings.setString1(primaryKey);
							AppSettings.setString2(secondaryKey);
							activity.startActivityForResult(i, 66);
						}
					} catch (Exception e) {
						ActivityHelper.previousLock = null;
						ActivityHelper.currentLock = "lock_device";
						ActivityHelper.instance.markUnlocked(primaryKey, secondaryKey);
						hideWindow();
					}

				} else {
					ActivityHelper.previousLock = null;
					ActivityHelper.currentLock = "lock_device";
					ActivityHelper.instance.markUnlocked(primaryKey, secondaryKey);
					hideWindow();
				}

				return;
			} else if (input.startsWith("lock_number:")) {
				mode = 8;

			} else {
				mode = 1;
			}

			showLockView();
			tipsView.setText(R.string.master_clear_gesture_prompt);
			savedInput = input;

		} else {
			mode = 2;
			showLockView();
			tipsView.setText(R.string.lockpattern_recording_intro_header);
		}

		// The title joins the folder's display path and label with a slash, and is set in both
		// recording and lock modes.
		titleView.setText(NoteStorage.displayPath(activity, primaryKey) + "/"
				+ NoteStorage.folderLabel(activity, secondaryKey));

	}

	public final boolean isShowing() {
		return lockWindow != null && lockWindow.getVisibility() == View.VISIBLE;
	}

	/**
	 * In recording modes (2, 4, 5 and 6) back only hides the window; in any other mode it closes
	 * the activity, so the folder stays locked.
	 */
	public final void onBack() {

		if (mode != 2 && mode != 4 && mode != 5 && mode != 6) {
			if (activity instanceof ActivityCallback) {
				((ActivityCallback) activity).releaseResources();
			}
			activity.finish();
		} else {

			hideWindow();
		}
	}

	/**
	 * Works like start but confirms an existing lock, using request code 67 and modes 9 and 3. Its
	 * fallback moves the current lock into previousLock and does not mark the folder unlocked.
	 * When no lock is stored it does nothing and shows no window.
	 */
	public final void startConfirm(String primaryKey, String secondaryKey) {

		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;

		failedAttempts = 0;

		String input = ActivityHelper.instance.getLock(primaryKey, secondaryKey);
		if (input != null) {
			if (input.equals("lock_device")) {
				KeyguardManager myKM = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					myKM = (KeyguardManager) activity
							.getSystemService(Context.KEYGUARD_SERVICE);
				}

				if ((myKM != null) && myKM.isKeyguardSecure()) {

					try {
						Intent i;
						i = myKM.createConfirmDeviceCredentialIntent(null, null);
						if (i != null) {
							AppSettings.setString1(primaryKey);
							AppSettings.setString2(secondaryKey);
							activity.startActivityForResult(i, 67);
						}
					} catch (Exception e) {
						ActivityHelper.previousLock = ActivityHelper.currentLock;
						ActivityHelper.currentLock = "lock_device";
						hideWindow();
					}

				} else {
					ActivityHelper.previousLock = ActivityHelper.currentLock;
					ActivityHelper.currentLock = "lock_device";
					hideWindow();
				}

				return;
			} else if (input.startsWith("lock_number:")) {
				mode = 9;
			} else {
				mode = 3;
			}

			showLockView();
			tipsView.setText(R.string.master_clear_gesture_prompt);
			titleView.setText(NoteStorage.displayPath(activity, primaryKey) + "/"
					+ NoteStorage.folderLabel(activity, secondaryKey));
			savedInput = input;

		}
	}

	/**
	 * Drops the cached window, so isShowing reports false and the next show inflates the stub
	 * again.
	 */
	public final void clearWindow() {
		lockWindow = null;
	}

}
