package backoff;

/**
 * How long to wait before the next retry.
 */
public interface BackoffStrategy {

    /**
     * The delay in milliseconds before the next attempt, or -1 when no further attempt should be
     * made.
     */
    long nextDelay();
}
