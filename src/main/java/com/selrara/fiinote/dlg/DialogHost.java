/*
 * Runs the cloud sign-in and account dialog, and what follows a sign-in. The static show decides
 * for each kind whether a dialog is needed at all, keeps at most one DialogHost in active, and
 * builds either a sign-in form or an account summary, depending on signedIn at build time. A
 * sign-in calls AccountResponse.login on a background thread, with this host as its CancelChecker.
 * It then posts onSignIn back to the main looper, which updates CloudAccount, keeps the e-mail and
 * releases the host before handing on to the transfer, the sign-in screen or a sync pass. The busy
 * and cancelled flags tie the buttons to a running sign-in.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.LoginActivity;
import com.selrara.fiinote.editor.PcSendDialog;
import com.selrara.fiinote.editor.Send2PC;
import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.sync.AccountResponse;
import com.selrara.fiinote.sync.DataFlusher;
import com.selrara.fiinote.transfer.TransferInfo;
import com.selrara.fiinote.widgets.Base64Encoder;

import java.security.MessageDigest;

/**
 * The cloud account dialog, one at a time (active). Signed out it asks for e-mail and password
 * and signs in on the server; signed in it shows the account and signs out. Kinds: 0 sync and
 * account (a sync pass runs once signed in), 2 sign-in (the sign-in screen, LoginActivity, ends
 * with the dialog), 3 account settings, 6 sign in to send to the PC, which then goes on with the transfer.
 */
public final class DialogHost implements CancelChecker {
	/**
	 * The one host being shown or signing in. release clears it and also marks it cancelled, so a
	 * late sign-in result is dropped.
	 */
	public static DialogHost active;

	final Activity activity;
	final int kind;
	final TransferInfo transfer;
	public AlertDialog dialog;
	private EditText emailField;
	private EditText passwordField;
	private TextView status;
	private Button actionButton;
	/**
	 * Volatile because the sign-in thread reads it through isCancelled while the main thread sets
	 * it.
	 */
	private volatile boolean cancelled;
	/**
	 * True from the start of a sign-in until onSignIn runs, both on the main thread. While it is
	 * set the action button does nothing, and cancel only raises cancelled.
	 */
	private boolean busy;

	private DialogHost(Activity activity, int kind, String email, TransferInfo transfer) {
		this.activity = activity;
		this.kind = kind;
		this.transfer = transfer;
		build(email);
	}

	public static void show(Activity activity, int kind) {
		show(activity, kind, null, null);
	}

	/**
	 * email, when given, fills the sign-in field; transfer is the send-to-PC job of kind 6.
	 */
	public static void show(Activity activity, int kind, String email, TransferInfo transfer) {
		// A second request from the same activity while its dialog is up is ignored. Any other
		// live host is dismissed and marked cancelled before the new one replaces it.
		if (active != null) {
			if (active.activity == activity && active.dialog.isShowing())
				return;
			active.dismiss();
		}
		CloudAccount.init(activity);
		// the page the editor shows is saved first: the sync pass sends what was just typed
		if (kind == 0 && activity instanceof FiiNote)
			((FiiNote) activity).saveState(false);
		if (kind == 0 && signedIn())
			DataFlusher.start();
		// When already signed in on a send screen, kind 6 skips the dialog and goes straight to
		// the transfer. Signed in anywhere else, it falls through and shows the account view.
		if (kind == 6 && signedIn() && activity instanceof Send2PC) {
			PcSendDialog.startWithInfo((Send2PC) activity, transfer);
			return;
		}
		active = new DialogHost(activity, kind, email, transfer);
		active.dialog.show();
	}

	/**
	 * With wifiOnly the dialog waits for Wi-Fi unless force is set.
	 */
	public static void show(Activity activity, int kind, boolean wifiOnly, boolean force) {
		// Example: with wifiOnly true and force false on mobile data, only the network toast
		// shows; no dialog opens and no sync starts.
		if (wifiOnly && !force && !onWifi(activity)) {
			Toast.makeText(activity, R.string.prompt_network_error, Toast.LENGTH_LONG).show();
			return;
		}
		show(activity, kind);
	}

	/**
	 * The sync dialog of the quick-launch strip: shown later, with the Wi-Fi-only setting read then.
	 */
	public static void showSyncDialog(Activity activity, int kind) {
		new Handler(Looper.getMainLooper()).post(new ShowDialogRunnable(activity, kind));
	}

	static boolean onWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as not on Wi-Fi.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static boolean signedIn() {
		CloudAccount account = CloudAccount.getInstance();
		// Signed in means a stored account with a token that isExpired does not flag for
		// 2592000000L.
		return account != null && account.token != null && !account.isExpired(2592000000L);
	}

	public static void release() {
		// The old host is flagged before the reference is dropped, so a sign-in still in flight
		// ends in onSignIn's cancelled branch.
		if (active != null)
			active.cancelled = true;
		active = null;
	}

