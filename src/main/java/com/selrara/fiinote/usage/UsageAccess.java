package com.selrara.fiinote.usage;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Usage access: the handwriting keyboard needs it to see which app is in front.
 */
public final class UsageAccess {
	private UsageAccess() {
	}

	/** True while the user has not given this app usage access (Android 5 and later). */
	public static boolean needsUsageAccess(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;
		AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		if (ops == null)
			return true;
		int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
		return mode != AppOpsManager.MODE_ALLOWED;
	}
}
