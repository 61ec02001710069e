package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

/**
 * A request handler for assets.
 */
class b_2 extends RequestHandler {
    // Length of the "file:///android_asset/" prefix
    private static final int ASSET_PREFIX_LENGTH = 22;

    private final Object lock = new Object();

    private final Context context;

    private AssetManager assetManager;

    b_2(Context context) {
        this.context = context;
    }

    static String getFilePath(Request request) {
        return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }

    @Override
    public boolean canHandleRequest(Request request) {
        Uri uri = request.uri;
        // The isEmpty check must come first, so that get(0) is never called on a URI with no path.
        return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // Double-checked locking: the fast path skips the lock once the manager is set, and the
        // inner check stops two threads from both fetching it.
        if (assetManager == null) {
            synchronized (lock) {
                if (assetManager == null) {
                    assetManager = context.getAssets();
                }
            }
        }

        // The opened asset stream is wrapped by the Source, and whoever reads and closes that
        // Source also closes the stream.
        Source source = Okio.source(assetManager.open(getFilePath(request)));
        return new Result(source, Picasso.LoadedFrom.DISK);
    }
}
