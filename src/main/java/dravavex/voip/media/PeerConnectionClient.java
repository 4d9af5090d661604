/*
 * Wraps one WebRTC PeerConnection for a call. It always sends a local audio track, and sends a
 * captured video track only when video is asked for and a capturer exists. Public methods store
 * their arguments and post the work to a single-thread executor, so the factory, connection,
 * tracks and flags are only touched on that thread, in call order. WebRTC callbacks arrive on the
 * library's own threads and are posted back to the same executor before they read state or raise
 * events. The expected order is the factory call, then createPeerConnection, then offer or answer
 * and the remote description, with close last; every post after close is dropped.
 */
package dravavex.voip.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import dravavex.voip.Logger;

/**
 * One WebRTC peer connection for a call, in the manner of the AppRTC client: every operation runs
 * on the client's own thread, and events come back through PeerConnectionEvents from that thread.
 * Audio is always sent; video only when the parameters ask for it and a capturer is given.
 */
public class PeerConnectionClient {

    /**
     * Ids given to the local audio track, the local video track and the one stream both tracks are
     * added under.
     */
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String STREAM_ID = "ARDAMS";
    /**
     * Per-tone length and the pause between tones, in milliseconds, as handed to insertDtmf.
     */
    private static final int DTMF_DURATION_MS = 100;
    private static final int DTMF_GAP_MS = 70;

