/*
 * Stand-in for Google Play services (com.google.android.gms, not served by any registry; on a
 * device it is the Play services app): a Google+ person.
 */
package com.google.android.gms.plus.model.people;

public class Person {
    private final String mId;
    private final String mDisplayName;
    private final Image mImage;

    public Person(String id, String displayName, String imageUrl) {
        mId = id;
        mDisplayName = displayName;
        mImage = (imageUrl != null) ? new Image(imageUrl) : null;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean hasImage() {
        return mImage != null;
    }

    public Image getImage() {
        return mImage;
    }

    public static final class Image {
        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }
}
