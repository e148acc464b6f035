package com.selrara.fiinote.editor.topmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// The page menu's "move to": the trash entry moves the open page into the trash.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopMenuControllerTest {
	static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	@Test
	public void moveOpenPageToTrash() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FiiNote a = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		for (int i = 0; i < 100 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		String id = AppSettings.currentNote.id;
		assertNotNull(NoteStorage.notesStore().find(id));
		AppSettings.load(a).recentMoveTo = null;

		TopMenuController.showMoveToMenu(a.topMenuController, a.getWindow().getDecorView(), false);
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		ListView menu = list(windows.get(windows.size() - 1));
		assertEquals(4, menu.getAdapter().getCount());
		shadowOf(menu).performItemClick(2); // notes/..., archive/..., trash/, duplicate
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(NoteStorage.notesStore().find(id));
		assertNotNull(NoteStorage.storeFor(NoteStorage.FOLDER_TRASH).find(id));
	}
}
