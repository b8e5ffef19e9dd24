/*
 * Sends the user's feedback text to the server along with the signed-in user's phone and name. The
 * submit button checks the text, chooses the name or an empty string, and calls feedback. feedback
 * posts the three values behind a progress dialog. Code 200 closes the screen, and code -200 shows
 * the server's message.
 */
package com.talnemex.uupark.user.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    private ImageView			    mBack;
    private TextView 			    mTitle;

    private LecoOkHttpUtil mLecoOkHttpUtil;

    private RoundTextView mSubmit;
    private EditText mContent;

    private UserCache 		mUserCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is read on each submit click, so the cache is obtained here before any
        // listener can run.
        mUserCache = UserCache.getInstance(this);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        setContentView(R.layout.feedback_layout);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitle.setText("意见反馈");

        mSubmit = (RoundTextView) findViewById(R.id.submit);
        mContent = (EditText) findViewById(R.id.feedback);

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; text made only of spaces is sent as is.
                if(TextUtils.isEmpty(mContent.getText().toString())) {
                    Toast.makeText(getBaseContext(), "请输入反馈内容", Toast.LENGTH_SHORT).show();
                }else {
                    // A null or empty name is sent as "", which keeps "" + name from posting the
                    // text "null".
                    if(!TextUtils.isEmpty(mUserCache.getmUserSession().getUser().getName())) {
                        feedback(mUserCache.getmUserSession().getUser().getPhone(),
                                mUserCache.getmUserSession().getUser().getName(), mContent.getText().toString());
                    }else {
                        feedback(mUserCache.getmUserSession().getUser().getPhone(),"", mContent.getText().toString());
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the work of the helper passed to execute below.
        mLecoOkHttpUtil.onDestroy();
    }

    //意见反馈
    private void feedback(String phone,String name,String content) {
        final android.support.v7.app.AlertDialog alertDialog = new AlertDialog.Builder(
                this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        // Set after show so the alert's own content does not replace it; hint_content can only be
        // found after this.
        alertDialog.setContentView(R.layout.progress_layout);
        TextView hint_content = (TextView) alertDialog
                .findViewById(R.id.hint_content);
        hint_content.setText("正在提交反馈信息...");

        mLecoOkHttpUtil.post().url(UrlConstant.feedback).addParams("phone", "" + phone)
                .addParams("name", "" + name).addParams("content", "" + content)
                .build().execute(mLecoOkHttpUtil, new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {
                // A network failure only closes the dialog, and the typed text stays for another
                // try.
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                alertDialog.dismiss();
                MLog.e("意见反馈result = " + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int code = obj.getInt("code");
                        String msg = obj.getString("msg");
                        // Codes other than 200 and -200 leave the screen open with no message.
                        if (code == 200) {
                            Toast.makeText(getBaseContext(), "反馈成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else if(code == -200){
                            Toast.makeText(getBaseContext(), "" + msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
