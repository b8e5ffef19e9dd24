/*
 * Screen with a back button and a title that shows this app's versionName, read from the package
 * manager, and then registers itself with APP.
 */
package com.talnemex.uupark.user.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;

/**
 * 关于我们：显示当前版本
 */
public class AboutUsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_layout);
        ImageView mBack = (ImageView) findViewById(R.id.back);
        TextView mTitle = (TextView) findViewById(R.id.title);
        TextView mVersion = (TextView) findViewById(R.id.version);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("关于我们");
        try {
            // Looks up this app's own package with no flags; if the lookup throws, the version
            // text keeps its layout value and only the stack trace is printed.
            mVersion.setText("版本号：" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        APP.getInstance().addActivity(this);
    }
}
