/*
 * Thin static wrappers over the support-library runtime permission calls, all bound to
 * UnityPlayer.currentActivity. Unity asks for a permission with RequestAndroidPermission. The
 * activity then forwards the system callback to HandlePermissionResult, which only notifies the
 * Unity object, so the game must call CheckAndroidPermission again to learn the outcome.
 */
package com.evritor;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionsManager
{
    private static final String TAG = "PermissionsManager";

    // Name of the Unity object that receives permission messages.
    private static final String UNITY_WRAPPER_CLASS_NAME = 
        "ZAndroidPermissionsManager";

    // This should match the name of the function within the game that is called when
    // a permission request is finished.
    private static final String UNITY_MESSAGE_PERMISSION_RESULT = "OnPermissionResult";

    /**
     * True only for PERMISSION_GRANTED; a denied permission and one never requested both return
     * false.
     */
    public static boolean CheckAndroidPermission(String permission)
    {
        int permissionCheck = 
            ContextCompat.checkSelfPermission(
                UnityPlayer.currentActivity, 
                permission);

        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    public static void HandlePermissionResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // The request code and grant results are dropped; Unity receives an empty parameter.
        UnitySendMessage(UNITY_MESSAGE_PERMISSION_RESULT, "");
    }

    public static void RequestAndroidPermission(String permission, int requestCode)
    {
        // Asks for one permission per call; the answer arrives asynchronously through the
        // activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            UnityPlayer.currentActivity,
            new String[]{permission},
            requestCode);
    }

    public static boolean ShouldShowAndroidRequestPermissionRationale(String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(
            UnityPlayer.currentActivity,
            permission);
    }

    private static void UnitySendMessage(final String function, final String param)
    {
        // The send is posted to the UI thread, so it runs after this method returns.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                UnityPlayer.UnitySendMessage(UNITY_WRAPPER_CLASS_NAME, function, param);
            }
        });
    }
}
