package webrtc.support;

import org.webrtc.CalledByNative;
import org.webrtc.VideoEncoder;

/**
 * Default method implementations of {@link VideoEncoder}.
 */
public final class VideoEncoderBridge {

    /**
     * @return Always 0.
     * @see VideoDecoderBridge#createNativeVideoDecoder(org.webrtc.VideoDecoder)
     */
    @CalledByNative
    public static long createNativeVideoEncoder(VideoEncoder encoder) {
        // Returns 0 for every encoder; the argument is not read.
        return 0;
    }

    /**
     * @return Always true.
     */
    @CalledByNative
    public static boolean isHardwareEncoder(VideoEncoder encoder) {
        // Reports true for every encoder; the argument is not read.
        return true;
    }

}
