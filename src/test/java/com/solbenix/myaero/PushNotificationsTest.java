/*
 * Checks the push path end to end. A receive intent goes to the broadcast receiver, which starts
 * the notification service while a wake lock is held. The service then handles that intent,
 * releases the lock and posts notifications. The helper returns all notifications posted so far,
 * so each call sees what earlier calls posted as well.
 */
package com.solbenix.myaero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class PushNotificationsTest extends AppHost {

	// A push message goes through the receiver to the service, which releases the wake lock
	private List<Notification> receive(String key) {
		// The same JSON payload is placed under whichever extra name the caller gives.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra(key, "{\"alert\":{\"body\":\"Your package arrived\",\"loc-args\":[\"GUA102\"]}}");
		new GCMBroadcastReceiver().onReceive(app(), message);
		Intent handed = shadowOf(app()).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), handed.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The service is built from the very intent the receiver started, and its handler is
		// called directly, so the two wake lock checks bracket exactly one handling.
		Robolectric.buildService(GCMNotificationIntentService.class, handed).create().get().onHandleIntent(handed);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aMessageBecomesANotificationThatOpensItsPackage() {
		prefs().edit().putString("myaero_gateway", "GUA").putString("myaero_user", "123456")
				.putString("myaero_token", "token").commit();
		// a message without the "aps" payload posts nothing
		assertEquals(0, receive("data").size());
		List<Notification> notifications = receive("aps");
		// After the "data" message posted nothing, the "aps" message gives exactly one
		// notification, whose text is the alert body.
		assertEquals(1, notifications.size());
		assertEquals("Your package arrived", shadowOf(notifications.get(0)).getContentText());
		Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The first loc-args entry of the payload, GUA102, comes back as the MIA extra of the
		// intent that opens the main screen.
		assertEquals("GUA102", open.getStringExtra("MIA"));
		assertEquals("2", open.getStringExtra("notificationId"));
	}

	@Test
	public void signedOutAMessagePostsNothing() {
		// Without a stored gateway, user and token, even an "aps" message yields no notification.
		assertEquals(0, receive("aps").size());
	}
}
