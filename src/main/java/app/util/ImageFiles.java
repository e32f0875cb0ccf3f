/*
 * Static image helpers. One streams content from a uri into a file. Another writes a bitmap into
 * the shared MediaStore images collection and removes the entry again when writing fails. A third
 * wraps a drawable in a fixed rotation.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Image files: copying a picked or captured image, adding one to the gallery, turning a drawable.
 */
public final class ImageFiles {

    private ImageFiles() {
    }

    /** Copies the image behind the uri to the file at path. */
    public static void saveImageToFile(Context context, Uri uri, String path) throws IOException {
        // Both streams are closed on every exit, including the exception paths.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(path)) {
            // openInputStream may return null instead of throwing; here that becomes an
            // IOException.
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            // The bytes are copied unchanged, with no decoding or recompression.
            IOUtils.copy(in, out);
        }
    }

    /**
     * Adds the bitmap to the gallery as a JPEG, under relativePath (null: the default pictures
     * folder). Returns its uri, or null when the gallery refused it.
     */
    public static Uri insertImage(ContentResolver resolver, Bitmap bitmap, String title, String relativePath,
                                  String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (relativePath != null) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        }
        // The row is created first and filled afterwards; insert returns null when the provider
        // refuses it.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // JPEG at quality 100; a null stream, a false result from compress and an
                // IOException all fall through to the delete.
                if (out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    return uri;
                }
            } catch (IOException e) {
                // dropped below
            }
            // Removes the half-written row, so the gallery keeps no empty or broken entry.
            resolver.delete(uri, null, null);
        }
        return null;
    }

    /** The drawable turned clockwise by degrees about its centre. */
    public static Drawable rotateDrawable(Drawable drawable, float degrees) {
        RotateDrawable rotated = new RotateDrawable();
        rotated.setDrawable(drawable);
        // With equal from and to angles, the rotation is the same at every drawable level; the
        // pivot is the default centre.
        rotated.setFromDegrees(degrees);
        rotated.setToDegrees(degrees);
        return rotated;
    }
}
