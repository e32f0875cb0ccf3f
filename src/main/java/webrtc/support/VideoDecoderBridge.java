package webrtc.support;

import org.webrtc.CalledByNative;
import org.webrtc.VideoDecoder;

/**
 * Default method implementations of {@link VideoDecoder}.
 */
public final class VideoDecoderBridge {

    /**
     * @return Always 0.
     */
    @CalledByNative
    public static long createNativeVideoDecoder(VideoDecoder decoder) {
        // Returns 0 for every decoder; the argument is not read.
        return 0;
    }

}
