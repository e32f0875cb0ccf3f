/*
 * Video attachment that reuses ChatImage for its preview image URL, MIME type and thumbnail, and
 * adds the playable video URL.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

public class ChatVideo extends ChatImage {
    private String videoUrl;

    public ChatVideo() {
    }

    public ChatVideo(String imageUrl, String videoUrl, String mimeType) {
        super(imageUrl, mimeType);
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
