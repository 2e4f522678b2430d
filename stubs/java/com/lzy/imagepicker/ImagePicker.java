// Stand-in for lzy ImagePicker's ImagePicker (com.lzy.imagepicker): the shared settings of the
// picker screens, and the extras and result codes they use.
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;

public class ImagePicker {
	/** ImageGridActivity in: the images already picked (ArrayList of ImageItem), shown ticked. */
	public static final String EXTRA_SELECTED_IMAGES = "IMAGES";
	/** ImageGridActivity out: the ticked images (ArrayList of ImageItem). */
	public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
	/** ImagePreviewDelActivity in and out: the images (ArrayList of ImageItem). */
	public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
	/** ImagePreviewDelActivity in: the index shown first. */
	public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";
	/** Result code of ImageGridActivity when images were picked. */
	public static final int RESULT_CODE_ITEMS = 1004;
	/** Result code of ImagePreviewDelActivity when it is left. */
	public static final int RESULT_CODE_BACK = 1005;

	private static ImagePicker mInstance;

	private ImageLoader imageLoader;
	private int selectLimit = 9;

	private ImagePicker() {
	}

	public static ImagePicker getInstance() {
		if (mInstance == null) {
			mInstance = new ImagePicker();
		}
		return mInstance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public int getSelectLimit() {
		return selectLimit;
	}

	public void setSelectLimit(int selectLimit) {
		this.selectLimit = selectLimit;
	}
}
