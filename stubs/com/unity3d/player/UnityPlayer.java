package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view; the engine itself is not rebuilt. Making one sets
 * currentActivity, and each message meant for the game's C# side is logged under TAG.
 */
public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }

    public android.view.View getView()
    {
        return this;
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
