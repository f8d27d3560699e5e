/*
 * Implements BillingService on the Amazon in-app purchasing SDK and reports results to a Unity
 * game object as JSON. Requests from Unity arrive as JSON payloads and are parsed, then passed to
 * PurchasingService. The SDK answers asynchronously through the inner PurchasingListenerImpl,
 * which builds result JSON and calls UnitySendMessage with the callback names from BillingService.
 * Constructing an instance makes it the process-wide service in BillingContext, and bindService
 * registers the listener that receives the SDK's answers. Parse failures and unsuccessful statuses
 * go to the matching callback through UnityHelper.
 */
package com.meldelix.payments;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingService implements BillingService {
	
    // Tag for the logcat
    private static final String LOG_TAG = "Unity";

    private Context context;
    private String gameObjectName;
    private PurchasingListener purchasingListener;
    
    /**
     * The context is whatever UnityPlayer.currentActivity holds at construction time; bindService
     * later registers the listener with it.
     */
    public AmazonBillingService(String gameObjectName_) {
        this.gameObjectName = gameObjectName_;
        this.context = UnityPlayer.currentActivity;
        this.purchasingListener = new PurchasingListenerImpl();
        BillingContext.setBillingService(this);
    }

    @Override
    public boolean bindService() {
        // Registering ties the SDK's later responses to PurchasingListenerImpl; the log line shows
        // whether the SDK runs in sandbox mode.
        PurchasingService.registerListener(context, purchasingListener);
        Log.d(LOG_TAG, "Amazon IS_SANDBOX_MODE=" + PurchasingService.IS_SANDBOX_MODE);

        try {
            JSONObject result = new JSONObject();
            // Unity receives for example {"sandbox_mode":false}; bindService returns true even
            // when this message fails to build.
            result.put("sandbox_mode", PurchasingService.IS_SANDBOX_MODE);
            UnityPlayer.UnitySendMessage(this.gameObjectName, BillingService.OnIAPInitializationCallback, result.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload", e);
            UnityHelper.UnitySendErrorMessage(this.gameObjectName, BillingService.OnIAPInitializationCallback, e);
        }
        
        return true;
    }

    @Override
    public void unbindService() {        
    }

    @Override
    public void consume(String payload) {
        // Expects {"receipt_id": ..., "fulfillment_result": ...}, where the second value is the
        // exact name of a FulfillmentResult constant. An unknown name makes valueOf throw
        // IllegalArgumentException, which this catch does not cover. JSON errors are only logged,
        // with no Unity callback.
        try {
            JSONObject payloadJson = new JSONObject(payload);
        	PurchasingService.notifyFulfillment(payloadJson.getString("receipt_id"), 
                FulfillmentResult.valueOf(payloadJson.getString("fulfillment_result")));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. payload="+payload);
        }
    }
    
    @Override
    public void getItemSkus(String skusJson) {
        try
        {
            // A HashSet drops duplicates, so ["a","b","a"] requests two SKUs; the answer comes
            // through onProductDataResponse.
            Set<String> productSkus = new HashSet<String>();
            JSONArray arr = new JSONArray(skusJson);
            
            for (int i = 0; i < arr.length(); i++)
            {
                productSkus.add(arr.getString(i));
            }
            
            PurchasingService.getProductData(productSkus);
            
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload="+skusJson);
            // Parse failures go to the products callback, so Unity learns that no request was
            // made.
            UnityHelper.UnitySendErrorMessage(this.gameObjectName, BillingService.OnIAPGetProductsCallback, e);
        }
    }

    @Override
    public void getPurchases(String payload) {
    	try {
        	   // Expects {"reset": true|false}; receipts come back through
        	   // onPurchaseUpdatesResponse, and parse errors are reported on the purchase callback
        	   // rather than the restore one.
        	   JSONObject payloadJson = new JSONObject(payload);
        	   PurchasingService.getPurchaseUpdates(payloadJson.getBoolean("reset"));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload="+payload);
            UnityHelper.UnitySendErrorMessage(this.gameObjectName, BillingService.OnIAPPurchaseCallback, e);
        }
    }

    @Override
    public void purchase(String payload) {
    	try {
        	   // Expects {"product_id": sku}; the outcome arrives in onPurchaseResponse.
        	   JSONObject payloadJson = new JSONObject(payload);
        	   PurchasingService.purchase(payloadJson.getString("product_id"));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload="+payload);
            UnityHelper.UnitySendErrorMessage(this.gameObjectName, BillingService.OnIAPPurchaseCallback, e);
        }    	
    }

    /**
     * Returning false lets callers such as MeldelixEconomyActivity pass the result on to their own
     * handler.
     */
    @Override
    public boolean handleActivity(int requestCode, int resultCode, Intent data) {
    	// No activity to be handled
        return false;
    }
    
   /**
    * Inner class, so every handler reports to the enclosing service's gameObjectName; each one
    * switches on the request status first.
    */
   public class PurchasingListenerImpl implements PurchasingListener {
    /**
     * The Amazon IAP SDK calls this method when a user-initiated purchase request
     * returns from the Amazon Appstore.
     *
     * @param response
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
	   final PurchaseResponse.RequestStatus status = response.getRequestStatus();
	   switch (status) {
		   case SUCCESSFUL:
		       // Receipt, request id and user data are handed on so the Unity message can carry
		       // receipt_id, request_id, user_id and market_place.
		       Receipt receipt = response.getReceipt();
		       RequestId requestId = response.getRequestId();
		       UserData userData = response.getUserData();
		       processReceipt(receipt, requestId, userData);
		       break;
		   // Any status other than SUCCESSFUL becomes an error message that names the status.
		   default:
		       Log.v(LOG_TAG, "onPurchaseResponse failed");
		       Exception ex = new Exception("onPurchaseResponse failed with status "+status);
		       UnityHelper.UnitySendErrorMessage(gameObjectName, BillingService.OnIAPPurchaseCallback, ex);
		       break;
	   }
    }
    
    /**
     * The Amazon IAP SDK calls this method to return response for available 
     * in app items.  This call is initiated by calling 
     * PurchasingService.getProductData(Set<String) method.
     * 
     * @param response
     *            - The ProductDataResponse object received from the Amazon
     *              Appstore. Please reference ProductDataResponse class for
     *              more details.
     */
    @Override
    public void onProductDataResponse(ProductDataResponse response)
    {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
               
                final Set<String> unavailableSkus =
                        response.getUnavailableSkus();
                // Unavailable SKUs are only logged here, not reported to Unity.
                for (final String s : unavailableSkus) {
                    Log.v(LOG_TAG, "Unavailable SKU:" + s);
                }
                
                try {
                    JSONArray products = new JSONArray();
                    Map<String, Product> productData = response.getProductData();
                    for (final String productSku : productData.keySet()) {
                        final Product product = productData.get(productSku);
                        
                        JSONObject productObj= new JSONObject();
                        // Values are read straight from the Product; org.json's put with a null
                        // value removes the key, so a missing field is simply absent from that
                        // product's object.
                        productObj.put("title", product.getTitle());
                        productObj.put("description", product.getDescription());
                        productObj.put("price", product.getPrice());
                        productObj.put("product_id", product.getSku());
                        productObj.put("sm_icon_url", product.getSmallIconUrl());
                        productObj.put("product_type", product.getProductType());
                        
                        products.put(productObj);
                    }
                    
                    // Unity receives {"status":true,"products":[...]} with one object per product.
                    JSONObject result = new JSONObject();
                    result.put("status", true);
                    result.put("products", products);
                    UnityPlayer.UnitySendMessage(gameObjectName, BillingService.OnIAPGetProductsCallback, result.toString());
                    
                } catch (JSONException e) {
                    // A JSON failure sends the numeric JSON_EXCEPTION code instead of the
                    // exception.
                    UnityHelper.UnitySendErrorMessage(gameObjectName, BillingService.OnIAPGetProductsCallback, BillingService.JSON_EXCEPTION);
                }
                
                break;
                
            default:
                Log.v(LOG_TAG, "onProductDataResponse failed");
                Exception ex = new Exception("onProductDataResponse failed with status " + status);
                UnityHelper.UnitySendErrorMessage(gameObjectName, BillingService.OnIAPGetProductsCallback, ex);
                
                break;
        }
    }
    
    /**
     * The Amazon IAP SDK calls this method to return response for user data. 
     * This call is initiated by calling PurchasingService.getUserData()
     * 
     * @param response
     *            - The UserData object received from the Amazon
     *              Appstore. Please reference UserDataResponse class for
     *              more details.
     */
    @Override
    public void onUserDataResponse(UserDataResponse response)
    {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        // Only logs the user; no message reaches Unity for any status.
        switch (status) {
            case SUCCESSFUL:
                Log.i(LOG_TAG, "UserDataResponse with userId=" + response.getUserData().getUserId()
                              + " marketplace=" + response.getUserData().getMarketplace());
                break;
            default:
                break;
        }
    }
    
    /**
     * Sends the details of a receipt to Unity as a purchase callback.
     **/
    private void processReceipt(Receipt receipt, RequestId requestId, UserData userData)
    {
        // Any JSON failure sends the JSON_EXCEPTION code to the purchase callback in place of the
        // result.
        try {
            // A formatter built per call in UTC makes purchase_date independent of the device time
            // zone.
            final TimeZone tz = TimeZone.getTimeZone("UTC");
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(tz);
            final String nowAsISO = df.format(receipt.getPurchaseDate());
            
            // Single purchases and purchase updates both produce this object on
            // OnIAPPurchaseCallback.
            JSONObject result = new JSONObject();
            result.put("status", true);
            result.put("receipt_id", receipt.getReceiptId());
            result.put("product_id", receipt.getSku());
            result.put("product_type", receipt.getProductType());
            result.put("purchase_date", nowAsISO);
            result.put("request_id", requestId.toString());
            result.put("user_id", userData.getUserId());
            result.put("market_place", userData.getMarketplace());
            UnityPlayer.UnitySendMessage(gameObjectName, BillingService.OnIAPPurchaseCallback, result.toString());
        } catch (JSONException e) {
            UnityHelper.UnitySendErrorMessage(gameObjectName, BillingService.OnIAPPurchaseCallback, BillingService.JSON_EXCEPTION);
        }
    }
    
    /**
     * The Amazon IAP SDK calls this func when responding to the calling of 
     * PurchasingService.getPurchaseUpdates()
     * 
     * @param response
     *            - The PurchaseUpdatesResponse object received from the Amazon
     *              Appstore. Please reference PurchaseUpdatesResponse class for
     *              more details.
     */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	
	   final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
	   switch (status) {
	       case SUCCESSFUL:
	           // Each receipt is sent as its own message; an empty list sends nothing.
	           for (final Receipt receipt : response.getReceipts()) {
	               processReceipt(receipt, response.getRequestId(), response.getUserData());
	           }
	           break;
	       default:
	           Log.v(LOG_TAG, "onPurchaseUpdatesResponse failed");
	           Exception ex = new Exception("onPurchaseUpdatesResponse failed with status " + status);
	           UnityHelper.UnitySendErrorMessage(gameObjectName, BillingService.OnIAPPurchaseCallback, ex);
	           break;
	   }
	}
   }
}
