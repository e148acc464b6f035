/*
 * Drives a ColorPickerPanel with Robolectric the way a user would: hue and alpha slider drags, a
 * swatch tap, hex entry through a dialog and a pen slot choice, checking the ARGB colour after
 * each step. The second test reaches a panel with the same buttons from BrowserActivity by a long
 * press and the page colour popup, then checks its transparent and paint buttons. The helpers keep
 * no state. After each click they idle the main looper so dialogs and queued work have run before
 * the assertions read results.
 */
package com.selrara.fiinote.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.BrowserActivityTest;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The colour panel (color_picker_layout) as the browser and the page settings open it: hue, alpha, swatch, hex, pen slots.
@RunWith(RobolectricTestRunner.class)
public class ColorPickerPanelTest {
	/**
	 * setProgress reports fromUser as false, so the listener is also called by hand with true, as
	 * a finger drag would report it.
	 */
	static void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	/**
	 * Depth-first search, parent before children, returning the first view of the class or null,
	 * so only the first match in child order is ever seen.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * The first idle lets the hex dialog show before its editValue field is filled; the second
	 * lets the panel apply or refuse the value before the caller asserts.
	 */
	static void typeHex(View panel, String hex) {
		panel.findViewById(R.id.cp_hex).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editValue)).setText(hex);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hueAlphaSwatchHexAndPenSlot() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AppSettings.load(a);
		View view = ViewInflater.inflate(a, R.layout.color_picker_layout);
		// Starts from colour 0xFF0000 with alpha 255; nothing has been touched yet, so isChanged
		// is false.
		ColorPickerPanel p = new ColorPickerPanel(view, a, 0, 0xFF0000, 255);
		assertFalse(p.isChanged());

		// Hue 120 turns the red into pure green, and alpha is still 255, giving 0xFF00FF00.
		drag((SeekBar) view.findViewById(R.id.cp_hue), 120);
		assertEquals(0xFF00FF00, p.getColor());
		// Alpha 50 puts 0x80 (128) in the top byte and keeps the green RGB.
		drag((SeekBar) view.findViewById(R.id.cp_alpha), 50);
		assertEquals(0x8000FF00, p.getColor());
		assertTrue(p.isChanged());

		// Swatch view 2 brings the RGB of ColorPicker colour 3, while the 0x80 alpha set by the
		// slider is kept.
		p.colorViews[2].performClick();
		assertEquals(0x80000000 | (new ColorPicker(a).getColor(3) & 0xFFFFFF), p.getColor());

		// Six hex digits are read as RGB with alpha 0xFF; eight digits carry their own alpha byte,
		// here 0x80.
		typeHex(view, "123456");
		assertEquals(0xFF123456, p.getColor());
		typeHex(view, "80654321");
		assertEquals(0x80654321, p.getColor());
		// Reset so the toast read below comes from this entry alone.
		ShadowToast.reset();
		// Five digits fit neither form, so an invalid_format toast appears and the colour stays
		// 0x80654321.
		typeHex(view, "12345");
		assertEquals(a.getString(R.string.invalid_format), ShadowToast.getTextOfLatestToast());
		assertEquals(0x80654321, p.getColor());

		// pen kind 5 with this colour goes into custom slot 2 (pen id 83), and stays there
		p.penViews[1].performClick();
		view.findViewById(R.id.cp_pen_mode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = find(slots.getWindow().getDecorView(), ListView.class);
		// List position 1 is the second custom slot, read back below as index 1 of
		// getCustomPenColor.
		shadowOf(list).performItemClick(1);
		slots.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh ColorPicker reads what was stored: the slot keeps the colour opaque
		// (0xFF654321), while the current colour keeps its 0x80 alpha.
		ColorPicker kept = new ColorPicker(a);
		assertEquals(5, kept.getPenType(83));
		assertEquals(0xFF654321, kept.getCustomPenColor(1));
		assertEquals(0x80654321, kept.getColor());
	}

	@Test
	public void browsersPageColourPanelClearsItsAlphaAndOpensTheDrawingSettings() {
		// Sets up a fresh app with one page named alpha; its id locates the page's row in the
		// list.
		BrowserActivityTest.freshInstall();
		String id = BrowserActivityTest.makePages("alpha")[0];
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// a long press on the page's row, the page colour button, and the colour row's last button: the full panel
		View row = a.pageList.getChildAt(a.pageAdapter.indexOfName(id) - a.pageList.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// Down, one second of looper time, then up at the row's vertical middle; the held second
		// lets the list's long press fire.
		a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, row.getTop() + row.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.pageList.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, row.getTop() + row.getHeight() / 2f, 0));
		View button = a.findViewById(R.id.menuHighlight);
		// The colour button is pressed with a down and up pair timed after the long press.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1150, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup colours = (ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		colours.getChildAt(colours.getChildCount() - 1).performClick();
		// Transparent clears the alpha; the paint button opens the drawing settings
		a.findViewById(R.id.cp_transparent).performClick();
		// The unsigned shift leaves only the top byte, so this checks alpha 0 whatever the RGB.
		assertEquals(0, a.colorPicker.getColor() >>> 24);
		a.findViewById(R.id.cp_paint_menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The paint button swaps the page scroll frame to the paint layout, whose shape checkbox
		// is then visible.
		assertEquals(R.layout.nest_menu_paint_layout, a.pageScrollFrame.getLayoutId());
		assertTrue(a.findViewById(R.id.paint_shape_check).isShown());
	}
}
