/*
 * Covers the 4shared path. Tapping a 4shared result with no stored login opens the login screen
 * behind a question, which the test answers. Logging in stores the flag, username and password in
 * the default preferences, after which details use the direct link the client returns; signup asks
 * for the password again and refuses a name already taken. The last test drives ForSharedService
 * on its own, and every refusal, including an unreachable server, must throw IOException.
 */
package com.fg.mp3download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.rallalia.mp3downloadgold.R;
import com.fg.mp3download.utility.ForSharedService;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FourSharedTest extends AppTest {

	/**
	 * The direct link the site server gives for the account's file. Details must use it for both
	 * the download and the preview.
	 */
	static final String DIRECT = "http://www.4shared.com/download/1.mp3?login=ana";

	/**
	 * Kept so a test can pause and resume details after the login screen has finished, and see
	 * what details do with the result.
	 */
	private ActivityController<Dettagli> dettagli;

	/** Taps a result hosted on 4shared with no login stored, and answers Yes or No. */
	private FourSharedLogin loginScreen(int answer) throws IOException {
		// Creates the account on the site server, so the right password can log in.
		new ForSharedService("ana", "secret").signup();
		ListaSuonerie lista = search("rain");
		shadowOf(results(lista)).performItemClick(1);
		dettagli = Robolectric.buildActivity(Dettagli.class, started(lista, Dettagli.class)).setup();
		// Details start the login screen themselves, before the question has been answered.
		FourSharedLogin login = next(dettagli.get(), FourSharedLogin.class);
		alert("This mp3 requires a 4shared account. Want to login or signup for free?").getButton(answer).performClick();
		// Runs the looper once, so the answer has taken effect before the test goes on.
		waitFor(() -> true);
		return login;
	}

	private static void type(Dialog screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private static void type(FourSharedLogin screen, String username, String password) {
		((EditText) screen.findViewById(R.id.fs_username)).setText(username);
		((EditText) screen.findViewById(R.id.fs_password)).setText(password);
	}

	@Test
	public void loginIsStoredAndDetailsUseTheDirectLink() throws Exception {
		FourSharedLogin login = loginScreen(DialogInterface.BUTTON_POSITIVE);
		type(login, "ana", "secret");
		login.findViewById(R.id.fs_login).performClick();
		// The test confirms the success alert, and the login screen then finishes.
		alert("Login succeeded!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(login::isFinishing);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
		assertTrue(prefs.getBoolean("4shared", false));
		assertEquals("ana", prefs.getString("username", ""));
		assertEquals("secret", prefs.getString("password", ""));

		// After the pause and resume, details use the stored login, so the download request
		// carries the direct link rather than the file page.
		Dettagli screen = dettagli.pause().resume().get();
		screen.findViewById(R.id.d_download).performClick();
		DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
		waitFor(() -> shadowOf(dm).getRequestCount() == 1);
		assertEquals(DIRECT, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

		DettagliTest.playable(DIRECT); // the 4shared page itself can't be played
		screen.findViewById(R.id.d_preview).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		// After two seconds the preview dialog must still be showing, which means the player
		// opened the direct link. cancel ends it before teardown.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(preview.isShowing());
		preview.cancel();
	}

	@Test
	public void wrongPasswordFailsAndEmptyFieldsDoNothing() throws Exception {
		FourSharedLogin login = loginScreen(DialogInterface.BUTTON_POSITIVE);
		// With both fields empty, Login shows no dialog.
		login.findViewById(R.id.fs_login).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(login, "ana", "wrong");
		login.findViewById(R.id.fs_login).performClick();
		alert("Login failed!");
		// A refused login stores nothing.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("4shared", false));
	}

	@Test
	public void signupChecksTheRetypedPasswordAndRefusesATakenName() throws Exception {
		FourSharedLogin login = loginScreen(DialogInterface.BUTTON_POSITIVE);
		type(login, "bob", "pw1");
		// Signup opens a dialog to retype the password. A mismatch only shows a toast and leaves
		// the dialog open.
		login.findViewById(R.id.fs_signup).performClick();
		Dialog retype = ShadowDialog.getLatestDialog();
		type(retype, R.id.cp_retype, "pw2");
		retype.findViewById(R.id.cp_conferma).performClick();
		assertEquals("The password doesn't match!", ShadowToast.getTextOfLatestToast());

		type(retype, R.id.cp_retype, "pw1");
		retype.findViewById(R.id.cp_conferma).performClick();
		alert("A confirmation email has been sent to bob. Check your email to complete your account confirmation!");
		// Proves the account now exists, since login throws IOException for an unknown account.
		new ForSharedService("bob", "pw1").login();

		// Confirming again asks for the same name, which is now taken, so the error alert shows.
		retype.findViewById(R.id.cp_conferma).performClick();
		alert("Signup error! Retry or go to website!");
	}

	@Test
	public void noLeavesTheDetails() throws Exception {
		FourSharedLogin login = loginScreen(DialogInterface.BUTTON_NEGATIVE);
		// No ends the login screen, and details finish too once they are resumed.
		assertTrue(login.isFinishing());
		assertTrue(dettagli.pause().resume().get().isFinishing());
	}

	@Test
	public void clientRefusalsThrow() throws Exception {
		ForSharedService ana = new ForSharedService("ana", "secret");
		ana.signup();
		// A new account's root has no items. After the download call it has one, with id 1.
		assertEquals(0, ana.getItems(ana.getRoot().getId()).length);
		assertEquals(DIRECT, ana.download("http://www.4shared.com/file/1.mp3"));
		assertEquals(1, ana.getItems(ana.getRoot().getId())[0].getId());
		// Each call must throw IOException: a wrong password, an unknown user, a folder id one
		// past the root, a file not hosted on 4shared, and any call once the server has stopped.
		for (ThrowingCall call : new ThrowingCall[] {
				() -> new ForSharedService("ana", "other").login(),
				() -> new ForSharedService("nobody", "secret").getRoot(),
				() -> ana.getItems(ana.getRoot().getId() + 1),
				() -> ana.download("http://files.songcloud.net/file/0.mp3"), // not a 4shared file
				() -> { sites.stop(); ana.login(); } }) {
			try {
				call.run();
				// fail throws AssertionError, which the catch doesn't take, so a call that returns
				// normally fails the test.
				fail();
			} catch (IOException expected) {
			}
		}
	}

	/**
	 * Lets the lambdas throw the checked IOException, which Runnable can't.
	 */
	interface ThrowingCall {
		void run() throws IOException;
	}
}
