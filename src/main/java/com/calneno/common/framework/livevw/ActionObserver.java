package com.calneno.common.framework.livevw;

import androidx.lifecycle.Observer;

/**
 * An observer of any {@link ActionLiveData}.
 */
@SuppressWarnings("rawtypes")
public interface ActionObserver extends Observer<ActionEvent> {
}
