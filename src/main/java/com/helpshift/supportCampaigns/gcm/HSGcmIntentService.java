/*
 * A GCM intent service that reports each GCM event to Unity through HSGcmUtil.sendMessage under a
 * fixed callback name. Pushes whose "origin" extra equals "helpshift" go to the Helpshift core
 * instead. On registration, Helpshift is initialized and given the token before Unity is told. The
 * sender id is whatever was previously saved in HSStorage.
 */
package com.helpshift.supportCampaigns.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.helpshift.Core;
import com.helpshift.support.HSStorage;
import com.helpshift.supportCampaigns.InitializeHelpshiftUtil;
import com.helpshift.supportCampaigns.UnityAPIDelegate;

public class HSGcmIntentService extends GCMBaseIntentService {

    private static final String TAG = "HelpShiftDebug";
    private static final String ON_REGISTERED = "OnRegistered";
    private static final String ON_UNREGISTERED = "OnUnregistered";
    private static final String ON_MESSAGE = "OnMessage";
    private static final String ON_ERROR = "OnError";
    private static final String ON_DELETE_MESSAGES = "OnDeleteMessages";
    
    @Override
    protected String[] getSenderIds(final Context context) {
        HSStorage storage = new HSStorage(context);
        String id = storage.getGcmSenderId();
        if(TextUtils.isEmpty(id)){
            throw new IllegalStateException("sender id not provided in Helpshift registerGcmKey method");
        } 
        return new String[] {id};
    }
    
    @Override
    protected void onDeletedMessages(final Context context, final int total) {
    	Log.v(TAG, "onDeleteMessages");
        // The count is sent as a decimal string because Unity messages carry only strings.
        HSGcmUtil.sendMessage(ON_DELETE_MESSAGES, Integer.toString(total));
    }

    @Override
    protected void onError(final Context context, final String errorId) {
    	Log.v(TAG, "onError");
    	HSGcmUtil.sendMessage(ON_ERROR, errorId);
    }

    
    @Override
    protected void onMessage(final Context context, final Intent intent) {
        Log.v(TAG, "onMessage");
        try {
            // If the origin extra is absent, the resulting NullPointerException is caught and the
            // extras go to Unity as an ordinary message. Helpshift pushes are not also sent to
            // Unity.
            if (intent.getExtras().getString("origin").equals("helpshift")) {
                Log.d(TAG, "Got HS push");
                // The core is initialized before the intent is forwarded, so handlePush runs
                // against an initialized core.
                InitializeHelpshiftUtil.initHelpshift(context);
            	UnityAPIDelegate.handlePush(context, intent);
            } else {
                HSGcmUtil.sendMessage(ON_MESSAGE, intent.getExtras().toString());
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, "Exception : " + exception.getMessage());
            HSGcmUtil.sendMessage(ON_MESSAGE, intent.getExtras().toString());
        }
    }

    
    @Override
    protected void onRegistered(final Context context, final String gcmToken) {
    	Log.v(TAG, "onRegistered");
        InitializeHelpshiftUtil.initHelpshift(context);
        // The token goes to the core first, and Unity receives the same token afterwards.
        Core.registerDeviceToken(context, gcmToken);
        HSGcmUtil.sendMessage(ON_REGISTERED, gcmToken);
    }

    
    @Override
    protected void onUnregistered(final Context context, final String gcmToken) {
        Log.v(TAG, "onUnregistered");
    	HSGcmUtil.sendMessage(ON_UNREGISTERED, gcmToken);
    }

}
