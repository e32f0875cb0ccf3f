/*
 * Describes one carousel image as either a file path or a drawable resource id, plus description
 * text, and decodes it on demand.
 */
package app.ui.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapSource {

    private int resourceId;

    private String filePath;

    private String title;

    private String description;

    /**
     * File-backed source: title stays null, resourceId stays 0, and loadBitmap uses the path.
     */
    public BitmapSource(String filePath, String description) {
        this.filePath = filePath;
        this.description = description;
    }

    public BitmapSource(String title, int resourceId, String description) {
        this.title = title;
        this.resourceId = resourceId;
        this.description = description;
    }

    /**
     * A non-null filePath takes priority; decodeFile returns null when the file is missing or
     * can't be decoded, so callers must handle null.
     */
    public Bitmap loadBitmap(Context context) {
        if (filePath != null) {
            return BitmapFactory.decodeFile(filePath);
        } else {
            return BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
    }

    public int getResourceId() {
        return resourceId;
    }


    public String getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
