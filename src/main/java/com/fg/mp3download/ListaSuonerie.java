/*
 * Shows the search results for the intent's "query", fetched by one of three engines chosen by the
 * "motore" extra (0, 1 or 2). onResume starts the worker thread once per instance, and worker
 * fills listaMp3 and posts codes to handler, which changes views on the UI thread. If fewer than
 * two results arrive, avanzaDiServer relaunches the activity with the next engine. Engines 1 and 2
 * load more pages through updater when the list is scrolled to its end. Tapping a row of engines 1
 * and 2 first resolves its page into downloadable versions on a background thread before Dettagli
 * opens.
 */
package com.fg.mp3download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rallalia.mp3downloadgold.R;
import com.fg.mp3download.utility.ControlloConnessione;
import com.fg.mp3download.utility.Mp3;
import com.fg.mp3download.utility.Mp3Adapter;
import com.fg.mp3download.utility.RestClient;
import com.fg.mp3download.utility.Sogou;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("deprecation")
public class ListaSuonerie extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener{

	/**
	 * Codes sent to handler by the background runnables, so that every view change runs on the UI
	 * thread.
	 */
	private static final int HANDLER_ERROR = 2;
	private static final int HANDLER_PB_STOP = 0;
	private static final int HANDLER_SET_LV = 1;
	private static final int HANDLER_NOTIFY = 3;
	private static final int HANDLER_ADD_LISTENER = 4;
	
	private ListView lvSuonerie;
	private ProgressDialog dialog;
	private String query;
	private LinkedList<Mp3> listaMp3;
	private Mp3Adapter suoneriaAdapter;

