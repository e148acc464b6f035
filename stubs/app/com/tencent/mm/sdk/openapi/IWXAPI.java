// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (only what wxapi/ calls).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
