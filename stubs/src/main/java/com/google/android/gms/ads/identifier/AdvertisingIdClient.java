/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): the device's advertising id, from
 * device.json; without the Play services app it throws as the real client does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.PlayServicesDevice;

import java.io.IOException;

public class AdvertisingIdClient {

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException {
        if (!PlayServicesDevice.isInstalled(context)) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        return new Info(PlayServicesDevice.data().optString("advertisingId"));
    }
}
