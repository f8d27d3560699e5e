package com.galtevio.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.evritor.ZindagiActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the device and Unity's side do around the app, for the example and the tests. */
public final class UnityHost
{
    private static ShadowLog.LogItem last;

    /** Launches the app's launcher activity as Android does; Unity's player is then up. */
    public static ZindagiActivity launch()
    {
        return Robolectric.buildActivity(ZindagiActivity.class).setup().get();
    }

    /** The messages that reached Unity since the last call, as "GameObject.Method: message". */
    public static List<String> unityMessages()
    {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.LogItem before = last;
        List<String> fresh = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
        {
            fresh.add(item.msg);
            if (item == before)
            {
                fresh.clear();
            }
            last = item;
        }
        return fresh;
    }

    /** Waits up to five seconds for count messages from background work to reach Unity. */
    public static List<String> awaitUnityMessages(int count) throws InterruptedException
    {
        List<String> messages = unityMessages();
        for (int i = 0; i < 100 && messages.size() < count; i++)
        {
            Thread.sleep(50);
            messages.addAll(unityMessages());
        }
        return messages;
    }

    /** The JSON that a message "GameObject.Method: {...}" carries. */
    public static JSONObject json(String message) throws JSONException
    {
        return new JSONObject(message.substring(message.indexOf(": ") + 2));
    }

    public static void installPlayServices(Application app)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Registers the Play Store's billing service stand-in as an installed Play Store would. */
    public static PlayStoreBillingService installPlayStore(Application app)
    {
        PlayStoreBillingService store = new PlayStoreBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
        return store;
    }
}
