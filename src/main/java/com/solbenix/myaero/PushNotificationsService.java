package com.solbenix.myaero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.solbenix.myaero.obj.XMLParser;
import com.solbenix.trackingapp.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;

/**
 * Handles GCM registration for this device and reports it to the SOAP backend. The registration id
 * lives in the static dToken and is persisted in the "Utilities" preferences under
 * myaero_gcmToken. The app version code and the IS_GCM_REGISTERED flag are stored with it.
 */
public class PushNotificationsService  {
	
	static final String TAG = "PushNotificationsService";
	public static final String IS_GCM_REGISTERED = "myaero_isGCMRegistered";
	private static final String APP_VERSION = "appVersion";
	private Context context;
	/**
	 * A failed registration is retried up to this many times, so there are at most 11 register
	 * calls in total. attemptsCount returns to 0 after a success or after giving up.
	 */
	private int RETRY_LIMIT = 10;
	private int attemptsCount;
	
	private AsyncTask<Void, Void, String> registerDeviceTask;
	private Activity parentActivity;	
	private GoogleCloudMessaging gcm;
	/**
	 * Static, so it is shared by every instance. It is written from background threads and read on
	 * the UI thread.
	 */
	public static String dToken;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	public PushNotificationsService(Activity aActivity) {	
		this.parentActivity = aActivity;
		this.context = parentActivity.getApplicationContext();
		this.attemptsCount = 0;	
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	public boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity);
	    // Returns false whenever Play Services is not SUCCESS. A user-recoverable error also shows
	    // the resolution dialog with request code PLAY_SERVICES_RESOLUTION_REQUEST.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, parentActivity,
	            		PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.e(TAG, "This device is not supported.");	           
	        }
	        return false;
	    }
	    return true;
	}
	
	public String registerGCM() {
	 		
		gcm = GoogleCloudMessaging.getInstance(parentActivity);		
		// Load any previous registration for this Android instance
		dToken = getRegistrationId();
		
		// Device not registered with GCM
		if (TextUtils.isEmpty(dToken) || !isGCMRegistered()) {
			// Obtain a registration ID
			getGCMRegId();					
			// getGCMRegId only starts an AsyncTask. The dToken logged here and returned below is
			// still the value read by getRegistrationId, which is empty at this point.
			Log.d("RegisterActivity", "registerGCM - successfully registered with GCM server - regId: " + dToken);
		} else {
			Log.d("RegisterActivity", "RegId already available. RegId: " + dToken);
		}	
		
		return dToken;
	}
	
	/**
	 * Gets the current registration id for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration id, or empty string if the registration is not
	 *         complete.
	 */
	private String getRegistrationId() {
		
	    final SharedPreferences prefs = parentActivity.getSharedPreferences("Utilities", Context.MODE_PRIVATE);
	    String registrationId = prefs.getString("myaero_gcmToken", "");
	    if (registrationId.length() == 0) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion();
	    // A token stored without a version reads as Integer.MIN_VALUE. Like a token saved under a
	    // different version code, it is reported as empty, so a new one is fetched.
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	private boolean isGCMRegistered() {
		
	    final SharedPreferences prefs = parentActivity.getSharedPreferences("Utilities", Context.MODE_PRIVATE);
	    boolean isRegistered = prefs.getBoolean(IS_GCM_REGISTERED, false);
	    return isRegistered;
	  
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion() {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        Log.d("RegisterActivity", "I never expected this! Going down, going down!" + e);
	        // The app's own package should always be found, so the checked exception is rethrown
	        // unchecked and callers need no handling.
	        throw new RuntimeException(e);
	    }
	}
	
	private void getGCMRegId() {
		
		new AsyncTask<Void, Void, String>() {
		    
			@Override			
		    protected String doInBackground(Void... params) {
		    	             
		        String msg = "";
		        try {		        	
		            if (gcm == null) {
		                gcm = GoogleCloudMessaging.getInstance(context);
		            }
		            dToken = gcm.register("YOUR_GCM_SENDER_ID");
		            Log.d("RegisterActivity", "registerInBackground - regId: " + dToken);
		            msg = "Device registered, registration ID=" + dToken;
		 
		        } catch (IOException ex) {
		            msg = "Error :" + ex.getMessage(); 		            
		            Log.d("RegisterActivity", "Error: " + msg);
		            // null marks the failure for onPostExecute, which decides whether to retry.
		            dToken = null;
		        }

		        Log.d("RegisterActivity", "AsyncTask completed: " + msg);
		        return msg;
		    }
						
			protected void onPostExecute(String msg) {
				Log.d("RegisterActivity", "Registered with GCM Server." + msg);				
				
				// onPostExecute runs on the UI thread. On failure it starts a fresh task right
				// away, with no delay between attempts.
				if(dToken == null) {
					if(attemptsCount < RETRY_LIMIT) {
						attemptsCount++;
						getGCMRegId();
					} else {
						attemptsCount = 0;						
						Log.e("RegisterActivity", "GCM register attempts limit reached");
					}
					
				} else {
					attemptsCount = 0;										
					// Devise registered with GCM server														
					checkDeviceRegistrationStatus();						
					
				}
				
			}
			
		}.execute(null, null, null);
	}

	/**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     * @param setRegistrationFlag whether to also store the app version and the registered flag
     */
    private void storeRegistrationId(String regId, boolean setRegistrationFlag) {
        final SharedPreferences prefs = parentActivity.getSharedPreferences("Utilities", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor =  prefs.edit();
        
        // A null regId means logout: the token and flag are removed, APP_VERSION is left in place,
        // and setRegistrationFlag is ignored.
        if(regId == null) { //Logout        
            editor.remove("myaero_gcmToken");
            editor.remove(IS_GCM_REGISTERED);
        } else {
            editor.putString("myaero_gcmToken", regId);                
            if(setRegistrationFlag) {
            	int appVersion = getAppVersion();
            	editor.putInt(APP_VERSION, appVersion);
	            editor.putBoolean(IS_GCM_REGISTERED, true);
            }
        }
        // commit() writes synchronously. It is only called from registerDevice's doInBackground,
        // off the UI thread.
        editor.commit();
    }
    
    /**
     * Decides whether the backend needs a register call, a deregister call or nothing. Signed out
     * means the gateway, user or session token is empty. The registered flag counts as false
     * whenever no token is stored.
     */
    private void checkDeviceRegistrationStatus() {
    
		// User Data
        SharedPreferences preferences = parentActivity.getSharedPreferences("Utilities", Context.MODE_PRIVATE);	    		
	    String gtw = preferences.getString("myaero_gateway", "");
	    String user =  preferences.getString("myaero_user", "");	    	    
	    String token =  preferences.getString("myaero_token", "");
	    
		boolean signedOut = (gtw.length() == 0 || user.length() == 0 || token.length() == 0);
	    	 
		String gcmToken = preferences.getString("myaero_gcmToken", "");
		boolean isGCMRegistered = isGCMRegistered();
		if(gcmToken.length() == 0) {
			isGCMRegistered = false;
		}

		// only check registration if the regid was retrieved.
		if (dToken != null) {

			// Register when signed in with nothing stored, or when the stored token differs from
			// the new dToken. Deregister when signed out but still flagged as registered.
			// Otherwise nothing is sent.
			if ((!signedOut && !isGCMRegistered && gcmToken.length() == 0)
					|| (gcmToken.length() > 0 && !dToken.equals(gcmToken))) {

				// stored token does not match the regId or the token does not exist
				// so register the device with the backend.
				registerDevice(true, false, null);

			} else if (signedOut && isGCMRegistered) {
				// the device is registered but the user is signed out
				// so deregister the device with the backend.
				registerDevice(false, false, null);				
			}
		}
    }
        
    /**
     * register picks AllowPushNotifications "1" or "0". logout switches to the Logout SOAP action
     * and method. A non-null token is used in place of the stored session token.
     */
    public void registerDevice(final boolean register, final boolean logout, final String token) {
    	
    	registerDeviceTask = new AsyncTask<Void, Void, String>() {

    		@Override			
		    protected String doInBackground(Void... params) {
    			SharedPreferences preferences = context.getSharedPreferences("Utilities", Context.MODE_PRIVATE);
    			
    			String requestToken = token;
    			if(requestToken == null) {
    				requestToken = preferences.getString("myaero_token", "");
    			}
    			
    			String gcmToken = preferences.getString("myaero_gcmToken", "");
				
    			// With no session token, no request is sent and stored state is unchanged.
    			// "COMPLETE!" is returned either way.
    			if(requestToken.length() > 0) { // the user is signed in. so check if the token exist for this device
    								
    				// token registered but not matching or token is not registered yet
    				if((gcmToken == null || gcmToken.length() == 0 || !gcmToken.equals(dToken)) || true) {    					
    					    					
    					String dir = parentActivity.getResources().getString(R.string.WS_MY_AERO_ENDPOINT); 		
	        			String Namespace = parentActivity.getResources().getString(R.string.Namespace);
	        			
	        			String soapAction = parentActivity.getResources().getString(R.string.SetPushNotificationsSettings_SoapAction); 		
	        			String soapMethod = parentActivity.getResources().getString(R.string.SetPushNotificationsSettings_SoapMethod);
	        			
	        			if(logout) {
	        				soapAction = parentActivity.getResources().getString(R.string.Logout_SoapAction); 		
	        				soapMethod = parentActivity.getResources().getString(R.string.Logout_SoapMethod);
	        			}
    	        			
			            SoapObject request = new SoapObject(Namespace, soapMethod);  
				        request.addProperty("Token", requestToken); 
				        
				        if(register) {
				        	request.addProperty("AllowPushNotifications", "1");
				        } else {
				        	request.addProperty("AllowPushNotifications", "0");
				        } 
				        request.addProperty("DeviceId", dToken);    		        
				        request.addProperty("WebServiceSecurity_User", "YOUR_WS_USER");
				        request.addProperty("WebServiceSecurity_Password", "YOUR_WS_PASSWORD");
				             		
				        //Declare the version of the SOAP request
				        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				        
				        // dotNet makes ksoap2 serialize the request in the form .NET SOAP services
				        // expect.
				        envelope.dotNet = true;    	        			
	        			envelope.setOutputSoapObject(request);		
	        			HttpTransportSE androidHttpTransport = new HttpTransportSE(dir);
	        			// debug must stay on because HttpTransportSE fills responseDump, which is
	        			// logged and parsed below, only in debug mode.
	        			androidHttpTransport.debug = true;
    					
	        			try {
	        				
						    androidHttpTransport.call(soapAction, envelope);							
					        Log.d("REGISTER DEVICE RESPONSE", androidHttpTransport.responseDump); 
											
					    	XMLParser parser = new XMLParser();
					    	Document doc = parser.getDomElement(androidHttpTransport.responseDump);
						
					    	ArrayList<String> errors = parser.extractErrors(doc, false);
					    	ArrayList<String> errorCodes = parser.extractErrors(doc, true);
					    	
					    	
					    	// Preferences change only when the response has neither error messages
					    	// nor error codes. On any error or exception, the stored token and
					    	// flag stay as they were.
					    	if (errors.size() == 0 && errorCodes.size() == 0){
					    		if(register) {
					    			// Device registered with the server
									// Store in preferences the regId									
					    			storeRegistrationId(dToken, true);
					    		} else {
					    			// Unregistered
					    			storeRegistrationId(null, true);
					    		}													
					    	}	
											
					    } catch (Exception e) {
					    	// Failures are only logged. The task still completes and the caller
					    	// gets no signal.
					    	Log.e("RegisterDevice", "Error Soap: " + e.getMessage() + "\n");
					    }
						    		    
    				}
    				
    			}

		    	return "COMPLETE!";
		    }

			@Override
			protected void onPostExecute(String result) {
				
				// Runs on the UI thread once the request finishes, dropping the reference to the
				// completed task.
				registerDeviceTask = null;
				Log.d("Register Activity", result);
			}
    	};
    	
    	registerDeviceTask.execute(null, null, null);
    }

}
