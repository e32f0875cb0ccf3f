package com.opentok.android;

import android.content.Context;

/** Stand-in for the video SDK's Publisher and its Builder; the work is in PublisherKit. */
public class Publisher extends PublisherKit {

    /**
     * The SDK's builder also takes videoTrack, resolution and frame rate; this stub has only these
     * four settings.
     */
    public static class Builder {
        private final Context context;
        private String name;
        private BaseVideoCapturer capturer;
        private BaseVideoRenderer renderer;
        private boolean audioTrack = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name, capturer, renderer, audioTrack);
        }
    }

    protected Publisher(Context context, String name, BaseVideoCapturer capturer, BaseVideoRenderer renderer,
                        boolean audioTrack) {
        super(context, name, capturer, renderer, audioTrack);
    }
}
