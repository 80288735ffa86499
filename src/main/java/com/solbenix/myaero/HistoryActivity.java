/*
 * Shows the status history of one package, identified by the Aerotrack extra, as a table. onCreate
 * reads the stored gateway, user and token; if any is empty it opens the login screen and
 * finishes. Otherwise loadTable checks connectivity and either starts an InitTask or shows a
 * non-cancelable dialog whose Retry button calls loadTable again. The task shows a progress
 * dialog, sends a SOAP request on its worker thread and parses the reply into historyArray.
 * onPostExecute then adds one row per entry and dismisses the dialog half a second later.
 */
package com.solbenix.myaero;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.solbenix.myaero.activity.UITableViewActivity;
import com.solbenix.myaero.model.BasicItem;
import com.solbenix.myaero.obj.History;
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

public class HistoryActivity extends UITableViewActivity  {
	
	/**
	 * All three are checked for emptiness, but only the token is sent with the request.
	 */
	protected String gtw;
    protected String user;
    protected String token;
    protected String aerotrack;
    protected ProgressDialog dialog;
    /**
     * Written by parseList on the worker thread and read by createList in onPostExecute, which
     * runs only after doInBackground returns.
     */
    protected ArrayList<History> historyArray;
    protected InitTask _initTask;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        historyArray = new ArrayList<History>();
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            aerotrack = extras.getString("Aerotrack");
            setTitle(getString(R.string.menu_history) + " - " + aerotrack);
        }
        SharedPreferences settings = getSharedPreferences("Utilities", Context.MODE_PRIVATE);
        gtw = settings.getString("myaero_gateway", "");
        user = settings.getString("myaero_user", "");
        token = settings.getString("myaero_token", "");
        
        
        if(gtw.equals("") || user.equals("") || token.equals(""))
        {
        	Intent i = new Intent(this, LoginActivity.class);
        	startActivity(i);
        	// Finishing keeps Back from returning to this empty screen after login.
        	this.finish();
        }
        else
        {
        	loadTable();
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
	        Intent i = new Intent(getApplicationContext(), MainActivity.class);
	        // CLEAR_TOP brings an existing MainActivity forward and drops the activities above it.
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
	        handled =  true;
			break;
		}
		return handled;
     }
	
	public void loadTable()
    {
		if(Utilities.isOnline())
		{
    		// A fresh task is built on each call because an AsyncTask can be executed only once,
    		// so Retry needs a new instance.
    		_initTask = new InitTask();
			_initTask.execute(this);
    	}
    	else
    	{
            showNoInternet();
        }
    }
    
    public void showNoInternet()
    {
    	LayoutInflater inflater = getLayoutInflater();
	    View layout = inflater.inflate(R.layout.dialog_no_internet,
	                                   (ViewGroup) findViewById(R.id.relativeLayout));
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false)
    	       .setPositiveButton(getText(R.string.retry),
    			   new DialogInterface.OnClickListener(){
    		 @Override
             public void onClick(DialogInterface dialog, int id) {
    	    	loadTable();
             }
         });
     builder.setView(layout);
     AlertDialog alert = builder.create();
     alert.show();
    }
    
    /**
     * Left empty because rows are added by createList once the background load has finished.
     */
    @Override
	protected void populateList() {
	}
    
	/**
	 * Runs on the background thread; a network or parse failure shows the communication error,
	 * leaving historyArray empty and the table blank.
	 */
	private void getServerXML()
	{
		String dir = getResources().getString(R.string.WS_MY_AERO_ENDPOINT);
    	String Namespace = getResources().getString(R.string.Namespace);
    	String soapAction = getResources().getString(R.string.GetPackageHistory_SoapAction);
    	String soapMethod = getResources().getString(R.string.GetPackageHistory_SoapMethod);
    	
        SoapObject Request = new SoapObject(Namespace, soapMethod);
        Request.addProperty("Token", token);
        Request.addProperty("Aerotrack", aerotrack);
        Request.addProperty("Language", Utilities.getLangInteger().toString());
        Request.addProperty("WebServiceSecurity_User", "MyAeroApp");
        Request.addProperty("WebServiceSecurity_Password", "YOUR_WS_PASSWORD");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 serialize the request the way .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE Transport = new HttpTransportSE(dir);
        // Debug mode is what fills responseDump, and the raw response is parsed from that string
        // rather than from the envelope.
        Transport.debug = true;
		try
        {
            Transport.call(soapAction, envelope);
            Log.d("HISTORY CALL RESPONSE", Transport.responseDump);
            parseList(Transport.responseDump);
        }
        catch(Exception exception)
        {
			showCommunicationError();
        }
	}
	
	// Called from the worker thread, so the toast is posted to the UI thread.
	private void showCommunicationError()
	{
		runOnUiThread(new Runnable() 
		{	
			@Override
	        public void run() 
		    {
		    	Toast.makeText(HistoryActivity.this, getText(R.string.Communication_Error), Toast.LENGTH_LONG).show();
		    }
		});
	}
	
	private void parseList(String result)
	{
		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(result);
		ArrayList<String> errors = parser.extractErrors(doc, false);
		ArrayList<String> errorCodes = parser.extractErrors(doc, true);

		// Rows are built only when the reply has neither error messages nor error codes; otherwise
		// historyArray stays empty.
		if(errors.size() == 0 && errorCodes.size() == 0)
		{
			NodeList nl = doc.getElementsByTagName("PackageHistory");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				
				String Status = parser.getValue(e, "Status");
				String Date = parser.getValue(e, "Date");
				String Comment = parser.getValue(e, "Comment");
				
				History h = new History(Status, Comment, Date);
				historyArray.add(h);
			}
		}
		else
		{
			// errors.get(i) assumes the message list lines up index for index with the code list.
			// For example, codes "0009" then "0100" first force a logout and then log the second
			// code and show the error toast.
			for(int i = 0; i < errorCodes.size(); i++)
			{	
				String errorCode = errorCodes.get(i);
				// "0009" is the server's invalid token code
				if(errorCode.equals("0009"))
				{
					runOnUiThread(new Runnable() 
					{	
						@Override
				        public void run() 
					    {
					    	Toast.makeText(HistoryActivity.this, getText(R.string.Invalid_Token), Toast.LENGTH_LONG).show();
					    }
					});
					Intent mainActivity = new Intent(this, MainActivity.class);
					// Passed as the string "true", with CLEAR_TOP so the user lands on the
					// existing main screen.
					mainActivity.putExtra("FORCED_LOGOUT", "true");
					mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainActivity);
				}
				else
				{
					Log.e("GetPackageHistory Error: ", errorCode + "->" + errors.get(i));
					showCommunicationError();
				}
			}
		}
	}
	
	private void createList()
	{
		// With no entries, nothing is added and commit is skipped, leaving the table blank.
		if(historyArray.size() > 0)
		{
			for (History history : historyArray) 
			{	        	
				getUITableView().addBasicItem(new BasicItem(history.getStatus(), 
	            		history.getDate(), false));		            	
	        }
			// Rows become visible only after this commit, once all of them have been added.
			getUITableView().commit();
		}
	}
	
	/**
	 * The Context argument is never read, and the result string is only logged.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> 
	{	
		@Override
		protected String doInBackground(Context... params) 
		{
			getServerXML();
			return "COMPLETE!";
		}
		
		@Override
	    protected void onPreExecute() 
		{
	        Log.i("makemachine", "onPreExecute()");
	        super.onPreExecute();
	        //UI Changes
	    	dialog = ProgressDialog.show(HistoryActivity.this,null,getString(R.string.loading)); 
	    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
	    	{
	    	    @Override
	    	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	    	    {
	    	    	// Only the first press of the search key is swallowed while loading; every
	    	    	// other key is passed on unchanged.
	    	    	if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                	{
                		return true;
	    	    	}
	    	        return false; // Pass on to be processed as normal
	    	    }
	    	});	        
	    }
		
		@Override
	    protected void onProgressUpdate(Integer... values) 
		{
	        super.onProgressUpdate(values);
	        Log.i("makemachine", "onProgressUpdate(): " + String.valueOf(values[0]));
	    }
		
		@Override
	    protected void onCancelled() 
		{
	        super.onCancelled();
	        Log.i("makemachine", "onCancelled()");
	    }
		
		@Override
	    protected void onPostExecute(String result) 
		{
	        super.onPostExecute(result);
	        createList();
	        // UI Changes
	        Log.i("makemachine", "onPostExecute(): " + result);	        
	        // The Handler is created in onPostExecute on the UI thread, so the dismissal also runs
	        // there, 500 ms after the rows are added.
	        Handler handler = new Handler();
	   	    handler.postDelayed(new Runnable() 
	   	    {
	   	      public void run() 
	   	      { 
	   	    	// Guards against the dialog never having been created or having already been
	   	    	// closed.
	   	    	if(dialog != null)
	   	    	{
	   	    		if(dialog.isShowing())
			        {
	   	    			dialog.dismiss();
			        }
	   	    	}
	   	      }
	   	    }, 500);
	    }
	}
}
