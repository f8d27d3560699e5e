/*
 * Unity host activity that keeps the game view in immersive fullscreen and passes permission and
 * new-intent callbacks on to helper classes. The ImmersiveSet runnable applies the system UI flags
 * and is run on resume, on focus change and on key presses. For key presses it runs at once and
 * again after 500 ms through the shared Handler. A static field records the latest created
 * instance for lookup by other code.
 */
package com.evritor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

@SuppressLint("NewApi")
public class ZindagiActivity extends MeldelixUnityActivity
{
    private static final String TAG = "ZindagiActivity";

    /**
     * Set in onCreate and not cleared in onDestroy, so it holds the most recently created
     * activity, or null before the first onCreate.
     */
    private static ZindagiActivity instance = null;

    Handler handler = new Handler();
    ImmersiveSet set = new ImmersiveSet();

    class ImmersiveSet implements Runnable
    {
        @Override
        public void run()
        {
            // KitKat is the first API level with immersive mode, so older devices skip the flag
            // change.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // Immersive sticky fullscreen with hidden navigation bar.
                ZindagiActivity.this.mUnityPlayer.getView().setSystemUiVisibility(5894);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public static ZindagiActivity GetInstance()
    {
        return instance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the superclass so the base activity handles the result first.
        PermissionsManager.HandlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        set.run();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        set.run();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The new intent is handed on here because a single-top relaunch does not go through
        // onCreate again.
        Notifications.checkNotificationLaunch(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        set.run();
        // The second pass 500 ms later reapplies the flags after the key press has had time to
        // bring the system bars back.
        handler.postDelayed(set, 500);
        return super.onKeyDown(keyCode, event);
    }
}
