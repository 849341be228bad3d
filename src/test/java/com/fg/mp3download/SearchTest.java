/*
 * Runs searches through the results screen against the site server on all three engines. Engine 0
 * rows open details directly, engine 1 rows go through a link step, and engine 2 songs with
 * several versions open a chooser. It also covers the change-server button, the move to the next
 * engine when a search finds fewer than two hits, paging on scroll, the no-connection toast, and
 * parsers that return nothing on no hits or a stopped server.
 */
package com.fg.mp3download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalia.mp3downloadgold.R;
import com.fg.mp3download.utility.Mp3;
import com.fg.mp3download.utility.RestClient;
import com.fg.mp3download.utility.Sogou;

import java.util.LinkedList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {

	/**
	 * Waits for the current list first, then presses change server. The next screen runs the
	 * following engine.
	 */
	private static ListaSuonerie changeServer(ListaSuonerie lista) {
		results(lista);
		lista.findViewById(R.id.s_cambia_server).performClick();
		return next(lista, ListaSuonerie.class);
	}

	private static Mp3 tap(ListaSuonerie lista, ListView list, int position) {
		shadowOf(list).performItemClick(position);
		// The chosen row travels to details as the serializable mp3 extra.
		return (Mp3) started(lista, Dettagli.class).getSerializableExtra("mp3");
	}

	@Test
	public void engineZeroListsEveryVersionAndOpensDetails() {
		ListaSuonerie lista = search("rain");
		ListView list = results(lista);
		// Every version of each song is its own row, which gives five rows for rain.
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals("The Lanterns - Summer Rain", ((TextView) row.findViewById(R.id.rs_titolo)).getText());
		assertEquals("128 kbps 3.9 MB", ((TextView) row.findViewById(R.id.rs_info)).getText().toString());
		ImageView mark = (ImageView) row.findViewById(R.id.rs_immaginetta);
		// Row 1 is a 4shared file, marked here with the fourshared drawable.
		assertEquals(R.drawable.fourshared, shadowOf(mark.getDrawable()).getCreatedFromResId());

		Mp3 mp3 = tap(lista, list, 0);
		assertEquals("The Lanterns - Summer Rain", mp3.getTitolo());
		assertEquals("http://files.songcloud.net/file/0.mp3", mp3.getUrl());
	}

	@Test
	public void engineOneResultOpensItsOnlyVersion() {
		ListaSuonerie sogou = changeServer(search("rain"));
		// The button moves the search from engine 0 to engine 1.
		assertEquals(1, sogou.getIntent().getIntExtra("motore", -1));
		Mp3 mp3 = tap(sogou, results(sogou), 1);
		// For row 1, engine 1's link step ends at the 4shared file page, which becomes the row's
		// url.
		assertEquals("http://www.4shared.com/file/1.mp3", mp3.getUrl());
	}

	@Test
	public void engineTwoOpensTheChooserForSeveralVersionsAndDetailsForOne() {
		ListaSuonerie bear = changeServer(changeServer(search("rain")));
		ListView list = results(bear);
		assertEquals(3, list.getAdapter().getCount()); // three pages read at once

		// Song 0 has three versions, so a dialog lists them instead of opening details.
		shadowOf(list).performItemClick(0);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dv_list) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		ListView versions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dv_list);
		assertEquals(3, versions.getAdapter().getCount());
		shadowOf(versions).performItemClick(2);
		Mp3 mp3 = (Mp3) started(bear, Dettagli.class).getSerializableExtra("mp3");
		// Version 2 carries its own url and info into details.
		assertEquals("http://mp3bear.com/inc/audio.php?id=0_2", mp3.getUrl());
		assertEquals("192 kbps - 5.9 MB", mp3.getInfo());

		// Song 1 has a single version and opens details directly.
		assertEquals("Sam Ortega - Rain Dance", tap(bear, list, 1).getTitolo());
	}

	@Test
	public void anUnreachableVersionPageShowsTheErrorAlert() {
		ListaSuonerie sogou = changeServer(search("rain"));
		ListView list = results(sogou);
		// Stopping the server before the tap makes the link step fail. The error alert shows and
		// no screen starts.
		sites.stop();
		shadowOf(list).performItemClick(0);
		alert("We're sorry, but there was a problem with the download of this file.");
		assertNull(shadowOf(sogou).getNextStartedActivity());
	}

	@Test
	public void fewerThanTwoHitsMoveOnUntilNoMp3IsFound() {
		// Too few hits on engine 0 start engine 1, then engine 2, each as a new results screen.
		ListaSuonerie lista = search("northern lights");
		for (int motore = 1; motore <= 2; motore++) {
			lista = next(lista, ListaSuonerie.class);
			assertEquals(motore, lista.getIntent().getIntExtra("motore", -1));
		}
		// Only create is run. The screen started after engine 2 is the wrap back to engine 0, so
		// it shows the No mp3 found toast, finishes, and leaves the flag cleared.
		ListaSuonerie last = Robolectric.buildActivity(ListaSuonerie.class, started(lista, ListaSuonerie.class))
				.create().get();
		assertEquals("No mp3 found!", ShadowToast.getTextOfLatestToast());
		assertTrue(last.isFinishing());
		assertFalse(SearchActivity.girato);
	}

	@Test
	public void scrollingToTheLastRowLoadsTheNextPage() {
		ListaSuonerie sogou = changeServer(search("lanterns"));
		ListView list = results(sogou);
		ListAdapter shown = list.getAdapter();
		assertEquals(2, shown.getCount());
		// Calling the scroll callback with the idle state while the list shows its last row asks
		// for the next page.
		sogou.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> sogou.handler.hasMessages(3), false); // HANDLER_NOTIFY, not yet handled
		assertEquals(2, shown.getCount()); // the shown rows change only on the UI thread
		// Once the message is handled, the new page brings the adapter to four rows.
		waitFor(() -> list.getAdapter().getCount() == 4);
		shadowOf(list).populateItems();
		assertEquals("The Lanterns - Night Drive", ((Mp3) list.getItemAtPosition(3)).getTitolo());
	}

	@Test
	public void withoutConnectionNoSearchStarts() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, controllaConnessione returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		ListaSuonerie lista = search("rain");
		assertEquals(lista.getString(R.string.no_connessione), ShadowToast.getTextOfLatestToast());
		waitFor(() -> true);
		// The screen shows the toast and never sets an adapter.
		assertNull(((ListView) lista.findViewById(R.id.s_lista)).getAdapter());
	}

	@Test
	public void parsersGiveNothingForNoHitsOrAnUnreachableSite() {
		assertTrue(RestClient.searchForMp3New("no such song").isEmpty());
		LinkedList<Mp3> lista = new LinkedList<Mp3>();
		// Page 3 of engine 2 has no songs.
		RestClient.searchForMp3Bear("rain", 3, lista);
		Sogou.ricercaSogou("no such song", 1, lista);
		assertTrue(lista.isEmpty());
		sites.stop();
		// Once the server has stopped, every parser adds nothing instead of throwing.
		assertTrue(RestClient.searchForMp3New("rain").isEmpty());
		Sogou.ricercaSogou("rain", 1, lista);
		RestClient.searchForMp3Bear("rain", 1, lista);
		assertTrue(lista.isEmpty());
	}
}
