/*
 * Stand-in for the maker's billing library: one purchase as the store stand-in issues it, its
 * JSON receipt and the store's signature of that receipt.
 */
package com.garbevel.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private static final byte[] STORE_SECRET = "billing stand-in store".getBytes(StandardCharsets.UTF_8);

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mData;

    public Purchase(String json, String signature) throws JSONException {
        mOriginalJson = json;
        mSignature = signature;
        mData = new JSONObject(json);
    }

    public String getOrderId() {
        return mData.optString("orderId");
    }

    public String getPackageName() {
        return mData.optString("packageName");
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public String getDeveloperPayload() {
        return mData.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * The store's signature of a receipt; a receipt check compares a signature with it.
     */
    public static String sign(String receipt) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(STORE_SECRET, "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(receipt.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
