/*
 * Shows a picked picture in a face view and turns the buttons and the angle bar into calls on that
 * view. onCreate wires four buttons and the bar to this activity, then at once asks for any image
 * through ACTION_GET_CONTENT. onActivityResult decodes the chosen content and hands the bitmap to
 * the view with setImage, or ends the activity when the pick is cancelled or the content is not a
 * picture. Save writes the view's swapped image as a PNG in the app's own pictures folder.
 */
package com.galnoria.faceswap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FunSwapFaceActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	static final int PICK_IMAGE = 1;
	FunSwapFaceView faceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fun_swap_face);
		faceView = findViewById(R.id.face_view);
		findViewById(R.id.swap).setOnClickListener(this);
		findViewById(R.id.mirror).setOnClickListener(this);
		findViewById(R.id.flip).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		((SeekBar) findViewById(R.id.angle)).setOnSeekBarChangeListener(this);

		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		startActivityForResult(pick, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}
		Bitmap picture = null;
		// A failed open or read lands in the catch with picture still null, so it takes the same
		// not-a-picture path as content that BitmapFactory cannot decode.
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			picture = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (picture == null) {
			Toast.makeText(this, R.string.not_a_picture, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		faceView.setImage(picture);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swap:
			faceView.swapFace(false);
			break;
		case R.id.mirror:
			faceView.swapFace(true);
			break;
		case R.id.flip:
			faceView.flipFace();
			break;
		case R.id.save:
			save();
			break;
		}
	}

	void save() {
		// The name carries the current time in milliseconds, so saves made in different
		// milliseconds go to different files.
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"faceswap_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			faceView.getSwapedImage().compress(Bitmap.CompressFormat.PNG, 100, out);
			Toast.makeText(this, getString(R.string.saved_as, file.getPath()),
					Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is not checked, so a setProgress call from code rotates the face just as a drag
		// of the bar does.
		faceView.rotateFace(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
