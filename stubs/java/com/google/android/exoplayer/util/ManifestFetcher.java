/* Stand-in for ExoPlayer r1 (player and renderer, not served): loads and parses a manifest off the main thread and reports
 * the result on the given looper. */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String mManifestUri;
    private final DefaultUriDataSource mDataSource;
    private final UriLoadable.Parser<T> mParser;

    public ManifestFetcher(String manifestUri, DefaultUriDataSource dataSource, UriLoadable.Parser<T> parser) {
        mManifestUri = manifestUri;
        mDataSource = dataSource;
        mParser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream inputStream = mDataSource.open(mManifestUri)) {
                    // The parser always gets the requested URI, even after an HTTP redirect,
                    // unlike ExoPlayer, which passes the URI the data was finally read from.
                    final T manifest = mParser.parse(mManifestUri, inputStream);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e instanceof IOException ? (IOException) e : new IOException(e));
                        }
                    });
                }
            }
        }, "ManifestFetcher").start();
    }
}
