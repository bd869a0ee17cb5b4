/*
 * Stand-in for WebRTC's media engine, which can't run under Robolectric: a sender's parameters,
 * one encoding whose active flag is kept.
 */
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public boolean active;

        Encoding(boolean active) {
            this.active = active;
        }
    }

    public final List<Encoding> encodings;

    RtpParameters(boolean active) {
        encodings = Collections.singletonList(new Encoding(active));
    }
}
