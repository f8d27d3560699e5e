/*
 * Tests of Google Play billing against a PlayStoreBillingService installed by UnityHost and
 * stocked with 25 products, gems_0 to gems_24. serviceConnected and
 * MeldelixUnityActivity.listeners are static, so their values would carry from one test to the
 * next in the same JVM; setup resets them by reflection before launching. only checks that exactly
 * one message arrived for the named callback and returns its JSON, listing all messages if the
 * count is wrong.
 */
package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.evritor.ZindagiActivity;
import com.galtevio.test.UnityHost;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingServiceTest
{
    private ZindagiActivity activity;
    private PlayStoreBillingService store;
    private GooglePlayBillingService billing;

    /** Each test starts as a new process would: the receiver and result listener not yet registered. */
    @Before
    public void startAndCreateTheServiceAsUnityDoes() throws Exception
    {
        Field connected = GooglePlayBillingService.class.getDeclaredField("serviceConnected");
        connected.setAccessible(true);
        // The field is static, so null stands in place of an instance.
        connected.set(null, false);
        Field listeners = MeldelixUnityActivity.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();

        activity = UnityHost.launch();
        store = UnityHost.installPlayStore(activity.getApplication());
        for (int i = 0; i < 25; i++)
        {
            // Product i costs "$i.99", e.g. gems_3 at "$3.99".
            store.addProduct("gems_" + i, i + " Gems", "$" + i + ".99");
        }
        billing = new GooglePlayBillingService("IAPManager", "");
    }

    private JSONObject only(List<String> messages, String callback) throws Exception
    {
        assertEquals(messages.toString(), 1, messages.size());
        assertTrue(messages.get(0).startsWith("IAPManager." + callback + ": "));
        return UnityHost.json(messages.get(0));
    }

    @Test
    public void bindInitializesAndProductsComeInBatches() throws Exception
    {
        // Binding returns true and answers initialization with status true.
        assertTrue(billing.bindService());
        assertTrue(only(UnityHost.unityMessages(), "OnIAPInitializationCallback").getBoolean("status"));

        // Builds a list of "unknown" followed by all 25 ids.
        StringBuilder skus = new StringBuilder("[\"unknown\"");
        for (int i = 0; i < 25; i++)
        {
            skus.append(",\"gems_").append(i).append('"');
        }
        billing.getItemSkus(skus.append(']').toString());
        // The products arrive asynchronously, in one message holding all 25 known products in
        // order from gems_0, with "unknown" dropped.
        JSONObject products = only(UnityHost.awaitUnityMessages(1), "OnIAPGetProductsCallback");
        assertTrue(products.getBoolean("status"));
        assertEquals(25, products.getJSONArray("products").length());
        assertEquals("gems_0", products.getJSONArray("products").getJSONObject(0).getString("productId"));

        // An empty list still answers status true, but with no products key.
        billing.getItemSkus("[]");
        JSONObject none = only(UnityHost.awaitUnityMessages(1), "OnIAPGetProductsCallback");
        assertTrue(none.getBoolean("status"));
        assertFalse(none.has("products"));

        // Text that isn't JSON answers errorCode 10002.
        billing.getItemSkus("not json");
        JSONObject bad = only(UnityHost.awaitUnityMessages(1), "OnIAPGetProductsCallback");
        assertEquals(10002, bad.getInt("errorCode"));

        billing.unbindService();
        // Unbinding releases exactly one connection.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void unsupportedBillingIsReported() throws Exception
    {
        // With billing unavailable, initialization answers status false with 10003, and a later
        // product query answers errorCode 3.
        store.setBillingAvailable(false);
        billing.bindService();
        JSONObject init = only(UnityHost.unityMessages(), "OnIAPInitializationCallback");
        assertFalse(init.getBoolean("status"));
        assertEquals(10003, init.getInt("errorCode"));

        billing.getItemSkus("[\"gems_1\"]");
        assertEquals(3, only(UnityHost.awaitUnityMessages(1), "OnIAPGetProductsCallback").getInt("errorCode"));
    }

    @Test
    public void purchaseGoesThroughTheStoreAndItsResultBackThroughTheActivity() throws Exception
    {
        billing.bindService();
        // Drains the initialization message so only() sees just the purchase answers.
        UnityHost.unityMessages();
        billing.purchase("{\"product_id\":\"gems_3\",\"developer_payload\":\"p1\"}");
        // The purchase goes out as an IntentSender request with code 19810610; sending it starts
        // the store's purchase activity for sku gems_3.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(19810610, request.requestCode);
        request.send();
        Intent buy = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PlayStoreBillingService.PURCHASE_ACTION, buy.getAction());
        assertEquals("gems_3", buy.getStringExtra("sku"));

        // The store's purchase screen comes back cancelled: nothing is paid here.
        shadowOf(activity).callOnActivityResult(19810610, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        JSONObject cancelled = only(UnityHost.unityMessages(), "OnIAPPurchaseCallback");
        // The cancel result echoes both the activity result code and the store's RESPONSE_CODE.
        assertEquals(Activity.RESULT_CANCELED, cancelled.getInt("RESULT_CODE"));
        assertEquals(1, cancelled.getInt("RESPONSE_CODE"));

        shadowOf(activity).callOnActivityResult(19810610, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_3\"}").putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        // A purchase returned with this signature isn't accepted: status false, errorCode 10004.
        JSONObject unsigned = only(UnityHost.unityMessages(), "OnIAPPurchaseCallback");
        assertFalse(unsigned.getBoolean("status"));
        assertEquals(10004, unsigned.getInt("errorCode"));

        billing.purchase("{\"product_id\":\"nothing\",\"developer_payload\":\"p2\"}");
        // An unknown product answers errorCode 4 without starting a purchase.
        assertEquals(4, only(UnityHost.unityMessages(), "OnIAPPurchaseCallback").getInt("errorCode"));
    }

    @Test
    public void ownedPurchasesAreReadPageByPageAndConsumed() throws Exception
    {
        for (int i = 0; i < 11; i++)
        {
            // Eleven owned purchases with tokens t0 to t10, all carrying the same signature.
            store.addOwnedPurchase("{\"productId\":\"gems_" + i + "\",\"purchaseToken\":\"t" + i + "\"}", "c2ln");
        }
        billing.bindService();
        UnityHost.unityMessages();
        billing.getPurchases(null);
        // Each owned purchase is answered as its own message, 11 in all; the test expects the
        // eleventh to carry errorCode 10004.
        List<String> answers = UnityHost.awaitUnityMessages(11);
        assertEquals(11, answers.size());
        assertEquals(10004, UnityHost.json(answers.get(10)).getInt("errorCode"));

        // After t0 is consumed, the PURCHASES_UPDATED broadcast makes the service read purchases
        // again, now answering 10 messages.
        billing.consume("{\"token\":\"t0\"}");
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals(10, UnityHost.awaitUnityMessages(10).size());
    }
}
