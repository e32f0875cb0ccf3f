/*
 * Static bridge methods for native callers that take the factory as an explicit argument. The
 * codec-info lookup forwards the codec name to the factory, while the other two do not use the
 * factory at all.
 */
package webrtc.support;

import javax.annotation.Nullable;

import org.webrtc.CalledByNative;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;

/**
 * Default method implementations of {@link VideoDecoderFactory}.
 */
public final class VideoDecoderFactoryBridge {

    /**
     * @see VideoDecoderFactory#createDecoder(String)
     */
    @Deprecated
    @Nullable
    public static VideoDecoder createDecoder(VideoDecoderFactory factory, String codecType) {
        // Throws UnsupportedOperationException for any input.
        throw new UnsupportedOperationException("Deprecated and not implemented.");
    }

    /**
     * @see VideoDecoderFactory#createDecoder(VideoCodecInfo)
     */
    @Nullable
    @CalledByNative
    public static VideoDecoder createDecoder(VideoDecoderFactory factory, VideoCodecInfo videoCodecInfo) {
        // delegates to the codec-name variant
        return factory.createDecoder(videoCodecInfo.getName());
    }

    /**
     * @see VideoDecoderFactory#getSupportedCodecs()
     */
    @CalledByNative
    public static VideoCodecInfo[] getSupportedCodecs(VideoDecoderFactory factory) {
        // Returns an empty array for any factory, so no codecs are reported as supported.
        return new VideoCodecInfo[0];
    }

}
