/*
 * Receives WeChat SDK callbacks and forwards the user into the note app. Each intent, whether it
 * arrives at creation or through onNewIntent, is handed to the SDK, which calls onReq or onResp on
 * this activity. Every path then finishes the activity, so it acts only as a blank pass-through
 * screen.
 */
package com.selrara.fiinote.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI wxApi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A blank view is enough because the activity closes as soon as the SDK has dispatched the
		// intent.
		setContentView(new View(this));
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stored so that onReq, which copies extras from getIntent(), sees this intent and not the
		// one that created the activity.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
	
	
	
	@Override
	public void onReq(BaseReq req) {
		
		switch (req.getType()) {
		case 3: // get message from WeChat
			Intent ste=new Intent(this,FiiNoteIME.class);
			// The WeChat request extras go to the input screen, with FII_WEIXIN added as true.
			ste.putExtras(getIntent());
			ste.putExtra("FII_WEIXIN",true);
			startActivity(ste);
			finish();

			break;
		case 4: // show message from WeChat
			Log.d("FreeNote", "ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX");
			Intent i = new Intent(this, FiiNote.class);
			i.putExtra("RUN_SELF",true);
			// These flags ask Android to clear the existing activities before showing the note
			// screen with RUN_SELF set.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			startActivity(i);
			finish();
			break;
		// Any other request type is logged and opens the note screen the same way as type 4.
		default:
			Log.d("FreeNote", "ConstantsAPI."+req);
			Intent ii = new Intent(this, FiiNote.class);
			ii.putExtra("RUN_SELF",true);
			ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(ii);
			finish();
			break;
		}
		
		
	}



	@Override
	public void onResp(BaseResp resp) {
		// Responses are only logged, and the activity then closes.
		Log.d("FreeNote", "onResp"+resp);
		finish();
	}

	
	
}
