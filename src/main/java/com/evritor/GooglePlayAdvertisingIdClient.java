/*
 * Looks up the Google advertising ID off the main thread and reports the result to a Unity
 * listener object as a JSON string. GetAdvertisingId starts a new thread per call. That thread
 * checks Play Services availability, fills an AdvertisingIdData holder and sends exactly one
 * message through UnitySendMessage. The message goes out from a finally block, so it is sent even
 * when the lookup or the JSON building throws.
 */
package com.evritor;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GooglePlayAdvertisingIdClient
{
	private static final String UNITY_MESSAGE_LISTENER_NAME =
	    "ZGooglePlayAdvertisingIdClient";
	private static final String ON_GET_ADVERTISING_ID_CALLBACK =
	    "OnGetAdvertisingId";
	private static final String GOOGLE_PLAY_SERVICES_AVAILABLE_KEY =
        "GooglePlayServicesAvailable";
	private static final String ADVERTISING_ID_KEY = "AdvertisingId";
	private static final String IS_LIMIT_AD_TRACKING_ENABLED_KEY =
	    "IsLimitAdTrackingEnabled";
	private static final String ERROR_KEY = "error";

	/**
	 * getAdvertisingIdInfo blocks and must not run on the main thread, so each call gets its own
	 * thread and delivers its own callback.
	 */
	public static void GetAdvertisingId()
	{
	    GetAdvertisingIdThread thread = new GetAdvertisingIdThread();
	    Thread backgroundThread = new Thread(thread);
	    backgroundThread.start();
	}

	/**
	 * Temporary holder for one lookup's result; a non-null m_Error overrides every other field
	 * when the reply is built.
	 */
	private static class AdvertisingIdData
	{
	    public boolean m_GooglePlayServicesAvailable;
	    public String m_AdvertisingId = null;
	    public boolean m_IsLimitAdTrackingEnabled = false;
	    public String m_Error = null;
	}

	private static class GetAdvertisingIdThread implements Runnable
	{
        @Override
        public void run()
        {
            AdvertisingIdData data = new AdvertisingIdData();

            try
            {
                AdvertisingIdClient.Info adInfo = null;
                int isGooglePlayServicesAvailable = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
                if (isGooglePlayServicesAvailable == ConnectionResult.SUCCESS)
                {
                    data.m_GooglePlayServicesAvailable = true;
                    adInfo = AdvertisingIdClient
                        .getAdvertisingIdInfo(UnityPlayer.currentActivity);
                    data.m_AdvertisingId = adInfo.getId();
                    data.m_IsLimitAdTrackingEnabled =
                        adInfo.isLimitAdTrackingEnabled();
                }
                else
                {
                    data.m_GooglePlayServicesAvailable = false;
                    // Setting the error here means an unavailable Play Services produces only an
                    // error reply, without the availability flag.
                    data.m_Error = GooglePlayServicesUtil.getErrorString(
                        isGooglePlayServicesAvailable);
                }
            }
            catch (Exception e)
            {
                data.m_Error = e.toString();
            }
            finally
            {
            	// Fallback sent if building the JSON fails.
            	String message = "{\"error\":\"Unknown Error\"}";
            	try
                {
            		JSONObject jsonMessage = new JSONObject();
                    // A success reply looks like
                    // {"GooglePlayServicesAvailable":true,"AdvertisingId":"...","IsLimitAdTrackingEnabled":false};
                    // the ID and flag keys are left out when the ID is null.
                    if (data.m_Error == null)
                    {
                    	jsonMessage.put(GOOGLE_PLAY_SERVICES_AVAILABLE_KEY,
                            data.m_GooglePlayServicesAvailable);
                    	if (data.m_AdvertisingId != null)
                        {
                    	    jsonMessage.put(ADVERTISING_ID_KEY,
                                data.m_AdvertisingId);
                        	jsonMessage.put(IS_LIMIT_AD_TRACKING_ENABLED_KEY,
                                data.m_IsLimitAdTrackingEnabled);
                        }
                    }
                    else
                    {
                    	jsonMessage.put(ERROR_KEY, data.m_Error);
                    }
                	message = jsonMessage.toString();
                }
                catch (Exception e)
            	{
            	}
            	finally
                {
                	// Called from this background thread, not the UI thread.
                	UnityPlayer.UnitySendMessage(
        	            UNITY_MESSAGE_LISTENER_NAME,
        	            ON_GET_ADVERTISING_ID_CALLBACK,
        	            message);
                }
            }
        }
	}
}
