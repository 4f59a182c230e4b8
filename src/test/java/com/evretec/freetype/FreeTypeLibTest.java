/*
 * Loads a real font file from the host into the native FreeType wrapper and checks the packed
 * bitmaps it renders; the first test needs the font at the path in FONT.
 */
package com.evretec.freetype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** Plain JUnit: the native library loads into one class loader only, so not under Robolectric. */
public class FreeTypeLibTest {

    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    private static int height(byte[] bitmap) {
        // A bitmap starts with width and height as big-endian ints, followed by rows padded to
        // whole bytes. For example, width 10 and height 12 give 2 bytes per row and 8 + 24 = 32
        // bytes in all.
        int width = ByteBuffer.wrap(bitmap).getInt(0);
        int height = ByteBuffer.wrap(bitmap).getInt(4);
        assertEquals(8 + (width + 7) / 8 * height, bitmap.length);
        return height;
    }

    @Test
    public void rendersACharacterAsAMonoBitmap() {
        FreeTypeLib lib = new FreeTypeLib();
        assertEquals(0, lib.init(FONT));
        byte[] small = lib.getCharMonoBitmap('Ж', 16);
        byte[] large = lib.getCharMonoBitmap('Ж', 48);
        assertTrue(height(small) > 0);
        assertTrue(height(large) > height(small));
        int dark = 0;
        // Counts the set bits after the 8-byte header to show that some pixels are dark.
        for (int i = 8; i < small.length; i++) {
            dark += Integer.bitCount(small[i] & 0xFF);
        }
        assertTrue(dark > 0);
        assertEquals(0, lib.deinit());
    }

    @Test
    public void initOfAMissingFontFails() {
        assertNotEquals(0, new FreeTypeLib().init("/no/such/font.ttf"));
    }
}
