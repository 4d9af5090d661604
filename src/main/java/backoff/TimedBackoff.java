/*
 * Picks a retry delay from network state on every call: 30 seconds when NetworkUtil reports the
 * network available, otherwise 60 seconds, with no attempt count.
 */
package backoff;

import com.calneno.common.util.NetworkUtil;

public class TimedBackoff implements BackoffStrategy{
    private static final long SHORT_DELAY_MS = 30 * 1000;
    private static final long LONG_DELAY_MS = 60 * 1000;

    @Override
    public long nextDelay() {
        if(NetworkUtil.isNetworkAvailable()){
            return SHORT_DELAY_MS;
        } else {
            return LONG_DELAY_MS;
        }
    }
}
