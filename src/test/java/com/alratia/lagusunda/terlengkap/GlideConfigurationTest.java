/*
 * Checks that Glide, built from the application context, applies the app's module so that it
 * decodes with ARGB_8888.
 */
package com.alratia.lagusunda.terlengkap;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
        // Glide 3 defaults to RGB_565; only the module's options make it ARGB_8888.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The test reads Glide's private decodeFormat field by name, so it depends on that
        // internal field name and not on any public setting.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
