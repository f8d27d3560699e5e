package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service (a billing service is not rebuilt), which the host
 * binds for package com.android.vending. It answers unpaid: products come from the catalogue that
 * the host fills (20 at most a query), a buy intent leads to the store's purchase screen, and
 * nothing is owned unless a test's own call adds a purchase.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub
{
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    static final int PAGE_SIZE = 10;

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** purchase token to {sku, purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean billingAvailable = true;

    public PlayStoreBillingService(Context context)
    {
        this.context = context;
    }

    public void addProduct(String sku, String title, String price) throws JSONException
    {
        // The details carry no description field, which the Play Store's SKU details JSON
        // includes.
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    public void setBillingAvailable(boolean available)
    {
        billingAvailable = available;
    }

    /** For tests only: the store then owns this purchase, as if it had been paid. */
    public void addOwnedPurchase(String purchaseData, String signature) throws JSONException
    {
        JSONObject data = new JSONObject(purchaseData);
        owned.put(data.getString("purchaseToken"), new String[] {data.getString("productId"), purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // Any type other than inapp gives BILLING_UNAVAILABLE here, where the Play Store can also
        // support subs.
        return billingAvailable && apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        int response = isBillingSupported(apiVersion, packageName, type);
        if (response == OK && skus.size() > 20)
        {
            response = DEVELOPER_ERROR;
        }
        result.putInt("RESPONSE_CODE", response);
        if (response == OK)
        {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus)
            {
                if (catalogue.containsKey(sku))
                {
                    details.add(catalogue.get(sku));
                }
            }
            result.putStringArrayList("DETAILS_LIST", details);
        }
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle result = new Bundle();
        int response = isBillingSupported(apiVersion, packageName, type);
        for (String[] purchase : owned.values())
        {
            if (purchase[0].equals(sku))
            {
                response = ITEM_ALREADY_OWNED;
            }
        }
        if (response == OK && !catalogue.containsKey(sku))
        {
            response = ITEM_UNAVAILABLE;
        }
        result.putInt("RESPONSE_CODE", response);
        if (response == OK)
        {
            Intent purchase = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
                    .putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle result = new Bundle();
        int response = isBillingSupported(apiVersion, packageName, type);
        result.putInt("RESPONSE_CODE", response);
        if (response == OK)
        {
            int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            ArrayList<String[]> all = new ArrayList<String[]>(owned.values());
            int end = Math.min(all.size(), start + PAGE_SIZE);
            for (String[] purchase : all.subList(Math.min(start, end), end))
            {
                items.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            result.putString("INAPP_CONTINUATION_TOKEN", end < all.size() ? Integer.toString(end) : null);
        }
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
