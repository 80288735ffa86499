/*
 * Shows the pre-alerts web page inside a WebView after a form-post login. The activity only sets
 * up the action bar and the fragment_stack layout, and the nested fragment does the work. When the
 * fragment is created it reads the gateway, user and token from the "Utilities" preferences. If
 * any of them is empty it opens LoginActivity and closes the host activity instead of loading the
 * page. Otherwise it posts the stored credentials to the pre-alerts URL, and two always-visible
 * action bar items step the WebView back and forward through its history.
 */
package com.solbenix.myaero;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solbenix.trackingapp.R;

import org.apache.http.util.EncodingUtils;

public class MyPreAlertsFragment extends SherlockFragmentActivity {
			
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
      super.onCreate(savedInstanceState);

      //Navigation
      final ActionBar actionBar = getSupportActionBar();
      //action bar up button
      actionBar.setHomeButtonEnabled(false);
      
      setContentView(R.layout.fragment_stack); 
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
    }

    public static class SubMyPreAlertsFragment extends SherlockFragment {
    	/**
    	 * Stays null when the fragment redirects to login, which is why both menu handlers check
    	 * it before navigating.
    	 */
    	protected WebView webView;
    	
    	@Override
        public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
            //Need to call this in order to receive the call to onCreateOptionsMenu()
            setHasOptionsMenu(true);
        }
        
    	@Override
    	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    		// The string resource IDs double as menu item IDs, so onOptionsItemSelected matches
    		// them with the same constants; both items share order 1.
    		MenuItem gobackMenuItem = menu.add(Menu.NONE, R.string.goback,1, R.string.goback);
    		gobackMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
    		MenuItem forwardMenuItem = menu.add(Menu.NONE, R.string.goforward,1, R.string.goforward);
    		forwardMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
    	}

		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		        case R.string.goback:
		        	if(webView != null && webView.canGoBack()) {
		        		webView.goBack();
		        	}
		            break;
		        case R.string.goforward:
		        	if(webView != null && webView.canGoForward()) {
		        		webView.goForward();
		        	}
		            break;
		    }
		    return false;
		}
    	
		@SuppressLint("SetJavaScriptEnabled")
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
	          Bundle savedInstanceState) {
	      
			View v = inflater.inflate(R.layout.activity_webview, container, false);
			FragmentActivity faActivity = getActivity(); 
			
			
			// Get preferences
			SharedPreferences preferences = faActivity.getSharedPreferences("Utilities", Context.MODE_PRIVATE);				 
		    String gtw = preferences.getString("myaero_gateway", "");
		    String user =  preferences.getString("myaero_user", "");
			String token =  preferences.getString("myaero_token", "");
			
			// All three values are needed for a session, and the empty-string defaults make a
			// missing key count as signed out.
			if(gtw.equals("") || user.equals("") || token.equals("")) {
				
				Intent i = new Intent(faActivity, LoginActivity.class);  
				startActivity(i); 
				faActivity.finish();
			} else {
				
				webView = (WebView) v.findViewById(R.id.webView);			
				// Enable javascript
				webView.getSettings().setJavaScriptEnabled(true);
				// A plain WebViewClient keeps page navigation inside this WebView instead of
				// handing links to an external browser.
				webView.setWebViewClient(new WebViewClient());
				
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setBuiltInZoomControls(true);
		  
	   			Configuration config = faActivity.getResources().getConfiguration();
	   			int langValue = 0;
	   			// The language flag is 1 for any English locale and 0 otherwise; for example
	   			// "en_US" gives 1 and "fr_FR" gives 0.
	   			if(config.locale.toString().startsWith("en")) {
	   				langValue = 1;
	   			}
	   			 
	   			String pwd =  preferences.getString("myaero_password", "");
	   							
	   			// The credential fields are URL-encoded so characters such as & or = cannot split
	   			// the form body; the fixed redirect page and the numeric language flag need no
	   			// encoding.
	   			String postData =  "pwd=" + Uri.encode(pwd) + "&usr=" + Uri.encode(user) + "&gtw=" + Uri.encode(gtw) + "&redirectPage=" + "MyPreAlerts.aspx" + "&userLanguage=" + langValue;
	   			Log.d("MyPreAlertsFragment", "Page URL: " + faActivity.getText(R.string.PreAlerts_URL));
	   			webView.postUrl(faActivity.getText(R.string.PreAlerts_URL).toString(), EncodingUtils.getBytes(postData, "BASE64"));
				
			}
			 		    
	        	      
		    return v;
		   
		}
    }

    
   
}
