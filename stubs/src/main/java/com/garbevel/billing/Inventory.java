/*
 * Stand-in for the maker's billing library: the owned purchases and the asked product details.
 */
package com.garbevel.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
    final Map<String, SkuDetails> mDetails = new LinkedHashMap<String, SkuDetails>();

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mDetails.get(sku);
    }
}
