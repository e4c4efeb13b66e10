package com.galnoria.faceswap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunSwapFaceViewTest {

	@Test
	public void swapShowsEachOvalsContentInTheOther() {
		Bitmap picture = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		Canvas c = new Canvas(picture);
		c.clipRect(0, 0, 320, 400);
		c.drawColor(Color.RED);

		FunSwapFaceView view = new FunSwapFaceView(RuntimeEnvironment.getApplication());
		view.setImage(picture);
		view.swapFace(false);

		Bitmap shown = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Default ovals: the first on the red half, the second on the blue half.
		assertEquals(Color.BLUE, shown.getPixel(80, 70));
		assertEquals(Color.RED, shown.getPixel(224, 70));
		assertEquals(Color.RED, shown.getPixel(20, 70));
	}
}
