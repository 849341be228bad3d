/*
 * Checks the main screen's ways out. A search passes the trimmed words and engine 0 to the results
 * screen, a blank field starts nothing, and the downloads button opens Downloads.
 */
package com.fg.mp3download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.rallalia.mp3downloadgold.R;

import org.junit.Test;

public class SearchActivityTest extends AppTest {

	@Test
	public void searchActionStartsTheFirstEngineWithTheTypedWords() {
		ListaSuonerie lista = search("  summer rain ");
		assertEquals("summer rain", lista.getIntent().getStringExtra("query"));
		assertEquals(0, lista.getIntent().getIntExtra("motore", -1));
	}

	@Test
	public void anEmptyFieldStartsNothing() {
		SearchActivity main = start();
		EditText field = (EditText) main.findViewById(R.id.search);
		field.setText("   ");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// No activity is started at all, because the trimmed text is empty.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void downloadsButtonOpensDownloads() {
		SearchActivity main = start();
		main.findViewById(R.id.scaricate).performClick();
		next(main, Downloads.class);
	}
}
