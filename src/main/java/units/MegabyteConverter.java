/*
 * Converts a byte count to whole mebibytes and drops any remainder: 3,000,000 bytes gives 2, and
 * zero or negative input gives 0.
 */
package units;

public class MegabyteConverter implements SizeConverter {
    private static final int BYTES_PER_MB = 1024 * 1024;

    @Override
    public long convert(long n) {
        long m = 0;
        if(n > 0){
            m = n >= BYTES_PER_MB ? n / BYTES_PER_MB : 0;
        }
        return m;
    }
}
