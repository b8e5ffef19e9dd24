/*
 * Lets the user attach a photo of a bill, either taken with the camera or chosen from the gallery,
 * through an action sheet opened by the add-bill image. Both paths end in onActivityResult, which
 * loads a thumbnail requested at 400 by 400, shows it in mAddBill and saves it as a PNG under a
 * fresh timestamped name in LecoConstant.SDCARD_PATH_PHOTO. imgPath and mFile are shared between
 * launch and result: for the camera they hold the output file chosen before launch, and after each
 * result they point to the saved copy.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.LecoConstant;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Description:报销车船税
 */

public class BaoxiaoActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mBack;
    private TextView mTitle;
    private ImageView mAddBill;//添加发票
    private TextView mDate;//选择日期
    private RoundTextView mSubmit;//提交按钮
    /**
     * The request codes only need to differ from each other, so that onActivityResult can tell the
     * camera result from the gallery result.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 1001;
    private static final int REQUEST_CHOOSE = 1003;
    private File mFile;
    /**
     * Set in capturePicture before the camera opens, because the camera writes to that file and
     * the path is not read from its result intent here.
     */
    private String imgPath;
    private AlertView mAlertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baoxiao_layout);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mAddBill = (ImageView) findViewById(R.id.add_bill);
        mDate = (TextView) findViewById(R.id.date);
        mSubmit = (RoundTextView) findViewById(R.id.apply);
        mTitle.setText("报销车船税");
        // The activity itself is the click listener, and onClick dispatches on the view id.
        mBack.setOnClickListener(this);
        mAddBill.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_bill:
                // The sheet's positions follow the order of the strings array: 0 is the camera and
                // 1 the gallery. The cancel button is given separately.
                mAlertView = new AlertView("选择图片", null, "取消",
                        null, new String[]{"拍照", "从相册选"}, BaoxiaoActivity.this,
                        AlertView.Style.ActionSheet, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position) {
                            case 0://拍照
                                capturePicture();
                                break;
                            case 1://从相册中选择
                                choosePicture();
                                break;
                            default:
                                break;
                        }
                    }
                });
                mAlertView.show();
                break;
            default:
                break;
        }
    }

    /**
     * 拍摄图片
     */
    public void capturePicture() {
        // The name uses the current time in milliseconds, so each capture gets its own file, such
        // as leco_<millis>.png.
        imgPath = LecoConstant.SDCARD_PATH_PHOTO
                + "leco_" + System.currentTimeMillis() + ".png";
        mFile = new File(imgPath);
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera save the full image to mFile instead of returning it in
        // the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(mFile));
        startActivityForResult(intent,
                REQUEST_CAPTURE_IMAGE);
    }

    /**
     * 选择图片
     */
    public void choosePicture() {
        Intent intent = new Intent();
        /* 开启Pictures画面Type设定为image */
        intent.setType("image/*");
        /* 使用Intent.ACTION_GET_CONTENT这个Action */
        intent.setAction(Intent.ACTION_GET_CONTENT);
        /* 取得相片后返回本画面 */
        startActivityForResult(intent, REQUEST_CHOOSE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        switch (requestCode) {
            case REQUEST_CAPTURE_IMAGE:
                if (resultCode == RESULT_OK) {
                    MLog.e("图片路径 = " + imgPath);
                    // The thumbnail is read from the file the camera wrote at imgPath, which is
                    // why imgPath must still hold the capture path at this point.
                    bitmap = LecoUtils.getImageThumbnail(imgPath,
                            400, 400);
                    mAddBill.setImageBitmap(bitmap);
                    // A new name is generated so the thumbnail goes to a second file and the
                    // camera's full image is left in place. From here on, imgPath refers to the
                    // saved thumbnail.
                    imgPath = LecoConstant.SDCARD_PATH_PHOTO
                            + "leco_" + System.currentTimeMillis() + ".png";
                    mFile = new File(imgPath);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(mFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // The stream is flushed and closed in finally, so once opened it is closed
                        // on every path.
                        try {
                            if (out != null) {
                                out.flush();
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                break;
            case REQUEST_CHOOSE:// 选择图片回调
                // Stays empty when no path can be found, and the thumbnail step then receives an
                // empty path.
                String cpath = "";
                if (resultCode == RESULT_OK && data != null) {
                    MLog.e("图片路径 = " + data.getData().getPath());
                    Uri imageuri = data.getData();
                    // A file URI already carries the path. Any other URI, such as a content URI,
                    // is resolved by reading the MediaStore DATA column of its first row.
                    if (imageuri != null && imageuri.getScheme().compareTo("file") == 0) {
                        cpath = imageuri.getPath();
                    } else if (imageuri != null) {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(imageuri, proj,
                                null, null, null);
                        if (cursor != null) {
                            int column_index = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (cursor.moveToFirst()) {
                                cpath = cursor.getString(column_index);
                            }
                            cursor.close();
                        }
                    }
                    MLog.e("图片路径 = " + "imgPath = " + cpath);
                    bitmap = LecoUtils.getImageThumbnail(cpath,
                            400, 400);
                    // A pick that gives no readable file changes nothing.
                    if (bitmap == null) {
                        break;
                    }
                    mAddBill.setImageBitmap(bitmap);
                    // As in the camera branch, the picked image is saved as a new PNG copy and
                    // imgPath moves to that copy; the picked file itself is not touched.
                    imgPath = LecoConstant.SDCARD_PATH_PHOTO
                            + "leco_" + System.currentTimeMillis() + ".png";
                    mFile = new File(imgPath);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(mFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.flush();
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
