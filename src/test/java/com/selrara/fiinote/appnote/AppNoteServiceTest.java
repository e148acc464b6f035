/*
 * Robolectric tests of the floating note service. startService goes through ServiceStarter, so the
 * intent used is the one the app builds. Robolectric then creates and starts the service, and the
 * main looper is advanced a second so the overlay gets added. overlays() reads the views the
 * shadow WindowManager holds. The tests check that the overlay appears when overlay permission is
 * granted, that a tap opens the editor while a drag only moves the note, and that the overlay goes
 * away when the service stops, the screen locks or the permission is withdrawn.
 */
package com.selrara.fiinote.appnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;


import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.util.DisplayUtil;
import com.selrara.fiinote.util.ServiceStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppNoteServiceTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private List<View> overlays() {
		// Only the shadow implementation exposes the list of added views, hence the cast.
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(WindowManager.class))).getViews();
	}

	private AppNoteService startService() {
		ServiceStarter.start(app, false);
		Intent started = shadowOf(app).getNextStartedService();
		// startCommand is given flags 0 and start id 1.
		AppNoteService s = Robolectric.buildService(AppNoteService.class, started).create().startCommand(0, 1).get();
		// One second of looper time runs the posts the service delays after it starts, including
		// the one that adds the view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return s;
	}

	private static MotionEvent touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, and no meta keys are pressed.
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	@Test
	public void floatingNoteShowsOverOtherAppsAndOpensTheApp() {
		// Permission is granted before the start. Without it no overlay is added, as the last test
		// shows.
		ShadowSettings.setCanDrawOverlays(true);
		AppNoteService s = startService();
		assertNotNull(shadowOf(s).getLastForegroundNotification());
		assertEquals(1, overlays().size());
		View v = overlays().get(0);
		assertTrue(v instanceof FloatView);
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) v.getLayoutParams()).type);

		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 500));
		// The release is only 2 px and 1 px away from the press, which counts as a tap and so
		// starts the editor.
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 502, 501));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), open.getComponent().getClassName());
		assertEquals("fiinote_open://0", open.getDataString());
	}

	@Test
	public void stoppedServiceTakesTheFloatingNoteAway() {
		ShadowSettings.setCanDrawOverlays(true);
		ServiceController<AppNoteService> c = Robolectric.buildService(AppNoteService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, overlays().size());
		// the system stops the service: its icon over other apps goes with it
		c.destroy();
		assertEquals(0, overlays().size());
	}

	@Test
	public void dragKeepsItsPlaceLockScreenAndNoPermissionHideIt() {
		ShadowSettings.setCanDrawOverlays(true);
		startService();
		View v = overlays().get(0);
		v.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		// Half the view's 52 dp size in pixels. For example, at density 1.5 it is 52 × 1.5 / 2 =
		// 39.
		int half = (int) (52 * DisplayUtil.density / 2);
		// The left edge of the layout plus half the size gives the horizontal centre.
		int x = ((WindowManager.LayoutParams) v.getLayoutParams()).x + half;
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
		// The move goes 100 px left and 50 px up from the press.
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 250));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 250));
		// a drag opens nothing and is remembered as the new centre
		assertNull(shadowOf(app).getNextStartedActivity());
		// The stored centre moves 100 px left with the finger. For example, a left edge of 0 at
		// density 1 gives a centre of 26 and then -74.
		assertEquals(x - 100, FloatPosition.getPortX(app));

		shadowOf((KeyguardManager) app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		// One second of looper time lets the service notice the lock and take the overlay down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, overlays().size());

		shadowOf((KeyguardManager) app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
		ShadowSettings.setCanDrawOverlays(false);
		// The screen is unlocked again, but with the permission gone the overlay stays away.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, overlays().size());
	}
}
