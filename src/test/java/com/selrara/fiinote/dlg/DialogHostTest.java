/*
 * Registers, signs in, fails to sign in and signs out against a SyncServer that each test starts
 * and stops, with AppSettings.serverOverride set to its host. setUp empties the shared external
 * storage root, reopens NoteStorage and resets CloudAccount and DialogHost; these are static and
 * outlive a single test. The helpers collect views of one class from a dialog's tree, pick a
 * button by its label, find the status line and poll the main looper. signIn fills the latest
 * dialog's two fields and waits until the processing prompt goes away. DialogHost.show with 3
 * brings up a dialog whose status names the account and quota and has a sign-out button.
 */
package com.selrara.fiinote.dlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.LoginActivity;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.sync.AccountResponse;

import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class DialogHostTest {
	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer();
		server.start();
		// The override is in place before AppSettings.init runs.
		AppSettings.serverOverride = server.host();
		AppSettings.init();
		StoragePaths.initPaths(RuntimeEnvironment.getApplication());
		// the app has run once; the shared storage root kept from an earlier test is emptied
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// listFiles gives null when the directory is absent, which the loop condition allows for.
		File[] old = StoragePaths.externalDir.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			ViewUtils.deleteRecursive(old[i]);
		// Storage is closed and storageMode reset to -1 before init, which must return zero or
		// less.
		NoteStorage.close(true);
		StoragePaths.storageMode = -1;
		assertTrue(NoteStorage.init(RuntimeEnvironment.getApplication(), true) <= 0);
		// Account and dialog state are static, so both are reset here; DialogHost is released
		// again in tearDown.
		CloudAccount.reset(true);
		DialogHost.release();
	}

	@After
	public void tearDown() {
		DialogHost.release();
		server.stop();
	}

	/**
	 * Adds every view of the class to out, parent before children, and keeps searching inside a
	 * match; returns out for chaining.
	 */
	static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v))
			out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	/**
	 * Needs an exact label match and gives null when no button has it.
	 */
	public static Button button(AlertDialog d, String text) {
		for (Button b : find(d.getWindow().getDecorView(), Button.class, new ArrayList<Button>()))
			if (text.contentEquals(b.getText()))
				return b;
		return null;
	}

	/**
	 * Up to 3000 rounds of idle plus a 20 ms sleep until the condition holds; one last idle runs
	 * whatever the final round posted.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the sign-in screen as the side menu's account link opens it; returns its dialog after the click
	public static AlertDialog signIn(Activity a, String email, String password) throws InterruptedException {
		// Works on the latest dialog, so the login dialog must be the last one shown; field 0 is
		// the email and field 1 the password.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> fields = find(d.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		// A dialog with no fields puts its message into the failure text.
		assertFalse(shadowOf(d).getMessage() + "", fields.isEmpty());
		fields.get(0).setText(email);
		fields.get(1).setText(password);
		assertTrue(fields.get(1).getTransformationMethod() instanceof PasswordTransformationMethod); // typed masked
		button(d, a.getString(R.string.signin)).performClick();
		// Any of these ends the wait: the activity finishing, the dialog closing, or the status no
		// longer reading prompt_processing.
		await(() -> a.isFinishing() || !d.isShowing() || !((TextView) statusOf(d)).getText().toString().equals(a.getString(R.string.prompt_processing)));
		return d;
	}

	/**
	 * The status is the first TextView with no id that is neither a Button nor an EditText (both
	 * TextView subclasses); get throws if none exists.
	 */
	static TextView statusOf(AlertDialog d) {
		return find(d.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()).stream()
				.filter(t -> !(t instanceof Button) && !(t instanceof EditText) && t.getId() == View.NO_ID).findFirst().get();
	}

	@Test
	public void registrationIsRefusedAndAnAccountTheTestAddsSignsIn() throws Exception {
		// Registering is refused, the server keeps no account and the device is not yet valid.
		AccountResponse reg = AccountResponse.register(0, "ann@example.com", DialogHost.md5("secret1"), "", true, null);
		assertEquals(SyncServer.REGISTRATION_REFUSED, reg.resultCode);
		assertNull(server.account("ann@example.com"));
		assertFalse(AppSettings.isDeviceValid(RuntimeEnvironment.getApplication()));
		// The account is then added on the server directly, with level 2 and a quota of 5 × 1024
		// KB.
		SyncServer.Account acc = server.addAccount("ann@example.com", "secret1");
		acc.level = 2;
		acc.quotaKb = 5 * 1024;

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "ann@example.com", "secret1");
		assertTrue(login.isFinishing());
		CloudAccount a = CloudAccount.getInstance();
		// After sign-in the client holds the server account's id as its token and its signature as
		// its session.
		assertEquals(acc.id, a.token);
		assertEquals(acc.signature, a.session);
		assertEquals(2, a.level);

		Activity panel = Robolectric.buildActivity(Activity.class).setup().get();
		DialogHost.show(panel, 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String status = statusOf(d).getText().toString();
		assertTrue(status, status.startsWith("ann@example.com\n"));
		// 5 × 1024 KB is 5 × 1024 × 1024 bytes, shown in Formatter's file-size form after the
		// email line.
		assertTrue(status, status.contains(Formatter.formatFileSize(panel, 5 * 1024 * 1024L)));
		assertNotNull(button(d, panel.getString(R.string.sign_out)));
	}

	@Test
	public void signInRefusesWhatTheServerOrTheFormRejects() throws Exception {
		server.addAccount("bob@example.com", "right");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		AlertDialog d = signIn(login, "bob@example.com", "wrong");
		// A wrong password shows prompt_sign_in_failed with the server's WRONG_PASSWORD code; the
		// activity stays open and keeps no token.
		assertEquals(login.getString(R.string.prompt_sign_in_failed, SyncServer.WRONG_PASSWORD), statusOf(d).getText().toString());
		assertFalse(login.isFinishing());
		assertNull(CloudAccount.getInstance().token);

		// The activity did not finish, so the same dialog d shows the NO_ACCOUNT result.
		signIn(login, "nobody@example.com", "right");
		assertEquals(login.getString(R.string.prompt_sign_in_failed, SyncServer.NO_ACCOUNT), statusOf(d).getText().toString());

		// The login endpoint's request count is taken before the malformed address; an unchanged
		// count shows the form refused it without a request.
		int asked = server.count("/sync/login.jsp");
		signIn(login, "bob.example.com", "right");
		assertEquals(login.getString(R.string.invalid_format), statusOf(d).getText().toString());
		assertEquals(asked, server.count("/sync/login.jsp"));
	}

	@Test
	public void signOutForgetsTheAccount() throws Exception {
		server.addAccount("cy@example.com", "pw");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "cy@example.com", "pw");
		assertNotNull(CloudAccount.getInstance().token);

		Activity panel = Robolectric.buildActivity(Activity.class).setup().get();
		DialogHost.show(panel, 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Sign-out closes the dialog and clears the token.
		button(d, panel.getString(R.string.sign_out)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertNull(CloudAccount.getInstance().token);
		// After a reset and a fresh init from the activity, the token is still absent.
		CloudAccount.reset(true);
		CloudAccount.init(panel);
		assertNull(CloudAccount.getInstance().token);
	}

	@Test
	public void theEmailTypedIsOfferedAtTheNextSignIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the email is filled; OK finishes the login activity, and a new one offers that
		// email in its first field.
		find(d.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("dee@example.com");
		button(d, login.getString(android.R.string.ok)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("dee@example.com", find(d.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).getText().toString());
	}
}
