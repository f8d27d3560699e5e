package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Amazon Appstore's purchasing service (a billing service is not rebuilt). It
 * answers through the registered listener on the main thread: products from the catalogue that the
 * host fills, purchases that fail as unpaid unless a test's own call allows them, the receipts it
 * holds as purchase updates, and fulfilments recorded.
 */
public final class PurchasingService
{
    /** This stand-in is a sandbox: nothing is charged. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<String, FulfillmentResult>();
    /**
     * A new random user id is made each time this class loads, where the Amazon SDK gives the same
     * id to the same Amazon account on later runs.
     */
    private static final UserData user = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static PurchasingListener listener;
    private static Handler mainHandler;
    private static boolean purchasesAllowed = false;
    private static int updatesDelivered = 0;

    public static void registerListener(Context context, PurchasingListener purchasingListener)
    {
        listener = purchasingListener;
        mainHandler = new Handler(context.getMainLooper());
    }

    public static void addProduct(Product product)
    {
        catalogue.put(product.getSku(), product);
    }

    /** For tests only: purchases then succeed as if paid. */
    public static void allowPurchases(boolean allowed)
    {
        purchasesAllowed = allowed;
    }

    public static FulfillmentResult getFulfillment(String receiptId)
    {
        return fulfillments.get(receiptId);
    }

    public static RequestId getProductData(Set<String> skus)
    {
        RequestId requestId = new RequestId();
        Map<String, Product> found = new HashMap<String, Product>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus)
        {
            if (catalogue.containsKey(sku))
            {
                found.put(sku, catalogue.get(sku));
            }
            else
            {
                unavailable.add(sku);
            }
        }
        final ProductDataResponse response = new ProductDataResponse(
                ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
        post(new Runnable()
        {
            public void run()
            {
                listener.onProductDataResponse(response);
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku)
    {
        RequestId requestId = new RequestId();
        Receipt receipt = null;
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        // An ENTITLED SKU that is already held can be bought again here whenever purchases are
        // allowed, where the Amazon SDK answers ALREADY_PURCHASED.
        if (!catalogue.containsKey(sku))
        {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        }
        else if (purchasesAllowed)
        {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, catalogue.get(sku).getProductType(), new Date());
            receipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, user, receipt, status);
        post(new Runnable()
        {
            public void run()
            {
                listener.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /** With reset every held receipt is answered, otherwise only those not answered before. */
    public static RequestId getPurchaseUpdates(boolean reset)
    {
        RequestId requestId = new RequestId();
        int from = reset ? 0 : updatesDelivered;
        updatesDelivered = receipts.size();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, user,
                new ArrayList<Receipt>(receipts.subList(from, receipts.size())),
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL);
        post(new Runnable()
        {
            public void run()
            {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result)
    {
        fulfillments.put(receiptId, result);
    }

    private static void post(Runnable answer)
    {
        mainHandler.post(answer);
    }
}
