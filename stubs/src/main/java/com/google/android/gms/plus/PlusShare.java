/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): the Google+ share screen, an intent
 * to start for result, with the text, content and call to action of the post and its recipients.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {
    public static final String EXTRA_RECIPIENT_IDS = "com.google.android.apps.plus.RECIPIENT_IDS";
    public static final String EXTRA_CALL_TO_ACTION = "com.google.android.apps.plus.CALL_TO_ACTION";
    public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
    public static final String EXTRA_CONTENT_DEEP_LINK_ID = "com.google.android.apps.plus.CONTENT_DEEP_LINK_ID";

    public static Person createPerson(String id, String displayName) {
        return new Person(id, displayName, null);
    }

    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setPackage("com.google.android.apps.plus");

        public Builder(Activity launchingActivity) {
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            mIntent.putExtra(EXTRA_CALL_TO_ACTION, new String[] {label, uri.toString(), deepLinkId});
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra(EXTRA_CONTENT_URL, uri.toString());
            return this;
        }

        /**
         * Only the deep-link ID is put in the intent; title, description and thumbnailUri are
         * dropped here, whereas Play services attaches them to the content of the post.
         */
        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            mIntent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, deepLinkId);
            return this;
        }

        public Builder setRecipients(Person user, List<Person> recipientList) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Person person : recipientList) {
                ids.add(person.getId());
            }
            mIntent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
