/*
 * Lets the user identified by the stored appopenid edit a profile and submit it. onCreate binds
 * the views and builds the avatar image options, then generateData fills the fields from the
 * launching Intent's extras and loads the avatar. Sex and birthday are chosen through a popup and
 * a date dialog, which write into the sex and birthday fields and their text views; the two name
 * boxes are read directly at submit time. savePersenalInfo posts openid plus each non-empty value,
 * and on a code of "200" it returns RESULT_OK and finishes. The mobile box is shown but disabled
 * and is never sent.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.CircleImageView;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalnfoActivity extends Activity implements OnClickListener {

	private Context context;

	/**
	 * generateData fills these from the Intent. The pickers later overwrite sex and birthday, and
	 * those two are the values submitted; smallname and realname are used only to prefill the
	 * boxes.
	 */
	private String sex = "";
	private String birthday = "";
	private String photoUri = "";
	private String mobile = "";
	private String smallname = "";
	private String realname = "";

	private TextView tv_sex;
	private EditText et_smallname;
	private EditText et_realname;
	private EditText et_mobile;
	private LinearLayout ll_back;
	private Button bt_submit;
	private static DisplayImageOptions options;
	private static ImageLoader imageLoader;

	private CircleImageView civ_photo;
	private TextView tv_birthday;

	/**
	 * Static, so it is shared by all instances. onCreate seeds year, month and day from it. month
	 * is kept 1-based here, while Calendar and the date dialog use 0-based months.
	 */
	private static Calendar now;
	private int month;
	private int year;
	private int day;
	/**
	 * Read from shared preferences in onCreate; it is the only parameter every save request
	 * carries.
	 */
	private String openid = "";

	/**
	 * Created anew on each savePersenalInfo call and dismissed in the response handler's onFinish.
	 */
	private LoadingProgressDialog dialog;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		openid = SharedPreferenceUtils.getStringValue(context,
				"appopenid");

		now = Calendar.getInstance();
		// Calendar.MONTH is 0-based; in March it returns 2, so month becomes 3.
		month = now.get(Calendar.MONTH) + 1;
		year = now.get(Calendar.YEAR);
		day = now.get(Calendar.DAY_OF_MONTH);

		imageLoader = ImageLoader.getInstance();
		// Shows the bundled photo placeholder while loading, for an empty URI and on failure. It
		// caches on disk only and fades the image in over 1000 ms.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo).cacheInMemory(false)
				.showImageOnLoading(R.drawable.photo)
				.showImageOnFail(R.drawable.photo).resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(1000));
		options = builder.build();

		setContentView(R.layout.personal_info_layout);

		civ_photo = findViewById(R.id.civ_photo);
		civ_photo.setBorderWidth(2);
		civ_photo.setBorderColor(Color.parseColor("#e2e2e2"));
		et_smallname = findViewById(R.id.et_smallname);
		et_realname = findViewById(R.id.et_realname);
		et_mobile = findViewById(R.id.et_mobile);
		// Mobile is display-only; savePersenalInfo never puts it into the request.
		et_mobile.setEnabled(false);
		tv_birthday = findViewById(R.id.tv_birthday);
		tv_sex = findViewById(R.id.tv_sex);

		ll_back = findViewById(R.id.ll_back);
		bt_submit = findViewById(R.id.bt_submit);

		tv_sex.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		tv_birthday.setOnClickListener(this);

		// While the box has focus, its hint is moved into the view's tag so the field looks empty.
		// On blur, the tag is written back as the hint, so the blur branch depends on the tag that
		// the focus branch stored.
		et_smallname.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;
				if (et.getId() == et_smallname.getId()) {
					if (!hasFocus) {
						String hint = et.getTag().toString();
						et.setHint(hint);
					} else {

						// Opens the soft keyboard explicitly whenever the box gains focus.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(et, 0);

						et.requestFocus();
						String hint = et.getHint().toString();
						et.setTag(hint);

						et.setHint("");
					}
				}
			}
		});

		// Same hint-to-tag swap as for et_smallname, keyed on et_realname's id.
		et_realname.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;
				if (et.getId() == et_realname.getId()) {
					if (!hasFocus) {
						String hint = et.getTag().toString();
						et.setHint(hint);
					} else {

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(et, 0);

						et.requestFocus();
						String hint = et.getHint().toString();
						et.setTag(hint);
						et.setHint("");
					}
				}
			}
		});

		// Must run after every view is bound, because it writes into them.
		generateData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		// Finishes without setting a result, so the caller receives RESULT_CANCELED and nothing is
		// saved.
		case R.id.ll_back:
			finish();
			break;
		case R.id.tv_birthday:
			Calendar c = Calendar.getInstance();
			// The dialog opens on the last chosen date, or on today the first time. month - 1
			// turns the stored 1-based month back into the 0-based value the dialog expects.
			DatePickDialog birthtimedialog = new DatePickDialog(context,
					AlertDialog.THEME_HOLO_LIGHT,
					new DatePickDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker startDatePicker,
								int startYear, int startMonthOfYear,
								int startDayOfMonth) {
							year = startYear;
							month = startMonthOfYear + 1;
							day = startDayOfMonth;

							// Zero-pads month and day to build yyyy-MM-dd. Picking 5 March 1990
							// gives startMonthOfYear 2, so month is 3 and birthday is
							// "1990-03-05".
							String strmonth = "";
							String strday = "";
							if (month < 10) {
								strmonth = "-0" + String.valueOf(month);
							} else {
								strmonth = "-" + String.valueOf(month);
							}
							if (day < 10) {
								strday = "-0" + String.valueOf(day);
							} else {
								strday = "-" + String.valueOf(day);
							}
							// This exact string is what savePersenalInfo sends as birthdate.
							birthday = String.valueOf(year) + strmonth + strday;
							tv_birthday.setText(birthday);

						}
					}, year, month - 1, day, true);
			birthtimedialog.show();
			break;
		case R.id.tv_sex:
			// Maps the current sex string to the index the popup uses for highlighting. 0 means
			// none matched, and 1 to 3 match the three option strings in the order tested here.
			int sextype = 0;
			if ("男".equals(sex)) {
				sextype = 1;
			} else if ("女".equals(sex)) {
				sextype = 2;
			} else if ("保密".equals(sex)) {
				sextype = 3;
			}
			// A fresh inflate of the screen layout serves only as the anchor view for
			// showAtLocation.
			View mainView = LayoutInflater.from(context).inflate(
					R.layout.personal_info_layout, null);
			new SexSelectPopupWindows(context, mainView, sextype);
			break;
		case R.id.bt_submit:
			if (check()) {
				savePersenalInfo();
			}
			break;
		default:
			break;
		}
	}

	private boolean check() {
		return true;
	}

	/**
	 * Bottom-anchored popup that fills the screen and highlights the current choice. A tap on an
	 * option writes its string into sex and tv_sex and then closes the popup; a tap on the
	 * surrounding layout closes it without a change. It shows itself from the constructor, so
	 * constructing it is enough.
	 */
	private class SexSelectPopupWindows extends PopupWindow {

		@SuppressWarnings("deprecation")
		private SexSelectPopupWindows(Context mContext, View parent, int type) {

			super(context);
			View view = View.inflate(context, R.layout.sex_popup_window, null);
			LinearLayout layout = view
					.findViewById(R.id.ll_popup);

			setAnimationStyle(R.style.popwin_anim_style);
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			// Setting a background drawable, together with focusable and outside-touchable, lets
			// outside touches and the back key dismiss the popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();
			final TextView tv_male = view
					.findViewById(R.id.tv_male);
			final TextView tv_female = view
					.findViewById(R.id.tv_female);
			final TextView tv_secret = view
					.findViewById(R.id.tv_secret);
			// With type 0 all three options keep the plain colour; with types 1 to 3 the matching
			// option gets the highlight colour.
			switch (type) {
			case 0:
				tv_male.setTextColor(Color.parseColor("#A4A4A4"));
				tv_female.setTextColor(Color.parseColor("#A4A4A4"));
				tv_secret.setTextColor(Color.parseColor("#A4A4A4"));
				break;
			case 1:
				tv_male.setTextColor(Color.parseColor("#F15050"));
				tv_female.setTextColor(Color.parseColor("#A4A4A4"));
				tv_secret.setTextColor(Color.parseColor("#A4A4A4"));
				break;
			case 2:
				tv_male.setTextColor(Color.parseColor("#A4A4A4"));
				tv_female.setTextColor(Color.parseColor("#F15050"));
				tv_secret.setTextColor(Color.parseColor("#A4A4A4"));
				break;
			case 3:
				tv_male.setTextColor(Color.parseColor("#A4A4A4"));
				tv_female.setTextColor(Color.parseColor("#A4A4A4"));
				tv_secret.setTextColor(Color.parseColor("#F15050"));
				break;
			default:
				break;
			}

			RelativeLayout popup_window_layout = view
					.findViewById(R.id.popup_window_layout);
			popup_window_layout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			tv_male.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					// Writes the activity's sex field, which is the value savePersenalInfo
					// submits.
					sex = "男";
					tv_male.setTextColor(Color.parseColor("#F15050"));
					tv_female.setTextColor(Color.parseColor("#A4A4A4"));
					tv_secret.setTextColor(Color.parseColor("#A4A4A4"));
					tv_sex.setText(sex);
					dismiss();
				}
			});
			tv_female.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					sex = "女";
					tv_male.setTextColor(Color.parseColor("#A4A4A4"));
					tv_female.setTextColor(Color.parseColor("#F15050"));
					tv_secret.setTextColor(Color.parseColor("#A4A4A4"));
					tv_sex.setText(sex);
					dismiss();
				}
			});
			tv_secret.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					sex = "保密";
					tv_male.setTextColor(Color.parseColor("#A4A4A4"));
					tv_female.setTextColor(Color.parseColor("#A4A4A4"));
					tv_secret.setTextColor(Color.parseColor("#F15050"));
					tv_sex.setText(sex);
					dismiss();
				}
			});
		}
	}

	/**
	 * An extra that is not present yields null. Each value reaches its view only when
	 * Utils.isNotEmptyString accepts it, and sex and birthday otherwise get a hint instead.
	 */
	private void generateData() {
		smallname = getIntent().getStringExtra("smallname");
		sex = getIntent().getStringExtra("sex");
		mobile = getIntent().getStringExtra("mobile");
		realname = getIntent().getStringExtra("realname");
		photoUri = getIntent().getStringExtra("headimgurl");
		birthday = getIntent().getStringExtra("birthdate");
		if (Utils.isNotEmptyString(smallname)) {
			et_smallname.setText(smallname);
		}
		if (Utils.isNotEmptyString(sex)) {
			tv_sex.setText(sex);
		} else {
			tv_sex.setHint("请选择");
		}
		if (Utils.isNotEmptyString(mobile)) {
			et_mobile.setText(mobile);
		}
		if (Utils.isNotEmptyString(realname)) {
			et_realname.setText(realname);
		}
		if (Utils.isNotEmptyString(birthday)) {
			tv_birthday.setText(birthday);
		} else {
			tv_birthday.setHint("请选择");
		}

		// Uses the options built in onCreate, so an empty or failing photoUri shows the
		// placeholder.
		imageLoader.displayImage(photoUri, civ_photo, options);
	}

	private void savePersenalInfo() {
		// The dialog is not cancelable, so it blocks the screen until onFinish dismisses it after
		// either success or failure.
		dialog = new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("正在提交...");
		dialog.setCancelable(false);
		dialog.show();
		RequestParams para = new RequestParams();
		para.put("openid", openid);

		// Only non-empty values are put, so a box the user has emptied is simply left out of the
		// request.
		if (et_smallname.getText().length() != 0) {
			para.put("smallname", et_smallname.getText().toString());
		}
		if (et_realname.getText().length() != 0) {
			para.put("realname", et_realname.getText().toString());
		}
		if (Utils.isNotEmptyString(sex)) {
			para.put("sex", sex);
		}
		if (Utils.isNotEmptyString(birthday)) {
			para.put("birthdate", birthday);
		}

		MyApplication.getClient().post(context,
				EnvironmentConfig.getUpdateMeInfo(), para,
				new TextHttpResponseHandler() {
					@Override
					public void onFinish() {
						super.onFinish();
						dialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Toast.makeText(context, "网络请求超时，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							// The reply must be JSON with a code field. "200" counts as success,
							// and any other code shows the msg field as a toast. A reply without
							// code does nothing, and malformed JSON is only logged.
							JSONObject jo = new JSONObject(responseString);
							if (jo != null && jo.has("code")) {
								String code = jo.getString("code");
								if (code != null && code.equals("200")) {
									// When integralnum is present and not "0", the toast reports
									// the points earned; otherwise a plain success toast shows.
									// Without an integralnum field no toast appears, but the
									// screen still closes.
									if (jo.has("integralnum")) {
										String integralnum = jo.getString("integralnum");
										if(Utils.isNotEmptyString(integralnum) && !integralnum.equals("0")){
											Toast.makeText(context, "个人资料完善，获得"+integralnum+"点积分", Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(context, "个人资料修改成功", Toast.LENGTH_LONG).show();
										}
										
									}
									// RESULT_OK is set before finish so that the launching
									// activity receives it.
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									Toast.makeText(context, jo.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
