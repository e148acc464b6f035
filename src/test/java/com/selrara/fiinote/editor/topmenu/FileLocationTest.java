package com.selrara.fiinote.editor.topmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.selrara.fiinote.editor.topmenu.TopMenuControllerTest.*;

import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Settings > File location from the editor, in a process of its own: it moves the notes to another storage.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileLocationTest {
	@Before
	public void freshInstall() {
		new TopMenuControllerTest().freshInstall();
	}

	@Test
	public void fileLocationShowsTheLocationInUseAndMovesTheNotes() throws Exception {
		FiiNote a = start();
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(10); // preference
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		draw(a); // the settings have slid open beside the page
		((ViewGroup) a.findViewById(R.id.set_page_settings)).getChildAt(0).performClick(); // general
		a.findViewById(R.id.set_filelocation).performClick();
		idle();
		// the window covers the whole screen, the open settings too, with the location in use checked
		int[] at = new int[2];
		a.findViewById(R.id.storage_window).getLocationInWindow(at);
		assertEquals(0, at[0]);
		assertTrue(((RadioButton) a.findViewById(R.id.priv_save)).isChecked());
		assertTrue(a.findViewById(R.id.pub_save).isShown());
		a.findViewById(R.id.pub_save).performClick();
		a.findViewById(R.id.storage_ok).performClick();
		waitFor(() -> StoragePaths.resolveStorageMode(true) == 1);
		assertTrue(AppSettings.currentNote.getDir(), new File(AppSettings.currentNote.getDir()).getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertTrue(new File(AppSettings.currentNote.getDir()).isDirectory());
	}
}