	@Override
	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * emailField stays null exactly when signedIn was true here, and handleAction relies on that
	 * to choose sign-out.
	 */
	private void build(String email) {
		float d = AppSettings.density;
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (15 * d);
		box.setPadding(pad, pad, pad, 0);
		status = new TextView(activity);
		box.addView(status);
		CloudAccount account = CloudAccount.getInstance();
		boolean in = signedIn();
		if (!in) {
			emailField = new EditText(activity);
			emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			emailField.setSingleLine();
			emailField.setHint(R.string.email);
			// The e-mail comes from the argument, else from the account, else from the one commit
			// saved, else it is empty.
			if (email != null)
				emailField.setText(email);
			else if (account != null && account.email != null)
				emailField.setText(account.email);
			else
				emailField.setText(activity.getSharedPreferences("fiinote_account", Context.MODE_PRIVATE).getString("email", ""));
			passwordField = new EditText(activity);
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordField.setHint(R.string.password);
			box.addView(emailField);
			box.addView(passwordField);
			status.setText(kind == 6 ? R.string.prompt_need_sign_in : R.string.my_network_places);
		} else {
			// When signed in, the status shows the e-mail (or the user id when there is none) and,
			// on the next line, the usage text from ShareDialogs.formatUsage.
			StringBuilder sb = new StringBuilder(account.email != null ? account.email : account.userId);
			sb.append('\n').append(ShareDialogs.formatUsage(activity, account.expireTime, account.storageLimit, account.usedBytes));
			status.setText(sb);
		}
		// Three buttons: the action (sign in or sign out), cancel, which goes through cancel(),
		// and OK, which closes.
		LinearLayout buttons = new LinearLayout(activity);
		actionButton = new Button(activity);
		actionButton.setText(in ? R.string.sign_out : R.string.signin);
		actionButton.setOnClickListener(new ActionClickListener(this));
		Button cancelButton = new Button(activity);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(new CancelClickListener2(this));
		Button closeButton = new Button(activity);
		closeButton.setText(android.R.string.ok);
		closeButton.setOnClickListener(new CloseDialogClickListener(this));
		buttons.addView(actionButton);
		buttons.addView(cancelButton);
		buttons.addView(closeButton);
		box.addView(buttons);
		// setCancelable lets the back key close the dialog; that path reaches
		// DialogCancelListener.
		dialog = new AlertDialog.Builder(activity).setTitle(R.string.my_network_places).setView(box).setCancelable(true)
				.setOnCancelListener(new DialogCancelListener(this)).create();
	}

	/**
	 * Keeps the e-mail typed, for the next sign-in.
	 */
	final void commit() {
		// Only a signed-out form has the field, and an empty entry leaves the saved e-mail as it
		// was.
		if (emailField != null) {
			String email = emailField.getText().toString().trim();
			if (email.length() > 0)
				activity.getSharedPreferences("fiinote_account", Context.MODE_PRIVATE).edit().putString("email", email).apply();
		}
	}

	/**
	 * Stops a sign-in that is running, or else closes the dialog.
	 */
	final void cancel() {
		// During a sign-in the dialog stays open. The flag stops login through isCancelled and
		// makes onSignIn drop its result.
		if (busy) {
			cancelled = true;
			return;
		}
		dialog.cancel();
	}

	private void dismiss() {
		// Flags any sign-in still running on this host before closing it.
		cancelled = true;
		if (dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Signs in with the fields, or signs out when already signed in.
	 */
	final void handleAction() {
		if (busy)
			return;
		// No e-mail field means the form was built signed in, so the action is sign-out. The host
		// is released before the dialog closes.
		if (emailField == null) {
			CloudAccount.signOut();
			release();
			dialog.dismiss();
			Toast.makeText(activity, R.string.sign_out, Toast.LENGTH_SHORT).show();
			return;
		}
		final String email = emailField.getText().toString().trim();
		String password = passwordField.getText().toString();
		// Example: "a@b" passes because '@' is at index 1, while "@b" (index 0) and "ab" (-1)
		// fail. The password is not trimmed.
		if (email.length() == 0 || email.indexOf('@') < 1 || password.length() == 0) {
			status.setText(R.string.invalid_format);
			return;
		}
		final String passhash = md5(password);
		busy = true;
		// Cleared here so a cancel from an earlier attempt does not void this one.
		cancelled = false;
		actionButton.setEnabled(false);
		status.setText(R.string.prompt_processing);
		final Handler ui = new Handler(Looper.getMainLooper());
		// The network call runs off the main thread, and its result is posted back so onSignIn can
		// touch the views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final AccountResponse r = AccountResponse.login(email, passhash, "", DialogHost.this);
				ui.post(new Runnable() {
					@Override
					public void run() {
						onSignIn(r, email);
					}
				});
			}
		}).start();
	}

	final void onSignIn(AccountResponse r, String email) {
		// busy is cleared and the button re-enabled first, so every outcome leaves the form usable
		// again.
		busy = false;
		actionButton.setEnabled(true);
		if (cancelled) {
			status.setText(R.string.my_network_places);
			return;
		}
		if (r == null || r.resultCode != 0) {
			// A missing response is reported with code 3; otherwise the server's resultCode is
			// shown.
			status.setText(activity.getString(R.string.prompt_sign_in_failed, r == null ? 3 : r.resultCode));
			return;
		}
		// Order: the account is updated, the e-mail kept, the host released and the dialog closed.
		// Then at most one follow-up runs: the transfer for kind 6 with a job on a send screen,
		// else finishing the sign-in screen, else a sync pass for kind 0.
		CloudAccount.getInstance().update(r, email);
		commit();
		release();
		dialog.dismiss();
		if (kind == 6 && activity instanceof Send2PC && transfer != null)
			PcSendDialog.startWithInfo((Send2PC) activity, transfer);
		else if (activity instanceof LoginActivity)
			activity.finish();
		else if (kind == 0)
			DataFlusher.start();
	}

	static String md5(String s) {
		try {
			// The digest of the UTF-8 bytes is turned into text with Base64Encoder.toHex.
			return Base64Encoder.toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			return s;
		}
	}
}
