// Stand-in for ChatKit (com.stfalcon.chatkit, not served): the app loads pictures into the list.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
