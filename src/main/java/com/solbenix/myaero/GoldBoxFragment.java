/*
 * Shows a layout from resources with the action bar's home button off, and defines a fragment that
 * hosts a WebView. The fragment turns on JavaScript, zoom controls and a page-fitting viewport,
 * then loads a URL read from a string resource. Its two action-bar items step the WebView back or
 * forward through its own history.
 */
package com.solbenix.myaero;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solbenix.trackingapp.R;

public class GoldBoxFragment extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(false);
		setContentView(R.layout.fragment_stack);
	}
	
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    
	public static class SubGoldBoxFragment extends SherlockFragment {
	    protected WebView webView;
	    
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this call the fragment's onCreateOptionsMenu is never invoked, so the back
			// and forward items would not appear.
			setHasOptionsMenu(true);
		}
	    
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {			
			// The string resource ids also serve as the menu item ids, which is what
			// onOptionsItemSelected switches on.
			MenuItem back = menu.add(0, R.string.goback, 1, R.string.goback);
			back.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			MenuItem forward = menu.add(0, R.string.goforward, 1, R.string.goforward);
			forward.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		}
		
		@Override
	    public boolean onOptionsItemSelected( MenuItem item ) {
	        switch( item.getItemId() )       
	        {            	
	            case R.string.goback:
	            	// At either end of the history the tap does nothing rather than failing.
	            	if (webView.canGoBack()) {
	    				webView.goBack();
	    			}
	                break;
	            case R.string.goforward:
	            	if (webView.canGoForward()) {
	    				webView.goForward();
	    			}
	                break;
	                
	            default:
				break;
	        }
	        // Returns false whether or not the item was handled.
	        return false;
	        
	    }
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.activity_webview, container,
					false);
		    	webView = (WebView) rootView.findViewById(R.id.webView);
				webView.getSettings().setJavaScriptEnabled(true);
				// A plain WebViewClient keeps followed links loading inside this WebView instead
				// of handing them to another app.
				webView.setWebViewClient(new WebViewClient());
				// Together with the wide viewport setting below, this makes the page open zoomed
				// out to fit the screen width.
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.loadUrl(getText(R.string.Amazon_URL).toString());
			return rootView;
		}
	}

}
