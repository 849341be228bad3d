/*
 * Shows the MP3 files already in SearchActivity.downloadPath as a list, and lets the user play or
 * delete each one. Every onResume starts the worker on a new thread. The worker lists the folder,
 * turns the names into Mp3 items through RestClient and builds a new adapter. It then reaches the
 * UI only through handler messages that set the adapter, close the loading dialog or show the
 * no-files toast. Tapping an item opens an action dialog, and closing that dialog runs the scan
 * again.
 */
package com.fg.mp3download;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rallalia.mp3downloadgold.R;
import com.fg.mp3download.utility.Mp3;
import com.fg.mp3download.utility.Mp3Adapter;
import com.fg.mp3download.utility.RestClient;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.LinkedList;

public class Downloads extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Codes that the worker sends to handler; on success it sends SET_LV before PB_STOP, so the
	 * list is filled by the time the loading dialog closes.
	 */
	private static final int HANDLER_PB_STOP = 0;
	private static final int HANDLER_SET_LV = 1;
	private static final int HANDLER_ERROR = 2;
	
	private int diHeight;
	private int diWidth;
	private int density;
	
	private ProgressDialog dialog;

	private LinearLayout layout1;
	private LinearLayout layout2;
	
	Runnable worker=new Runnable() {
    	public void run() {
    		// File.list returns null when the path is not a readable directory; that case and an
    		// empty result both take the same error path.
    		String[] oriList = new File(SearchActivity.downloadPath).list();
    		if (oriList != null) {
    			// a new list each time: the one that the shown adapter holds is read by the UI thread
    			LinkedList<Mp3> listaMp3 = new LinkedList<Mp3>();
    			// Fills listaMp3 from the raw names, and the next check looks only at the size of
    			// the list this leaves.
    			RestClient.getListaNomiMp3Pulita(oriList, listaMp3);
    			
    			if (listaMp3.size() > 0) {
    				// The field is set before HANDLER_SET_LV is posted, so the handler reads this
    				// adapter when it runs.
    				suoneriaAdapter = new Mp3Adapter(Downloads.this, R.layout.row_mp3, listaMp3);
    				handler.sendEmptyMessage(HANDLER_SET_LV);
    				handler.sendEmptyMessage(HANDLER_PB_STOP);
    			} else {
    				handler.sendEmptyMessage(HANDLER_PB_STOP);
    				handler.sendEmptyMessage(HANDLER_ERROR);
    				// The stop and error messages are queued before finish(), so they still run on
    				// the UI thread after the screen starts closing.
    				finish();
    			}
    		} else {
    			handler.sendEmptyMessage(HANDLER_PB_STOP);
    			handler.sendEmptyMessage(HANDLER_ERROR);
    			finish();
    		}
    	}
    };
	
	//Handler
    Handler handler = new Handler() {
		// Runs on the thread that created the handler, the main thread here, because the field
		// initializer runs when the activity is built.
		public void handleMessage(Message msg) {
			switch(msg.what){
				case HANDLER_PB_STOP:
					// Later rescans show no new dialog, so after the first scan this case finds
					// the dialog already dismissed and does nothing.
					if(dialog!=null)
						if(dialog.isShowing())
							dialog.dismiss();				
					break;
				case HANDLER_SET_LV:
					// Replaces any earlier adapter, so a rescan after a delete drops the removed
					// file from the list.
					lvSuonerie.setAdapter(suoneriaAdapter);
					break;
				case HANDLER_ERROR:
					Toast.makeText(Downloads.this, getString(R.string.nessun_file), Toast.LENGTH_LONG).show();
					break;
		      }
		}
    };
	
	private ListView lvSuonerie;
	private Mp3Adapter suoneriaAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.downloads);
		lvSuonerie = (ListView) findViewById(R.id.s_lista);
		lvSuonerie.setOnItemClickListener(this);
		
		// The loading dialog is shown only once per onCreate; onResume then starts the first scan,
		// which dismisses it.
		dialog = ProgressDialog.show(this, "", getString(R.string.caricamento), true);
	    
	    layout1 = (LinearLayout) findViewById(R.id.main_ad2);
	    layout2 = (LinearLayout) findViewById(R.id.main_ad3);
	    
	    // The tracker is a shared static, so only the first screen to run this starts the session.
	    if(SearchActivity.tracker == null){
	    	SearchActivity.tracker = GoogleAnalyticsTracker.getInstance();
	    	SearchActivity.tracker.startNewSession("UA-00000000-0", this);
	    }
	    
	    // If the lookup fails, versionCode stays 0 and the page path becomes "/Downloads/0".
	    int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    
	    SearchActivity.tracker.trackPageView("/Downloads/"+versionCode);
	    SearchActivity.tracker.dispatch();
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//Set List
		new Thread(worker).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Mp3 mp3 = (Mp3) parent.getItemAtPosition(position);

		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.actions);

		final Button ascolta = (Button) dialog.findViewById(R.id.d_ascolta);
		ascolta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
	        	// Plain string joining: downloadPath must end with a separator, e.g. "/music/" +
	        	// "a.mp3" gives "/music/a.mp3".
	        	File file = new File(SearchActivity.downloadPath + mp3.getTitolo());
	        	intent.setDataAndType(Uri.fromFile(file), "audio/*");
	        	startActivity(intent);
			}
		});

		final Button setta = (Button) dialog.findViewById(R.id.d_setta);
		setta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File f = new File(SearchActivity.downloadPath + mp3.getTitolo());
				// The boolean result of delete is ignored; the rescan started on dismiss shows
				// whether the file is gone.
				f.delete();
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Calls onResume directly to start a new scan whenever the action dialog closes,
				// whether by delete or by back.
				onResume();
			}
		});
		dialog.show();
	}
}
