package com.galnoria.faceswap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class FunFaceMirrorImageOperation {

	/**
	 * Returns a new bitmap mirrored left-right. The callers pass 2, the left-right mirror, which
	 * is the only mode there is.
	 */
	public static Bitmap mirror(Bitmap bitmap, int mode) {
		Matrix m = new Matrix();
		m.preScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), m, true);
	}
}
