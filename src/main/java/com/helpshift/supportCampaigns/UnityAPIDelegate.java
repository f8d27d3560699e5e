package com.helpshift.supportCampaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.helpshift.dex.HelpshiftDexLoader;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry points for the Unity side.
 * Add new classes.dex file to the list of dex files which the application's classLoader uses to load the
 * classes at run-time.
 * Forward push payloads to helpshift.
 */
public class UnityAPIDelegate {

    private static final String TAG = UnityAPIDelegate.class.getSimpleName();

    /**
     * The dex is installed first, and only then is the notification listener registered.
     */
    public static void installDex(Context context) {
        HelpshiftDexLoader.installDex(context);
        InitializeHelpshiftUtil.registerNotificationListener();
    }

    /**
     * A null or empty string is ignored. Every parse or dispatch error is caught and logged, so
     * the declared JSONException never escapes.
     */
    public static void handlePush(Context mContext, String pushJSON) throws JSONException {
        if (!TextUtils.isEmpty(pushJSON)) {
            try {
                JSONObject json = new JSONObject(pushJSON);
                Bundle bundle = new Bundle();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns every value into a string, so numbers and nested objects
                    // arrive as text.
                    String value = json.getString(key);
                    bundle.putString(key, value);
                }
                Intent intent = new Intent();
                intent.putExtras(bundle);
                handlePush(mContext, intent);
            } catch (Exception exception) {
                Log.e(TAG, "Error handling push : " + exception.getMessage());
            }
        }
    }

    public static void handlePush(Context mContext, Intent intent) {
        InitializeHelpshiftUtil.handlePush(mContext, intent);
    }
}
