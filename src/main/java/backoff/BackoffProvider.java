/*
 * Gives out backoff strategies from a lazily created singleton; each getStrategy call builds a new
 * StepBackoff, so callers never share an attempt count.
 */
package backoff;

public class BackoffProvider {
    private static volatile BackoffProvider instance;
    private final boolean enabled = true;

    private BackoffProvider() {
    }

    private BackoffStrategy createStrategy() {
        return new StepBackoff();
    }

    /** A new StepBackoff for each caller, with its own attempt count. */
    public static BackoffStrategy getStrategy() {
        return getInstance().currentStrategy();
    }

    private BackoffStrategy currentStrategy() {
        return createStrategy();
    }

    public static BackoffProvider getInstance(){
        if (instance == null){
            synchronized (BackoffProvider.class){
                // Rechecked under the lock so that two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new BackoffProvider();
                }
            }
        }
        return instance;
    }
}
