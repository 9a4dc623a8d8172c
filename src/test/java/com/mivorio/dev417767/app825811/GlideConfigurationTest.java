/*
 * Checks that creating the Glide singleton for the Robolectric application leaves it decoding
 * images as ARGB_8888, which the test reads from Glide's declared decodeFormat field by
 * reflection.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // If the field is renamed or removed, getDeclaredField throws NoSuchFieldException and the
        // test errors instead of passing.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        // Needed so get() can read the field even when it is not public.
        format.setAccessible(true);
        // Glide 3.7's own default is PREFER_RGB_565; only the module changes it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
