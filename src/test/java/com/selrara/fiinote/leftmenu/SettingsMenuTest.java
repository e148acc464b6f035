package com.selrara.fiinote.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Settings from the side menu's quick-launch strip: a choice is kept across a restart.
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
	@Before
	public void mountStorage() {
		com.selrara.fiinote.browser.BrowserActivityTest.freshInstall();
	}

	@Test
	public void autoSyncChoiceKeptAcrossRestart() {
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		assertTrue(NoteStorage.init(host, true) <= 0);
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the strip as the launch editor saves it, with the settings button
		ArrayList<LaunchItem> saved = new ArrayList<LaunchItem>();
		LaunchItem item = new LaunchItem();
		item.type = 5;
		saved.add(item);
		QuickLaunchPanel.saveLaunchItems(a, saved);
		View other = a.findViewById(R.id.menuOther);
		long t = SystemClock.uptimeMillis();
		other.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		other.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();

		((ViewGroup) a.findViewById(R.id.ql_scroll_root)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.layout.nest_menu_set_layout, a.pageScrollFrame.getLayoutId());

		int before = AppSettings.load(a).autoSyncInterval;
		a.findViewById(R.id.set_auto_sync).performClick();
		int after = AppSettings.load(a).autoSyncInterval;
		assertTrue(before != after);
		assertEquals(after == 0, !a.findViewById(R.id.set_auto_sync).isSelected());
		// a restart reads the settings back
		AppSettings.init();
		assertEquals(after, AppSettings.load(a).autoSyncInterval);
	}
}
