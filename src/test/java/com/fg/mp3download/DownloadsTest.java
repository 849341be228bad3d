/*
 * Checks the downloads screen against real files made in the Music folder path. It covers which
 * names are listed, the listen and delete actions of a row's dialog, and the toast and finish when
 * the folder holds no mp3. Files are created before the button is pressed, so the list reflects
 * exactly the names each test makes.
 */
package com.fg.mp3download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rallalia.mp3downloadgold.R;
import com.fg.mp3download.utility.Mp3;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends AppTest {

	/** Puts the files in the Music folder and opens Downloads from the main screen. */
	private static Downloads open(String... files) throws Exception {
		SearchActivity main = start();
		// mkdirs comes first because createNewFile throws when the parent folder doesn't exist.
		new File(SearchActivity.downloadPath).mkdirs();
		for (String name : files)
			new File(SearchActivity.downloadPath, name).createNewFile();
		main.findViewById(R.id.scaricate).performClick();
		return next(main, Downloads.class);
	}

	@Test
	public void listsTheMp3FilesToListenOrDelete() throws Exception {
		Downloads downloads = open("Summer Rain.mp3", "cover.jpg", "Rain Dance.MP3");
		ListView list = results(downloads);
		// Three files, two rows: the upper-case .MP3 counts and the picture does not.
		assertEquals(2, list.getAdapter().getCount());
		Mp3 first = (Mp3) list.getItemAtPosition(0);
		File file = new File(SearchActivity.downloadPath, first.getTitolo());

		shadowOf(list).performItemClick(0);
		Dialog actions = ShadowDialog.getLatestDialog();
		actions.findViewById(R.id.d_ascolta).performClick();
		Intent listen = shadowOf(downloads).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, listen.getAction());
		assertEquals(Uri.fromFile(file), listen.getData());
		assertEquals("audio/*", listen.getType());

		// Kept so it can be compared with the list after the delete.
		ListAdapter shown = list.getAdapter();
		actions.findViewById(R.id.d_setta).performClick();
		// Delete removes the file at once. Only that mp3 is touched, and the picture is still
		// there afterwards.
		assertFalse(file.exists());
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(2, shown.getCount()); // the list is read again into new rows, not the shown ones
		assertTrue(new File(SearchActivity.downloadPath, "cover.jpg").exists());
	}

	@Test
	public void aFolderWithNoMp3SaysSo() throws Exception {
		Downloads downloads = open("cover.jpg");
		// With no mp3 in the folder, the screen finishes itself and says so in a toast.
		waitFor(downloads::isFinishing);
		assertEquals(downloads.getString(R.string.nessun_file), ShadowToast.getTextOfLatestToast());
	}
}
