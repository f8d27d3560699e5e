/*
 * Bridges Android intents and lifecycle events into a Unity player activity. Local notification
 * extras, the "gcm" push extra and the launch URI are read from the activity's intent in onCreate,
 * onStart and onNewIntent. They are then kept in static fields or shared preferences, and the two
 * GetAndClear methods hand each stored notification out once. Lifecycle hooks also run reflection
 * entries from string-array resources through MeldelixUnityUtils. Activity results are passed to
 * listeners in a static list shared by all instances.
 */
package com.meldelix.MeldelixUnityActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.banner_2;

public class MeldelixUnityActivity extends UnityPlayerNativeActivity 
{
    private static final String TAG = "MeldelixUnityActivity";
    
    private static final String GAME_OBJECT = "MeldelixUnityCallbacks";
    private static final String GAME_METHOD_LOCALNOTIFICATION = "ReceiveLocalNotification";
    
    public static final String LOCAL_NOTIFICATION_DATA_KEY = "NOTIFICATION_DATA_KEY";
    
    /**
     * Set from the "gcm" extra; SetupPushNotification leaves it untouched when that key is absent,
     * so only GetAndClearPushNotification clears it.
     */
    private static String m_sPushNotification = null;
    private static String m_sLocalNotification = null;

    public static final String GCM_KEY_FOR_IDENTIFICATION = "gcm";
	private static final String USER_INFO = "userInfo";
	
    public static interface Listener {
    	void onNotify(int requestCode, int resultCode, Intent data, MeldelixUnityActivity activity);
    }
    
    /**
     * Static and never pruned here, so listeners stay registered across activity instances and are
     * called in registration order.
     */
    private static List<Listener> listeners;

    static
    {
        // Initialize any static data structures and other useful classes.
        MeldelixUnityActivity.listeners = new ArrayList<Listener>();
    }

    public MeldelixUnityActivity() {
    }
    
