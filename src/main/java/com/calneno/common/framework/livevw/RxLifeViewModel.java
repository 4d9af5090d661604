/*
 * Hands each bound chain to its registry along with whether the model is still alive, and disposes
 * the registry when cleared.
 */
package com.calneno.common.framework.livevw;

import com.calneno.common.tool.rx.RxChain;
import com.calneno.common.tool.rx.RxScope;

/**
 * A {@link LifeViewModel} that is also an {@link RxScope}: chains bound to it run while it lives
 * and are dropped when it is cleared.
 */
public class RxLifeViewModel extends LifeViewModel implements RxScope {

    private final RxScope.Registry registry = new RxScope.Registry();

    @Override
    public void onAlive(RxChain<?> chain) {
        registry.onAlive(chain, !isCleared());
    }

    @Override
    protected void onCleared() {
        // super runs first, so isCleared is already true before the registry is disposed.
        super.onCleared();
        registry.dispose();
    }
}