	/**
	 * Engine index 0 to 2; avanzaDiServer advances it modulo 3.
	 */
	private int MOTORE_DI_RICERCA;
	private boolean ricercaSogou = true;
	private LinearLayout layout1;
	private LinearLayout layout2;
	/**
	 * Keeps onResume, which runs again after each return to the activity, from starting worker
	 * more than once.
	 */
	private boolean isCaricata = false;
	private LinearLayout insoddisfatto;
	/**
	 * Next page to fetch: engine 2 reads three pages per load, so after worker it is 3 and the
	 * first scroll load reads pages 4 to 6, while engine 1 goes from page 1 to page 2.
	 */
	private int paginaDefault = 1;
	public final static String host = "http://mp3skull.com/mp3/";
	private int density;
	private int diWidth;
	private int diHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suonerie);

		listaMp3 = new LinkedList<Mp3>();
		query = getIntent().getStringExtra("query");
		MOTORE_DI_RICERCA  = getIntent().getIntExtra("motore", 0);

		// girato is set once engine 2 is reached; when the cycle wraps back to engine 0 with it
		// still set, the activity shows "No mp3 found!" and finishes.
		if(MOTORE_DI_RICERCA == 2)
			SearchActivity.girato = true;

		if(MOTORE_DI_RICERCA == 0 && SearchActivity.girato) {
			Toast.makeText(this, "No mp3 found!", Toast.LENGTH_SHORT).show();
			SearchActivity.girato = false;
			finish();
		}

		dialog = ProgressDialog.show(this, 
				"", 
				getString(R.string.caricamento)+"Server " + (MOTORE_DI_RICERCA+1), true);
				
		lvSuonerie = (ListView) findViewById(R.id.s_lista);
		lvSuonerie.setOnItemClickListener(this);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(query);
		insoddisfatto = (LinearLayout)findViewById(R.id.s_cambia_server);
		insoddisfatto.setOnClickListener(this);

		// The tracker is static in SearchActivity and is created here only when it does not exist
		// yet.
		if(SearchActivity.tracker == null) {
			SearchActivity.tracker = GoogleAnalyticsTracker.getInstance();
			SearchActivity.tracker.startNewSession("YOUR_ANALYTICS_ACCOUNT_ID", this);
		}

		// v stays 0 if the package lookup fails, giving the page path "/ListaMp3/0".
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SearchActivity.tracker.trackPageView("/ListaMp3/"+v);
		SearchActivity.tracker.dispatch();
		layout1 = (LinearLayout)findViewById(R.id.main_ad2);
		layout2 = (LinearLayout)findViewById(R.id.main_ad3);        
		// Only engines 1 and 2 page through results; engine 0 never loads more.
		if(MOTORE_DI_RICERCA != 0) {
			lvSuonerie.setOnScrollListener(this);
		}
	}

	/**
	 * Closes the analytics session opened in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(ControlloConnessione.controllaConnessione(this)){
			if(!isCaricata ) {
					new Thread(worker).start();
					isCaricata = true;
			}
		}
		else {
			ControlloConnessione.lanciaNotifica(this);
		}
	}

	/**
	 * Created in a field initializer on the UI thread, so its messages are handled there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case HANDLER_PB_STOP:
				if(dialog != null && dialog.isShowing()) {
					// dismiss is guarded because it can throw IllegalArgumentException once the
					// dialog's window is gone, and that case is ignored.
					try {
						if(dialog.isShowing())
							dialog.dismiss();
					}
					catch(java.lang.IllegalArgumentException th) {
						
					}
				}
				break;
			case HANDLER_SET_LV:
				lvSuonerie.setAdapter(suoneriaAdapter);
				break;
			case HANDLER_NOTIFY:
				// obj is the list built by updater; adding it here, just before
				// notifyDataSetChanged, keeps the adapter's list changing only on the UI thread.
				listaMp3.addAll((LinkedList<Mp3>) msg.obj);
				suoneriaAdapter.notifyDataSetChanged();
				break;
			case HANDLER_ERROR:
				finish();
				Toast.makeText(ListaSuonerie.this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
				break;
			case HANDLER_ADD_LISTENER:				
				lvSuonerie.setOnScrollListener(ListaSuonerie.this);
				break;
			}
		}
	};

	Runnable worker = new Runnable() {
		public void run() {
			if(MOTORE_DI_RICERCA == 0) {
				// Engine 0 replaces listaMp3 with a new list, while engines 1 and 2 fill the
				// existing one in place.
				listaMp3 = RestClient.searchForMp3New(query);
			}
			else if(MOTORE_DI_RICERCA == 1){//QUESTA è SOGOU
					Sogou.ricercaSogou(query, paginaDefault, listaMp3);
			}
			else if(MOTORE_DI_RICERCA == 2) {
				RestClient.searchForMp3Bear(query, paginaDefault, listaMp3);
				RestClient.searchForMp3Bear(query, ++paginaDefault, listaMp3);
				RestClient.searchForMp3Bear(query, ++paginaDefault, listaMp3);
			}
			// A single result counts as failure, like none, and moves on to the next engine.
			if(listaMp3.size() > 1) {
				suoneriaAdapter = new Mp3Adapter(ListaSuonerie.this, R.layout.row_mp3, listaMp3);
				// The adapter is set before the progress dialog closes, so the list is ready when
				// it appears.
				handler.sendEmptyMessage(HANDLER_SET_LV);
				handler.sendEmptyMessage(HANDLER_PB_STOP);
			}
			else{
				avanzaDiServer();
			}
		}
	};

	Runnable updater = new Runnable() {
		public void run() {
			// The new rows are read into their own list and added on the UI thread, because the
			// shown adapter reads listaMp3.
			LinkedList<Mp3> nuovi = new LinkedList<Mp3>();

			if(MOTORE_DI_RICERCA == 1) {
				Sogou.ricercaSogou(query, paginaDefault, nuovi);
			}
			else if(MOTORE_DI_RICERCA == 2) {
				RestClient.searchForMp3Bear(query, paginaDefault, nuovi);
				RestClient.searchForMp3Bear(query, ++paginaDefault, nuovi);
				RestClient.searchForMp3Bear(query, ++paginaDefault, nuovi);
			}
			// The count includes rows already shown, so once the list holds two rows a page that
			// adds nothing still takes this branch.
			if(listaMp3.size() + nuovi.size() > 1) {
				handler.obtainMessage(HANDLER_NOTIFY, nuovi).sendToTarget();
				handler.sendEmptyMessage(HANDLER_PB_STOP);
				// The scroll listener removed in onScrollStateChanged comes back only here, so no
				// second load starts while one is running.
				handler.sendEmptyMessage(HANDLER_ADD_LISTENER);
			}
			else {
				handler.sendEmptyMessage(HANDLER_ERROR);
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent,final View view, final int position,	final long id) {
		final Mp3 mp3 = (Mp3)parent.getItemAtPosition(position);
		

		if(MOTORE_DI_RICERCA == 0) {
			Intent intent = new Intent(this, Dettagli.class);
			intent.putExtra("mp3", mp3);
			startActivity(intent);
		}
		else {

			// Replaces the field dialog, which handlerino dismisses later.
			dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
			dialog.show();

			final Dialog d = new Dialog(this);
			d.setTitle(getString(R.string.choosesong));

			d.setContentView(R.layout.dialog_version);
			final ListView dlv = (ListView) d.findViewById(R.id.dv_list);

			new Thread() {

				private LinkedList<Mp3> listaVersione;
				// The thread's fields are initialised on the UI thread that runs new Thread(), so
				// handlerino handles messages there: 123 means several versions, 321 exactly one,
				// 234 none.
				private Handler handlerino = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 123:

							dialog.dismiss();
							Mp3Adapter mpa = new Mp3Adapter(ListaSuonerie.this, R.layout.row_mp3, listaVersione);
							dlv.setAdapter(mpa);
							d.show();
							break;
							
						case 234:
							AlertDialog.Builder builder = new AlertDialog.Builder(ListaSuonerie.this);
							builder.setIcon(android.R.drawable.btn_star);
							builder.setMessage("We're sorry, but there was a problem with the download of this file.")
							.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// In case 234 the progress dialog from the tap is still open,
									// so it is closed after the alert.
									handler.sendEmptyMessage(HANDLER_PB_STOP);
								}
							});

							AlertDialog alert = builder.create();
							alert.show();
							break;
						case 321:
							dialog.dismiss();
							break;
						}
					}
				};

				public void run() {

					// getDefault chooses the parser: newPassoDue reads tab( anchors, and
					// passoDueSogou reads the download button.
					if(mp3.getDefault())
						listaVersione = newPassoDue(mp3);
					else
						listaVersione = passoDueSogou(mp3);

					// With one version, Dettagli opens directly and no chooser is shown.
					if(listaVersione.size() == 1) {

						Mp3 selezionato = listaVersione.getFirst();
						handlerino.sendEmptyMessage(321);
						Intent intent = new Intent(ListaSuonerie.this, Dettagli.class);
						intent.putExtra("mp3", selezionato);
						startActivity(intent);
					}
					else if(listaVersione.size() > 1)
						handlerino.sendEmptyMessage(123);
					else 
						handlerino.sendEmptyMessage(234);
				}
				
			}.start();

			// The listener is attached at once, and the list gets its adapter later through code
			// 123.
			dlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					Mp3 selezionato = (Mp3)parent.getItemAtPosition(position);
					Intent intent = new Intent(ListaSuonerie.this, Dettagli.class);
					intent.putExtra("mp3", selezionato);
					startActivity(intent);
				}
			});

		}
	}
	/**
	 * Loads the row's page with a 15 second timeout and turns each anchor whose onclick starts
	 * with tab( into a version. For tab('a','b','c','d','e','f','g'); the values are a to f and
	 * "g;", so the id is "a_g" and the info is "f". At least six arguments are expected. Network
	 * errors are printed, and the rows found so far are returned.
	 */
	private LinkedList<Mp3> newPassoDue(Mp3 mp3) {
		LinkedList<Mp3> daRitornare = new LinkedList<Mp3>();
		
		try {
			Document html = Jsoup.parse(
					new URL(mp3.getUrl()), 15000 );
			
			Elements divs = html.select("a");
			for(Element element : divs) {
				
				if(element.attr("onclick").startsWith("tab(")) {
					// the arguments of the tab(...) call, without quotes and parentheses
					String[] valori = element.attr("onclick").replace("tab", "").replace("'", "").replace("(", "").replace(")", "").split(",");
					
					Mp3 daAggiungere = new Mp3(mp3.getTitolo(), 
							"http://mp3bear.com/inc/audio.php?id="+
							valori[0]+"_"+valori[valori.length-1].split(";")[0],
							valori[5]);		
					daRitornare.add(daAggiungere);
				}
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return daRitornare;
	}
	
	/**
	 * Opens the page named in the row's url and returns at most one entry, the href of the first
	 * anchor of class dlbtn inside a div of class dl. For "window.open('/p?x=1','w')" the request
	 * part is "/p?x=1". An I/O error gives an empty list.
	 */
	public LinkedList<Mp3> passoDueSogou(Mp3 mp3) {

		String url = mp3.getUrl();

		LinkedList<Mp3> daRitornare = new LinkedList<Mp3>();

		// the url holds a window.open('...',...) call; keep only the first argument
		String requestPart = url.split(",")[0].replace("window.open('", "").replace("'", "");

		try {

			Connection connect = Jsoup.connect("http://mp3.sogou.com"+requestPart).timeout(10000).userAgent("Mozilla/5.0 (X11; Linux x86_64; rv:9.0.1) Gecko/20100101 Firefox/9.0.1");

			String html = connect.get().html();

			Elements divs = Jsoup.parse(html).select("div");

			for(Element element : divs) {
				if(element.attr("class").equalsIgnoreCase("dl")) {
					Elements as = element.select("a");
					for(Element a : as) {
						if(a.attr("class").equalsIgnoreCase("dlbtn")) {
							Mp3 daAggiungere = new Mp3 (mp3.getTitolo(), a.attr("href"), mp3.getInfo());
							daRitornare.add(daAggiungere);
							return daRitornare;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return daRitornare;
		}
		return daRitornare;
	}
	
	



	/**
	 * Required by the interface; loading is triggered in onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}



	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Fires on any scroll state change while the last row is visible.
		if(view.getLastVisiblePosition() == listaMp3.size() -1) {

			paginaDefault ++;

			dialog = ProgressDialog.show(this, "", "Loading more. Please wait...", true);
			// Removing the listener stops repeat triggers until updater sends
			// HANDLER_ADD_LISTENER.
			lvSuonerie.setOnScrollListener(null);
			new Thread(updater).start();
		}
	}



	@Override
	public void onClick(View v) {

		switch(v.getId()) {
		// Clearing girato means a switch made by the user does not count toward the "No mp3
		// found!" exit.
		case R.id.s_cambia_server:
			SearchActivity.girato = false;
			avanzaDiServer();
			break;
		}
	}



	// restarts this activity with the next of the three search engines
	public void avanzaDiServer() {
		Intent intent = new Intent(ListaSuonerie.this, ListaSuonerie.class);
		paginaDefault = 1;
		intent.putExtra("query", query);
		// The field is incremented first, then reduced modulo 3, so engine 2 becomes 3 and then 0.
		int motore  = ++MOTORE_DI_RICERCA%3;
		intent.putExtra("motore", motore );
		// With this activity on top, CLEAR_TOP replaces it with a new instance that reads the new
		// extras in onCreate.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	

}
