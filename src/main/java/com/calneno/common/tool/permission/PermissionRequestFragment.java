/*
 * Adds a fragment with no view to the activity, asks the system for the given permissions from
 * onCreate, and turns the per-permission answers into a denied list plus a never-ask-again flag
 * for its listener. The listener is kept only in a field, so a fragment the system recreates has
 * no one to report to and removes itself. After the answer, the listener is cleared and the
 * fragment removed, so each request reports at most once.
 */
package com.calneno.common.tool.permission;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment without a view that asks the system for permissions on behalf of
 * {@link PermissionBuilder} and removes itself when the answer comes.
 */
public class PermissionRequestFragment extends Fragment {

    interface ResultListener {
        void onResult(List<String> denied, boolean neverAskAgain);
    }

    /**
     * Ties the answer in onRequestPermissionsResult to this fragment's own request; results with
     * any other code are ignored.
     */
    private static final int REQUEST_CODE = 0x5e17;
    private static final String ARG_PERMISSIONS = "permissions";

    private ResultListener listener;

    static void request(FragmentActivity activity, String[] permissions, ResultListener listener) {
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PERMISSIONS, permissions);
        fragment.setArguments(args);
        fragment.listener = listener;
        FragmentManager fm = activity.getSupportFragmentManager();
        // The tag includes the fragment's identity hash, so requests in flight at the same time
        // get distinct tags. commitAllowingStateLoss lets the request go ahead even after the
        // activity has saved its state.
        fm.beginTransaction().add(fragment, "permission_request_" + System.identityHashCode(fragment)).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            // Re-created by the system without its caller: nothing to report to.
            remove();
            return;
        }
        // Only the first creation asks; without this check a restored instance would start a
        // second system dialog.
        if (savedInstanceState == null) {
            String[] permissions = requireArguments().getStringArray(ARG_PERMISSIONS);
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<>();
        if (permissions.length == 0) {
            // The request was interrupted: none of the asked permissions were granted.
            String[] requested = requireArguments().getStringArray(ARG_PERMISSIONS);
            if (requested != null) {
                for (String permission : requested) {
                    denied.add(permission);
                }
            }
        }
        // Set when any refused permission has no rationale to show, which after a refusal means
        // the system will not ask again. An interrupted request leaves it false.
        boolean neverAskAgain = false;
        for (int i = 0; i < permissions.length; i++) {
            // A missing grant result counts as a refusal.
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                denied.add(permissions[i]);
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    neverAskAgain = true;
                }
            }
        }
        // The listener is taken and cleared before reporting, so a repeated result cannot reach it
        // twice.
        ResultListener l = listener;
        listener = null;
        remove();
        if (l != null) {
            l.onResult(denied, neverAskAgain);
        }
    }

    private void remove() {
        // Skipped once the fragment is detached, since there is no manager left to remove it from.
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