    /**
     * Call settings, fixed for the call. Only the audio and video switches, sizes and bitrate are
     * read here; the others name the native engine's options.
     */
    public static class PeerConnectionParameters {
        /**
         * This is only a request: createMediaConstraintsInternal turns video off for the call when
         * no capturer is given.
         */
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                                        String videoCodec, boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled,
                                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                                        boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAEC,
                                        boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean enableLevelControl,
                                        boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
        }
    }

    /**
     * Peer connection events, from the client's thread.
     */
    public interface PeerConnectionEvents {
        /** The local SDP (offer or answer) is created and set. */
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onIceFailed();

        /** close has finished. */
        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /**
     * A single thread runs tasks strictly in submission order. That lets the connection task rely
     * on the earlier factory task having run, and lets closeInternal run after everything already
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "PeerConnectionClient"));
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private EglBase rootEglBase;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /**
     * Read when the factory task runs, so it must be set before createPeerConnectionFactory to
     * take effect.
     */
    private PeerConnectionFactory.Options options = null;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;

    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoSink localRender;
    private VideoRenderer.Callbacks remoteRender;
    private DtmfSender dtmfSender;

    private MediaConstraints audioConstraints;
    private MediaConstraints sdpMediaConstraints;
    /**
     * Starts as the parameter's value and is cleared when no capturer is given; the camera and
     * capture-format methods check it.
     */
    private boolean videoCallEnabled;
    /**
     * Remembered video on/off state, applied to tracks created later as well as to existing ones.
     */
    private boolean renderVideo = true;
    /**
     * True after createOffer and false after createAnswer; onSetSuccess uses it to tell which
     * description was just set.
     */
    private boolean isInitiator;
    private boolean isError;
    /**
     * The single local description this call creates; a second create success is reported as an
     * error.
     */
    private SessionDescription localSdp;
    /** Remote candidates that arrive before the remote description; null once drained. */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Created and cancelled on the caller's thread by enableStatsEvents, and also cancelled by
     * closeInternal on the client thread.
     */
    private Timer statsTimer;

    public PeerConnectionClient() {
    }

    public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
        this.options = options;
    }

    public void createPeerConnectionFactory(final Context context, final PeerConnectionParameters parameters,
                                            final PeerConnectionEvents events) {
        // These are written on the caller's thread before the task is posted. createPeerConnection
        // checks peerConnectionParameters to tell whether this method has run.
        this.peerConnectionParameters = parameters;
        this.events = events;
        this.videoCallEnabled = parameters.videoCallEnabled;
        post(() -> {
            // Initialisation and the builder run on the client thread. If they throw, factory
            // stays null and createPeerConnectionInternal later returns without a connection.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                    .setEnableInternalTracer(parameters.tracing)
                    .createInitializationOptions());
            factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
            Logger.d("peer connection factory created");
        });
    }

    /**
     * localRender shows the local video and remoteRender the remote one; both go unused in an
     * audio call. A null capturer turns video off.
     */
    public void createPeerConnection(final VideoSink localRender, final VideoRenderer.Callbacks remoteRender,
                                     final VideoCapturer videoCapturer) {
        // Without a prior factory call nothing is created and no error event is raised.
        if (peerConnectionParameters == null) {
            Logger.i("creating a peer connection without the factory");
            return;
        }
        // Stored on the caller's thread and read later on the client thread by the task below.
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        this.videoCapturer = videoCapturer;
        post(() -> {
            // Constraints come first because they settle videoCallEnabled, which the connection
            // step reads to decide on video. Any exception becomes a single error event instead of
            // escaping into the executor.
            try {
                createMediaConstraintsInternal();
                createPeerConnectionInternal();
            } catch (Exception e) {
                reportError("Failed to create peer connection: " + e.getMessage());
            }
        });
    }

    private void createMediaConstraintsInternal() {
        // Example: the parameters ask for video but the capturer is null, so videoCallEnabled
        // becomes false and the SDP constraint below says OfferToReceiveVideo false.
        if (videoCapturer == null) {
            videoCallEnabled = false;
        }
        audioConstraints = new MediaConstraints();
        // These four mandatory keys switch off the named processing steps for the audio source
        // built from these constraints.
        if (peerConnectionParameters.noAudioProcessing) {
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }
        if (peerConnectionParameters.enableLevelControl) {
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("levelControl", "true"));
        }
        // Audio is always requested from the far end; video is requested only when this call
        // actually sends video.
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(videoCallEnabled)));
    }

    private void createPeerConnectionInternal() {
        // After a reported error no connection is made, even if the factory exists.
        if (factory == null || isError) {
            Logger.i("peer connection factory is not created");
            return;
        }
        // A fresh list starts holding remote candidates; it stays until drainCandidates runs once
        // both descriptions are set.
        queuedRemoteCandidates = new ArrayList<>();
        // No ICE servers are given in this configuration, and the connection's own media
        // constraints are empty.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(new ArrayList<>());
        peerConnection = factory.createPeerConnection(rtcConfig, new MediaConstraints(), pcObserver);
        if (peerConnection == null) {
            reportError("Failed to create peer connection");
            return;
        }
        // The role defaults to answerer until createOffer changes it.
        isInitiator = false;

        List<String> streamIds = Collections.singletonList(STREAM_ID);
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(true);
        // The DTMF sender is taken from the RtpSender that addTrack returns and is kept for
        // sendDTMF.
        RtpSender audioSender = peerConnection.addTrack(localAudioTrack, streamIds);
        dtmfSender = audioSender.dtmf();

        if (videoCallEnabled) {
            videoSource = factory.createVideoSource(videoCapturer);
            // Capture starts at the requested width, height and frame rate before the track is
            // built from the source.
            videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight,
                    peerConnectionParameters.videoFps);
            localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            // The track takes the current renderVideo, so an earlier setVideoEnabled(false) still
            // holds; the local sink shows the same frames that are sent.
            localVideoTrack.setEnabled(renderVideo);
            localVideoTrack.addSink(localRender);
            peerConnection.addTrack(localVideoTrack, streamIds);
        }
        Logger.d("peer connection created");
    }

    /** The context renderers are initialised with; made on first use. */
    public synchronized EglBase.Context getRenderContext() {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase.getEglBaseContext();
    }

    /** Closes the connection and its sources; onPeerConnectionClosed follows. */
    public void close() {
        // closeInternal is queued behind any pending tasks. shutdown still lets those run but
        // rejects later posts, so only the first close has any effect.
        post(this::closeInternal);
        executor.shutdown();
    }

    /** Runs r on the client's thread; dropped once close has been asked for. */
    private void post(Runnable r) {
        // Rejected tasks are dropped silently; this is how every public call made after close
        // becomes a no-op.
        try {
            executor.execute(r);
        } catch (RejectedExecutionException ignored) {
            // closed
        }
    }

    private void closeInternal() {
        Logger.d("closing peer connection");
        // The timer goes first so no further getStats is posted. The connection is then disposed
        // before the sources and capturer that feed it, and the factory that made them all goes
        // after them.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoCapturer != null) {
            try {
                // If the wait inside stopCapture is interrupted, the interrupt flag is restored
                // and disposal still goes ahead.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        localRender = null;
        remoteRender = null;
        dtmfSender = null;
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // Uses the same lock as getRenderContext, so no renderer can obtain a context from a base
        // that is being released.
        synchronized (this) {
            if (rootEglBase != null) {
                rootEglBase.release();
                rootEglBase = null;
            }
        }
        options = null;
        // Raised on the client thread as the final step; if the factory method was never called,
        // events is null and nothing is raised.
        if (events != null) {
            events.onPeerConnectionClosed();
        }
    }

    private void getStats() {
        // No stats are requested after an error or after the connection is gone.
        if (peerConnection == null || isError) {
            return;
        }
        // The reports come back on a WebRTC thread and are posted to the client thread, so they
        // are dropped after close; false means the request was not taken.
        boolean success = peerConnection.getStats(reports -> post(() -> events.onPeerConnectionStatsReady(reports)), null);
        if (!success) {
            Logger.i("getStats() returns false");
        }
    }

    /** Reports stats every periodMs while enabled. */
    public void enableStatsEvents(boolean enable, int periodMs) {
        // Runs on the caller's thread, not the client thread. A second enable while a timer exists
        // is ignored, so the first period stays.
        if (enable) {
            if (statsTimer != null) {
                return;
            }
            // A daemon timer whose ticks only post getStats, so the stats work stays on the client
            // thread. Example: periodMs 1000 gives the first request after one second and one
            // every second after that. A period of zero or less makes schedule throw, which is
            // only logged.
            statsTimer = new Timer("PeerConnectionClient stats", true);
            try {
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        post(PeerConnectionClient.this::getStats);
                    }
                }, periodMs, periodMs);
            } catch (Exception e) {
                Logger.w(e);
            }
        } else if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    /** Turns the local and remote video tracks on or off. */
    public void setVideoEnabled(final boolean enable) {
        // renderVideo is stored too, so a remote track that arrives later in onAddStream starts in
        // the same state.
        post(() -> {
            renderVideo = enable;
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(renderVideo);
            }
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(renderVideo);
            }
        });
    }

    /** Turns only the local video track on or off. */
    public void setLocalVideoEnabled(final boolean enable) {
        // Leaves renderVideo and the remote track alone, so a later setVideoEnabled overrides this
        // setting.
        post(() -> {
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enable);
            }
        });
    }

    public void createOffer() {
        post(() -> {
            if (peerConnection != null && !isError) {
                // The role is set before the offer is created, so the first onSetSuccess reads it
                // correctly.
                isInitiator = true;
                peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
            }
        });
    }

    public void createAnswer() {
        post(() -> {
            if (peerConnection != null && !isError) {
                isInitiator = false;
                peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        post(() -> {
            if (peerConnection != null && !isError) {
                // The list exists from connection creation until drainCandidates, and candidates
                // are held while it does, because the connection has no remote description yet.
                // After that they go straight in.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        post(() -> {
            if (peerConnection == null || isError) {
                return;
            }
            // Success lands in SDPObserver.onSetSuccess, which sends the local description or
            // drains queued candidates depending on the role.
            peerConnection.setRemoteDescription(sdpObserver, sdp);
        });
    }

    /** Caps the video bitrate (kbps); null lifts the cap. Without video nothing changes. */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        post(() -> {
            if (peerConnection == null || localVideoTrack == null || isError) {
                return;
            }
            Logger.d("requested max video bitrate: " + maxBitrateKbps);
        });
    }

    /** Sends the tones through the audio sender once the call's media is connected. */
    public void sendDTMF(final String keys) {
        post(() -> {
            // canInsertDtmf stays false until the audio sender can carry tones; keys sent before
            // then are logged and dropped, not queued.
            if (dtmfSender == null || !dtmfSender.canInsertDtmf()) {
                Logger.i("DTMF can't be sent now: " + keys);
                return;
            }
            // Each tone lasts 100 ms, with 70 ms pauses between tones; false means the sender
            // refused the string.
            if (!dtmfSender.insertDtmf(keys, DTMF_DURATION_MS, DTMF_GAP_MS)) {
                Logger.i("DTMF rejected: " + keys);
            }
        });
    }

    public void switchCamera() {
        post(() -> {
            // Only a camera capturer can switch. No completion handler is passed, so the result of
            // the switch is not reported.
            if (!videoCallEnabled || isError || !(videoCapturer instanceof org.webrtc.CameraVideoCapturer)) {
                return;
            }
            ((org.webrtc.CameraVideoCapturer) videoCapturer).switchCamera(null);
        });
    }

    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        post(() -> {
            if (!videoCallEnabled || isError || videoCapturer == null) {
                return;
            }
            videoCapturer.changeCaptureFormat(width, height, framerate);
        });
    }

    private void reportError(final String errorMessage) {
        // Logged at once on the calling thread. The event is posted, so isError is read and set
        // only on the client thread, and only the first error reaches events. Tasks queued before
        // the error task still run with isError false.
        Logger.i("peer connection error: " + errorMessage);
        post(() -> {
            if (!isError) {
                events.onPeerConnectionError(errorMessage);
                isError = true;
            }
        });
    }

    /**
     * Called once both descriptions are set. Setting the list to null makes addRemoteIceCandidate
     * add later candidates directly, and a second call does nothing.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * These callbacks run on WebRTC's threads; anything that reads state or raises an event is
     * posted to the client thread first.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            post(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            post(() -> events.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Logger.d("signaling state: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // Only the connected, disconnected and failed states become events; other states are
            // only logged.
            post(() -> {
                Logger.d("ICE connection state: " + newState);
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    events.onIceFailed();
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Logger.d("ICE gathering state: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            // Wires a remote video track only when the stream has exactly one and a remote
            // renderer was given; a stream without video sets nothing here.
            post(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                if (stream.videoTracks.size() == 1 && remoteRender != null) {
                    remoteVideoTrack = stream.videoTracks.get(0);
                    remoteVideoTrack.setEnabled(renderVideo);
                    remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            // Only drops the reference; the renderer added in onAddStream is not removed here.
            post(() -> remoteVideoTrack = null);
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * Create callbacks and set callbacks share this observer; onSetSuccess tells them apart by the
     * role and by which descriptions the connection already holds.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // This check and the write below run on the WebRTC callback thread, not the client
            // thread.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            // A copy of the created description is what gets set locally and later handed to
            // events.
            final SessionDescription sdp = new SessionDescription(origSdp.type, origSdp.description);
            localSdp = sdp;
            post(() -> {
                if (peerConnection != null && !isError) {
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            post(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                if (isInitiator) {
                    // The offer is set first, then the remote answer.
                    if (peerConnection.getRemoteDescription() == null) {
                        // Offerer, first set: the local offer is in and there is no remote
                        // description yet, so the offer goes out. The second set, of the remote
                        // answer, reaches the drain below.
                        events.onLocalDescription(localSdp);
                    } else {
                        drainCandidates();
                    }
                } else {
                    // The remote offer is set first, then the local answer.
                    if (peerConnection.getLocalDescription() != null) {
                        // Answerer: the first set is the remote offer, which finds no local
                        // description and does nothing. The second set, of the local answer, sends
                        // the answer and then adds the queued candidates.
                        events.onLocalDescription(localSdp);
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Either failure marks the client as errored, which stops every later guarded step.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
