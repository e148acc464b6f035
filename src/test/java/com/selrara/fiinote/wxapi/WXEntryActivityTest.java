/*
 * Runs WXEntryActivity under Robolectric with WeChat-style request extras and checks where it
 * forwards: type 3 goes to FiiNoteIME with FII_WEIXIN set and the transaction passed on, while
 * types 4 and 6 go to FiiNote with RUN_SELF, and the entry finishes itself every time.
 */
package com.selrara.fiinote.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selrara.fiinote.editor.FiiNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// WeChat starts the entry with its request in the extras: "get message" opens the pad, others the editor.
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	static Intent request(int type) {
		// The transaction is built from the type, so type 3 gives "t3" and the forwarded intent
		// can be matched to its request.
		return new Intent().putExtra("_wxapi_command_type", type).putExtra("_wxapi_basereq_transaction", "t" + type);
	}

	@Test
	public void getMessageOpensPadOthersOpenEditor() {
		WXEntryActivity a = Robolectric.buildActivity(WXEntryActivity.class, request(3)).setup().get();
		// Robolectric hands each started intent out only once, so each built activity is read a
		// single time.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FiiNoteIME.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("FII_WEIXIN", false));
		assertEquals("t3", next.getStringExtra("_wxapi_basereq_transaction"));
		assertTrue(a.isFinishing());

		// Types 4 and 6 are the two other request types that reach onReq, and both must open the
		// editor.
		for (int type : new int[] { 4, 6 }) {
			a = Robolectric.buildActivity(WXEntryActivity.class, request(type)).setup().get();
			next = shadowOf(a).getNextStartedActivity();
			assertEquals(FiiNote.class.getName(), next.getComponent().getClassName());
			assertTrue(next.getBooleanExtra("RUN_SELF", false));
			assertTrue(a.isFinishing());
		}
	}
}
