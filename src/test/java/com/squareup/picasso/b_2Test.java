package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import okio.Okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class b_2Test {
    private static Request request(String uri) {
        return new Request.Builder(Uri.parse(uri)).build();
    }

    @Test
    public void androidAssetRequestLoadsTheAsset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        b_2 assets = new b_2(context);
        Request logo = request("file:///android_asset/images/android-logo-mask.png");
        assertTrue(assets.canHandleRequest(logo));
        assertFalse(assets.canHandleRequest(request("file:///sdcard/android_asset/x.png")));
        assertFalse(assets.canHandleRequest(request("file:///")));
        RequestHandler.Result result = assets.load(logo, 0);
        assertEquals(Picasso.LoadedFrom.DISK, result.getLoadedFrom());
        try (InputStream expected = context.getAssets().open("images/android-logo-mask.png")) {
            assertArrayEquals(Okio.buffer(Okio.source(expected)).readByteArray(), Okio.buffer(result.getSource()).readByteArray());
        }
    }
}
