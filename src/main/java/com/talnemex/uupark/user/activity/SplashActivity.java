/*
 * Launch screen that shows a full-screen image and, after 2000 ms, opens HomePageActivity and
 * finishes itself. If both a phone and a token are cached, it registers with UserCache and asks it
 * for the session while waiting. Push is started only when the refresh callback reports status
 * 200.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.MLog;

/**
 * 欢迎页面
 */
public class SplashActivity extends AppCompatActivity implements UserCache.RefreshUserCallback {
    /**
     * Created while the activity is constructed on the main thread, so the delayed Runnable also
     * runs there.
     */
    private final Handler mHandler = new Handler();
    private UserCache mUserCache;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserCache = UserCache.getInstance(this);
        ImageView temp_view = new ImageView(this);
        temp_view.setBackgroundResource(R.mipmap.splash);
        temp_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(temp_view);

        String phone = ACache.get(getBaseContext()).getAsString("phone");
        String token = ACache.get(getBaseContext()).getAsString("token");
        // No password is kept on the device (one an earlier version kept is dropped): the session
        // comes back from the cached user id and token.
        ACache.get(getBaseContext()).remove("pwd");

        MLog.e("SplashActivity phone = " + phone);

        // Both values are needed. With either one missing, no callback is registered and push is
        // not started here.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(token)) {
            mUserCache.addRefreshUserCallback(this);
            // The returned session is not used. This activity reacts only through afterUpdate.
            mUserCache.getmUserSession();
        }

        // Navigation happens after the delay whether or not the refresh has finished. The splash
        // then finishes so back does not return to it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getBaseContext(), HomePageActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    public void afterUpdate(String msg, int status) {
        // Any status other than 200 leaves push uninitialised.
        if (status == 200) {
            PushManager.getInstance().initialize(this.getApplicationContext());
        }
    }
}
