/*
 * Collects a star rating, comment text and up to three photos for one item of an order, uploads
 * the photos, and then posts the comment with the returned photo paths. onCreate reads the order,
 * item id and order id from the launching intent and shows the matching item. The submit button
 * validates input and calls uploadPhotos, which starts one upload per selected slot that has not
 * yet succeeded. Each upload's onFinish marks its slot finished, and the last one to finish calls
 * submit only when every selected slot succeeded. The photo slots, the picker results and the
 * upload success and finish flags are fields shared by these methods.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.OrderEntity;
import com.lorlebex.ckys.entity.OrderSheetEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交评论
 */

public class SubmitCommentActivity extends Activity implements View.OnClickListener {
    /**
     * onActivityResult uses these request codes to tell a grid result from a preview result.
     */
    public static final int REQUEST_CODE_SELECT = 100;
    public static final int REQUEST_CODE_PREVIEW = 101;

    private RatingBar bar_score;
    private EditText et_comment;
    private TextView tv_submit, tv_price, tv_goodsname, tv_spec, tv_num;
    private LinearLayout ib_back;
    private ImageView iv_addphoto1, iv_addphoto2, iv_addphoto3, iv_item_logo;

    private Context context;
    private OrderEntity orderEntity;

    /**
     * score holds the rating as text. It is "5" until the bar changes, then String.valueOf of the
     * float, such as "4.5", and onClick rejects "0.0".
     */
    private String openid = "", itemId = "", oid = "", score = "";// 总体评价分数

    /**
     * The list last returned by the picker. It is read only inside onActivityResult before being
     * merged into selImageList.
     */
    private ArrayList<ImageItem> images = null; // 返回的图片数组
    private int maxImgCount = 3; // 允许选择图片最大数
    /**
     * Server paths returned by uploadPhoto for slots 1 to 3. setPath joins them in slot order.
     */
    private String file1path = "";
    private String file2path = "";
    private String file3path = "";
    /**
     * The comma-joined result of setPath, sent as "paths" in getCommentJson.
     */
    private String path = "";

