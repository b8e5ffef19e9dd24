/*
 * Collects a name and hands it back to the starting activity. Submit returns it as the "name"
 * extra with RESULT_OK, while back closes the screen without setting a result, so the caller
 * receives the default cancelled result with no data.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;

public class AlertNameActivity extends AppCompatActivity {
    private ImageView mBack;
    private TextView mTitle;
    private EditText mName;
    private RoundTextView mSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_name_layout);
        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mName = (EditText) findViewById(R.id.name);
        mSubmit = (RoundTextView) findViewById(R.id.submit);
        mTitle.setText("个人资料");
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The text is returned exactly as typed, including an empty string; nothing is
                // checked here.
                intent.putExtra("name", mName.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
