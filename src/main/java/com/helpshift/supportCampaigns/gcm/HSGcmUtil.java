package com.helpshift.supportCampaigns.gcm;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class HSGcmUtil {

	
	// Unity GameObject that will receive messages from the asynchronous service
	private static final String RECEIVER_NAME = "GCMReceiver";

		
	// Sends messages to Unity; if no message is passed, it sends an empty message
	public static void sendMessage(final String function, final String message) {
    try {
      if(TextUtils.isEmpty(message)){
        UnityPlayer.UnitySendMessage(RECEIVER_NAME, function, "");
      } else {
        UnityPlayer.UnitySendMessage(RECEIVER_NAME, function, message);
      }
    } catch (final UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
	}
  
  
	// Shows a toast message
	public static void showToast(final Activity activity, final String text) {
    // Posted to the UI thread, since a Toast has to be shown there.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
      }
    });
	}
  
}
