// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. The api it makes reads
// the request or response that WeChat puts in the intent extras ("_wxapi_command_type" and the
// "_wxapi_basereq_*"/"_wxapi_baseresp_*" fields) and hands it to the handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	// request types WeChat sends to the app; the others (1 auth, 2 send message...) are responses
	static final int COMMAND_GETMESSAGE_FROM_WX = 3;
	static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
	static final int COMMAND_LAUNCH_BY_WX = 6;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context, appId);
	}

	static final class WXApi implements IWXAPI {
		final Context context;
		final String appId;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null)
				return false;
			Bundle b = intent.getExtras();
			if (b == null || !b.containsKey("_wxapi_command_type"))
				return false;
			final int type = b.getInt("_wxapi_command_type", 0);
			switch (type) {
			case COMMAND_GETMESSAGE_FROM_WX:
			case COMMAND_SHOWMESSAGE_FROM_WX:
			case COMMAND_LAUNCH_BY_WX: {
				BaseReq req = new BaseReq() {
					public int getType() {
						return type;
					}
				};
				req.fromBundle(b);
				handler.onReq(req);
				return true;
			}
			default: {
				BaseResp resp = new BaseResp() {
					public int getType() {
						return type;
					}
				};
				resp.fromBundle(b);
				handler.onResp(resp);
				return true;
			}
			}
		}
	}
}
