package com.galnoria.faceswap;

import android.graphics.Bitmap;
import android.graphics.Path;

public class FunFaceBlurringEffect {

	/**
	 * Fades the left and right margins of the bitmap: alpha falls off linearly over margin pixels
	 * towards each side edge. getFadedImage turns the bitmap to fade the top and bottom too. The
	 * path is the caller's crop shape; the fade follows the bitmap's own edges. Returns a new
	 * bitmap and leaves the input as it is.
	 */
	public static Bitmap fadeMargins(Bitmap bitmap, Path path, int margin) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		for (int x = 0; x < w; x++) {
			int edge = Math.min(x, w - 1 - x);
			if (edge >= margin)
				continue;
			for (int y = 0; y < h; y++) {
				int p = pixels[y * w + x];
				int alpha = (p >>> 24) * edge / margin;
				pixels[y * w + x] = (alpha << 24) | (p & 0xFFFFFF);
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
