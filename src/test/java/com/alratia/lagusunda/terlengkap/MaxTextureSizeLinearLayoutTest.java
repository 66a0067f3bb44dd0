/*
 * Inflates the audio_main layout, whose root is a MaxTextureSizeLinearLayout, and draws it once on
 * a stub hardware-accelerated canvas. The root must copy the canvas's maximum bitmap size into
 * MaxTextureSize's static width and height and then turn off its own drawing.
 */
package com.alratia.lagusunda.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {
    @Test
    public void theScreensRootRecordsTheLimitOnItsFirstHardwareDrawThenStopsDrawing() {
        MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout) LayoutInflater
                .from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio_main, null);
        // The width and height differ, 4096 and 2048, so swapping the two limits would fail the
        // asserts.
        root.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
        assertTrue(root.willNotDraw());
    }
}