    /**
     * Clears the stored value first, so a null intent, missing extras or a missing key leave null
     * rather than older data; the literal key equals LOCAL_NOTIFICATION_DATA_KEY.
     */
    private void CheckLocalNotificationData( Intent intent) {
        m_sLocalNotification = null;
        
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                m_sLocalNotification = extras.getString("NOTIFICATION_DATA_KEY");
            }
        }
    }
    
    /*
     * Returns the stored local notification data and clears it.
     */
    public static String GetAndClearLocalNotification() {
    	// Read-then-null gives each value to one caller only; the next call returns null until an
    	// intent brings new data.
    	String tempNotificationData = m_sLocalNotification;
    	m_sLocalNotification = null;
    	
    	return tempNotificationData;
    }
    
    /*
     * Returns the stored push notification data and clears it.
     */
    public static String GetAndClearPushNotification() {
    	String tempNotificationData = m_sPushNotification;
    	m_sPushNotification = null;
    	
    	return tempNotificationData;
    }

	/**
	 * The extra is cast to String, so it must have been stored as a string; a null bundle does
	 * nothing.
	 */
	private static void SetupPushNotification(Bundle bundle) {
		if (bundle != null) {
			Log.d(TAG, "extras: " + bundle.toString());
			if(bundle.containsKey(GCM_KEY_FOR_IDENTIFICATION)) {
			    m_sPushNotification = (String)bundle.get(GCM_KEY_FOR_IDENTIFICATION);
			    Log.d(TAG, "extras gcm data: " + m_sPushNotification);
			}
			else {
			    Log.d(TAG, "no gcm key!");
			}
		}
	}
    
    /**
     * Does nothing below KitKat; from KitKat on, the listener is attached before the first set, so
     * later system changes are undone with the same value.
     */
    private void hideSystemUi() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        }
        else {
            this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    // Flags are applied again on every visibility change.
                    MeldelixUnityActivity.this.getWindow().getDecorView().setSystemUiVisibility(5894);
                }
            });
            this.getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    private void notifyOnActivityResult(int requestCode, int resultCode, Intent data) {
		Iterator <Listener>iterator = listeners.iterator();
		while(iterator.hasNext()) 
		{
		    Listener listener = iterator.next();
		    listener.onNotify(requestCode , resultCode, data, this);
		}
	}
    
    /**
     * Duplicates are not filtered; a listener added twice is called twice per result.
     */
    public static void registerListener(Listener listener) {
		listeners.add(listener);
	}

    /**
     * Exceptions from the superclass or a listener are logged and swallowed, which also stops
     * notifying the remaining listeners.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);            
            Log.d(TAG,"onCreate onActivityResult invoked requestCode "+requestCode+" resultCode "+resultCode);
            this.notifyOnActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            if (ex != null && ex.getMessage() != null) {
                Log.e(TAG, ex.getMessage());
            } else {
                Log.e(TAG, "onCreate onActivityResult failed");
            }            
        }
    }
    
    public void onBackPressed() {
    	// We don't want a back button press to finish/exit the game
    }

    protected void onCreate(Bundle savedInstanceState) {
		banner_2.showBanner(this);
    	
        super.onCreate(savedInstanceState);       
        this.hideSystemUi();
        
        // getIdentifier returns 0 when the array resource is absent, which skips the config step;
        // entries run after super.onCreate with this activity as caller.
        int resourceId = this.getApplicationContext().getResources().getIdentifier("activity_oncreate_list", "array", this.getPackageName());
        if(resourceId != 0) { 
            MeldelixUnityUtils.invokeConfigs(this, this.getApplicationContext().getResources().getStringArray(resourceId));
        }
        CheckLocalNotificationData(this.getIntent());
        
        Log.d(TAG, "onCreate called!");
    }
    
    public void onLowMemory() {
        this.sendLowMemoryToUnity();
    }
    
    /**
     * The new intent replaces the current one before anything is read, so later getIntent calls
     * such as the one in onStart see it; a null intent fails inside the try and is only logged.
     */
    public void onNewIntent(Intent intent) {
        try {
        	Log.d(TAG, "MeldelixUnityActivity onNewIntent");
        	// A null extras bundle is logged as "null" and left to the steps below.
        	Bundle extras = intent.getExtras();
        	Log.d(TAG, "Received extras in MeldelixUnityActivity: "+extras);
        	this.setIntent(intent);
        	super.setIntent(intent);
        	SetupPushNotification(extras);
        	CheckLocalNotificationData(intent);
        	sendLaunchData(intent);
        } catch (Exception e) {
        	Log.d(TAG, e.toString() + e.getMessage());
        }
    	
    }
    
    
    public void onStart() {
        super.onStart();
        
        int resourceId = this.getApplicationContext().getResources().getIdentifier("activity_onstart_list", "array", this.getPackageName());
        if(resourceId != 0) {
            MeldelixUnityUtils.invokeConfigs(this, this.getApplicationContext().getResources().getStringArray(resourceId));
        }
        
        Log.d(TAG,"onStart");
        
        // Read on every start, so push data and the launch URI are taken again from whatever
        // intent is current.
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        SetupPushNotification(extras);
        
        sendLaunchData(intent);
    }
    
    public void onStop() {
        super.onStop();
        
        int resourceId = this.getApplicationContext().getResources().getIdentifier("activity_onstop_list", "array", this.getPackageName());
        if(resourceId != 0) {
            MeldelixUnityUtils.invokeConfigs(this, this.getApplicationContext().getResources().getStringArray(resourceId));
        }
    }
    
    /**
     * Every trim level is reported to Unity as low memory.
     */
    public void onTrimMemory(int level) {
        this.onLowMemory();
    }
    
    /**
     * Writes the data URI as a string under "ReceiveLaunchData" in the preferences file named
     * after the package, overwriting the previous value; commit writes synchronously. An intent
     * without a data URI leaves the stored value as it was.
     */
    public void sendLaunchData(Intent intent) {
        if((intent != null)&&(intent.getData() != null)) {
        	Log.d(TAG,"*******MeldelixUnityActivity getData is valid and store in player preference");
            Uri data = intent.getData();
            
            SharedPreferences.Editor editor = this.getSharedPreferences(this.getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
            editor.putString("ReceiveLaunchData", data.toString());
            editor.commit();
        }
    }
    
    public void sendLowMemoryToUnity() {
        UnityPlayer.UnitySendMessage("GameManager", "appDidReceiveMemoryWarning", "low memory");
    }   
}
