/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: two cameras, "0" facing
 * back and "1" facing front, whose capturers open no camera and deliver no frames.
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return "0".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        // The events handler is ignored; WebRTC's capturer reports camera opening, errors and
        // freezes through it.
        return new Capturer(isFrontFacing(deviceName));
    }

    private static final class Capturer implements CameraVideoCapturer {
        private volatile boolean front;
        private volatile CapturerObserver observer;

        Capturer(boolean front) {
            this.front = front;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            if (observer != null)
                observer.onCapturerStarted(true);
        }

        @Override
        public void stopCapture() {
            if (observer != null)
                observer.onCapturerStopped();
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            // Answers at once on the calling thread; WebRTC switches on its camera thread.
            front = !front;
            if (handler != null)
                handler.onCameraSwitchDone(front);
        }

        @Override
        public void dispose() {
        }
    }
}
