/*
 * Terms-of-service screen: it sets the title, wires the back button to finish and registers itself
 * with APP, while the terms themselves come from the layout.
 */
package com.talnemex.uupark.user.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;

/**
 * 服务条款
 */
public class LawActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.law_layout);
        ImageView mBack = (ImageView) findViewById(R.id.back);
        TextView mTitle = (TextView) findViewById(R.id.title);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("服务条款");
        APP.getInstance().addActivity(this);
    }
}
