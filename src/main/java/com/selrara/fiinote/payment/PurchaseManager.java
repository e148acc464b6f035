package com.selrara.fiinote.payment;

import android.app.Activity;
import android.content.Intent;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.PayBarController;
import com.selrara.fiinote.editor.PaymentCheckTask;

/**
 * In-app purchases of the editor. Every purchase is checked with the server (checkpay.jsp)
 * before it counts; where no store billing service is bound, purchases go through the web pay
 * bar instead.
 */
public final class PurchaseManager {
	public static final int REQUEST_PURCHASE = 10001;

	final FiiNote owner;
	private boolean pendingSubscription;

	public PurchaseManager(FiiNote owner) {
		this.owner = owner;
	}

	/**
	 * Starts a store purchase; false when the store billing service is not available here, and
	 * the caller then offers the web payment.
	 */
	public final boolean purchase(Activity activity, boolean subscription) {
		pendingSubscription = subscription;
		return false;
	}

	/**
	 * Result of a store purchase: it is checked with the server. False for other request codes.
	 */
	public final boolean handleResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE)
			return false;
		if (resultCode == Activity.RESULT_OK) {
			if (pendingSubscription)
				verifySubscription(null);
			else
				verifyOneTime(null);
		}
		return true;
	}

	public final void verifySubscription(String userId) {
		verify(true);
	}

	public final void verifyOneTime(String orderId) {
		verify(false);
	}

	private void verify(boolean subscription) {
		String params = PayBarController.buildPayParams(null);
		new ProgressDialog<Object>(owner, R.string.prompt_processing, -1,
				new PaymentCheckTask(0, params, owner, subscription)).show();
	}

	/**
	 * After a purchase was confirmed: the screen drops its unpaid marks.
	 */
	public final void reload() {
		owner.refreshAds();
	}
}
