/*
 * Checks small value helpers: ColorUtils blending, XYZ-to-sRGB conversion and alpha setting;
 * CompatInsets equality, its shared EMPTY instance and conversion to and from the platform Insets;
 * Pair equality with null members; Unit's text; and the fact that SynchronizedLazyImpl runs its
 * initializer once when two threads ask for the value together.
 */
package lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Insets;

import app.graphics.util.ColorUtils;
import app.graphics.util.CompatInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    @Test
    public void colors() {
        // Half-opaque red over opaque blue: r = 255*128/255, b = 255*127/255, alpha stays 255.
        assertEquals(0xFF80007F, ColorUtils.blendOver(0x80FF0000, 0xFF0000FF));
        // An opaque top color hides the bottom one completely.
        assertEquals(0xFF123456, ColorUtils.blendOver(0xFF123456, 0xFF654321));
        // Two fully transparent colors blend to 0 in every channel, alpha included.
        assertEquals(0, ColorUtils.blendOver(0x00FF0000, 0x000000FF));
        // D65 white, 20% grey (gamma: 1.055 * 0.2^(1/2.4) - 0.055 = 0.4845), the linear toe
        // (12.92 * 0.002), sRGB red's primary, and an out-of-gamut green clamped per channel.
        assertEquals(0xFFFFFFFF, ColorUtils.xyzToRgb(95.047, 100, 108.883));
        // 0.4845 * 255 = 123.55, which rounds to 124, or 0x7C.
        assertEquals(0xFF7C7C7C, ColorUtils.xyzToRgb(19.0094, 20, 21.7766));
        // 0.02584 * 255 = 6.59, which rounds to 7.
        assertEquals(0xFF070707, ColorUtils.xyzToRgb(0.19, 0.2, 0.218));
        assertEquals(0xFFFF0000, ColorUtils.xyzToRgb(41.24, 21.26, 1.93));
        assertEquals(0xFF00FF00, ColorUtils.xyzToRgb(0, 100, 0));
        // Only the alpha byte is replaced; the RGB bytes stay as they were.
        assertEquals(0xFF123456, ColorUtils.withAlpha(0x80123456, 255));
        assertEquals(0x00123456, ColorUtils.withAlpha(0xFF123456, 0));
        try {
            // 256 lies outside 0..255, so an IllegalArgumentException is expected.
            ColorUtils.withAlpha(0, 256);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void insets() {
        // assertSame shows that all-zero insets return the one shared EMPTY object, not an equal
        // copy.
        assertSame(CompatInsets.EMPTY, CompatInsets.of(0, 0, 0, 0));
        assertSame(CompatInsets.EMPTY, CompatInsets.fromPlatform(Insets.NONE));
        CompatInsets i = CompatInsets.of(1, 2, 3, 4);
        assertEquals(new CompatInsets(1, 2, 3, 4), i);
        assertEquals(new CompatInsets(1, 2, 3, 4).hashCode(), i.hashCode());
        // Sides are compared by position, so reversed values are not equal.
        assertNotEquals(CompatInsets.of(4, 3, 2, 1), i);
        assertNotEquals(CompatInsets.of(1, 2, 3, 5), i);
        // The conversion round-trips: to the platform type and back gives an equal value.
        assertEquals(Insets.of(1, 2, 3, 4), i.toPlatform());
        assertEquals(i, CompatInsets.fromPlatform(i.toPlatform()));
        assertEquals("Insets{left=1, top=2, right=3, bottom=4}", i.toString());
    }

    @Test
    public void pairAndUnit() {
        // A null first member is allowed, and equals and hashCode must handle it.
        Pair<String, Integer> p = new Pair<>(null, 1);
        assertEquals(new Pair<>(null, 1), p);
        assertEquals(new Pair<>(null, 1).hashCode(), p.hashCode());
        assertNotEquals(new Pair<>("a", 1), p);
        // Checking both directions covers a null member on either side of equals.
        assertNotEquals(p, new Pair<>("a", 1));
        assertNotEquals(new Pair<>(null, null), p);
        assertEquals("(null, 1)", p.toString());
        assertEquals("kotlin.Unit", Unit.INSTANCE.toString());
    }

    @Test
    public void lazyValueIsComputedOnceAcrossThreads() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The 200 ms sleep keeps the first initialization running while the other thread asks for
        // the value, so a run count of 1 shows that the second caller waited instead of running
        // the initializer again.
        SynchronizedLazyImpl<Object> lazy = new SynchronizedLazyImpl<>(() -> {
            runs.incrementAndGet();
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            return "v" + runs.get();
        });
        // Before the first getValue, toString reports that the value is not ready.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        Object[] seen = new Object[1];
        Thread other = new Thread(() -> seen[0] = lazy.getValue());
        other.start();
        Object mine = lazy.getValue();
        other.join();
        assertEquals(1, runs.get());
        assertEquals("v1", mine);
        // Both threads get the very same object.
        assertSame(mine, seen[0]);
        assertSame(mine, lazy.getValue());
        assertEquals("v1", lazy.toString());
    }
}
