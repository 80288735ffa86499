package com.solbenix.myaero;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands each to GCMNotificationIntentService, holding a wake lock
 * until the service has handled it.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The received intent itself is pointed at the service, so the message's extras reach it
		// unchanged. The wake lock is held from here until the service reports the intent done.
		intent.setComponent(new ComponentName(context, GCMNotificationIntentService.class));
		startWakefulService(context, intent);
	}
}
