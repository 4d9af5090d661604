/*
 * Checks that the provider always returns the same converter, and that this converter divides a
 * byte count by 1024*1024 with integer division.
 */
package units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SizeConverterProviderTest {
    @Test
    public void providerHandsOutOneTruncatingMegabyteConverter() {
        SizeConverter c = SizeConverterProvider.getConverter();
        assertSame(c, SizeConverterProvider.getConverter());
        // 3*1048576-1 bytes is just under 3 MiB, so dividing by 1048576 gives 2; -5 gives 0.
        assertEquals(2, c.convert(3 * 1024 * 1024 - 1));
        assertEquals(0, c.convert(1024 * 1024 - 1));
        assertEquals(0, c.convert(-5));
    }
}
