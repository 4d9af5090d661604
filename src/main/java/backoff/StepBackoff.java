/*
 * Yields retry delays in milliseconds that grow with each call: 30000, then 60000, then 120000,
 * and -1 from the fourth call on.
 */
package backoff;

public class StepBackoff implements BackoffStrategy{
    private static final int MAX_ATTEMPTS = 3;
    private static final long FIRST_DELAY_MS = 30 * 1000;
    private static final long SECOND_DELAY_MS = 60 * 1000;
    private static final long THIRD_DELAY_MS = 120 * 1000;
    private int attempts = 0;

    @Override
    public long nextDelay() {
        // The count goes up before the check, so the fourth call sees 4 and returns -1, and
        // nothing here resets it.
        attempts++;
        if (attempts > MAX_ATTEMPTS) return -1;
        switch (attempts){
            case 1:
                return FIRST_DELAY_MS;
            case 2:
                return SECOND_DELAY_MS;
            case 3:
                return THIRD_DELAY_MS;
            default:
                return -1;
        }
    }
}
