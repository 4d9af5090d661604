/*
 * Records in a volatile flag that the ViewModel was cleared, so background work checking isCleared
 * from another thread sees the change. The flag is set before super.onCleared runs.
 */
package com.calneno.common.framework.livevw;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ViewModel;

/**
 * A ViewModel that can also watch its screen's lifecycle (add it with
 * {@code getLifecycle().addObserver(viewModel)} and mark methods with {@code @OnLifecycleEvent}),
 * and knows whether it has been cleared, so work finishing late can drop its result.
 */
public class LifeViewModel extends ViewModel implements LifecycleObserver {

    private volatile boolean cleared;

    /** True once the owner is gone for good. */
    public boolean isCleared() {
        return cleared;
    }

    @Override
    protected void onCleared() {
        cleared = true;
        super.onCleared();
    }
}
