/*
 * Models one chat message for the chatkit message list and for Jackson: an id, text, timestamp,
 * sender, an optional image, video or document attachment, and an optional notification id. The
 * public constructors generate a random id and stamp the current time; the no-arg constructor
 * leaves every field null. Getters marked @JsonIgnore are derived from the attachments on demand
 * and are not written out. Where both an image and a video are present, these getters check the
 * image first.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import android.graphics.Bitmap;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ChatMessage implements Serializable, IMessage, MessageContentType.Image {
    private String id;
    private String text;
    private Date createdAt;
    private User user;
    /**
     * Nothing stops image, video and document from all being set at once; the derived getters
     * below decide which one wins.
     */
    @JsonProperty
    private ChatImage image;
    @JsonProperty
    private ChatVideo video;
    @JsonProperty
    private ChatDocument document;
    private Integer notificationId;

    public ChatMessage() {
    }

    public ChatMessage(User user, String text) {
        this(user, text, null);
    }

    public ChatMessage(User user, String text, Integer notificationId) {
        // The id is the decimal string of the low 64 bits of a random UUID, so it may start with a
        // minus sign.
        this(Long.toString(UUID.randomUUID().getLeastSignificantBits()), user, text, notificationId);
    }

    private ChatMessage(String id, User user, String text, Integer notificationId) {
        // The creation time is read from the clock when the message is constructed.
        this(id, user, text, new Date(), notificationId);
    }

    private ChatMessage(String id, User user, String text, Date createdAt, Integer notificationId) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
        this.notificationId = notificationId;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public ChatDocument getDocument() {
        return document;
    }

    @JsonIgnore
    public String getDocumentUrl() {
        return document != null ? document.getDocumentUrl() : null;
    }

    @Override
    public String getId() {
        return id;
    }

    public ChatImage getImage() {
        return image;
    }

    @JsonIgnore
    public String getImageMimeType() {
        return image != null ? image.getMimeType() : null;
    }

    @JsonIgnore
    @Override
    public String getImageUrl() {
        // The image takes precedence. For a video, the inherited ChatImage URL is returned, which
        // is the image URL passed to ChatVideo and not the video URL.
        if (image != null)
            return image.getImageUrl();

        if (video != null)
            return video.getImageUrl();

        return null;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    @JsonIgnore
    public String getStatus() {
        // Always reports "Sent"; the message stores no delivery state.
        return "Sent";
    }

    @Override
    public String getText() {
        return text;
    }

    @JsonIgnore
    public Bitmap getThumbnail() {
        // Uses the same image-then-video order as getImageUrl, so the thumbnail and the URL come
        // from the same attachment.
        if (image != null)
            return image.getThumbnail();

        if (video != null)
            return video.getThumbnail();

        return null;
    }

    @Override
    public User getUser() {
        return user;
    }

    public ChatVideo getVideo() {
        return video;
    }

    @JsonIgnore
    public String getVideoMimeType() {
        return (video != null ? video.getMimeType() : null);
    }

    @JsonIgnore
    public String getVideoUrl() {
        return (video != null ? video.getVideoUrl() : null);
    }

    @JsonIgnore
    public boolean isDocument() {
        return document != null;
    }

    @JsonIgnore
    public boolean isImage() {
        return image != null;
    }

    @JsonIgnore
    public boolean isLocalImage() {
        // Returns false when there is no image; a video's local flag is never consulted here.
        return image != null ? image.isLocal() : false;
    }

    @JsonIgnore
    public boolean isVideo() {
        return video != null;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setDocument(ChatDocument document) {
        this.document = document;
    }

    public void setImage(ChatImage image) {
        this.image = image;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setThumbnail(final Bitmap thumbnail) {
        // Stores the bitmap in whichever attachment getThumbnail reads from; with neither
        // attachment present, the bitmap is dropped.
        if (image != null)
            image.setThumbnail(thumbnail);
        else if (video != null)
            video.setThumbnail(thumbnail);
    }

    public void setVideo(ChatVideo video) {
        this.video = video;
    }
}
