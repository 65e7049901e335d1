/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): the device's side. Whether the Play services app
 * is installed (the package manager), the device's Google account, its people and advertising id
 * (device.json beside this class), and whether this app has signed in with the account (the
 * app's preferences "gms_account").
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public final class PlayServicesDevice {
    public static final String PACKAGE = "com.google.android.gms";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static JSONObject data() {
        try {
            InputStream in = PlayServicesDevice.class.getResourceAsStream("device.json");
            JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            return data;
        } catch (Exception e) {
            throw new IllegalStateException("device.json", e);
        }
    }

    public static boolean isSignedIn(Context context) {
        return context.getSharedPreferences("gms_account", Context.MODE_PRIVATE).getBoolean("signed_in", false);
    }

    public static void setSignedIn(Context context, boolean signedIn) {
        context.getSharedPreferences("gms_account", Context.MODE_PRIVATE).edit().putBoolean("signed_in", signedIn).commit();
    }
}
