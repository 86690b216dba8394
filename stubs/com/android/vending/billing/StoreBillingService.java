// Stand-in for the store's billing service (com.android.vending), which is not here.
// It answers unpaid: billing is supported, nothing is owned unless a test's own call to own() says so,
// and a buy request answers with an intent for the store's purchase screen, which pays nothing here.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class StoreBillingService extends IInAppBillingService.Stub
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final Context _context;
    private final ArrayList<String> _owned = new ArrayList<String>();

    public StoreBillingService(Context context)
    {
        _context = context;
    }

    public void own(String productId)
    {
        _owned.add(productId);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return RESULT_OK;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (String productId : _owned) {
                items.add(productId);
                data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + productId
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"token." + productId + "\"}");
                // Each purchase has an empty signature in this stub, whereas the store's service
                // returns a signature for each purchase data string.
                signatures.add("");
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("type", type);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        // Product details always answer billing unavailable in this stub, whereas the store
        // returns the details of the requested products.
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return RESULT_BILLING_UNAVAILABLE;
    }

    public int stub(int apiVersion, String packageName, String type)
    {
        return RESULT_BILLING_UNAVAILABLE;
    }

    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload)
    {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
    {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
    {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams)
    {
        return RESULT_BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
