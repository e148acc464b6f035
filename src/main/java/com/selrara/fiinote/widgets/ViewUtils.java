package com.selrara.fiinote.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.InputDialog;
import com.selrara.fiinote.dlg.InputDialogListener;
import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.ThemeColors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.text.Collator;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Shared helpers: the binary codec of every file format and of the sync protocol (big-endian,
 * strings as an int byte length, -1 for null, then UTF-8), files, dialogs, views and device facts.
 */
public final class ViewUtils {
	public static final String FILE_AUTHORITY = "com.selrara.fiinote.files";
	static final int PERMISSION_REQUEST = 41;
	static Runnable pendingTask;

	private ViewUtils() {
	}

	/********************binary codec**********************/

	public static void writeString(OutputStream os, String s, byte[] buf) throws IOException {
		if (s == null) {
			writeInt(os, -1, buf);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInt(os, b.length, buf);
		os.write(b);
	}

	public static void writeInt(OutputStream os, int v, byte[] buf) throws IOException {
		writeInt(buf, 0, v);
		os.write(buf, 0, 4);
	}

	public static void writeLong(OutputStream os, long v, byte[] buf) throws IOException {
		writeLong(buf, 0, v);
		os.write(buf, 0, 8);
	}

	public static void writeShort(OutputStream os, short v, byte[] buf) throws IOException {
		writeShort(buf, 0, v);
		os.write(buf, 0, 2);
	}

	public static void writeFloat(OutputStream os, float v, byte[] buf) throws IOException {
		writeInt(os, Float.floatToIntBits(v), buf);
	}

	public static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	public static void writeLong(byte[] b, int off, long v) {
		writeInt(b, off, (int) (v >>> 32));
		writeInt(b, off + 4, (int) v);
	}

	public static void writeShort(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 8);
		b[off + 1] = (byte) v;
	}

	public static int getInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static long getLong(byte[] b, int off) {
		return ((long) getInt(b, off) << 32) | (getInt(b, off + 4) & 0xffffffffL);
	}

	/**
	 * Reads exactly n bytes into buf, or throws at the end of the stream.
	 */
	static void readFully(InputStream is, byte[] buf, int n) throws IOException {
		int done = 0;
		while (done < n) {
			int r = is.read(buf, done, n - done);
			if (r < 0) throw new IOException("unexpected end of data");
			done += r;
		}
	}

	public static int readInt(InputStream is, byte[] buf) throws IOException {
		readFully(is, buf, 4);
		return getInt(buf, 0);
	}

	public static long readLong(InputStream is, byte[] buf) throws IOException {
		readFully(is, buf, 8);
		return getLong(buf, 0);
	}

	public static short readShort(InputStream is, byte[] buf) throws IOException {
		readFully(is, buf, 2);
		return (short) (((buf[0] & 0xff) << 8) | (buf[1] & 0xff));
	}

	public static float readFloat(InputStream is, byte[] buf) throws IOException {
		return Float.intBitsToFloat(readInt(is, buf));
	}

