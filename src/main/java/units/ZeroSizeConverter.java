/*
 * A SizeConverter that ignores its input and always returns 0.
 */
package units;

public class ZeroSizeConverter implements SizeConverter {
    @Override public long convert(long n) {
        return 0L;
    }
}
