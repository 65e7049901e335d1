/*
 * Stand-in for the maker's billing library: the store's details of one product, from the JSON
 * that Google Play gives for it.
 */
package com.garbevel.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mJson;
    private final JSONObject mData;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mData = new JSONObject(json);
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public String getType() {
        return mData.optString("type");
    }

    public String getPrice() {
        return mData.optString("price");
    }

    public String getTitle() {
        return mData.optString("title");
    }

    public String getDescription() {
        return mData.optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
