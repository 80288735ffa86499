/*
 * Shows a sign-in screen that first fetches a country list from a SOAP web service, fills a
 * spinner with it, and then checks the entered gateway, account and hashed password against the
 * server. Two AsyncTask subclasses carry the blocking work. LoadCountries runs getServerCountries,
 * which passes the response to parseList on the UI thread. AsyncAuth runs _authenticateUser, which
 * on success stores the session in the "Utilities" shared preferences and opens MainActivity. Both
 * tasks share the single dialog field: each replaces it with its own progress dialog in
 * onPreExecute and closes it half a second after finishing.
 */
package com.solbenix.myaero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbenix.myaero.obj.Country;
import com.solbenix.myaero.obj.User;
import com.solbenix.myaero.obj.Utilities;
import com.solbenix.myaero.obj.XMLParser;
import com.solbenix.trackingapp.R;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginActivity extends Activity {
	/**
	 * A new task is created on every login attempt because an AsyncTask instance can be executed
	 * only once.
	 */
	protected AsyncAuth _asyncAuth;
	protected LoadCountries _loadCountries;
	/**
	 * Progress dialog of whichever task started most recently; each onPreExecute overwrites it.
	 */
	protected ProgressDialog dialog;
	/**
	 * Entries have the form "<gateway code> - <name>", and _authenticateUser takes the first three
	 * characters as the gateway code. parseList only appends to this list, so each successful load
	 * adds to what is already there.
	 */
	protected ArrayList<String> countryArray;
	private PushNotificationsService pushNotificationsService;
	static final String TAG = "Login Activity";

	/**
	 * The country download is started before the handlers are attached. The button and the Enter
	 * key on the password field both start a fresh AsyncAuth.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Initialize Data Array
		countryArray = new ArrayList<String>();
		
		//Initialize Push Notifications
		pushNotificationsService = new PushNotificationsService(this);
				
		//Download Countries
		loadCountries(); 

		// Set login button callback
		Button loginBt = (Button) this.findViewById(R.id.loginBt);
		loginBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				_asyncAuth = new AsyncAuth();
				_asyncAuth.execute(LoginActivity.this);
			}
		});

		// Set soft keyboard called when user press enter
		EditText passwordTb = (EditText) this.findViewById(R.id.passwordTb);

		// The default typeface is set before the password transformation so the masked field keeps
		// the same font as the other inputs.
		passwordTb.setTypeface(Typeface.DEFAULT);
		passwordTb.setTransformationMethod(new PasswordTransformationMethod());
		passwordTb.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down starts authentication, so one press gives one attempt. Other keys
				// return false so the field still receives normal typing.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch ( keyCode ) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						_asyncAuth = new AsyncAuth();
						_asyncAuth.execute(LoginActivity.this);
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});

		// Validate Google Play Services
		pushNotificationsService.checkPlayServices();

	}

	/**
	 * Starts the download only when Utilities.isOnline reports a connection. Otherwise it shows a
	 * dialog whose Retry button calls this method again, so the check repeats until the device is
	 * online.
	 */
	public void loadCountries(){
		if(Utilities.isOnline()){
			_loadCountries = new LoadCountries();
			_loadCountries.execute(LoginActivity.this);
		} else {
			showNoInternet();
		}
	}

	public void showNoInternet(){
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_no_internet,(ViewGroup) findViewById(R.id.relativeLayout));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Cancel is disabled, so the dialog can only be left through Retry.
		builder.setCancelable(false)
		.setPositiveButton(getText(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				loadCountries();

			}});

		builder.setView(view);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Runs on the AsyncAuth worker thread, so alerts are posted with runOnUiThread. It rejects
	 * incomplete or reserved input, then asks Utilities.validateCredentials for a User. A null
	 * User and an invalid one both produce the same incorrect-credentials alert. Any exception is
	 * only logged, and closing the progress dialog is left to AsyncAuth.onPostExecute.
	 */
	private void _authenticateUser(){
		try {
			Spinner countryTb = (Spinner) this.findViewById(R.id.countryTb);
			EditText accountTb = (EditText) this.findViewById(R.id.accountTb);
			EditText passwordTb = (EditText) this.findViewById(R.id.passwordTb);

			// The gateway code is the first three characters of the selected entry, so "ABC -
			// Name" gives "ABC". If the spinner is empty or an entry is shorter than three
			// characters, this line throws and control ends in the catch block.
			final String country = countryTb.getSelectedItem().toString().substring(0, 3);
			final String username = accountTb.getText().toString();
			// The password is hashed before it is compared, sent or saved.
			final String password = Utilities.md5(passwordTb.getText().toString());

			// An empty password is detected by comparing with the digest of the empty string,
			// because password already holds a hash here. Usernames 0 and 999999 are refused the
			// same way as empty fields.
			if ( country.equals("") || username.equals("") || password.equals(Utilities.md5("")) || username.equals("0") || username.equals("999999")) {
				runOnUiThread(new Runnable() {
				public void run() {
					showAlert( getText(R.string.Incomplete_Info_Title), getText(R.string.Incomplete_Info_Body) );
				}});
			}else{
				final User u = Utilities.validateCredentials(country,username, password);

				if(u != null){
					if(u.IsValid){
						// Save User Data
						SharedPreferences preferences = getSharedPreferences("Utilities", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit(); 

						editor.putString("myaero_gateway", country);
						editor.putString("myaero_user", username);
						editor.putString("myaero_password", password);
						editor.putString("myaero_token", u.Token);
						editor.putString("myaero_currencyiso", u.CurrencyISO);
						editor.putString("myaero_currencysymbol", u.CurrencySymbol);
						// commit writes synchronously, so the values are stored before
						// MainActivity starts and reads them. apply would return before the write
						// finished.
						editor.commit(); // commit is important here.

						Intent i = new Intent(this, MainActivity.class);

						dialog.dismiss();
						startActivity(i);
						// Finishing removes the login screen from the back stack, so Back from
						// MainActivity does not return here.
						finish();
					}else{
						runOnUiThread(new Runnable() {
						public void run() {
							showAlert( getText(R.string.Incorrect_Info_Title), getText(R.string.Incorrect_Info_Body) );
						}});
					}
				}else{
					runOnUiThread(new Runnable() {
					public void run() {
						showAlert( getText(R.string.Incorrect_Info_Title), getText(R.string.Incorrect_Info_Body) );
					}});
				}
			}
		} catch (Exception e) {
			Log.e("LoginActivity", "Auth Error: " + e.getMessage());
			e.printStackTrace();
		}	
	}

	/**
	 * Builds an alert that cannot be cancelled and whose OK button only closes it. The message is
	 * placed in its own TextView so it can be centred at size 16.
	 */
	public void showAlert(CharSequence title,CharSequence message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setCancelable(false)
		.setPositiveButton(getText(android.R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id ) {
			}});

		final TextView myMsg = new TextView(this);
		myMsg.setText(message);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextSize(16);

		alertDialogBuilder.setView(myMsg);

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}


	/**
	 * Runs on the LoadCountries worker thread and calls the GetAllCountries SOAP method at the
	 * endpoint read from resources. The raw response text goes to parseList through runOnUiThread,
	 * because parseList changes the spinner. An exception during the call shows the same
	 * load-error alert as a failed parse.
	 */
	private void getServerCountries() {
		
		String dir = getResources().getString(R.string.WS_MY_AERO_ENDPOINT);
		String Namespace = getResources().getString(R.string.Namespace);
		String soapAction = getResources().getString(R.string.GetAllCountries_SOAPAction);
		String soapMethod = getResources().getString(R.string.GetAllCountries_SOAPMethod);
	
		SoapObject request = new SoapObject( Namespace, soapMethod);
		//PROPERTIES
		request.addProperty("WebServiceSecurity_User", "MyAeroApp");
		request.addProperty("WebServiceSecurity_Password", "YOUR_SERVICE_PASSWORD");
		//CALL
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// With dotNet set, ksoap2 encodes the request in the form .NET SOAP services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		final HttpTransportSE androidHttpTransport = new HttpTransportSE(dir);
		// debug must stay on: ksoap2 fills responseDump only in debug mode, and both the log line
		// and parseList read it.
		androidHttpTransport.debug = true;
		
		try {
			androidHttpTransport.call(soapAction, envelope);
			Log.d("COUNTRY CALL RESPONSE", androidHttpTransport.responseDump);
			
			runOnUiThread(new Runnable() {
			public void run() {
				if(!parseList(androidHttpTransport.responseDump)){
					//SHOW ERROR!
					showAlert( getText(R.string.Error), getText(R.string.Could_not_load_XML) );
				}}});
		
		} catch (Exception e) {
			Log.d("LoginActivity", "Error Country Soap: " + e.getMessage());
			runOnUiThread(new Runnable() {
			public void run() {
				showAlert( getText(R.string.Error), getText(R.string.Could_not_load_XML) );
			}});
		}
		
	}

	/**
	 * Reports whether the spinner was filled. The load goes ahead only when both extractErrors
	 * calls, which differ only in their flag, return empty lists; otherwise the messages are
	 * logged and false is returned. A response with no Country elements still returns true and
	 * leaves the list unchanged.
	 */
	private Boolean parseList(String xml){

		XMLParser parser = new XMLParser();
		Document doc= parser.getDomElement(xml);

		ArrayList<String> errors = parser.extractErrors(doc,false);
		ArrayList<String> errorCodes = parser.extractErrors(doc, true);

		Boolean loaded = false;

		if ( errors.size()==0 && errorCodes.size()==0 ){
			NodeList nl = doc.getElementsByTagName("Country");

			for (int i = 0; i < nl.getLength(); i++) 
			{
				Element e = (Element) nl.item(i);

				String currencyName = parser.getValue(e, "CurrencyName");
				String currencySymbol = parser.getValue(e, "CurrencySymbol");
				String gatewayCode = parser.getValue(e, "GatewayCode");
				String languageID = parser.getValue(e, "LanguageID");
				String languageName = parser.getValue(e, "LanguageName");
				String name = parser.getValue(e, "Name");
				String timeZone = parser.getValue(e, "TimeZone");
				String USDExchangeRate = parser.getValue(e, "USDExchangeRate");
				String useLocalCurrency = parser.getValue(e,"UseLocalCurrency");
				
				// All nine fields are read, but only the gateway code and name reach the list; the
				// Country object is not kept.
				Country country = new Country(currencyName,currencySymbol,gatewayCode,languageID,languageName,name,timeZone,USDExchangeRate,useLocalCurrency);

				final String countryString  = country.getGatewayCode() + " - " + country.getName();
				countryArray.add(countryString);
			}

			Spinner spinner = (Spinner) findViewById(R.id.countryTb);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.drawable.spinner_item , countryArray );
			spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
			spinner.setAdapter(spinnerArrayAdapter);

			loaded = true;

		}else{
			for ( int i = 0; i < errors.size(); i++ ) {
				String error = errors.get(i);
				Log.e("GetAllCountries Error:", error);

			}
		}		
		return loaded;
	}


	/**
	 * Shows the authenticating dialog, runs _authenticateUser off the UI thread and closes the
	 * dialog 500 ms after it returns. The returned string is only logged.
	 */
	protected class AsyncAuth extends AsyncTask<Context,Integer,String> {
		@Override
		protected String doInBackground( Context... contexts ) {
			_authenticateUser();
			return "COMPLETE AUTH!";
		}

		@Override
		protected void onPreExecute () {
			Log.i( "makemachine", "onPreExecute()" );
			super.onPreExecute();
			dialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.authenticating));

			// The first press of the search key is consumed while the dialog is up; repeated
			// presses and other keys pass through.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

						return true; // Pretend we processed it
					}
					return false; // Any other keys are still processed as normal
				}});
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.i("makemachine", "onProgressUpdate(): " + String.valueOf(values[0]));
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i("makemachine", "onCancelled()");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("makemachine", "onPostExecute(): " + result);

			// The Handler is created here, on the UI thread, so the delayed dismiss also runs on
			// that thread.
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() { 
				public void run() { 
					dialog.dismiss();
				} 
			}, 500); 
		}
	}

	/**
	 * Has the same lifecycle as AsyncAuth but wraps getServerCountries and shows a loading message
	 * instead.
	 */
	protected class LoadCountries extends AsyncTask<Context,Integer,String> {
		@Override
		protected String doInBackground( Context... contexts ) {
			getServerCountries();
			return "COMPLETE COUNTRIES!";
		}

		@Override
		protected void onPreExecute () {
			Log.i( "makemachine", "onPreExecute()" );
			super.onPreExecute();
			dialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.loading));

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

						return true; // Pretend we processed it
					}
					return false; // Any other keys are still processed as normal
				}});
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.i("makemachine", "onProgressUpdate(): " + String.valueOf(values[0]));
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i("makemachine", "onCancelled()");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("makemachine", "onPostExecute(): " + result);

			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() { 
				public void run() { 
					// The dialog is checked before dismissing because an AsyncAuth started in the
					// meantime may have replaced or closed it.
					if(dialog != null){
						if(dialog.isShowing()){
							dialog.dismiss();
						}}

				} 
			}, 500); 
		}
	}

}