    /**
     * Success flags stay set between submit attempts until the photos change, while the finish
     * flags are reset for every round of uploads.
     */
    private boolean file1success, file2success, file3success;
    private boolean file1uploadfinish, file2uploadfinish, file3uploadfinish;
    /**
     * Static, so each onCreate replaces the loader and options for every instance of this
     * activity.
     */
    private static ImageLoader imageLoader;
    private LoadingProgressDialog dialog;
    private static DisplayImageOptions options;
    /**
     * The selected photos. Index 0, 1 and 2 feed slots 1, 2 and 3, in both the upload and the
     * display.
     */
    private ArrayList<ImageItem> selImageList;
    /**
     * Set only by displayImage from the list size. They decide which slots upload and whether a
     * tap opens the grid or the preview.
     */
    private boolean img1Selected, img2Selected, img3Selected;
    private static File file1, file2, file3;
    /**
     * 初始化UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_comment_layout);
        context = this;
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.none)
                .cacheInMemory(false)
                .showImageOnLoading(R.drawable.none)
                .showImageOnFail(R.drawable.none)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
        selImageList = new ArrayList<ImageItem>();

        // "data", "itemid" and "oid" come from the starting intent. itemId must be non-null for
        // the match below.
        orderEntity = (OrderEntity) getIntent().getSerializableExtra("data");
        itemId = getIntent().getStringExtra("itemid");
        oid = getIntent().getStringExtra("oid");
        // openid is read from the "appopenid" preference and sent with the comment.
        openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
        
        iv_item_logo = findViewById(R.id.iv_item_logo);
        tv_goodsname = findViewById(R.id.tv_goodsname);
        tv_spec = findViewById(R.id.tv_spec);
        tv_price = findViewById(R.id.tv_price);
        tv_num = findViewById(R.id.tv_num);

        ib_back = findViewById(R.id.ib_back);
        bar_score = findViewById(R.id.bar_score);
        et_comment = findViewById(R.id.et_comment);
        tv_submit = findViewById(R.id.tv_submit);

        iv_addphoto1 = findViewById(R.id.iv_addphoto1);
        iv_addphoto2 = findViewById(R.id.iv_addphoto2);
        iv_addphoto3 = findViewById(R.id.iv_addphoto3);
        iv_addphoto1.setOnClickListener(this);
        iv_addphoto2.setOnClickListener(this);
        iv_addphoto3.setOnClickListener(this);
        iv_addphoto1.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_addphoto2.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_addphoto3.setScaleType(ImageView.ScaleType.FIT_XY);

        tv_submit.setOnClickListener(this);
        ib_back.setOnClickListener(this);

        // 默认是5分
           score = "5";
        // Every change of the bar rewrites score, for example 3.5 stars gives "3.5".
        bar_score.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                score = String.valueOf(rating);
            }
        });
        // 查找出对应的商品并显示
        if (orderEntity != null) {
            // The loop does not stop at a match. If several sheets carry itemId, the last one
            // fills the views.
            ArrayList<OrderSheetEntity> orderSheetList = orderEntity.getOrderSheetList().getOrderSheetList();
            for (int i = 0; i < orderSheetList.size(); i++) {
                if (itemId.equals(orderSheetList.get(i).getItemid())) {
                    tv_goodsname.setText(orderSheetList.get(i).getName());
                    tv_num.setText(orderSheetList.get(i).getCount());
                    tv_price.setText(orderSheetList.get(i).getPrice());
                    tv_spec.setText(orderSheetList.get(i).getSpec());
                    imageLoader.displayImage(orderSheetList.get(i).getPath(), iv_item_logo, options);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 提交
     */
    private void submit() {
        // Replaces the dialog field with a new dialog. Callers dismiss the earlier one before
        // calling here.
        dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("提交中...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        RequestParams para = new RequestParams();
        para.put("orderid", oid);// 订单id
        para.put("itemid", itemId);// 商品id
        para.put("openid", openid);// openid
        para.put("content", et_comment.getText().toString());// 评论内容
        para.put("score", score);// 分数
        // commentlist is the single-element JSON array built by getCommentJson, holding the item
        // id, score, content and joined photo paths.
        para.put("commentlist", getCommentJson().toString());// 商品json串

        MyApplication.getClient().post(context, EnvironmentConfig.getAddCommentByOrder(), para, new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after onFailure or onSuccess, so the dialog closes on every
                // outcome.
                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                Toast.makeText(context, "评价发布失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                try {
                    JSONObject jo = new JSONObject(responseString);
                    // A reply without "code" shows nothing and leaves the activity open once the
                    // dialog is dismissed.
                    if (jo.has("code")) {
                        if (Utils.isNotEmptyString(jo.getString("code"))
                                && jo.getString("code").equals("200")) {
                            Toast.makeText(context, "评价发布成功", Toast.LENGTH_SHORT).show();
                            // The result is set before finish so the calling screen receives
                            // RESULT_OK.
                            setResult(RESULT_OK);// 回传结果
                            finish();
                        } else {
                            Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 上传图片
    private void uploadPhotos() {
        // Every flag starts true, so slots that do not upload in this round never block the
        // completion check.
        file1uploadfinish = true;
        file2uploadfinish = true;
        file3uploadfinish = true;
        if (img1Selected) {
            // A slot that already uploaded in an earlier attempt with the same photos is skipped.
            // Pressing submit again after a failure only resends the photos that failed, and the
            // server path kept from the earlier attempt is reused.
            if (!file1success) {
                file1 = new File(selImageList.get(0).path);
                // Integer division by 1024 means only files of 301 KB or more are shrunk. A 300 KB
                // plus 1023 byte file gives 300 and is sent as is.
                if (file1!=null && (file1.length() / 1024 > 300)) {// 300kb
                    // The shrunk bitmap is written to a per-slot temp file, and that file replaces
                    // file1 for the upload. The picked original is left in place.
                    file1 = new File(saveMyBitmap("01.jpg", Utils.getPressedBitmap(selImageList.get(0).path, 480, 800)));
                    Utils.recycleBitmap();
                }
                // Cleared just before the request so that this slot's onFinish is what sets it
                // back.
                file1uploadfinish = false;
                uploadPhoto(file1, 1);
            }
        }
        // 图片2
        if (img2Selected) {
            if (!file2success) {
                file2 = new File(selImageList.get(1).path);
                if (file2!=null && (file2.length() / 1024 > 300)) {// 300kb
                    file2 = new File(saveMyBitmap("02.jpg", Utils.getPressedBitmap(selImageList.get(1).path, 480, 800)));
                    Utils.recycleBitmap();
                }
                file2uploadfinish = false;
                uploadPhoto(file2, 2);
            }
        }
        // 图片3
        if (img3Selected) {
            if (!file3success) {
                file3 = new File(selImageList.get(2).path);
                if (file3!=null && (file3.length() / 1024 > 300)) {// 300kb
                    file3 = new File(saveMyBitmap("03.jpg", Utils.getPressedBitmap(selImageList.get(2).path, 480, 800)));
                    Utils.recycleBitmap();
                }
                file3uploadfinish = false;
                uploadPhoto(file3, 3);
            }
        }
        // With no photos, or all of them uploaded in an earlier attempt, there is nothing to wait
        // for. The dialog opened in onClick is dismissed here because submit() opens its own.
        if (file1uploadfinish && file2uploadfinish && file3uploadfinish) {
            dialog.dismiss();
            submit();
        }
    }
    @Override
    public void onClick(View v) {
        // Hides the soft keyboard on any click before handling it.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        switch (v.getId()) {
            case R.id.ib_back:// 返回
                finish();
                break;
            case R.id.iv_addphoto1:// 照片1
                pickPhoto(img1Selected, 0);
                break;
            case R.id.iv_addphoto2:// 照片2
                pickPhoto(img2Selected, 1);
                break;
            case R.id.iv_addphoto3:// 照片3
                pickPhoto(img3Selected, 2);
                break;
            case R.id.tv_submit:// 提交
                // The dialog is shown before validation, so each early return below must dismiss
                // it.
                dialog = new LoadingProgressDialog(context).createDialog();
                dialog.setMessage("提交中...");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // "0.0" is what the rating listener produces for zero stars. The initial "5"
                // passes.
                if (score.equals("0.0")) {
                    dialog.dismiss();
                    Toast.makeText(context, "综合评价分数不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only a completely empty comment is rejected, so text of spaces alone passes.
                if (et_comment.getText().toString().equals("")) {
                    dialog.dismiss();
                    Toast.makeText(context, "评论内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // uploadPhotos either starts the uploads or, with nothing to upload, dismisses the
                // dialog and submits directly.
                uploadPhotos();
                break;
            default:
                break;
        }
    }

    /**
     * The img*Selected flags follow the list size, and these flags choose between the grid and the
     * preview in pickPhoto and decide which slots upload. Only the first empty slot shows
     * add_photo; later slots stay hidden. Server paths of slots past the list end are cleared so
     * setPath does not join them, and every success flag is cleared so the photos now in the slots
     * are uploaded on the next submit.
     */
    private void displayImage() {
        if (selImageList != null) {
            file1success = false;
            file2success = false;
            file3success = false;
            switch (selImageList.size()) {
                case 0:
                    img1Selected = false;
                    img2Selected = false;
                    img3Selected = false;
                    iv_addphoto1.setImageResource(R.drawable.add_photo);
                    iv_addphoto2.setVisibility(View.GONE);
                    iv_addphoto3.setVisibility(View.GONE);
                    file1path = "";
                    file2path = "";
                    file3path = "";
                    break;
                case 1:
                    img1Selected = true;
                    img2Selected = false;
                    img3Selected = false;
                    iv_addphoto2.setVisibility(View.VISIBLE);
                    iv_addphoto2.setImageResource(R.drawable.add_photo);
                    iv_addphoto3.setVisibility(View.GONE);
                    // Only the first slot shows a photo, and the second slot offers add_photo for
                    // the next pick.
                    ImagePicker.getInstance().getImageLoader().displayImage(this, selImageList.get(0).path, iv_addphoto1, 720, 1280);
                    file2path = "";
                    file3path = "";
                    break;
                case 2:
                    img1Selected = true;
                    img2Selected = true;
                    img3Selected = false;
                    iv_addphoto2.setVisibility(View.VISIBLE);
                    iv_addphoto3.setVisibility(View.VISIBLE);
                    iv_addphoto3.setImageResource(R.drawable.add_photo);
                    ImagePicker.getInstance().getImageLoader().displayImage(this, selImageList.get(0).path, iv_addphoto1, 720, 1280);
                    ImagePicker.getInstance().getImageLoader().displayImage(this, selImageList.get(1).path, iv_addphoto2, 720, 1280);
                    file3path = "";
                    break;
                case 3:
                    img1Selected = true;
                    img2Selected = true;
                    img3Selected = true;
                    iv_addphoto2.setVisibility(View.VISIBLE);
                    iv_addphoto3.setVisibility(View.VISIBLE);
                    ImagePicker.getInstance().getImageLoader().displayImage(this, selImageList.get(0).path, iv_addphoto1, 480, 800);
                    ImagePicker.getInstance().getImageLoader().displayImage(this, selImageList.get(1).path, iv_addphoto2, 480, 800);
                    ImagePicker.getInstance().getImageLoader().displayImage(this, selImageList.get(2).path, iv_addphoto3, 480, 800);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An empty slot opens the grid with the current selection. A filled slot opens the preview at
     * that slot's index.
     */
    private void pickPhoto(boolean ifselected, int index) {
        if (!ifselected) {
            // The limit is always maxImgCount, however many photos are already chosen.
            ImagePicker.getInstance().setSelectLimit(maxImgCount);
            Intent intent1 = new Intent(context, ImageGridActivity.class);
            // The grid receives the current selection under "IMAGES".
            intent1.putExtra("IMAGES", selImageList);
            startActivityForResult(intent1, REQUEST_CODE_SELECT);
        } else {
            Intent intentPreview = new Intent(this, ImagePreviewDelActivity.class);
            intentPreview.putExtra("extra_image_items", selImageList);
            // The preview opens at the tapped slot's index, so slot 2 passes 1.
            intentPreview.putExtra("selected_image_position", index);
            intentPreview.putExtra("extra_from_items", true);
            startActivityForResult(intentPreview, REQUEST_CODE_PREVIEW);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE_ITEMS is read only for REQUEST_CODE_SELECT, and RESULT_CODE_BACK only for
        // REQUEST_CODE_PREVIEW. Any other result code leaves the selection unchanged.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == REQUEST_CODE_SELECT) {
                images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (images != null) {
                    // A result of two or more photos replaces the selection, while a single photo
                    // is appended. For example, with two photos chosen, picking one more from slot
                    // 3 gives three, but picking two gives just those two.
                    if (images.size() > 1) {
                        selImageList.clear();
                        selImageList.addAll(images);
                    } else {
                        selImageList.addAll(images);
                    }
                    displayImage();
                }
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) {
            if (data != null && requestCode == REQUEST_CODE_PREVIEW) {
                images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_image_items");
                if (images != null) {
                    // The preview returns the whole list after any deletions, so it always
                    // replaces the selection.
                    selImageList.clear();
                    selImageList.addAll(images);
                    displayImage();
                }
            }
        }
    }

    /** 上传图片 */
    private void uploadPhoto(File file, final int index) {
        RequestParams para = new RequestParams();
        try {
            para.put("file", file);
            // Each upload is named with the current time in milliseconds.
            para.put("name", String.valueOf(System.currentTimeMillis()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        MyApplication.getClient().post(EnvironmentConfig.getUploadsPhoto(), para, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A network failure leaves the success flag false, so the next submit resends it;
                // onFinish marks the slot finished.
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jo = new JSONObject(responseString);
                    if (jo.has("code")) {

                        if (Utils.isNotEmptyString(jo.getString("code"))
                                && jo.getString("code").equals("200")) {
                            switch (index) {
                                case 1:
                                    // A 200 reply without "path" leaves the slot unsuccessful, so
                                    // onFinish treats it as a failed upload.
                                    if (jo.has("path")) {
                                        file1path = jo.getString("path");
                                        file1success = true;
                                    }
                                    break;
                                case 2:
                                    if (jo.has("path")) {
                                        file2path = jo.getString("path");
                                        file2success = true;
                                    }
                                    break;
                                case 3:
                                    if (jo.has("path")) {
                                        file3path = jo.getString("path");
                                        file3success = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // A non-200 code shows the server's "codeinfo" text, and onFinish
                            // still counts the slot as finished but not successful.
                            Toast.makeText(context, jo.getString("codeinfo"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs once per upload, after its onFailure or onSuccess, so the slot is
                // finished here whatever the reply held. Because the uploads run side by side, only
                // the last one to finish passes this check, so the dialog is dismissed and submit()
                // is called at most once per round.
                switch (index) {
                    case 1:
                        file1uploadfinish = true;
                        break;
                    case 2:
                        file2uploadfinish = true;
                        break;
                    case 3:
                        file3uploadfinish = true;
                        break;
                    default:
                        break;
                }
                if (file1uploadfinish && file2uploadfinish && file3uploadfinish) {
                    dialog.dismiss();
                } else {
                    return;
                }
                // The success flags include slots kept from an earlier round. For example, with
                // two photos where slot 1 succeeded before and only slot 2 was resent,
                // file1success is still true and file2success alone decides.
                if (selImageList.size() == 1) {
                    if (file1success) {//表示全部图片都上传成功
                        submit();
                    } else {//表示有几张上传失败
                        Toast.makeText(context, "图片上传失败，点击发布重新提交", Toast.LENGTH_SHORT).show();
                    }
                } else if (selImageList.size() == 2) {
                    if (file1success && file2success) {
                        submit();
                    } else if (!file1success || !file2success) {
                        Toast.makeText(context, "图片上传失败，点击发布重新提交", Toast.LENGTH_SHORT).show();
                    }
                } else if (selImageList.size() == 3) {
                    if (file1success && file2success && file3success) {
                        submit();
                    } else if (!file1success || !file2success || !file3success) {
                        Toast.makeText(context, "图片上传失败，点击发布重新提交", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /** 封装评论详细信息 */
    private JSONArray getCommentJson() {
        JSONArray ja = null;
        //图片路径用逗号分隔
        try {
            // setPath must run first so path reflects the server paths stored so far.
            setPath();
            ja = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("itemid", itemId);// 商品id
            jo.put("score", score);// 分数
            jo.put("content", et_comment.getText().toString());//内容
            jo.put("paths", path);// 路径
            // The array always holds exactly one object, for the single item being reviewed.
            ja.put(0, jo);
        } catch (JSONException e) {
            e.printStackTrace();
            ja = null;
        }
        // Returns null if building the JSON threw.
        return ja;
    }

    /**
     * Paths are joined with commas in slot order, for example "a.jpg,b.jpg" for two photos. With
     * no photo selected, path is "".
     */
    private void setPath() {
        // Example: slots 1 and 2 selected with server paths "a.jpg" and "b.jpg" give
        // "a.jpg,b.jpg". Three slots give three paths with two commas.
        if (img1Selected && img2Selected && img3Selected) {
            path = file1path+","+file2path+","+file3path;
        } else if (img1Selected && img2Selected) {
            path = file1path+","+file2path;
        }else if(img1Selected){
            path = file1path;
        }else{
            path = "";
        }
    }
    
    private static String saveMyBitmap(String filename, Bitmap bitmap) {
        // Temp files go in a ckystemp folder under the external storage root.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ckystemp/";
        String filePath = path+filename;
        File dir = new File(path);
		if (!dir.exists()) {
			// mkdir creates only this last folder level.
			dir.mkdir();
		}
        File f = new File(filePath);
        try {
        	// Each slot uses a fixed file name, and FileOutputStream truncates the file, so a
        	// later shrink of the same slot overwrites the earlier file.
        	f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            // The bitmap is written in PNG format, and the quality value of 100 does not change
            // PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // filePath is returned even when writing failed, after the IOException is printed.
        return filePath;
    }
}
