/*
 * A GCM receiver that installs the Helpshift dex and registers the notification listener each time
 * GCM asks which service to start. The dex install does nothing after its first success.
 */
package com.helpshift.supportCampaigns.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.helpshift.supportCampaigns.UnityAPIDelegate;

public class HSGcmBroadcastReceiver extends GCMBroadcastReceiver {

	/**
	 * GCM starts the service by this class name, so it must match HSGcmIntentService's package and
	 * name.
	 */
	private static final String SERVICE_NAME = "com.helpshift.supportCampaigns.gcm.HSGcmIntentService";
	private static final String TAG = HSGcmBroadcastReceiver.class.getSimpleName();

	@Override
	protected String getGCMIntentServiceClassName(final Context context) {
		Log.d(TAG, "getGCMIntentServiceClassName");
		UnityAPIDelegate.installDex(context);
		return SERVICE_NAME;
	}
}
