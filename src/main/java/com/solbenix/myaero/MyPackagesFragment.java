/*
 * Shows the signed-in account's packages as a paged list that can be tapped, and opens a details
 * screen for one package. The outer activity only sets up the layout and the action bar. The
 * nested fragment reads the gateway, user, token and currency from the "Utilities" preferences and
 * sends the user to login when any of the first three is empty; otherwise it starts InitTask. Each
 * InitTask fetches one page over SOAP on a worker thread, parseList appends the tracks and
 * advances nextPage, and onPostExecute calls createList, which filters out hidden tracks into
 * cleanArray and redraws the table. Hidden tracks are kept as a ";"-joined string in the same
 * preferences, and row indexes from taps and long presses point into cleanArray.
 */
package com.solbenix.myaero;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.solbenix.myaero.model.ViewItem;
import com.solbenix.myaero.obj.ObservableScrollView;
import com.solbenix.myaero.obj.Track;
import com.solbenix.myaero.obj.Utilities;
import com.solbenix.myaero.obj.XMLParser;
import com.solbenix.myaero.widget.UITableView;
import com.solbenix.trackingapp.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Enables the action-bar home button and inflates the fragment_stack layout; the list logic lives
 * in the nested fragment.
 */
public class MyPackagesFragment extends SherlockFragmentActivity
{

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		setContentView(R.layout.fragment_stack);

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Holds all list state. trackArray keeps every parsed track across pages, and cleanArray is
	 * the visible subset left after hidden tracks are removed. Every row index that the table
	 * reports refers to cleanArray.
	 */
	public static class SubMyPackagesFragment extends SherlockFragment
	{

		protected InitTask _initTask;
		protected UITableView tableView;
		protected ArrayList<Track> trackArray;
		protected ArrayList<Track> cleanArray;
		protected GetPackageInformationTask getPackageTask;
		protected ObservableScrollView scrollView;
		/**
		 * Number of server pages, set by parseList from the reported total; it stays 0 until a
		 * response carrying that total is parsed, so scroll paging cannot fire before then.
		 */
		protected Integer pageCount = 0;
		/**
		 * Index of the next page to request; it starts at 0 and is increased only by parseList,
		 * after a response that leaves trackArray non-empty.
		 */
		protected Integer nextPage = 0;
		/**
		 * Packages requested per call, and also the divisor that turns the server total into
		 * pageCount.
		 */
		private final Integer pageSize = 15;
		protected String token;
		/**
		 * Integer array from resources, indexed by a track's status code; the value read there
		 * chooses the row icon.
		 */
		protected int[] statusArray;
		protected String user;
		protected String gtw;
		protected String ciso;
		protected String csymbol;
		/**
		 * False while InitTask or GetPackageInformationTask is running; refresh and scroll paging
		 * both check it before loading.
		 */
		protected Boolean idle = true;
		/**
		 * Copy of the hidden-tracks preference, read in onCreateView and read again on each
		 * makeCleanTrack.
		 */
		protected String deletedTracks;

		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Needed for onCreateOptionsMenu to be called, which adds the refresh and restore
			// items.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			// The drawable resource id is also used as the item id, and onOptionsItemSelected
			// switches on it.
			MenuItem populateItem = menu.add(
					0,
					R.drawable.reload_alt_24x28,
					1,
					getString(R.string.refresh));

			populateItem.setIcon(R.drawable.reload_alt_24x28);
			populateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Takes the second item already in the menu and adds the restore entry only if that
			// item has a submenu; this relies on at least two items being present at this point.
			MenuItem mi = menu.getItem(1);
			SubMenu sm = mi.getSubMenu();
			if (sm != null)
			{
				MenuItem restoreItem = sm.add(
						0,
						R.drawable.curved_arrow_32x24,
						1,
						getString(R.string.restore_hidden));

				restoreItem.setIcon(R.drawable.curved_arrow_32x24);
				restoreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		/**
		 * Returns false in every branch, including the two items it handles.
		 */
		public boolean onOptionsItemSelected(MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.drawable.reload_alt_24x28:
					// Only while no load runs (idle, which paging checks too), both lists are
					// emptied and the page index reset before reloading, so InitTask shows its
					// loading row and fetches from page 0.
					if (idle)
					{
						trackArray.clear();
						cleanArray.clear();
						nextPage = 0;
						loadTable();
					}
					return false;
				case R.drawable.curved_arrow_32x24:
					// Both dialog buttons share this listener; only the positive button acts, and
					// cancel just closes the dialog.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									SharedPreferences prefs = getActivity().getSharedPreferences(
											"Utilities",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs.edit();
									// Removing the key brings back every hidden track; the list is
									// rebuilt at once, as hiding does.
									editor.remove("deletedTracks");
									editor.commit();
									createList();
								default:
									break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());

					builder.setMessage(R.string.restore_Body)
							.setTitle(R.string.restore_Title)
							.setPositiveButton(R.string.restore_hidden, dialogClickListener)
							.setNegativeButton(R.string.cancel, dialogClickListener).show();
					return false;
			}
			return false;
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.mypackages,
					container,
					false);

