/*
 * Turns content, document and file Uris into local file paths, and copies the data into the app's
 * external cache when no path can be read. getFilePath picks a strategy by Uri kind. Documents are
 * handled by provider authority, content Uris through the media _data column, and file Uris are
 * used directly. An empty result at the end triggers copyToTempFile. Documents with "msf:" ids are
 * copied into a tempMedia folder that clearTempMedia empties.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class UriPathUtils {

    private final static String LOG_TAG = UriPathUtils.class.getSimpleName();

    public static File createTempFile(Context context) {
        // The name is "tempFile-" plus the current time in milliseconds plus ".jpg". Two calls in
        // the same millisecond give the same file, and the extension is ".jpg" whatever the
        // content is.
        return new File(context.getExternalCacheDir(), "tempFile-" + new Date().getTime() + ".jpg");
    }

    public static void clearTempMedia(Context context) {
        File mediaFolder = new File(context.getExternalCacheDir(), "tempMedia");
        File[] mediaFiles = mediaFolder.listFiles();

        // listFiles returns null when the folder does not exist. Only the folder's direct entries
        // are deleted, and delete results are not checked.
        if (mediaFiles != null) {
            for (File mediaFile : mediaFiles) {
                mediaFile.delete();
            }
        }
    }

    /**
     * Get the value of the data column for this URI. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param contentResolver resolver to use
     * @param contentUri      The URI to query.
     * @param selection       The selection clause of the query, or null.
     * @return The value of the _data column, which is typically a file path.
     */
    private static String queryDataColumn(ContentResolver contentResolver, Uri contentUri, String selection) {
        // Returns "" rather than null when nothing is found, so getFilePath's empty check treats
        // it as a miss.
        String data = "";

        Cursor cursor = contentResolver.query(contentUri, null, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (selection == null) {
                    // don't have a selection, so change path.
                    String scheme = contentUri.getScheme();
                    String contentPath = String.format("%s://%s", scheme, contentUri.getAuthority());
                    StringBuilder sb = new StringBuilder(contentPath);
                    List<String> paths = contentUri.getPathSegments();
                    int lastIndex = paths.size() - 1;
                    for (int index = 0;index < lastIndex;index++) {
                        String path = paths.get(index);
                        sb.append("/").append(path);
                    }
                    contentUri = Uri.parse(sb.toString());
                }

                // Only the three media tables are read. A row from any other provider yields ""
                // even when the query found it.
                if (
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(contentUri) ||
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(contentUri) ||
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(contentUri)
                ) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    data = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        return data;
    }

    public static String getDisplayName(Context context, Uri uri) {
        String displayName = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (displayName == null) {
            displayName = uri.getPath();
            int cut = displayName.lastIndexOf('/');
            // A path with no slash is returned whole.
            if (cut != -1) {
                displayName = displayName.substring(cut + 1);
            }
        }
        return displayName;
    }

    private static String copyToTempFile(Context context, Uri uri) {
        File tempFile = createTempFile(context);
        String tempFilePath = tempFile.getPath();
        try {
            // The Uri is handed to ImageFiles.saveImageToFile with a new temp path. On IOException
            // the partial file is deleted and "" is returned.
            ImageFiles.saveImageToFile(context, uri, tempFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            tempFile.delete();
            return "";
        }
        return tempFilePath;
    }

    @NonNull
    public static String getMimeType(@NonNull File url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type == null ? "image/*" : type;
    }

    /**
     * Get a file path from a Uri. This will get the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */
    @NonNull
    public static String getFilePath(Context context, Uri uri) {

        // Failures inside a branch leave imagePath empty, and the last line then falls back to a
        // temp copy. The early returns below skip that fallback and return "" directly.
        String uriAuthority;
        String selection;
        Uri contentUri;
        String imagePath = "";

        if (context != null && uri != null) {

            if (isDocumentUri(context, uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                if (documentId == null) {
                    return imagePath;
                }
                // Documents with these ids are streamed into tempMedia under the provider's
                // display name, not resolved to an existing path.
                if (documentId.startsWith("msf:")) {
                    // copy the document into the temporary media folder
                    File tempMedia = new File(context.getExternalCacheDir(), "tempMedia");
                    if (!tempMedia.exists()) {
                        tempMedia.mkdirs();
                    }
                    // Taking getName of the display name drops any directory parts, so "a/b/x.jpg"
                    // becomes "x.jpg".
                    File tempMediaFile = new File(tempMedia, new File(getDisplayName(context, uri)).getName());
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        String tempMediaPath = tempMedia.getCanonicalPath() + File.separator;
                        // The canonical check keeps the target inside tempMedia. A name such as
                        // ".." resolves to the cache directory itself and is rejected. The
                        // trailing separator stops a sibling folder whose name merely starts with
                        // "tempMedia" from passing.
                        if (!tempMediaFile.getCanonicalPath().startsWith(tempMediaPath)) {
                            throw new IOException("Invalid display name: " + tempMediaFile.getName());
                        }
                        try (OutputStream out = new FileOutputStream(tempMediaFile)) {
                            // The data is copied in 4096-byte chunks until read returns -1. A file
                            // already present under the same name is overwritten.
                            byte[] buffer = new byte[4096];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                            out.flush();
                        }
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Error saving temporary file", e);
                        return imagePath;
                    }
                    // The path is set only after the copy finished without an IOException.
                    imagePath = tempMediaFile.getPath();
                } else {
                    uriAuthority = uri.getAuthority();
                    if (isMediaDocument(uriAuthority)) {
                        // MediaProvider
                        String[] ids = documentId.split(":");
                        if (ids.length == 2) {
                            String type = ids[0];
                            String id = ids[1];
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            } else {
                                // An unknown media type returns "" at once, without the copy
                                // fallback.
                                return imagePath;
                            }
                            selection = "_id = " + id;
                            imagePath = queryDataColumn(context.getContentResolver(), contentUri, selection);
                        }
                    } else if (isDownloadsDocument(uriAuthority)) {
                        // handle download document
                        if (documentId.startsWith("raw:")) {
                            // handle download
                            imagePath = documentId.replaceFirst("raw:", "");
                        } else {
                            contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                            imagePath = queryDataColumn(context.getContentResolver(), contentUri, null);
                        }
                    } else if (isExternalStorageDocument(uriAuthority)) {
                        String[] ids = documentId.split(":");
                        if (ids.length == 2) {
                            String type = ids[0];
                            String id = ids[1];
                            // Only the primary volume is mapped, so "primary:DCIM/a.jpg" becomes
                            // the external storage directory plus "/DCIM/a.jpg". Ids for other
                            // volumes leave the path empty and end in a copy.
                            if ("primary".equalsIgnoreCase(type)) {
                                imagePath = Environment.getExternalStorageDirectory() + "/" + id;
                            }
                        }
                    } else {
                        // unknown document provider: work on a temporary copy
                        imagePath = copyToTempFile(context, uri);
                    }
                }
            } else if (isContentUri(uri)) {
                // Authorities matched by isGooglePhotosUri are copied rather than queried for a
                // _data path.
                if (isGooglePhotosUri(uri.getAuthority())) {
                    imagePath = copyToTempFile(context, uri);
                } else {
                    // No selection is passed, so queryDataColumn strips the item id and compares
                    // the rest against the media tables.
                    imagePath = queryDataColumn(context.getContentResolver(), uri, null);
                }
            } else if (isFileUri(uri)) {
                imagePath = uri.getPath();
            }
        }
        // The result is "" only when every step above failed and the temp copy failed too, or when
        // an early return was taken.
        return StringUtils.isEmpty(imagePath) ? copyToTempFile(context, uri) : imagePath;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri scheme is content.
     */
    private static boolean isContentUri(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * @param context The context.
     * @param uri     The Uri to check.
     * @return Whether the Uri Authority is a Document URI.
     */
    private static boolean isDocumentUri(Context context, Uri uri) {
        return context != null && uri != null && DocumentsContract.isDocumentUri(context, uri);
    }

    /**
     * @param uriAuthority The Uri authority to check
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(String uriAuthority) {
        return "com.android.providers.downloads.documents".equals(uriAuthority);
    }

    /**
     * @param uriAuthority The Uri authority to check
     * @return Whether the Uri Authority is ExternalStorage.
     */
    private static boolean isExternalStorageDocument(String uriAuthority) {
        return "com.android.externalstorage.documents".equals(uriAuthority);
    }

    private static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * @param uriAuthority The Uri authority to check
     * @return Whether the Uri authority is Google Photos.
     */
    private static boolean isGooglePhotosUri(String uriAuthority) {
        // A prefix match, so authorities that extend this string also count.
        return uriAuthority.startsWith("com.google.android.apps.photos.content");
    }

    /**
     * @param uriAuthority The Uri authority to check
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(String uriAuthority) {
        return "com.android.providers.media.documents".equals(uriAuthority);
    }

}
