/*
 * Lets a subclass get a picture from the camera or the gallery, optionally cropped, as a PNG in
 * the cache directory, and receive it through onPictrueResult(file, num). pickPictrueStart opens a
 * popup whose buttons start the camera or the gallery. Before any picker starts, the popup or
 * setConfig must copy a Builder into the activity's fields, because the temp file's name comes
 * from fileName. onActivityResult copies a gallery pick into that file, or turns a camera shot
 * upright by its EXIF tag. It then either starts the first crop app found, which writes back to
 * the same file, or goes straight to doFinalProcess, which downsamples, scales to
 * mImageSizeBoundary, rewrites the file and calls the subclass.
 */
package com.lorlebex.ckys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.utils.Utils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.commons.io.IOUtils;

@SuppressLint("NewApi")
public abstract class ImageSelectorActivity extends Activity {

	public static final int REQ_CODE_PICK_GALLERY = 19, REQ_CODE_PICK_CAMERA = 20, REQ_CODE_PICK_CROP = 21;
	public static final int 
	CROP_FROM_CAMERA = 2,
	 CHOOSE_BIG_PICTURE = 4,
	 CHOOSE_SMALL_PICTURE = 5;
	private final static String TAG = ImageSelectorActivity.class.getSimpleName();
	/**
	 * Crop settings read by doCrop; they stay 1 until setConfig or the popup copies in a Builder,
	 * whose own defaults are 0.
	 */
	private int mCropAspectWidth = 1, mCropAspectHeight = 1;
	private int mCropOutPutWidth = 1, mCropOutPutHeight = 1;
	/**
	 * Decides, after a pick, between starting a crop app and finishing directly.
	 */
	private boolean mCropRequested = false;
	/**
	 * Picture number handed back to onPictrueResult; only the numbered pickPictrueStart sets it,
	 * so other entry points keep whatever value it last had.
	 */
	private int num;
	/**
	 * Base name of the temp file; every copy, rotation, crop output and final save goes through
	 * getTempImageFile(), so changing it in the middle of a pick would spread one picture over two
	 * files.
	 */
	private String fileName = "";
	public static final String FILE_NAME_TYPE_ICON1 = "user_photo1";
	 public static final String FILE_NAME_TYPE_ICON2 = "user_photo2";
	 public static final String FILE_NAME_TYPE_ICON3 = "user_photo3";
	 public static final String FILE_NAME_TYPE_ICON4= "user_photo4";
	 public static enum UploadImageType {
		    ICON, BANNER, BUSINESS_LICENSE, ROAD_LICENSE
	 }
	 
