/*
 * Gets one image path from the album or the camera, then crops it when enable_zoom is set. Each
 * step is a startActivityForResult whose result comes back to onActivityResult. mCameraFile holds
 * the file the current step writes to and is saved across recreation. Only a run that ends with an
 * image sets imgFile and RESULT_OK; a cancel, or a path that could not be got, ends with
 * RESULT_CANCELED. type, enable_zoom and imgFile are static, so they carry over between runs.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.common.util.ZwyFileOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Picks an image from the album (type 0) or takes one with the camera (type 1), optionally crops
 * it (enable_zoom), keeps its absolute path for getImgFile and finishes. Callers set the static
 * fields before they start it.
 */
public class ZwyCameraActicity extends SuperActivity {
	/** 0: album, 1: camera */
	public static int type = 0;
	/** Crop the image, zoomLevel being the aspect ratio width per height. */
	public static boolean enable_zoom = false;

	/**
	 * Written only on success, so a cancelled run leaves the previous value until resetImgFile.
	 */
	private static String imgFile;

	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_CROP = 3;

	private int zoomLevel;
	private File mCameraFile;

	public static String getImgFile() {
		return imgFile;
	}

	public static void resetImgFile() {
		imgFile = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_layout);
		// Width part of the crop ratio: with the default 1 the crop is square, and 3 gives 3:1.
		zoomLevel = getIntent().getIntExtra("zoomLevel", 1);
		// A recreated activity already has its picker or camera open, so it only restores the
		// target file and waits for that result instead of starting a second request.
		if (savedInstanceState != null) {
			String saved = savedInstanceState.getString("cameraFile");
			if (saved != null) {
				mCameraFile = new File(saved);
			}
		} else if (type == 0) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, REQUEST_ALBUM);
		} else {
			mCameraFile = newImageFile("camera_");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
			startActivityForResult(intent, REQUEST_CAMERA);
		}
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCameraFile != null) {
			outState.putString("cameraFile", mCameraFile.getAbsolutePath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel at any step ends the whole run, including a cancelled crop after a successful
		// pick.
		if (resultCode != RESULT_OK) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		String path = null;
		try {
			switch (requestCode) {
			case REQUEST_ALBUM:
				// An album pick comes back as a uri in the result data; without one the path is
				// null.
				path = toPath(data == null ? null : data.getData());
				break;
			case REQUEST_CAMERA:
				path = mCameraFile.getAbsolutePath();
				break;
			case REQUEST_CROP:
				// startCrop replaced mCameraFile, so this is the cropped output, not the camera
				// file.
				path = mCameraFile.getAbsolutePath();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The first image goes on to the crop step and the activity stays open; the crop's own
		// result ends the run on the next call.
		if (path != null && enable_zoom && requestCode != REQUEST_CROP) {
			startCrop(new File(path));
			return;
		}
		if (path == null) {
			setResult(RESULT_CANCELED);
		} else {
			imgFile = path;
			setResult(RESULT_OK);
		}
		finish();
	}

	private void startCrop(File source) {
		// Each crop gets a new crop_ file, so the output never overwrites the source image.
		mCameraFile = newImageFile("crop_");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(source), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", zoomLevel);
		intent.putExtra("aspectY", 1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
		startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * A file uri gives its path; any other uri is copied to a file of its own.
	 */
	private String toPath(Uri uri) throws Exception {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath()).getAbsolutePath();
		}
		// Copied so that callers get a real file path even when the uri names content served by
		// another app.
		File file = newImageFile("album_");
		OutputStream out = new FileOutputStream(file);
		try {
			ZwyFileOption.copy(getContentResolver().openInputStream(uri), out);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	private File newImageFile(String prefix) {
		File dir = new File(ZwyContextKeeper.getSDCardPath());
		dir.mkdirs();
		// Names are the prefix, the current millis and .jpg, so successive images do not collide.
		return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConectOver(NetDataDecode decode, int flag) {
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
	}
}
