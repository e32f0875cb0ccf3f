/*
 * A picture entity whose file name and MIME type can be read and whose base64 content and download
 * URL can be set; clone is public and makes a field-by-field copy.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A picture stored on the server for a call.
 */
public class Picture extends ModelBase implements Cloneable {

    private static final long serialVersionUID = 1L;

    private String filename;
    private String mimeType;
    /**
     * The annotation lets Jackson read and write this field although it has no getter.
     */
    @JsonProperty
    private String pictureBase64;
    @JsonProperty
    private String downloadUrl;

    public String getFilename() {
        return filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setPictureBase64(String pictureBase64) {
        this.pictureBase64 = pictureBase64;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
