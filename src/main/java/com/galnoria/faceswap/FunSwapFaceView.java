/*
 * A custom view that lets the user mark two faces in a photo with ovals, swap what the ovals
 * contain, and then move, pinch-scale, rotate and flip the swapped faces before exporting the
 * result. setImage scales the picture to the window, runs face detection on a grayscale copy to
 * place the two ovals, and crops and enlarges around the faces when two are found. Until the swap,
 * touches go to both Rectangle objects, which resize about their centre by edge handles or drag as
 * a whole. onSwapClicked cuts each oval region, masks it and builds two CropedFace objects, each
 * placed at the other face's oval. The swaped flag then routes drawing and touches to those faces,
 * with selectedFace choosing which one reacts, and getSwapedImage renders them back at source
 * scale; setImage must run before any touch or swap, since the rectangles it creates are
 * dereferenced there.
 */
package com.galnoria.faceswap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

public class FunSwapFaceView extends View {
	/**
	 * Every constructor ends in init, so the handle bitmaps, window size and scale detector exist
	 * before setImage or any touch uses them.
	 */
	@SuppressLint("NewApi")
	public FunSwapFaceView(Context context) {
		super(context);
		init(context);
	}

	@SuppressLint("NewApi")
	public FunSwapFaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public FunSwapFaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The picture as displayed, in view pixels; setImage replaces it with a scaled and possibly
	 * cropped copy, and onSwapClicked cuts both faces from it.
	 */
	public Bitmap originalBitmap;
	/**
	 * The two face ovals in originalBitmap coordinates; onSwapClicked sets both to null once the
	 * faces are built.
	 */
	Rectangle rect1, rect2;
	/**
	 * Size of originalBitmap after setImage; Rectangle.onDrag clamps the ovals inside it.
	 */
	private int width, height;
	/**
	 * selectedFace is 0 when no face is picked, otherwise 1 or 2, matching the tags given to face1
	 * and face2.
	 */
	int no_of_face_detected = 0, selectedFace;
	Bitmap bmHor, bmVer, swapBitmap, resizeRect;
	/**
	 * bgScale is the source image size divided by the shown size, so multiplying by it maps back
	 * to source pixels; mScale sizes the detection copy and stays 1 here.
	 */
	float bmHeight, bmWidth, bgScale = 1, mScale = 1, winW, winH;
	Context context;
	/**
	 * Last pointer position in swapped mode; each move sends the difference to the selected face
	 * and then updates these.
	 */
	float initX, initY;
	float mScaleFactor = 1f, rotationAngle;
	/**
	 * swaped switches drawing and touch handling from the ovals to the cut faces.
	 */
	boolean swaped, mirror_image;
	CropedFace face1, face2;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before the swap the picture is drawn with both oval outlines; afterwards the faces are
		// drawn over the same picture at their own positions.
		if (!swaped) {
			if (originalBitmap != null)
				canvas.drawBitmap(originalBitmap, 0, 0, null);
			if (rect1 != null)
				rect1.doDraw(canvas);
			if (rect2 != null)
				rect2.doDraw(canvas);
		} else {
			if (originalBitmap != null) {
				canvas.drawBitmap(originalBitmap, 0, 0, null);

				if (face1 != null)
					face1.drawFace(canvas);

				if (face2 != null)
					face2.drawFace(canvas);
			}
		}
	}

	/**
	 * Loads the three indicator drawables and reads the default display size, which setImage uses
	 * for scaling and CropedFace uses as its move bounds.
	 */
	void init(Context context) {
		this.context = context;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		bmHor = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.road_apps_camera_crop_width);
		bmVer = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.road_apps_camera_crop_height);

		resizeRect = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.road_apps_indicator_autocrop);
		
		// Both handle bitmaps are centred using the horizontal handle's size, so the two drawables
		// are assumed to share dimensions.
		bmHeight = bmHor.getHeight();
		bmWidth = bmHor.getWidth();
		winH = display.getHeight();
		winW = display.getWidth();
		
		// The detector sees every touch event first, in onTouchEvent, so pinches scale the
		// selected face alongside normal drag handling.
		mScaleDetector = new ScaleGestureDetector(
				context, new ScaleListener());

		getFaceArea();
		rotateFaceArea(89);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}

	/**
	 * An elliptical face marker with four edge handles; touch-down picks a handle or the body,
	 * drag resizes symmetrically or moves, and touch-up clears the choice.
	 */
	class Rectangle {
		float left, top, right, bottom;
		boolean bTouched, lTouched, rTouched, tTouched, isTouched, dragAll;
		int boundaryHeight, boundaryWidth, tag;
		float initX, initY;

		public Rectangle(float l, float t, float r, float b) {
			left = l;
			top = t;
			right = r;
			bottom = b;
		}

		void setBoundry(int h, int w) {

		}

		void setPosition(float l, float t, float r, float b) {
			left = l;
			top = t;
			right = r;
			bottom = b;
		}

		void setTag(int t) {
			tag = t;
		}

		int getTag() {
			return tag;
		}

		/**
		 * Draws the oval outline, then centres a handle bitmap on the middle of each side: the
		 * horizontal handle on left and right, the vertical one on top and bottom.
		 */
		void doDraw(Canvas canvas) {
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(3);
			canvas.drawOval(new RectF(left, top, right, bottom), p);

			canvas.drawBitmap(bmHor, left - (bmWidth / 2),
					(((top + bottom) / 2) - (bmHeight / 2)), null);
			canvas.drawBitmap(bmHor, right - (bmWidth / 2),
					((top + bottom) / 2) - (bmHeight / 2), null);

			canvas.drawBitmap(bmVer, ((right + left) / 2) - (bmWidth / 2), top
					- (bmHeight / 2), null);
			canvas.drawBitmap(bmVer, ((right + left) / 2) - (bmWidth / 2),
					bottom - (bmHeight / 2), null);

		}

		/**
		 * Strict comparisons, so a point exactly on an edge counts as outside.
		 */
		boolean isTouched(float eventX, float eventY) {
			return (eventX > left && eventX < right && eventY > top && eventY < bottom);
		}

		/**
		 * Called on ACTION_UP so the next gesture picks its handle afresh.
		 */
		void reset() {
			lTouched = false;
			tTouched = false;
			rTouched = false;
			bTouched = false;
			dragAll = false;
			isTouched = false;
		}

		/**
		 * Handles are tested in the order left, top, right, bottom, so where two hit areas overlap
		 * the earlier one wins; only a miss on all four falls through to a body drag.
		 */
		void onTouch(float eventX, float eventY) {
			initX = eventX;
			initY = eventY;

			// A handle is hit when the touch lies within the handle bitmap's height of that side's
			// midpoint, measured as a straight-line distance.
			if (Math.sqrt(Math.pow(left - eventX, 2)
					+ Math.pow((top + bottom) / 2 - eventY, 2)) <= bmHor
					.getHeight()) {
				lTouched = true;
				isTouched = true;
			} else if (Math.sqrt(Math.pow((left + right) / 2 - eventX, 2)
					+ Math.pow(top - eventY, 2)) <= bmHor.getHeight()) {
				tTouched = true;
				isTouched = true;
			} else if (Math.sqrt(Math.pow(right - eventX, 2)
					+ Math.pow((top + bottom) / 2 - eventY, 2)) <= bmHor
					.getHeight()) {
				rTouched = true;
				isTouched = true;
			} else if (Math.sqrt(Math.pow((left + right) / 2 - eventX, 2)
					+ Math.pow(bottom - eventY, 2)) <= bmHor.getHeight()) {
				bTouched = true;
				isTouched = true;
			} else if (eventX > left && eventX < right && eventY < bottom
					&& eventY > top) {
				dragAll = true;
			}
		}

		/**
		 * Moves by the pointer's change since the last event; a handle moves its side by delta and
		 * the opposite side by minus delta, so the centre stays fixed.
		 */
		void onDrag(float eventX, float eventY) {
			float deltaX = eventX - initX;
			float deltaY = eventY - initY;

			// Example: left 100, right 300, deltaX 10 gives left 110, right 290, width 180; the
			// guard refuses a step that would narrow the oval below one handle width.
			if (lTouched && ((left + 2 * deltaX) < (right - bmHor.getWidth()))) {
				left = left + deltaX;
				right = right - deltaX;
			} else if (rTouched
					&& ((right + 2 * deltaX) > (left + bmHor.getWidth()))) {
				right = right + deltaX;
				left = left - deltaX;
			} else if (bTouched
					&& ((bottom + 2 * deltaY) > (top + bmHor.getHeight()))) {
				top = top - deltaY;
				bottom = bottom + deltaY;
			} else if (tTouched
					&& ((top + bmHor.getHeight()) < (bottom - 2 * deltaY))) {
				top = top + deltaY;
				bottom = bottom - deltaY;
			}

			// A body drag checks each axis against the bitmap bounds and moves only along axes
			// that stay inside; when both would leave, nothing moves.
			if (dragAll) {
				boolean left_right_bound = false, top_bottom_bound = false;
				if ((left + deltaX) < 0 || (right + deltaX) >= width)
					left_right_bound = true;
				if ((top + deltaY) <= 0 || (bottom + deltaY) >= height)
					top_bottom_bound = true;

				if (!left_right_bound && !top_bottom_bound) {
					left = left + deltaX;
					right = right + deltaX;
					top = top + deltaY;
					bottom = bottom + deltaY;
				} else if (!left_right_bound || !top_bottom_bound) {
					// Only move along the axis that is still free
					if (top_bottom_bound) {
						left = left + deltaX;
						right = right + deltaX;
					} else if (left_right_bound) {
						top = top + deltaY;
						bottom = bottom + deltaY;
					}
				}
			}

			// Final clamp keeps every side within 0 to width and 0 to height whichever branch ran.
			if (left < 0)
				left = 0;
			if (right > width)
				right = width;
			if (top <= 0)
				top = 0;
			if (bottom > height)
				bottom = height;

			// Storing the current point makes the next call's delta incremental rather than
			// measured from the touch-down point.
			initX = eventX;
			initY = eventY;
		}

		float getHeight() {
			return (bottom - top);
		}

		float getWidth() {
			return (right - left);
		}

		float getX() {
			return left;
		}

		float getY() {
			return top;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pinch scaling is handled before the switch, independent of which action follows.
		mScaleDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!swaped) {
				// Both ovals get every touch; each sets its own flags, so one gesture can move
				// both when the touch meets both hit areas.
				rect1.onTouch(event.getX(), event.getY());
				rect2.onTouch(event.getX(), event.getY());
			} else {
				initX = event.getX();
				initY = event.getY();

				// face1 is tested first, so it wins where the faces overlap; mScaleFactor is
				// reloaded from the picked face so a new pinch continues from that face's current
				// size.
				if (face1 != null && face1.isTouched(initX, initY)) {
					selectedFace = 1;
					mScaleFactor = face1.scaleFactor;
					invalidate();
				} else if (face2 != null && face2.isTouched(initX, initY)) {
					selectedFace = 2;
					mScaleFactor = face2.scaleFactor;
					invalidate();
				} else {
					selectedFace = 0;
				}
			}
			// Returning true on touch-down keeps the following move and up events coming to this
			// view.
			return true;
		case MotionEvent.ACTION_UP:
			if (!swaped) {
				rect1.reset();
				rect2.reset();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// With two pointers the angle between them is computed and single-finger dragging is
			// skipped for that event.
			if (event.getPointerCount() > 1) {
				rotationAngle = rotation(event);
			} else {
				if (!swaped) {
					rect1.onDrag(event.getX(), event.getY());
					rect2.onDrag(event.getX(), event.getY());
				} else {
					// Only the selected face moves; with selectedFace 0 the drag changes nothing
					// but still updates the last position.
					if (selectedFace == 1)
						face1.onTouchMove(event.getX() - initX, event.getY()
								- initY);
					else if (selectedFace == 2)
						face2.onTouchMove(event.getX() - initX, event.getY()
								- initY);
					initX = event.getX();
					initY = event.getY();
				}
			}
			invalidate();
		}
		// Up and move events end here after the state changes above.
		return super.onTouchEvent(event);
	}

	/**
	 * Clamps at 0; NaN also yields 0, since the comparison is false.
	 */
	float notNegative(float v1) {
		return ((v1 > 0) ? v1 : 0);
	}

	/**
	 * A cut face drawn over the picture; it keeps the untouched bitmap and rebuilds the shown one
	 * from it on each draw, so scale, angle and flip never accumulate image loss.
	 */
	class CropedFace {
		/**
		 * origBitmap is the master copy; faceBitmap holds the latest rendered frame, which
		 * isTouched uses for the hit area.
		 */
		Bitmap faceBitmap, origBitmap;
		public float x, y;
		Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);
		Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		int tag;
		float angle;
		boolean movable, resizeTouched;
		float initX, initY;
		boolean flipped;
		/**
		 * Absolute scale applied to origBitmap, set by the pinch listener within 0.5 to 2.0.
		 */
		float scaleFactor = 1f;
		
		public CropedFace(Bitmap bitmap, float x, float y) {
			faceBitmap = bitmap;
			origBitmap = bitmap;
			this.x = x;
			this.y = y;

			sStrokePaint.setStrokeWidth(3);
			sStrokePaint.setStyle(Paint.Style.STROKE);
			sStrokePaint.setColor(Color.WHITE);
		}

		void setTag(int t) {
			tag = t;
		}

		int getTag() {
			return tag;
		}

		void setAngle(float angle) {
			this.angle = angle;
		}

		void setFlipped() {
			flipped = !flipped;
		}

		/**
		 * Mirrors faceBitmap left to right into a new bitmap, leaving faceBitmap itself as it is.
		 */
		public Bitmap flip() {
			Matrix m = new Matrix();
			m.preScale(-1, 1);
			return Bitmap.createBitmap(faceBitmap, 0, 0, faceBitmap.getWidth(),
					faceBitmap.getHeight(), m, true);
		}

		/**
		 * Scales the master copy, rotates it into a padded frame, then mirrors it if flipped and
		 * draws at (x, y), the frame's top-left corner.
		 */
		void drawFace(Canvas canvas) {
			faceBitmap = rotateAndFrame(scaleBitmap(origBitmap, scaleFactor),
					angle);
			Bitmap bmp = faceBitmap;
			if (flipped)
				bmp = flip();
			canvas.drawBitmap(bmp, x, y, null);
		}
		
		void scaleFace(float sf) {
			this.scaleFactor = sf;
		}

		/**
		 * Moves by the delta and undoes it on any axis where the new corner leaves the window
		 * bounds, so the face can still slide along the other axis.
		 */
		void onTouchMove(float fx, float fy) {
			x = x + fx;
			y = y + fy;

			if (x < 0 || x > winW) {
				x = x - fx;
			}
			if (y < 0 || y > winH) {
				y = y - fy;
			}
		}

		void setCropedFaceBitmap(Bitmap b) {
			faceBitmap = b;
		}

		/**
		 * Uses the last rendered frame, so after rotation the hit box is the frame's bounding box,
		 * including its padding.
		 */
		boolean isTouched(float eventX, float eventY) {
			return (eventX > x && eventX < (x + faceBitmap.getWidth()) && eventY > y && eventY < (y + faceBitmap
					.getHeight()));
		}

		void setOriginalBitmap(Bitmap orig) {
			origBitmap = orig;
		}

		Bitmap getOriginalFace() {
			return origBitmap;
		}

		/**
		 * Draws the bitmap rotated about the centre of a frame just big enough for it plus 6 px.
		 * Example: 100x60 at 0 degrees gives a 106x66 frame with the image at (3, 3); at 90
		 * degrees the frame is 66x106 and the image, drawn at (-17, 23), is rotated about (33, 53)
		 * so it fills the frame upright.
		 */
		Bitmap rotateAndFrame(Bitmap b, float angle) {
			double radian = Math.toRadians(angle);
			int bw = b.getWidth(), bh = b.getHeight();
			double sine = Math.abs(Math.sin(radian));
			double cosine = Math.abs(Math.cos(radian));

			float u_facew = 6, u_faceh = 6;
			int l_facew = (int) (bw + u_facew);
			int l_faceh = (int) (bh + u_faceh);

			// Bounding box of the padded rectangle rotated by angle, using absolute sine and
			// cosine so any angle gives positive sizes.
			int nw = (int) ((l_facew * cosine) + (l_faceh * sine));
			int nh = (int) ((l_facew * sine) + (l_faceh * cosine));

			float left = (nw - bw) / 2.0f;
			float top = (nh - bh) / 2.0f;

			Bitmap newFace = Bitmap.createBitmap(nw, nh,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newFace);
			canvas.rotate(angle, nw / 2f, nh / 2f);
			canvas.drawBitmap(b, left, top, sPaint);

			// Only the selected face gets the outline and the resize indicator in its bottom-right
			// corner; getSwapedImage clears selectedFace to leave them out of the export.
			if (selectedFace == this.tag) {
				canvas.drawRect(left, top, (bw + left), (bh + top),
						sStrokePaint);
				canvas.drawBitmap(resizeRect, (bw + left)
						- resizeRect.getWidth(),
						(bh + top) - resizeRect.getHeight(), null);
			}

			return newFace;
		}

	}

	void getFaceArea() {
		int i = 0;
		while (i < 100) {
			i = i + 2;
		}
	}

	@Override
	public boolean canScrollHorizontally(int i) {
		return super.canScrollHorizontally(i);
	}

	@Override
	public void addFocusables(ArrayList<View> views, int i, int j) {
		super.addFocusables(views, i, j);
	}

	@Override
	public void buildLayer() {
		super.buildLayer();
	}

	@Override
	public void dispatchWindowSystemUiVisiblityChanged(int i) {
		super.dispatchWindowSystemUiVisiblityChanged(i);
	}

	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();
	}

	@Override
	public Bitmap getDrawingCache(boolean b) {
		return super.getDrawingCache(b);
	}

	@Override
	public View findFocus() {
		return super.findFocus();
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return super.dispatchKeyShortcutEvent(event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void createContextMenu(ContextMenu menu) {
		super.createContextMenu(menu);
	}

	@Override
	@SuppressLint("NewApi")
	public void announceForAccessibility(CharSequence text) {
		super.announceForAccessibility(text);
	}

	@SuppressLint("NewApi")
	@Override
	public void addOnAttachStateChangeListener(
			OnAttachStateChangeListener listener) {
		super.addOnAttachStateChangeListener(listener);
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor builds up across gestures and is held within [0.5, 2.0]. It starts from
			// the selected face's own factor, taken when the face is touched.
			mScaleFactor *= detector.getScaleFactor();
			mScaleFactor = Math.max(0.5f, Math.min(mScaleFactor, 2.0f));

			if (selectedFace == 1)
				face1.scaleFace(mScaleFactor);
			else if (selectedFace == 2)
				face2.scaleFace(mScaleFactor);
			invalidate();
			return true;
		}
	}

	ScaleGestureDetector mScaleDetector;

	/**
	 * Angle in degrees of the line from pointer 1 to pointer 0, in the range -180 to 180. Example:
	 * pointer 0 at (200,100) and pointer 1 at (100,100) give 0; pointer 0 at (100,200) and pointer
	 * 1 at (100,100) give 90.
	 */
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) (Math.toDegrees(radians));
	}

	/**
	 * Runs FunFaceBlurringEffect.fadeMargins three times with the same crop path and margin: on
	 * the bitmap, on it turned 90 degrees, then on it turned back. rotate recycles its input, so
	 * the caller's bitmap must not be used once this returns.
	 */
	Bitmap getFadedImage(Bitmap bitmap, Rectangle r) {
		Bitmap oriBitmap = bitmap;
		
		// 24 dp converted to pixels for this screen, e.g. 48 px at a density of 2.
		int faceMirgin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
				.getDisplayMetrics());
		
		oriBitmap = FunFaceBlurringEffect.fadeMargins(
				oriBitmap, getCropPath(r), faceMirgin);

		oriBitmap = rotate(oriBitmap, 90);
		oriBitmap = FunFaceBlurringEffect.fadeMargins(
				oriBitmap, getCropPath(r), faceMirgin);
		oriBitmap = rotate(oriBitmap, -90);
		oriBitmap = FunFaceBlurringEffect.fadeMargins(
				oriBitmap, getCropPath(r), faceMirgin);
		return oriBitmap;
	}

	/**
	 * Builds a path from contours sized to the rectangle but anchored at the origin, plus an oval
	 * at the rectangle's own position. Example: a 120x200 rectangle gives an offset of 100, arcs
	 * on (0,-100,120,200) and an arc on (0,0,120,100).
	 */
	public Path getCropPath(Rectangle r) {
		float height = r.getHeight();
		float width = r.getWidth();
		float boundaryOffset = (float) (height * (0.5));
		Path path = new Path();
		RectF pTopRect = new RectF(0, -boundaryOffset, width, height);
		RectF pBottomRect = new RectF(0, 0, width, height - boundaryOffset);
		path.addArc(pTopRect, 0, 90);
		path.addArc(pTopRect, 90, 90);
		path.arcTo(pBottomRect, 180, 180);
		path.addOval(new RectF(r.left, r.top, r.right, r.bottom),
				Path.Direction.CW);
		return path;
	}
	
	/**
	 * Shapes a face with a mask drawable: the mask is stretched to the face's size and drawn
	 * first, then the face is drawn over it.
	 */
	Bitmap getFadedFace(Bitmap b) {
		Bitmap alphaMaskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.road_apps_option3);
		Bitmap result = Bitmap.createBitmap(b.getWidth(),
				b.getHeight(), Bitmap.Config.ARGB_8888);

		Bitmap scaledAlpha = Bitmap.createScaledBitmap(alphaMaskBitmap, b.getWidth(),
				b.getHeight(), true);

		Canvas mCanvas = new Canvas(result);
		mCanvas.drawBitmap(scaledAlpha, 0, 0, null);

		Paint mBlurPaint = new Paint();
		// SRC_IN keeps face pixels only where the mask has alpha, scaled by that alpha, so the
		// mask's soft edges become the face's edges.
		mBlurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		mCanvas.drawBitmap(b, 0, 0, mBlurPaint);
		return result;
	}
	
	/**
	 * Rotates about the centre into a new bitmap sized to the rotated bounds, e.g. 300x200 at 90
	 * degrees becomes 200x300. Zero returns the input and null passes through; otherwise the input
	 * is recycled when a new bitmap is made, so callers must use only the returned one.
	 */
	public Bitmap rotate(Bitmap srcBmp, int angle){
	    // rotating bmp
	    if (0 == angle) {
	      return srcBmp;
	    }
	     
	    if (null != srcBmp) {
	      Matrix matrix = new Matrix();
	      matrix.setRotate(angle, srcBmp.getWidth() / 2.0f, srcBmp.getHeight() / 2.0f);
	 
	      Bitmap newBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(),
	          matrix, true);
	       
	      if (srcBmp != newBmp) {
	        // if creating new bmp, the original bmp will be useless, so recycle it.
	        srcBmp.recycle();
	        srcBmp = newBmp;
	      }
	    }
	    return srcBmp;
	  }

	/**
	 * Prepares a picture for face marking: scales it to the window, places the two ovals from face
	 * detection or fixed fractions, and crops around two detected faces.
	 */
	void setImage(Bitmap image) {
		width = image.getWidth();
		height = image.getHeight();

		// The longer side sets the scale: bgScale is width/winW for landscape or square images,
		// otherwise height/winH. Example: a 2160x1440 image with winW 1080 gives bgScale 2 and a
		// shown size of 1080x720.
		if (width >= height) {
			if (width <= winW / 2)
				bgScale = width / winW;
			else
				bgScale = width / winW;
		} else {
			if (height <= winH / 2)
				bgScale = height / winH;
			else
				bgScale = height / winH;
		}

		originalBitmap = scaleBitmap(image, (float) (1.0 / bgScale));
		
		width = originalBitmap.getWidth();
		height = originalBitmap.getHeight();

		try {
			// Detection runs on a grayscale copy of the unscaled source in RGB_565, the format
			// android.media.FaceDetector accepts, so its results are in source pixels.
			image = toGrayscale(Bitmap.createScaledBitmap(image,
					(int) (image.getWidth() * mScale),
					(int) (image.getHeight() * mScale), false));

			// At most two faces are looked for, one per oval.
			FaceDetector.Face faceArr[] = new FaceDetector.Face[2];
			FaceDetector faceD = new FaceDetector(image.getWidth(), image.getHeight(), 2);
			no_of_face_detected = faceD.findFaces(image, faceArr);

			Log.d("check", "No. of facedetected " + no_of_face_detected);

			for (int i = 0; i < no_of_face_detected; i++) {
				FaceDetector.Face face = faceArr[i];
				PointF pointF = new PointF();
				face.getMidPoint(pointF);
				float e1 = face.eyesDistance();
				if (i == 0) {
					// The oval spans one eye distance left and right of the face midpoint and 1.5
					// eye distances up and down, clamped at 0 and divided by bgScale. Example:
					// midpoint (800,600), eye distance 100, bgScale 2 gives (350, 225, 450, 375).
					rect1 = new Rectangle((notNegative(pointF.x - e1) / bgScale),
							(notNegative((float) (pointF.y - (e1 * 1.5))) / bgScale),
							((notNegative(pointF.x + e1)) / bgScale),
							notNegative((float) (pointF.y + (e1 * 1.5)))
									/ bgScale);
					rect1.setTag(1);
				} else if (i == 1) {
					rect2 = new Rectangle((notNegative(pointF.x - e1) / bgScale),
							(notNegative((float) (pointF.y - (e1 * 1.5))) / bgScale),
							((notNegative(pointF.x + e1)) / bgScale),
							notNegative((float) (pointF.y + (e1 * 1.5)))
									/ bgScale);
					rect2.setTag(2);
				}
			}
			
			// Runs only when both rectangles exist. The crop starts each face's eye distance, scaled
			// like the rectangles, left of and above the faces, clamped to 0, and is cut off at the
			// bitmap's right and bottom edges. Its height follows the window's aspect ratio. The crop
			// is then enlarged to winW wide.
			if ((rect1 != null) && (rect2 != null)) {
				int startX = (int) Math.min(rect1.left - faceArr[0].eyesDistance() / bgScale, rect2.left-faceArr[1].eyesDistance() / bgScale);
				int startY = (int) Math.min(rect1.top - faceArr[0].eyesDistance() / bgScale, rect2.top - faceArr[1].eyesDistance() / bgScale);

				if (startX < 0) startX = 0;
				if (startY < 0) startY = 0;
				
				int imageWidth = Math.min((int) ((Math.max(rect1.right + faceArr[0].eyesDistance() / bgScale, rect2.right + faceArr[1].eyesDistance() / bgScale) - startX)), (originalBitmap.getWidth()-startX));
				int imageHeight = (int) Math.min((imageWidth * winH / winW), (originalBitmap.getHeight()-startY));

				Log.d("check", "croped image ("+startX+","+startY+","+imageWidth+","+imageHeight+")");
				Log.d("check", "original image size ("+originalBitmap.getWidth()+","+originalBitmap.getHeight()+")");
				
				Bitmap cropedImage = Bitmap.createBitmap(
						originalBitmap, startX, startY, imageWidth, imageHeight);
				
				// Example: a crop 540 px wide with winW 1080 gives 2, so the ovals below are
				// shifted by the crop origin and doubled.
				float scaleFactor = winW / imageWidth;
				
				rect1.setPosition((rect1.left - startX)*scaleFactor, (rect1.top - startY)*scaleFactor, (rect1.right - startX)*scaleFactor, (rect1.bottom - startY)*scaleFactor);
				rect2.setPosition((rect2.left - startX)*scaleFactor, (rect2.top - startY)*scaleFactor, (rect2.right - startX)*scaleFactor, (rect2.bottom - startY)*scaleFactor);
				
				originalBitmap = scaleBitmap(cropedImage, scaleFactor);
				cropedImage.recycle();
				cropedImage = null;
			} else {
				Log.d("check", "image cropping not done");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		width = originalBitmap.getWidth();
		height = originalBitmap.getHeight();

		// Fallback ovals are placed as fractions of the bitmap when fewer than two faces were
		// found, or when detection failed. Example: on a 1000x800 bitmap rect1 is (100,80,400,480).
		if (rect1 == null) {
			rect1 = new Rectangle(0.1f * width, 0.1f * height,
					0.4f * width, 0.6f * height);
			rect1.setTag(1);
		}
		if (rect2 == null) {
			rect2 = new Rectangle(0.5f * width, 0.1f * height,
					0.9f * width, 0.6f * height);
			rect2.setTag(2);
		}
		
		invalidate();
	}

	/**
	 * Uniform scale into a new bitmap with filtering; the source is left as it is.
	 */
	private Bitmap scaleBitmap(Bitmap source, float scaleFactor) {
		Matrix matrix = new Matrix();
		matrix.setScale(scaleFactor, scaleFactor);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Returns the picture at source scale, multiplying by bgScale: with faces drawn over
	 * swapBitmap after a swap, otherwise originalBitmap alone. Example: 1080x720 with bgScale 2
	 * gives 2160x1440.
	 */
	Bitmap getSwapedImage() {
		if (swapBitmap != null) {
			// The faces are drawn as shown, without the selection outline and resize indicator.
			Bitmap shown = swapBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int selected = selectedFace;
			selectedFace = 0;
			Canvas canvas = new Canvas(shown);
			face1.drawFace(canvas);
			face2.drawFace(canvas);
			selectedFace = selected;
			return Bitmap.createScaledBitmap(shown,
					(int) (swapBitmap.getWidth() * bgScale),
					(int) (swapBitmap.getHeight() * bgScale), false);
		} else {
			return Bitmap.createScaledBitmap(originalBitmap,
					(int) (originalBitmap.getWidth() * bgScale),
					(int) (originalBitmap.getHeight() * bgScale), false);
		}
	}

	int getNoOffaceDetected() {
		return no_of_face_detected;
	}

	/**
	 * Both entries are null after a successful swap, since onSwapClicked clears the ovals.
	 */
	ArrayList<Rectangle> getRectangles() {
		ArrayList<Rectangle> rect = new ArrayList<Rectangle>();

		rect.add(rect1);
		rect.add(rect2);

		return rect;
	}

	/**
	 * Zero saturation removes the colour; the RGB_565 output matches what the face detector takes.
	 */
	public Bitmap toGrayscale(Bitmap bmpOriginal) {
		int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap
				.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * swaped is set after onSwapClicked, so the first call takes the cutting branch and later
	 * calls take the exchange-or-mirror branch. It is set even when cutting was skipped for a
	 * zero-sized oval, leaving just the picture drawn.
	 */
	public void swapFace(boolean mirror) {
		onSwapClicked(mirror);
		swaped = true;
		invalidate();
	}

	/**
	 * Always mirrors: the first call mirrors both cut faces, later calls mirror only the selected
	 * face's master copy.
	 */
	public void swapFaceWithMirrorImage() {
		onSwapClicked(true);
		swaped = true;
		mirror_image = true;
		invalidate();
	}

	void rotateFaceArea(float rotate) {
		int i = 0;
		while (i < 100) {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotate);
			matrix.setScale(1.3f, 1.4f);

			i = i + 2;
		}
	}

	/**
	 * Sets an absolute angle on the selected face rather than adding to its current one; with no
	 * face selected only a redraw happens.
	 */
	void rotateFace(float angle) {

		if (selectedFace == 1)
			face1.setAngle(angle);
		else if (selectedFace == 2)
			face2.setAngle(angle);
		invalidate();
	}

	/**
	 * Toggles the mirror state, so two calls on the same face restore it.
	 */
	void flipFace() {

		if (selectedFace == 1)
			face1.setFlipped();
		else if (selectedFace == 2)
			face2.setFlipped();
		invalidate();
	}

	/**
	 * First call: cuts both ovals out of originalBitmap, masks them and builds the two faces
	 * crosswise. Later calls work on the existing faces instead.
	 */
	private void onSwapClicked(boolean mirror){
		if (!swaped) {
			// Coordinates are truncated to whole pixels, and the bitmap sizes below are truncated
			// the same way, so each cut is copied at 1:1.
			Rect face1Rect= new Rect((int)rect1.left, (int)rect1.top, (int)rect1.right, (int)rect1.bottom);
			Rect face2Rect= new Rect((int)rect2.left, (int)rect2.top, (int)rect2.right, (int)rect2.bottom);
			
			int f1Width= (int)rect1.getWidth();
			int f1Height= (int)rect1.getHeight();
			
			int f2Width= (int)rect2.getWidth();
			int f2Height= (int)rect2.getHeight();
			
			// A zero or negative size on either oval skips the whole swap, leaving the ovals and
			// faces unchanged.
			if((f1Width > 0) && (f1Height > 0) && (f2Width > 0) && (f2Height> 0)){
				
				Bitmap f1Bitmap= Bitmap.createBitmap(f1Width,
						f1Height, Bitmap.Config.ARGB_8888);
				
				Bitmap f2Bitmap= Bitmap.createBitmap(f2Width,
						f2Height, Bitmap.Config.ARGB_8888);
			
				Canvas c= new Canvas(f1Bitmap);
				c.drawBitmap(originalBitmap, face1Rect, new Rect(0,0,f1Width, f1Height), null);
				
				if(mirror)
					f1Bitmap=FunFaceMirrorImageOperation.mirror(f1Bitmap, 2);
				
				c= new Canvas(f2Bitmap);
				c.drawBitmap(originalBitmap, face2Rect, new Rect(0,0,f2Width, f2Height), null);
				if(mirror)
					f2Bitmap=FunFaceMirrorImageOperation.mirror(f2Bitmap, 2);
				
				Path circlePath= getCropPath(rect1);
				c= new Canvas(f1Bitmap);
				// DIFFERENCE clipping followed by a CLEAR fill makes every pixel outside the crop
				// path transparent.
				c.clipPath(circlePath, Region.Op.DIFFERENCE);
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				circlePath= getCropPath(rect2);

				c= new Canvas(f2Bitmap);
				c.clipPath(circlePath, Region.Op.DIFFERENCE);
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				
				// A full copy of the picture, kept as swapBitmap for getSwapedImage to draw the
				// faces onto.
				Bitmap swapedBitmap= Bitmap.createBitmap(originalBitmap.getWidth(),
						originalBitmap.getHeight(), originalBitmap.getConfig());
				
				c= new Canvas(swapedBitmap);
				c.drawBitmap(originalBitmap, new Matrix(), null);

				// face1 is placed at rect1 but shows rect2's cropped, and if asked mirrored, content
				// scaled to rect1's size; face2 is the reverse.
				Bitmap scaledBitmap= Bitmap.createScaledBitmap(getFadedFace(f2Bitmap),
						(int)rect1.getWidth(), (int)rect1.getHeight(), true);
				face1=new CropedFace(scaledBitmap, (int)rect1.getX(), (int)rect1.getY());
				
				scaledBitmap= Bitmap.createScaledBitmap(getFadedFace(f1Bitmap),
						(int)rect2.getWidth(), (int)rect2.getHeight(), true);
				face2=new CropedFace(scaledBitmap, (int)rect2.getX(), (int)rect2.getY());
				
				// Tags match the values of selectedFace, which rotateAndFrame compares to decide
				// whether to draw the outline.
				face1.setTag(1);
				face2.setTag(2);
				
				// Clearing the ovals stops onDraw and getRectangles from using the pre-swap
				// markers.
				rect1= null;
				rect2= null;
				swapBitmap= swapedBitmap;
			}
		} else {
			// Without mirror the two master copies are exchanged, so each face shows the other's
			// content in its current place, size and angle; with mirror only the selected face's
			// master is mirrored, and a toast asks for a selection otherwise.
			if((face1 !=null) && (face2 != null)){
				if(!mirror){
					Bitmap temp= face1.getOriginalFace();
					face1.setOriginalBitmap(face2.getOriginalFace());
					face2.setOriginalBitmap(temp);
				} else {
					if(selectedFace == 1)
						face1.setOriginalBitmap(FunFaceMirrorImageOperation.mirror(face1.getOriginalFace(), 2));
					else if(selectedFace == 2)
						face2.setOriginalBitmap(FunFaceMirrorImageOperation.mirror(face2.getOriginalFace(), 2));
					else
						Toast.makeText(context, "Select Face To Flip", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
