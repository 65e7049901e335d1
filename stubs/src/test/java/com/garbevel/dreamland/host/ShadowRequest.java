/*
 * Host part for the Facebook SDK (the real one): it sets chunked streaming on each Graph
 * connection, which Android's HttpURLConnection ignores for a GET and the JVM's refuses ("cannot
 * write to a URLConnection if doOutput=false"). Here the SDK's connections are made as it makes
 * them, without that setting.
 */
package com.garbevel.dreamland.host;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(Request.class)
public class ShadowRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
