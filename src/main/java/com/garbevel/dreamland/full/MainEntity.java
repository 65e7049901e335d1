/*
 * Boots a native engine inside an Android activity and bridges it to billing, analytics, social
 * helpers and stored preferences. onCreate first checks that the expansion data file is either
 * packaged in the APK assets or present, at the exact expected size, under the shared external obb
 * folder. If it is missing, the downloader service and its progress layout run first, and
 * startMainLoop waits for the layout's completion callback. startMainLoop passes paths and the
 * asset manager to native code, then builds billing, analytics, the social agents and the
 * rendering view; lifecycle callbacks forward only to helpers that already exist. Purchases report
 * back through native purchaseFinished codes, and the device id serves as the billing developer
 * payload, with recent order ids kept in shared preferences to reject repeats.
 */
package com.garbevel.dreamland.full;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.garbevel.billing.IabHelper;
import com.garbevel.billing.IabResult;
import com.garbevel.billing.Inventory;
import com.garbevel.billing.Purchase;
import com.garbevel.billing.SkuDetails;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainEntity extends Activity {

    /**
     * Preferences key for the generated fallback device id; an id taken from the advertising-id
     * service is never written under it, only a random UUID is.
     */
    private final static String PREF_DEVICE_ID = "PREF_UNIQUE_ID";
    /**
     * Preferences key holding a JSON array string of recent order ids, read by
     * hasStoredTransactionID and trimmed and extended by writeLastTransactionID.
     */
    private final static String PREF_ORDERS_ID = "PREF_ORDERS_ID";

    /**
     * Static cache shared by every instance; once filled it carries the "-g_" prefix and is
     * returned as-is for the rest of the process.
     */
    private static String deviceID = null;

    Analytics mAnalytics;

    Scheduler mScheduler;

    IabHelper mMarket;

    SocialAgentGP mSocialGP;
    SocialAgentFB mSocialFB;

    BackupManager mBackup;

    static {
        // Loaded in the static initializer so the native methods declared below are bound before
        // any instance code can call them.
        System.loadLibrary("engine");
    }

    AssetManager mAssets;
    /**
     * Value handed to initAssets: the bare obb name when the file is an APK asset, otherwise the
     * same name behind the "%EXT_OBB%/" prefix; set by readyToLaunch.
     */
    String mExtOBB;

    MainWindow mWindow;
    /**
     * Non-null only while the download layout is on screen; the completion runnable clears it so
     * onStart and onStop stop forwarding to it.
     */
    ExpDownloaderService.DownloaderLayout mLoader;
    /**
     * Static, so isActivityRunning can be read without an instance; true between onResume and
     * onPause even while only the download layout is shown.
     */
    static boolean bActive = false;

    /**
     * purchaseFinished receives 1 for success, 0 for a user cancel and -1 for any error;
     * purchaseRestored gets one call per owned sku and then a null that ends the list.
     */
    static private native void queryProductInfo(SkuDetails info);

    static private native void purchaseFinished(int result);

    static private native void purchaseRestored(String sku);

    static private native void initAssets(AssetManager assets, String file);

    static private native void initFolder(String extFolder, String sdFolder, String expFolder);

    static private native void initSystem(Object activity, String version);

    static private native void nativeSetActive(boolean active);

    static private native void nativeGainFocus(boolean focus);

    /**
     * Tries the APK assets first, so a bundled file wins; only when opening it throws does the
     * check fall back to external storage, where a file of any other length, such as a partial
     * download, counts as not ready.
     */
    protected boolean readyToLaunch() {
        boolean ready = true;
        final int expansionVersion = 9;
        final long expansionSize = 154413385L;

        String expansionFile = "main." + expansionVersion + "."
                + getPackageName() + ".obb";
        try {
            // openFd throws when the asset is absent or stored compressed, which sends control to
            // the external check; the descriptor is closed at once because only its existence
            // matters.
            AssetFileDescriptor fileDesc = getAssets().openFd(expansionFile);
            fileDesc.close();
            Log.i("dreamland", "check expansion file in apk : true");
            mExtOBB = expansionFile;

        } catch(Exception e) {
            Log.i("dreamland", "check expansion file in apk : false");
            String pathToOBB = File.separator + "Android" + File.separator
                    + "obb" + File.separator;
            String fullPathToFile = Environment.getExternalStorageDirectory().toString()
                    + pathToOBB + getPackageName();
            File fileOpen = new File(fullPathToFile + File.separator + expansionFile);
            // Set even when the file check fails, since after a download completes startMainLoop
            // reads this same value.
            mExtOBB = "%EXT_OBB%/" + expansionFile;
            ready = fileOpen.exists() && (fileOpen.length() == expansionSize);
            Log.i("dreamland", "check expansion file " + expansionFile + " with size "
                    + expansionSize + " : " + ready);
            Log.i("dreamland", "full path: " + fileOpen.toString());
        }
        return ready;
    }

    /**
     * Returns false only when the downloader reports that no download is needed, which lets
     * onCreate start the engine immediately; otherwise, including after a NameNotFoundException,
     * it shows the download layout and returns true.
     */
    protected boolean startDownload() {
        boolean started = false;
        Log.i("dreamland", "starting download");
        Intent launchIntent;
        try {
            launchIntent = MainEntity.this.getIntent();
            // The notification intent copies the launch intent's action and categories so tapping
            // it reopens this activity the same way it was first started.
            Intent intentToLaunchThisActivityFromNotification = new Intent(
                    MainEntity.this, MainEntity.this.getClass());
            intentToLaunchThisActivityFromNotification
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification
                        .addCategory(category);
                }
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    MainEntity.this, 0, intentToLaunchThisActivityFromNotification,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // A result of 0 is treated as nothing to download; any other value keeps the download
            // UI path.
            int startResult = DownloaderClientMarshaller
                    .startDownloadServiceIfRequired(MainEntity.this,
                            pendingIntent, ExpDownloaderService.class);
            if (startResult == 0) {
                Log.i("dreamland", "no download required");
                return started;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("dreamland", "initializing download ui");
        setContentView(R.layout.download);
        mLoader = findViewById(R.id.downloader_layout);
        // The completion clears mLoader before starting the engine; it passes a null saved state
        // because the bundle from onCreate is not kept.
        mLoader.setCompletion(new Runnable() {
            @Override
            public void run() {
                mLoader = null;
                startMainLoop(null);
            }
        });
        started = true;
        return started;
    }

    /**
     * Order matters: initSystem runs before the asset and folder setup, and mWindow is created
     * last, so its non-null value marks a fully started engine for the lifecycle and focus
     * callbacks.
     */
    protected void startMainLoop(Bundle savedInstanceState) {
        Log.i("dreamland", "starting activity - debug mode: false");

        initSystem(MainEntity.this, Build.VERSION.RELEASE);

        mAssets = getAssets();
        initAssets(mAssets, mExtOBB);

        // Empty strings stand in for an unavailable internal or external files directory, so
        // initFolder always receives non-null paths.
        String sInternal = "";
        File intRef = getApplicationContext().getFilesDir();
        if (intRef != null) {
            sInternal = intRef.toString();
        }
        String sExternal = "";
        File extRef = getApplicationContext().getExternalFilesDir(null);
        if (extRef != null) {
            sExternal = extRef.toString();
        }
        // Builds the same shared obb directory that readyToLaunch checked, so native code can
        // resolve the "%EXT_OBB%/" prefix against it.
        String pathToOBB = File.separator + "Android" + File.separator
                + "obb" + File.separator;
        String sStoreOBB = Environment.getExternalStorageDirectory().toString()
                + pathToOBB + getPackageName();
        initFolder(sInternal, sExternal, sStoreOBB);

        // Setup failures reported through the listener are only logged; if construction or
        // startSetup throws, mMarket is left null, which onActivityResult and onDestroy check
        // before use.
        try {
            mMarket = new IabHelper(this, Properties.getPublicKey());
            mMarket.enableDebugLogging(false, "dreamland");
            mMarket.enableVerify(true);
            mMarket.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("dreamland", "billing setup failed: " + result);
                    } else {
                        Log.d("dreamland", "billing setup OK");
                    }
                }
            });
        } catch (Exception e) {
            Log.d("dreamland", "billing unavailable");
            mMarket = null;
        }
        // Analytics and both social agents are created only here, so on the download path they
        // stay null until completion and every lifecycle forward null-checks them.
        mAnalytics = new Analytics(MainEntity.this);
        mSocialGP = new SocialAgentGP(MainEntity.this, savedInstanceState);
        mSocialFB = new SocialAgentFB(MainEntity.this, savedInstanceState);

        mWindow = new MainWindow(MainEntity.this);
        mWindow.setFocusable(true);
        mWindow.setFocusableInTouchMode(true);
        // Asks the view to keep its EGL context across onPause, so GL resources need not be
        // rebuilt on every resume.
        mWindow.setPreserveEGLContextOnPause(true);
        setContentView(mWindow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("dreamland", "onCreate at SDK version " + Build.VERSION.RELEASE);
        super.onCreate(savedInstanceState);

        // Kept so getDeviceID can signal the backup manager after it stores a newly generated id.
        mBackup = new BackupManager(this);
        // Created before the expansion check, so it exists on both the download path and the
        // direct path, and onDestroy can always reach it.
        mScheduler = new Scheduler(MainEntity.this, true);

        // If the file is not ready but the downloader reports nothing to fetch, startDownload
        // returns false and the engine starts anyway.
        if (!readyToLaunch()) {
            if (startDownload()) {
                return;
            }
        }
        startMainLoop(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i("dreamland", "onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // mWindow is created only after initSystem, so focus changes during the download phase are
        // not sent to native code.
        if (mWindow != null) {
            nativeGainFocus(hasFocus);
        }
    }

    @Override
    protected void onStart() {
        Log.i("dreamland", "onStart");
        // The download layout is forwarded before super.onStart, while the other helpers are
        // forwarded after it.
        if (mLoader != null) {
            mLoader.onStart(this);
        }
        super.onStart();
        if (mAnalytics != null) {
            mAnalytics.onStart();
        }
        if (mSocialFB != null) {
            mSocialFB.onStart();
        }
        if (mSocialGP != null) {
            mSocialGP.onStart();
        }
    }

    @Override
    protected void onResume() {
        Log.i("dreamland", "onResume");
        super.onResume();
        bActive = true;
        if (mWindow != null) {
            // The view is resumed before native code is told it is active.
            mWindow.onResume();
            nativeSetActive(true);
        }
        if (mAnalytics != null) {
            mAnalytics.onResume();
        }
        if (mSocialFB != null) {
            mSocialFB.onResume();
        }
        if (mSocialGP != null) {
            mSocialGP.onResume();
        }
    }

    @Override
    protected void onPause() {
        Log.i("dreamland", "onPause");
        super.onPause();
        bActive = false;
        if (mWindow != null) {
            // stopActivity runs before the view's own onPause, and again in onStop.
            mWindow.stopActivity();
            mWindow.onPause();
            nativeSetActive(false);
        }
        if (mAnalytics != null) {
            mAnalytics.onPause();
        }
        if (mSocialFB != null) {
            mSocialFB.onPause();
        }
        if (mSocialGP != null) {
            mSocialGP.onPause();
        }
    }

    @Override
    protected void onStop() {
        Log.i("dreamland", "onStop");
        if (mLoader != null) {
            mLoader.onStop(this);
        }
        if (mWindow != null) {
            mWindow.stopActivity();
        }
        super.onStop();
        if (mAnalytics != null) {
            mAnalytics.onStop();
        }
        if (mSocialFB != null) {
            mSocialFB.onStop();
        }
        if (mSocialGP != null) {
            mSocialGP.onStop();
        }
    }

    @Override
    public void onDestroy() {
        Log.i("dreamland", "onDestroy");
        // Scheduler and billing cleanup runs before super.onDestroy, while the other helpers are
        // torn down after it.
        if (mScheduler != null) {
            mScheduler.discardNotificationsOnDestroy();
        }
        if (mMarket != null) {
            mMarket.dispose();
        }
        super.onDestroy();
        if (mAnalytics != null) {
            mAnalytics.onDestroy();
        }
        if (mSocialFB != null) {
            mSocialFB.onDestroy();
        }
        if (mSocialGP != null) {
            mSocialGP.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSocialFB != null) {
            mSocialFB.onSaveInstanceState(outState);
        }
        if (mSocialGP != null) {
            mSocialGP.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("dreamland", "on activity result: " + requestCode + " " + resultCode);
        // Billing gets the first chance at every result; only results it does not claim, or all of
        // them when billing is null, reach super and the other helpers.
        if ((mMarket == null)||(!mMarket.handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
            if (mAnalytics != null) {
                mAnalytics.onActivityResult(requestCode, resultCode, data);
            }
            if (mSocialFB != null) {
                mSocialFB.onActivityResult(requestCode, resultCode, data);
            }
            if (mSocialGP != null) {
                mSocialGP.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public static boolean isActivityRunning() {
        return bActive;
    }

    /**
     * Linear search of the stored JSON array; a null order id or any read or parse error returns
     * false, so a damaged list never blocks a purchase.
     */
    private boolean hasStoredTransactionID(String orderID) {
        boolean found = false;
        if (orderID != null) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences("user_preferences", MODE_PRIVATE);
                JSONArray array = new JSONArray(sharedPrefs.getString(PREF_ORDERS_ID, "[]"));
                for (int i = 0; i < array.length(); ++i) {
                    if (array.getString(i).equals(orderID)) {
                        found = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return found;
    }

    /**
     * Keeps a short rolling history: with 5 stored ids nothing is dropped and the list grows to 6;
     * the next write sees 6, drops index 0 and appends, so the list holds 6 ids from then on. Null
     * ids are ignored.
     */
    private void writeLastTransactionID(String orderID) {
        if (orderID != null) {
            try {
                SharedPreferences sharedPrefs = getSharedPreferences("user_preferences", MODE_PRIVATE);
                JSONArray array = new JSONArray(sharedPrefs.getString(PREF_ORDERS_ID, "[]"));
                if (array.length() > 5) {
                    JSONArray temp = new JSONArray();
                    for (int i = 1; i < array.length(); ++i) {
                        temp.put(array.get(i));
                    }
                    array = temp;
                }
                array.put(orderID);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_ORDERS_ID, array.toString());
                // commit writes synchronously, so a following hasStoredTransactionID sees the new
                // id.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * function to consume purchased item -------------------------------------
     */
    private void consumePurchased(final String purchaseID, final double revenue) {
        // Re-queries inventory to get the Purchase object for purchaseID, consumes it, and only
        // then reports the purchase to analytics and native code.
        Log.i("dreamland", "purchase want consume: " + purchaseID);
        final IabHelper.OnConsumeFinishedListener finishConsume = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.i("dreamland", "purchase consume result: " + result.getResponse());
                // A successful consume still reports -1 when its order id is already stored, so
                // one order is never counted twice; the id is recorded only after a counted
                // success.
                if (result.isSuccess() && !hasStoredTransactionID(purchase.getOrderId())) {
                    Analytics.trackPurchase(purchaseID, revenue, Analytics.PurchaseResult.Purchased);
                    purchaseFinished(1);
                    writeLastTransactionID(purchase.getOrderId());
                } else {
                    Analytics.trackPurchase(purchaseID, revenue, Analytics.PurchaseResult.Error);
                    purchaseFinished(-1);
                }
            }
        };
        final IabHelper.QueryInventoryFinishedListener queryInventory = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.i("dreamland", "purchase query interface result: " + result.getResponse());
                if (result.isSuccess()) {
                    mMarket.consumeAsync(inventory.getPurchase(purchaseID), finishConsume);
                } else {
                    Analytics.trackPurchase(purchaseID, revenue, Analytics.PurchaseResult.Error);
                    purchaseFinished(-1);
                }
            }
        };
        // The inventory query starts on the UI thread, so callers on other threads can use this
        // method.
        runOnUiThread(new Runnable() {
            public void run() {
                mMarket.queryInventoryAsync(queryInventory);
            }
        });
    }

    /*
     * function to launch purchase --------------------------------------------
     */
    public void launchPurchase(String itemToPurchase, boolean consume, double revenue) {
        // Starts the billing flow with request code 10001 and the device id as developer payload;
        // the listener maps the outcome to a purchaseFinished code, possibly after server
        // verification and a consume.
        Log.i("dreamland", "purchase launch: " + itemToPurchase + " want consume: " + consume);
        final String purchaseID = itemToPurchase;
        final double purchaseRevenue = revenue;
        final IabHelper.OnIabPurchaseFinishedListener finishListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                int res = result.getResponse();
                Log.i("dreamland", "purchase finished with result: " + res);

                // The store's cancel code and IabHelper's own cancel code both map to 0 and are
                // tracked as Cancelled.
                if ((res == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)||(res == IabHelper.IABHELPER_USER_CANCELLED)) {
                    Analytics.trackPurchase(purchaseID, purchaseRevenue, Analytics.PurchaseResult.Cancelled);
                    purchaseFinished(0);
                } else {
                    // ITEM_ALREADY_OWNED is accepted along with OK, so an owned but unconsumed
                    // item can still be verified and consumed. The other checks tie the purchase
                    // to this package, the requested sku and this device's payload; for example, a
                    // payload different from getDeviceID() reports -1.
                    boolean bSuccessPrev = ((purchase != null) && ((res == IabHelper.BILLING_RESPONSE_RESULT_OK)||(res == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)));
                    boolean bSuccess = (bSuccessPrev
                        &&(purchase.getPackageName().equals(getPackageName()))
                        &&(purchase.getSku().equals(purchaseID))
                        &&(purchase.getDeveloperPayload().equals(getDeviceID()))
                        &&(!hasStoredTransactionID(purchase.getOrderId()))
                    );
                    if (bSuccess) {
                        final String verifyURL = "https://verify.example/api/v1/";
                        if (verifyURL != null) {
                            String jsonParams = null;
                            try {
                                // Request body carries the package name, store tag, the purchase's
                                // original JSON and signature, and the action; if building it
                                // fails, verifyParams is null.
                                jsonParams = new JSONObject()
                                    .put("game", getPackageName())
                                    .put("store", "google")
                                    .put("receipt", purchase.getOriginalJson())
                                    .put("signature", purchase.getSignature())
                                    .put("action", "receipt.verify")
                                    .toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final String verifyParams = jsonParams;
                            AsyncTask<Void, Void, HttpResponse> loader = new AsyncTask<Void, Void, HttpResponse>() {
                                @Override
                                public HttpResponse doInBackground(Void... params) {
                                    HttpClient httpclient = new DefaultHttpClient();
                                    HttpPost httppost = new HttpPost(verifyURL);
                                    HttpResponse response = null;
                                    try {
                                        httppost.setEntity(new StringEntity(verifyParams));
                                        response = httpclient.execute(httppost);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return response;
                                }
                                @Override
                                protected void onPostExecute(HttpResponse result) {
                                    // Defaults to false, so a null response, a non-JSON body or a
                                    // missing "status" key all end as -1.
                                    boolean responseStatus = false;
                                    try {
                                        String responseString = EntityUtils.toString(result.getEntity());
                                        responseStatus = new JSONObject(responseString).getBoolean("status");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (responseStatus) {
                                        // With consume set, success is reported only after
                                        // consumePurchased finishes its own inventory query and
                                        // consume.
                                        if (consume) {
                                            consumePurchased(purchaseID, purchaseRevenue);
                                        } else {
                                            Analytics.trackPurchase(purchaseID, purchaseRevenue, Analytics.PurchaseResult.Purchased);
                                            purchaseFinished(1);
                                        }
                                    } else {
                                        Analytics.trackPurchase(purchaseID, purchaseRevenue, Analytics.PurchaseResult.Error);
                                        purchaseFinished(-1);
                                    }
                                }
                            };
                            loader.execute();
                        } else {
                            if (consume) {
                                consumePurchased(purchaseID, purchaseRevenue);
                            } else {
                                Analytics.trackPurchase(purchaseID, purchaseRevenue, Analytics.PurchaseResult.Purchased);
                                purchaseFinished(1);
                            }
                        }
                    } else {
                        Analytics.trackPurchase(purchaseID, purchaseRevenue, Analytics.PurchaseResult.Error);
                        purchaseFinished(-1);
                    }
                }
                // Runs after every outcome, cancel and error included, so the engine regains focus
                // once the purchase flow returns.
                nativeGainFocus(true);
            }
        };
        try {
            // Any exception here, including a null mMarket, shows the retry toast and reports -1.
            mMarket.launchPurchaseFlow(this, purchaseID, 10001, finishListener, getDeviceID());
        } catch (Exception e) {
            e.printStackTrace();
            purchaseIsBusy();
            purchaseFinished(-1);
        }
    }

    /*
     * function to check previous purchases -----------------------------------
     */
    public void checkPurchases() {
        // Sends each owned sku to native code, then null as an end marker; the null is also sent
        // when the query fails or throws, so the receiver gets it on each of these paths.
        Log.i("dreamland", "purchase restore");
        final IabHelper.QueryInventoryFinishedListener queryInventory = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.i("dreamland", "purchase restore result: " + result.getResponse());
                if (result.isSuccess()) {
                    List<String> ownedProducts = inventory.getAllOwnedSkus();
                    for (String prodName : ownedProducts) {
                        purchaseRestored(prodName);
                    }
                }
                purchaseRestored(null);
            }
        };
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mMarket.queryInventoryAsync(queryInventory);
                } catch (Exception e) {
                    Log.i("dreamland", "purchase restore illegal state exception");
                    purchaseRestored(null);
                }
            }
        });
    }

    /*
     * function to show purchase indisposition message ------------------------
     */
    public void purchaseIsBusy() {
        // Posted to the UI thread because callers may be on other threads and a Toast must be
        // shown from a looper thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainEntity.this, R.string.iab_retry, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*
     * function to get products descriptions ----------------------------------
     */
    public void getProductInfo(final String[] products) {
        // Requests sku details (the true argument) for exactly the given products and forwards
        // only those with non-null details; unlike checkPurchases, a failed or throwing query
        // reports nothing back.
        Log.i("dreamland", "purchase get info");
        IabHelper.QueryInventoryFinishedListener queryInventory = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.i("dreamland", "purchase get info result: " + result.getResponse());
                if (result.isSuccess()) {
                    for (String prodName : products) {
                        SkuDetails prodInfo = inventory.getSkuDetails(prodName);
                        if (prodInfo != null) {
                            queryProductInfo(prodInfo);
                        }
                    }
                }
            }
        };
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mMarket.queryInventoryAsync(true, Arrays.asList(products), queryInventory);
                } catch (Exception e) {
                    Log.i("dreamland", "purchase get info illegal state exception");
                }
            }
        });
    }

    /*
     * function to get device ID ----------------------------------------------
     */
    public String getDeviceID() {
        // Resolution order: static cache, then the stored id, then the advertising id, then a new
        // random UUID that is stored. An empty advertising id counts as absent, and the prefix is
        // added once when caching, so a stored "abc" is returned as "-g_abc".
        if (deviceID == null) {
            SharedPreferences sharedPrefs = getSharedPreferences("user_preferences", MODE_PRIVATE);
            deviceID = sharedPrefs.getString(PREF_DEVICE_ID, null);
            if (deviceID == null) {
                try {
                    deviceID = AdvertisingIdClient.getAdvertisingIdInfo(this).getId();
                } catch (Exception e) {
                    Log.e("dreamland", "advertising id - not available");
                }
                if ((deviceID != null)&&(deviceID.isEmpty())) {
                    deviceID = null;
                }
            }
            if (deviceID == null) {
                deviceID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_DEVICE_ID, deviceID);
                editor.commit();
                // Tells the backup manager that preferences changed, since a new id has just been
                // written.
                mBackup.dataChanged();
            }
            deviceID = "-g_" + deviceID;
        }
        return deviceID;
    }

    /*
     * function to play video --------------------------------------------------
     */
    public void playVideo(String pathInAssets) {
        // Hands the asset path to VideoPlayer, with this activity as its context.
        Log.i("dreamland", "video - prepare to play: " + pathInAssets);
        VideoPlayer.playVideo(MainEntity.this, pathInAssets);
    }

    /*
     * function to open external link -----------------------------------------
     */
    public void openExternLink(String externLink) {
        Uri externURI = Uri.parse(externLink);
        Intent viewExternURI = new Intent(Intent.ACTION_VIEW, externURI);
        // If no installed app handles the URI, startActivity throws ActivityNotFoundException back
        // to the caller.
        startActivity(viewExternURI);
    }

    /*
     * function to open application page in store -----------------------------
     */
    public void openAppInStore() {
        openExternLink(
            "market://details?id=" + getPackageName());
    }

    /*
     * function to open developer page in store -------------------------------
     */
    public void openDevInStore() {
        // Same path as openAppInStore, but opens a store search by publisher instead of a single
        // app page.
        openExternLink(
                "market://search?q=pub:Example Games");
    }

    /*
     * function to close application ------------------------------------------
     */
    public void closeApplication() {
        // Ends only this activity; the usual onPause, onStop and onDestroy cleanup follows.
        finish();
    }

    /*
     * function to get mutable flag across application activation -------------
     */
    public int getMutableFlag(String id) {
        // Returns 0 when the id was never set. Flags share the file with the device id and order
        // list, so ids must differ from PREF_UNIQUE_ID and PREF_ORDERS_ID, which hold strings.
        SharedPreferences sharedPrefs = getSharedPreferences("user_preferences", MODE_PRIVATE);
        return sharedPrefs.getInt(id, 0);
    }

    /*
     * function to set mutable flag across application activation -------------
     */
    public void setMutableFlag(String id, int key) {
        SharedPreferences sharedPrefs = getSharedPreferences("user_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(id, key);
        // commit writes synchronously, so the value is on disk before this returns and survives
        // restarts.
        editor.commit();
    }
}
