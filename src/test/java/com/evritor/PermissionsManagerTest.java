/*
 * Checks PermissionsManager's check, rationale and request calls against the permission state
 * Robolectric keeps for the launched activity. It also checks that the activity passes a request
 * result to Unity as a message to ZAndroidPermissionsManager.OnPermissionResult.
 */
package com.evritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.galtevio.test.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest
{
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String MICROPHONE = "android.permission.RECORD_AUDIO";

    @Test
    public void requestIsMadeAndItsResultTellsUnity()
    {
        ZindagiActivity activity = UnityHost.launch();
        assertFalse(PermissionsManager.CheckAndroidPermission(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The check follows the grants on the application shadow, so it turns true once CAMERA is
        // granted.
        assertTrue(PermissionsManager.CheckAndroidPermission(CAMERA));

        assertFalse(PermissionsManager.ShouldShowAndroidRequestPermissionRationale(MICROPHONE));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MICROPHONE, true);
        // The rationale answer comes from the package manager shadow's per-permission setting.
        assertTrue(PermissionsManager.ShouldShowAndroidRequestPermissionRationale(MICROPHONE));

        PermissionsManager.RequestAndroidPermission(MICROPHONE, 5);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The request passes the caller's code and a single-permission array to the activity.
        assertEquals(Arrays.asList(MICROPHONE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        activity.onRequestPermissionsResult(5, new String[] {MICROPHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result reaches Unity with nothing after ": ". unityMessages idles the main
        // looper first, so the posted message arrives.
        assertEquals(Arrays.asList("ZAndroidPermissionsManager.OnPermissionResult: "), UnityHost.unityMessages());
    }
}