			// Paging and list state are reset each time the view is created, so a recreated view
			// starts again from page 0.
			nextPage = 0;

			Resources resources = getResources();
			statusArray = resources.getIntArray(R.array.statuscode);
			trackArray = new ArrayList<Track>();
			cleanArray = new ArrayList<Track>();
			tableView = (UITableView) v.findViewById(R.id.tableView);

			scrollView = (ObservableScrollView) v.findViewById(R.id.scrollView);
			// diff is how far the table's bottom edge lies below the visible bottom. For example,
			// a table bottom of 2000, a view height of 800 and scrollY 1200 give a diff of 0,
			// which can trigger a load.
			scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener()
			{
				public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
						int oldy)
				{
					try
					{
						int diff = (tableView.getBottom() - (scrollView.getHeight() + scrollView
								.getScrollY()));
						// Paging fires when the table's bottom edge is at or above the visible
						// bottom, more pages remain, and no task is running; idle is cleared in
						// onPreExecute and set again in onPostExecute, which stops overlapping
						// page requests.
						if (diff <= 0 && (nextPage < pageCount) && idle)
						{
							// Scrolled to the bottom: load the next page
							loadTable();
						}
					}
					catch (Exception e)
					{

					}
				}
			});

			// Credentials and currency come from the same "Utilities" preferences file that also
			// holds the hidden-track list.
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"Utilities",
					Context.MODE_PRIVATE);
			gtw = prefs.getString("myaero_gateway", "");
			user = prefs.getString("myaero_user", "");
			token = prefs.getString("myaero_token", "");
			ciso = prefs.getString("myaero_currencyiso", "");
			csymbol = prefs.getString("myaero_currencysymbol", "");
			deletedTracks = prefs.getString("deletedTracks", "");

			// When the gateway, user or token is missing, LoginActivity is started and this
			// activity finished; the method still goes on and returns the view.
			if (gtw.equals("") || user.equals("") || token.equals(""))
			{
				Intent i = new Intent(getActivity(), LoginActivity.class);
				startActivity(i);
				getActivity().finish();
			}
			else
			{
				loadTable();
			}

			// Expects the host to be MainActivity. When it carries a package id, a second task
			// fetches that one package and opens its details, and the matching notification is
			// cancelled; notificationId must parse as an int, or parseInt throws.
			MainActivity activity = (MainActivity) getActivity();
			String mia = activity.detailsMIA;
			String notificationId = activity.notificationId;

			if (mia != null)
			{
				if (Utilities.isOnline())
				{
					getPackageTask = new GetPackageInformationTask();
					getPackageTask.execute(getActivity());

					if (notificationId != null)
					{
						clearNotification(Integer.parseInt(notificationId));
					}
				}
				else
				{
					showNoInternet();
				}
			}

			return v;
		}

		/**
		 * Cancels the status-bar notification posted under this id.
		 */
		public void clearNotification(int id)
		{

			NotificationManager notificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(id);
		}

		/**
		 * Every page load goes through here. When online it starts a new InitTask, and when
		 * offline it shows the retry dialog, whose button calls back here. Refresh and scroll
		 * paging check idle before calling; onCreateView, makeCleanTrack and the retry button do
		 * not.
		 */
		public void loadTable()
		{
			if (Utilities.isOnline())
			{
				_initTask = new InitTask();
				_initTask.execute(getActivity());
			}
			else
			{
				showNoInternet();
			}
		}

		/**
		 * The dialog cannot be cancelled, so Retry is the only way out; it calls loadTable again,
		 * which may bring this dialog back while the device is still offline.
		 */
		public void showNoInternet()
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_no_internet,
					(ViewGroup) getActivity().findViewById(R.id.relativeLayout));

			// Build the Alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false).setPositiveButton(
					getText(R.string.retry),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							loadTable();
						}
					});

			builder.setView(view);
			AlertDialog alert = builder.create();
			alert.show();
		}

		/**
		 * index is a position in cleanArray, as reported by the table's long press. Confirming
		 * adds that track's aerotrack to the hidden list and redraws the list at once.
		 */
		public void showDelete(final int index)
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							SharedPreferences prefs = getActivity().getSharedPreferences(
									"Utilities",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							String temp = prefs.getString("deletedTracks", "");
							Track t = cleanArray.get(index);
							// Each entry is stored with a trailing ";". Hiding "A12" and then "B7"
							// gives "A12;B7;", a form makeCleanTrack can match entry by entry.
							editor.putString("deletedTracks", temp + t.getAerotrack() + ";");
							editor.commit();
							createList();
						default:
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(R.string.hide_Body)
					.setTitle(R.string.hide_Title)
					.setPositiveButton(R.string.hide, dialogClickListener)
					.setNegativeButton(R.string.cancel, dialogClickListener).show();

		}

		/**
		 * Loads one page: the background step fetches and parses page nextPage into trackArray,
		 * and onPostExecute redraws the list on the UI thread.
		 */
		protected class InitTask extends AsyncTask<Context, Integer, String>
		{

			protected String doInBackground(Context... params)
			{
				// nextPage is read when the task runs; parseList advances it after a non-empty
				// result, so tasks run one after another request the pages in order.
				getServerXML(nextPage);

				return "COMPLETE!";
			}

			protected void onPreExecute()
			{

				Log.i("makemachine", "onPreExecute()");
				super.onPreExecute();
				// Cleared before any work, so scroll and refresh ignore input until onPostExecute
				// sets it again.
				idle = false;
				// Only when nothing has been loaded yet is the table replaced by a single loading
				// row that cannot be clicked. With rows already shown, the trailing loading row
				// from createList stays in place.
				if (trackArray.size() == 0)
				{
					tableView.clear();

					View v = ((LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE))
							.inflate(
									R.layout.view_loading,
									null);
					ViewItem viewItem = new ViewItem(v);
					viewItem.setClickable(false);
					tableView.addViewItem(viewItem);
					tableView.commit();
				}

			}

			protected void onProgressUpdate(Integer... values)
			{
				super.onProgressUpdate(values);
				Log.i("makemachine", "onProgressUpdate(): " + values[0]);

			}

			protected void onCancelled()
			{
				super.onCancelled();
				Log.i("makemachine", "onCancelled()");
			}

			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				// The list is rebuilt even if the call failed; getServerXML has shown the error.
				createList();
				Log.i("makemachine", "onPostExecute(): " + result);
				idle = true;
			}
		}

		/**
		 * Runs on the worker thread. It builds a SOAP 1.1 request for the given page with the
		 * stored token and pageSize, sends it to the endpoint held in resources, and passes the
		 * raw response text to parseList. Any exception from the call or from parseList ends in
		 * the communication-error toast, and nextPage stays unchanged if the throw comes before
		 * its increment.
		 */
		private void getServerXML(int page)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				String WS_MY_AERO_ENDPOINT = resources
						.getString(R.string.WS_MY_AERO_ENDPOINT);
				String Namespace = resources.getString(R.string.Namespace);
				String SoapAction = resources
						.getString(R.string.GetAccountPackages_SoapAction);
				String SoapMethod = resources
						.getString(R.string.GetAccountPackages_SoapMethod);

				// Create request
				SoapObject request = new SoapObject(Namespace, SoapMethod);
				request.addProperty("Token", token);
				request.addProperty("PageIndex", page);
				request.addProperty("PageSize", pageSize);
				request.addProperty("WebServiceSecurity_User", "YOUR_WS_USER");
				request.addProperty("WebServiceSecurity_Password", "YOUR_WS_PASSWORD");

				// Create envelope
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// Turns on ksoap2's .NET compatibility mode for encoding the request.
				envelope.dotNet = true;

				// Set output SOAP object
				envelope.setOutputSoapObject(request);

				// Create HTTP call object
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						WS_MY_AERO_ENDPOINT);
				// responseDump, read below, is only filled when debug is on.
				androidHttpTransport.debug = true;

				try
				{
					// Invoke web service
					androidHttpTransport.call(SoapAction, envelope);

					Log.d("PACKAGES CALL RESPONSE", androidHttpTransport.responseDump);

					parseList(androidHttpTransport.responseDump);

				}
				catch (Exception e)
				{
					showCommunicationError();
				}
			}
		}

		// Called from the worker thread, so the toast is posted to the UI thread.
		private void showCommunicationError()
		{
			getActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					Toast.makeText(getActivity(),
							getText(R.string.Communication_Error),
							Toast.LENGTH_LONG).show();
				}
			});
		}

		/**
		 * Runs on the worker thread. Error texts and error codes are extracted as two lists that
		 * match by index; an entry in either one skips the data and goes to the error branch.
		 * Otherwise each PackageDetail element becomes a Track appended to trackArray, after the
		 * tracks of earlier pages.
		 */
		private void parseList(final String xml)
		{
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(xml); // getting DOM element
			ArrayList<String> extractedErrors = parser.extractErrors(doc, false);
			ArrayList<String> extractedErrorCodes = parser.extractErrors(doc, true);
			if (extractedErrors.size() == 0 && extractedErrorCodes.size() == 0)
			{
				NodeList nl = doc.getElementsByTagName("PackageDetail");
				// looping through all PackageDetail nodes
				for (int i = 0; i < nl.getLength(); i++)
				{

					Element e = (Element) nl.item(i);

					String Aerotrack = parser.getValue(e, "Aerotrack");
					String AerotrackURL = parser.getValue(e, "AerotrackURL");
					String CourierNumberURL = parser.getValue(e, "CourierNumberURL");
					String Description = parser.getValue(e, "Description");
					String Status = parser.getValue(e, "Status");
					String CourierName = parser.getValue(e, "CourierName");
					String CourierNumber = parser.getValue(e, "CourierNumber");
					String Shipper = parser.getValue(e, "Shipper");
					String Consignee = parser.getValue(e, "Consignee");
					String DeclaredValue = parser.getValue(e, "DeclaredValue");
					String CreationDate = parser.getValue(e, "CreationDate");
					String LastUpdateDate = parser.getValue(e, "LastUpdate");
					String AmountUSD = parser.getValue(e, "AmountUSD");
					String AmountLocal = parser.getValue(e, "AmountLocal");
					String Weight = parser.getValue(e, "Weight");
					String StatusCode = parser.getValue(e, "StatusCode");

					Track t = new Track(Aerotrack,
							AerotrackURL,
							CourierNumberURL,
							Description,
							Status,
							CourierName,
							CourierNumber,
							Shipper,
							Consignee,
							DeclaredValue,
							CreationDate,
							LastUpdateDate,
							AmountUSD,
							AmountLocal,
							Weight,
							StatusCode);

					trackArray.add(t);

				}
				NodeList nlPacks = doc.getElementsByTagName("AccountPackagesTotal");
				if (nlPacks != null)
				{
					// Page count is the server total divided by pageSize, rounded up: 31 packages
					// over pages of 15 gives ceil(2.07) = 3 pages. A missing AccountPackagesTotal
					// element makes item(0) null and throws here, so pageCount keeps its old value.
					pageCount = (int) Math.ceil(Double.parseDouble(nlPacks.item(0).getTextContent())
							/ pageSize);
				}

				// This checks all of trackArray, not just this page. Once any page has loaded,
				// even an empty later response advances nextPage. On a first response with total
				// 0, nextPage stays 0 and pageCount becomes 0, so createList shows the no-package
				// toast.
				if (trackArray.size() > 0)
				{
					nextPage++;
				}
			}
			else
			{
				// Each error code is handled in turn, so a response with several codes can show
				// several toasts.
				for (int i = 0; i < extractedErrorCodes.size(); i++)
				{
					final String errorCode = extractedErrorCodes.get(i);
					// Code "0009" shows the invalid-token toast on the UI thread and starts
					// MainActivity with FORCED_LOGOUT set. FLAG_ACTIVITY_CLEAR_TOP removes the
					// activities above an existing MainActivity.
					if (errorCode.equals("0009"))
					{
						getActivity().runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								Toast.makeText(getActivity(),
										getText(R.string.Invalid_Token),
										Toast.LENGTH_LONG).show();
							}
						});

						Intent mainActivity = new Intent(getActivity(), MainActivity.class);
						mainActivity.putExtra("FORCED_LOGOUT", "true");
						mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainActivity);

					}
					else
					{
						Log.e("GetPackageCharges Error: ", errorCode + "->" + extractedErrors.get(i));

						showCommunicationError();

					}
				}
			}
		}

		/**
		 * Fetches the single package whose id MainActivity holds and opens its details screen,
		 * then clears that id so the request is not repeated.
		 */
		protected class GetPackageInformationTask extends AsyncTask<Context, Integer, String>
		{

			protected String doInBackground(Context... params)
			{
				// getActivity is read on the worker thread; when the fragment has been detached it
				// is null and nothing is fetched.
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null)
				{
					getPackageInformation(activity.detailsMIA);

					// Cleared after the call whether it succeeded or not, since
					// getPackageInformation catches its own failures, so a later onCreateView will
					// not repeat the request.
					activity.detailsMIA = null;
					activity.notificationId = null;
				}
				return "COMPLETE!";
			}

			protected void onPreExecute()
			{

				Log.i("makemachine", "onPreExecute()");
				super.onPreExecute();
				// Paging waits for this task as it does for InitTask, and the same loading row
				// appears when the list is still empty.
				idle = false;
				if (trackArray.size() == 0)
				{
					tableView.clear();

					View v = ((LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE))
							.inflate(
									R.layout.view_loading,
									null);
					ViewItem viewItem = new ViewItem(v);
					viewItem.setClickable(false);
					tableView.addViewItem(viewItem);
					tableView.commit();
				}

			}

			protected void onProgressUpdate(Integer... values)
			{
				super.onProgressUpdate(values);
				Log.i("makemachine", "onProgressUpdate(): " + values[0]);

			}

			protected void onCancelled()
			{
				super.onCancelled();
				Log.i("makemachine", "onCancelled()");
			}

			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				// The list behind the details is rebuilt from the loaded packages.
				createList();
				Log.i("makemachine", "onPostExecute(): " + result);
				idle = true;
			}
		}

		/**
		 * Uses the same SOAP setup as getServerXML, but for one aerotrack, with the language code
		 * from Utilities sent as text; the response goes to parseGetPackageInfo.
		 */
		private void getPackageInformation(String MIA)
		{
			Resources resources = getResources();
			String WS_MY_AERO_ENDPOINT = resources
					.getString(R.string.WS_MY_AERO_ENDPOINT);
			String Namespace = resources.getString(R.string.Namespace);
			String SoapAction = resources
					.getString(R.string.GetPackageInformation_SoapAction);
			String SoapMethod = resources
					.getString(R.string.GetPackageInformation_SoapMethod);

			// Create request
			SoapObject request = new SoapObject(Namespace, SoapMethod);
			request.addProperty("Token", token);
			request.addProperty("Aerotrack", MIA);
			request.addProperty("Language", Utilities.getLangInteger().toString());
			request.addProperty("WebServiceSecurity_User", "YOUR_WS_USER");
			request.addProperty("WebServiceSecurity_Password", "YOUR_WS_PASSWORD");

			// Create envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			// Set output SOAP object
			envelope.setOutputSoapObject(request);

			// Create HTTP call object
			HttpTransportSE androidHttpTransport = new HttpTransportSE(WS_MY_AERO_ENDPOINT);
			androidHttpTransport.debug = true;

			try
			{
				// Invoke web service
				androidHttpTransport.call(SoapAction, envelope);

				Log.d("GET PACKAGE CALL RESPONSE", androidHttpTransport.responseDump);

				parseGetPackageInfo(androidHttpTransport.responseDump);

			}
			catch (Exception e)
			{
				showCommunicationError();
			}
		}

		/**
		 * Each GetPackageInformationResult element becomes a Track that goes straight to
		 * showDetails; nothing is added to trackArray, so the list is not affected. A response
		 * without that element opens nothing. The error branch works the same way as in parseList.
		 */
		private void parseGetPackageInfo(String xml)
		{
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(xml); // getting DOM element
			ArrayList<String> extractedErrors = parser.extractErrors(doc, false);
			ArrayList<String> extractedErrorCodes = parser.extractErrors(doc, true);
			if (extractedErrors.size() == 0 && extractedErrorCodes.size() == 0)
			{
				NodeList nl = doc.getElementsByTagName("GetPackageInformationResult");
				// looping through all GetPackageInformationResult nodes
				for (int i = 0; i < nl.getLength(); i++)
				{

					Element e = (Element) nl.item(i);

					String Aerotrack = parser.getValue(e, "Aerotrack");
					String AerotrackURL = parser.getValue(e, "AerotrackURL");
					String CourierNumberURL = parser.getValue(e, "CourierNumberURL");
					String Description = parser.getValue(e, "Description");
					String Status = parser.getValue(e, "Status");
					String CourierName = parser.getValue(e, "CourierName");
					String CourierNumber = parser.getValue(e, "CourierNumber");
					String Shipper = parser.getValue(e, "Shipper");
					String Consignee = parser.getValue(e, "Consignee");
					String DeclaredValue = parser.getValue(e, "DeclaredValue");
					String CreationDate = parser.getValue(e, "CreationDate");
					String LastUpdateDate = parser.getValue(e, "LastUpdate");
					String AmountUSD = parser.getValue(e, "AmountUSD");
					String AmountLocal = parser.getValue(e, "AmountLocal");
					String Weight = parser.getValue(e, "Weight");
					String StatusCode = parser.getValue(e, "StatusCode");

					Track t = new Track(Aerotrack,
							AerotrackURL,
							CourierNumberURL,
							Description,
							Status,
							CourierName,
							CourierNumber,
							Shipper,
							Consignee,
							DeclaredValue,
							CreationDate,
							LastUpdateDate,
							AmountUSD,
							AmountLocal,
							Weight,
							StatusCode);

					showDetails(t);
				}
			}
			else
			{
				for (int i = 0; i < extractedErrorCodes.size(); i++)
				{
					final String errorCode = extractedErrorCodes.get(i);
					if (errorCode.equals("0009"))
					{
						getActivity().runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								Toast.makeText(getActivity(),
										getText(R.string.Invalid_Token),
										Toast.LENGTH_LONG).show();
							}
						});

						Intent mainActivity = new Intent(getActivity(), MainActivity.class);
						mainActivity.putExtra("FORCED_LOGOUT", "true");
						mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainActivity);

					}
					else
					{
						Log.e("GetPackageInformation Error: ", errorCode + "->"
								+ extractedErrors.get(i));

						showCommunicationError();

					}
				}
			}
		}

		/**
		 * Rebuilds cleanArray from trackArray and reads the hidden list from preferences again
		 * each time, so hiding and restoring take effect at once. The leading ";" lets the first
		 * entry match too: "A12;B7;" becomes ";A12;B7;", which contains ";B7;" but not ";A1;".
		 */
		private void makeCleanTrack()
		{
			try
			{
				cleanArray.clear();
				SharedPreferences prefs = getActivity().getSharedPreferences(
						"Utilities",
						Context.MODE_PRIVATE);
				deletedTracks = prefs.getString("deletedTracks", "");
				for (Iterator<Track> track = trackArray.iterator(); track.hasNext();)
				{
					Track actual = track.next();
					// Hidden tracks are matched as whole entries of the ";"-joined preference
					// value.
					if (!(";" + deletedTracks).contains(";" + actual.getAerotrack() + ";"))
					{
						cleanArray.add(actual);
					}
				}
				// When every loaded track is hidden and pages remain, another page is requested,
				// so the screen does not stay empty.
				if (cleanArray.size() == 0 && nextPage < pageCount)
				{
					loadTable();
				}
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * The bounds test needs an index below the array length: with 6 entries, code 5 passes
		 * because 6 >= 6, while code 6 falls back to the alert icon.
		 */
		private int returnStatusCodeIcon(int sc)
		{
			int result = R.drawable.alert;
			// Out-of-range status codes (a blank one comes as -1) fall back to the alert icon. The code
			// indexes statusArray, and that array value chooses the icon; values without a case keep
			// the alert icon.
			if (sc >= 0 && statusArray.length >= sc + 1)
			{
				switch (statusArray[sc])
				{
					case 4:
						result = R.drawable.airplane;
						break;
					case 1:
						result = R.drawable.customs;
						break;
					case 2:
						result = R.drawable.packcheck;
						break;
					case 5:
						result = R.drawable.truck;
						break;
					case 0:
						result = R.drawable.barcode;
						break;
				}
			}
			return result;
		}

		/**
		 * Redraws the whole table from cleanArray after filtering it again. Each track gets one
		 * row showing its icon, description, aerotrack and status, and the click listeners are set
		 * up again. With no rows left, the no-package toast appears only when nextPage equals
		 * pageCount; when pages remain, makeCleanTrack has already started another load.
		 */
		private void createList()
		{

			makeCleanTrack();

			tableView.clear();

			if (cleanArray.size() > 0)
			{
				tvClickListener cl = new tvClickListener();
				tableView.setClickListener(cl);
				tvLongClickListener lcl = new tvLongClickListener();
				tableView.setLongClickListener(lcl);
				for (Iterator<Track> track = cleanArray.iterator(); track.hasNext();)
				{
					Track actual = track.next();
					tableView.addBasicItem(
							returnStatusCodeIcon(Integer.parseInt(actual.getStatusCode())),
							actual.getDescription(),
							actual.getAerotrack(),
							actual.getStatus());

				}
				// A trailing loading row while pages remain to be loaded.
				if (nextPage < pageCount)
				{
					View v = ((LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE))
							.inflate(
									R.layout.view_loading,
									null);
					ViewItem viewItem = new ViewItem(v);
					viewItem.setClickable(false);
					tableView.addViewItem(viewItem);
				}
				tableView.commit();
			}
			else if (nextPage == pageCount)
			{
				FragmentActivity activity = getActivity();
				// getActivity is null when the fragment is detached, and then the toast is
				// skipped.
				if (activity != null)
				{
					LayoutInflater inflater = activity.getLayoutInflater();
					View view = inflater.inflate(R.layout.toast_nopackage,
							(ViewGroup) activity.findViewById(R.id.relativeLayout));

					Toast toast = new Toast(activity);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(view);
					toast.show();
				}
			}
		}

		/**
		 * index is a position in cleanArray, the list createList drew from, so rows and tracks
		 * match until the next rebuild.
		 */
		private class tvClickListener implements UITableView.ClickListener
		{
			public void onClick(int index)
			{
				Track t = cleanArray.get(index);
				showDetails(t);
			}
		}

		/**
		 * A long press opens the hide confirmation for that row.
		 */
		private class tvLongClickListener implements UITableView.LongClickListener
		{

			@Override
			public void onLongClick(int index)
			{
				showDelete(index);

			}

		}

		/**
		 * Copies the shown fields of one track into extras for DetailsActivity. The charges come
		 * from track.getCharges with the stored currency code and symbol. It is called both from a
		 * row tap and from parseGetPackageInfo on the worker thread.
		 */
		private void showDetails(Track track)
		{
			// Open the details screen
			Intent i = new Intent(getActivity(), DetailsActivity.class);

			i.putExtra("Description", track.getDescription());
			i.putExtra("Aerotrack", track.getAerotrack());
			i.putExtra("Status", track.getStatus());
			i.putExtra("CreatedDate", track.getCreationDate());
			i.putExtra("LastUpdateDate", track.getLastUpdateDate());
			i.putExtra("CourierName", track.getCourierName());
			i.putExtra("CourierNumber", track.getCourierNumber());
			i.putExtra("Weight", track.getWeight());
			i.putExtra("DeclaredValue", track.getDeclaredValue());
			i.putExtra("Shipper", track.getShipper());
			i.putExtra("Consignee", track.getConsignee());
			i.putExtra("Charges", track.getCharges(ciso, csymbol));

			startActivity(i);
		}
	}

}
