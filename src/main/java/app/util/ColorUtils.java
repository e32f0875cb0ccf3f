/*
 * Static color helpers: resource lookup, a black-or-white contrast pick based on perceived
 * brightness, hue extraction, and lenient color-string parsing that falls back to white.
 * ColorComponents getters stay zero until splitComponents runs.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.stfalcon.chatkit.R;

/**
 * A class to handle coloring related operations.
 */
public abstract class ColorUtils {
	public static int getColor(Context context, @ColorRes int colorId) {
		return ContextCompat.getColor(context, colorId);
	}
	public static int getContrastColor(Context context, int color) {
		ColorComponents splitComponents = new ColorComponents(color).splitComponents();
		int r = splitComponents.getRed();
		int g = splitComponents.getGreen();
		int b = splitComponents.getBlue();

		// Weighted luma scaled to 0..1. For yellow (255, 255, 0) it is (76.2 + 149.7) / 255 ≈
		// 0.89, so black is chosen, while blue (0, 0, 255) gives 0.11 and white.
		double y = (r * .299 + g * .587 + b * .114) / 255;
		return ContextCompat.getColor(context, y > .5 ? R.color.black : io.supportsquare.passerelle.zaltaro.R.color.white);
	}
	public static float getHue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv[0];
	}
	public static class ColorComponents {
		private int red, green, blue, color;
		public ColorComponents(int color) {
			this.color = color;
		}
		public int getBlue() {
			return blue;
		}
		public int getGreen() {
			return green;
		}
		public int getRed() {
			return red;
		}
		/**
		 * Both branches fill the same 0..255 channels and ignore alpha. For 0xFF336699 the shift
		 * path gives red 51, green 102 and blue 153.
		 */
		public ColorComponents splitComponents() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Color color = Color.valueOf(this.color);
				red = Math.round(color.red() * 255);
				green = Math.round(color.green() * 255);
				blue = Math.round(color.blue() * 255);
			} else {
				red = (color >> 16) & 0xFF;
				green = (color >> 8) & 0xFF;
				blue = color & 0xFF;
			}
			return this;
		}
	}
	/**
	 * Accepts 'rgba(r, g, b, a)' with comma-space separators and alpha from 0 to 1, '#rgb' with
	 * each digit doubled ('#abc' becomes '#aabbcc'), or anything Color.parseColor takes; null or
	 * malformed input yields white instead of throwing.
	 */
	public static int parseColor(String colorHex) {
		try {
			if (colorHex.startsWith("rgba(")) {
				String[] rgba = colorHex.substring("rgba(".length(), colorHex.length() - 1).split(", ");
				return Color.argb((int) (Float.parseFloat(rgba[3]) * 255), Integer.parseInt(rgba[0]), Integer.parseInt(rgba[1]), Integer.parseInt(rgba[2]));
			} else if (colorHex.startsWith("#") && colorHex.length() == 4) { // it's three-digit, need to convert to six
				StringBuilder sb = new StringBuilder("#");
				for (int i = 1; i < 4; ++i) {
					char c = colorHex.charAt(i);
					sb.append(c).append(c);
				}
				return Color.parseColor(sb.toString().toLowerCase());
			} else {
				return Color.parseColor(colorHex.toLowerCase());
			}
		} catch (Exception colorOops) {
			return Color.WHITE;
		}
	}
}
