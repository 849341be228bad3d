/*
 * Shows one track passed in the launching intent, plays a preview of it and downloads it, with the
 * download button locked behind a countdown that grows with the stored download count. On API 9
 * and later, onClick runs scaricaNuovo on a worker thread, which queues the file with the system
 * DownloadManager and saves its id. The onComplete receiver later reads that id back in
 * checkDownloadStatus to report the result. On older releases scarica copies the stream itself on
 * a background thread and reports progress, success and failure to the UI through the handler's
 * message codes. Background threads and the UI share state through plain fields such as rientro,
 * attesaCorrente, downloadedSize and totalSize.
 */
package com.fg.mp3download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.rallalia.mp3downloadgold.R;
import com.fg.mp3download.utility.ControlloConnessione;
import com.fg.mp3download.utility.ForSharedService;
import com.fg.mp3download.utility.Mp3;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as the click listener for both its buttons, so onClick tells them apart by view id.
 */
public class Dettagli extends Activity implements View.OnClickListener {
	private ImageView immaginetta;
	private Button download, preview;
	private int density, diWidth, diHeight;
	private MediaPlayer mp;
	private Mp3 mp3;
	private LinkedList<Mp3> listaScelte;
	private ProgressDialog dialog;
	/**
	 * True once the activity has resumed more than once or has been destroyed; it ends the
	 * countdown thread and lets the download button be enabled at once.
	 */
	private boolean rientro = false;
	/**
	 * Counts onResume calls; a successful legacy download sets it back to 0 so the next resume
	 * starts a new countdown.
	 */
	private int numeroEntrate = 0;
	private boolean DEBUG = false;
	private TextView tnx;
	/**
	 * Seconds of the countdown shown so far; only HANDLER_CHANGE_TIME raises it, and the preview's
	 * dismiss listener sets it back to 0.
	 */
	private int attesaCorrente = 0;
	/**
	 * Set by the progress dialog's dismiss listener; the legacy copy loop checks it after each
	 * chunk and stops.
	 */
	private boolean stopped = false;
	/**
	 * Bytes written by the legacy copy loop; it is compared with totalSize to decide whether the
	 * file is kept.
	 */
	private int downloadedSize = 0;
	private int totalSize;
	private LinearLayout ll;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Absolute path of the file written by scarica, appended to the completion toast.
	 */
	private String nomeFile = "";
	private TextView tvTitolo;
	private DownloadManager dm;
	private Typeface font;
	private boolean logato4shared;
	private SharedPreferences preferenceManager;
	/**
	 * Static and shared by instances: when it is true and no stored login exists, onResume
	 * finishes this screen instead of opening the login screen again.
	 */
	public static boolean backato = false;
	protected static final int DONT_TOUCH_MY_RIENTRO = 0;
	/**
	 * Key in the default preferences that holds the id of the last download queued with
	 * DownloadManager.
	 */
	final String strPref_Download_ID = "PREF_DOWNLOAD_ID";
	/**
	 * Message codes that background threads send to handler so UI work runs on the thread that
	 * owns the handler.
	 */
	private static final int HANDLER_UPDATE_PB = 0;
	private static final int HANDLER_PB_STOP = 1;
	private static final int HANDLER_DW_COMPLETATO = 2;
	private static final int HANDLER_CHANGE_TIME = 3;
	private static final int HANDLER_ROTTO = 4;
	public static final int NOTIFICATION_START = 0;
	/**
	 * Created while the activity is being built, so it binds to the main thread's looper and every
	 * case below runs there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_UPDATE_PB:
				// Reads the shared downloadedSize field instead of a message argument, so each
				// message shows the latest byte count.
				dialog.setProgress(downloadedSize);
				break;
			case HANDLER_PB_STOP:
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				break;
			case HANDLER_ROTTO:
				Toast.makeText(Dettagli.this, "Mp3 cannot be downloaded",
						Toast.LENGTH_LONG).show();
				break;
			case HANDLER_DW_COMPLETATO:
				Toast.makeText(
						Dettagli.this,
						Dettagli.this.getString(R.string.downloadfolder)
								+ nomeFile, Toast.LENGTH_LONG).show();
				break;
			// The total wait is SECONDI_DA_ATTENDERE times DOWNLOAD_EFFETTUATI; with 5 and 3 the
			// first tick shows 15s, the fifteenth shows 1s and the next one enables the button.
			// With no downloads counted, the total is 0 and the first tick enables it.
			case HANDLER_CHANGE_TIME:
				if (attesaCorrente < SearchActivity.SECONDI_DA_ATTENDERE
						* SearchActivity.DOWNLOAD_EFFETTUATI) {
					download
							.setText(getString(R.string.attendi)
									+ " "
									+ ((SearchActivity.SECONDI_DA_ATTENDERE * SearchActivity.DOWNLOAD_EFFETTUATI) - attesaCorrente)
									+ "s");
					attesaCorrente++;
				} else {
					download.setEnabled(true);
					download.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.sbg));
					download.setText(getString(R.string.scarica));
					tnx.setText(getString(R.string.download_abilitato));
				}
				break;

			default:
				break;

			}
		}

	};
	/**
	 * Opens the system list of downloads when the user taps a DownloadManager notification.
	 */
	BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			Intent intent1 = new Intent(
					DownloadManager.ACTION_VIEW_DOWNLOADS);
			startActivity(intent1);
		}
	};
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * this activity exists.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			// The status comes from the id saved by scaricaNuovo, not from the broadcast's extras.
			checkDownloadStatus();
			// The media scanner reads the downloaded file, so it appears in music apps. Apps may
			// no longer send ACTION_MEDIA_MOUNTED for that.
			MediaScannerConnection.scanFile(Dettagli.this,
					new String[] { SearchActivity.downloadPath + nomeFileMp3() },
					null, null);
		}
	};

	/**
	 * Sends one countdown tick per second. attesaCorrente stops growing at the total, so after
	 * that the loop keeps sending ticks that re-enable the button, until rientro turns true.
	 */
	Runnable worker = new Runnable() {

		@Override
		public void run() {
			while (!rientro
					&& (attesaCorrente <= SearchActivity.SECONDI_DA_ATTENDERE
							* SearchActivity.DOWNLOAD_EFFETTUATI)) {
				handler.sendEmptyMessage(HANDLER_CHANGE_TIME);
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dettagli);
		// GOOGLE ANALYTICS
		if (SearchActivity.tracker == null) {
			// One tracker is kept in a static field of SearchActivity and reused by later screens.
			SearchActivity.tracker = GoogleAnalyticsTracker.getInstance();
			// Start the tracker in manual dispatch mode...
			SearchActivity.tracker.startNewSession("YOUR_ANALYTICS_ID", this);
		}
		// Stays 0 if the package lookup fails, which gives the page path "/Dettagli/0".
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SearchActivity.tracker.trackPageView("/Dettagli/" + v);
		SearchActivity.tracker.dispatch();

		// The intent must carry an Mp3 under "mp3"; onCreate and onResume use it without a null
		// check.
		mp3 = (Mp3) getIntent().getSerializableExtra("mp3");

		AdWhirlLayout awl = new AdWhirlLayout(this,
				"YOUR_ADWHIRL_KEY");
		ll = (LinearLayout) findViewById(R.id.main_ll);
		ll.addView(awl);

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();

		listaScelte = new LinkedList<Mp3>();

		font = Typeface.createFromAsset(getAssets(), "rockster.ttf");
		// These two registrations must stay paired with the unregisterReceiver calls in onDestroy.
		registerReceiver(onComplete, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(onNotificationClick, new IntentFilter(
				DownloadManager.ACTION_NOTIFICATION_CLICKED));
		preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
		settings = this.getSharedPreferences("MP3", MODE_PRIVATE);
		// Loads the persisted download count into the static field that sets the countdown length;
		// every later change writes it back under the same key.
		SearchActivity.DOWNLOAD_EFFETTUATI = settings.getInt(
				"NUMERO_DOWNLOAD", 0);
		FlurryAgent
				.logEvent("DownloadEffettuati:" + SearchActivity.DOWNLOAD_EFFETTUATI);

		immaginetta = (ImageView) findViewById(R.id.d_immaginetta);
		// A URL containing "4shared" marks a track that needs login; the same test picks the
		// credential path in onResume, scaricaNuovo and ascoltaAnteprima.
		if (mp3.getUrl().contains("4shared")) {
			immaginetta.setImageResource(R.drawable.quattro);
		}
		download = (Button) findViewById(R.id.d_download);
		preview = (Button) findViewById(R.id.d_preview);
		download.setTypeface(font);
		preview.setTypeface(font);
		tnx = (TextView) findViewById(R.id.tnx);
		tvTitolo = (TextView) findViewById(R.id.d_titolo);
		// replace removes every "mp3" in the title, so "Song mp3" shows as "Song ".
		tvTitolo.setText(mp3.getTitolo().replace("mp3", ""));
		tvTitolo.setTypeface(font);

		download.setOnClickListener(this);
		preview.setOnClickListener(this);
		// DownloadManager exists from API 9, so dm stays null on older releases; onClick sends
		// those devices to scarica instead.
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
			dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
	}

	private void checkDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		// Falls back to id 0 when no download has been queued yet.
		long id = preferenceManager.getLong(strPref_Download_ID, 0);
		query.setFilterById(id);

		Cursor cursor = dm.query(query);
		// it shouldn't be empty, but just in case
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}

		int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		int status = cursor.getInt(statusIndex);
		int reasonIndex = cursor
				.getColumnIndex(DownloadManager.COLUMN_REASON);
		int reason = cursor.getInt(reasonIndex);
		cursor.close();

		switch (status) {
		// Turns the failure code into its constant's name for the toast; a code not listed leaves
		// the text empty.
		case DownloadManager.STATUS_FAILED:
			String failedReason = "";
			switch (reason) {
			case DownloadManager.ERROR_CANNOT_RESUME:
				failedReason = "ERROR_CANNOT_RESUME";
				break;
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				failedReason = "ERROR_DEVICE_NOT_FOUND";
				break;
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				failedReason = "ERROR_FILE_ALREADY_EXISTS";
				break;
			case DownloadManager.ERROR_FILE_ERROR:
				failedReason = "ERROR_FILE_ERROR";
				break;
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
				failedReason = "ERROR_HTTP_DATA_ERROR";
				break;
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				failedReason = "ERROR_INSUFFICIENT_SPACE";
				break;
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				failedReason = "ERROR_TOO_MANY_REDIRECTS";
				break;
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				failedReason = "ERROR_UNHANDLED_HTTP_CODE";
				break;
			case DownloadManager.ERROR_UNKNOWN:
				failedReason = "ERROR_UNKNOWN";
				break;
			}
			// Reverses the increment made when the download was queued, so a failed download does
			// not lengthen the next countdown.
			editor = settings.edit();
			editor.putInt("NUMERO_DOWNLOAD", --SearchActivity.DOWNLOAD_EFFETTUATI);
			editor.commit();

			Toast.makeText(Dettagli.this, "Failed: " + failedReason,
					Toast.LENGTH_LONG).show();
			break;
		// A paused or still-running download gets a prompt offering to cancel it.
		case DownloadManager.STATUS_PAUSED:
			ask4stop(id);
			break;
		case DownloadManager.STATUS_PENDING:
			Toast.makeText(Dettagli.this, "PENDING", Toast.LENGTH_LONG).show();
			break;
		case DownloadManager.STATUS_RUNNING:
			ask4stop(id);
			break;
		// The message uses the raw title, not the file name built by nomeFileMp3.
		case DownloadManager.STATUS_SUCCESSFUL:
			Toast.makeText(
					Dettagli.this,
					Dettagli.this.getString(R.string.downloadfolder)
							+ SearchActivity.downloadPath + mp3.getTitolo(),
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Asks for confirmation before cancelling; "Yes" passes the id to DownloadManager.remove, "No"
	 * only closes the dialog.
	 */
	private void ask4stop(final long daStoppare) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want cancel this download?")
				.setCancelable(false).setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dm.remove(daStoppare);
							}
						}).setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Login state is read on every resume, so returning from the login screen picks up the new
		// value.
		logato4shared = preferenceManager.getBoolean("4shared", false);
		// startActivity and finish do not return early, so the countdown logic below still runs in
		// both branches.
		if (mp3.getUrl().contains("4shared") && !logato4shared) {
			if (!backato) {
				if (SearchActivity.tracker != null) {
					SearchActivity.tracker
							.trackPageView("/DettagliUtenteForShared");
					SearchActivity.tracker.dispatch();
				}
				Intent intent = new Intent(this, FourSharedLogin.class);
				startActivity(intent);
			} else {
				finish();
			}
		}

		// The first resume starts the countdown; any later resume, such as coming back from the
		// login screen, unlocks the button at once.
		numeroEntrate++;

		if (numeroEntrate > 1) {
			rientro = true;
		}
		if (!rientro) {
			download.setEnabled(false);
			download.setText(SearchActivity.SECONDI_DA_ATTENDERE + "");
			download.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.sbg_disabled));
			tnx.setText(getString(R.string.tnx));
			// Each first-entry resume starts a new worker thread.
			new Thread(worker).start();
		} else {
			download.setEnabled(true);
			download.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.sbg));
			download.setText(getString(R.string.scarica));
			tnx.setText(getString(R.string.download_abilitato));
		}
	}

	/**
	 * Called from a worker thread by onClick.
	 */
	private void scaricaNuovo() {

		String nuovoUrl = mp3.getUrl();
		// The URL is swapped for the one returned by ForSharedService using the stored
		// credentials; if that call throws, the original URL is used.
		if (mp3.getUrl().contains("4shared")) {
			String username = preferenceManager.getString("username", "");
			String password = preferenceManager.getString("password", "");
			ForSharedService fss = new ForSharedService(username, password);
			try {
				nuovoUrl = fss.download(mp3.getUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Uri uri = Uri.parse(nuovoUrl);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(mp3.getTitolo());
		// The file goes to the public Music directory under the name built by nomeFileMp3.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC,
				nomeFileMp3());
		// Only the newest id is saved, so queuing a second download replaces the id
		// checkDownloadStatus will look up.
		long id = dm.enqueue(request);
		Log.e("ID", "" + id);
		SharedPreferences.Editor PrefEdit = preferenceManager.edit();
		PrefEdit.putLong(strPref_Download_ID, id);
		PrefEdit.commit();
		editor = settings.edit();
		// The counter is raised when the download is queued, not when it finishes; a failure is
		// subtracted again in checkDownloadStatus.
		editor.putInt("NUMERO_DOWNLOAD", ++SearchActivity.DOWNLOAD_EFFETTUATI);
		editor.commit();

	}

	/**
	 * Removes "mp3", adds ".mp3", then keeps what follows the last separator. For example "AC/DC
	 * mp3" becomes "AC/DC .mp3" and then "DC .mp3".
	 */
	private String nomeFileMp3() {
		return new File(mp3.getTitolo().replace("mp3", "") + ".mp3").getName();
	}

	/**
	 * Legacy path: it checks the connection, shows a progress dialog and copies the stream on a
	 * new thread, unless the file already exists.
	 */
	private void scarica() {
		// Without a connection, only the ControlloConnessione notification is shown.
		if (ControlloConnessione.controllaConnessione(this)) {
			downloadedSize = 0;
			dialog = new ProgressDialog(this);

			// From API 14 the dialog is a spinner; below that it is a horizontal bar whose maximum
			// is set later from the content length.
			if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
				dialog.setIndeterminate(true);
			} else
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(getString(R.string.scaricando));
			dialog.setCancelable(true);

			// Runs on user cancel and when the copy thread sends HANDLER_PB_STOP; it stops the
			// loop and either deletes a partial file or counts the download and sends media-mount
			// broadcasts.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					stopped = true;
					if (downloadedSize != totalSize) {
						File f = new File(SearchActivity.downloadPath,
								nomeFileMp3());
						f.delete();
					} else {
						editor = settings.edit();
						editor.putInt("NUMERO_DOWNLOAD",
								++SearchActivity.DOWNLOAD_EFFETTUATI);
						editor.commit();
						Dettagli.this.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://"
										+ SearchActivity.downloadPath)));
						Dettagli.this.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://"
										+ Environment.getExternalStorageDirectory())));
					}
				}
			});
			File f = new File(SearchActivity.downloadPath
					+ nomeFileMp3());
			// An existing file with the same name is not downloaded again; a toast is shown
			// instead.
			if (!f.exists()) {
				dialog.show();
				new Thread() {
					@Override
					public void run() {
						try {
							File file = new File(SearchActivity.downloadPath,
									nomeFileMp3());
							nomeFile = file.getAbsolutePath();
							// Below API 14 the stream is copied in 1024-byte chunks, and each
							// chunk raises downloadedSize and asks the handler to move the bar.
							if (Integer.parseInt(Build.VERSION.SDK) < 14) {

								URL url = new URL(mp3.getUrl());
								HttpURLConnection urlConnection = (HttpURLConnection) url
										.openConnection();
								urlConnection.setRequestMethod("GET");
								urlConnection.setDoOutput(true);
								urlConnection.connect();
								FileOutputStream fileOutput = new FileOutputStream(
										file);
								InputStream inputStream = urlConnection
										.getInputStream();
								// getContentLength returns -1 when the server gives no length;
								// downloadedSize then never matches it, and the file is deleted
								// afterwards.
								totalSize = urlConnection.getContentLength();
								dialog.setMax(totalSize);
								byte[] buffer = new byte[1024];
								int bufferLength = 0;
								// Ends at end of stream or when the dismiss listener sets stopped.
								while (((bufferLength = inputStream.read(buffer)) > 0)
										&& !stopped) {
									fileOutput.write(buffer, 0, bufferLength);
									downloadedSize += bufferLength;
									handler.sendEmptyMessage(HANDLER_UPDATE_PB);
								}
								fileOutput.close();
							} else {
								// From API 14 the whole entity is written to the file in one call,
								// with no progress updates.
								dialog.setIndeterminate(true);
								DefaultHttpClient dhc = new DefaultHttpClient();
								HttpGet httpGet = new HttpGet(mp3.getUrl());
								HttpResponse response = dhc.execute(httpGet);
								HttpEntity resEntity = response.getEntity();
								resEntity
										.writeTo(new FileOutputStream(file));
							}
						} catch (MalformedURLException e) {
							// Both catch blocks show a failure toast and finish the activity, then
							// fall through to the cleanup below.
							handler.sendEmptyMessage(HANDLER_ROTTO);
							Dettagli.this.finish();
							if (DEBUG)
								Log.e(
										"eccezione1",
										e.getMessage() + " - "
												+ e.getClass());
						} catch (IOException e) {
							Dettagli.this.finish();
							handler.sendEmptyMessage(HANDLER_ROTTO);
							if (DEBUG)
								Log.e(
										"eccezione2",
										e.getMessage() + " - "
												+ e.getClass());
						}
						// Closing the dialog triggers the dismiss listener in scarica before the
						// checks below run.
						handler.sendEmptyMessage(HANDLER_PB_STOP);
						Log.e("downloaded: " + downloadedSize, "total: "
								+ totalSize);
						// Below API 14 the file is kept only if all bytes arrived and there was at
						// least one: 500000 of 500000 is kept, while 300000 of 500000 or 0 of 0 is
						// deleted.
						if (Integer.parseInt(Build.VERSION.SDK) < 14) {
							if ((!(downloadedSize == totalSize) || downloadedSize == 0)) {
								File f = new File(SearchActivity.downloadPath,
										nomeFileMp3());
								f.delete();
							} else {
								handler
										.sendEmptyMessage(HANDLER_DW_COMPLETATO);
								// Makes the next resume start a fresh countdown, now longer
								// because the count has gone up.
								numeroEntrate = 0;
								rientro = false;
							}
						} else {
							File f = new File(SearchActivity.downloadPath,
									nomeFileMp3());
							// From API 14 the only check is that the file is non-empty;
							// File.length returns 0 for a missing file.
							if (f.length() < 1) {
								f.delete();
							} else {
								Dettagli.this
										.sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_MOUNTED,
												Uri
														.parse("file://"
																+ SearchActivity.downloadPath)));
								Dettagli.this
										.sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_MOUNTED,
												Uri
														.parse("file://"
																+ Environment
																		.getExternalStorageDirectory())));
								handler.sendEmptyMessage(HANDLER_DW_COMPLETATO);
								numeroEntrate = 0;
								rientro = false;
							}
						}
					}
				}.start();
			} else {
				Toast.makeText(this, getString(R.string.giascaricata),
						Toast.LENGTH_LONG).show();
			}

		} else {
			ControlloConnessione.lanciaNotifica(this);
		}
	}

	/**
	 * Fetches the page with a 15-second timeout. For each anchor whose onclick starts with "tab(",
	 * it adds one Mp3 to listaScelte, built from parts of that call's arguments.
	 */
	private void newPassoDue(Mp3 mp3) {
		try {
			Document doc = Jsoup.parse(new URL(mp3.getUrl()), 15000);
			Elements divs = doc.select("a");
			for (Element element : divs) {
				if (element.attr("onclick").startsWith("tab(")) {
					// With "tab('12','a','b','c','d','e','77;x')" the stripped text
					// "12,a,b,c,d,e,77;x" splits into seven values. The id becomes "12_77" and the
					// third field becomes "e", so each such call needs at least six arguments.
					String[] valori = element.attr("onclick").replace("tab", "")
							.replace("'", "").replace("(", "").replace(")", "")
							.split(",");
					for (int i = 0; i < valori.length; i++) {
						Log.e(i + "", valori[i]);
					}
					// Network errors are only printed, and entries added before the error stay in
					// the list.
					listaScelte.add(new Mp3(mp3.getTitolo(),
							"http://mp3bear.com/inc/audio.php?id=" + valori[0]
									+ "_" + valori[valori.length - 1].split(";")[0],
							valori[5]));
				}
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.d_preview:
			ascoltaAnteprima();
			break;
		case R.id.d_download:
			// Clears the flag from any earlier cancelled legacy download before a new one starts.
			stopped = false;
			// scaricaNuovo runs on its own thread so its network and DownloadManager calls stay
			// off the main thread; scarica starts its own thread.
			if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
				new Thread() {
					@Override
					public void run() {
						scaricaNuovo();
					}
				}.start();
			} else
				scarica();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows a loading dialog and streams the track on a new thread for 30 seconds; dismissing the
	 * dialog, by the user or by HANDLER_PB_STOP, releases the player.
	 */
	private void ascoltaAnteprima() {
		dialog = ProgressDialog.show(this, "", getString(R.string.caricamento),
				true);
		dialog.setCancelable(true);
		// The cancel listener does nothing; cancelling still dismisses the dialog, so cleanup
		// happens in the dismiss listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// When this is a first entry, the countdown restarts from zero; the worker thread
				// is still looping and counts again from the reset value.
				if (!rientro) {
					rientro = false;
					attesaCorrente = 0;
					download.setEnabled(false);
					download.setText(SearchActivity.SECONDI_DA_ATTENDERE
							+ "");
					download.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.sbg_disabled));
					tnx.setText(getString(R.string.tnx));
				}
				if (mp != null) {
					// A player that could not open its stream never started, and may not be stopped.
					if (mp.isPlaying())
						mp.stop();
					mp.release();
				}
			}
		});
		new Thread() {
			@Override
			public void run() {
				// MediaPlayer delivers its events to the Looper of the thread that creates it, so
				// this thread prepares one first.
				Looper.prepare();

				mp = new MediaPlayer();
				try {

					String nuovoUrl = mp3.getUrl();
					if (mp3.getUrl().contains("4shared")) {
						String username = preferenceManager.getString(
								"username", "");
						String password = preferenceManager.getString(
								"password", "");
						ForSharedService fss = new ForSharedService(username,
								password);
						try {
							nuovoUrl = fss.download(mp3.getUrl());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					

					// prepare blocks this thread until the stream is ready, so the loading dialog
					// stays up while it buffers.
					mp.setDataSource(Dettagli.this, Uri.parse(nuovoUrl));
					mp.prepare();
					mp.start();
					try {
						// The preview lasts 30 seconds, then HANDLER_PB_STOP closes the dialog,
						// whose listener stops and releases the player.
						sleep(30 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(HANDLER_PB_STOP);
				} catch (IllegalArgumentException e) {
					// Every failure only closes the dialog, so the user gets no error message.
					handler.sendEmptyMessage(HANDLER_PB_STOP);
					e.printStackTrace();
				} catch (SecurityException e) {
					handler.sendEmptyMessage(HANDLER_PB_STOP);
					e.printStackTrace();
				} catch (IllegalStateException e) {
					handler.sendEmptyMessage(HANDLER_PB_STOP);
					e.printStackTrace();
				} catch (IOException e) {
					handler.sendEmptyMessage(HANDLER_PB_STOP);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * After the default back handling it deletes a fixed temporary file and only logs whether that
	 * worked.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		File f = new File("/sdcard/tmp.mp3");
		if (f.delete())
			Log.e("deleted", "YES");
		else
			Log.e("deleted", "NO");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onComplete);
		unregisterReceiver(onNotificationClick);
		FlurryAgent.onEndSession(this);
		// Resetting the shared flag lets the next instance open the login screen again.
		backato = false;
		// ends the countdown thread, which otherwise loops while rientro is false
		rientro = true;
	}

	/**
	 * Reads the whole response into memory one byte at a time, then writes it to fileName in one
	 * call; I/O errors are only logged.
	 */
	public void downloadFromUrl(String fileURL, String fileName) {
		try {

			URL url = new URL(fileURL);

			File file = new File(fileName);

			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is);

			// The buffer starts at 50 bytes and grows as bytes are appended.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;

			while ((current = bis.read()) != -1) {

				baf.append((byte) current);

			}

			FileOutputStream fos = new FileOutputStream(file);

			fos.write(baf.toByteArray());

			fos.close();

		} catch (IOException e) {

			Log.d("ImageManager", "Error: " + e);

		}

	}

	/**
	 * Plays the preview straight away if RATED is set in the default preferences; otherwise it
	 * shows the rating dialog.
	 */
	public void ask4rating() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = settings.edit();
		settings.getBoolean("RATED", false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.btn_star);
		alert.setTitle("Rate app!");
		alert.setMessage("Rate the app to enable Preview!");
		alert.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				editor.putBoolean("RATED", true);
				editor.commit();
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.fg.mp3download"));
				startActivity(marketIntent);
			}
		});
		alert.setNegativeButton("Later",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		// Choosing "Rate" sets RATED and opens the store listing without starting the preview, so
		// it plays on the next call.
		if (settings.getBoolean("RATED", false)) {
			ascoltaAnteprima();
		} else
			alert.show();

	}
}
