/*
 * Static helpers for an Android shop app: text measuring, dates, device and version lookup, bitmap
 * downsampling, clipboard, share sheet, chat launching, and several HTTP calls to the app's
 * backend. Much of the coordination runs through SharedPreferenceUtils keys. getMainAD and
 * getSplahAD cache the raw ad reply and image URL, which showAL and checkGotoADDetail later read.
 * requestVersion stores the server version, force flag and payment settings that
 * notifyUpdateVersion reads, and getDeviceId caches its first result. The network helpers are
 * asynchronous and act only inside their response callbacks, so nothing they store exists when the
 * call returns; when getMainAD sends a request, its onFinish chains into checkVersion and so into
 * requestVersion.
 */
package com.lorlebex.ckys.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.activity.ADDetailActvity;
import com.lorlebex.ckys.activity.AlertActivity;
import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.activity.SalesPromotionActivity;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.ADEntity;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.sobot.chat.SobotApi;
import com.sobot.chat.api.model.Information;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for SimpleDateFormat built without an explicit Locale, as
 * getCurrentTime does.
 */
@SuppressLint("SimpleDateFormat")
public abstract class  Utils implements Handler.Callback {
	
	private String TAG = "Utils";
	/**
	 * Returns the pixel width of text drawn with the given paint; a null text gets a fixed width
	 * of 10 instead of throwing, so layout math still gets a positive number.
	 */
	public static float measureText(Paint p, String text) {
		if (text != null) {
			return p.measureText(text);
		} else {
			return 10;
		}
	}

	/**
	 * Formats the current time with a caller-supplied pattern, e.g. "yyyy-MM-dd" gives the date
	 * only; a new formatter is built on each call, and an invalid pattern throws
	 * IllegalArgumentException to the caller.
	 */
	public static String getCurrentTime(String format) {
		SimpleDateFormat dateformat1 = new SimpleDateFormat(format);
		return dateformat1.format(new Date());
	}
	/**
	 * Broadcasts a media-scan request for one file so that galleries can pick it up; any exception
	 * is printed and swallowed, so callers get no signal that the request was not sent.
	 */
	public static  void scanFileAsync(Context ctx, String filePath) {
		  try {
		  Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		  scanIntent.setData(Uri.fromFile(new File(filePath)));
		  ctx.sendBroadcast(scanIntent);
		  } catch (Exception e) {
		  e.printStackTrace();
		  }
		  }
	
