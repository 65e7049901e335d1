/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): the Google+ people API, answered
 * from the device's account and people in device.json. A load while the client is not connected
 * ends with status SIGN_IN_REQUIRED.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.PlayServicesDevice;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class People {

    public static final class LoadPeopleResult {
        private final Status mStatus;
        private final PersonBuffer mPersonBuffer;

        LoadPeopleResult(int statusCode, List<Person> people) {
            mStatus = new Status(statusCode);
            mPersonBuffer = new PersonBuffer(people);
        }

        public Status getStatus() {
            return mStatus;
        }

        public PersonBuffer getPersonBuffer() {
            return mPersonBuffer;
        }

        public void release() {
        }
    }

    private static Person person(JSONObject data) {
        return new Person(data.optString("id"), data.optString("displayName"), data.optString("image", null));
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return load(client, false, null);
    }

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        return load(client, true, Arrays.asList(personIds));
    }

    private PendingResult<LoadPeopleResult> load(GoogleApiClient client, boolean withAccount, List<String> ids) {
        List<Person> found = new ArrayList<Person>();
        if (!client.isConnected()) {
            return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(CommonStatusCodes.SIGN_IN_REQUIRED, found));
        }
        JSONObject device = PlayServicesDevice.data();
        JSONArray people = device.optJSONArray("people");
        if (withAccount) {
            people.put(device.optJSONObject("account"));
        }
        for (int i = 0; i < people.length(); ++i) {
            Person person = person(people.optJSONObject(i));
            if ((ids == null) || ids.contains(person.getId())) {
                found.add(person);
            }
        }
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(CommonStatusCodes.SUCCESS, found));
    }

    /** The signed-in user, or null while the client is not connected. */
    public Person getCurrentPerson(GoogleApiClient client) {
        return client.isConnected() ? person(PlayServicesDevice.data().optJSONObject("account")) : null;
    }
}
