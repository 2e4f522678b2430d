/*
 * Receives WeChat SDK callbacks and, for a successful login authorization, runs the OAuth chain
 * that ends in a login to the app's own server. The SDK reaches onResp through handleIntent,
 * called from onCreate and onNewIntent. For non-login responses onResp finishes at once. For
 * cancel or error it first dismisses the login dialogs held statically by LoginActivity and
 * MobileLoginActivity. A login response goes from getUserInfo(BaseResp) to a token request, then
 * saveAccessToken, getUserInfo(), saveUserInfo and login, each started from the previous step's
 * HTTP callback, so the order is fixed. Static token fields carry state between these steps and
 * between activity instances.
 */
package com.lorlebex.ckys.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.activity.BaseFragement;
import com.lorlebex.ckys.activity.LoginActivity;
import com.lorlebex.ckys.activity.MobileLoginActivity;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends WechatHandlerActivity implements IWXAPIEventHandler {

    /**
     * These are static, so they outlive this activity instance. Once saveAccessToken has stored an
     * access_token, a later login in the same process takes the refresh branch of
     * getUserInfo(BaseResp) instead of exchanging the code directly.
     */
    private static String code;
    private static String access_token;
    private static String refresh_token;
    /**
     * Starts empty and is filled by saveAccessToken. login sends it and forwards it to
     * MobileLoginActivity, so it must be set first.
     */
    private static String openId = "";

    /**
     * Set in onCreate before any request starts; every toast, HTTP call and intent below uses it.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Hands the launching intent to the SDK, which calls back onReq or onResp on this
        // activity.
        handleIntent(getIntent());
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

    @Override
    // 微信发送请求到第三方应用时，会回调到该方法
    public void onReq(BaseReq req) {
    }

    @Override
    // 发送到微信请求的响应结果
    public void onResp(BaseResp resp) {

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only login responses carry an authorization code, and this check is what makes
                // the SendAuth.Resp casts in getUserInfo(BaseResp) valid.
                if (!(resp instanceof SendAuth.Resp)) {
                    finish(); // a share's answer: nothing more to do here
                    break;
                }
                getUserInfo(resp);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户取消
                if (LoginActivity.dialog != null) {
                    LoginActivity.dialog.dismiss();
                }
                if (MobileLoginActivity.dialog != null) {
                    MobileLoginActivity.dialog.dismiss();
                }

                finish();

                break;

            // Denied authorization falls through to default and gets the same cleanup as every
            // unlisted error code.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
                //授权被拒绝或其他错误
                if (LoginActivity.dialog != null) {
                    LoginActivity.dialog.dismiss();
                }
                if (MobileLoginActivity.dialog != null) {
                    MobileLoginActivity.dialog.dismiss();
                }
                finish();

                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A response delivered to an already running instance goes through the same dispatch and
        // also reaches onResp.
        handleIntent(intent);
    }

    /**
     * The base URL is joined directly to the path, so getWx_apiUrl() must end with a slash. Values
     * are appended without URL encoding.
     */
    private String getAccessTokenUrl(String appId, String secret, String code, String grant_type) {
        return EnvironmentConfig.getWx_apiUrl() + "sns/oauth2/access_token?appid=" + appId + "&secret=" + secret + "&code=" + code + "&grant_type=" + grant_type;
    }

    private String getRefreshTokenUrl(String appId, String refreshToken, String grant_type) {
        return EnvironmentConfig.getWx_apiUrl() + "sns/oauth2/refresh_token?appid=" + appId + "&grant_type=" + grant_type + "&refresh_token=" + refreshToken;
    }

    private String getUserInfoUrl(String accessToken, String openId) {
        return EnvironmentConfig.getWx_apiUrl() + "sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
    }

    /**
     * Reads access_token and openid into the static fields, then fetches the profile. An error
     * body lacking either key throws, which shows a toast and finishes the activity.
     */
    private void saveAccessToken(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);
            access_token = jo.getString("access_token");
            openId = jo.getString("openid");

            getUserInfo();

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "微信授权异常，请稍后重试(AccessToken)", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * All three keys are required, and the WeChat nickname is passed on as smallname.
     */
    private void saveUserInfo(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);
            String unionid = jo.getString("unionid");
            String headimg = jo.getString("headimgurl");
            String nickname = jo.getString("nickname");

            login(unionid, headimg, nickname);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "微信授权异常，请稍后重试(getUserInfo)", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void getUserInfo(final BaseResp resp) {
        // With a stored token it tries the refresh endpoint first and falls back to the code
        // exchange. With no token it exchanges the code straight away.
        if (Utils.isNotEmptyString(access_token)) {
            String url = getRefreshTokenUrl(EnvironmentConfig.getWx_appID(), refresh_token, "refresh_token");
            MyApplication.getClient().get(context, url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Each failed request in the chain shows a toast naming its step in
                    // parentheses and finishes the activity.
                    Toast.makeText(context, "微信授权异常，请稍后重试(RefreshToken)", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        // Only the presence of errcode is checked; any other body goes to
                        // saveAccessToken as a token response.
                        if (jo.has("errcode")) {
                            // 刷新失败时用授权码重新获取access_token
                            code = ((SendAuth.Resp) resp).code;
                            String url = getAccessTokenUrl(EnvironmentConfig.getWx_appID(), EnvironmentConfig.getWx_appSecret(), code, "authorization_code");
                            MyApplication.getClient().get(context, url, new TextHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    Toast.makeText(context, "微信授权异常，请稍后重试(AccessToken)", Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                    saveAccessToken(responseString);
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                }
                            });
                        } else {
                            saveAccessToken(responseString);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });

        } else {//尚无access_token，用授权码获取
            code = ((SendAuth.Resp) resp).code;
            String url = getAccessTokenUrl(EnvironmentConfig.getWx_appID(), EnvironmentConfig.getWx_appSecret(), code, "authorization_code");

            MyApplication.getClient().get(context, url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(context, "微信授权异常，请稍后重试(AccessToken)", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    saveAccessToken(responseString);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    private void login(final String unionid, final String headimg, final String smallname) {
        // Sends the WeChat identity together with the stored mobile number, device id, device type
        // and app version to the app's login endpoint.
        RequestParams para = new RequestParams();
        para.put("unionid", unionid);
        para.put("openid", openId);
        para.put("head", headimg);
        para.put("smallname", smallname);
        para.put("mobile", SharedPreferenceUtils.getStringValue(context, "mobile"));
        para.put("deviceid", Utils.getDeviceId(context));
        para.put("devicetype", "android");
        para.put("ver", Utils.getVersion(context));

        MyApplication.getClient().post(context, EnvironmentConfig.getUserLogin(), para, new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(context, "登录请求超时，请稍后重试", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jo = new JSONObject(responseString);
                    // The server answers with a code string. 200 logs in, 300 with type mobile
                    // hands off to MobileLoginActivity, and any other code shows codeinfo.
                    if (jo != null && jo.has("code")) {
                        String code = jo.getString("code");
                        if (code.equals("200")) {

                            // Only a 200 reply that includes appopenid saves it and opens
                            // BaseFragement.
                            if (jo.has("appopenid")) {

                                String appopenid = jo.getString("appopenid");
                                SharedPreferenceUtils.saveStringValue(context, "appopenid", appopenid);

                                Intent i = new Intent();
                                i.setClass(context, BaseFragement.class);
                                startActivity(i);
                                // Both login screens are closed through their static instances, so
                                // they are not left under the new screen.
                                if (LoginActivity.instance != null) {
                                    LoginActivity.instance.finish();
                                }
                                if (MobileLoginActivity.instance != null) {
                                    MobileLoginActivity.instance.finish();
                                }


                                finish();

                            }


                        } else if (code.equals("300")) {

                            if (jo.has("type")) {
                                String type = jo.getString("type");
                                if (type.equals("mobile")) {
                                    // The WeChat identity travels as extras, with the head image
                                    // under the key headimgurl.
                                    Intent i = new Intent();
                                    i.setClass(context, MobileLoginActivity.class);

                                    i.putExtra("unionid", unionid);
                                    i.putExtra("openid", openId);
                                    i.putExtra("smallname", smallname);
                                    i.putExtra("headimgurl", headimg);
                                    startActivity(i);
                                    if (LoginActivity.dialog != null) {
                                        LoginActivity.dialog.dismiss();
                                    }
                                    finish();
                                } else if (type.equals("wx")) {
                                }


                            }


                        } else {
                            // The server's own codeinfo text is shown and both login dialogs are
                            // dismissed.
                            if (jo.has("codeinfo")) {
                                Toast.makeText(context, jo.getString("codeinfo"), Toast.LENGTH_SHORT).show();

                                if (MobileLoginActivity.dialog != null) {
                                    MobileLoginActivity.dialog.dismiss();
                                }
                                if (LoginActivity.dialog != null) {
                                    LoginActivity.dialog.dismiss();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // Runs after every successful HTTP response, whatever its code and even after a
                // parse error, so the stored mobile number is used for one login attempt only.
                // onFailure leaves it in place.
                SharedPreferenceUtils.saveStringValue(context, "mobile", "");
            }
        });
    }

    /**
     * Depends on saveAccessToken having set access_token and openId, and is only called from
     * there.
     */
    private void getUserInfo() {
        String url = getUserInfoUrl(access_token, openId);

        MyApplication.getClient().get(context, url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                saveUserInfo(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(context, "微信授权异常，请稍后重试(getUserInfo)", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    private void handleIntent(Intent intent) {
        // setIntent keeps getIntent() pointing at the latest intent before the SDK dispatches it.
        setIntent(intent);
        MyApplication.api.handleIntent(intent, this);
    }


    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        // Starts this app's launcher activity through its package's launch intent.
        Intent iLaunchMyself = WXEntryActivity.this.getPackageManager().getLaunchIntentForPackage(WXEntryActivity.this.getPackageName());
        WXEntryActivity.this.startActivity(iLaunchMyself);
    }


    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Only an app-extend message shows anything, its extInfo text as a toast; other or missing
        // content is ignored.
        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
