/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Frames are never produced, so sinks and renderers are only kept. */
public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();
    private final Set<VideoRenderer> renderers = new CopyOnWriteArraySet<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }
}
