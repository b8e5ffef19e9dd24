/*
 * Settings screen that sends each row tap to another screen, a support dialog, a version check or
 * a logout. onResume reads the session from UserCache and hides the logout button when there is
 * none. onClick uses that same mUserCache, so onResume must run before any click. The version
 * check posts to the server and compares the returned version_code with the installed one. If the
 * server's is higher it offers a download, and the downloaded APK is installed only when its
 * package name and signatures match this app. Logout clears the session after a server reply with
 * code 200, or at once when there is no network.
 */
package com.talnemex.uupark.user.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.flyco.roundview.RoundRelativeLayout;
import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.LecoConstant;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.AutoInstall;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Arrays;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mBack;
    private TextView mTitle;
    private RoundRelativeLayout mAbout, custom_service, tiaokuan, mCheckVersion, mFeedback;
    private RoundTextView mLogout;
    /**
     * Assigned in onResume, not onCreate, so it stays null until the first resume.
     */
    private UserCache mUserCache;
    /**
     * Owned by this activity. It is passed to the version-check request's execute, and its
     * onDestroy is called in this activity's onDestroy.
     */
    private LecoOkHttpUtil mLecoOkHttpUtil;
    /**
     * A new dialog is built for each download and is first shown from the progress callback, not
     * when it is created.
     */
    private ProgressDialog mProgressbar;
    private AlertView mAlertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mBack.setOnClickListener(this);
        mTitle.setText("设置");

        mAbout = (RoundRelativeLayout) findViewById(R.id.about_us);
        custom_service = (RoundRelativeLayout) findViewById(R.id.custom_service);
        tiaokuan = (RoundRelativeLayout) findViewById(R.id.tiaokuan);
        mCheckVersion = (RoundRelativeLayout) findViewById(R.id.check_version);
        mFeedback = (RoundRelativeLayout) findViewById(R.id.feedback);
        mLogout = (RoundTextView) findViewById(R.id.logout);

        mAbout.setOnClickListener(this);
        custom_service.setOnClickListener(this);
        tiaokuan.setOnClickListener(this);
        mCheckVersion.setOnClickListener(this);
        mCheckVersion.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mLogout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on every resume, so the logout button reflects a login or logout done on
        // another screen while this one was paused.
        mUserCache = UserCache.getInstance(this);
        if (mUserCache.getmUserSession() == null) {
            mLogout.setVisibility(View.GONE);
        } else {
            mLogout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLecoOkHttpUtil.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.feedback:
                // Feedback needs a session. Without one the user is sent to LoginActivity with a
                // toast instead of FeedbackActivity.
                if (mUserCache.getmUserSession() == null) {
                    Intent intent_feedback = new Intent(getBaseContext(), LoginActivity.class);
                    startActivity(intent_feedback);
                    Toast.makeText(getBaseContext(), "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent_feedback = new Intent(getBaseContext(), FeedbackActivity.class);
                    startActivity(intent_feedback);
                }
                break;

            case R.id.about_us:
                Intent intent_about = new Intent(getBaseContext(), AboutUsActivity.class);
                startActivity(intent_about);
                break;
            case R.id.custom_service:
                // show() is called before setContentView so that the custom layout replaces the
                // content the dialog installs when shown.
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.show();
                alertDialog.setContentView(R.layout.kefu_dialog_layout);

                TextView textView = ((TextView) alertDialog.findViewById(R.id.hotline));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number dialled is read from the hotline view's text at tap time, so
                        // whatever the layout shows is what gets called.
                        LecoUtils.phoneCall(getBaseContext(), ((TextView) alertDialog.findViewById(R.id.hotline)).getText().toString());
                    }
                });
                break;
            case R.id.tiaokuan:
                Intent intent_law = new Intent(getBaseContext(), LawActivity.class);
                startActivity(intent_law);
                break;
            case R.id.check_version:
                // Sends 1 as the request's "type" parameter.
                getNewVersion(1);
                break;
            case R.id.logout:
                // With a network, the session is cleared only after the server confirms the
                // logout. Without one, the session is dropped locally and the screen closes at
                // once.
                if (LecoUtils.isNetworkAvailable(getBaseContext())) {
                    if (mUserCache.getmUserSession() != null) {
                        userLogout(mUserCache.getmUserSession().getUser().getId(), "android", mUserCache.getmUserSession().getToken());
                    }
                } else {
                    mUserCache.setmUserSession(null);
                    finish();
                }

                // Runs on every logout tap, whichever branch was taken, and without waiting for
                // the server's reply.
                ACache.get(getBaseContext()).remove("car");
                break;
        }
    }

    /**
     * 退出登录
     */
    private void userLogout(int user_id, String client_type, String token) {
        // Posts the user id, client type and token. Only a JSON reply with code 200 clears the
        // session and closes the screen. Errors, empty replies, other codes and malformed JSON
        // leave both the session and the screen unchanged.
        LecoOkHttpUtil.post().url(UrlConstant.userLogout)
                .addParams("user_id", user_id + "")
                .addParams("client_type", client_type + "")
                .addParams("token", token + "")
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                MLog.e("退出登录 result = " + response);
                // An empty body is ignored, the same as a failed request.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject mSuccessObject = new JSONObject(response);
                        int code = mSuccessObject.getInt("code");
                        String msg = mSuccessObject.getString("msg");
                        if (code == 200) {
                            mUserCache.setmUserSession(null);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getNewVersion(int type) {
        // The dialog ignores outside touches but can still be cancelled with back. Both onError
        // and onResponse dismiss it before anything else.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        ((TextView) alertDialog.findViewById(R.id.hint_content)).setText("检测最新版本信息...");

        LecoOkHttpUtil.post().url(UrlConstant.getNewVersion)
                .addParams("type", type + "")
                .build().execute(mLecoOkHttpUtil, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String s) {
                alertDialog.dismiss();
                MLog.e("软件更新 result = " + s);
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject mSuccessObject = new JSONObject(s);
                        int code = mSuccessObject.getInt("code");
                        String msg = mSuccessObject.getString("msg");
                        if (code == 200) {
                            // A null or absent data object means nothing newer is published and
                            // gets the same "latest" toast as an older version.
                            if (!mSuccessObject.isNull("data")) {
                                JSONObject data = mSuccessObject.getJSONObject("data");
                                int id = data.getInt("id");
                                int type = data.getInt("type");
                                String version_name = data.getString("version_name");
                                final int version_code = data.getInt("version_code");
                                final String url = data.getString("url");
                                String info = data.getString("info");
                                String create_time = data.getString("create_time");
                                String update_time = data.getString("update_time");

                                String pkName = getPackageName();
                                // versionCode stays 0 if the package lookup fails, so any server
                                // version_code above 0 then counts as newer.
                                int versionCode = 0;
                                try {
                                    String versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
                                    System.err.println("versionName = " + versionName);
                                    versionCode = getPackageManager().getPackageInfo(pkName, 0).versionCode;

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // Example: server 12 and installed 11 shows the update prompt.
                                // Server 11 and installed 11 shows the "latest" toast.
                                if (version_code > versionCode) {
                                    mAlertView = new AlertView("提示", "检测到有新的版本，是否更新", "下次再说",
                                            new String[]{"立即更新"}, null, SettingActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(Object o, int position) {
                                            // Only position 0, the single entry in the others
                                            // array, starts a download.
                                            if (position == 0) {
                                                File file = new File(LecoConstant.SDCARD_apk + "uupark_user" + version_code + ".apk");
                                                // The file name embeds the server's version_code,
                                                // for example 12 gives "uupark_user12.apk", saved
                                                // under LecoConstant.SDCARD_apk.
                                                down(url, "uupark_user" + version_code + ".apk");
                                            }
                                        }
                                    }).setCancelable(true);
                                    mAlertView.show();
                                } else {
                                    Toast.makeText(getBaseContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getBaseContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    private void down(String url, final String fileName) {
        mProgressbar = new ProgressDialog(this);
        mProgressbar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressbar.setMessage("正在下载...");
        mProgressbar.setCanceledOnTouchOutside(false);
        mProgressbar.setCancelable(true);
        OkHttpUtils
                .get()
                .url(url)
                .build()
                .execute(new FileCallBack(LecoConstant.SDCARD_apk, fileName) {
                    @Override
                    public void inProgress(float progress, long total) {
                        MLog.e("progress = " + progress);
                        // Max and progress are in kilobytes. A total of 5,242,880 bytes gives size
                        // 5120, and a progress fraction of 0.5 sets 2560.
                        int size = (int) (total / 1024);
                        mProgressbar.show();
                        mProgressbar.setMax(size);
                        mProgressbar.setProgress((int) (size * progress));
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.e("downfile", "onError :" + e.getMessage());
                        mProgressbar.dismiss();
                    }

                    @Override
                    public void onResponse(File file) {
                        mProgressbar.dismiss();
                        Log.e("downfile", "onResponse :" + file.getAbsolutePath());
                        if (fileName.endsWith(".apk")) {
                            // Built from the same directory and name given to FileCallBack, so it
                            // points at the file just downloaded.
                            String apkPath = LecoConstant.SDCARD_apk + fileName;
                            // Installs only when the signature check passes. Otherwise the file
                            // stays on disk and the failure is only logged.
                            if (isSignedAsThisApp(apkPath)) {
                                AutoInstall.setUrl(apkPath);
                                AutoInstall.install(getBaseContext());
                            } else {
                                Log.e("downfile", "package check failed :" + apkPath);
                            }
                        }
                    }
                });
    }

    /**
     * Returns true only when the archive parses, carries this app's package name and has a
     * signature array equal to the installed app's. Arrays.equals requires the same length and
     * equal signatures in the same order.
     */
    private boolean isSignedAsThisApp(String apkPath) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        // Any missing piece (an unparsable archive, another package name or no signatures) returns
        // false.
        if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
