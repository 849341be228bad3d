/*
 * Logs in to or signs up for a 4shared account through ForSharedService, using a username and
 * password form. onCreate builds the form, records an analytics page view and asks whether to go
 * on; "No" sets Dettagli.backato and closes the screen. Login and signup each run on their own
 * thread: the service call, then reading the account's root folder items into rootContents. Each
 * thread reports back to handler with a numeric code (321 login ok, 123 login failed, 222 signup
 * ok, 111 signup failed). A successful login stores a flag and the entered credentials in the
 * default SharedPreferences and then closes the screen.
 */
package com.fg.mp3download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalia.mp3downloadgold.R;
import com.fg.mp3download.utility.AccountItem;
import com.fg.mp3download.utility.ForSharedService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class FourSharedLogin extends Activity implements View.OnClickListener {

	private EditText username;
	private EditText password;
	
	private Button signup;
	private Button login;
	
	private SharedPreferences preferenceManager;
	
	/**
	 * Set by login or signup before their thread starts; the failure path dismisses it on the
	 * worker thread and the success methods dismiss it on the UI thread.
	 */
	private Dialog mProgressDialog;
	/**
	 * Written by the worker threads with the root folder's items after a successful call.
	 */
	private AccountItem[] rootContents;
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Signup failure: "Retry" only closes the alert and leaves the form filled in, while
			// the other button opens the signup page in a browser.
			case 111:
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(FourSharedLogin.this);
				errorBuilder.setMessage("Signup error! Retry or go to website!")
						.setCancelable(false)
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.setNegativeButton("Go to 4shared.com", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String url = "http://www.4shared.com/signup.jsp";
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
						});
				AlertDialog errorAlert = errorBuilder.create();
				errorAlert.show();
				break;
			// Login failure; the progress dialog has already been dismissed by the worker thread.
			case 123:
				AlertDialog.Builder builder = new AlertDialog.Builder(FourSharedLogin.this);
				builder.setMessage("Login failed!")
						.setCancelable(false)
						.setPositiveButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case 222:
				signupSucceeded();
				break;
			case 321:
				loginSucceeded();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        		
		// Must run before any click, because onClick and loginSucceeded read the EditText fields
		// it assigns.
		facciamoIlResto();
		
	    if(SearchActivity.tracker == null){
	    	SearchActivity.tracker = GoogleAnalyticsTracker.getInstance();
	    	SearchActivity.tracker.startNewSession("UA-00000000-0", this);
	    }
	    
	    // Same version lookup as elsewhere; a failed lookup gives the page path "/4shared/0".
	    int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    
	    SearchActivity.tracker.trackPageView("/4shared/"+versionCode);
	    SearchActivity.tracker.dispatch();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This mp3 requires a 4shared account. Want to login or signup for free?")
        		.setCancelable(false)
        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				// "Yes" only closes the prompt, leaving the login form in front of the
        				// user.
        				dialog.dismiss();
        			}
        		})
        		.setNegativeButton("No", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.cancel();
        				// Sets the same static flag that onBackPressed sets, then closes without
        				// trying to log in.
        				Dettagli.backato = true;
        				finish();
        			}
        		});
        AlertDialog alert = builder.create();
        alert.show();
	}

	private void facciamoIlResto() {
		setContentView(R.layout.foursharedlogin);
		login = (Button) findViewById(R.id.fs_login);
		signup = (Button) findViewById(R.id.fs_signup);
    	preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);

		login.setOnClickListener(this);
		signup.setOnClickListener(this);

		username = (EditText) findViewById(R.id.fs_username);
		password = (EditText) findViewById(R.id.fs_password);
	}
	
	@Override
	public void onClick(View v) {
		// Both values are trimmed, so input made only of spaces counts as empty, and both buttons
		// then do nothing.
		final String usernameStr = username.getText().toString().trim();
		final String passwordStr = password.getText().toString().trim();
		
		switch (v.getId()) {
		case R.id.fs_login:
			if (usernameStr.length() == 0 || passwordStr.length() == 0) {
			} else 
				login(usernameStr, passwordStr);
			break;
		case R.id.fs_signup:
			if (usernameStr.length() == 0 || passwordStr.length() == 0){
			} else {
				// Asks for the password a second time before signing up; passwordStr is captured
				// when the signup button is clicked.
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.conferma_password);
				dialog.setTitle("Signup");
				final EditText repass = (EditText) dialog.findViewById(R.id.cp_retype);
				Button conferma = (Button) dialog.findViewById(R.id.cp_conferma);
				conferma.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String retypedPass = repass.getText().toString().trim();
						// The retyped value is trimmed too, so "abc " and "abc" match; on a
						// mismatch the toast shows and the dialog stays open.
						if (passwordStr.equals(retypedPass))
							signup(usernameStr, passwordStr);
						else
							Toast.makeText(FourSharedLogin.this, "The password doesn't match!", Toast.LENGTH_LONG).show();
					}
				});
				dialog.show();
			}
			break;
		}
	}
	
	private void login(final String username, final String password) {
		// A modal, non-cancelable progress dialog blocks the form until the worker's result is
		// handled.
		mProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
    	mProgressDialog.setCancelable(false);
    	
    	new Thread() {
    		public void run () {
    			// Gives the worker thread a Looper, which Android requires on any thread that
    			// creates a Handler.
    			Looper.prepare();
    			ForSharedService fss = new ForSharedService(username, password);
    			try {
    				// Login, root lookup and item listing form one try block, so a failure in any
    				// step, even after the login itself worked, reports code 123.
    				fss.login();
    				AccountItem ai = fss.getRoot();
    				rootContents = fss.getItems(ai.getId());
	    			handler.sendEmptyMessage(321);
    			} catch(Exception e) {
    				// Concatenation turns a null exception message into the text "null" for the
    				// log call.
    				Log.e("Eccezione", e.getMessage()+"");
    				mProgressDialog.dismiss();
    				handler.sendEmptyMessage(123);
    			}
    		}
    	}.start();
	}
	
	private void signup(final String username, final String password) {
		mProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
    	mProgressDialog.setCancelable(false);
    	new Thread() {
    		public void run () {
    			Looper.prepare();
    			// Follows the same steps as login but calls signup, reporting 222 or 111 instead.
    			ForSharedService fss = new ForSharedService(username, password);
    			try {
    				fss.signup();
    				AccountItem ai = fss.getRoot();
    				rootContents = fss.getItems(ai.getId());
	    			handler.sendEmptyMessage(222);
    			} catch(Exception e) {
    				Log.e("Eccezione", e.getMessage()+""+e.getCause());
    				mProgressDialog.dismiss();
    				handler.sendEmptyMessage(111);
    			}
    		}
    	}.start();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the shared flag after the default back handling, as the "No" button in onCreate
		// does.
		Dettagli.backato = true;
	}

	private void loginSucceeded() {
		mProgressDialog.dismiss();
		// Rereads the trimmed fields and stores them with the "4shared" flag; commit writes
		// synchronously on the UI thread.
		SharedPreferences.Editor PrefEdit  = preferenceManager.edit();
    	PrefEdit.putBoolean("4shared", true);
    	PrefEdit.putString("username", username.getText().toString().trim());
    	PrefEdit.putString("password", password.getText().toString().trim());
    	PrefEdit.commit();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Login succeeded!")
        		.setCancelable(false)
        		.setPositiveButton("Close", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.dismiss();
        				// The screen closes only after the user closes the success alert.
        				finish();
        			}
        		});
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	private void signupSucceeded() {
		mProgressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Signup success stores nothing in preferences, and this message uses the username as
        // typed, without trimming.
        builder.setMessage("A confirmation email has been sent to "+username.getText().toString()+". Check your email to complete your account confirmation!")
        		.setCancelable(false)
        		.setPositiveButton("Close", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.dismiss();
        				finish();
        			}
        		});
        AlertDialog alert = builder.create();
        alert.show();
	}
}
