/*
 * Drives one WebRTC call through PeerConnectionClient and reports its progress to a
 * PeerStatusListener. The calls go in order: initPeerConnectionFactory, then initVideoRenderers,
 * then startCall on the calling side or acceptCall with the remote offer on the answering side,
 * and the calling side later passes the answer to setRemoteAnswer. The local SDP and ICE
 * candidates come back through the PeerConnectionEvents callbacks and go to the listener once two
 * candidates exist. Video reaches the two renderers through proxies whose targets can be swapped
 * or cleared, and close tears everything down on the main thread.
 */
package dravavex.voip.core;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;

import dravavex.voip.media.AppRTCAudioManager;
import dravavex.voip.media.PeerConnectionClient;

public class CallHandler implements PeerConnectionClient.PeerConnectionEvents {

	int sentPacketLost = 0;
	int recvPacketLost = 0;
	int recvPackets = 0;

	/**
	 * Set in initPeerConnectionFactory; it picks offer or answer and gates setRemoteAnswer.
	 */
	private boolean isInitiator = false;
	private boolean isFrontFacing = true;
	private boolean videoEnabled = false;
	/**
	 * Makes sure onIceCompleted reaches the listener only once.
	 */
	private boolean iceCompleted = false;
	private boolean iceConnected = false;
	private boolean statsEnabled = false;

	private PeerStatusListener listener;
	private android.content.Context context;

	/**
	 * Bound to the context's main looper; view changes and teardown go through it.
	 */
	private Handler mainHandler;

	//ProxyVideoSink to connect localVideoTrack and localRenderer
	private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();

	//ProxyRenderer to connect remoteVideoTrack and remoteRenderer
	private final ProxyRenderer remoteProxyRenderer = new ProxyRenderer();

	private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

	private VideoFileRenderer videoFileRenderer;

	private SurfaceViewRenderer pipRenderer;
	private SurfaceViewRenderer fullscreenRenderer;

	/**
	 * Set to null by disconnect, after which the null checks make most public methods do nothing.
	 */
	private PeerConnectionClient peerConnectionClient = new PeerConnectionClient();

	/**
	 * Non-null while a call runs; startPeerConnection treats it as the already-started flag.
	 */
	private AppRTCAudioManager audioManager = null;
	/**
	 * Nothing in this class changes it, so createVideoCapturer uses the Camera2 enumerator.
	 */
	private boolean useCamera2 = true;

	/**
	 * Gathered local candidates. This same list object goes to the listener, so candidates that
	 * arrive after onIceCompleted still show up in it; a copy-on-write list can be iterated while
	 * being appended to.
	 */
	private List<IceCandidate> localCandidates = new CopyOnWriteArrayList<>();

	/**
	 * localOffer holds the local description, offer or answer; remoteOffer holds whichever remote
	 * one was applied, the offer on the answering side or the answer on the calling side.
	 */
	private SessionDescription localOffer = null;
	private SessionDescription remoteOffer = null;

	CallHandler(android.content.Context context, PeerStatusListener listener) {
		this.context = context;
		this.listener = listener;
		this.mainHandler = new Handler(context.getMainLooper());
	}

	private void callClosed() {
		if (listener != null) {
			listener.onClosed();
		}
	}

	/**
	 * Once ICE connects in a video call the feeds are unswapped: remote video fills the screen and
	 * local video moves to the picture-in-picture view.
	 */
	private void callConnected() {
		if (peerConnectionClient == null) {
			return;
		}

		if (peerConnectionParameters.videoCallEnabled)
			this.setSwappedFeeds(false /* isSwappedFeeds */);

		if (listener != null) {
			listener.onIceConnected();
		}
	}

	/**
	 * Ignored once disconnect has released the client.
	 */
	private void callDisconnected(String cause) {
		if (peerConnectionClient == null) {
			return;
		}

		if (listener != null) {
			listener.onIceDisconnected(cause);
		}
	}

	private void callStats(StatsReport[] reports) {
		if (listener != null) {
			listener.onStatsReport(reports);
		}
	}

	/**
	 * Tries front-facing cameras first and then any other, skipping a device whose capturer comes
	 * back null. isFrontFacing records the choice so mirroring matches, and null is returned when
	 * no device yields a capturer.
	 */
	private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
		final String[] deviceNames = enumerator.getDeviceNames();

		// First, try to find front facing camera
		for (String deviceName : deviceNames) {
			if (enumerator.isFrontFacing(deviceName)) {
				VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

				if (videoCapturer != null) {
					isFrontFacing = true;
					return videoCapturer;
				}
			}
		}

