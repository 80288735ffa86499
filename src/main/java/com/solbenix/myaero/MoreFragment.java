/*
 * Hosts one menu-less fragment that shows a page of links and the signed-in gateway and account.
 * On first creation the activity adds SubMoreFragment to the content container; after a recreation
 * the restored fragment is reused. Each button opens a URI through ACTION_VIEW or opens
 * WebviewActivity with a "url" extra. The support button fills in an email with the gateway and
 * user that LoginActivity saved in the "Utilities" preferences.
 */
package com.solbenix.myaero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solbenix.myaero.obj.Utilities;
import com.solbenix.trackingapp.R;

public class MoreFragment extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(false);
		setContentView(R.layout.fragment_stack);

		FragmentManager fm = getSupportFragmentManager();
		// The check for an existing fragment stops a second copy from being added when the system
		// recreates the activity together with its saved fragments.
		if (fm.findFragmentById(android.R.id.content) == null) {
			Fragment newFragment = new SubMoreFragment();
			fm.beginTransaction().add(android.R.id.content, newFragment).commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public static class SubMoreFragment extends SherlockFragment{

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The fragment opts into the options menu but adds no items.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
		} 

		/**
		 * Returning false lets the activity or other fragments handle any menu item.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return false;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.more, container, false);

			Button facebook_bt = (Button) v.findViewById(R.id.facebook_bt);
			facebook_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Throws when the Facebook app is not installed
						Utilities.getAppContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.FacebookWeb))));
					}catch(Exception e) {
						Intent i = new Intent(getActivity(), WebviewActivity.class);
						i.putExtra("url", getString(R.string.FacebookWeb).replace("fb://page/", "http://facebook.com/"));
						startActivity(i);
					}
				}
			});

			Button twitter_bt = (Button) v.findViewById(R.id.twitter_bt);
			twitter_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Throws when the Twitter app is not installed
						Utilities.getAppContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.TwitterWeb))));
					}catch(Exception e) {
						Intent i = new Intent(getActivity(), WebviewActivity.class);
						i.putExtra("url", getString(R.string.TwitterWeb).replace("twitter://user?screen_name=", "http://mobile.twitter.com/"));
						startActivity(i);
					}

				}});

			Button solbenix_bt = (Button) v.findViewById(R.id.solbenix_bt);
			solbenix_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), WebviewActivity.class);
					i.putExtra("url", getString(R.string.MyAeroWeb));
					startActivity(i);
				}});

			Button youtube_bt = (Button) v.findViewById(R.id.youtube_bt);
			youtube_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This link has no package check or fallback; whatever app handles the URI
					// opens it.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(getText(R.string.YoutubeWeb).toString()));
					startActivity(i);
				}});

			Button goldBox_bt = (Button) v.findViewById(R.id.goldbox_bt);
			goldBox_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), WebviewActivity.class);
					i.putExtra("url", getString(R.string.Amazon_URL));
					startActivity(i);
				}});

			Button email_bt = (Button) v.findViewById(R.id.support_bt);
			email_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String[] emailList = {getString(R.string.Mail_Support)}; 
						// The subject ends with the stored gateway and user, so gateway ABC and
						// user 1234 give "<subject> - ABC-1234". Both values are empty before any
						// login. If no app can handle the send intent, the exception is caught and
						// the Mail_Fail toast is shown.
						SharedPreferences preferences = getActivity().getSharedPreferences("Utilities", Context.MODE_PRIVATE);
						String gtw = preferences.getString("myaero_gateway", "");
						String user = preferences.getString("myaero_user", "");
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_EMAIL, emailList);
						i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Settings_Subject) + " - " + gtw + "-" + user);
						i.putExtra(Intent.EXTRA_TEXT, getText(R.string.Mail_Body));
						startActivity(i);
					}catch(Exception e) {
						Log.e("MoreFragment", "Error decryption user data");
						Toast.makeText(getActivity(), R.string.Mail_Fail, Toast.LENGTH_LONG).show();
					}
				}});

			Button rate_bt = (Button) v.findViewById(R.id.rate_bt);
			rate_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the store URI from resources with no fallback, like the video link.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getText(R.string.GooglePlay).toString()));
					startActivity(i);
				}});
			
			// Shows the same gateway-user pair as the mail subject. It is read once, when the view
			// is created, and is not refreshed.
			SharedPreferences preferences = getActivity().getSharedPreferences("Utilities", Context.MODE_PRIVATE);
			String gtw = preferences.getString("myaero_gateway", "");
			String user = preferences.getString("myaero_user", "");
			TextView address = (TextView) v.findViewById(R.id.address_txt);
			address.setText( gtw + "-" + user );
			
			return v;
		}
	}
}
