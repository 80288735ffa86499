package com.solbenix.myaero;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solbenix.trackingapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that turns incoming GCM intents into status-bar notifications, one per message,
 * each opening MainActivity.
 */
public class GCMNotificationIntentService extends IntentService {
	public static final String TAG = "GCMNotificationIntentService";

	  private NotificationManager mNotificationManager;
	  
	public GCMNotificationIntentService() {
	    super("GcmIntentService");
	  }
	  
	  @Override
	  protected void onHandleIntent(Intent intent) {
		  SharedPreferences myaero_prefs = getSharedPreferences("Utilities", Context.MODE_PRIVATE);
	    Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    // The getMessageType() intent parameter must be the intent you received
	    // in your BroadcastReceiver.
	    String messageType = gcm.getMessageType(intent);

	    // Logs the "aps" payload only for plain messages; this runs before the login check, so it
	    // logs even when no credentials are stored.
	    if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
	        .equals(messageType)) { // has effect of unparcelling Bundle
	    	  Log.i(TAG, "Received: " + extras.get("aps"));
	    }
	    
	    String gtw = myaero_prefs.getString("myaero_gateway", "");
        String user = myaero_prefs.getString("myaero_user", "");
        String token = myaero_prefs.getString("myaero_token", "");
        // Posts if any one of gateway, user or token is stored; only when all three are empty is
        // nothing posted.
        if(gtw.length() > 0 || user.length() > 0 || token.length() > 0)
        {
	        // An empty Bundle posts nothing, but the wake lock below is still released.
	        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
		      /*
		       * Filter messages based on message type. Since it is likely that
		       * GCM will be extended in the future with new message types, just
		       * ignore any message types you're not interested in, or that you
		       * don't recognize.
		       */
		      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
		          .equals(messageType)) {
		        sendNotification("Send error: " + extras.toString(),  null);
		      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
		          .equals(messageType)) {
		        sendNotification("Deleted messages on server: "
		            + extras.toString(), null);
		      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
		          .equals(messageType)) {
		    	  try
		    	  {
			    	  // Expects "aps" to hold JSON shaped like
			    	  // {"alert":{"body":...,"loc-args":[MIA,...]}}; only the first loc-arg is
			    	  // used.
			    	  String messageReceived = extras.get("aps").toString();
			    	  JSONObject incomingMessage = new JSONObject(messageReceived);
			    	  JSONObject json_alert = incomingMessage.getJSONObject("alert");
			    	  JSONArray locKeys = json_alert.getJSONArray("loc-args");
			    	  // An empty loc-args array drops the message silently with no notification.
			    	  if(locKeys.length() > 0)
			    	  {
				    	  String MIA = locKeys.getString(0);
				    	  String message = json_alert.getString("body");
				    	  sendNotification(message, MIA);
			    	  }
		    	  }
		    	  catch(JSONException e)
		    	  {
		    		  Log.e("GCM Notification received", e.toString());
		    		  Log.e("MESSAGE RECEIVED", extras.toString());
		    	  }
		    	  catch(NullPointerException e)
		    	  {
		    		  Log.e("GCM Notification received", e.toString());
		    		  Log.e("MESSAGE RECEIVED", extras.toString());
		    	  }
		      }
		    }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver, for every intent.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
	  }
	  
	// Put the message into a notification and post it.
	  private void sendNotification(String msg, String MIA) {
	    Log.d(TAG, "Preparing to send notification...: " + msg);
	    mNotificationManager = (NotificationManager) this
	        .getSystemService(Context.NOTIFICATION_SERVICE);
	    int notificationId = getNotificationId();
	    Intent intent = new Intent(this, MainActivity.class);
	    intent.putExtra("MIA", MIA);
	    // The id travels as a String extra, so the receiver must read it with getString, not
	    // getInt.
	    intent.putExtra("notificationId", String.valueOf(notificationId));
	    // CLEAR_TASK with NEW_TASK replaces any existing task, so tapping always starts a fresh
	    // MainActivity stack.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

	    // A distinct request code per notification keeps each PendingIntent separate
	    PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
	        intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    // Pattern alternates wait and vibrate in milliseconds: no delay, then three 100 ms buzzes
	    // separated by 100 ms pauses.
	    long[] vibPattern=new long[]{0,100,100,100,100,100};
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
	        this).setSmallIcon(R.drawable.icon)
	        .setContentTitle("My Aero").setTicker(msg).setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg)).setContentText(msg)
				.setVibrate(vibPattern).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

	    mBuilder.setContentIntent(contentIntent);
	    mNotificationManager.notify(notificationId, mBuilder.build());
	    Log.d(TAG, "Notification sent successfully.");
	  }
	  /**
	   * Returns a new id on every call and persists it; the first call yields 2 because the
	   * default is 1 and it is incremented before use.
	   */
	  private int getNotificationId() {
		  SharedPreferences myaero_prefs = getSharedPreferences("Utilities", Context.MODE_PRIVATE);
		  int notificationId = myaero_prefs.getInt("myaero_notificationId", 1);
		  notificationId++;
		  SharedPreferences.Editor myaeroEditor = myaero_prefs.edit();
		  myaeroEditor.putInt("myaero_notificationId", notificationId);
		  // commit() writes synchronously so the next notification, possibly right after, reads
		  // the updated counter instead of reusing the id.
		  myaeroEditor.commit();
	    return notificationId;
	  }
}