		// Front facing camera not found, try something else
		for (String deviceName : deviceNames) {
			if (!enumerator.isFrontFacing(deviceName)) {
				VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

				if (videoCapturer != null) {
					isFrontFacing = false;
					return videoCapturer;
				}
			}
		}

		return null;
	}

	/**
	 * A null capturer is passed on unchanged to createPeerConnection.
	 */
	private VideoCapturer createVideoCapturer() {
		VideoCapturer videoCapturer;
		if (useCamera2) {
			videoCapturer = createCameraCapturer(new Camera2Enumerator(context));
		} else {
			videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
		}

		if (videoCapturer == null) {
			return null;
		}

		return videoCapturer;
	}

	/**
	 * Proxy targets are cleared first so no frame is forwarded to a renderer after it is released.
	 * Each resource is then released and nulled, so a repeated disconnect skips what is already
	 * gone.
	 */
	private void disconnect() {
		remoteProxyRenderer.setTarget(null);
		localProxyVideoSink.setTarget(null);

		if (peerConnectionClient != null) {
			peerConnectionClient.close();
			peerConnectionClient = null;
		}
		if (pipRenderer != null) {
			pipRenderer.release();
			pipRenderer = null;
		}
		if (videoFileRenderer != null) {
			videoFileRenderer.release();
			videoFileRenderer = null;
		}
		if (fullscreenRenderer != null) {
			fullscreenRenderer.release();
			fullscreenRenderer = null;
		}
		if (audioManager != null) {
			audioManager.stop();
			audioManager = null;
		}
	}

	private void iceCompleted() {
		if (listener != null && !this.iceCompleted) {
			listener.onIceCompleted(localOffer, localCandidates);
			this.iceCompleted = true;
		}
	}

	private void initPeerConnection(String remoteSdp, List<IceCandidate> remoteCandidates) {
		VideoCapturer videoCapturer = null;
		if (peerConnectionParameters.videoCallEnabled) {
			videoCapturer = createVideoCapturer();
			// An initiator starts swapped, with its own camera full screen, until callConnected
			// swaps back.
			this.setSwappedFeeds(isInitiator /* isSwappedFeeds */);
		}

		peerConnectionClient.createPeerConnection(
				localProxyVideoSink, remoteProxyRenderer, videoCapturer);

		// On the answering side, a null remoteSdp means no answer is created, but any remote
		// candidates are still added, after the offer when there is one.
		if (isInitiator) {
			peerConnectionClient.createOffer();
		} else {
			if (remoteSdp != null) {
				remoteOffer = new SessionDescription(SessionDescription.Type.OFFER, remoteSdp);
				peerConnectionClient.setRemoteDescription(remoteOffer);
				peerConnectionClient.createAnswer();
			}

			if(remoteCandidates != null) {
				for (IceCandidate iceCandidate : remoteCandidates) {
					peerConnectionClient.addRemoteIceCandidate(iceCandidate);
				}
			}
		}
	}

	/**
	 * Example: true sends local video to fullscreenRenderer and remote to pipRenderer, mirroring
	 * the full-screen view; false does the reverse and mirrors the pip. Either way the view
	 * showing the local camera is mirrored. Both renderers are used without null checks.
	 */
	private void setSwappedFeeds(boolean isSwappedFeeds) {
		localProxyVideoSink.setTarget(isSwappedFeeds ? fullscreenRenderer : pipRenderer);
		remoteProxyRenderer.setTarget(isSwappedFeeds ? pipRenderer : fullscreenRenderer);
		fullscreenRenderer.setMirror(isSwappedFeeds);
		pipRenderer.setMirror(!isSwappedFeeds);
	}

	/**
	 * Runs at most once per call, because a non-null audioManager means it already ran; the peer
	 * connection is set up before audio routing starts.
	 */
	private void startPeerConnection(String remoteSdp, List<IceCandidate> remoteCandidates) {
		if (this.audioManager != null) {
			return;
		}

		this.initPeerConnection(remoteSdp, remoteCandidates);

		this.audioManager = AppRTCAudioManager.create(this.context);
		// Video calls default to the speakerphone and voice calls to the earpiece.
		if (videoEnabled) {
			this.audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
		} else {
			this.audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
		}

		// Device changes are received but not acted on.
		this.audioManager.start(
				new AppRTCAudioManager.AudioManagerEvents() {
					@Override
					public void onAudioDeviceChanged(
							AppRTCAudioManager.AudioDevice newAudioDevice,
							Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
					}
				});
	}

	/**
	 * Answering side: remoteSdp is the remote offer; remoteCandidates may be null.
	 */
	void acceptCall(String remoteSdp, List<IceCandidate> remoteCandidates) {
		this.startPeerConnection(remoteSdp, remoteCandidates);
	}

	/** Change capture format */
	public void changeCaptureFormat(int width, int height, int framerate) {
		if (peerConnectionClient != null)
			peerConnectionClient.changeCaptureFormat(width, height, framerate);
	}

	/**
	 * Returns at once; teardown happens when the main thread runs the posted task, so state stays
	 * until then.
	 */
	void close() {
		this.mainHandler.post(() -> disconnect());
	}

	/**
	 * Muting is the inverse of enable; nothing happens before a call starts or after close.
	 */
	public void enableAudio(boolean enable) {
		if (audioManager != null) {
			audioManager.setMicrophoneMute(!enable);
		}
	}

	public void enableSpeaker(boolean enable) {
		if (audioManager != null) {
			boolean headSet = audioManager.getSelectedAudioDevice()
					== AppRTCAudioManager.AudioDevice.WIRED_HEADSET;
			// With a wired headset selected, speaker routing is left unchanged.
			if (headSet) {
				return;
			}

			audioManager.setSpeakerphoneOn(enable);
		}
	}

	/**
	 * A repeat of the current value does nothing. The flag changes only while the client exists,
	 * so after close it keeps its old value.
	 */
	public void enableStats(boolean enable) {
		if (enable == this.statsEnabled) {
			return;
		}

		if (peerConnectionClient != null) {
			peerConnectionClient.enableStatsEvents(enable, 2000);
			this.statsEnabled = enable;
		}
	}

	/**
	 * The track change and the flag update need a live client, but renderer visibility is always
	 * updated, posted to the main thread where views must be touched.
	 */
	public void enableVideo(final boolean enable) {
		if (peerConnectionClient != null) {
			peerConnectionClient.setVideoEnabled(enable);
			videoEnabled = enable;
		}

		mainHandler.post(
				new Runnable() {
					@Override
					public void run() {
						if (pipRenderer != null) {
							pipRenderer.setVisibility(enable ? View.VISIBLE : View.GONE);
						}
						if (fullscreenRenderer != null) {
							fullscreenRenderer.setVisibility(enable ? View.VISIBLE : View.GONE);
						}
					}
				});
	}

	/**
	 * Must come before startCall or acceptCall, since it stores the role and builds
	 * peerConnectionParameters, which later steps read.
	 */
	void initPeerConnectionFactory(boolean isInitiator, boolean isVideoCall) {
		this.isInitiator = isInitiator;
		this.videoEnabled = isVideoCall;

		peerConnectionParameters =
				new PeerConnectionClient.PeerConnectionParameters(
						isVideoCall,
						false,
						false,
						320,
						240,
						0,
						320,
						null,
						false,
						false,
						6,
						null,
						false,
						false,
						false,
						true,
						false,
						false,
						false,
						true,
						false);

		// Encryption stays on and the network monitor is turned off for the factory.
		PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
		options.disableEncryption = false;
		options.disableNetworkMonitor = true;
		peerConnectionClient.setPeerConnectionFactoryOptions(options);
		peerConnectionClient.createPeerConnectionFactory(this.context, peerConnectionParameters, this);

		if (this.pipRenderer != null) {
			this.pipRenderer.setVisibility(isVideoCall ? View.VISIBLE : View.GONE);
		}
		if (this.fullscreenRenderer != null) {
			this.fullscreenRenderer.setVisibility(isVideoCall ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Either renderer may be null and is then skipped. Both share the client's render context; the
	 * pip surface is layered above the full-screen one and fits the whole frame, while full screen
	 * fills the view and crops.
	 */
	public void initVideoRenderers(SurfaceViewRenderer pipRenderer, SurfaceViewRenderer fullscreenRenderer) {
		this.pipRenderer = pipRenderer;
		this.fullscreenRenderer = fullscreenRenderer;
		if(this.pipRenderer != null) {
			pipRenderer.init(peerConnectionClient.getRenderContext(), null);
			pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
			pipRenderer.setZOrderMediaOverlay(true);
			pipRenderer.setEnableHardwareScaler(true /* enabled */);
		}
		if(this.fullscreenRenderer != null) {
			fullscreenRenderer.init(peerConnectionClient.getRenderContext(), null);
			fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
			fullscreenRenderer.setEnableHardwareScaler(true /* enabled */);
		}
	}

	/**
	 * @return whether ICE is connected
	 */
	public boolean isConnected() {
		return this.iceConnected;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	/** Peer connection event */
	@Override
	public void onIceCandidate(final IceCandidate candidate) {
		// Example: the first candidate leaves the list at size 1 and nothing is sent; the second
		// makes it 2 and the listener gets the local description and both candidates; later ones
		// only join the list.
		this.localCandidates.add(candidate);
		if(localCandidates.size() >= 2) {
			iceCompleted();
		}
	}

	/** Peer connection event */
	@Override
	public void onIceCandidatesRemoved(final IceCandidate[] candidates) {}

	/** Peer connection event */
	@Override
	public void onIceConnected() {
		// isConnected reads this flag.
		this.iceConnected = true;
		callConnected();
	}

	/** Peer connection event */
	@Override
	public void onIceDisconnected() {
		// The cause string is what lets the listener tell a disconnect from a failure.
		this.iceConnected = false;
		callDisconnected("disconnected");
	}

	/** Peer connection event */
	@Override
	public void onIceFailed() {
		this.iceConnected = false;
		callDisconnected("failed");
	}

	/** Peer connection event */
	@Override
	public void onLocalDescription(final SessionDescription localsdp) {
		// The description is kept for onIceCompleted; for video calls a positive videoMaxBitrate
		// is applied now that a local description exists.
		this.localOffer = localsdp;
		if (peerConnectionParameters.videoCallEnabled && peerConnectionParameters.videoMaxBitrate > 0) {
			peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
		}
	}

	/** Peer connection event */
	@Override
	public void onPeerConnectionClosed() {
		// Forwards the close to the listener.
		callClosed();
	}

	/** Peer connection event */
	@Override
	public void onPeerConnectionError(final String errorMessage) {}

	/** Peer connection event */
	@Override
	public void onPeerConnectionStatsReady(final StatsReport[] reports) {
		callStats(reports);
	}

	/**
	 * Does nothing after close.
	 */
	public void sendDTMF(String keys) {
		if (peerConnectionClient != null) {
			peerConnectionClient.sendDTMF(keys);
		}
	}

	/**
	 * Only the calling side applies it, and only while no remote description is set, so a second
	 * answer is ignored. Candidates are added after the description, and a null list adds none.
	 */
	void setRemoteAnswer(String remoteSdp, List<IceCandidate> remoteCandidates) {
		if (isInitiator && remoteOffer == null) {
			remoteOffer = new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);
			peerConnectionClient.setRemoteDescription(remoteOffer);
			if(remoteCandidates == null) {
				return;
			}

			for (IceCandidate iceCandidate : remoteCandidates) {
				peerConnectionClient.addRemoteIceCandidate(iceCandidate);
			}
		}
	}

	/**
	 * Calling side: there is no remote SDP yet; the answer comes later through setRemoteAnswer.
	 */
	void startCall() {
		this.startPeerConnection(null, null);
	}

	/**
	 * Local video is paused while the camera switches and turned back on 500 ms later on the main
	 * thread, when the pip mirroring follows the new facing.
	 */
	public void switchCamera() {
		if (peerConnectionClient != null) {
			peerConnectionClient.setLocalVideoEnabled(false);
			peerConnectionClient.switchCamera();
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// close may have run during the delay.
					if (peerConnectionClient == null) {
						return;
					}
					peerConnectionClient.setLocalVideoEnabled(true);
					isFrontFacing = !isFrontFacing;
					if (pipRenderer != null) {
						pipRenderer.setMirror(isFrontFacing);
					}
				}
			}, 500);
		}
	}

	/**
	 * Receives call progress; onIceCompleted carries the local description and the candidate list.
	 */
	interface PeerStatusListener {

		void onClosed();

		void onIceCompleted(SessionDescription localOffer, List<IceCandidate> localCandidates);

		void onIceConnected();

		void onIceDisconnected(String cause);

		void onStatsReport(StatsReport[] reports);

	}

	/**
	 * Proxy sink that forwards frames to the current target, if any.
	 */
	private static class ProxyVideoSink implements VideoSink {
		/**
		 * Frames are dropped while no target is set; synchronized so setTarget cannot change the
		 * target in the middle of a frame.
		 */
		private VideoSink target;

		@Override
		synchronized public void onFrame(VideoFrame frame) {
			if (target == null) {
				return;
			}

			target.onFrame(frame);
		}

		synchronized public void setTarget(VideoSink target) {
			this.target = target;
		}
	}

	/**
	 * Proxy renderer that forwards frames to the current target, or releases them if there is none.
	 */
	private class ProxyRenderer implements VideoRenderer.Callbacks {
		private VideoRenderer.Callbacks target;

		@Override
		synchronized public void renderFrame(VideoRenderer.I420Frame frame) {
			// With no target the frame is still marked done so that it gets released.
			if (target == null) {
				VideoRenderer.renderFrameDone(frame);
				return;
			}

			target.renderFrame(frame);
		}

		synchronized void setTarget(VideoRenderer.Callbacks target) {
			this.target = target;
		}
	}

}
