/*
 * Tests of the Amazon billing service against a PurchasingService configured by the test. Setup
 * adds one consumable and one entitled product, refuses purchases and binds the service as the
 * game does. Each test then calls a billing method with a JSON string and reads what was sent to
 * IAPManager. UnityHost.unityMessages returns only messages since the previous read, as the empty
 * checks show, so last sees the answer to the latest call.
 */
package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.galtevio.test.UnityHost;
import com.meldelix.economy.MeldelixEconomy;
import com.meldelix.economy.unity.MeldelixEconomyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest
{
    /**
     * Created and bound fresh for every test.
     */
    private AmazonBillingService billing;

    @Before
    public void startAndCreateTheServiceAsUnityDoes()
    {
        UnityHost.launch();
        PurchasingService.addProduct(new Product("coins_100", ProductType.CONSUMABLE, "100 Coins", "A bag", "$0.99", "icon"));
        PurchasingService.addProduct(new Product("vip", ProductType.ENTITLED, "VIP", "Forever", "$4.99", "icon"));
        // Purchases stay refused until a test allows them, so a first purchase fails.
        PurchasingService.allowPurchases(false);
        billing = new AmazonBillingService("IAPManager");
        billing.bindService();
    }

    private JSONObject last(String callback) throws Exception
    {
        List<String> messages = UnityHost.unityMessages();
        // Throws on an empty list, so a call that answers nothing fails here.
        String message = messages.get(messages.size() - 1);
        // The message is passed as the failure text, so a wrong callback shows what arrived.
        assertTrue(message, message.startsWith("IAPManager." + callback + ": "));
        return UnityHost.json(message);
    }

    @Test
    public void bindAnswersSandboxModeAndProductsLeaveUnavailableOut() throws Exception
    {
        // Binding alone answers the initialization callback in sandbox mode.
        assertTrue(last("OnIAPInitializationCallback").getBoolean("sandbox_mode"));
        // "unknown" is left out instead of failing the call: status stays true with two products.
        billing.getItemSkus("[\"coins_100\",\"vip\",\"unknown\"]");
        JSONObject answer = last("OnIAPGetProductsCallback");
        assertTrue(answer.getBoolean("status"));
        JSONArray products = answer.getJSONArray("products");
        assertEquals(2, products.length());
        assertFalse(products.toString().contains("unknown"));
    }

    @Test
    public void purchaseFailsUnpaidAndAnAllowedOneIsReadAndFulfilled() throws Exception
    {
        billing.purchase("{\"product_id\":\"coins_100\"}");
        JSONObject failed = last("OnIAPPurchaseCallback");
        assertFalse(failed.getBoolean("status"));
        // A refused purchase answers status false with the service's status in errorMessage.
        assertTrue(failed.getString("errorMessage").startsWith("message=onPurchaseResponse failed with status FAILED"));

        // Once purchases are allowed, the same call answers a receipt with product id and type.
        PurchasingService.allowPurchases(true);
        billing.purchase("{\"product_id\":\"coins_100\"}");
        JSONObject receipt = last("OnIAPPurchaseCallback");
        assertEquals("coins_100", receipt.getString("product_id"));
        assertEquals("CONSUMABLE", receipt.getString("product_type"));

        // reset true replays owned receipts, so the receipt bought above is answered again.
        billing.getPurchases("{\"reset\":true}");
        assertEquals(receipt.getString("receipt_id"), last("OnIAPPurchaseCallback").getString("receipt_id"));
        // reset false answers nothing here.
        billing.getPurchases("{\"reset\":false}");
        assertTrue(UnityHost.unityMessages().isEmpty());

        // consume takes the receipt_id and a fulfillment_result name, which reach the service as
        // FULFILLED.
        billing.consume("{\"receipt_id\":\"" + receipt.getString("receipt_id") + "\",\"fulfillment_result\":\"FULFILLED\"}");
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment(receipt.getString("receipt_id")));
    }

    @Test
    public void badJsonIsAnsweredAsAnError() throws Exception
    {
        // Invalid JSON answers errorCode 10002 for products, purchase and purchase reads alike.
        billing.getItemSkus("{");
        assertEquals(10002, last("OnIAPGetProductsCallback").getInt("errorCode"));
        billing.purchase("{");
        assertEquals(10002, last("OnIAPPurchaseCallback").getInt("errorCode"));
        billing.getPurchases("{");
        assertEquals(10002, last("OnIAPPurchaseCallback").getInt("errorCode"));
        // consume sends no message for invalid JSON.
        billing.consume("{");
        assertTrue(UnityHost.unityMessages().isEmpty());
    }

    @Test
    public void activityResultsArePassedOnThroughTheAmazonService()
    {
        Intent result = new Intent().putExtra("RESPONSE_CODE", 1);
        // With the Amazon service current, the purchase request code is not claimed (false).
        assertFalse(MeldelixEconomy.handleActivityResult(19810610, Activity.RESULT_CANCELED, result));
        // Both activities still accept the result; the test passes if neither throws.
        shadowOf(Robolectric.buildActivity(MeldelixEconomyActivity.class).setup().get())
                .callOnActivityResult(19810610, Activity.RESULT_CANCELED, result);
        shadowOf(Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get())
                .callOnActivityResult(19810610, Activity.RESULT_CANCELED, result);
    }
}
