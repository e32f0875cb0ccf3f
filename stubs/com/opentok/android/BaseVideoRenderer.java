package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.nio.ByteBuffer;

/** Stand-in for the video SDK's renderer base: publishers and subscribers hand it their frames. */
public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";

    /** One video frame: the bytes in the capturer's format, its size and rotation. */
    public static class Frame {
        private ByteBuffer buffer;
        private final int format;
        private final int width;
        private final int height;
        private final int rotation;

        Frame(byte[] data, int format, int width, int height, int rotation) {
            // As the SDK's frames, the bytes lie outside the Java heap (a direct buffer), where
            // native code such as Bitmap.copyPixelsFromBuffer reads them in place.
            buffer = ByteBuffer.allocateDirect(data.length);
            buffer.put(data);
            buffer.rewind();
            this.format = format;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        /** null once recycled. */
        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getFormat() {
            return format;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getRotation() {
            return rotation;
        }

        public void recycle() {
            buffer = null;
        }
    }

    public abstract void onFrame(Frame frame);

    public abstract void setStyle(String key, String value);

    public abstract void onVideoPropertiesChanged(boolean videoEnabled);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();

    /** Used where no renderer is given: a black view that drops the frames. */
    static class PlainRenderer extends BaseVideoRenderer {
        private final View view;

        PlainRenderer(Context context) {
            view = new View(context);
            view.setBackgroundColor(Color.BLACK);
        }

        @Override
        public void onFrame(Frame frame) {
            // The SDK's default renderer draws each frame in its view; this one only recycles the
            // frame, so the view stays black.
            frame.recycle();
        }

        @Override
        public void setStyle(String key, String value) {
        }

        @Override
        public void onVideoPropertiesChanged(boolean videoEnabled) {
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }
    }
}
