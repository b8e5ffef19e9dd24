/*
 * Runs a profile-editing screen. On start it loads the signed-in user's name, sex, birthday and
 * avatar from the server into the views, then lets each field be changed: sex through an action
 * sheet, birthday through a date popup, the name in a separate screen, and the avatar from the
 * camera or gallery. mPath and mFile are the shared state for the avatar: a non-empty mPath means
 * a new, re-saved thumbnail is waiting to be uploaded. On submit, check() decides whether anything
 * changed and sets SEX. If an avatar is pending, the image is uploaded first and its returned path
 * is chained into the profile update; otherwise the profile update goes out directly. Every
 * request takes the user id and token from the cached session, and a -201 reply clears that
 * session.
 */
package com.talnemex.uupark.user.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.TimePopupWindow;
import com.flyco.roundview.RoundRelativeLayout;
import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.LecoConstant;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.TUploadImage;
import com.talnemex.uupark.user.model.TUser;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.talnemex.uupark.view.RoundImageView;
import com.talnemex.uupark.view.TimeCustomDialog;
import com.squareup.picasso.Picasso;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料
 */
public class PersonalActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The cached session supplies the id and token for every request and the baseline values that
     * check() compares against; a successful save replaces it and a -201 reply sets it to null.
     */
    private UserCache mUserCache;
    private TextView mTitle;
    private ImageView mBack;
    private RoundImageView mHead;
    private TextView mName, mSex, mBirth;
    private RoundRelativeLayout mHeadItem, mNameItem, mSexItem, mBirthItem;
    private RoundTextView mSubmit;
    /**
     * Request codes 1 (login return) and 2 (rename) are also handled in onActivityResult, so these
     * two must stay distinct from them.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 1001;//拍照
    private static final int REQUEST_CHOOSE = 1002;//选择照片
    /**
     * Path of the avatar image waiting to be uploaded. Any non-empty value makes check() report a
     * change and makes submit upload before saving. capturePicture sets it before the camera
     * starts, and the thumbnail re-save replaces it afterwards.
     */
    private String mPath;
    /**
     * The file at mPath; every place that assigns mPath rebuilds this file next, so the two stay
     * in step.
     */
    private File mFile;
    /**
     * The most recently shown action sheet, kept so that onKeyDown can close it when back is
     * pressed.
     */
    private AlertView mAlertView;
    /**
     * Request helper for the profile calls; the update and upload calls also pass it as the first
     * argument of execute, and onDestroy forwards to it.
     */
    private LecoOkHttpUtil mLecoOkHttpUtil;
    /**
     * Year-month-day wheel popup whose selection is written into mBirth.
     */
    private TimePopupWindow mDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache and the HTTP helper are created before initUI and before the profile request,
        // because both of those use them.
        mUserCache = UserCache.getInstance(this);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        setContentView(R.layout.personal_layout);
        initUI();
        // The profile is fetched only when a session exists. Without one, the views keep their
        // layout text until submit sends the user to login.
        if (mUserCache.getmUserSession() != null) {
            userPersonalInfo(mUserCache.getmUserSession().getUser().getId(),
                    "android", mUserCache.getmUserSession().getToken());
        }
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mHead = (RoundImageView) findViewById(R.id.user_head);
        mName = (TextView) findViewById(R.id.user_name);
        mSex = (TextView) findViewById(R.id.user_gender);
        mBirth = (TextView) findViewById(R.id.user_birth);
        mHeadItem = (RoundRelativeLayout) findViewById(R.id.head_item);
        mNameItem = (RoundRelativeLayout) findViewById(R.id.name_item);
        mSexItem = (RoundRelativeLayout) findViewById(R.id.sex_item);
        mBirthItem = (RoundRelativeLayout) findViewById(R.id.birth_item);
        mSubmit = (RoundTextView) findViewById(R.id.submit);
        mBack.setOnClickListener(this);
        mHeadItem.setOnClickListener(this);
        mNameItem.setOnClickListener(this);
        mSexItem.setOnClickListener(this);
        mBirthItem.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
        mTitle.setText("个人资料");

        mDate = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        // Cyclic wheels wrap around, so scrolling past the last month returns to the first.
        mDate.setCyclic(true);
        mDate.setOutsideTouchable(true);
        // 时间选择后回调
        mDate.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                // The selection is stored as yyyy-MM-dd text, the same ten-character shape that
                // substring(0, 10) takes from the server birthday, so check() compares like with
                // like. For example, the fifth of March 1990 becomes "1990-03-05".
                mBirth.setText(getTime(date));
            }
        });
    }

    /**
     * A new SimpleDateFormat is built on each call, using the default locale and time zone.
     */
    public static String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * 启动相机拍照
     */
    public void capturePicture() {
        // The millisecond timestamp in the name, as in "leco_" + millis + ".png" under the photo
        // directory, gives each capture its own file.
        mPath = LecoConstant.SDCARD_PATH_PHOTO + "leco_" + System.currentTimeMillis() + ".png";
        mFile = new File(mPath);

        Intent intent = new Intent();
        intent.setAction("android.media.action.IMAGE_CAPTURE");
        // EXTRA_OUTPUT makes the camera write the full image to mFile, and the
        // REQUEST_CAPTURE_IMAGE branch reads it back through mPath. mPath must therefore be set
        // before the intent starts, and onSaveInstanceState carries it across recreation.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
    }

    public void choosePicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_CHOOSE);
    }

    @Override
    public void onClick(View v) {
        // initUI registered this one listener on the back, submit and four item views; the
        // dispatch here is by view id.
        switch (v.getId()) {
            case R.id.submit:
                // check() must run before either send, because it computes the SEX value that both
                // paths submit.
                if (check()) {
                    // A pending avatar goes through signleImageUpload with the imgstr metadata,
                    // and that method then calls userCompleteInfo with the uploaded path. Without
                    // one, the cached head image path is resent unchanged.
                    if (!TextUtils.isEmpty(mPath)) {
                        signleImageUpload(mFile, imgstr);
                    } else {
                        userCompleteInfo(mUserCache.getmUserSession().getUser().getId(),
                                "android", mUserCache.getmUserSession().getToken(),
                                mUserCache.getmUserSession().getUser().getHead_img(),
                                mName.getText().toString(), SEX, mBirth.getText().toString());
                    }
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.head_item:
                // In the sheet, position 0 starts the camera and position 1 opens the gallery; any
                // other position falls to the default case and does nothing.
                mAlertView = new AlertView("选择头像", null, "取消", new String[]{"拍照", "从相册选择"}, null, this,
                        AlertView.Style.ActionSheet, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position) {
                            case 0:
                                capturePicture();
                                break;
                            case 1:
                                choosePicture();
                                break;
                            default:
                                break;
                        }
                    }
                }).setCancelable(true);
                mAlertView.show();
                break;
            case R.id.name_item:
                // The rename screen receives the current name, and its result comes back under
                // request code 2 as the "name" extra.
                Intent intent = new Intent(getBaseContext(), AlertNameActivity.class);
                intent.putExtra("name", mName.getText().toString());
                startActivityForResult(intent,2);
                break;
            case R.id.sex_item:
                // Picking a sex only changes the label text. check() later maps "女" to SEX 0 and
                // any other text to 1.
                mAlertView = new AlertView("选择性别", null, "取消", new String[]{"女", "男"}, null, this,
                        AlertView.Style.ActionSheet, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position) {
                            case 0:
                                mSex.setText("女");
                                break;
                            case 1:
                                mSex.setText("男");
                                break;
                            default:
                                break;
                        }
                    }
                }).setCancelable(true);
                mAlertView.show();
                break;
            case R.id.birth_item:
                // The popup slides in from the bottom and starts at today's date, not at the
                // birthday already shown.
                mDate.showAtLocation(v, Gravity.BOTTOM, 0, 0, new Date());
                break;
        }
    }

    /**
     * The numeric sex sent to the server: 0 when the label reads "女", otherwise 1. It is
     * recomputed on every check(), so it holds 1 until the first submit.
     */
    private int SEX = 1;

    /**
     * Returns true only when something differs from the cached user and a session exists, and
     * always sets SEX as a side effect. With no session it opens LoginActivity and returns false,
     * since nothing can be sent without one.
     */
    private boolean check() {
        // The baseline defaults are used when the cached user lacks a value: an empty name, an
        // empty birthday and sex 1. Sex 1 matches how a null sex is shown as "男".
        boolean result = false;
        String strname, strbir;
        int userSex;
        strname = "";
        strbir = "";
        userSex = 1;
        if (mSex.getText().toString().equals("女"))
            SEX = 0;
        else
            SEX = 1;

        if (mUserCache.getmUserSession() != null) {
            TUser user = mUserCache.getmUserSession().getUser();
            if (!TextUtils.isEmpty(user.getName())) {
                strname = user.getName();
            }
            if (!TextUtils.isEmpty(user.getBirthday())) {
                // Only the yyyy-MM-dd prefix of the stored birthday is kept, so "1990-03-05
                // 00:00:00" compares as "1990-03-05".
                strbir = user.getBirthday().substring(0, 10);
            }
            if (user.getSex() != null)
                userSex = user.getSex();
        } else {
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            startActivity(intent);
            return false;
        }

        // The profile counts as unchanged only when no avatar is pending and the trimmed name, SEX
        // and trimmed birthday all equal the cached values. For example, cached "Tom" against a
        // field reading " Tom " counts as unchanged.
        if (TextUtils.isEmpty(mPath) && strname.equals(mName.getText().toString().trim()) && userSex == SEX &&
                strbir.equals(mBirth.getText().toString().trim())) {
            Toast.makeText(getBaseContext(), "您并未出做任何修改", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Fills the views from the cached session with the same mappings as the profile response, but
     * without a placeholder or resize on the avatar.
     */
    private void setData() {
        if (mUserCache.getmUserSession() != null) {
            TUser user = mUserCache.getmUserSession().getUser();
            if (!TextUtils.isEmpty(user.getName()))
                mName.setText(user.getName());
            else
                mName.setText("");

            // Concatenating with "" turns a null sex into the text "null", so this emptiness test
            // passes and the null check below decides. Null shows "男", 0 shows "女", and any other
            // value shows "男".
            if (!TextUtils.isEmpty(user.getSex() + ""))
                if (user.getSex() != null) {
                    if (user.getSex() == 0)
                        mSex.setText("女");
                    else
                        mSex.setText("男");
                } else {
                    mSex.setText("男");
                }


            if (!TextUtils.isEmpty(user.getBirthday())) {
                mBirth.setText(user.getBirthday().substring(0, 10));
            } else {
                mBirth.setText("");
            }

            if (!TextUtils.isEmpty(user.getHead_img())) {
                // The stored head image is a path relative to SERVER_URL; if loading fails, the
                // default head is shown.
                Picasso.with(getBaseContext()).load(UrlConstant.SERVER_URL + user.getHead_img()).error(R.mipmap.head_default).into(mHead);
            } else {
                Picasso.with(getBaseContext()).load(R.mipmap.head_default).into(mHead);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first back press (repeat count 0), an open action sheet or date popup is closed
        // instead. Returning before super keeps the activity open.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            if (mAlertView != null) {
                if (mAlertView.isShowing()) {
                    mAlertView.dismiss();
                    return false;
                }
            }
            if (mDate != null) {
                if (mDate.isShowing()) {
                    mDate.dismiss();
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending avatar path so that the camera result can still be found if the
        // activity is recreated while the camera is in front.
        outState.putString("filePath", mPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A path that is already set wins over the saved one. The file submit uploads is the one
        // at that path.
        if (TextUtils.isEmpty(mPath))
            mPath = savedInstanceState.getString("filePath");
        if (!TextUtils.isEmpty(mPath))
            mFile = new File(mPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes destruction on to the request helper that the update and upload calls were
        // executed with.
        mLecoOkHttpUtil.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; any other result leaves every view and field as it
        // was.
        if (resultCode == RESULT_OK) {
            FileOutputStream fos;
            switch (requestCode) {
                // Request code 1 is the login screen that the -201 reply opens. On return, the
                // profile is fetched again with the new session.
                case 1://返回
                    if (mUserCache.getmUserSession() != null) {
                        userPersonalInfo(mUserCache.getmUserSession().getUser().getId(),
                                "android", mUserCache.getmUserSession().getToken());
                    }
                    break;
                case 2://修改昵称
                    String name = data.getStringExtra("name");
                    // Only the label changes here; the new name reaches the server on the next
                    // submit.
                    mName.setText(""+name);
                    break;
                case REQUEST_CAPTURE_IMAGE:
                    MLog.e("图片路径 = " + mPath);
                    // Reads the full-size camera file at mPath and asks for a thumbnail at 300 by
                    // 300.
                    final Bitmap bitmap = LecoUtils.getImageThumbnail(mPath, 300, 300);
                    // The view update is posted through the handler created on the main thread, so
                    // it runs on the main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mHead.setImageBitmap(bitmap);
                        }
                    });
                    // 将缩略图另存为新文件，供上传使用
                    mPath = LecoConstant.SDCARD_PATH_PHOTO + "leco_" + System.currentTimeMillis() + ".png";
                    mFile = new File(mPath);
                    fos = null;
                    try {
                        fos = new FileOutputStream(mFile);
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REQUEST_CHOOSE:
                    String cpath = "";
                    if (data != null) {
                        Uri imageuri = data.getData();
                        MLog.e("图片路径 = " + imageuri);
                        Cursor cursor = null;
                        if (imageuri != null) {
                            // A file Uri already carries the path. A content Uri, or one with any
                            // other scheme, is queried for its DATA column, which is the same
                            // MediaColumns name that image rows use.
                            if (imageuri.getScheme().equalsIgnoreCase("file")) {
                                cpath = imageuri.getPath();
                            } else if ("content".equalsIgnoreCase(imageuri.getScheme())) {
                                String[] proj = {MediaStore.Video.Media.DATA};
                                cursor = getContentResolver().query(imageuri, proj, null, null, null);
                                if (cursor != null) {
                                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                                    if (cursor.moveToFirst()) {
                                        cpath = cursor.getString(column_index);
                                    }
                                }
                            } else {
                                String[] proj = {MediaStore.Video.Media.DATA};
                                cursor = getContentResolver().query(imageuri, proj, null, null, null);
                                if (cursor != null) {
                                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                                    if (cursor.moveToFirst()) {
                                        cpath = cursor.getString(column_index);
                                    }
                                }
                            }

                            MLog.e("图片路径 = = " + cpath);
                            // cpath stays empty when neither route produced a path, and that case
                            // then falls to the null-bitmap check below.
                            final Bitmap bitmapc = LecoUtils.getImageThumbnail(cpath, 300, 300);
                            MLog.e("图片路径 = = bitmapc" + bitmapc);
                            // A pick that gives no readable file (no path, or none in the cursor)
                            // changes nothing.
                            if (bitmapc == null) {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                break;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mHead.setImageBitmap(bitmapc);
                                }
                            });
                            // As with the camera branch, the picked image's thumbnail becomes a
                            // new file, so the upload never touches the gallery original.
                            mPath = LecoConstant.SDCARD_PATH_PHOTO + "leco_" + System.currentTimeMillis() + ".png";
                            mFile = new File(mPath);
                            fos = null;
                            try {
                                fos = new FileOutputStream(mFile);
                                bitmapc.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (fos != null) {
                                        fos.flush();
                                        fos.close();
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * A Handler built with the default constructor binds to the looper of the thread that creates
     * it, here the main thread, since fields are initialised with the activity.
     */
    Handler handler = new Handler() {};

    /**
     * Shows a progress dialog that back can cancel but an outside touch cannot, then posts the
     * user id, client type and token. A 200 reply fills the views from the returned user; the
     * cache is not updated here.
     */
    private void userPersonalInfo(int user_id, String client_type, String token) {
        //创建progressdialog
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        // This request is executed with only the callback, unlike the update and upload calls,
        // which also pass the helper.
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userPersonalInfo)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        alertDialog.dismiss();
                        MLog.e("查看个人信息 result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A reply missing "code" or "msg" throws JSONException, which is
                                // only logged; the dialog has already been dismissed.
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    // A 200 reply with null data leaves the views as they were.
                                    if (!jsonObject.isNull("data")) {
                                        JSONObject object = jsonObject.getJSONObject("data");
                                        TUser user = GsonUtil.getGson().fromJson(object.toString(), TUser.class);
                                        if (!TextUtils.isEmpty(user.getName()))
                                            mName.setText(user.getName());
                                        else
                                            mName.setText("");

                                        if (!TextUtils.isEmpty(user.getSex() + ""))
                                            if (user.getSex() != null) {
                                                if (user.getSex() == 0)
                                                    mSex.setText("女");
                                                else
                                                    mSex.setText("男");
                                            } else {
                                                mSex.setText("男");
                                            }

                                        if (!TextUtils.isEmpty(user.getBirthday())) {
                                            mBirth.setText(user.getBirthday().substring(0, 10));
                                        } else {
                                            mBirth.setText("");
                                        }

                                        if (!TextUtils.isEmpty(user.getHead_img())) {
                                            Picasso.with(getBaseContext()).load(UrlConstant.SERVER_URL + user.getHead_img())
                                                    .placeholder(R.mipmap.head_default)
                                                    .error(R.mipmap.head_default)
                                                    .resize(150, 150)
                                                    .into(mHead);
                                        } else {
                                            Picasso.with(getBaseContext()).load(R.mipmap.head_default).into(mHead);
                                        }
                                    }
                                } else if (code == -200) {
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                } else if (code == -201) {
                                    // A code of -201 ends the session. This opens login with
                                    // request code 1 and clears the cached session; this screen
                                    // stays, so the profile reloads after the login.
                                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                                    startActivityForResult(intent, 1);
                                    mUserCache.setmUserSession(null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Posts every profile field as text. A 200 reply stores the returned session in the cache, so
     * later checks compare against the saved values, and shows a success toast. A -201 reply only
     * clears the session, so the next submit's check() opens login.
     */
    private void userCompleteInfo(int user_id, String client_type, String token, String head_img, String name, int sex, String birthday) {
        //创建progressdialog
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        mLecoOkHttpUtil.post()
                .url(UrlConstant.userCompleteInfo)
                .addParams("user_id", "" + user_id)
                .addParams("client_type", "" + client_type)
                .addParams("token", "" + token)
                .addParams("head_img", "" + head_img)
                .addParams("name", "" + name)
                .addParams("sex", "" + sex)
                .addParams("birthday", "" + birthday)
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        alertDialog.dismiss();
                        MLog.e("完善个人信息" + " result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    if (!jsonObject.isNull("data")) {
                                        JSONObject object = jsonObject.getJSONObject("data");
                                        // The returned data is parsed as a whole session and
                                        // replaces the cached one, id and token included.
                                        MobileUserSession mobileUserSession = GsonUtil.getGson().fromJson(object.toString(), MobileUserSession.class);
                                        mUserCache.setmUserSession(mobileUserSession);
                                    }
                                    Toast.makeText(getBaseContext(), "修改成功", Toast.LENGTH_SHORT).show();
                                } else if (code == -200) {
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                } else if (code == -201) {
                                    mUserCache.setmUserSession(null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * JSON metadata sent unchanged as the jsonStr field with each avatar upload.
     */
    private String imgstr = "{\"clientType\": \"user\"," +
            "\"category\": 1004," +
            "\"limit\": false," +
            "\"width\":200," +
            "\"height\": 200" +
            "}";


    /**
     * Sends the file as a multipart part named "file" under its own file name, using OkHttpUtils
     * directly. A 200 reply with data chains into userCompleteInfo with the uploaded path, but
     * only when LecoUtils reports the network as available; otherwise nothing further happens.
     * Each step shows its own progress dialog in turn.
     */
    private void signleImageUpload(File file, String jsonStr) {
        //创建progressdialog
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        OkHttpUtils.post()
                .url(UrlConstant.signleImageUpload)
                .addFile("file", "" + file.getName(), file)
                .addParams("jsonStr", "" + jsonStr)
                .build()
                .execute(mLecoOkHttpUtil, new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        alertDialog.dismiss();
                        MLog.e("图片上传" + " result = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    if (!jsonObject.isNull("data")) {
                                        JSONObject object = jsonObject.getJSONObject("data");
                                        TUploadImage mTUploadImage = GsonUtil.getGson().fromJson(object.toString(), TUploadImage.class);
                                        // Reads the session again at reply time, so the profile
                                        // update uses whatever session the cache holds then.
                                        if (LecoUtils.isNetworkAvailable(getBaseContext()))
                                            userCompleteInfo(mUserCache.getmUserSession().getUser().getId(),
                                                    "android", mUserCache.getmUserSession().getToken(), mTUploadImage.getPath(),
                                                    mName.getText().toString(), SEX, mBirth.getText().toString());
                                    }
                                } else if (code == -200) {
                                    Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                                } else if (code == -201) {
                                    mUserCache.setmUserSession(null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Builds a birthday string from the static year, month and day of TimeCustomDialog.Builder,
     * padding a month or day below 10 with a zero. For example, year 1990, month 3 and day 5 give
     * "1990-03-05", the same format that getTime produces. Both buttons dismiss the dialog, but
     * only the positive one writes mBirth.
     */
    private void timeDialog() {
        TimeCustomDialog.Builder builder = new TimeCustomDialog.Builder(this);
        //设置按钮监听
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE://确定
                        if (TimeCustomDialog.Builder.month < 10) {
                            if (TimeCustomDialog.Builder.day < 10) {
                                mBirth.setText(TimeCustomDialog.Builder.year + "-0" +
                                        TimeCustomDialog.Builder.month + "-0" + TimeCustomDialog.Builder.day);
                            } else {
                                mBirth.setText(TimeCustomDialog.Builder.year + "-0" +
                                        TimeCustomDialog.Builder.month + "-" + TimeCustomDialog.Builder.day);
                            }
                        } else {
                            if (TimeCustomDialog.Builder.day < 10) {
                                mBirth.setText(TimeCustomDialog.Builder.year + "-" +
                                        TimeCustomDialog.Builder.month + "-0" + TimeCustomDialog.Builder.day);
                            } else {
                                mBirth.setText(TimeCustomDialog.Builder.year + "-" +
                                        TimeCustomDialog.Builder.month + "-" + TimeCustomDialog.Builder.day);
                            }
                        }
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE://取消
                        dialog.dismiss();
                        break;
                }
            }
        };
        builder.setPositiveButton("确定", clickListener);
        builder.setNegativeButton("取消", clickListener);
        builder.create().show();
    }
}
