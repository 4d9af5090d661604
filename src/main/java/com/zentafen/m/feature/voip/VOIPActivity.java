/*
 * Runs the in-call screen on top of CallController. onCreate attaches to the controller, starts a
 * call only when none is under way, adds the dial screen once and listens for headset plugs. The
 * controller then calls onCallStateChanged, onNetworkStat and onCallError on the main thread, and
 * each forwards to DialFragment only while its view exists. onDestroy undoes the registration and
 * the attachment but leaves the call running; only closeCall(true) ends it.
 */
package com.zentafen.m.feature.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zentafen.m.R;

/**
 * The in-call screen: hosts DialFragment (and the keypad over it) and shows the call's progress.
 * Starting it places the call described by the VoipInfo extra unless a call is already under way,
 * in which case it shows that call. Leaving it without hanging up keeps the call running.
 */
public class VOIPActivity extends AppCompatActivity {

    private static final String TAG_DIAL = "dial";
    /** How long an ended call's message stays before the screen closes. */
    private static final long CLOSE_DELAY_MS = 2000;

    /**
     * Used only for the delayed finish after a failed call, and emptied in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CallController callController;
    private boolean headsetReceiverRegistered;

    public static Intent newIntent(Context context, VoipInfo voipInfo) {
        Intent intent = new Intent(context, VOIPActivity.class);
        intent.putExtra(VoipInfo.KEY_VOIP_INFO, voipInfo);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs a new task, so application or
            // service contexts get this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_HEADSET_PLUG puts 1 in its state extra when a headset is plugged in and 0
            // when it is removed; a missing extra counts as unplugged.
            onHeadsetChanged(intent.getIntExtra("state", 0) == 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_voip);
        callController = CallController.getInstance();
        // Attaching before the call starts means the state events the controller posts find this
        // screen.
        callController.attach(this);

        // A call already under way, for example one whose screen was minimised, is shown as it is,
        // and the intent's VoipInfo is ignored.
        boolean ongoing = callController.getCallState().isCalling();
        if (!ongoing) {
            VoipInfo voipInfo = (VoipInfo) getIntent().getSerializableExtra(VoipInfo.KEY_VOIP_INFO);
            if (voipInfo == null) {
                // Without the extra, the call uses the state saved on the account.
                voipInfo = VoipInfo.getInstance();
            }
            // The state is set before the screen is built, so it shows the new call.
            if (!callController.startCall(this, voipInfo)) {
                Toast.makeText(getApplicationContext(), R.string.voip_permission_denied, Toast.LENGTH_LONG).show();
                // Returning here skips the receiver registration, so headsetReceiverRegistered
                // stays false and onDestroy does not unregister a receiver that was never
                // registered.
                finish();
                return;
            }
        }
        // On re-creation the fragment manager restores DialFragment itself, and adding it again
        // would stack a second copy. commitNow makes the fragment available at once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.voip_container, DialFragment.newInstance(), TAG_DIAL)
                    .commitNow();
        }
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // From API 33 on, the receiver is registered as not exported, so only the system and this
        // app can deliver to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(headsetReceiver, headsetFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(headsetReceiver, headsetFilter);
        }
        headsetReceiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        // Pending delayed finishes are dropped so they cannot run after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        if (headsetReceiverRegistered) {
            unregisterReceiver(headsetReceiver);
        }
        if (callController != null) {
            callController.detach(this);
        }
        super.onDestroy();
    }

    public CallController getCallController() {
        return callController;
    }

    /** Shows a screen over the current one; back returns to it. */
    public void addFragment(BaseVOIPFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.voip_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Leaves the screen: hanging up ends the call first, otherwise the call goes on in the
     * background (minimised) and the VoIP link brings the screen back.
     */
    public void closeCall(boolean hangUp) {
        if (hangUp) {
            callController.hangUp();
        } else {
            // The saved state records that the screen was left while the call kept running.
            callController.getCallState().setDestroyActivity(true);
            VoipInfo.saveInstance(callController.getCallState());
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the screens added through addFragment; with none left, it minimises
        // the call instead of hanging up.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            closeCall(false);
        }
    }

    private DialFragment dialFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DIAL);
        // A DialFragment with no view, not yet created or already gone, counts as absent, so
        // callers can use getView without a null check.
        return fragment instanceof DialFragment && fragment.getView() != null ? (DialFragment) fragment : null;
    }

    // ---- call events, on the main thread ----

    void onCallStateChanged(int state, int endCode) {
        DialFragment dial = dialFragment();
        if (state == CallController.STATE_RINGING) {
            if (dial != null) {
                TextView tip = dial.getView().findViewById(R.id.tip);
                tip.setText(R.string.call_ringing);
            }
        } else if (state == CallController.STATE_CONNECTED) {
            if (dial != null) {
                dial.updateCallStatus(4);
            }
            // The keypad, when open, shows the running time too.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialKeyBoardFragment && fragment.getView() != null) {
                    ((DialKeyBoardFragment) fragment).showCallTimer();
                }
            }
        } else if (state == CallController.STATE_CLOSED) {
            if (endCode == CallController.END_REMOTE_REJECT) {
                Toast.makeText(getApplicationContext(), R.string.call_refused, Toast.LENGTH_LONG).show();
            }
            // For a negative end code, finishing waits CLOSE_DELAY_MS, 2000 ms. A normal or
            // refused end closes at once; for example, code 2 shows the refusal toast and finishes
            // immediately.
            if (endCode < 0) {
                // The error stays on screen for a moment.
                handler.postDelayed(this::finish, CLOSE_DELAY_MS);
            } else {
                finish();
            }
        }
    }

    void onNetworkStat(int level) {
        DialFragment dial = dialFragment();
        if (dial != null) {
            dial.updateNetworkTip(level);
        }
    }

    void onCallError(int code) {
        DialFragment dial = dialFragment();
        if (dial != null) {
            // 1: the network is gone; the timer stops.
            dial.updateCallStatus(1);
        }
    }

    /** A plugged-in headset takes the sound, so the speaker button is off and greyed until it is out. */
    private void onHeadsetChanged(boolean plugged) {
        VoipInfo info = callController.getCallState();
        // Unplugging enables the speaker button again but does not switch the speaker back on.
        // Both the shared state and the dial view are updated, the view only while it exists.
        info.setSpeakerEnable(!plugged);
        if (plugged) {
            info.setSpeaker(false);
        }
        DialFragment dial = dialFragment();
        if (dial != null) {
            dial.setHandsFreeEnabled(!plugged);
            dial.updateHandsFreeIcon(plugged);
            if (plugged) {
                dial.setHandsFreeSelected(false);
            }
        }
    }
}
