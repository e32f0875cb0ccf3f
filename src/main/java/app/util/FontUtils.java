/*
 * Loads font assets as Typefaces through a static cache keyed by path, and walks a view hierarchy
 * to set a typeface on every TextView in it. applyIconFont joins the two steps for the icon font
 * asset.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {
    public static final String fontAwesomePath = "fonts/fontawesome-webfont.ttf";
    public static final String openSansPath = "fonts/OpenSans-Regular.ttf";
    public static final String defaultFontPath = openSansPath;
    /**
     * Never evicted, and keyed by the exact path string, so each distinct path is loaded from
     * assets only once for the life of the process.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();
    private static final String fontDirectory = "fonts/";

    /**
     * Uses a {@link HashMap} to prevent repetitive hits to storage.
     *
     * @param context A {@link Context} to use to load the font assets.
     * @param fontPath The asset relative path for the font file.
     * @return Returns the typeface represented by the given path.
     */
    public static Typeface loadTypeface(Context context, String fontPath) {
        Typeface typeface = typefaceCache.get(fontPath);
        if (typeface == null) {
            // If the asset is missing, createFromAsset throws and nothing is put in the cache.
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            typefaceCache.put(fontPath, typeface);
        }
        return typeface;
    }

    /**
     * Will recursively apply font for each {@link TextView} within the given view.
     *
     * @param context Context for asset access.
     * @param iconView View to traverse and apply font.
     */
    public static void applyIconFont(Context context, View iconView) {
        Typeface typeface = FontUtils.loadTypeface(context, FontUtils.fontAwesomePath);
        FontUtils.applyTypefaceToTree(iconView, typeface);
    }

    /**
     * Recurses depth first. A ViewGroup is never styled itself, only the TextViews below it. Views
     * that are neither a ViewGroup nor a TextView are left unchanged.
     */
    public static void applyTypefaceToTree(View iconView, Typeface typeface) {
        ViewGroup rootView = null;
        if (iconView instanceof ViewGroup) {
            rootView = (ViewGroup)iconView;
            // The child count is read once before the loop.
            int count = rootView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = rootView.getChildAt(i);
                FontUtils.applyTypefaceToTree(view, typeface);
            }
        } else {
            if (iconView instanceof TextView) {
                ((TextView)iconView).setTypeface(typeface);
            }
        }
    }
}
