/*
 * Settings screen built from the preferences XML resource, showing the stored gateway and user as
 * the summaries of the country and account entries. A tap counter is shared by all the click
 * listeners and is reset by every entry except the version entry, so only ten consecutive version
 * taps show a credit toast. The acknowledgements entry opens a non-cancelable dialog that renders
 * a bundled HTML asset in a WebView. The action bar offers an up button that returns to
 * MainActivity and, through the nested action provider, a button that opens the system settings.
 */
package com.solbenix.myaero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solbenix.trackingapp.R;

public class PreferencesActivity extends SherlockPreferenceActivity {

	/**
	 * Counts consecutive taps on the version entry; every other listener sets it back to 0.
	 */
	int versionTaps = 0;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	    getSupportMenuInflater().inflate(R.menu.settings_action_provider, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean wasHandled = false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            Intent i = new Intent(getApplicationContext(), MainActivity.class);
	            // CLEAR_TOP reuses an existing MainActivity in the task and closes the activities
	            // above it, rather than stacking a new copy.
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(i);
	            wasHandled = true;
	            break;
	     }
        // Unhandled items return false so the default menu handling can still run.
        return wasHandled;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get preferences
		SharedPreferences preferences = this.getSharedPreferences("Utilities", Context.MODE_PRIVATE);	    		
	    String gtw = preferences.getString("myaero_gateway", "");
	    String user =  preferences.getString("myaero_user", "");
	    
	    // The preferences must be added before any findPreference call. The string resources used
	    // as keys below must also match the keys in that XML, or the lookups return null.
	    addPreferencesFromResource(R.xml.preferences);    	    
	    
	    // Change country
	    Preference gtwPreference= findPreference(getText(R.string.country));
	    gtwPreference.setSummary(gtw);	
	    gtwPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                versionTaps = 0;
                return true;
            }
        });
	    
	    // Change account
	    Preference userPreference= findPreference(getText(R.string.account));
	    userPreference.setSummary(user);	
	    userPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	versionTaps = 0;
                return true;
            }
        });
	    
	    // App version
	    Preference verPreference= findPreference(getText(R.string.version));	    
	    verPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	versionTaps++;
            	// The tenth tap shows the toast: taps 1 through 9 do nothing, and tap 10 shows the
            	// toast and restarts the count at 0. A tap on any other entry in between also
            	// restarts the count.
            	if(versionTaps == 10) {
            		Toast.makeText(PreferencesActivity.this, "MyAero Android by Alex Sample ", Toast.LENGTH_LONG).show();
            		versionTaps = 0;
            	}
            	
                return true;
            }
        });
	    
	    // Copyright
	    Preference copyPreference= findPreference(getText(R.string.copyright));
	    copyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	versionTaps = 0;
                return true;
            }
        });
	    
	    // Extras - Credits
	    Preference ackPreference= findPreference(getText(R.string.acknowledgements));
        ackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	versionTaps = 0;
            	
            	LayoutInflater inflater = getLayoutInflater();
            	View layout = inflater.inflate(R.layout.dialog_acknowledgements, (ViewGroup) findViewById(R.id.relativeLayout));
            	WebView webView = (WebView) layout.findViewById(R.id.DialogWebView);              
            	// The WebView reads the page from the app's assets folder, so the dialog needs no
            	// network.
            	webView.loadUrl("file:///android_asset/acknowledgements.htm");
           
            	AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
            	builder.setCancelable(false)
            	       .setPositiveButton(getText(R.string.back), new DialogInterface.OnClickListener() {
            	           // The empty handler is enough because the dialog's buttons dismiss it
            	           // by default, and this button is the only way out once cancelable is
            	           // false.
            	           public void onClick(DialogInterface dialog, int id) {            	               
            	           }
            	       });
            	builder.setView(layout);
            	AlertDialog alert = builder.create();
            	alert.show();
                
                return true;
            }
        });
	    
	}
	   
	   /**
	    * Supplies the action bar view for the settings menu item: a single image button that
	    * starts the system settings screen. The same intent, held in one static instance, is also
	    * sent when the item is chosen from the overflow, where no action view is shown.
	    */
	   public static class SettingsActionProvider extends ActionProvider {
	        /**
	         * Intent to launch settings.
	         */
	        private static final Intent sSettingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);

	        /**
	         * Context for accessing resources.
	         */
	        private final Context mContext;

	        /**
	         * Creates a new instance.
	         *
	         * @param context Context for accessing resources.
	         */
	        public SettingsActionProvider(Context context) {
	            super(context);
	            mContext = context;
	            
	        }

	        /**
	         * {@inheritDoc}
	         */
	        @Override
	        public View onCreateActionView() {
	            // Inflate the action view to be shown on the action bar.
	            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
	            // Inflating with a null parent returns a detached view, which the action bar then
	            // places itself.
	            View view = layoutInflater.inflate(R.layout.settings_action_provider, null);
	            ImageButton button = (ImageButton) view.findViewById(R.id.button);
	            button.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    mContext.startActivity(sSettingsIntent);
	                }
	            });
	            return view;
	        }

	        /**
	         * {@inheritDoc}
	         */
	        @Override
	        public boolean onPerformDefaultAction() {
	            // Same action as the button in onCreateActionView().
	            mContext.startActivity(sSettingsIntent);

	            // Return true to indicate we have consumed this event.
	            return true;
	        }
	     
	    }	
	   
	   
}
