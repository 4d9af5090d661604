/*
 * Holds one consumer and one value and delivers the value at most once, on the main thread.
 * subscribe hands the chain to its scope, which calls emit when the scope is alive or dispose when
 * it ends. emit rechecks the flags on the main thread, so a dispose that lands first wins.
 */
package com.calneno.common.tool.rx;

import android.os.Handler;
import android.os.Looper;

/**
 * A piece of work run on the main thread once the scope it is bound to is alive, and never after
 * the scope has ended: {@code RxChain.create().bindLifecycle(scope).subscribe(value -> ...)}.
 * The subscriber receives the scope's value (e.g. the activity); a chain without a scope runs at
 * once.
 */
public class RxChain<T> {

    /** Receives the value a chain emits. */
    public interface Consumer<T> {
        void accept(T value);
    }

    /**
     * One handler shared by all chains, used to move work from other threads onto the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RxScope scope;
    private Consumer<? super T> consumer;
    /**
     * The activity when the chain is bound to an RxActivityScope; with any other scope or none, it
     * stays null.
     */
    private T value;
    private boolean disposed;
    private boolean emitted;

    public static <T> RxChain<T> create() {
        return new RxChain<>();
    }

    @SuppressWarnings("unchecked")
    public RxChain<T> bindLifecycle(RxScope scope) {
        this.scope = scope;
        if (scope instanceof RxActivityScope) {
            // The cast is unchecked, so the consumer's type must accept the Activity.
            value = (T) ((RxActivityScope) scope).getActivity();
        }
        return this;
    }

    /** Starts the chain; the consumer is called on the main thread at most once. */
    public RxChain<T> subscribe(Consumer<? super T> consumer) {
        this.consumer = consumer;
        runOnMain(() -> {
            // Without a scope, the consumer runs as soon as this block runs.
            if (scope == null) {
                emit();
            } else {
                scope.onAlive(this);
            }
        });
        return this;
    }

    /** Stops the chain; the consumer won't be called. */
    public void dispose() {
        disposed = true;
    }

    void emit() {
        runOnMain(() -> {
            // Checked on the main thread right before the consumer, so a second emit or an earlier
            // dispose prevents the call.
            if (disposed || emitted || consumer == null) {
                return;
            }
            emitted = true;
            consumer.accept(value);
        });
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the work runs inline instead of being posted, so a subscribe from the
        // main thread can deliver before it returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
