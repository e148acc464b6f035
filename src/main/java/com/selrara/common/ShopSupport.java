package com.selrara.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The maker's page in the app market: offered only when a market app can open it.
 */
public final class ShopSupport {
	static final String MARKET_URL = "market://search?q=pub:samplepublisher";

	private ShopSupport() {
	}

	static Intent intent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL));
	}

	public static boolean isEnabled(Context context) {
		return intent().resolveActivity(context.getPackageManager()) != null;
	}

	public static void open(Activity activity) {
		if (isEnabled(activity)) activity.startActivity(intent());
	}
}
