/*
 * Manages call audio through a small state machine. The constructor picks the default device.
 * start saves the current mode, speaker and mute settings, takes transient voice-call focus,
 * enters communication mode and listens for headset plugs, and stop undoes each of these. Routing
 * is decided in updateAudioDeviceState, which recomputes the available devices, chooses one and
 * applies it through setAudioDeviceInternal. It calls the events listener only when the choice or
 * the set changed, and both the headset receiver and setDefaultAudioDevice feed into it.
 */
package dravavex.voip.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import dravavex.voip.Logger;

/**
 * Audio routing for a call over Android's AudioManager, in the manner of the AppRTC one:
 * communication mode and audio focus while running, a wired headset when one is plugged in,
 * otherwise the default device (the earpiece, or the speakerphone on devices without one).
 * start and stop save and restore the audio settings the call changes.
 */
public class AppRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public enum AudioManagerState { UNINITIALIZED, PREINITIALIZED, RUNNING }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context apprtcContext;
    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    private AudioManagerState amState;
    /**
     * Stays MODE_INVALID until start saves the real mode, and stop restores only after a start, so
     * the invalid value is never written back.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    private boolean hasWiredHeadset;

    private AudioDevice defaultAudioDevice;
    private AudioDevice selectedAudioDevice;
    /**
     * Reset to NONE on start; updateAudioDeviceState swaps SPEAKER_PHONE and WIRED_HEADSET in it
     * as a headset comes and goes.
     */
    private AudioDevice userSelectedAudioDevice;
    /**
     * Replaced rather than changed on each update, so this class never alters a set it has already
     * handed to the listener.
     */
    private Set<AudioDevice> audioDevices = new HashSet<>();

    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_HEADSET_PLUG carries state 1 when plugged and 0 when unplugged; a missing
            // extra counts as unplugged.
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            updateAudioDeviceState();
        }
    };

    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            focusChange -> Logger.d("audio focus change: " + focusChange);

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        apprtcContext = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A device without telephony has no earpiece by this test, so it defaults to the
        // speakerphone.
        defaultAudioDevice = hasEarpiece() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
        amState = AudioManagerState.UNINITIALIZED;
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        // A second start while running is ignored, so the settings saved by the first start are
        // not overwritten with the call's own mode.
        if (amState == AudioManagerState.RUNNING) {
            Logger.i("AudioManager is already active");
            return;
        }
        this.audioManagerEvents = audioManagerEvents;
        amState = AudioManagerState.RUNNING;

        // Saved before anything is changed, so stop can put back exactly what was there.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        hasWiredHeadset = hasWiredHeadset();

        int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // A refused focus request is only logged; the call carries on in communication mode.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.i("audio focus request failed");
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Unmutes for the call; the earlier mute state is already saved for stop.
        setMicrophoneMute(false);

        userSelectedAudioDevice = AudioDevice.NONE;
        selectedAudioDevice = AudioDevice.NONE;
        // Clearing makes the first update see a changed set, so the listener is always told the
        // initial device.
        audioDevices.clear();
        updateAudioDeviceState();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // From API 33 a receiver must declare its export flag; the system's headset-plug broadcast
        // still reaches a not-exported receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            apprtcContext.registerReceiver(wiredHeadsetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            apprtcContext.registerReceiver(wiredHeadsetReceiver, filter);
        }
    }

    public void stop() {
        if (amState != AudioManagerState.RUNNING) {
            return;
        }
        // The state flips first, so a repeated stop returns at once.
        amState = AudioManagerState.UNINITIALIZED;
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is ignored so that restoring the settings below still runs.
            apprtcContext.unregisterReceiver(wiredHeadsetReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Puts back the values start saved: speaker and mute, then mode, then focus.
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        audioManagerEvents = null;
    }

    /** The device used when no headset is plugged in; the earpiece only where there is one. */
    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        // For example, EARPIECE on a device without telephony becomes SPEAKER_PHONE. WIRED_HEADSET
        // or NONE is rejected by the next check, which leaves the default unchanged.
        if (defaultDevice == AudioDevice.EARPIECE && !hasEarpiece()) {
            defaultDevice = AudioDevice.SPEAKER_PHONE;
        }
        if (defaultDevice != AudioDevice.SPEAKER_PHONE && defaultDevice != AudioDevice.EARPIECE) {
            Logger.i("invalid default audio device: " + defaultDevice);
            return;
        }
        defaultAudioDevice = defaultDevice;
        // Applied at once only while running; otherwise the next start picks it up.
        if (amState == AudioManagerState.RUNNING) {
            updateAudioDeviceState();
        }
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    public void setSpeakerphoneOn(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public void setMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    private boolean hasEarpiece() {
        // A device with telephony is treated as having an earpiece.
        return apprtcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @SuppressWarnings("deprecation")
    private boolean hasWiredHeadset() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Only the speakerphone flag is switched; earpiece, headset and bluetooth all just turn the
     * speaker off and leave routing to the system.
     */
    private void setAudioDeviceInternal(AudioDevice device) {
        switch (device) {
            case SPEAKER_PHONE:
                setSpeakerphoneOn(true);
                break;
            case EARPIECE:
            case WIRED_HEADSET:
            case BLUETOOTH:
                setSpeakerphoneOn(false);
                break;
            default:
                break;
        }
        selectedAudioDevice = device;
    }

    /** Rebuilds the device list and picks: a wired headset, else the user's choice, else the default. */
    public void updateAudioDeviceState() {
        // For example, a phone with no headset gets {SPEAKER_PHONE, EARPIECE}, and plugging one in
        // gives {WIRED_HEADSET}; that set differs, so the listener fires.
        Set<AudioDevice> newAudioDevices = new HashSet<>();
        if (hasWiredHeadset) {
            newAudioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            newAudioDevices.add(AudioDevice.SPEAKER_PHONE);
            if (hasEarpiece()) {
                newAudioDevices.add(AudioDevice.EARPIECE);
            }
        }
        boolean audioDeviceSetUpdated = !audioDevices.equals(newAudioDevices);
        audioDevices = newAudioDevices;

        // A user who chose the speaker and then plugs in a headset is moved to the headset;
        // unplugging moves them back to the speaker, not to the default.
        if (hasWiredHeadset && userSelectedAudioDevice == AudioDevice.SPEAKER_PHONE) {
            userSelectedAudioDevice = AudioDevice.WIRED_HEADSET;
        }
        if (!hasWiredHeadset && userSelectedAudioDevice == AudioDevice.WIRED_HEADSET) {
            userSelectedAudioDevice = AudioDevice.SPEAKER_PHONE;
        }

        AudioDevice newAudioDevice;
        // A headset always wins, whatever the user chose.
        if (hasWiredHeadset) {
            newAudioDevice = AudioDevice.WIRED_HEADSET;
        } else if (userSelectedAudioDevice != null && userSelectedAudioDevice != AudioDevice.NONE
                && audioDevices.contains(userSelectedAudioDevice)) {
            newAudioDevice = userSelectedAudioDevice;
        } else {
            newAudioDevice = defaultAudioDevice;
        }
        // Applies and reports only when the device or the set changed, so repeated plug broadcasts
        // with the same state make no call.
        if (newAudioDevice != selectedAudioDevice || audioDeviceSetUpdated) {
            setAudioDeviceInternal(newAudioDevice);
            Logger.d("audio device: " + selectedAudioDevice + " of " + audioDevices);
            if (audioManagerEvents != null) {
                audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, audioDevices);
            }
        }
    }
}
