/*
 * Defines the contract between a lifetime and the chains bound to it, with Registry as a reusable
 * holder for chains that wait for the lifetime to begin. A scope reports its current state through
 * onAlive, then calls alive() when it begins and dispose() when it ends.
 */
package com.calneno.common.tool.rx;

import java.util.ArrayList;
import java.util.List;

/**
 * A lifetime that {@link RxChain}s bind to: a chain runs once its scope is alive and is disposed
 * when the scope ends.
 */
public interface RxScope {

    /** Runs the chain when the scope is (or becomes) alive; disposes it when the scope ends. */
    void onAlive(RxChain<?> chain);

    /** Keeps the chains waiting on a scope. */
    final class Registry {
        private final List<RxChain<?>> waiting = new ArrayList<>();
        /**
         * Once true it stays true, so any chain arriving later is disposed at once.
         */
        private boolean ended;

        /** Runs the chain now if alive, else keeps it until {@link #alive()}. */
        public synchronized void onAlive(RxChain<?> chain, boolean aliveNow) {
            if (ended) {
                chain.dispose();
            } else if (aliveNow) {
                chain.emit();
            } else {
                waiting.add(chain);
            }
        }

        /** The scope became alive: runs the waiting chains. */
        public void alive() {
            List<RxChain<?>> chains;
            // The list is copied and cleared under the lock, and the chains are emitted outside
            // it, so their work never runs while the registry is locked.
            synchronized (this) {
                chains = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (RxChain<?> chain : chains) {
                chain.emit();
            }
        }

        /** The scope ended: disposes the waiting chains and any bound later. */
        public void dispose() {
            List<RxChain<?>> chains;
            synchronized (this) {
                // Set under the same lock as the copy, so no chain can slip into waiting between
                // the two.
                ended = true;
                chains = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (RxChain<?> chain : chains) {
                chain.dispose();
            }
        }
    }
}
