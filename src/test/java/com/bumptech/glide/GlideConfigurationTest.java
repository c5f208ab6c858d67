package com.bumptech.glide;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In Glide's package, to read the decode format that Glide was set up with. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideInTheAppAppliesTheAppsModule() {
        // Glide 3's own default is PREFER_RGB_565; the app's module, found in its manifest, asks for ARGB.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, Glide.get(RuntimeEnvironment.getApplication()).getDecodeFormat());
    }
}
