/*
 * Describes a chat image by URL and MIME type, with a flag for a local image and a cached
 * thumbnail bitmap. The thumbnail is set only after construction, through setThumbnail, and
 * Jackson leaves it out. ChatVideo extends this class to reuse these fields.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ChatImage implements Serializable {
    private String imageUrl;
    private String mimeType;
    /**
     * Filled in at runtime by setThumbnail; no constructor sets it.
     */
    @JsonIgnore
    private Bitmap thumbnail;
    private boolean local;

    public ChatImage() {
    }

    public ChatImage(String imageUrl, String mimeType) {
        // The two-argument form always marks the image as not local.
        this(imageUrl, mimeType, false);
    }

    public ChatImage(String imageUrl, String mimeType, boolean local) {
        this.imageUrl = imageUrl;
        this.mimeType = mimeType;
        this.local = local;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public boolean isLocal() {
        return local;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
