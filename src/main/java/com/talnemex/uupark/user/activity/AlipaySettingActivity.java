/*
 * Form with one field for the withdrawal account, prefilled from and saved back to ACache under
 * the key "alipay"; saving shows a toast and closes the screen.
 */
package com.talnemex.uupark.user.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.util.ACache;

/**
 * 支付宝设置：保存提现用的支付宝账号
 */
public class AlipaySettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alipay_setting_layout);
        ImageView mBack = (ImageView) findViewById(R.id.back);
        TextView mTitle = (TextView) findViewById(R.id.title);
        final EditText mAccount = (EditText) findViewById(R.id.account);
        RoundTextView mSubmit = (RoundTextView) findViewById(R.id.submit);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("支付宝设置");
        String account = ACache.get(getBaseContext()).getAsString("alipay");
        // getAsString gives null when nothing was saved, leaving the field as the layout has it.
        if (account != null) {
            mAccount.setText(account);
        }
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text replaces any earlier value under the same key that prefilled
                // the field.
                ACache.get(getBaseContext()).put("alipay", mAccount.getText().toString().trim());
                Toast.makeText(getBaseContext(), "保存成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        APP.getInstance().addActivity(this);
    }
}
