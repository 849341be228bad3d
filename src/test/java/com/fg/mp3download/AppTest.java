/*
 * The base of the app tests. A new site server starts before each test and stops after it, and the
 * static flags the screens share are reset, so one test can't steer the next. The helpers chain
 * the way a user moves through the app: start builds the main screen, search types and submits,
 * started and next pick up a screen that a background thread opened, and results waits for a list
 * adapter. All waiting goes through waitFor, which runs posted work on the main looper and fails
 * after 45 seconds.
 */
package com.fg.mp3download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.rallalia.mp3downloadgold.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sites.SiteServer;

/** Starts the site server for each test, and walks the app from its start as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected SiteServer sites;

	@Before
	public void startSites() throws Exception {
		sites = SiteServer.start();
		// Static fields outlive an activity. Without this reset, a wrap flag left by an earlier
		// test could end a new search at once.
		SearchActivity.girato = false;
		Dettagli.backato = false;
	}

	@After
	public void stopSites() {
		sites.stop();
	}

	/** Runs the main looper until the condition holds: the app's threads post to it. */
	protected static void waitFor(BooleanSupplier condition) {
		waitFor(condition, true);
	}

	/** Waits until the condition holds, running the main looper or leaving what is posted to it. */
	protected static void waitFor(BooleanSupplier condition, boolean runLooper) {
		// 45000 ms is the limit for the whole wait. Each turn sleeps 20 ms so the app's own
		// threads can make progress.
		long end = System.currentTimeMillis() + 45000;
		while (true) {
			// Passing false lets a test see a message that is still queued on the main looper,
			// before it is handled.
			if (runLooper)
				shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after the looper has run. So waitFor(() -> true) simply
			// runs the posted work once and returns.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The alert with this message, once the app shows it. */
	protected static AlertDialog alert(String message) {
		// The message is compared through String.valueOf, so a dialog with no message becomes
		// "null" and never matches.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The next activity that the app started, once one of its threads has started it. */
	protected static Intent started(Activity from, Class<?> type) {
		// The app starts screens from its threads, so the intent may not be there yet. peek leaves
		// it queued until it appears; get then removes it, so the next call sees the following
		// one.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The test fails if the started screen is of another class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The activity that this one started, created as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// setup runs create, start, postCreate, resume and visible in order, as the system would.
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	protected static SearchActivity start() {
		return Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	/** Types the words on the main screen and sends the keyboard's search action. */
	protected static ListaSuonerie search(String words) {
		SearchActivity main = start();
		EditText field = (EditText) main.findViewById(R.id.search);
		field.setText(words);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return next(main, ListaSuonerie.class);
	}

	/** The list of the screen, once its search has filled it. */
	protected static ListView results(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.s_lista);
		// populateItems makes the list build its row views, so getChildAt and the rows' contents
		// can be read.
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return list;
	}
}
