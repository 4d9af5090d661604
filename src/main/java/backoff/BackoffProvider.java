package backoff;

public class BackoffProvider {
    private static volatile BackoffProvider instance;
    private final boolean enabled = true;
    /**
     * Built once with the provider; getStrategy hands each caller its own StepBackoff and attempt count.
     */
    private final BackoffStrategy strategy = createStrategy();

    private BackoffProvider() {
    }

    private BackoffStrategy createStrategy() {
        return new StepBackoff();
    }

    public static BackoffStrategy getStrategy() {
        return getInstance().currentStrategy();
    }

    private BackoffStrategy currentStrategy() {
        return createStrategy();
    }

    public static BackoffProvider getInstance(){
        // Double-checked locking; volatile ensures other threads see the fully built instance.
        if (instance == null){
            synchronized (BackoffProvider.class){
                if (instance == null) {
                    instance = new BackoffProvider();
                }
            }
        }
        return instance;
    }
}