	/**
	 * Reads the installed versionCode from the package manager; 0 means the app's own package
	 * could not be found.
	 */
	public static int getVersionCode(Context context) {
    	int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            versionCode = 0;
            e1.printStackTrace();
        }
        return versionCode;
    }
	
	/**
	 * Returns the installed versionName, or the literal "error" if the package lookup fails, which
	 * is not a numeric dotted version.
	 */
	public static String getVersion(Context context) {
    	String version = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        	version = "error";
            e1.printStackTrace();
        }
        return version;
    }
	
	/**
	 * Builds a JSON string with keys "mac" and "device_id". device_id falls back from the
	 * telephony ID to the Wi-Fi MAC, then to ANDROID_ID, each tried only when the previous one is
	 * empty. Any exception, such as a missing service or permission, makes the method return null.
	 */
	public static String getDeviceInfo(Context context) {
	    try{
	        org.json.JSONObject json = new org.json.JSONObject();
	        TelephonyManager tm = (TelephonyManager) context
	                .getSystemService(Context.TELEPHONY_SERVICE);
	        String device_id = tm.getDeviceId();
	        WifiManager wifi = (WifiManager) context
	                .getSystemService(Context.WIFI_SERVICE);
	        String mac = wifi.getConnectionInfo().getMacAddress();
	        // "mac" is written before the fallback chain, so it holds the raw MAC even when
	        // device_id ends up being the same value.
	        json.put("mac", mac);
	        if( TextUtils.isEmpty(device_id) ){
	            device_id = mac;
	        }
	        if( TextUtils.isEmpty(device_id) ){
	            device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
	        }
	        json.put("device_id", device_id);
	        return json.toString();
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	        
	    return null;
	}
	/**
	 * True only for a non-null string that is neither empty nor the literal text "null". The
	 * second check treats a stored or parsed "null" as missing: isNotEmptyString("null") is false,
	 * while " " is true.
	 */
	public static boolean isNotEmptyString(String value){
		if(value != null )
		if( !"".equals(value) && !"null".equals(value))
			return true;
		else
			return false;
		else 
			return false;
	}

	/**
	 * Checks that str is exactly 11 digits: a three-digit prefix from the listed ranges (13x, 15x
	 * except 154, 18x, 170–178, 145, 147) followed by eight digits. The whole string must match,
	 * so spaces or a country prefix fail. A null str throws NullPointerException from matcher, and
	 * the pattern is compiled again on every call.
	 */
	public static boolean isChinaPhoneLegal(String str) throws PatternSyntaxException {
		String regExp = "^((13[0-9])|(15[0-35-9])|(18[0-9])|(17[0-8])|(14[57]))\\d{8}$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(str);
		return m.matches();
	}
	/**
	 * Returns a device ID cached under the "deviceid" preference. On the first call it tries IMEI,
	 * SIM serial, ANDROID_ID and a random UUID in that order, and stores the first usable one with
	 * a prefix naming its source, e.g. "imei:" followed by the IMEI. Later calls return the cached
	 * string without touching telephony.
	 */
	public static String getDeviceId(Context context){
		StringBuilder deviceId = new StringBuilder();
		String deviceid = SharedPreferenceUtils.getStringValue(context, "deviceid");
		// The cache check uses isNotEmptyString, so a stored "null" or empty value also triggers a
		// new lookup.
		if( !Utils.isNotEmptyString(deviceid)){
			try{
               TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
               String imei = tm.getDeviceId();
               if (isNotEmptyString(imei)){
                   deviceId.append("imei:");
                   deviceId.append(imei);
                   SharedPreferenceUtils.saveStringValue(context, "deviceid", deviceId.toString());
                   deviceid = deviceId.toString();
                   return deviceid;
               }
               // Reached only when the IMEI is empty; the SIM serial can be empty without a SIM,
               // which falls through to ANDROID_ID.
               String sn = tm.getSimSerialNumber();
               if (isNotEmptyString(sn)){
                   deviceId.append("sn:");
                   deviceId.append(sn);
                   SharedPreferenceUtils.saveStringValue(context, "deviceid", deviceId.toString());
                   deviceid = deviceId.toString();
                   return deviceid;
               }
               String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
               // One fixed ANDROID_ID value is rejected along with empty ones, so devices
               // reporting it fall through to a random UUID.
               if (isNotEmptyString(androidId) && !"9774d56d682e549c".equals(androidId)){
                   deviceId.append("androidid:");
                   deviceId.append(androidId);
                   SharedPreferenceUtils.saveStringValue(context, "deviceid", deviceId.toString());
                   deviceid = deviceId.toString();
                   return deviceid;
               }
               // A random UUID string is never empty, so this branch always stores and returns.
               // Only its persistence in preferences keeps it stable afterwards.
               String uuid = UUID.randomUUID().toString();
               if (isNotEmptyString(uuid)){
                   deviceId.append("uuid:");
                   deviceId.append(uuid);
                   SharedPreferenceUtils.saveStringValue(context, "deviceid", deviceId.toString());
                   deviceid = deviceId.toString();
                   return deviceid;
               }
               
			}catch(Exception e){
				// An exception during the lookups stores a bare UUID without a source prefix,
				// which is then read back below and returned.
				SharedPreferenceUtils.saveStringValue(context, "deviceid", UUID.randomUUID().toString());
				e.printStackTrace();
			}
			// Reached only after the catch, since each branch in the try returns early.
			deviceid = SharedPreferenceUtils.getStringValue(context, "deviceid");
		}
		return deviceid;
	}
	
	/**
	 * The two bitmaps handled by the last getPressedBitmap call are held statically so
	 * recycleBitmap can free them. Each call overwrites both, so only the most recent pair can be
	 * recycled.
	 */
	private static Bitmap bitmapin;
	private static Bitmap bitmapout;
	/**
	 * Decodes the image at path, downsampled toward imageWidth x imageHeight, in two passes. The
	 * first pass, with inJustDecodeBounds, only reads the dimensions into options. The second
	 * decodes the pixels with the computed inSampleSize and returns null if the file cannot be
	 * decoded.
	 */
	public static Bitmap getPressedBitmap(String path, int imageWidth,
			int imageHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile fills outWidth and outHeight and returns no
		// bitmap, so bitmapin is null here.
		bitmapin = BitmapFactory.decodeFile(path, options);
		options.inSampleSize = getBitmapSampleSize(options, imageWidth,
				imageHeight);
		// Must be cleared before the second decode; otherwise it would again return only the
		// bounds.
		options.inJustDecodeBounds = false;
		bitmapout = BitmapFactory.decodeFile(path, options);
		return bitmapout;
	}
	/**
	 * Picks an integer shrink factor from the longer side only. For a 4000x3000 photo and an
	 * 800x600 target, the width is longer and exceeds 800, so the factor is 4000/800 = 5. Square
	 * photos match neither branch and keep 1, as do photos no larger than the target. A zero
	 * target side divides by zero when its branch is taken.
	 */
	private static int getBitmapSampleSize(BitmapFactory.Options options, int imageWidth,
			int imageHeight) {
		final int photoWidth = options.outWidth;
		final int photoHeight = options.outHeight;

		int inSampleSize = 1;
		if (photoWidth > photoHeight && photoWidth > imageWidth) {
			inSampleSize = photoWidth / imageWidth;
		} else if (photoWidth < photoHeight && photoHeight > imageHeight) {
			inSampleSize = photoHeight / imageHeight;
		}

		// Each branch runs only when the photo side exceeds the target, so a positive target gives
		// at least 1. A negative target would give a negative factor, which this clamps to 1.
		if (inSampleSize <= 0) {
			inSampleSize = 1;
		}
		return inSampleSize;
	}

	/**
	 * Recycles the bitmaps from the last getPressedBitmap call; the returned bitmap is unusable
	 * afterwards, so call this only once no view still draws it.
	 */
	public static void recycleBitmap() {
		if (bitmapout != null)
			bitmapout.recycle();
		if (bitmapin != null)
			bitmapin.recycle();
	}
	
	/**
	 * Refreshes membership data for the stored "appopenid"; with no openid nothing is sent. On a
	 * "200" reply it stores ckid and the VIP flag derived from it, and stores the user id as
	 * "meid". It then connects to IM with a cached token, or asks the application to fetch one.
	 */
	public static void requestUserInfoByOpenid(final Context context){
		String openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		if(isNotEmptyString(openid)){
			RequestParams para = new RequestParams();
			para.put("openid", openid);
			MyApplication.getClient().get(context, EnvironmentConfig.getUserFromOpenid(), para,new TextHttpResponseHandler(){

				@Override
				public void onFinish() {
					super.onFinish();
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					
					
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					// Missing fields stay as empty strings, so a reply without "code" never
					// reaches the success branch, and a missing ckid or id leaves the stored
					// values untouched.
					try {
						String code = "";
						String ckid = "";
						String meid = "";
						JSONObject jo = new JSONObject(responseString);
						if( jo.has("code")){
							code = jo.getString("code");
						}
						if( jo.has("ckid")){
							ckid = jo.getString("ckid");
						}
						if( jo.has("id")){
							meid = jo.getString("id");
						}
						if(code.equals("200")){
							if(Utils.isNotEmptyString(ckid)){
								// A ckid of "0" marks a non-VIP user; any other non-empty value,
								// e.g. "1024", sets isvip to true.
								if(ckid.equals("0")){
									SharedPreferenceUtils.saveBooleanValue(context, "isvip", false);
								}else{
									SharedPreferenceUtils.saveBooleanValue(context, "isvip", true);
								}
								SharedPreferenceUtils.saveStringValue(context, "ckid", ckid);
							}
							if(Utils.isNotEmptyString(meid)){
								SharedPreferenceUtils.saveStringValue(context, "meid", meid);
							}
							// IM setup runs only on the success path, after meid has been saved.
							String token = SharedPreferenceUtils.getStringValue(context, "token");
				 			if(isNotEmptyString(token)){
				 				MyApplication.getInstance().IMConnect(token);
				 			}else{
				 				MyApplication.getInstance().getIMToken();
				 			}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
			});
		}
	}
	/**
	 * Replaces the clipboard's primary clip with text under the label "text" and shows a short
	 * confirmation toast.
	 */
	public static void copy(final Context  context,String text) {
		ClipboardManager myClipboard;
		myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData myClip = myClipboard.getPrimaryClip();
		myClip = ClipData.newPlainText("text", text);
		myClipboard.setPrimaryClip(myClip);
		Toast.makeText(context, "复制成功！", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the customer-service chat screen with the visitor's name, phone and avatar filled from
	 * stored profile preferences and the satisfaction survey enabled. It then turns on chat
	 * notifications, using the launcher icon for both icons.
	 */
	public static void startZhiChi(Context context){
		Information info = new Information();
		info.setAppkey("YOUR_SOBOT_APP_KEY");
		info.setRealname(SharedPreferenceUtils.getStringValue(context, "smallname"));
		info.setTel(SharedPreferenceUtils.getStringValue(context, "mobile"));
		info.setFace(SharedPreferenceUtils.getStringValue(context, "headimgurl"));
		info.setShowSatisfaction(true);
		SobotApi.startSobotChat(context, info);
		SobotApi.setNotificationFlag(context, true, R.drawable.ic_launcher,
                R.drawable.ic_launcher);
	}
	/**
	 * Opens a private IM chat with the shop identified by the stored "ckid" and named by
	 * "shopname". The shop's name and logo are pushed into the IM user-info cache first, so the
	 * chat header can show them.
	 */
	public static void startIM(final Context context){
		String headImgUri=SharedPreferenceUtils.getStringValue(context, "logopath");
		final String ckid=SharedPreferenceUtils.getStringValue(context, "ckid");
		final String name=SharedPreferenceUtils.getStringValue(context, "shopname");
		Uri head =Uri.parse(headImgUri);
		RongIM.getInstance().refreshUserInfoCache(new UserInfo(ckid,name,head));
		// This provider ignores userId and always answers with the shop's identity.
		RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
					@Override
					public UserInfo getUserInfo(String userId) {
						return new UserInfo(ckid, name, head);
					}
				}, true);
		
		// This provider also ignores userId. It rereads the current user's nickname, avatar and
		// "meid" from preferences on every lookup, so profile changes show without restarting, and
		// refreshes the cache with the same values.
		RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
			
			@Override
			public UserInfo getUserInfo(String userId) {
				String name=SharedPreferenceUtils.getStringValue(context, "smallname");
				String headurl=SharedPreferenceUtils.getStringValue(context, "headimgurl");
				String meid = SharedPreferenceUtils.getStringValue(context, "meid");
				Uri head =Uri.parse(headurl);
				RongIM.getInstance().refreshUserInfoCache(new UserInfo(meid,name,head));
				return new UserInfo(meid, name, head);
			}
		}, true);
		
		// Started last, after the user info is in place.
		RongIM.getInstance().startPrivateChat(context, ckid, name);

	}
	
	
	/**
	 * Fetches the "AL" activity item for the stored openid; no request is sent without an openid.
	 * A "200" reply is cached raw under "AL_data". When its id is set and not "0", the image is
	 * prefetched if its path changed, and showAL opens the promotion screen.
	 */
	public static void getMainAD(final Context context){
		String openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		if(isNotEmptyString(openid)){
			RequestParams para = new RequestParams();
			para.put("openid", openid);
			para.put("typeCode", "AL");
			MyApplication.getClient().get(context, EnvironmentConfig.getActivityItem(), para,new TextHttpResponseHandler(){

				@Override
				public void onFinish() {
					super.onFinish();
					// Runs after success or failure, so a version check follows every ad request
					// made here.
					checkVersion(context);
				}



				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					try {
						String code = "";
						JSONObject jo = new JSONObject(responseString);
						if( jo.has("code")){
							code = jo.getString("code");
						}
						if(code.equals("200")){
							// Saved before parsing into ADEntity so that showAL can rebuild the
							// same entity from preferences.
							SharedPreferenceUtils.saveStringValue(context, "AL_data", responseString);
							ADEntity adEntity = new ADEntity(jo);
							if(isNotEmptyString(adEntity.getId())){
								if(!adEntity.getId().equals("0")){
									String alurl = SharedPreferenceUtils.getStringValue(context, "AL_url");
									// Compares with the last prefetched URL so an unchanged image
									// isn't downloaded again; the new path is recorded before the
									// download starts.
									if(!alurl.equals(adEntity.getPath())){
										SharedPreferenceUtils.saveStringValue(context, "AL_url", adEntity.getPath());
										DisplayImageOptions options;
										ImageLoader imageLoader = ImageLoader.getInstance();
										// Caching on disk only keeps the prefetched image out of
										// memory until a screen asks for it, and RGB_565 uses two
										// bytes per pixel instead of four.
										options = new DisplayImageOptions.Builder()
									 	 		.cacheInMemory(false)
									 	 		.resetViewBeforeLoading(true)
									 	 		.cacheOnDisk(true)
									 	 		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
									 	 		.bitmapConfig(Bitmap.Config.RGB_565)
									 	 		.considerExifParams(true)
									 	 		.build();//构建完成
										imageLoader.loadImage(adEntity.getPath(),options,new ImageLoadingListener(){

											@Override
											public void onLoadingCancelled(String imageUri,
													View view) {
												
											}

											@Override
											public void onLoadingComplete(String imageUri,
													View view, Bitmap loadedImage) {
											}

											@Override
											public void onLoadingFailed(String imageUri,
													View view, FailReason failReason) {
												
											}

											@Override
											public void onLoadingStarted(String imageUri,
													View view) {
												
											}
											
										});
									}
									// Called whether or not the image was already cached, so the
									// promotion opens on every qualifying reply.
									showAL(context);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {

				}				
			});
		}
	}
	/**
	 * Fetches the "AD" advertisement without needing an openid. It caches the raw "200" reply
	 * under "AD_data" for checkGotoADDetail, and prefetches the image to disk when its path
	 * differs from the stored "AD_url". Unlike getMainAD, it opens no screen and chains no version
	 * check.
	 */
	public static void getSplahAD(final Context context){
			RequestParams para = new RequestParams();
			para.put("typeCode", "AD");
			MyApplication.getClient().get(context,EnvironmentConfig.getAdvertisementItem(), para,new TextHttpResponseHandler(){

				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					try {
						String code = "";
						JSONObject jo = new JSONObject(responseString);
						if( jo.has("code")){
							code = jo.getString("code");
						}
						if(code.equals("200")){
							SharedPreferenceUtils.saveStringValue(context, "AD_data", responseString);
							ADEntity adEntity = new ADEntity(jo);
							if(adEntity != null){
								String adurl = SharedPreferenceUtils.getStringValue(context, "AD_url");
								// The stored URL is updated before the download, so a download
								// that fails is not retried on a later reply with the same path.
								if(!adurl.equals(adEntity.getPath())){
									SharedPreferenceUtils.saveStringValue(context, "AD_url", adEntity.getPath());
									DisplayImageOptions options;
									ImageLoader imageLoader = ImageLoader.getInstance();
									options = new DisplayImageOptions.Builder()
								 	 		.cacheInMemory(false)
								 	 		.resetViewBeforeLoading(true)
								 	 		.cacheOnDisk(true)
								 	 		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
								 	 		.bitmapConfig(Bitmap.Config.RGB_565)
								 	 		.considerExifParams(true)
								 	 		.build();//构建完成
									imageLoader.loadImage(adEntity.getPath(),options,new ImageLoadingListener(){

										@Override
										public void onLoadingCancelled(String imageUri,
												View view) {
											
										}

										@Override
										public void onLoadingComplete(String imageUri,
												View view, Bitmap loadedImage) {
										}

										@Override
										public void onLoadingFailed(String imageUri,
												View view, FailReason failReason) {
										}

										@Override
										public void onLoadingStarted(String imageUri,
												View view) {
											
										}
										
									});
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
				}				
			});
	}
	
	/**
	 * Each branch calls requestVersion, so a request is sent whether or not a version was cached
	 * and whether or not it matches the installed one.
	 */
	public static void checkVersion(Context context){
		String cacheVersion = SharedPreferenceUtils.getStringValue(context, "ver");
		String appVersion = Utils.getVersion(context);
		if(isNotEmptyString(cacheVersion)){
			if(cacheVersion.equals(appVersion)){
				Utils.requestVersion(context);
			}else{
				Utils.requestVersion(context);
			}
		}else{
			Utils.requestVersion(context);
		}
	}
	
	/**
	 * Posts to the config endpoint and, on a "200" reply, handles two things. If
	 * "mallandroidversion" is newer than the installed version, it stores the force flag and the
	 * version and raises the update prompt. Independently, it caches whichever of the download
	 * URL, payment switches and mall URLs are present.
	 */
	public static void requestVersion(final Context context){
		MyApplication.getClient().post(EnvironmentConfig.getSomePath(), new TextHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);
					if(jo != null){
						if( jo.has("code")){
							String code = jo.getString("code");
							if(code != null && code.equals("200")){
								if( jo.has("mallandroidversion")){
									String version = jo.getString("mallandroidversion");
									// compareVersion(installed, server) is true only when the
									// server version is higher, e.g. installed "2.1.0" and server
									// "2.1.3".
									if(isNotEmptyString(version) && Utils.compareVersion(Utils.getVersion(context), version)){
										// When "mallandroidforce" is absent, the flag stored
										// earlier stays, and notifyUpdateVersion reads that older
										// value.
										if( jo.has("mallandroidforce")){
											String forceupdate = jo.getString("mallandroidforce");
											if(isNotEmptyString(forceupdate) && forceupdate.equals("1")){
												SharedPreferenceUtils.saveBooleanValue(context, "mallandroidforce", true);
											}else{
												SharedPreferenceUtils.saveBooleanValue(context, "mallandroidforce", false);
											}
										}
										// Stores the server version under "ver", the key
										// checkVersion reads.
										SharedPreferenceUtils.saveStringValue(context, "ver", version);
										// Called after the force flag is saved, because
										// notifyUpdateVersion reads that flag from preferences.
										Utils.notifyUpdateVersion();
									}
								}
								if( jo.has("malldownloadurl")){
									String downurl = jo.getString("malldownloadurl");
									SharedPreferenceUtils.saveStringValue(context, "malldownloadurl", downurl);
								}
							// These keys are copied only when present, so an omitted field keeps
							// its earlier stored value.
							if( jo.has("alipay")){
								String alipay = jo.getString("alipay");
								SharedPreferenceUtils.saveStringValue(context, "alipay", alipay);
							}
							if( jo.has("wxpay")){
								String wxpay = jo.getString("wxpay");
								SharedPreferenceUtils.saveStringValue(context, "wxpay", wxpay);
							}
							if( jo.has("unionpay")){
								String unionpay = jo.getString("unionpay");
								SharedPreferenceUtils.saveStringValue(context, "unionpay", unionpay);
							}
							if( jo.has("mallshareurl")){
								String mallshareurl = jo.getString("mallshareurl");
								SharedPreferenceUtils.saveStringValue(context, "mallshareurl", mallshareurl);
							}
							if( jo.has("mallmsgrul")){
								String mallmsgrul = jo.getString("mallmsgrul");
								SharedPreferenceUtils.saveStringValue(context, "mallmsgrul", mallmsgrul);
							}
							if( jo.has("mallregeturl")){
								String mallregeturl = jo.getString("mallregeturl");
								SharedPreferenceUtils.saveStringValue(context, "mallregeturl", mallregeturl);
							}
							if( jo.has("mallreupurl")){
								String mallreupurl = jo.getString("mallreupurl");
								SharedPreferenceUtils.saveStringValue(context, "mallreupurl", mallreupurl);
							}
							if( jo.has("mallpayurl")){
								String mallpayurl = jo.getString("mallpayurl");
								SharedPreferenceUtils.saveStringValue(context, "mallpayurl", mallpayurl);
							}
							if( jo.has("mallunionpayurl")){
								String mallunionpayurl = jo.getString("mallunionpayurl");
								SharedPreferenceUtils.saveStringValue(context, "mallunionpayurl", mallunionpayurl);
							}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Starts AlertActivity from the application context, so no Activity is needed;
	 * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context.
	 * The stored "mallandroidforce" flag chooses the "type" extra, "forceupdate" or "update", with
	 * a matching message: must update, or asks whether to update.
	 */
	public static void notifyUpdateVersion(){
		Context context = MyApplication.getInstance().getApplicationContext();
		// Defaults to false when the flag was never stored, giving the optional prompt.
		boolean forceupdate = SharedPreferenceUtils.getBooleanValue(context, "mallandroidforce", false);
		Intent i = new Intent();
 		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		i.setClass(context,  AlertActivity.class);
		if(forceupdate){
			i.putExtra("alertMessage", "检查到新版本，请前往更新");
			i.putExtra("type", "forceupdate");
		}else{
			i.putExtra("alertMessage", "检查到新版本，是否更新？");
			i.putExtra("type", "update");
		}
 		context.startActivity(i);
	}
	
	/**
	 * Returns true only when newversion is strictly higher than oldversion, comparing
	 * dot-separated numeric parts left to right, at most four of them. "1.2.3" against "1.2.10"
	 * ties on two parts, then 3 < 10 gives true. "1.3" against "1.2.9" gives false at the second
	 * part. If the parts compared so far tie and either side runs out, the result is false, so
	 * "1.2" against "1.2.1" is false, as is a tie at four parts. A non-numeric or empty part
	 * throws NumberFormatException.
	 */
	public static boolean compareVersion(String oldversion, String newversion){
		String[] oldver = oldversion.split("\\.");
		String[] newver = newversion.split("\\.");
		if(oldver.length >= 1 && newver.length >= 1){
			// Each level repeats the same pattern: a larger old part returns false, a smaller one
			// returns true, and an equal one moves to the next part if both sides have one.
			if(Integer.parseInt(oldver[0]) >= Integer.parseInt(newver[0])){
				if(Integer.parseInt(oldver[0]) > Integer.parseInt(newver[0])){
					return false;
				}else if(Integer.parseInt(oldver[0]) == Integer.parseInt(newver[0])){
					if(oldver.length >= 2 && newver.length >= 2){
						if(Integer.parseInt(oldver[1]) >= Integer.parseInt(newver[1])){
							if(Integer.parseInt(oldver[1]) > Integer.parseInt(newver[1])){
								return false;
							}else if(Integer.parseInt(oldver[1]) == Integer.parseInt(newver[1])){
								if(oldver.length >= 3 && newver.length >= 3){
									if(Integer.parseInt(oldver[2]) >= Integer.parseInt(newver[2])){
										if(Integer.parseInt(oldver[2]) > Integer.parseInt(newver[2])){
											return false;
										}else if(Integer.parseInt(oldver[2]) == Integer.parseInt(newver[2])){
											if(oldver.length >= 4 && newver.length >= 4){
												if(Integer.parseInt(oldver[3]) >= Integer.parseInt(newver[3])){
													if(Integer.parseInt(oldver[3]) > Integer.parseInt(newver[3])){
														return false;
													}else if(Integer.parseInt(oldver[3]) == Integer.parseInt(newver[3])){
														return false;
													}
												}else{
													return true;
												}
											}else{
												return false;
											}
										}
									}else{
										return true;
									}
								}else{
									return false;
								}
							}
						}else{
							return true;
						}
					}else{
						return false;
					}
				}
			}else{
				return true;
			}
		}else{
			return false;
		}
		return false;
	}
	/**
	 * Decodes the image for uri from the image loader's disk cache without starting a download.
	 * When no cached file is found, the resulting exception is caught; an undecodable file also
	 * yields null.
	 */
	public static  Bitmap getDiscCacheImage(String uri) {
        // 加载图片
        File file = DiskCacheUtils
                .findInCache(uri, ImageLoader.getInstance().getDiskCache());
        Bitmap bitmap = null;
        try {
            String path = file.getPath();
            bitmap = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
	/**
	 * Opens the share sheet for a link: url serves as the link, title link and site link, and the
	 * site name is the app name. Empty content falls back to a fixed "view details" prompt, and an
	 * empty image URL falls back to the configured default share image.
	 */
	public static void showShare(Context _context,String title,String content,String url,String imgurl) {
		Context context =  _context;
		OnekeyShare oks = new OnekeyShare();
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.disableSSOWhenAuthorize();
		oks.setTitle(title);
		if(isNotEmptyString(content)){
			oks.setText(content);
		}else{
			oks.setText("点击查看详情");
		}
		if(isNotEmptyString(imgurl)){
			oks.setImageUrl(imgurl);
		}else{
			oks.setImageUrl(EnvironmentConfig.getShareDefaultImg());
		}
		oks.setUrl(url);
 		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setTitleUrl(url);
		oks.setSiteUrl(url);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			}
		});
		
		// Each callback posts to the main looper, so any UI work placed in its runnable runs on
		// the UI thread whatever thread reports the result.
		oks.setCallback(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					   public void run() {
					   }
				});
			}
			
			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					   public void run() {
						   if(platform.isClientValid()){
						   }
					   }
				});
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					   public void run() {
					   }
				});
			}
		});
		oks.show(context);
	}


	/**
	 * Rebuilds the ad entity from the cached "AL_data" and opens SalesPromotionActivity with it as
	 * the "data" extra, but only if an "AL_url" is stored. Missing or malformed cached JSON is
	 * caught, and nothing opens. No FLAG_ACTIVITY_NEW_TASK is added here, unlike
	 * notifyUpdateVersion, so context should be an Activity.
	 */
	public static void showAL(Context context){
		ADEntity entity = new ADEntity();
		String alurl = SharedPreferenceUtils.getStringValue(context, "AL_url");
			try {
				String jsondata = SharedPreferenceUtils.getStringValue(context, "AL_data");
				JSONObject jo = new JSONObject(jsondata);
				entity = new ADEntity(jo);
				if(isNotEmptyString(alurl)){
						Intent i = new Intent();
						i.setClass(context, SalesPromotionActivity.class);
						i.putExtra("data", entity);
						context.startActivity(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
	}

	/**
	 * Posts the stored openid, nickname and avatar to the shop-entry notice endpoint. The reply is
	 * not inspected, and unlike getMainAD the request goes out even without a stored openid.
	 */
	public static void user_in_shop_notice(Context context){
		String openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("smallname", SharedPreferenceUtils.getStringValue(context, "smallname"));
		para.put("head", SharedPreferenceUtils.getStringValue(context, "headimgurl"));
		MyApplication.getClient().post(context,EnvironmentConfig.getUser_in_shop_notice(), para,new TextHttpResponseHandler() {
			
			@Override
			public void onFinish() {
				super.onFinish();
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				
			
			}
			
			
		});
	}
	/**
	 * Runs once per "gotoADDetail" flag: the flag is cleared before "AD_data" is read, so even a
	 * parse failure won't repeat the jump. It then routes by the cached ad. An activity id other
	 * than "0" opens ADDetailActvity; otherwise an item id other than "0" opens DetailActvity with
	 * link, id and image path; otherwise a non-empty link alone opens ADDetailActvity. With none
	 * of these, nothing starts.
	 */
	public static void checkGotoADDetail(Context context){
		if(SharedPreferenceUtils.getBooleanValue(context, "gotoADDetail", false)){
			try{
				SharedPreferenceUtils.saveBooleanValue(context, "gotoADDetail", false);
				String jsondata = SharedPreferenceUtils.getStringValue(context, "AD_data");
				JSONObject jo = new JSONObject(jsondata);
				ADEntity entity = new ADEntity(jo);
				String activityid = entity.getActivitiid();
				String id = entity.getItemid();
				String link = entity.getLink();
				String limitnum = entity.getLimitnum();
				Intent i = new Intent();
				// Example: activityid "12" with an empty id takes the inner else, which sends
				// link, activityid and limitnum but no id.
				if(isNotEmptyString(activityid) && !activityid.equals("0")){
					if(isNotEmptyString(id)){
						i.putExtra("link", link);
						i.putExtra("id", id);
						i.putExtra("activityid", activityid);
						i.putExtra("limitnum", limitnum);
						i.setClass(context, ADDetailActvity.class);
						context.startActivity(i);
					}else{
						i.putExtra("link", link);
						i.putExtra("activityid", activityid);
						i.putExtra("limitnum", limitnum);

						i.setClass(context, ADDetailActvity.class);
						context.startActivity(i);
					}
				}else{
					// Reached when activityid is empty or "0"; e.g. id "305" opens the item detail
					// screen.
					if(isNotEmptyString(id) && !id.equals("0")){
						i.putExtra("link", link);
						i.putExtra("id", id);
						i.putExtra("imgpath", entity.getPath());
						i.setClass(context, DetailActvity.class);
						context.startActivity(i);
					}else{
						if(isNotEmptyString(link)){
							i.putExtra("link", link);
							i.setClass(context, ADDetailActvity.class);
							context.startActivity(i);
						}
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts to the login-type endpoint and, on a "200" reply containing "appmalllogintype", stores
	 * that value under the same key. Other replies and failures leave the stored value as it is.
	 */
	public static void getAppMallLoginType(Context context){
		MyApplication.getClient().post(EnvironmentConfig.getAppMallLoginType(), new TextHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);
					if(jo != null){
						if( jo.has("code")){
							String code = jo.getString("code");
							if(code != null && code.equals("200")){
								if( jo.has("appmalllogintype")){
									SharedPreferenceUtils.saveStringValue(context, "appmalllogintype", jo.getString("appmalllogintype"));
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	
	}
}
