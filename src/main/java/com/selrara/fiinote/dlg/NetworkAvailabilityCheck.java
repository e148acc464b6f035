/*
 * Cancel check for network work. forceFlag always cancels. With wifiOnly set, the work counts as
 * cancelled whenever ViewUtils reports no suitable network; without it, the check never cancels.
 */
package com.selrara.fiinote.dlg;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.widgets.ViewUtils;

public final class NetworkAvailabilityCheck implements CancelChecker {
	private ConnectivityManager cm;
	public boolean wifiOnly;
	public boolean forceFlag=false;
	
	public NetworkAvailabilityCheck(Context ctx, boolean wifiOnly) {
		// A null context leaves cm null.
		this.cm=(ctx == null)?null:(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.wifiOnly=wifiOnly;
	}
	
	@Override
	public final boolean isCancelled() {
		if (forceFlag) {
			return true;
		} else if (wifiOnly) {
			return !ViewUtils.isNetworkAvailable(cm, wifiOnly);
		} else {
			return false;
		}
	}
}
