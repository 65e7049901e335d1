/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): thrown where the Play services app is
 * missing.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
