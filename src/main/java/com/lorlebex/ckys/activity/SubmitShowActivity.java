/*
 * Lets the user write a comment on one item, given by the "id" extra, and attach up to four photos
 * picked through the inherited picker. Each photo slot passes its number to pickPictrueStart. The
 * picker reports back through onPictrueResult, which shows the bitmap in that slot and collects
 * the file. Submit checks the text, then posts item id, openid, content and files as one request.
 * A "200" code returns RESULT_OK to the caller and closes the screen.
 */
package com.lorlebex.ckys.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId") 
public class SubmitShowActivity extends ImageSelectorActivity implements View.OnClickListener{
	
	private Context context;
	private ImageView iv_photo1,iv_photo2,iv_photo3,iv_photo4;
	private ImageButton ib_back;
	private EditText et_comment;
	private Button bt_submit;
	private String itemId,openid;
	/**
	 * Files in the order they were picked, with no two sharing a path; nothing in this class
	 * removes entries.
	 */
	private ArrayList<File> fileList;
	private File mfile;
	private View mainView;
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_show_layout);
		context = this;
		fileList = new ArrayList<File>();
		itemId = getIntent().getStringExtra("id");
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		iv_photo1 = findViewById(R.id.iv_photo1);
		iv_photo2 = findViewById(R.id.iv_photo2);
		iv_photo3 = findViewById(R.id.iv_photo3);
		iv_photo4 = findViewById(R.id.iv_photo4);
		ib_back = findViewById(R.id.ib_back);
		et_comment = findViewById(R.id.et_comment);
		bt_submit = findViewById(R.id.bt_submit);
		
		iv_photo1.setScaleType(ImageView.ScaleType.FIT_XY);
		iv_photo2.setScaleType(ImageView.ScaleType.FIT_XY);
		iv_photo3.setScaleType(ImageView.ScaleType.FIT_XY);
		iv_photo4.setScaleType(ImageView.ScaleType.FIT_XY);
		
		iv_photo1.setOnClickListener(this);
		iv_photo2.setOnClickListener(this);
		iv_photo3.setOnClickListener(this);
		iv_photo4.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		ib_back.setOnClickListener(this);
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
	
	private void submit(){
		// The dialog cannot be cancelled and is closed only in onFinish, which follows both
		// success and failure.
		dialog = new ProgressDialog(this,android.R.style.Theme_DeviceDefault_Light_Dialog);
		dialog.setMessage("正在提交...");
		dialog.setCancelable(false);
		dialog.show();
		RequestParams para = new RequestParams();
		para.put("itemid", itemId);
		para.put("openid", openid);
		para.put("content", et_comment.getText().toString());
		
		try {
			// Files go as "files0", "files1", … in the order they were picked. Each slot keeps one
			// file, so picking the same slot again replaces its picture.
			for (int i = 0; i < fileList.size(); i++) {
				para.put("files"+i, fileList.get(i));
			}	
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		MyApplication.getClient().post(context,EnvironmentConfig.getSubmitItemShowHttpPostUrl(), para,new TextHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				dialog.cancel();
			}
	
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,Throwable throwable) {
				Toast.makeText(context, "发表社区秀失败", Toast.LENGTH_SHORT).show();
			}
	
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);
					// A reply without "code" shows nothing and keeps the screen open; only "200"
					// sets RESULT_OK and finishes.
					if (jo.has("code")) {
						if (jo.getString("code") != null&& jo.getString("code").equals("200")) {
							Toast.makeText(context, "发表成功", Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(context, "发表社区秀失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "发表社区秀失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		//隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		// A fresh copy of this screen's layout is inflated on each click and handed to
		// pickPictrueStart; it is not the view shown on screen.
		mainView = LayoutInflater.from(context).inflate(R.layout.submit_show_layout, null);
		switch(v.getId()){
		case R.id.ib_back:
			finish();
			break;
		case R.id.bt_submit:
			// The text is checked as typed, without trimming, so ten spaces pass. length counts
			// UTF-16 chars, so ten Chinese characters meet the minimum.
			if(et_comment.getText().toString().equals("")){
				Toast.makeText(context, "评论内容不能为空", Toast.LENGTH_SHORT).show();
			}else if(et_comment.getText().toString().length() < 10){
				Toast.makeText(context, "评论内容不能少于10个字", Toast.LENGTH_SHORT).show();
			}else{
				submit();
			}
			break;
		case R.id.iv_photo1:
			// The slot number given here comes back as num in onPictrueResult and picks which
			// ImageView shows the result.
			pickPictrueStart(context, mainView, 1, "user_photo1", 9, 16, 300, 530);
			break;
		case R.id.iv_photo2:
			pickPictrueStart(context, mainView, 2, "user_photo2", 9, 16, 300, 530);
			break;
		case R.id.iv_photo3:
			pickPictrueStart(context, mainView, 3, "user_photo3", 9, 16, 300, 530);
			break;
		case R.id.iv_photo4:
			pickPictrueStart(context, mainView, 4, "user_photo4", 9, 16, 300, 530);
			break;
		default:
			break;		
		}
	}
	
	@Override
	public void onPictrueResult(File file, int num) {
		// A null file leaves both the slot image and fileList unchanged.
		if(file != null){
			String filePath = file.getAbsolutePath();
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			switch (num) {
			case 1:
				iv_photo1.setImageBitmap(bitmap);
				break;
			case 2:
				iv_photo2.setImageBitmap(bitmap);
				break;
			case 3:
				iv_photo3.setImageBitmap(bitmap);
				break;
			case 4:
				iv_photo4.setImageBitmap(bitmap);
				break;
			default:
				break;
			}
			File f = new File(filePath);
			// A slot's picture always lands in the same temp file, so a second pick replaces the first.
			if(f.exists() && !fileList.contains(f)){
				fileList.add(f);
			}
			mfile = f;
		}	
	}
	
	/**
	 * This one-argument callback is empty; only the numbered callback above handles picks.
	 */
	@Override
	public void onPictrueResult(File file) {

	}
}