	public static String readString(InputStream is, byte[] buf) throws IOException {
		int n = readInt(is, buf);
		if (n < 0) return null;
		// grows with the bytes really there: a damaged length ends in an IOException, not a huge array
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(n, 8192));
		byte[] b = new byte[Math.min(n, 8192)];
		while (out.size() < n) {
			int r = is.read(b, 0, Math.min(b.length, n - out.size()));
			if (r < 0) throw new IOException("unexpected end of data");
			out.write(b, 0, r);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String decodeString(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the stream to its end and closes it. buf may be null.
	 */
	public static byte[] readFile(InputStream is, byte[] buf) throws IOException {
		if (buf == null) buf = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int r;
			while ((r = is.read(buf)) > 0) out.write(buf, 0, r);
		} finally {
			is.close();
		}
		return out.toByteArray();
	}

	/**
	 * Writes the bytes and closes the stream.
	 */
	public static void writeBytes(OutputStream os, byte[] data) throws IOException {
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}

	/**
	 * A server reply as sent; a gzip-compressed reply (magic 1f 8b at off) is unpacked first.
	 */
	public static byte[] decode(byte[] data, int off) {
		if (data == null || data.length < off + 2 || (data[off] & 0xff) != 0x1f || (data[off + 1] & 0xff) != 0x8b) {
			return data;
		}
		try {
			return readFile(new GZIPInputStream(new ByteArrayInputStream(data, off, data.length - off)), null);
		} catch (IOException e) {
			return data;
		}
	}

	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] textDigest(String s) {
		return digest(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] fileDigest(File f) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(f);
			try {
				byte[] buf = new byte[8192];
				int r;
				while ((r = is.read(buf)) > 0) md.update(buf, 0, r);
			} finally {
				is.close();
			}
			return md.digest();
		} catch (Exception e) {
			return null;
		}
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
		return sb.toString();
	}

	/********************preferences**********************/

	public static void applyEditor(SharedPreferences.Editor editor) {
		editor.apply();
	}

	/********************licence**********************/

	/**
	 * Checks a Base64 SHA1withRSA signature over data with the public key of the maker's
	 * certificate. Without the maker's private key no signature passes.
	 */
	public static boolean verifySignature(String data, String signature) {
		if (data == null || signature == null) return false;
		try {
			PublicKey key = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(AppSettings.certificateBytes)).getPublicKey();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(key);
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.decode(signature, Base64.NO_WRAP));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The order id counts only with a maker's signature for this device: sig1 signs the order id
	 * and the device id, sig2 (optional) the order id and the language.
	 */
	public static boolean matchesLanguage(Context context, String orderId, String sig1, String sig2) {
		if (orderId == null || sig1 == null) return false;
		if (!verifySignature(orderId + "|" + AppSettings.getAndroidId(context), sig1)) return false;
		return sig2 == null || verifySignature(orderId + "|" + AppSettings.languageCode, sig2);
	}

	/**
	 * The local check value stored beside an account code: hex SHA-1 of it and the device id.
	 */
	public static String sign(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(s.getBytes(StandardCharsets.UTF_8));
			md.update(String.valueOf(AppSettings.getDeviceId()).getBytes(StandardCharsets.UTF_8));
			return toHex(md.digest());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The account code kept in PH_device ("code_check"), or null when absent or altered.
	 */
	public static String getAccountCode(Context context) {
		String v = AppSettings.prefs != null ? AppSettings.prefs.getString("PH_device", null) : null;
		if (v == null) return null;
		int i = v.lastIndexOf('_');
		if (i <= 0) return null;
		String code = v.substring(0, i);
		return sign(code).equals(v.substring(i + 1)) ? code : null;
	}

	/********************device**********************/

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getOsName() {
		return "Android";
	}

	@SuppressWarnings("deprecation")
	public static String getSerial() {
		return Build.SERIAL;
	}

	public static String getDeviceInfo(Activity a) {
		android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
		return getManufacturer() + " " + getModel() + ", Android " + getOsVersion() + " (" + Build.VERSION.SDK_INT + "), "
				+ dm.widthPixels + "x" + dm.heightPixels + " " + dm.densityDpi + "dpi";
	}

	public static boolean isTablet(Context c) {
		return c.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isChinese(Context c) {
		Locale l = c.getResources().getConfiguration().locale;
		return l != null && "zh".equals(l.getLanguage());
	}

	public static boolean isAppInstalled(Context c, String pkg) {
		try {
			c.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int getFiiPdfVersion(Context c) {
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo("com.selrara.fiipdf", 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean isFiiPdfInstalled(Context c) {
		return isAppInstalled(c, "com.selrara.fiipdf");
	}

	public static boolean isNetworkAvailable(ConnectivityManager cm, boolean wifiOnly) {
		if (cm == null) return false;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) return false;
		return !wifiOnly || ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The first IPv4 address of an interface that is up and not loopback, or null.
	 */
	public static String getLocalAddress() {
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements(); ) {
				NetworkInterface ni = e.nextElement();
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements(); ) {
					InetAddress ia = a.nextElement();
					if (ia instanceof Inet4Address) return ia.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * True when the handwriting keyboard is an enabled input method.
	 */
	public static boolean isKeyboardReady(Context c) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return false;
		for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
			if (c.getPackageName().equals(info.getPackageName())) return true;
		}
		return false;
	}

	/**
	 * Opens the input method settings when the keyboard is not enabled yet.
	 */
	public static boolean ensureKeyboardReady(Activity a) {
		if (isKeyboardReady(a)) return true;
		try {
			a.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
		} catch (Exception e) {
		}
		return false;
	}

	/********************permissions and running**********************/

	public static boolean canWriteStorage(Activity a) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return true;
		return a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Posts the task to the UI thread, so it runs after the current event; when needStorage is set
	 * and storage may not be written yet, the permission is asked first and the task runs from
	 * onPermissionsResult once granted.
	 */
	public static void runChecked(Activity a, Runnable task, boolean needStorage) {
		if (needStorage && !canWriteStorage(a)) {
			pendingTask = task;
			a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
			return;
		}
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static void onPermissionsResult(Activity a, int[] grantResults) {
		Runnable task = pendingTask;
		pendingTask = null;
		if (task == null) return;
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			task.run();
		} else {
			Toast.makeText(a, R.string.prompt_nofilepermission, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads the settings for an activity that starts the app.
	 */
	public static void init(Activity a) {
		AppSettings.load(a);
		StoragePaths.getHomeDir(a);
	}

	public static void restartApp(Activity a, boolean kill) {
		Intent i = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			a.startActivity(i);
		}
		a.finish();
		if (kill) android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Redraws every view of the activity's window.
	 */
	public static void refreshEditor(Activity a, boolean relayout) {
		invalidateAll(a.getWindow().getDecorView(), relayout);
	}

	static void invalidateAll(View v, boolean relayout) {
		if (relayout) v.requestLayout();
		v.invalidate();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) invalidateAll(g.getChildAt(i), relayout);
		}
	}

	/**
	 * Offers to move the notes between the private home folder and shared storage; with move
	 * false (after a move) the app restarts so every path is read again.
	 */
	public static void promptMove(final Activity a, boolean move) {
		if (!move) {
			restartApp(a, false);
			return;
		}
		final boolean toExternal = StoragePaths.resolveStorageMode(true) == 0;
		newDialogBuilder(a).setTitle(R.string.storage_location)
				.setMessage(toExternal ? R.string.move_to_public : R.string.move_to_private)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (toExternal) StoragePaths.moveHomeToExternal(a);
						else StoragePaths.moveExternalToDir(a, StoragePaths.getHomeDir(a));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/********************dialogs and intents**********************/

	public static AlertDialog.Builder newDialogBuilder(Context c) {
		return new AlertDialog.Builder(c);
	}

	public static DatePickerDialog createDatePickerDialog(Context c, DatePickerDialog.OnDateSetListener l, int year, int month, int day) {
		return new DatePickerDialog(c, l, year, month, day);
	}

	public static void openUrl(Activity a, String url, String title) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			a.startActivity(title != null ? Intent.createChooser(i, title) : i);
		} catch (Exception e) {
			Toast.makeText(a, url, Toast.LENGTH_LONG).show();
		}
	}

	public static Intent createOpenIntent(Activity a, String title, Parcelable uri) {
		if (!(uri instanceof Uri)) return null;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType((Uri) uri, getMimeType(((Uri) uri).getLastPathSegment()));
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return Intent.createChooser(i, title);
	}

	/**
	 * A chooser for the intent that leaves out this app's own activities named in excluded.
	 */
	public static Intent createChooser(Activity a, Intent intent, String[] excluded) {
		Intent chooser = Intent.createChooser(intent, null);
		if (excluded != null && excluded.length > 0) {
			ComponentName[] names = new ComponentName[excluded.length];
			for (int i = 0; i < excluded.length; i++) names[i] = new ComponentName(a.getPackageName(), excluded[i]);
			chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, names);
		}
		return chooser;
	}

	public static Notification buildNotification(Context c, String ticker, long when, String title, String text, PendingIntent pi) {
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel("fiinote", title, NotificationManager.IMPORTANCE_LOW));
			b = new Notification.Builder(c, "fiinote");
		} else {
			b = new Notification.Builder(c);
		}
		return b.setSmallIcon(R.drawable.logo).setTicker(ticker).setWhen(when).setContentTitle(title)
				.setContentText(text).setContentIntent(pi).setOngoing(true).build();
	}

	/**
	 * Flag 1 shows the alarm to the user as an alarm clock; other flags set an exact wake-up.
	 */
	public static void setAlarm(AlarmManager am, long triggerMs, PendingIntent pi, int flag) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && flag == 1) {
			am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerMs, pi), pi);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi);
		} else {
			am.setExact(AlarmManager.RTC_WAKEUP, triggerMs, pi);
		}
	}

	/********************views**********************/

	public static void setEnabled(View v, boolean enabled) {
		if (v == null) return;
		v.setEnabled(enabled);
		v.setAlpha(enabled ? 1f : 0.3f);
	}

	public static void setVisible(View v, boolean visible) {
		if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Dims an icon while it is disabled.
	 */
	public static void styleIcon(ImageView v) {
		if (v != null) v.setImageAlpha(v.isEnabled() ? 255 : 77);
	}

	/**
	 * Drops a pressed look and a pending long press before the view is reused or scrolled.
	 */
	public static void prepare(View v) {
		if (v == null) return;
		v.setPressed(false);
		v.cancelLongPress();
	}

	/**
	 * Colours the selected item of a spinner with the theme's text colour.
	 */
	public static void flash(AdapterView<?> v) {
		View sel = v.getSelectedView();
		if (sel instanceof TextView) ((TextView) sel).setTextColor(ThemeColors.textColor);
	}

	public static void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showKeyboard(View v) {
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showEditDialog(Activity a, int titleRes, InputDialogListener l) {
		new InputDialog(a, a.getString(titleRes), 0, 1, null, a.getString(android.R.string.ok), l).show();
	}

	public static Context findActivity(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c;
	}

	public static Context appContext(Context c) {
		return c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	/********************colours and numbers**********************/

	public static int withAlpha(int alpha, int color) {
		return (alpha << 24) | (color & 0xffffff);
	}

	public static int rgb(int r, int g, int b) {
		return Color.rgb(r & 0xff, g & 0xff, b & 0xff);
	}

	public static boolean isLightColor(int color) {
		return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 >= 128000;
	}

	/**
	 * A discussion stroke: the colour at half strength.
	 */
	public static int themed(int color) {
		return withAlpha(Color.alpha(color) / 2, color);
	}

	/**
	 * 1 for a colour that is not fully opaque, else 0.
	 */
	public static int colorFlags(int color) {
		return Color.alpha(color) < 255 ? 1 : 0;
	}

	public static boolean isDarkTheme(NoteItem note) {
		return note != null && note.isDark();
	}

	/**
	 * Paper indexes from 9 on are the landscape sizes (their height over width is below 1).
	 */
	public static boolean isLandscapeMode(int paperIndex) {
		return paperIndex >= 0 && paperIndex < AppSettings.paperRatios.length && AppSettings.paperRatios[paperIndex] < 1F;
	}

	public static boolean isSpecialMode(int candidateCount) {
		return candidateCount > 1;
	}

	/**
	 * Pressure is used for a stylus, and for a finger once a pressure range was calibrated.
	 */
	public static boolean useStylusPressure(boolean stylus) {
		AppSettings s = AppSettings.load(null);
		return stylus || (s.pressureMin >= 0 && s.pressureMax > s.pressureMin);
	}

	public static boolean modeSelected(int mode) {
		return mode != 0;
	}

	public static float distance(float dx, float dy) {
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Rotation of the matrix in whole degrees, 0 to 359.
	 */
	public static int getRotation(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		int deg = Math.round((float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])));
		return (deg + 360) % 360;
	}

	/**
	 * How far the picture file must be turned to stand upright, from its EXIF orientation: 0, 90,
	 * 180 or 270.
	 */
	public static int getRotation(Context c, String path) {
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
			if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
			if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
		} catch (IOException e) {
		}
		return 0;
	}

	public static int indexOf(int[] a, int v) {
		if (a == null) return -1;
		for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
		return -1;
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Bit i of the mask is repeat choice i: week days 0-6, then monthly and yearly.
	 */
	public static boolean[] decodeRepeatDays(int mask) {
		boolean[] days = new boolean[9];
		for (int i = 0; i < 9; i++) days[i] = (mask & (1 << i)) != 0;
		return days;
	}

	/********************strings**********************/

	public static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(c);
		return sb.toString();
	}

	public static String[] split(String s, char sep) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == sep) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static String join(String[] parts, char sep) {
		if (parts == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(sep);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static String joinInts(int[] v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(v[i]);
		}
		return sb.toString();
	}

	public static String getQueryParam(String query, String key) {
		if (query == null) return null;
		int q = query.indexOf('?');
		for (String p : split(q >= 0 ? query.substring(q + 1) : query, '&')) {
			int e = p.indexOf('=');
			if (e > 0 && p.substring(0, e).equals(key)) return Uri.decode(p.substring(e + 1));
		}
		return null;
	}

	/**
	 * Start and end of the word around offset, or null when there is none.
	 */
	public static int[] findWord(CharSequence text, int offset) {
		if (text == null) return null;
		int len = text.length();
		if (offset < 0 || offset > len) return null;
		int s = offset, e = offset;
		while (s > 0 && Character.isLetterOrDigit(text.charAt(s - 1))) s--;
		while (e < len && Character.isLetterOrDigit(text.charAt(e))) e++;
		return s == e ? null : new int[]{s, e};
	}

	/**
	 * Lower case without accents, for matching search text.
	 */
	public static String normalize(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.getDefault());
	}

	/**
	 * A folder name as typed: trimmed, with runs of white space made one space.
	 */
	public static String normalizeName(String s) {
		return s == null ? null : s.trim().replaceAll("\\s+", " ");
	}

	/**
	 * A folder name as it is kept inside a path: '/' would split the path, so it becomes U+2215.
	 */
	public static String encodeName(String s) {
		return normalizeName(s).replace('/', '\u2215');
	}

	public static String toDisplayName(String s) {
		return s == null ? null : s.replace('\u2215', '/');
	}

	/**
	 * A name that every file system takes: reserved characters become '_', at most 80 chars.
	 */
	public static String toFileName(String s) {
		if (s == null || s.trim().length() == 0) return "untitled";
		String n = s.trim().replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_");
		return n.length() > 80 ? n.substring(0, 80) : n;
	}

	public static String shorten(String s) {
		if (s == null) return "";
		return s.length() > 24 ? s.substring(0, 23) + "\u2026" : s;
	}

	/**
	 * Note text for a one-line preview: object marks dropped, line breaks as spaces.
	 */
	public static String toPlainText(String s) {
		if (s == null) return "";
		return s.replace("\uFFFC", "").replace('\n', ' ').replace('\r', ' ').trim();
	}

	public static String formatTime(boolean hours24, long time) {
		return new SimpleDateFormat(hours24 ? "HH:mm" : "h:mm a", Locale.getDefault()).format(new Date(time));
	}

	public static String stackTraceOf(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/********************files**********************/

	public static String getExtension(String name) {
		if (name == null) return "";
		int dot = name.lastIndexOf('.');
		int slash = name.lastIndexOf('/');
		return dot > slash && dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
	}

	public static String getMimeType(String name) {
		String ext = getExtension(name);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null) {
			if (ext.equals("jpg") || ext.equals("jpeg")) type = "image/jpeg";
			else if (ext.equals("png")) type = "image/png";
			else if (ext.equals("txt")) type = "text/plain";
			else if (ext.equals("html") || ext.equals("htm")) type = "text/html";
			else if (ext.equals("pdf")) type = "application/pdf";
			else if (ext.equals("mp3")) type = "audio/mpeg";
			else if (ext.equals("zip")) type = "application/zip";
			else type = "application/octet-stream";
		}
		return type;
	}

	public static boolean isPlayable(String name) {
		String t = getMimeType(name);
		return t.startsWith("audio/") || t.startsWith("video/");
	}

	public static boolean isPreviewable(String name) {
		String t = getMimeType(name);
		return t.startsWith("image/") || t.startsWith("text/") || t.equals("application/pdf");
	}

	public static File toFile(String path) {
		return new File(path);
	}

	public static Uri toUri(String path) {
		return Uri.fromFile(new File(path));
	}

	public static File tempFile(String name) {
		prepareDir(StoragePaths.getTempDir());
		return new File(StoragePaths.getTempDir(), name);
	}

	/**
	 * dir/name+ext, or dir/name(n)+ext with the first n that is free.
	 */
	public static File createUniqueFile(String dir, String name, String ext) {
		File f = new File(dir, name + ext);
		for (int n = 1; f.exists(); n++) f = new File(dir, name + "(" + n + ")" + ext);
		return f;
	}

	public static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The last part of a path: "##notes/##a/b" gives "b".
	 */
	public static String baseName(String path) {
		int i = path.lastIndexOf('/', path.length() - 2);
		String s = i >= 0 ? path.substring(i + 1) : path;
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	public static Comparator<String> nameComparator() {
		return new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Collator.getInstance().compare(baseName(a), baseName(b));
			}
		};
	}

	public static void toast(Context c, int res) {
		Toast.makeText(c, res, Toast.LENGTH_LONG).show();
	}

	/**
	 * Deletes what dir holds whose name starts with prefix (null: any), except names in keep.
	 */
	public static void clean(File dir, String prefix, String[] keep) {
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			String n = f.getName();
			if (prefix != null && !n.startsWith(prefix)) continue;
			if (keep != null && Arrays.asList(keep).contains(n)) continue;
			deleteRecursive(f);
		}
	}

	public static boolean prepareDir(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Deletes what the folder holds and keeps the folder.
	 */
	public static void clearDirectory(File dir) {
		File[] list = dir.listFiles();
		if (list != null) for (File f : list) deleteRecursive(f);
	}

	public static boolean deleteRecursive(File f) {
		if (f == null || !f.exists()) return false;
		if (f.isDirectory()) clearDirectory(f);
		return f.delete();
	}

	/** Moves src to dst; false when it cannot be moved there, so the caller copies it instead. */
	public static boolean moveFile(File src, File dst) {
		return src.renameTo(dst);
	}

	/**
	 * Copies a file, or a folder with all it holds, through a temp file per file. Existing targets
	 * are kept unless overwrite is set. Stops with false when cc reports a cancel or a copy fails.
	 */
	public static boolean copyFiles(File src, File dst, boolean overwrite, CancelChecker cc) {
		if (cc != null && cc.isCancelled()) return false;
		if (src.isDirectory()) {
			if (!prepareDir(dst)) return false;
			File[] list = src.listFiles();
			if (list != null) {
				for (File f : list) {
					if (!copyFiles(f, new File(dst, f.getName()), overwrite, cc)) return false;
				}
			}
			return true;
		}
		if (dst.exists() && !overwrite) return true;
		File parent = dst.getParentFile();
		if (parent != null) prepareDir(parent);
		File tmp = new File(dst.getPath() + ".tmp");
		try {
			InputStream is = new FileInputStream(src);
			OutputStream os;
			try {
				os = new FileOutputStream(tmp);
			} catch (IOException e) {
				is.close();
				throw e;
			}
			try {
				byte[] buf = new byte[16384];
				int r;
				while ((r = is.read(buf)) > 0) {
					if (cc != null && cc.isCancelled()) return false;
					os.write(buf, 0, r);
				}
			} finally {
				is.close();
				os.close();
			}
			if (dst.exists()) dst.delete();
			return tmp.renameTo(dst);
		} catch (IOException e) {
			tmp.delete();
			return false;
		}
	}

	/**
	 * A content Uri that other apps may read, served by FileShareProvider.
	 */
	public static Uri getUri(Context c, File f) {
		return new Uri.Builder().scheme("content").authority(FILE_AUTHORITY).encodedPath(Uri.encode(f.getAbsolutePath(), "/")).build();
	}

	/**
	 * The file path behind a Uri, or null when there is none to read.
	 */
	public static String resolvePath(Context c, Uri uri) {
		if (uri == null) return null;
		if ("file".equals(uri.getScheme())) return uri.getPath();
		if (FILE_AUTHORITY.equals(uri.getAuthority())) return uri.getPath();
		if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
			// a folder (tree) or file (document) the system picker returns: "primary:Download/a.zip", or "<volume>:..." on a card
			String[] id = uri.getLastPathSegment().split(":", 2);
			return ("primary".equals(id[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + id[0]) + "/" + id[1];
		}
		Cursor cursor = null;
		try {
			cursor = c.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String p = cursor.getString(0);
				if (p != null && new File(p).canRead()) return p;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	public static String queryFileName(Context c, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return uri.getLastPathSegment();
	}

	/**
	 * Copies the content behind the Uri to the temp folder under name; the path, or null.
	 */
	public static String copyToFile(Context c, Uri uri, String name) {
		File f = tempFile(toFileName(name));
		try {
			InputStream is = c.getContentResolver().openInputStream(uri);
			if (is == null) return null;
			byte[] data = readFile(is, null);
			writeBytes(new FileOutputStream(f), data);
			return f.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}
