// Stand-in for TextDrawable's colour picker (com.amulyakhare.textdrawable, not served): the same key
// always gets the same colour from a fixed list (dark enough for white text).
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

/**
 * Unlike the library, this stub has no DEFAULT palette, create or getRandomColor.
 */
public class ColorGenerator {
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(0xFF1565C0, 0xFF2E7D32,
            0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F, 0xFF4E342E, 0xFF37474F));

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors.get(Math.abs(key.hashCode() % colors.size()));
    }
}
