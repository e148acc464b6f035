// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (not served by any registry here).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;
	public String openId;

	public abstract int getType();

	public void fromBundle(Bundle b) {
		transaction = b.getString("_wxapi_basereq_transaction");
		openId = b.getString("_wxapi_basereq_openid");
	}

	public void toBundle(Bundle b) {
		b.putInt("_wxapi_command_type", getType());
		b.putString("_wxapi_basereq_transaction", transaction);
		b.putString("_wxapi_basereq_openid", openId);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{type=" + getType() + ", transaction=" + transaction + "}";
	}
}