	 /**
	    * Called when the activity is first created.
	    */
	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	   }

	   /** Called when the activity is destroyed. */
	   @Override
	   protected void onDestroy() {
	      super.onDestroy();
	   }
	
	/**
	 * Source given to the crop app: the gallery's content Uri, or a file Uri of the temp file for
	 * camera shots; being static, a pick in another instance overwrites it.
	 */
	public static Uri originalUri;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the subclass gets no callback for them.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Result of the crop app started by doCrop, which has already written its output into
			// the temp file.
			case CHOOSE_BIG_PICTURE:
				doFinalProcess();
				break;
			case REQ_CODE_PICK_GALLERY: {
				// The copy gives the final step a local file to decode, while originalUri is kept
				// because the crop app reads the source Uri, not the copy.
				originalUri = data.getData();
				copyUriToFile(originalUri, getTempImageFile());
				if(mCropRequested){
				doCrop();
				}else{
				doFinalProcess();
				}
				break;
			}

			case REQ_CODE_PICK_CAMERA: {
				// Image captured and saved to the temp file specified in the Intent
				correctCameraOrientation(getTempImageFile());
				// The temp file is already upright at this point, so both the crop app and the
				// final step read the rotated image.
				if(mCropRequested){
					doCrop();
				}else{
					doFinalProcess();
				}
				break;
			}
			default:
				break;
			}
		}

	}
	
	/**
	 * Variant with an explicit base name, used for asset copies; ".png" is appended, so "logo"
	 * maps to logo.png in the cache directory.
	 */
	public File getTempImageFile(String filename) {
		return new File(StorageUtils.getCacheDirectory(this).getAbsolutePath(), filename + ".png");
	}

	/**
	 * Depends only on fileName, so every stage of one pick gets the same path.
	 */
	private File getTempImageFile() {
		return new File(StorageUtils.getCacheDirectory(this).getAbsolutePath(), fileName + ".png");
	}

	/**
	 * Asks the crop app to write its result into the temp file instead of returning data, and its
	 * RESULT_OK arrives as CHOOSE_BIG_PICTURE; with no crop app there is only a toast, and
	 * onPictrueResult is not called for that pick.
	 */
	private void doCrop() {
		// call the standard crop action intent (the user device may not
		// support it)
		Intent intent = new Intent("com.android.camera.action.CROP");
		// indicate image type and Uri
		intent.setType("image/*");

		// get the cropping apps
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

		int size = list.size();

		// if nothing to complete the action, inform the user
		if (size == 0) {
			Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();

			return;
		} else {
			intent.setData(originalUri);
			// set crop properties
			intent.putExtra("aspectX", mCropAspectWidth);
			intent.putExtra("aspectY", mCropAspectHeight);
			intent.putExtra("outputX", mCropOutPutWidth);
			intent.putExtra("outputY", mCropOutPutHeight);
			intent.putExtra("scale", true); // 是否保留比例
			intent.putExtra("scaleUpIfNeeded", true);
			// retrieve data on return
			intent.putExtra("return-data", false);
			// 设置输出文件的存放地址
			intent.putExtra("output", Uri.fromFile(getTempImageFile()));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection 人脸识别
			// start the crop intent with the first cropping app
			Intent i = new Intent(intent);
			// When several apps answer, the first in the PackageManager list is used without
			// asking the user.
			ResolveInfo res = list.get(0);
			i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

			startActivityForResult(i, CHOOSE_BIG_PICTURE);
		}
	}

	
	/**
	 * Open camera to get image
	 */
	public void pickerFromCamera() {
		// The camera writes the full image to the file given in EXTRA_OUTPUT; originalUri points
		// at the same file so that a later crop reads the captured shot.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		originalUri = Uri.fromFile(getTempImageFile());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
		try {
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQ_CODE_PICK_CAMERA);
		} catch (ActivityNotFoundException e) {
			// Without a camera app the pick ends here with only a printed stack trace.
			e.printStackTrace();
		}
	}

	/**
	 * Chooser over GET_CONTENT that reuses the gallery request code, so its result takes the same
	 * copy-then-crop path.
	 */
	private void pickFromFile() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Complete action using"), REQ_CODE_PICK_GALLERY);
	}

	private boolean checkWriteExternalPermission() {

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int res = checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	private void showAlert(String msg) {
		new AlertDialog.Builder(this).setTitle("Error").setMessage(msg).setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private boolean checkSDisAvailable() {
		return (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED));
	}

	/**
	 * Open the gallery after checking the storage permission and the external storage state
	 */
	public void startSelectImageByCallery() {
		// The permission check comes first, so when both conditions fail only the permission
		// message is shown and the gallery stays closed.
		if (!checkWriteExternalPermission()) {
			showAlert("we need android.permission.WRITE_EXTERNAL_STORAGE");
		} else if (!checkSDisAvailable()) {
			showAlert("Check External Storage.");
		} else {

			openGallery();
		}
	}

	/**
	 * Open system provided gallery picker to choose a photo locally
	 */
	private void openGallery() {

		// ACTION_PICK on the external images table returns a content Uri in data.getData(), which
		// onActivityResult copies into the temp file.
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("vnd.android.cursor.dir/image");
		i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, REQ_CODE_PICK_GALLERY);

	}

	/**
	 * Null when the Uri cannot be opened; a stream that opens but cannot be decoded also gives
	 * null from BitmapFactory.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Copies the content into destFile through file channels. Errors are printed and destFile is
	 * deleted, so no stale or partial picture goes on to the final processing.
	 */
	private void copyUriToFile(Uri srcUri, File destFile) {
		FileChannel fcin = null;
		FileChannel fcout = null;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			// The cast expects a file-backed stream; any other stream type throws
			// ClassCastException, which the catch below handles like any other error.
			inStream = (FileInputStream) getContentResolver().openInputStream(srcUri);
			outStream = new FileOutputStream(destFile);

			fcin = inStream.getChannel();
			fcout = outStream.getChannel();

			long size = fcin.size();
			fcin.transferTo(0, size, fcout);

		}

		catch (Exception e) {
			e.printStackTrace();
			destFile.delete();
		} finally {
			// Channels are closed before their streams, each in its own try, so one failing close
			// does not leave the others open.
			try {
				if (fcout != null) fcout.close();
			} catch (IOException ioe) {
			}
			try {
				if (fcin != null) fcin.close();
			} catch (IOException ioe) {
			}
			try {
				if (outStream != null) outStream.close();
			} catch (IOException ioe) {
			}
			try {
				if (inStream != null) inStream.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * The default image size boundary which doesn't need clipping is 1000 px
	 * <p>
	 * This can be modified by user
	 */
	private int mImageSizeBoundary = 1000;

	/**
	 * Larger values keep more detail but use more memory; zero makes the sample-size division in
	 * loadImageWithSampleSize throw ArithmeticException for any decodable image.
	 */
	public void setImageSizeBoundary(int sizePixel) {
		mImageSizeBoundary = sizePixel;
	}

	/**
	 * Final processing of picked image before giving to listener
	 */
	private void doFinalProcess() {
		// 采样处理
		Bitmap bitmap = null;
		// Order matters: decode with sampling to save memory, scale exactly to the boundary,
		// overwrite the temp file, then hand the same path to the subclass. num stays 0 unless the
		// numbered pickPictrueStart was called. A missing or undecodable temp file ends it here.
		bitmap = loadImageWithSampleSize(getTempImageFile());
		if (bitmap == null) {
			return;
		}
		bitmap = resizeImageWithinBoundary(bitmap);
		saveBitmapToFile(bitmap);
		// A new File on the same path is passed, so the subclass gets the rewritten PNG together
		// with num for screens with several pictures.
		onPictrueResult(new File(getTempImageFile().getAbsolutePath()), num);

	}
	
	private Bitmap loadImageWithSampleSize(File f) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions; a missing or unreadable file leaves them at
		// -1, which gives sample size 1 and a null second decode.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), opts);

		int bitmapWidth = opts.outWidth;
		int bitmapHeight = opts.outHeight;
		int maxNum = Math.max(bitmapWidth, bitmapHeight);
		int sampleSize = 1;

		if (maxNum > mImageSizeBoundary) {
			// Integer ratio of the longer side to the boundary: 4000x3000 with boundary 1000 gives
			// 4 and decodes to about 1000x750. BitmapFactory rounds values that are not powers of
			// two down, so a 3500 side gives 3 but decodes at 2, and resizeImageWithinBoundary
			// trims the rest.
			sampleSize = maxNum / mImageSizeBoundary;
		}

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		opts.inPurgeable = true;
		opts.inDither = false;

		return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);

	}

	private Bitmap resizeImageWithinBoundary(Bitmap bitmap) {

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Only the longer side is checked: 1250x900 becomes 1000x720 through the width branch, a
		// square 1200x1200 takes the height branch and becomes 1000x1000, and images already
		// within the boundary come back unchanged.
		if (bitmapWidth > bitmapHeight) {
			if (bitmapWidth > mImageSizeBoundary) {
				bitmap = resizeBitmapWithWidth(bitmap, mImageSizeBoundary);
			}
		} else {
			if (bitmapHeight > mImageSizeBoundary) {
				bitmap = resizeBitmapWithHeight(bitmap, mImageSizeBoundary);
			}
		}

		return bitmap;
	}

	public void saveBitmapToFile(Bitmap bitmap) {
		File f = getTempImageFile();
		try {
			// append=false truncates, so the picked file is replaced in place; PNG ignores the
			// quality argument. Errors are only printed, and callers go on with the file as it
			// stands.
			FileOutputStream fos = new FileOutputStream(f, false);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Resize bitmap with given height (scale accordingly)
	 */
	private Bitmap resizeBitmapWithHeight(Bitmap src, int newHeight) {
		if (null == src) {
			return null;
		}

		int originalWidth = src.getWidth();
		int originalHeight = src.getHeight();

		// 1.0f forces float division: newHeight 1000 over 1250 gives 0.8, so 1500x1250 becomes
		// 1200x1000; targetHeight goes through the same factor and can truncate one pixel below
		// newHeight.
		float scaleFactor = 1.0f * newHeight / originalHeight;
		int newWidth = (int) (originalWidth * scaleFactor);
		int targetHeight = (int) (originalHeight * scaleFactor);

		return Bitmap.createScaledBitmap(src, newWidth, targetHeight, true);

	}

	/**
	 * Resize bitmap with given width (scale accordingly)
	 */
	private Bitmap resizeBitmapWithWidth(Bitmap src, int newWidth) {
		if (null == src) {
			return null;
		}

		int originalWidth = src.getWidth();
		int originalHeight = src.getHeight();

		// Same scheme across the width: 1250x900 with newWidth 1000 gives 0.8 and 1000x720.
		float scaleFactor = 1.0f * newWidth / originalWidth;

		int targetWidth = (int) (originalWidth * scaleFactor);
		int newHeight = (int) (originalHeight * scaleFactor);

		return Bitmap.createScaledBitmap(src, targetWidth, newHeight, true);

	}

	private Bitmap rotateImage(Bitmap source, int angle) {
		if (angle == 0 || source == null) {
			return source;
		}

		Matrix matrix = new Matrix();
		// Rotation is about the centre; createBitmap sizes the result to the rotated bounds, so 90
		// or 270 degrees swaps width and height.
		matrix.setRotate(angle, source.getWidth() / 2.0f, source.getHeight() / 2.0f);
		try {
			Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			// The source is recycled only when a new bitmap came back; on OutOfMemoryError the
			// unrotated source is returned.
			if (source != result) {
				source.recycle();
				source = result;
			}
		} catch (OutOfMemoryError ex) {

		}
		return source;
	}

	private void correctCameraOrientation(File imgFile) {
		ExifInterface exif;

		// The decode and the EXIF read both happen before the file is overwritten; the saved PNG
		// holds already rotated pixels, so later stages need no orientation handling.
		Bitmap bitmap = loadImageWithSampleSize(imgFile);
		if (bitmap == null) {
			return;
		}
		try {

			exif = new ExifInterface(imgFile.getAbsolutePath());
			int exifOritentation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int exifRotateDegree = exifOrientationToDegrees(exifOritentation);
			bitmap = rotateImage(bitmap, exifRotateDegree);
			saveBitmapToFile(bitmap);

		} catch (IOException e) {
			// An unreadable EXIF block leaves the file as the camera wrote it.
			e.printStackTrace();
		}

	}

	private int exifOrientationToDegrees(int exifOrientation) {
		int rotationDegrees = 0;

		// Only the three pure rotations map to degrees; normal, undefined, flipped and transposed
		// tags all give 0, so mirrored images are not corrected.
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotationDegrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotationDegrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotationDegrees = 270;
			break;
		}
		return rotationDegrees;
	}

	/**
	 * @param view 显示的view
	 * @param no 编号多图时有需要用到
	 * @param fileName 保存的图片名称，默认是temp
	 * @param aspectX 裁剪的比例x
	 * @param aspectY 裁剪的比例y
	 * @param outputX 输出的比例x
	 * @param outputY 输出的比例y
	 */
	public void pickPictrueStart(final Context context, View view, int no, String fileName, int aspectX, int aspectY, int outputX,int outputY) {
		// Only this overload records the picture number, and it always turns cropping on.
		this.num = no;
		Builder data = new Builder().cropImage(true).setFilename(fileName).setAspect(aspectX, aspectY).setOutPut(outputX, outputY);
		this.pickPictrueStart(this, view, data);
	}

	/**
	 * @param view 显示的view
	 * @param fileName 保存的图片名称，默认是temp
	 * @param aspectX 裁剪的比例x
	 * @param aspectY 裁剪的比例y
	 * @param outputX 输出的比例x
	 * @param outputY 输出的比例y
	 */
	public void pickPictrueStart(final Context context, View view, String fileName, int aspectX, int aspectY, int outputX,int outputY) {
		// Leaves num as set by any earlier numbered call.
		Builder data = new Builder().cropImage(true).setFilename(fileName).setAspect(aspectX, aspectY).setOutPut(outputX, outputY);
		this.pickPictrueStart(this, view, data);
	}

	/**
	 * @param view 显示的view
	 * @param data 设置图片的名称，绑定事件，裁剪的比例
	 */
	public void pickPictrueStart(final Context context, View view, Builder data) {
		// Building the popup both applies the Builder to this activity and shows it; a null
		// Builder returns before anything is shown.
		new PopupWindows(this, view, data);
	}
	
	private String queryFilePath( Uri uri )
    {
            // Reads the DATA column of the first row; a cursor with no rows or without that column
            // throws rather than returning null.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            int actual_image_column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(actual_image_column_index);
    }

	protected int getSize(Bitmap value) {
		// Pixel bytes as row stride times height: a 1000 px wide ARGB_8888 bitmap has 4000 bytes
		// per row, so 720 rows hold 2,880,000 bytes.
		int rowBytes = value.getRowBytes();
		int height = value.getHeight();
		return rowBytes * height;
	}

	/**
	 * Copy the named asset into a fresh temp file, null on failure
	 */
	public File getLocalCacheFile(String filename) {
		File tempImageFile;
		try {
			tempImageFile = getTempImageFile(filename);
			// Removing the old copy first means a failed asset copy leaves no stale file behind,
			// and the method then returns null.
			if (tempImageFile != null && tempImageFile.exists()) {
				tempImageFile.delete();
			}
			tempImageFile = moveAssetsFileToSDCard(filename);
		} catch (Exception e) {
			e.printStackTrace();
			tempImageFile = null;
		}
		return tempImageFile;
	}

	/**
	 * Same copy as the popup constructor, for subclasses that start a picker without the popup;
	 * null keeps the current settings.
	 */
	public void setConfig(Builder data) {
		if (data != null) {
			mCropRequested = data.isCrop;
			fileName = data.fileName;
			mCropAspectWidth = data.aspectX;
			mCropAspectHeight = data.aspectY;
			mCropOutPutWidth = data.outputX;
			mCropOutPutHeight = data.outputY;
		}
	}

	/**
	 * 图片回调监听事件
	 */
	public abstract void onPictrueResult(File file);
	/**
	 * 监听器,多张图片的时候需要知道是第几张图片
	 */
	public abstract void onPictrueResult(File file , int no);

	/**
	 * 自定义回调监听事件1
	 */
	public interface Button1Event {
		void onClick();
	}

	/**
	 * 自定义回调监听事件2
	 */
	public interface Button2Event {
		void onClick();
	}

	/**
	 * 弹出框显示
	 */
	private class PopupWindows extends PopupWindow {

		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		private PopupWindows(Context mContext, View parent, final Builder data) {
			super(mContext);

			if (data != null) {
				mCropRequested = data.isCrop;
				fileName = data.fileName;
				mCropAspectWidth = data.aspectX;
				mCropAspectHeight = data.aspectY;
				mCropOutPutWidth = data.outputX;
				mCropOutPutHeight = data.outputY;
			} else {
				return;
			}

			View view = View.inflate(mContext, R.layout.shop_popup_window, null);
			LinearLayout ll_popup = view.findViewById(R.id.ll_popup);
			this.setAnimationStyle(R.style.popwin_anim_style);
			this.setWidth(LayoutParams.FILL_PARENT);
			this.setHeight(LayoutParams.FILL_PARENT);
			// A background drawable, focus and outside touch let taps outside the popup and the
			// back key dismiss it.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			this.setContentView(view);
			this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			this.update();

			Button bt1 = view.findViewById(R.id.item_popupwindows_camera);
			// An empty or unset text keeps the label from the layout.
			if (Utils.isNotEmptyString(data.button1Text)) {
				bt1.setText(data.button1Text);
			}
			Button bt2 = view.findViewById(R.id.item_popupwindows_Photo);
			if (Utils.isNotEmptyString(data.button2Text)) {
				bt2.setText(data.button2Text);
			}
			Button bt3 = view.findViewById(R.id.item_popupwindows_cancel);
			// Taps on the surrounding layout dismiss the popup, just as the cancel button does.
			RelativeLayout popup_window_layout = view.findViewById(R.id.popup_window_layout);
			// 取消
			popup_window_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A custom event replaces the camera launch and does not dismiss the popup.
					if (data.event1 == null) {
						pickerFromCamera();
						dismiss();
					} else {
						data.event1.onClick();
					}

				}
			});
			
			bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same rule for the second button, whose default is the checked gallery flow.
					if (data.event2 == null) {
						startSelectImageByCallery();
						dismiss();
					} else {
						data.event2.onClick();
					}
				}
			});
			
			bt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * 图片回调监听时的参数设置
	 * <p>
	 * setFilename 文件的名字，默认 "temp"
	 * </p>
	 * <p>
	 * cropImage 是否需要裁剪，默认 false
	 * </p>
	 * <p>
	 * setButton1Event 设置Button1对应的事件
	 * </p>
	 * <p>
	 * setButton2Event 设置Button2对应的事件
	 * </p>
	 * <p>
	 * setOutPut 输出的大小，setAspect 裁剪的比例，setButton1Text Button1的文本，setButton2Text Button2的文本
	 * </p>
	 */
	public static class Builder {
		/**
		 * Defaults are no crop, zero aspect and output, empty labels and base name temp, and the
		 * popup copies all of them into the activity.
		 */
		private boolean isCrop = false;
		private Button1Event event1;
		private Button2Event event2;
		private int aspectX = 0, aspectY = 0;
		private int outputX = 0, outputY = 0;
		private String button1Text = "", button2Text = "";
		private String fileName = "temp";

		public Builder setButton1Event(Button1Event event) {
			this.event1 = event;
			return this;
		}

		public Builder setButton2Event(Button2Event event) {
			this.event2 = event;
			return this;
		}

		public Builder setFilename(String fileName) {
			this.fileName = fileName;
			return this;
		}

		public Builder cropImage(boolean isCrop) {
			this.isCrop = isCrop;
			return this;
		}

		/** 推荐比例1*1 */
		public Builder setAspect(int aspectX, int aspectY) {
			this.aspectX = aspectX;
			this.aspectY = aspectY;
			return this;
		}

		/** 输出的比例 */
		public Builder setOutPut(int outputX, int outputY) {
			this.outputX = outputX;
			this.outputY = outputY;
			return this;
		}

		public Builder setButton1Text(String context) {
			this.button1Text = context;
			return this;
		}

		public Builder setButton2Text(String context) {
			this.button2Text = context;
			return this;
		}

	}

	protected File moveAssetsFileToSDCard(String filename) throws IOException, FileNotFoundException {
		// The asset name also becomes the base of the cache file name with .png appended, so
		// "a.jpg" becomes a.jpg.png; try-with-resources closes both streams, and exceptions reach
		// the caller.
		File destFile = getTempImageFile(filename);

		try (InputStream inStream = getResources().getAssets().open(filename);
				FileOutputStream outStream = new FileOutputStream(destFile)) {
			IOUtils.copy(inStream, outStream);
		}

		return destFile;
	}

}
