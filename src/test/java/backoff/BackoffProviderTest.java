/*
 * Checks backoff delays under Robolectric. A strategy from BackoffProvider steps through 30, 60
 * and 120 seconds and then gives -1. A TimedBackoff gives 60 seconds once the shadow connectivity
 * service reports a disconnected network.
 */
package backoff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BackoffProviderTest {
    @Test
    public void eachCallerGetsItsOwnStepBackoffOf30_60_120SecondsThenNoMore() {
        BackoffStrategy strategy = BackoffProvider.getStrategy();
        assertEquals(30_000, strategy.nextDelay());
        assertEquals(60_000, strategy.nextDelay());
        assertEquals(120_000, strategy.nextDelay());
        assertEquals(-1, strategy.nextDelay());
        // A fresh strategy starts at 30 s again, so getStrategy must not hand out one that is
        // shared and already used.
        assertEquals(30_000, BackoffProvider.getStrategy().nextDelay());
    }

    @Test
    public void timedBackoffWaitsLongerWithoutANetwork() {
        TimedBackoff backoff = new TimedBackoff();
        assertEquals(30_000, backoff.nextDelay());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a disconnected Wi-Fi one, and the next delay is then expected
        // to be 60 s instead of 30 s.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(60_000, backoff.nextDelay());
    }
}
