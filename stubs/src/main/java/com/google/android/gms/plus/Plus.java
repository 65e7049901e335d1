/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): Google+ sign-in and people.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.PlayServicesDevice;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People PeopleApi = new People();
    public static final AccountApi AccountApi = new AccountApi();

    public static final class AccountApi {
        /** Signs the app out of the account; the next connect asks for sign-in again. */
        public void clearDefaultAccount(GoogleApiClient client) {
            PlayServicesDevice.setSignedIn(client.getContext(), false);
        }
    }
}
