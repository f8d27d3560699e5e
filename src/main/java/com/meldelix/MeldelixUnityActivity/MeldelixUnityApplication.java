/*
 * Runs the reflection entries listed in the application_oncreate_list string array after the
 * superclass setup, passing the Application itself as caller; a missing array is skipped.
 */
package com.meldelix.MeldelixUnityActivity;

import android.app.Application;
import android.util.Log;

public class MeldelixUnityApplication extends Application {
	private static final String TAG = "MeldelixUnityApplication";
	
	public void onCreate() {
	        Log.d(TAG, "onCreate called!");
	        super.onCreate();
	        
	        int resourceId = this.getApplicationContext().getResources().getIdentifier("application_oncreate_list", "array", this.getPackageName());
	        
	        if(resourceId != 0) 
	        {
	            MeldelixUnityUtils.invokeConfigs(this, this.getApplicationContext().getResources().getStringArray(resourceId));
	        }
	        
	}
}
