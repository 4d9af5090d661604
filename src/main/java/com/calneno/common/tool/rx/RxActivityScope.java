/*
 * Decides when a chain bound to an activity may run: at once if the activity is already created,
 * on ON_CREATE if not, and never once it is destroyed. Chains that must wait are held in this
 * scope's Registry, which the lifecycle observer later releases or disposes.
 */
package com.calneno.common.tool.rx;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * The life of an activity as an {@link RxScope}: alive from its creation until it is destroyed.
 * A chain bound to it gets the activity.
 */
public class RxActivityScope implements RxScope {

    private final Activity activity;
    private final RxScope.Registry registry = new RxScope.Registry();

    private RxActivityScope(Activity activity) {
        this.activity = activity;
    }

    public static RxActivityScope of(Activity activity) {
        return new RxActivityScope(activity);
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onAlive(RxChain<?> chain) {
        // A destroyed activity ends the chain before it ever runs.
        if (activity == null || activity.isDestroyed()) {
            chain.dispose();
            return;
        }
        // With no lifecycle to watch, the chain runs at once.
        if (!(activity instanceof LifecycleOwner)) {
            chain.emit();
            return;
        }
        Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
        // CREATED or any later state counts as alive, so a chain subscribed from onCreate onward
        // runs immediately.
        boolean alive = lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED);
        registry.onAlive(chain, alive);
        if (!alive) {
            // Added only when a chain has to wait; the observer removes itself on ON_DESTROY.
            lifecycle.addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_CREATE) {
                        registry.alive();
                    } else if (event == Lifecycle.Event.ON_DESTROY) {
                        registry.dispose();
                        owner.getLifecycle().removeObserver(this);
                    }
                }
            });
        }
    }
}
