package wyd.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import wyd.android.utils.WZRunnableUtils;

/**
 * Takes a picture with the camera or picks one from the album, has the system crop it, and hands
 * the cropped file's path to the game. The activity's results must be forwarded to onResult.
 */
public class ImageCropper {
	/**
	 * Every activity result is forwarded here, so other requests on the same activity need codes
	 * other than these three.
	 */
	private static final int REQUEST_TAKE_PICTURE = 0x5301;
	private static final int REQUEST_CHOOSE_PICTURE = 0x5302;
	private static final int REQUEST_CROP_PICTURE = 0x5303;

	private static Activity m_activity = null;

	public static native void didFinishCropImage(String path);

	public static void setActivity(Activity activity) {
		m_activity = activity;
	}

	/**
	 * Both files have fixed names in the external cache, so each new picture overwrites the
	 * previous one.
	 */
	private static File getPictureFile() {
		return new File(m_activity.getExternalCacheDir(), "ImageCropperPicture.jpg");
	}

	private static File getCroppedFile() {
		return new File(m_activity.getExternalCacheDir(), "ImageCropperCropped.jpg");
	}

	public void takeBigPicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full picture to this file instead of returning it in data, so the
		// take step reads the file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPictureFile()));
		m_activity.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
	}

	public void chooseBigPicture() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		m_activity.startActivityForResult(intent, REQUEST_CHOOSE_PICTURE);
	}

	private void cropPicture(Uri picture) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(picture, "image/*");
		intent.putExtra("crop", "true");
		// With return-data false the cropper writes to the cropped file rather than into the
		// result intent; that file is what reaches the game.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCroppedFile()));
		m_activity.startActivityForResult(intent, REQUEST_CROP_PICTURE);
	}

	/**
	 * Other request codes and results that are not OK are left alone.
	 */
	public void onResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step ends the chain, and nothing reaches the game.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_TAKE_PICTURE:
			cropPicture(Uri.fromFile(getPictureFile()));
			break;
		case REQUEST_CHOOSE_PICTURE:
			// The album's result carries the chosen picture's uri in data.
			cropPicture(data.getData());
			break;
		case REQUEST_CROP_PICTURE:
			// The path is worked out here, but didFinishCropImage is called on the GL thread,
			// where the game's native code runs.
			final String path = getCroppedFile().getAbsolutePath();
			WZRunnableUtils.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					didFinishCropImage(path);
				}
			});
			break;
		}
	}
}
