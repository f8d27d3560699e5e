/*
 * Registers the device for GCM push messages and reports the resulting token, or an error, to
 * Unity. _RegisterForGCM first sets the context the intent service needs. On the UI thread it then
 * creates the "CK-Notifs" channel, checks Google Play Services and reuses a token cached in shared
 * preferences. Only when none is valid for the current app version does registerInBackground call
 * GCM off the main thread and cache the new token. Replies go as Gson-built JSON strings to the
 * Unity object MeldelixUnityCallbacks, method HandleCallbacks, tagged with the caller's
 * callbackKey.
 */
package com.meldelix.GCM;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MeldelixGCMManager {

	private static final String TAG = "MeldelixGCM";

	private static final String mUnityObject = "MeldelixUnityCallbacks";
	private static final String mUnityMethod = "HandleCallbacks";
	/**
	 * Created lazily on the first background registration and reused by later ones.
	 */
	private static GoogleCloudMessaging gcm = null;
	/**
	 * Preference keys for the token and for the versionCode it was stored under.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	public static void _RegisterForGCM(final Activity activity, final String senderId, final String callbackKey) {
		// Assigned before the UI-thread work, so the intent service gets its context from this
		// call even if registration later fails.
		MeldelixGCMIntentService.currentContext = activity.getApplicationContext();
		activity.runOnUiThread(new Runnable() {
			@Override			
			public void run() {
				Log.d(TAG,"******Calling _RegisterForGCM");
				createNotificationChannel(activity.getApplicationContext());
				// Check device for Play Services APK.
				if (checkPlayServices(activity)) {
					Log.d(TAG, "******checkPlayServices is available");
					String registrationId = getRegistrationId(activity);
					Log.d(TAG,"******registrationId from getRegistrationId in sharedpreferences is: " + registrationId);

					// An empty string means no token is stored or it was saved under another app
					// version, so a fresh registration is needed.
					if (registrationId.isEmpty()) {
						registerInBackground(activity, senderId, callbackKey);
					} else {
						Log.d(TAG, "*******Got registrationId from prefs");
						// Success reply shape {"callbackKey": key, "response": {"deviceToken":
						// token}}, the same shape registerInBackground sends after registering.
						Map<String, Object> responseDictionary = new HashMap<String, Object>();
						responseDictionary.put("callbackKey", callbackKey);
						Map<String, String> data = new HashMap<String, String>();
						data.put("deviceToken", registrationId);
						responseDictionary.put("response", data);
						
						Type typeObj = new TypeToken<HashMap<String,Object>>(){}.getType();
						String responseString = new Gson().toJson(responseDictionary, typeObj);
						
						UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
					}
				} else {
					Log.d(TAG, "You cannot register for GCM since the device is not supported");
					// The failure reply carries "responseError" in place of "response"; no
					// registration is attempted.
					Map<String, Object> responseDictionary = new HashMap<String, Object>();
					responseDictionary.put("callbackKey", callbackKey);
					responseDictionary.put("responseError",
							"You cannot register for GCM since the device is not supported");

					Type typeObj = new TypeToken<HashMap<String, Object>>() {
					}.getType();					
					String responseString = new Gson().toJson(responseDictionary, typeObj);
					Log.d(TAG,"******sending back the registrationId after registering with GCM: " + responseString);
					
					UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
				}				
			}
		});
	}

	static private void createNotificationChannel(Context context) {

		Log.d(TAG,"******Calling createNotificationChannel");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d(TAG,"******Creating notification channel");
	        // Create the NotificationChannel, but only on API 26+ because
	        // the NotificationChannel class is new and not in the support library
			CharSequence name = context.getResources().getString(R.string.channel_name);
	        String description = context.getResources().getString(R.string.channel_description);
	        int importance = NotificationManager.IMPORTANCE_DEFAULT;
	        // Channel used by the GCM intent service on API 26+; it is separate from the
	        // "CK-Notifs-LN" channel that Notifications creates.
	        NotificationChannel channel = new NotificationChannel("CK-Notifs", name, importance);
	        channel.setDescription(description);
	        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
	        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
	        

	        // Register the channel with the system; you can't change the importance
	        // or other notification behaviors after this
	        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
	        notificationManager.createNotificationChannel(channel);
		}
    } 


	/**
	 * gcm.register blocks on the network, so it runs in doInBackground; onPostExecute then runs on
	 * the UI thread and sends the reply. The token is stored before replying, so a later
	 * _RegisterForGCM call can answer from preferences.
	 */
	private static void registerInBackground(final Activity activity, final String senderId, final String callbackKey) {
			AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
				@Override
				protected Map<String, Object> doInBackground(Object... params) {
					Map<String, Object> responseDictionary = new HashMap<String, Object>();
					responseDictionary.put("callbackKey", callbackKey);

					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
						}
						String registrationId = gcm.register(senderId);
						Log.d(TAG,"******registrationId from gcm.register is: " + registrationId);

						Log.d(TAG,"******storing registrationId in sharedpreferences");
						storeRegistrationId(activity, registrationId);

						Map<String, String> data = new HashMap<String, String>();
						data.put("deviceToken", registrationId);
						responseDictionary.put("response", data);
					} catch (IOException ex) {
						// On IOException nothing is stored and the reply carries the exception
						// message instead of a token.
						responseDictionary.put("responseError", "Error while registering for GCM: " + ex.getMessage());
					}
					return responseDictionary;
				}

				@Override
				protected void onPostExecute(Object obj) {

					Map<String, Object> responseDictionary = (Map<String, Object>) obj;

					Type typeObj = new TypeToken<HashMap<String, Object>>() {
					}.getType();
					String responseString = new Gson().toJson(responseDictionary,
							typeObj);
					Log.d(TAG,"******sending back the registrationId after registering with GCM: " + responseString);
					UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
				}
			};

			asyncTask.execute(activity, senderId, callbackKey);
	}

	/**
	 * True only for ConnectionResult.SUCCESS; user-recoverable errors are just logged and, like
	 * unsupported devices, give false.
	 */
	private static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		boolean result = false;
		if (resultCode == ConnectionResult.SUCCESS) {
			result = true;
		} else {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i(TAG, "UserrecoverableError in Google Playservices: " + resultCode);
			} else {
				Log.i(TAG, "This device is not supported.");
				result = false;
			}
		}
		return result;
	}

	private static String getRegistrationId(Activity activity) {
		final SharedPreferences prefs = getGCMPreferences(activity);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(activity);
		// A missing version reads as Integer.MIN_VALUE, which a positive versionCode never equals,
		// so such a token counts as stale.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Saves the token with the current versionCode so getRegistrationId can detect an app update;
	 * commit() writes synchronously and runs on the AsyncTask's background thread.
	 */
	private static void storeRegistrationId(Activity activity, String regId) {
		final SharedPreferences prefs = getGCMPreferences(activity);
		int appVersion = getAppVersion(activity);
		Log.i(TAG, "Saving regId: " + regId + " on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Reads and writes share one private preferences file named after the package, which is the
	 * state linking getRegistrationId and storeRegistrationId.
	 */
	private static SharedPreferences getGCMPreferences(Activity activity) {
		// The registration ID is persisted in the app's shared preferences.
		return activity.getSharedPreferences(activity.getApplicationContext().getPackageName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the installed versionCode; a NameNotFoundException for the app's own package is
	 * rethrown unchecked.
	 */
	private static int getAppVersion(Activity activity) {
		try {
			Context context = activity.getApplicationContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
