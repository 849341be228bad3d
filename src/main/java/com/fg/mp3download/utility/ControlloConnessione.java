/*
 * Two static helpers for screens that need the network: one reports whether the active network is
 * connected, the other shows the long toast saying there is no connection.
 */
package com.fg.mp3download.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.rallalia.mp3downloadgold.R;

public class ControlloConnessione {

	// true when the device has an active network that is connected
	public static boolean controllaConnessione(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null. So both a missing network and
		// one that isn't connected yet give false.
		return info != null && info.isConnected();
	}

	public static void lanciaNotifica(Context context) {
		Toast.makeText(context, context.getString(R.string.no_connessione),
				Toast.LENGTH_LONG).show();
	}
}
