/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): its sign-in screen, where the
 * user picks the device's account for the app. Started for result by a sign-in resolution, it
 * signs the app in and answers RESULT_OK.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayServicesDevice.setSignedIn(getApplicationContext(), true);
        setResult(RESULT_OK);
        finish();
    }
}
