/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Offer/answer, ICE and stats as the real connection reports them, without media:
 * <ul>
 * <li>createOffer/createAnswer write a plain SDP (audio, and video when a video track was added);
 * the answer picks the first codec of the remote offer that the stand-in knows.</li>
 * <li>After the local description is set, two host candidates on 127.0.0.1 are gathered (a UDP one
 * on a real socket, and a TCP one), then gathering completes.</li>
 * <li>With both descriptions set and a remote media address known (from a remote candidate or the
 * remote c=/m= lines), ICE goes CHECKING then CONNECTED.</li>
 * <li>While connected, a consent check runs each second. It fails while Android reports no active
 * network: the first failure gives DISCONNECTED, the third in a row FAILED; a check that passes
 * again after DISCONNECTED gives CONNECTED.</li>
 * <li>DTMF goes out as RFC 4733 packets to the remote media address; stats count those packets.</li>
 * </ul>
 * All work and all observer calls run on the factory's signaling thread.
 */
public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onRenegotiationNeeded();
    }

    static final long CONSENT_INTERVAL_MS = 1000;
    static final int CONSENT_MISSES_TO_FAIL = 3;

    private static final int DTMF_PAYLOAD = 126;
    /** Payload type, rtpmap; offered in this order. */
    private static final String[][] AUDIO_CODECS = {
            {"111", "opus/48000/2"}, {"103", "ISAC/16000"}, {"9", "G722/8000"},
            {"0", "PCMU/8000"}, {"8", "PCMA/8000"}};

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final SecureRandom random = new SecureRandom();
    private final DatagramSocket mediaSocket;
    private final List<RtpSender> senders = new ArrayList<>();
    private final long ssrc;
    private final String iceUfrag;
    private final String icePwd;
    private final String fingerprint;

    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private SignalingState signalingState = SignalingState.STABLE;
    private volatile boolean closed;

    private InetSocketAddress remoteMedia;
    private int remoteDtmfPayload = -1;
    /** The remote offer's audio payloads in order, with their rtpmaps (null for static ones). */
    private final Map<String, String> remoteAudioCodecs = new LinkedHashMap<>();

    private ScheduledExecutorService consentTimer;
    private int consentMisses;

    private int rtpSeq;
    private long rtpTimestamp;
    private long packetsSent;
    private long bytesSent;

    /**
     * Binds a real UDP socket on loopback only, and the fingerprint is random bytes rather than
     * the hash of a certificate, as it is in the real library.
     */
    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) throws IOException {
        this.factory = factory;
        this.observer = observer;
        this.mediaSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.ssrc = random.nextInt() & 0xffffffffL;
        this.iceUfrag = randomToken(4);
        this.icePwd = randomToken(22);
        byte[] fp = new byte[32];
        random.nextBytes(fp);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fp.length; i++) {
            b.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", fp[i]));
        }
        this.fingerprint = b.toString();
        this.rtpSeq = random.nextInt(0x7fff);
    }

    private String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    private void post(Runnable r) {
        try {
            factory.signalingThread.execute(r);
        } catch (RejectedExecutionException ignored) {
            // the factory was disposed
        }
    }

    /**
     * streamIds is ignored and no renegotiation is signalled; the real library ties the track to
     * those streams and fires onRenegotiationNeeded.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track,
                track instanceof AudioTrack ? new DtmfSender(this) : null);
        synchronized (senders) {
            senders.add(sender);
        }
        return sender;
    }

    public boolean addStream(MediaStream stream) {
        for (AudioTrack t : stream.audioTracks) {
            addTrack(t, Collections.singletonList(stream.label()));
        }
        for (VideoTrack t : stream.videoTracks) {
            addTrack(t, Collections.singletonList(stream.label()));
        }
        return true;
    }

    public List<RtpSender> getSenders() {
        synchronized (senders) {
            return new ArrayList<>(senders);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /**
     * constraints are ignored here, so options such as OfferToReceiveVideo change nothing, unlike
     * the real library.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildDescription(null)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SessionDescription remote = remoteDescription;
            if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer needs a remote offer");
                return;
            }
            String codec = null;
            for (Map.Entry<String, String> e : remoteAudioCodecs.entrySet()) {
                if (knownCodec(e.getKey(), e.getValue()) != null) {
                    codec = e.getKey();
                    break;
                }
            }
            if (codec == null) {
                sdpObserver.onCreateFailure("No common audio codec");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildDescription(codec)));
        });
    }

    /**
     * The SDP is stored without parsing or checking; the real library rejects malformed
     * descriptions.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed");
                return;
            }
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (iceGatheringState == IceGatheringState.NEW) {
                gatherCandidates();
            }
            checkConnectivity();
        });
    }

    /**
     * Requires an audio m-line, which the real library does not, and checks no other section.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed");
                return;
            }
            if (!parseRemote(sdp.description)) {
                sdpObserver.onSetFailure("Failed to parse the remote description: no audio section");
                return;
            }
            remoteDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            checkConnectivity();
        });
    }

    /**
     * Always returns true and uses only the first UDP candidate as the media address; the real
     * library returns false when a candidate cannot be added, such as before a remote description.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> {
            if (remoteMedia == null) {
                remoteMedia = udpAddress(candidate.sdp);
            }
            checkConnectivity();
        });
        return true;
    }

    /**
     * Removes nothing and always returns true.
     */
    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return true;
    }

    /**
     * The track argument is ignored, and the receive figures and googRtt are fixed; the real
     * report reflects measured traffic.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> {
            double now = System.currentTimeMillis();
            StatsReport send = new StatsReport("ssrc_" + ssrc + "_send", "ssrc", now, new StatsReport.Value[]{
                    new StatsReport.Value("ssrc", String.valueOf(ssrc)),
                    new StatsReport.Value("mediaType", "audio"),
                    new StatsReport.Value("bytesSent", String.valueOf(bytesSent)),
                    new StatsReport.Value("packetsSent", String.valueOf(packetsSent)),
                    new StatsReport.Value("packetsLost", "0"),
                    new StatsReport.Value("googRtt", "1"),
                    new StatsReport.Value("googJitterReceived", "0")});
            StatsReport recv = new StatsReport("ssrc_" + (ssrc ^ 1) + "_recv", "ssrc", now, new StatsReport.Value[]{
                    new StatsReport.Value("mediaType", "audio"),
                    new StatsReport.Value("bytesReceived", "0"),
                    new StatsReport.Value("packetsReceived", "0"),
                    new StatsReport.Value("packetsLost", "0"),
                    new StatsReport.Value("googJitterBufferMs", "0")});
            statsObserver.onComplete(new StatsReport[]{send, recv});
        });
        return true;
    }

    /** Synchronous, as in the real library: returns once the connection is closed. */
    public void close() {
        if (closed) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Runnable r = () -> {
            if (!closed) {
                closed = true;
                stopConsentChecks();
                mediaSocket.close();
                setIceConnectionState(IceConnectionState.CLOSED);
                setSignalingState(SignalingState.CLOSED);
            }
            done.countDown();
        };
        try {
            factory.signalingThread.execute(r);
            done.await(5, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            closed = true;
            mediaSocket.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only closes; the real dispose also frees the native connection and its streams, after which
     * the object must not be used.
     */
    public void dispose() {
        close();
    }

    // ---- internals, on the signaling thread ----

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void setIceConnectionState(IceConnectionState state) {
        if (iceConnectionState != state) {
            iceConnectionState = state;
            observer.onIceConnectionChange(state);
        }
    }

    /**
     * Ignores the configured ICE servers: only host candidates on loopback, and the TCP one names
     * port 9 with no socket behind it, whereas the real library also gathers server-reflexive and
     * relay candidates.
     */
    private void gatherCandidates() {
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                + mediaSocket.getLocalPort() + " typ host generation 0"));
        observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0"));
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * Declares CONNECTED once both descriptions and a remote address are known and the network is
     * up, without the STUN checks to the peer that the real ICE agent sends.
     */
    private void checkConnectivity() {
        if (closed || localDescription == null || remoteDescription == null) {
            return;
        }
        if (iceConnectionState == IceConnectionState.NEW) {
            setIceConnectionState(IceConnectionState.CHECKING);
        }
        if (iceConnectionState == IceConnectionState.CHECKING && remoteMedia != null && networkUp()) {
            setIceConnectionState(IceConnectionState.CONNECTED);
            startConsentChecks();
        }
    }

    private void startConsentChecks() {
        if (consentTimer != null) {
            return;
        }
        consentTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ice_consent");
            t.setDaemon(true);
            return t;
        });
        consentTimer.scheduleAtFixedRate(() -> post(this::checkConsent),
                CONSENT_INTERVAL_MS, CONSENT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopConsentChecks() {
        if (consentTimer != null) {
            consentTimer.shutdownNow();
            consentTimer = null;
        }
    }

    /**
     * Consent follows only Android's active network state; the real library sends STUN consent
     * requests to the peer, so a silent peer fails there but not here.
     */
    private void checkConsent() {
        if (closed || iceConnectionState == IceConnectionState.FAILED) {
            return;
        }
        if (networkUp()) {
            consentMisses = 0;
            if (iceConnectionState == IceConnectionState.DISCONNECTED) {
                setIceConnectionState(IceConnectionState.CONNECTED);
            }
            return;
        }
        consentMisses++;
        if (iceConnectionState == IceConnectionState.CONNECTED || iceConnectionState == IceConnectionState.COMPLETED) {
            setIceConnectionState(IceConnectionState.DISCONNECTED);
        }
        if (consentMisses >= CONSENT_MISSES_TO_FAIL) {
            stopConsentChecks();
            setIceConnectionState(IceConnectionState.FAILED);
        }
    }

    private static boolean networkUp() {
        Context context = ContextUtils.getApplicationContext();
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    boolean canSendDtmf() {
        return !closed && remoteMedia != null && remoteDtmfPayload >= 0
                && (iceConnectionState == IceConnectionState.CONNECTED || iceConnectionState == IceConnectionState.COMPLETED);
    }

    /** One end-of-event packet per tone (RFC 4733), volume -10 dBm0. */
    synchronized void sendTelephoneEvent(char tone, int durationMs) {
        int event;
        if (tone >= '0' && tone <= '9') {
            event = tone - '0';
        } else if (tone == '*') {
            event = 10;
        } else if (tone == '#') {
            event = 11;
        } else {
            event = 12 + (Character.toUpperCase(tone) - 'A');
        }
        int duration = Math.min(0xffff, durationMs * 8);
        rtpTimestamp += 160L * 10;
        rtpSeq = (rtpSeq + 1) & 0xffff;
        byte[] p = new byte[16];
        p[0] = (byte) 0x80;
        p[1] = (byte) (0x80 | remoteDtmfPayload);
        p[2] = (byte) (rtpSeq >> 8);
        p[3] = (byte) rtpSeq;
        for (int i = 0; i < 4; i++) {
            p[4 + i] = (byte) (rtpTimestamp >> (24 - 8 * i));
            p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        p[12] = (byte) event;
        p[13] = (byte) (0x80 | 10);
        p[14] = (byte) (duration >> 8);
        p[15] = (byte) duration;
        try {
            mediaSocket.send(new DatagramPacket(p, p.length, remoteMedia));
            packetsSent++;
            bytesSent += p.length;
        } catch (IOException ignored) {
            // a lost packet, as on a real network
        }
    }

    private static String knownCodec(String payload, String rtpmap) {
        for (String[] c : AUDIO_CODECS) {
            if (rtpmap != null ? rtpmap.split("/")[0].equalsIgnoreCase(c[1].split("/")[0]) : c[0].equals(payload)) {
                return c[1];
            }
        }
        return null;
    }

    /** The local description; an answer (answerCodec non-null) carries that codec and telephone-event. */
    private String buildDescription(String answerCodec) {
        boolean video = false;
        for (RtpSender s : getSenders()) {
            video |= s.track() instanceof VideoTrack;
        }
        StringBuilder pts = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        if (answerCodec == null) {
            for (String[] c : AUDIO_CODECS) {
                pts.append(' ').append(c[0]);
                maps.append("a=rtpmap:").append(c[0]).append(' ').append(c[1]).append("\r\n");
            }
            pts.append(' ').append(DTMF_PAYLOAD);
            maps.append("a=rtpmap:").append(DTMF_PAYLOAD).append(" telephone-event/8000\r\n");
        } else {
            String map = remoteAudioCodecs.get(answerCodec);
            pts.append(' ').append(answerCodec);
            maps.append("a=rtpmap:").append(answerCodec).append(' ')
                    .append(map != null ? map : knownCodec(answerCodec, null)).append("\r\n");
            if (remoteDtmfPayload >= 0) {
                pts.append(' ').append(remoteDtmfPayload);
                maps.append("a=rtpmap:").append(remoteDtmfPayload).append(" telephone-event/8000\r\n");
            }
        }
        StringBuilder s = new StringBuilder();
        s.append("v=0\r\n")
                .append("o=- ").append(ssrc).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF").append(pts).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n");
        if (!factory.options.disableEncryption) {
            s.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(answerCodec == null ? "actpass" : "active").append("\r\n");
        }
        s.append("a=mid:audio\r\n")
                .append("a=sendrecv\r\n")
                .append("a=rtcp-mux\r\n")
                .append(maps)
                .append("a=ssrc:").append(ssrc).append(" cname:").append(iceUfrag).append("\r\n");
        if (video && answerCodec == null) {
            s.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:video\r\n")
                    .append("a=sendrecv\r\n")
                    .append("a=rtpmap:96 VP8/90000\r\n");
        }
        return s.toString();
    }

    /** Reads the audio section: codecs, telephone-event, and the media address. */
    private boolean parseRemote(String sdp) {
        String connection = null;
        int audioPort = -1;
        boolean inAudio = false;
        InetSocketAddress candidateAddress = null;
        remoteAudioCodecs.clear();
        remoteDtmfPayload = -1;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] f = line.substring(2).split(" ");
                inAudio = f[0].equals("audio");
                if (inAudio && audioPort < 0) {
                    audioPort = Integer.parseInt(f[1]);
                    for (int i = 3; i < f.length; i++) {
                        remoteAudioCodecs.put(f[i], null);
                    }
                }
            } else if (line.startsWith("c=IN IP4 ") && (connection == null || inAudio)) {
                connection = line.substring("c=IN IP4 ".length()).trim();
            } else if (inAudio && line.startsWith("a=rtpmap:")) {
                String[] f = line.substring("a=rtpmap:".length()).split(" ", 2);
                if (f.length == 2) {
                    if (f[1].toLowerCase(Locale.US).startsWith("telephone-event/")) {
                        remoteDtmfPayload = Integer.parseInt(f[0]);
                        remoteAudioCodecs.remove(f[0]);
                    } else if (remoteAudioCodecs.containsKey(f[0])) {
                        remoteAudioCodecs.put(f[0], f[1].trim());
                    }
                }
            } else if (line.startsWith("a=candidate:") && candidateAddress == null) {
                candidateAddress = udpAddress(line.substring(2));
            }
        }
        if (audioPort < 0) {
            return false;
        }
        if (candidateAddress != null) {
            remoteMedia = candidateAddress;
        } else if (connection != null && !connection.equals("0.0.0.0") && audioPort > 9) {
            remoteMedia = new InetSocketAddress(connection, audioPort);
        }
        return true;
    }

    /** The address of a UDP candidate ("candidate:f c udp prio ip port typ ..."), or null. */
    private static InetSocketAddress udpAddress(String candidate) {
        String[] f = candidate.trim().split(" ");
        if (f.length >= 6 && f[2].equalsIgnoreCase("udp")) {
            try {
                return new InetSocketAddress(f[4], Integer.parseInt(f[5]));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
