package com.renvevex.tzapp.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    private static Size[] sizes(int... wh) {
        Size[] s = new Size[wh.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = new Size(wh[2 * i], wh[2 * i + 1]);
        return s;
    }

    /** Preview size for a 1080x1920 view, picSize 2000, videoWidth 500 (the camera screen's values). */
    private static Size choose(int... wh) {
        return CameraUtils.chooseSize(sizes(wh), 1080, 1920, 2000, 500);
    }

    @Test
    public void choosesPreviewSize() {
        // Same ratio, width above videoWidth: the last in camera order that reaches picSize...
        assertEquals(new Size(2560, 1440), choose(1280, 720, 3840, 2160, 2560, 1440, 1920, 1080, 480, 270));
        // ...else the last one of that ratio (480x270 is too narrow).
        assertEquals(new Size(1280, 720), choose(1920, 1080, 1280, 720, 480, 270));
        // No same ratio: the closest ratio with width strictly between 500 and 2000.
        assertEquals(new Size(1000, 600), choose(2400, 1300, 1600, 1200, 1000, 600, 450, 250));
        // None fits.
        assertNull(choose(4000, 3000, 2000, 1100, 320, 240));
        // findClosestSize takes the exact swapped size first, whatever its width.
        assertEquals(new Size(3000, 1000), CameraUtils.findClosestSize(sizes(1600, 1000, 3000, 1000), 1000, 3000, 2000, 500));
    }
}
