/*
 * Stand-in for the Google WebRTC Android library (org.webrtc, 2018 builds), which is native code
 * and not served: plain Java with the members the VoIP code calls. It produces no media.
 */
package org.webrtc;

import java.io.IOException;

/** Would write received frames to a .y4m file; no frame arrives, so nothing is written. */
public class VideoFileRenderer implements VideoRenderer.Callbacks, VideoSink {
    private final String outputFile;

    public VideoFileRenderer(String outputFile, int outputFileWidth, int outputFileHeight,
                             EglBase.Context sharedContext) throws IOException {
        this.outputFile = outputFile;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        VideoRenderer.renderFrameDone(frame);
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    public void release() {
    }
}
