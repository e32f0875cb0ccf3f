/*
 * Read-only view of an upload result: identifier, file name and MIME type.
 */
package app.util;

/**
 * A picture the server has stored for the call: its id, file name and MIME type, as the upload
 * reports them.
 */
public interface UploadedPicture {

    String getId();

    String getFileName();

    String getMimeType();
}
