/*
 * The main screen. Its keyboard search action opens the results screen on engine 0 with the
 * trimmed words, and its button opens the list of downloaded files. onCreate also sets the static
 * Music folder path, which the download destination and the tests read, so this screen must be
 * created before that path is used.
 */
package com.fg.mp3download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rallalia.mp3downloadgold.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;

public class SearchActivity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener {

	// set when the search reaches the last engine, so that the next wrap to engine 0 ends it
	public static boolean girato = false;
	public static GoogleAnalyticsTracker tracker;
	// seconds of wait for each download made, before the next download is enabled
	public static final int SECONDI_DA_ATTENDERE = 5;
	public static int DOWNLOAD_EFFETTUATI = 0;
	// the Music folder that DownloadManager fills, ending with a separator
	public static String downloadPath;

	private EditText search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// This is the only place in this class that assigns the path, so it stays null until this
		// screen has been created once.
		downloadPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator;

		search = (EditText) findViewById(R.id.search);
		search.setOnEditorActionListener(this);
		Button scaricate = (Button) findViewById(R.id.scaricate);
		scaricate.setOnClickListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The text is trimmed first, so a field of only spaces counts as empty. For example, "   "
		// gives length 0 and starts nothing, while "  summer rain " is sent as "summer rain".
		String query = search.getText().toString().trim();
		// Returning false for any other action leaves it to the field's default handling.
		if (actionId != EditorInfo.IME_ACTION_SEARCH || query.length() == 0)
			return false;
		// The flag is cleared for every new search, so a wrap left over from an earlier search
		// can't end this one at its first engine.
		girato = false;
		Intent intent = new Intent(this, ListaSuonerie.class);
		intent.putExtra("query", query);
		// Every search begins at engine 0. Later engines are reached from the results screen.
		intent.putExtra("motore", 0);
		startActivity(intent);
		return true;
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, Downloads.class));
	}
}
