/*
 * Base for the VOIP call screens: a subclass supplies its layout id, which is inflated here. It
 * also reaches the hosting VOIPActivity and its CallController through a cast of getActivity(). It
 * is valid only while attached to a VOIPActivity.
 */
package com.zentafen.m.feature.voip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseVOIPFragment extends Fragment {
    protected abstract int getLayoutId();

    /**
     * A null fragment is ignored rather than passed to the activity.
     */
    protected void openFragment(BaseVOIPFragment fragment) {
        if (fragment != null)
            getVoipActivity().addFragment(fragment);
    }

    public final VOIPActivity getVoipActivity() {
        return (VOIPActivity) getActivity();
    }

    protected CallController getCallController() {
        return getVoipActivity().getCallController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }
}
