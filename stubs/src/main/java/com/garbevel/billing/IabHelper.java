/*
 * Stand-in for the maker's billing library (com.garbevel.billing, not served by any registry):
 * an in-memory Google Play store on this device. It answers unpaid: a purchase screen that is not
 * cancelled ends in an error with no purchase. Only tests may switch it to paid. Owned purchases
 * are kept in the app's preferences "billing_store"; product details come from catalogue.json
 * beside this class. Response codes are Google Play Billing's published values.
 */
package com.garbevel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** The intent that opens the store's purchase screen. */
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";
    private int mRequestCode;
    private String mSku;
    private String mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private boolean mPaid;
    private String mPaidOrderId;
    private String mPaidPayload;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Purchases are signed by this store; on this machine the receipt check of the app's server
     * verifies the signature.
     */
    public void enableVerify(boolean verify) {
    }

    /**
     * Test switch: from now on the store answers a purchase as paid, with orderId and payload in
     * place of a new order id and the given developer payload when they are not null.
     */
    public void setPaidForTests(String orderId, String payload) {
        mPaid = true;
        mPaidOrderId = orderId;
        mPaidPayload = payload;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("launching purchase flow for " + sku);
        mRequestCode = requestCode;
        mSku = sku;
        mPayload = extraData;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode != mRequestCode) || (mPurchaseListener == null)) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (!mPaid) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment declined."), null);
        } else {
            try {
                String json = new JSONObject()
                        .put("orderId", mPaidOrderId != null ? mPaidOrderId : "GPA." + UUID.randomUUID())
                        .put("packageName", mContext.getPackageName())
                        .put("productId", mSku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", mPaidPayload != null ? mPaidPayload : mPayload)
                        .toString();
                // Google Play signs a receipt with its RSA key, which the app checks with its
                // licence public key. This stub instead signs with an HMAC over a fixed secret
                // (Purchase.sign), so the public key given to the constructor cannot check it.
                String signature = Purchase.sign(json);
                store().edit().putString(mSku, new JSONArray().put(json).put(signature).toString()).commit();
                logDebug("purchased " + mSku);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(json, signature));
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
            }
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                try {
                    // Only purchases this stub recorded in "billing_store" on this device come
                    // back; none come from an account on Google Play.
                    for (String sku : store().getAll().keySet()) {
                        JSONArray owned = new JSONArray(store().getString(sku, null));
                        inventory.mPurchases.put(sku, new Purchase(owned.getString(0), owned.getString(1)));
                    }
                    if (querySkuDetails && (moreSkus != null)) {
                        InputStream in = IabHelper.class.getResourceAsStream("catalogue.json");
                        JSONArray catalogue = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                        in.close();
                        for (int i = 0; i < catalogue.length(); ++i) {
                            SkuDetails details = new SkuDetails(catalogue.getJSONObject(i).toString());
                            if (moreSkus.contains(details.getSku())) {
                                inventory.mDetails.put(details.getSku(), details);
                            }
                        }
                    }
                } catch (Exception e) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
                    return;
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                if ((purchase == null) || !store().contains(purchase.getSku())) {
                    listener.onConsumeFinished(purchase,
                            new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
                } else {
                    store().edit().remove(purchase.getSku()).commit();
                    logDebug("consumed " + purchase.getSku());
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume."));
                }
            }
        });
    }

    private SharedPreferences store() {
        return mContext.getSharedPreferences("billing_store", Context.MODE_PRIVATE);
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
