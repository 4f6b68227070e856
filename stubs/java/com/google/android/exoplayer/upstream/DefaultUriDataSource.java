/* Stand-in for ExoPlayer r1 (player and renderer, not served): reads a URI over HTTP(S), sending the user agent. A
 * response other than 2xx is an error. */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource {
    private final String mUserAgent;

    public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
        mUserAgent = userAgent;
    }

    public InputStream open(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setRequestProperty("User-Agent", mUserAgent);
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("Response code " + code + " for " + uri);
        }
        return connection.getInputStream();
    }
}
