/*
 * Runs a timed splash screen that shows an ad image and then opens either the main tab screen or
 * the login screen. onCreate shows the image from the disk cache when Utils finds it there, and
 * otherwise loads it through ImageLoader. It then starts a worker that advances the shared
 * progress field every 30 ms and drives the RoundProgressBar. When progress passes 99, the worker
 * posts a message to handler, which picks the destination by whether appopenid is set and finishes
 * this screen. Taps on the bar or on a usable ad set progress to 101 to end the countdown early,
 * and onDestroy interrupts the worker so that a closed splash opens nothing.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.ADEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementActivity extends Activity {

    private String TAG = "AdvertisementActivity";

    private Context context;

    private RoundProgressBar rp_progress;
    private ImageView iv_ad;

    private Bitmap bitmap;

    /**
     * Read once in onCreate from preferences, so later changes to the preference are not seen. A
     * non-empty value makes the worker post message 1 (main screen); otherwise it posts message 2
     * (login).
     */
    private String appopenid = "";

    /**
     * Countdown position shared by the worker and the click listeners. The worker loop runs while
     * it is 99 or less, so any larger value, such as the 101 that taps write, ends the countdown
     * and leads to navigation.
     */
    private int progress = 0;

    private String AD_URL;

    /**
     * t runs mt, and onDestroy interrupts t to stop the countdown.
     */
    private Thread t;
    private MyThread1 mt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        appopenid = SharedPreferenceUtils.getStringValue(context, "appopenid");

        setContentView(R.layout.advertisement_layout);
        rp_progress = findViewById(R.id.rp_progress);
        iv_ad = findViewById(R.id.iv_ad);

        //显示启动页图片
        bitmap = Utils.getDiscCacheImage(SharedPreferenceUtils.getStringValue(context, "AD_url"));

        // A cache hit is shown at once. Otherwise ImageLoader fetches AD_url asynchronously,
        // caching on disk but not in memory and decoding as downsampled RGB_565.
        if (bitmap != null) {
            iv_ad.setImageBitmap(bitmap);
        } else {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false).resetViewBeforeLoading(true)
                    .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)// 优化内存消耗
                    .considerExifParams(true).build();

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(SharedPreferenceUtils.getStringValue(context, "AD_url"), iv_ad, options);
        }

        // The worker starts before the click listeners exist. Taps only write progress, which the
        // worker reads again on each loop pass.
        mt = new MyThread1();
        t = new Thread(mt);
        t.start();

        rp_progress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 101 exceeds the loop limit, so the worker leaves its loop at its next check and
                // navigates at once instead of after the rest of the roughly 3-second countdown.
                progress = 101;
            }
        });

        iv_ad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // AD_data holds the JSON of the current ad. If it cannot be parsed, the
                    // JSONException is printed and the tap does nothing.
                    String jsondata = SharedPreferenceUtils.getStringValue(context, "AD_data");
                    JSONObject jo = new JSONObject(jsondata);
                    ADEntity entity = new ADEntity(jo);
                    String activityid = entity.getActivitiid();
                    String id = entity.getItemid();
                    String link = entity.getLink();
                    Intent intent = new Intent();

                    // Only the first matching case applies: a non-empty activity id other than
                    // "0", then an item id other than "0", then a non-empty link. Each case sets
                    // gotoADDetail and ends the countdown, and if none matches the countdown
                    // continues. For example, activity id "0" with item id "12" takes the second
                    // case.
                    if (Utils.isNotEmptyString(activityid) && !activityid.equals("0")) {
                        if (Utils.isNotEmptyString(id)) {
                            // 活动带商品
                            SharedPreferenceUtils.saveBooleanValue(context, "gotoADDetail", true);

                        } else {
                            // 活动不带商品
                            SharedPreferenceUtils.saveBooleanValue(context, "gotoADDetail", true);

                        }

                        progress = 101;

                    } else if (Utils.isNotEmptyString(id) && !id.equals("0")) {
                        // 没有活动带商品
                        SharedPreferenceUtils.saveBooleanValue(context, "gotoADDetail", true);
                        progress = 101;

                    } else if (Utils.isNotEmptyString(link)) {
                        // 打开网页
                        SharedPreferenceUtils.saveBooleanValue(context, "gotoADDetail", true);
                        progress = 101;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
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
        // Interrupting a sleeping worker makes its sleep throw, and MyThread1 then returns without
        // posting. If the worker is between sleeps, its next sleep throws at once because the
        // interrupt flag stays set.
        t.interrupt();
        super.onDestroy();
    }

    /**
     * Thread form of the countdown. It runs until progress is 101, checks isInterrupted() after
     * each sleep, and calls startActivity from its own thread without finishing this activity.
     */
    class MyThread extends Thread {
        @Override
        public void run() {
            super.run();

            while (progress <= 100) {
                progress = progress + 1;
                rp_progress.setProgress(progress);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isInterrupted()) {
                    break;
                }
            }

            if (progress > 100) {
                Intent i = new Intent();
                if (Utils.isNotEmptyString(appopenid)) {
                    // 进入首页
                    i.setClass(context, BaseFragement.class);
                    startActivity(i);

                } else {
                    // 进入登录页
                    i.setClass(context, LoginActivity.class);
                    startActivity(i);
                }
            }
        }

    }

    class MyThread1 implements Runnable {

        @Override
        public void run() {
            // Starting from 0, it takes 100 increments of 30 ms each, about 3 seconds, to reach
            // 100 and leave the loop.
            while (progress <= 99) {
                progress = progress + 1;
                rp_progress.setProgress(progress);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return; // the splash was closed: open nothing
                }
            }

            // After a normal loop exit progress is always above 99, so exactly one of the two
            // messages is posted.
            if (progress > 99) {
                Intent i = new Intent();
                if (Utils.isNotEmptyString(appopenid)) {
                    // 进入首页
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);

                } else {
                    // 进入登录页
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }

        }

    }

    /**
     * Built during construction on the main thread, so the worker's messages are handled on that
     * thread. finish() keeps the splash out of the back stack, and codes other than 1 and 2 are
     * ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Intent i = new Intent();
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    i.setClass(context, BaseFragement.class);
                    startActivity(i);
                    finish();
                    break;

                case 2:
                    i.setClass(context, LoginActivity.class);
                    startActivity(i);
                    finish();
                    break;

                default:
                    break;
            }
        }

        ;
    };

}
