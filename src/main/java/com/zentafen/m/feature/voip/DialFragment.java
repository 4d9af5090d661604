/*
 * Main in-call screen, offering keypad, mute, speaker, minimize and hang-up buttons plus a call
 * timer and a network tip. onViewCreated binds the views and restores the mute, speaker and timer
 * state from the controller's call state, so recreating the screen shows the same call. Clicks
 * flip button selection, apply the change through CallApi and write it back to the call state,
 * then report user activity to the controller. The public update methods let outside code push
 * call and network status into the views.
 */
package com.zentafen.m.feature.voip;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zentafen.m.R;
import com.calneno.common.util.statusbar.StatusBarUtils;

import org.apache.cordova.LOG;

import dravavex.voip.CallApi;

public class DialFragment extends BaseVOIPFragment implements View.OnClickListener {

    private ImageView keyboardButton;
    private ImageView muteButton;
    private ImageView handsFreeButton;
    private ImageView minimizeButton;
    private ImageView hangUpButton;
    private TextView networkTipView;
    private Chronometer callTimer;
    private TextView tipView;

    public static DialFragment newInstance() {
        DialFragment fragment = new DialFragment();
        return fragment;
    }

    public DialFragment() {
    }

    /**
     * Chronometer counts from a base on the SystemClock.elapsedRealtime clock, so a positive base
     * must be on that clock; any other value, such as the -1 from updateCallStatus, starts
     * counting from 00:00 now.
     */
    private void startTimer(long base) {
        if (base > 0) {
            callTimer.setBase(base);
        } else {
            callTimer.setBase(SystemClock.elapsedRealtime());
        }
        setTimerRunning(true);
    }

    private void setTimerRunning(boolean running) {
        if (running) {
            callTimer.start();
            callTimer.setVisibility(View.VISIBLE);
        } else {
            callTimer.stop();
            callTimer.setVisibility(View.GONE);
        }
    }

    public void setHandsFreeSelected(boolean selected) {
        handsFreeButton.setSelected(selected);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dial;
    }

    public void setHandsFreeEnabled(boolean enabled) {
        handsFreeButton.setEnabled(enabled);
    }

    /**
     * The gray icon is a plain drawable used when the speaker is unavailable; otherwise the
     * selector drawable follows the selected state.
     */
    public void updateHandsFreeIcon(boolean gray) {
        if (gray) {
            handsFreeButton.setImageResource(R.drawable.icon_hands_free_gray);
        } else {
            handsFreeButton.setImageResource(R.drawable.selector_icon_hands_free);
        }
    }

    /**
     * 更新网络状态提示
     *
     * @param status
     */
    public void updateNetworkTip(int status) {
        // This can be called before the view exists, so a missing tip view is simply skipped.
        if (networkTipView == null) {
            return;
        }
        // Statuses 1 and 2 hide the tip and 3 and 4 show it; any other value leaves visibility
        // unchanged, though the text is still reset below.
        switch (status) {
            case 1:
            case 2:
                networkTipView.setVisibility(View.GONE);
                break;
            case 3:
            case 4:
                networkTipView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        networkTipView.setText(getActivity().getResources().getString(R.string.voip_network_tip));
    }

    public void updateCallStatus(int status) {
        // getString throws when the fragment is detached, so updates arriving then are dropped.
        if (!isAdded()) {
            return;
        }
        String tip = "";
        // Status 4 restarts the timer from zero and status 1 stops and hides it; other statuses
        // leave the tip empty, so the old text stays.
        switch (status) {
            case 4:
                tip = getString(R.string.call_calling);
                startTimer(-1);
                break;
            case 1:
                tip = getString(R.string.call_network_not_available2);
                setTimerRunning(false);
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_keyboard_iv:
                //跳转键盘
                openFragment(DialKeyBoardFragment.newInstance());
                break;
            case R.id.call_mute_iv: {
                //静音
                boolean isMute = !muteButton.isSelected();
                muteButton.setSelected(isMute);
                CallApi.enableAudio(!isMute);
                getCallController().getCallState().setMute(isMute);
                break;
            }
            case R.id.call_hand_free_iv: {
                //免提
                boolean isHandsFree = !handsFreeButton.isSelected();
                handsFreeButton.setSelected(isHandsFree);
                CallApi.enableSpeaker(isHandsFree);
                getCallController().getCallState().setSpeaker(isHandsFree);
                break;
            }
            case R.id.call_minimize_iv:
                //最小化
                getVoipActivity().closeCall(false);
                return;
            case R.id.call_hand_up_iv:
                //挂断
                callTimer.stop();
                LOG.d("CallListener", "---> handup");
                getVoipActivity().closeCall(true);
                break;
            default:
                break;
        }
        // This runs after the keypad, mute, speaker and hang-up actions, and also for any other
        // view id.
        getCallController().onUserAction();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View topContainer = view.findViewById(R.id.top_container);
        // The status bar height is added to the layout's own top padding so the top controls sit
        // below the status bar.
        int paddingTop = topContainer.getPaddingTop() + StatusBarUtils.getStatusBarHeight(getContext().getApplicationContext());
        topContainer.setPadding(topContainer.getPaddingLeft(), paddingTop, topContainer.getPaddingRight(), topContainer.getPaddingBottom());

        keyboardButton = (ImageView) view.findViewById(R.id.call_keyboard_iv);
        keyboardButton.setOnClickListener(this);
        muteButton = (ImageView) view.findViewById(R.id.call_mute_iv);
        muteButton.setOnClickListener(this);
        handsFreeButton = (ImageView) view.findViewById(R.id.call_hand_free_iv);
        handsFreeButton.setOnClickListener(this);
        minimizeButton = (ImageView) view.findViewById(R.id.call_minimize_iv);
        minimizeButton.setOnClickListener(this);
        hangUpButton = (ImageView) view.findViewById(R.id.call_hand_up_iv);
        hangUpButton.setOnClickListener(this);
        networkTipView = (TextView) view.findViewById(R.id.network_tip);
        tipView = (TextView) view.findViewById(R.id.tip);
        callTimer = (Chronometer) view.findViewById(R.id.chronometer);

        // An active call resumes its timer from the stored start time instead of restarting at
        // zero.
        if (getCallController().getCallState().isActive()) {
            tipView.setText(R.string.call_calling);
            startTimer(getCallController().getCallState().getStartTime());
        }

        // When the speaker is unavailable, the button is disabled, shown unselected and grayed,
        // whatever the stored speaker flag says.
        boolean handsFreeEnabled = getCallController().getCallState().isSpeakerEnable();
        handsFreeButton.setEnabled(handsFreeEnabled);
        if (handsFreeEnabled) {
            handsFreeButton.setSelected(getCallController().getCallState().isSpeaker());
            updateHandsFreeIcon(false);
        } else {
            handsFreeButton.setSelected(false);
            updateHandsFreeIcon(true);
        }
        muteButton.setSelected(getCallController().getCallState().isMute());
    }
}
