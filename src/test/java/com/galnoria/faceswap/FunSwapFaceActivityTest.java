/*
 * Drives the face-swap activity under Robolectric and checks what the view draws, pixel by pixel.
 * Each test starts from the picker request that onCreate has already made, answers it with a
 * generated file, then taps, drags, pinches or presses buttons through small helpers. The results
 * are read from the view's ovals and faces or from a bitmap that the view draws itself into. Faces
 * for the detector are set per test through ShadowFaceDetector and cleared after each one, so any
 * test that sets none gets the default ovals.
 */
package com.galnoria.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunSwapFaceActivityTest {
	/**
	 * These are the handle and resize-indicator colours that the tests look for in the drawn view.
	 */
	static final int ORANGE = Color.rgb(255, 152, 0), MAGENTA = Color.rgb(233, 30, 99);

	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity; setup() runs
	 * onCreate, which has already started the picker.
	 */
	FunSwapFaceActivity activity = Robolectric.buildActivity(FunSwapFaceActivity.class).setup().get();
	FunSwapFaceView view = activity.faceView;

	@After
	public void noFaces() {
		// Without this reset, faces set by one test would still be found by the detector in the
		// next.
		ShadowFaceDetector.setFaces();
	}

	/** A 640 x 400 picture, shown at 320 x 200: red left half, blue right half, its last quarter green. */
	File picture() throws IOException {
		Bitmap b = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		c.drawRect(320, 0, 640, 400, p);
		p.setColor(Color.GREEN);
		// The green is drawn over the blue, so the picture is red from x 0 to 319, blue from 320
		// to 447 and green from 448; at half size that is red to 159, blue 160 to 223 and green
		// from 224.
		c.drawRect(448, 0, 640, 400, p);
		File f = new File(activity.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	void pick(File f) {
		// This takes the picker intent out of the queue, so pick can answer it only once per test.
		Intent request = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	void touch(int action, float x, float y) {
		// A single pointer at (x, y) with down and event times of 0 and no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void drag(float x, float y, float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	/**
	 * The bitmap is the size of originalBitmap, which the tests read as the shown picture, such as
	 * 320 x 200.
	 */
	Bitmap shown() {
		Bitmap b = Bitmap.createBitmap(view.originalBitmap.getWidth(), view.originalBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	void swapped() throws IOException {
		pick(picture());
		activity.findViewById(R.id.swap).performClick();
	}

	@Test
	public void startAsksForAPictureAndShowsItWithTheDefaultOvals() throws IOException {
		// peek leaves the intent queued, so pick can still answer it below.
		Intent request = shadowOf(activity).peekNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		pick(picture());

		Bitmap shown = shown();
		assertEquals(320, shown.getWidth());
		assertEquals(200, shown.getHeight());
		// The first default oval spans x 32 to 128, and the point (80, 70) inside it still shows
		// the picture's red.
		assertEquals(Color.RED, shown.getPixel(80, 70));
		// The first default oval (32, 20, 128, 120) has its left handle at (32, 70).
		assertEquals(ORANGE, shown.getPixel(32, 70));
	}

	@Test
	public void twoDetectedFacesGetOvalsInTheCropEnlargedToTheWindowsWidth() throws IOException {
		// In the picture's pixels; shown at half size, the ovals are (60, 70, 100, 130) and
		// (220, 70, 260, 130), and the crop starts one eye distance (40, shown as 20) left of and
		// above them.
		ShadowFaceDetector.setFaces(new float[] {160, 200, 40}, new float[] {480, 200, 40});
		pick(picture());
		// The crop runs from 40 to 280 across, 240 shown pixels, enlarged to the 320-pixel window,
		// so scale is 4/3 and rect1.left is 20 × 4/3 ≈ 26.67.
		float scale = 320f / (280 - 40);
		assertEquals((60 - 40) * scale, view.rect1.left, 0.01);
		assertEquals((70 - 50) * scale, view.rect1.top, 0.01);
		assertEquals((260 - 40) * scale, view.rect2.right, 0.01);
		assertEquals((130 - 50) * scale, view.rect2.bottom, 0.01);

		// The crop is 240 x 150 of the shown 320 x 200, from (40, 50): red ends at 160 - 40.
		Bitmap shown = shown();
		assertEquals(320, shown.getWidth());
		// The crop is 150 high, from 50 to 200, and 150 × 4/3 gives 200.
		assertEquals(Math.round(150 * scale), shown.getHeight());
		// Red ends at shown x 160, which is 120 inside the crop: 119 × 4/3 ≈ 158.7 is still red,
		// and 121 × 4/3 ≈ 161.3 is blue.
		assertEquals(Color.RED, shown.getPixel((int) (119 * scale), 60));
		assertEquals(Color.BLUE, shown.getPixel((int) (121 * scale), 60));
	}

	@Test
	public void oneDetectedFaceGetsTheFirstOvalAndTheSecondTakesItsDefaultPlace() throws IOException {
		ShadowFaceDetector.setFaces(new float[] {160, 200, 40});
		pick(picture());
		// The face at (80, 100) shown, with an eye distance of 20, gives the oval (60, 70, 100,
		// 130) with no crop; the height of 200 shows that the picture kept its full size.
		assertEquals(60, view.rect1.left, 0.01);
		assertEquals(130, view.rect1.bottom, 0.01);
		assertEquals(160, view.rect2.left, 0.01);
		assertEquals(120, view.rect2.bottom, 0.01);
		assertEquals(200, view.originalBitmap.getHeight());
	}

	@Test
	public void cancelledPickEndsTheActivity() {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
				Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fileThatIsNotAPictureShowsAMessageAndEnds() throws IOException {
		File text = new File(activity.getCacheDir(), "notes.txt");
		// Text does not decode as an image, so the decoded bitmap is null.
		Files.writeString(text.toPath(), "not a picture");
		pick(text);
		assertEquals(activity.getString(R.string.not_a_picture), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void draggingAHandleResizesAboutTheCentreNeverBelowAHandle() throws IOException {
		pick(picture());
		// Moving the left handle 10 to the left moves the right edge 10 outwards, from 128 to 138,
		// so the centre stays at 80.
		drag(32, 70, 22, 70);
		assertEquals(22, view.rect1.left, 0);
		assertEquals(138, view.rect1.right, 0);

		touch(MotionEvent.ACTION_DOWN, 22, 70);
		for (int x = 32; x <= 200; x += 10)
			touch(MotionEvent.ACTION_MOVE, x, 70);
		assertTrue(view.rect1.getWidth() >= 40);
		assertEquals(80, (view.rect1.left + view.rect1.right) / 2, 0);
	}

	@Test
	public void draggingInsideAnOvalMovesItWithinThePicture() throws IOException {
		pick(picture());
		// A drag of (10, 5) moves the oval (32, 20) to (42, 25).
		drag(80, 70, 90, 75);
		assertEquals(42, view.rect1.left, 0);
		assertEquals(25, view.rect1.top, 0);

		// A move of 185 to the left would take the oval past the picture's left edge: the
		// horizontal part is dropped whole rather than clamped to 0, while the vertical 10 still
		// applies.
		drag(85, 70, -100, 80);
		assertEquals(42, view.rect1.left, 0);
		assertEquals(35, view.rect1.top, 0);
	}

	@Test
	public void swapShowsEachOvalsContentInTheOtherAndSwapAgainExchangesThem() throws IOException {
		swapped();
		Bitmap shown = shown();
		// The second default oval starts at x 160. The point at x 58 lies 26 into the first oval
		// and so shows 186 in the source, which is blue; x 108 shows 236, which is green.
		assertEquals(Color.BLUE, shown.getPixel(58, 73));
		assertEquals(Color.GREEN, shown.getPixel(108, 73));
		assertEquals(Color.RED, shown.getPixel(200, 73));
		// After a swap, the default handle is no longer drawn.
		assertNotEquals(ORANGE, shown.getPixel(32, 70));

		activity.findViewById(R.id.swap).performClick();
		shown = shown();
		assertEquals(Color.RED, shown.getPixel(58, 73));
		assertEquals(Color.BLUE, shown.getPixel(200, 73));
	}

	@Test
	public void swapTakesAFaceWhoseOvalRunsPastThePicturesEdge() throws IOException {
		// Shown at half size, its oval is (290, 155, 330, 215), past the 320 x 200 picture.
		ShadowFaceDetector.setFaces(new float[] {620, 370, 40});
		swapped();
		// The second oval, over the blue band, shows the first one's green.
		assertEquals(Color.GREEN, shown().getPixel(220, 73));
	}

	@Test
	public void tapSelectsAFaceAndADragMovesIt() throws IOException {
		swapped();
		tap(80, 70);
		// The resize indicator sits in the selected face's bottom-right corner.
		assertEquals(MAGENTA, shown().getPixel(125, 117));

		drag(80, 70, 100, 80);
		Bitmap shown = shown();
		assertEquals(MAGENTA, shown.getPixel(145, 127));
		// After a move of (20, 10), x 78 lies 26 into the oval that now starts at 52, so it shows
		// the swapped blue again.
		assertEquals(Color.BLUE, shown.getPixel(78, 83));
	}

	/** Two pointers on the line y = 70, the first at (80, 70), the second at x. */
	void pinch(int action, float x) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = i == 0 ? 80 : x;
			at[i].y = 70;
		}
		// The event has two pointers with ids 0 and 1, and the action carries the pointer index in
		// its upper bits.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pinchingOutScalesTheSelectedFaceUpToTwice() throws IOException {
		swapped();
		touch(MotionEvent.ACTION_DOWN, 80, 70);
		// The span starts at 200 (80 to 280) and grows to 260 and then 300, a ratio of 1.5.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 280);
		pinch(MotionEvent.ACTION_MOVE, 340);
		pinch(MotionEvent.ACTION_MOVE, 380);
		// Grown from its full size, the face's green half reaches past its old right edge.
		assertEquals(Color.GREEN, shown().getPixel(135, 82));

		// A span of 1920 would be 9.6 times the start, but the factor stops at 2.
		pinch(MotionEvent.ACTION_MOVE, 2000);
		assertEquals(2f, view.face1.scaleFactor, 0);
		touch(MotionEvent.ACTION_UP, 80, 70);

		// The other face starts from its own size, not the first one's.
		touch(MotionEvent.ACTION_DOWN, 260, 70);
		// The pinch puts the first pointer back at x 80, so the span only grows from 200 to 240.
		// This face's factor stays under 1.5, which it could not do if it went on from the first
		// face's 2.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 280);
		pinch(MotionEvent.ACTION_MOVE, 300);
		pinch(MotionEvent.ACTION_MOVE, 320);
		assertTrue(view.face2.scaleFactor < 1.5f);
	}

	@Test
	public void angleControlRotatesTheSelectedFace() throws IOException {
		swapped();
		tap(80, 70);
		((SeekBar) activity.findViewById(R.id.angle)).setProgress(90);
		Bitmap shown = shown();
		// The green right half of the face turns to its bottom half.
		assertEquals(Color.GREEN, shown.getPixel(83, 100));
		assertEquals(Color.BLUE, shown.getPixel(83, 45));
	}

	@Test
	public void flipMirrorsTheSelectedFaceAndFlipAgainUndoesIt() throws IOException {
		swapped();
		tap(80, 70);
		activity.findViewById(R.id.flip).performClick();
		Bitmap shown = shown();
		// Flipping reverses the swapped content, so x 58 now shows green and x 108 shows blue.
		assertEquals(Color.GREEN, shown.getPixel(58, 73));
		assertEquals(Color.BLUE, shown.getPixel(108, 73));

		activity.findViewById(R.id.flip).performClick();
		assertEquals(Color.BLUE, shown().getPixel(58, 73));
	}

	@Test
	public void mirrorSwapsFirstThenMirrorsTheSelectedFacesSource() throws IOException {
		pick(picture());
		// With no swap done yet, mirror swaps first, which gives the same reversed pixels that a
		// swap followed by a flip gives.
		activity.findViewById(R.id.mirror).performClick();
		Bitmap shown = shown();
		assertEquals(Color.GREEN, shown.getPixel(58, 73));
		assertEquals(Color.BLUE, shown.getPixel(108, 73));

		tap(80, 70);
		activity.findViewById(R.id.mirror).performClick();
		assertEquals(Color.BLUE, shown().getPixel(58, 73));
	}

	@Test
	public void mirrorAfterASwapWithNoFaceSelectedAsksForOne() throws IOException {
		swapped();
		// The point (5, 190) lies outside both ovals, so no face is selected afterwards.
		tap(5, 190);
		activity.findViewById(R.id.mirror).performClick();
		assertEquals("Select Face To Flip", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.BLUE, shown().getPixel(58, 73));
	}

	@Test
	public void saveWritesThePictureWithTheSwappedFacesAsAPngAndNamesTheFile() throws IOException {
		swapped();
		tap(80, 70);
		activity.findViewById(R.id.save).performClick();
		File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		assertEquals(activity.getString(R.string.saved_as, saved[0].getPath()), ShadowToast.getTextOfLatestToast());
		byte[] png = Files.readAllBytes(saved[0].toPath());
		Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The file is written at the picture's full 640 x 400, not at the shown size.
		assertEquals(640, b.getWidth());
		assertEquals(400, b.getHeight());
		// The first oval shows the second's blue and green at twice the shown size, unselected.
		assertEquals(Color.BLUE, b.getPixel(116, 146));
		assertEquals(Color.GREEN, b.getPixel(216, 146));
		assertEquals(Color.RED, b.getPixel(250, 234));
	}

	@Test
	public void fadedImageFadesItsMarginsAndMirrorSwapShowsTheMirroredFaces() throws IOException {
		pick(picture());
		Bitmap solid = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		solid.eraseColor(Color.RED);
		// Alpha falls off linearly to 0 at each edge: column 0 and row 79 are fully clear, x 12 is
		// part clear, and the centre keeps full red.
		Bitmap faded = view.getFadedImage(solid, view.rect1);
		assertEquals(0, Color.alpha(faded.getPixel(0, 40)));
		assertEquals(0, Color.alpha(faded.getPixel(50, 79)));
		assertTrue(Color.alpha(faded.getPixel(12, 40)) < 255);
		assertEquals(Color.RED, faded.getPixel(50, 40));

		// Calling this directly sets both flags, and the mirrored swap shows green at x 58.
		view.swapFaceWithMirrorImage();
		assertTrue(view.swaped && view.mirror_image);
		assertEquals(Color.GREEN, shown().getPixel(58, 73));
	}
}
