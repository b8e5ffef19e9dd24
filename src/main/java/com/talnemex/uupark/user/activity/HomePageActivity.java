/*
 * Home screen built on a DrawerLayout: a LeftMenuFragment fills the side menu, and seven buttons
 * share this activity as their click listener. onClick dispatches by view id, opening the drawer
 * for the menu button and starting a separate activity for each of the others.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.fragment.LeftMenuFragment;

/**
 * 首页：侧滑菜单和各功能入口
 */
public class HomePageActivity extends AppCompatActivity implements View.OnClickListener {
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // Only on first creation; after a recreation the fragment manager restores the menu
        // fragment itself, and replacing it again would swap in a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.left_menu, new LeftMenuFragment()).commit();
        }
        findViewById(R.id.menu).setOnClickListener(this);
        findViewById(R.id.near_park).setOnClickListener(this);
        findViewById(R.id.league_park).setOnClickListener(this);
        findViewById(R.id.scan).setOnClickListener(this);
        findViewById(R.id.more_bill).setOnClickListener(this);
        findViewById(R.id.withdraw_record).setOnClickListener(this);
        findViewById(R.id.baoxiao).setOnClickListener(this);
        APP.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {
        // An id not listed here does nothing.
        switch (v.getId()) {
            case R.id.menu:
                // START is the left edge in left-to-right layouts and the right edge in
                // right-to-left ones.
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.near_park:
                startActivity(new Intent(this, NearParkActivity.class));
                break;
            case R.id.league_park:
                startActivity(new Intent(this, NearParkPageActivity.class));
                break;
            case R.id.scan:
                startActivity(new Intent(this, ScanActivity.class));
                break;
            case R.id.more_bill:
                startActivity(new Intent(this, MoreBillActivity.class));
                break;
            case R.id.withdraw_record:
                startActivity(new Intent(this, WithdrawRecordActivity.class));
                break;
            case R.id.baoxiao:
                startActivity(new Intent(this, BaoxiaoActivity.class));
                break;
        }
    }
}
