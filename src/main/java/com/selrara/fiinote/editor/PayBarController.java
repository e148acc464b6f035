/*
 * Shows the purchase bar on the note screen and checks purchase replies from the server.
 * updateState decides from account and device state whether the bar may appear, inflates its views
 * from a stub on first use, wires their listeners and shows one of three panels, which hide and
 * isShowing later act on. startPurchase either thanks an already-paid user or runs a
 * PaymentCheckTask with buildPayParams output, and verifyPurchase turns a server reply into a
 * one-character code while updating AppSettings, the cloud account and the ads.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.payment.PurchaseManager;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.text.FiiHighlightSpan;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.Timer;

public final class PayBarController {
	final FiiNote owner;
	public PurchaseManager payments;
	public PayBarController(FiiNote note) {
		owner = note;
		payments = new PurchaseManager(note);
	}

	/**
	 * These stay null until an updateState call passes the account checks and inflates the pay_bar
	 * stub.
	 */
	private View payBar;
	private View resultBar;
	private View payButtonBar;
	private View alipayBar;
	private View paidMenu;
	private View notPaidMenu;
	private View googleMenu;
	private View webMenu;
	private View alipayMenu;
	private TextView googleDesc;
	private TextView webDesc;
	private TextView alipayDesc;
	private View shadowView;
	private View maskView;
	/**
	 * Copies of the last updateState arguments.
	 */
	boolean showResult;
	boolean subscription;
	Timer dismissTimer;
	boolean paypal;

	/**
	 * Returns '8' for a null or blank reply, the character itself for a one-character reply, '0'
	 * for a verified one-time purchase, '1' for a subscription reply that parses, and '9' on
	 * failed checks, parse errors or any other leading character.
	 */
	final public static char verifyPurchase(FiiNote note, int serverIndex, String msg) {
		if (msg != null)
			msg = msg.trim();
		char type;
		if (msg == null || msg.length() == 0) {
			return '8';
		} else {
			type = msg.charAt(0);
			if (msg.length() == 1) {
				return type;
			} else {
				msg = msg.substring(1);
				if (type == '0') {
					boolean ok;
					String ac = ViewUtils.getQueryParam(msg, "ac");
					String srcAc = ViewUtils.getAccountCode(note);
					// A one-time reply passes only if its ac matches this device's account code,
					// the signature covers everything before the last "&sg=", and mf and md match
					// this device's manufacturer and model.
					if (ac == null || !ac.equals(srcAc))
						ok = false;
					else {
						int i = msg.lastIndexOf("&sg=");
						if (i == -1)
							ok = false;
						else if (
								!ViewUtils.verifySignature(msg.substring(0, i), ViewUtils.getQueryParam(msg, "sg")))
							ok = false;
						else {
							String mf = ViewUtils.getQueryParam(msg, "mf");
							if (mf == null || !mf.equals(ViewUtils.getManufacturer()))
								ok = false;
							else {
								String md = ViewUtils.getQueryParam(msg, "md");
								ok = md != null && md.equals(ViewUtils.getModel());
							}
						}
					}

					if (ok) {
						// The new PH_device record is hex time, "_1_", a random 0-9999 number,
						// device id and model, joined by underscores and followed by its
						// signature; lastVerifyTime is stamped after the commit.
						AppSettings.setCadPaidServer(serverIndex);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(note).edit();
						StringBuilder sb = new StringBuilder();
						sb.append((int) (Math.random() * 10000)).append("");
						String rand = sb.toString();
						String id = AppSettings.getDeviceId();
						String model = ViewUtils.getModel();
						srcAc = Long.toHexString(System.currentTimeMillis()) + "_1_" + rand + "_" + id + "_" + model;
						ac = ViewUtils.sign(srcAc);
						editor.putString("PH_device", srcAc + "_" + ac);
						editor.commit();
						PayBarController.lastVerifyTime = System.currentTimeMillis();
					} else {
						Toast.makeText(note,
								"Problem in-app billing: msg verify failed.  Please goto " + AppSettings.serverHost
										+ " for more information", Toast.LENGTH_LONG).show();
						return '9';
					}

					AppSettings.unpaid = false;
					note.refreshAds();
					note.editor.bannerBar.hide();
					CloudAccount a = CloudAccount.getInstance();
					if (a == null || a.email == null) {
						AppSettings.serverHost = AppSettings.serverHosts[serverIndex];
						AppSettings.serverUrl = "https://" + AppSettings.serverHost;
					}
				} else if (type == '1') {
					// Subscription fields are type, start, end and status, separated by '|'. A
					// non-number throws to the catch, whose toast is followed by '9'. A '1' is
					// returned even with no cloud account.
					String[] vars = ViewUtils.split(msg, '|');
					try {
						CloudAccount a = CloudAccount.getInstance();
						if (a != null) {
							// The four fields are written and saved together under the account
							// lock.
							synchronized (a.lock) {

								a.subscriptionType = Integer.parseInt(vars[0]);
								a.subscriptionStart = Integer.parseInt(vars[1]);
								a.subscriptionEnd = Integer.parseInt(vars[2]);
								a.subscriptionStatus = Integer.parseInt(vars[3]);
								a.save(true);
							}
							AppSettings.unpaid = false;
							note.refreshAds();
							note.editor.bannerBar.hide();
						}
						return '1';
					} catch (Exception e) {
						Toast.makeText(note,
								"Problem subscription in-app billing: " + e.toString() + ".  Please goto "
										+ AppSettings.serverHost + " for more information",
								Toast.LENGTH_LONG).show();
					}
					type = '9';
				} else {
					type = '9';
				}
			}
		}
		return type;
	}

	/**
	 * A null email falls back to the signed-in account's email. A missing email or account code is
	 * sent empty, and each variable value is URL-encoded as UTF-8.
	 */
	final public static String buildPayParams(String email) {
    	if (email == null) {
            CloudAccount a = CloudAccount.getInstance();
            if (a != null)
                email = a.email;
        }
        // no account code yet on a device that never verified a purchase
        String ac = ViewUtils.getAccountCode(null);
        return "cid=0"
                + "&at=0"
                + "&u=" + DialogHelper.encodeWithCharset((email == null ? "" : email), "UTF-8")
                + "&ac=" + DialogHelper.encodeWithCharset((ac == null ? "" : ac), "UTF-8")
                + "&ll=" + DialogHelper.encodeWithCharset(AppSettings.languageCode, "UTF-8")
                + "&lu=" + DialogHelper.encodeWithCharset(AppSettings.countryCode, "UTF-8")
                + "&mf=" + DialogHelper.encodeWithCharset(ViewUtils.getManufacturer(), "UTF-8")
                + "&md=" + DialogHelper.encodeWithCharset(ViewUtils.getModel(), "UTF-8");
	}

	/**
	 * FiiNote shows its own bar, using the PayPal panel unless the host is serverHosts[1]. Browser
	 * and calendar screens reset their page frame and open note link "21" for a subscription or
	 * "22" otherwise. Other activities get nothing.
	 */
	final public static void show(Activity activity, boolean subscription) {
		if (activity instanceof FiiNote) {
			((FiiNote) activity).layoutController.updateState(true, subscription, (!AppSettings.serverHost.equals(AppSettings.serverHosts[1])));
		} else if (activity instanceof BrowserActivity) {
			((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
			((BrowserActivity) activity).openNoteLink(subscription ? "21" : "22");
		} else if (activity instanceof CalendarActivity) {
			((CalendarActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
			((CalendarActivity) activity).openNoteLink(subscription ? "21" : "22");
		}
	}

	/**
	 * Only the first charStart/charEnd pair is handled; if either marker is missing, ssb is
	 * untouched. Example: "Now [$5] {$3}" with '[' and ']' gives i1=4 and i2=7, becomes "Now $5
	 * {$3}", and the spans cover 4 to 6.
	 */
	private static void applySpans(SpannableStringBuilder ssb, char charStart, char charEnd, Object[] spans) {
		int i1, i2;
		String itemLabel;
		if ((i1 = TextUtils.indexOf(ssb, charStart)) == -1)
			return;
		if ((i2 = TextUtils.indexOf(ssb, charEnd, i1 + 1)) == -1)
			return;
		itemLabel = TextUtils.substring(ssb, i1 + 1, i2);
		ssb.replace(i1, i2 + 1, itemLabel);
		for (Object span : spans) {
			ssb.setSpan(span, i1, i1 + itemLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Already owned means a paid level above 0 for a subscription, or any device id for a one-time
	 * purchase. In that case the bar is hidden and thanks are shown instead of starting a new
	 * check.
	 */
	final public static void startPurchase(FiiNote note, boolean subscription, int server) {
		CloudAccount a = CloudAccount.getInstance();
		if ((subscription && a != null && a.getPaidLevel() > 0) || (!subscription && AppSettings.getDeviceId() != null)) {
			note.layoutController.hide();
			DialogHelper.showTitledMessage(note, R.string.prompt, note.getString(R.string.thanks));
			return;
		}
		String params = buildPayParams(null);
		final ProgressDialog<?> pd = new ProgressDialog<>(note, R.string.prompt_processing, -1,
				new PaymentCheckTask(server, params, note, subscription));
		pd.show();
	}

	/**
	 * Opens the store purchase when the screen has one; false sends the caller to the web pay bar.
	 */
	final public static boolean tryOpen(Activity activity, boolean subscription) {
		if (activity instanceof FiiNote && ((FiiNote) activity).layoutController.payments != null)
			return ((FiiNote) activity).layoutController.payments.purchase(activity, subscription);
		return false;
	}

	// Removes the brace markers and the first bracketed section from a price label.
	static String toPaypalLabel(String label) {
		// Example: "Pro {$3} [$5]" loses " {" and "}" to give "Pro$3 [$5]", and cutting from '['
		// at 6 through ']' at 9 leaves "Pro$3 ".
		String s = label.replace(" {", "").replace("{", "").replace("}", "");
		int i1 = s.indexOf('[');
		if (i1 != -1) {
			int i2 = s.indexOf(']', i1 + 1);
			if (i2 != -1)
				s = s.substring(0, i1) + s.substring(i2 + 1);
		}
		return s;
	}

	/**
	 * The arguments are stored before any check, so they reflect this call even when the bar stays
	 * hidden.
	 */
	final public void updateState(boolean showResult, boolean subscription, boolean paypal) {
		this.showResult = showResult;
		this.subscription = subscription;
		this.paypal = paypal;
		dismissTimer = null;

        CloudAccount a = CloudAccount.getInstance();
        boolean acctValid = false;
        if (a != null) {
            synchronized (a.lock) {
                String email = a.email;
                String token = a.getToken();
                // The 24l literal keeps 30 days, 2,592,000,000 ms, in long arithmetic; as an int
                // it would exceed 2,147,483,647.
                acctValid = email != null && !a.isExpired(30 * 24l * 3600 * 1000) && token != null;
            }
        }
        // A subscription needs an email, a token and an account that passes the 30-day expiry
        // test. Otherwise the bar hides and, when showResult is set, DialogHost dialog 0 and a
        // sign-in toast appear.
        if (subscription) {
            if (!acctValid) {
                hide();
                if (showResult) {
                    DialogHost.show(owner, 0);
                    Toast.makeText(owner, R.string.prompt_need_sign_in, Toast.LENGTH_LONG).show();
                }
                return;
            }
        } else {
			// A one-time purchase shows nothing when there is no account, a paid account or an
			// existing device id.
			if (a == null || a.getPaidLevel() > 0 || AppSettings.getDeviceId() != null) {
				hide();
				return;
			}
        }

		// Inflation happens once; later calls reuse the cached views and listeners.
		if (payBar == null) {
			ViewInflater.inflate(
					(ViewStub) owner.findViewById(R.id.pay_bar_stub),
					R.layout.pay_bar);
			payBar = owner.findViewById(R.id.pay_bar);
			resultBar = owner.findViewById(R.id.pb_result_bar);
			payButtonBar = owner.findViewById(R.id.pb_pay_bar);
			alipayBar = owner.findViewById(R.id.pb_alipay_bar);
			paidMenu = owner.findViewById(R.id.pb_menu_paid);
			notPaidMenu = owner.findViewById(R.id.pb_menu_not_paid);
			googleMenu = owner.findViewById(R.id.pb_menu_google);
			webMenu = owner.findViewById(R.id.pb_menu_web);
			alipayMenu = owner.findViewById(R.id.pb_menu_alipay);
			googleDesc = (TextView) owner.findViewById(R.id.pb_menu_google_desc);
			webDesc = (TextView) owner.findViewById(R.id.pb_menu_web_desc);
			alipayDesc = (TextView) owner.findViewById(R.id.pb_menu_alipay_desc);
			shadowView = owner.findViewById(R.id.pb_shadow);
			maskView = owner.findViewById(R.id.pb_mask);

			View.OnClickListener l = new EditorRefreshClickListener(this);
			maskView.setOnClickListener(l);
			shadowView.setOnClickListener(l);

			notPaidMenu.setOnClickListener(new CloseClickListener(this));
			paidMenu.setOnClickListener(new ToggleLayoutClickListener(this));
			googleMenu.setOnClickListener(new AccountSyncClickListener(this));
			l = new PaymentClickListener(this);
			webMenu.setOnClickListener(l);
			alipayMenu.setOnClickListener(l);
		}

		payBar.setVisibility(View.VISIBLE);

		// With showResult, paypal picks the button bar with Google and web descriptions, and
		// otherwise the Alipay bar is shown; without showResult only the result bar shows.
		if (showResult) {
			if (paypal) {
				payButtonBar.setVisibility(View.VISIBLE);
				alipayBar.setVisibility(View.GONE);
				resultBar.setVisibility(View.GONE);
				googleDesc.setText(subscription ? R.string.pay_sub_google : R.string.pay_onetime_google);
				// Both web labels are built and the subscription flag picks one. In each, the
				// first [...] text turns grey, struck through and highlighted, and the first {...}
				// text turns red.
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						owner.getString(R.string.pay_sub_paypal));
				// Each call gets new span objects, since setting one span object again moves it
				// rather than adding a copy.
				applySpans(ssb, '[', ']', new Object[]{new ForegroundColorSpan(Color.GRAY), new StrikethroughSpan(), new FiiHighlightSpan()});
				applySpans(ssb, '{', '}', new Object[]{new ForegroundColorSpan(Color.RED)});
				SpannableStringBuilder ssb1 = new SpannableStringBuilder(
						owner.getString(R.string.pay_onetime_paypal));
				applySpans(ssb1, '[', ']', new Object[]{new ForegroundColorSpan(Color.GRAY), new StrikethroughSpan(), new FiiHighlightSpan()});
				applySpans(ssb1, '{', '}', new Object[]{new ForegroundColorSpan(Color.RED)});
				webDesc.setText(subscription ? ssb : ssb1);
			} else {
				payButtonBar.setVisibility(View.GONE);
				alipayBar.setVisibility(View.VISIBLE);
				resultBar.setVisibility(View.GONE);
				alipayDesc.setText(subscription ? R.string.pay_sub_alipay : R.string.pay_onetime_alipay);
			}
		} else {
			payButtonBar.setVisibility(View.GONE);
			alipayBar.setVisibility(View.GONE);
			resultBar.setVisibility(View.VISIBLE);
		}
	}

	final public boolean isShowing() {
		return payBar != null && payBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * The screen is going: the payment poll stops.
	 */
	final public void release() {
		if (dismissTimer != null) {
			dismissTimer.cancel();
			dismissTimer = null;
		}
	}

	final public void hide() {
		// INVISIBLE keeps the bar's layout space; a bar that was never inflated is left alone.
		if (payBar != null)
			payBar.setVisibility(View.INVISIBLE);
	}

	public static long lastVerifyTime = 0;
}
