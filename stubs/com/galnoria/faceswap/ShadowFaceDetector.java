/*
 * A stand-in for the device's face detector, for the tests only. Under Robolectric,
 * android.media.FaceDetector finds no faces: the platform's native detector is not there. This
 * shadow takes the place of the detector's two native calls, so FaceDetector's own findFaces
 * reports the faces that a test has set with setFaces (up to the detector's maximum), and none
 * when none are set. It is registered for every run in robolectric.properties.
 */
package com.galnoria.faceswap;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	private static float[][] faces = {};

	/** Each face is its midpoint's x and y and its eye distance, in the detected bitmap's pixels. */
	public static void setFaces(float[]... midpointAndEyesDistance) {
		faces = midpointAndEyesDistance;
	}

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		return faces.length;
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		ReflectionHelpers.setField(face, "mMidPointX", faces[i][0]);
		ReflectionHelpers.setField(face, "mMidPointY", faces[i][1]);
		ReflectionHelpers.setField(face, "mEyesDist", faces[i][2]);
	}
}
