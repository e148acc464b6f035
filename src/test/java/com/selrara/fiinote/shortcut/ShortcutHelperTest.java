package com.selrara.fiinote.shortcut;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;


import com.selrara.fiinote.editor.FiiNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

	@Test
	public void pageShortcutIsPinnedAndOpensThePage() {
		Application app = RuntimeEnvironment.getApplication();
		ShortcutHelper.addLinkShortcut(app, "1700000000000", "Shopping");
		List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("Shopping", pinned.get(0).getShortLabel().toString());
		Intent open = pinned.get(0).getIntent();
		assertEquals(FiiNote.class.getName(), open.getComponent().getClassName());
		assertEquals("com.selrara.action.SHORTCUT", open.getAction());
		assertEquals("fiinote_open://1700000000000", open.getDataString());
	}
}
