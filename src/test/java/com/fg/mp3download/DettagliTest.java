/*
 * Drives the details screen opened from engine 0 results. It covers the wait before a download is
 * enabled, queuing a download into Music and the reaction to each download status, the 30-second
 * preview, and the screen's public file-saving and rating calls. The stored download count lives
 * in the MP3 preferences file under NUMERO_DOWNLOAD: tests set it before opening the screen and
 * read it after a download ends. Pages come from the site server, playback from ShadowMediaPlayer
 * and downloads from ShadowDownloadManager.
 */
package com.fg.mp3download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mp3downloadgold.R;
import com.fg.mp3download.utility.ForSharedService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class DettagliTest extends AppTest {

	/**
	 * The direct file link carried by row 0 of the rain results. It is used for both the download
	 * request and the preview.
	 */
	static final String SONG = "http://files.songcloud.net/file/0.mp3";

	/** Searches on engine 0 and taps a row. */
	static Dettagli open(String query, int row) {
		ListaSuonerie lista = search(query);
		shadowOf(results(lista)).performItemClick(row);
		return next(lista, Dettagli.class);
	}

	static SharedPreferences counter() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MP3", Context.MODE_PRIVATE);
	}

	/**
	 * Registers the url with the shadow player as a 30000 ms file with no preparation delay, so a
	 * preview of it can start. The preview test shows that an unregistered url closes the preview
	 * dialog instead.
	 */
	static void playable(String url) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	/**
	 * Sets the request's status, then sends the completion broadcast. waitFor(() -> true) runs the
	 * looper once, so the screen's reaction happens before the caller's assertions.
	 */
	static void complete(Dettagli dettagli, DownloadManager.Request request, int status) {
		shadowOf(request).setStatus(status);
		dettagli.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		waitFor(() -> true);
	}

	@Test
	public void detailsCountDownTheStoredDownloadsThenEnableDownload() throws Exception {
		// Creates the account on the site server and stores it in preferences, so row 1, a 4shared
		// file, opens details without asking for a login.
		new ForSharedService("ana", "secret").signup();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("4shared", true).putString("username", "ana").putString("password", "secret").commit();
		// One stored download means a wait of 1 × SECONDI_DA_ATTENDERE = 5 seconds, which the
		// button shows as Wait 5s.
		counter().edit().putInt("NUMERO_DOWNLOAD", 1).commit();
		ListaSuonerie lista = search("rain");
		shadowOf(results(lista)).performItemClick(1);
		ActivityController<Dettagli> screen = Robolectric.buildActivity(Dettagli.class, started(lista, Dettagli.class)).setup();
		Dettagli dettagli = screen.get();
		assertEquals("The Lanterns - Summer Rain", ((TextView) dettagli.findViewById(R.id.d_titolo)).getText());
		ImageView mark = (ImageView) dettagli.findViewById(R.id.d_immaginetta);
		// Row 1 is hosted on 4shared, and details mark it with the quattro drawable.
		assertEquals(R.drawable.quattro, shadowOf(mark.getDrawable()).getCreatedFromResId());

		Button download = (Button) dettagli.findViewById(R.id.d_download);
		waitFor(() -> download.getText().toString().equals("Wait 5s"));
		assertFalse(download.isEnabled());
		long start = System.currentTimeMillis();
		waitFor(download::isEnabled);
		// The 4000 ms bound leaves a second of slack under the 5-second wait, because the first
		// tick had already been shown before start was read.
		assertTrue(System.currentTimeMillis() - start >= 4000);
		assertEquals("Download", download.getText());
		assertEquals(R.drawable.sbg, shadowOf(download.getBackground()).getCreatedFromResId());
		assertEquals("Download enabled!", ((TextView) dettagli.findViewById(R.id.tnx)).getText());

		// Destroying the screen must stop the countdown: a second and a half later, no message 3
		// is left in its handler.
		screen.pause().stop().destroy();
		waitFor(() -> true);
		Thread.sleep(1500);
		assertFalse("the countdown ends with the screen", dettagli.handler.hasMessages(3)); // HANDLER_CHANGE_TIME
	}

	@Test
	public void downloadIsQueuedIntoMusicCountedAndItsEndShown() {
		Dettagli dettagli = open("rain", 0);
		Button download = (Button) dettagli.findViewById(R.id.d_download);
		long start = System.currentTimeMillis();
		waitFor(download::isEnabled);
		// With the count at 0 the wait is 0 seconds, so the button is enabled within a second.
		assertTrue(System.currentTimeMillis() - start < 1000); // no download yet: no wait
		download.performClick();
		ShadowDownloadManager dm = shadowOf((DownloadManager) dettagli.getSystemService(Context.DOWNLOAD_SERVICE));
		// The click raises the stored count from 0 to 1.
		waitFor(() -> counter().getInt("NUMERO_DOWNLOAD", 0) == 1);
		DownloadManager.Request request = dm.getRequest(0);
		assertEquals(SONG, shadowOf(request).getUri().toString());
		// The destination is the Music folder path followed by the title and .mp3.
		assertEquals(SearchActivity.downloadPath + "The Lanterns - Summer Rain.mp3",
				shadowOf(request).getDestination().getPath());

		complete(dettagli, request, DownloadManager.STATUS_SUCCESSFUL);
		// On success, the toast names the path without its extension, and the saved paths show the
		// file handed to the media scanner exactly once.
		assertEquals("Saved to: " + SearchActivity.downloadPath + "The Lanterns - Summer Rain",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singleton(SearchActivity.downloadPath + "The Lanterns - Summer Rain.mp3"),
				ShadowMediaScannerConnection.getSavedPaths());
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertFalse(Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction())); // not allowed to apps
		complete(dettagli, request, DownloadManager.STATUS_FAILED);
		// A failed download shows a toast beginning with "Failed: " and takes its count back, from
		// 1 to 0.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed: "));
		assertEquals(0, counter().getInt("NUMERO_DOWNLOAD", -1));
		// A completion whose status is still running counts as unfinished. The app asks whether to
		// cancel, and Yes removes the request from the manager.
		complete(dettagli, request, DownloadManager.STATUS_RUNNING);
		alert("Are you sure you want cancel this download?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> dm.getRequestCount() == 0);
	}

	@Test
	public void previewPlaysThirtySecondsAndAnUnplayableOneCloses() {
		// a call in a wrong state fails, as it throws on a device
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		Dettagli dettagli = open("rain", 0);
		// The first tap comes before the url is registered, so the player can't open it and the
		// loading dialog closes.
		dettagli.findViewById(R.id.d_preview).performClick();
		Dialog unplayable = ShadowDialog.getLatestDialog();
		waitFor(() -> !unplayable.isShowing());

		playable(SONG);
		long start = System.currentTimeMillis();
		dettagli.findViewById(R.id.d_preview).performClick();
		Dialog playing = ShadowDialog.getLatestDialog();
		waitFor(() -> !playing.isShowing());
		// The preview lasts the file's 30 seconds, and 29000 ms leaves a second of slack.
		assertTrue(System.currentTimeMillis() - start >= 29000);
	}

	@Test
	public void publicCallsSaveAFileAndAskForRating() throws Exception {
		Dettagli dettagli = open("rain", 0);
		File file = new File(dettagli.getCacheDir(), "song.mp3");
		// The saved file holds the site server's body for the song url, which begins with the
		// title and info line.
		dettagli.downloadFromUrl(SONG, file.getPath());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8")
				.startsWith("The Lanterns - Summer Rain, 320 kbps - 9.8 MB\n"));

		// Nothing has been rated yet, so the call shows the rating dialog. Yes then opens the
		// app's market details page.
		dettagli.ask4rating();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate app!", shadowOf(rate).getTitle());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(Uri.parse("market://details?id=com.fg.mp3download"), shadowOf(dettagli).getNextStartedActivity().getData());
		dettagli.ask4rating(); // rated: the preview starts
		assertEquals(dettagli.getString(R.string.caricamento),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
