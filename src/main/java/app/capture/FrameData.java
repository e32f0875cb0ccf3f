/*
 * Immutable holder for one frame's bytes and size; the array is kept as passed, not copied, so
 * later writes by the producer show through getData.
 */
package app.capture;

/** One frame's bytes as an ImageFrameListener hands them on (rows already cut to the width), and its size. */
public class FrameData {
    private final byte[] data;
    private final int width;
    private final int height;

    public FrameData(byte[] data, int width, int height, int pixelStride, int rowStride, int rowPadding) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
