/*
 * Sends data events without losing any. On the main thread, setValue runs at once. From other
 * threads, each event is posted as its own task, so all of them are set, in sending order.
 */
package com.calneno.common.framework.livevw;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

/**
 * LiveData of {@link ActionEvent}s. {@link #send(Object)} delivers data from any thread without
 * losing any: each value is set on the main thread in order (postValue keeps only the last).
 */
public class ActionLiveData<T> extends MutableLiveData<ActionEvent<T>> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Delivers the data as a data event. */
    public void send(T data) {
        ActionEvent<T> event = new ActionEvent<>(data);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(event);
        } else {
            MAIN.post(() -> setValue(event));
        }
    }
}
