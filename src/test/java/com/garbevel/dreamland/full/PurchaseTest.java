/*
 * Robolectric tests of MainEntity's in-app purchases. Each test launches the app and drives
 * launchPurchase through the store screen the activity starts. It then waits for the engine's
 * purchaseFinished callback, whose first argument is expected to be 1 when the purchase is
 * credited, 0 when it is cancelled and -1 when it fails. mMarket.setPaidForTests makes the store
 * answer as paid, with an optional order id and payload. Order ids of consumed items are read back
 * from user_preferences by storedOrders.
 */
package com.garbevel.dreamland.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garbevel.billing.SkuDetails;
import com.garbevel.dreamland.host.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private MainEntity entity;

    /**
     * Each test starts from a freshly prepared host with the expansion file present, so the game
     * window and mMarket exist.
     */
    @Before
    public void launch() throws Exception {
        entity = Host.launch().get();
    }

    /** Buys through the store's purchase screen, which the user leaves with the given result. */
    private int buy(String sku, boolean consume, int screenResult) throws Exception {
        // Counting first lets the wait and the read see only this purchase's callback, even after
        // earlier purchases.
        int finished = Engine.named("purchaseFinished").size();
        entity.launchPurchase(sku, consume, 0.99);
        // receiveResult hands the chosen result code back to the activity for that screen, as if
        // the user had left it.
        Intent screen = shadowOf(entity).getNextStartedActivityForResult().intent;
        shadowOf(entity).receiveResult(screen, screenResult, null);
        // The answer arrives asynchronously, so poll until a new callback is recorded.
        Host.await(() -> Engine.named("purchaseFinished").size() > finished);
        return (Integer) Engine.named("purchaseFinished").get(finished).args[0];
    }

    private List<Object> restored() throws Exception {
        int start = Engine.named("purchaseRestored").size();
        entity.checkPurchases();
        // checkPurchases reports each owned sku and then a closing null. The wait ends on that
        // null, and the list returned keeps it.
        Host.await(() -> Engine.named("purchaseRestored").size() > start
                && Engine.named("purchaseRestored").get(Engine.named("purchaseRestored").size() - 1).args[0] == null);
        List<Object> skus = new ArrayList<Object>();
        for (Engine.Call call : Engine.named("purchaseRestored").subList(start, Engine.named("purchaseRestored").size())) {
            skus.add(call.args[0]);
        }
        return skus;
    }

    private JSONArray storedOrders() throws Exception {
        // The stored order ids, a JSON array under PREF_ORDERS_ID; a missing key reads as an empty
        // array.
        return new JSONArray(entity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("PREF_ORDERS_ID", "[]"));
    }

    @Test
    public void unpaidStoreFailsAndCancelGivesZeroEachTracked() throws Exception {
        // Without setPaidForTests the purchase is not paid, so RESULT_OK still gives -1 and an
        // Error entry, while RESULT_CANCELED gives 0.
        assertEquals(-1, buy("coins_small", true, Activity.RESULT_OK));
        assertEquals(0, buy("coins_small", true, Activity.RESULT_CANCELED));
        assertTrue(MainEntityTest.logs().contains("analytics purchase: coins_small revenue: 0.99 result: Error"));
        assertTrue(MainEntityTest.logs().contains("analytics purchase: coins_small revenue: 0.99 result: Cancelled"));
        // Each finished purchase is expected to give focus back to the engine once, so two
        // purchases give two calls.
        assertEquals(2, Engine.named("nativeGainFocus").size());
        assertEquals(Arrays.asList((Object) null), restored());
    }

    @Test
    public void paidConsumableIsCheckedConsumedAndItsOrderStoredOnce() throws Exception {
        entity.mMarket.setPaidForTests(null, null);
        // A paid consumable is credited and consumed, so restore finds nothing, and its order id
        // is stored once.
        assertEquals(1, buy("coins_small", true, Activity.RESULT_OK));
        assertTrue(MainEntityTest.logs().contains("analytics purchase: coins_small revenue: 0.99 result: Purchased"));
        assertEquals(1, storedOrders().length());
        assertEquals(Arrays.asList((Object) null), restored());

        // Reusing a stored order id makes the same purchase fail, so an order is credited only
        // once.
        entity.mMarket.setPaidForTests(storedOrders().getString(0), null);
        assertEquals(-1, buy("coins_small", true, Activity.RESULT_OK));
    }

    @Test
    public void storedOrdersKeepTheNewestSix() throws Exception {
        entity.mMarket.setPaidForTests(null, null);
        List<String> orders = new ArrayList<String>();
        for (int i = 0; i < 7; ++i) {
            assertEquals(1, buy("coins_small", true, Activity.RESULT_OK));
            orders.add(storedOrders().getString(storedOrders().length() - 1));
        }
        // Seven purchases leave orders two to seven: once the list passes six entries the oldest
        // is dropped.
        assertEquals(new JSONArray(orders.subList(1, 7)).toString(), storedOrders().toString());
    }

    @Test
    public void purchaseForAnotherPayloadFails() throws Exception {
        // A payload naming another device makes the purchase fail; the -g_ prefix is the same form
        // getDeviceID returns.
        entity.mMarket.setPaidForTests(null, "-g_another-device");
        assertEquals(-1, buy("coins_small", true, Activity.RESULT_OK));
    }

    @Test
    public void nonConsumableIsCreditedAndStaysOwnedForRestore() throws Exception {
        entity.mMarket.setPaidForTests(null, null);
        assertEquals(1, buy("full_game", false, Activity.RESULT_OK));
        // A non-consumable is not consumed, so no order id is stored and restore reports its sku
        // before the closing null.
        assertEquals(0, storedOrders().length());
        assertEquals(Arrays.asList("full_game", null), restored());
    }

    @Test
    public void productInfoOnlyForCatalogueSkus() throws Exception {
        entity.getProductInfo(new String[] {"coins_large", "no_such_sku"});
        Host.await(() -> !Engine.named("queryProductInfo").isEmpty());
        // The extra idle after the wait gives a call for no_such_sku time to show, so the count of
        // 1 shows that only catalogue skus get one.
        Host.idle();
        assertEquals(1, Engine.named("queryProductInfo").size());
        SkuDetails info = (SkuDetails) Engine.named("queryProductInfo").get(0).args[0];
        assertEquals("coins_large", info.getSku());
        assertEquals("$4.99", info.getPrice());
    }

    @Test
    public void withoutBillingThePurchaseShowsRetryAndFails() throws Exception {
        // With no billing object the purchase is expected to fail at once with -1 and a retry
        // toast, and no store screen opens.
        entity.mMarket = null;
        entity.launchPurchase("coins_small", true, 0.99);
        Host.idle();
        assertEquals(-1, Engine.named("purchaseFinished").get(0).args[0]);
        assertEquals(entity.getString(R.string.iab_retry), ShadowToast.getTextOfLatestToast());
    }
}
