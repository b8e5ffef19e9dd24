/*
 * Withdrawal-record screen that looks up its views, wires the back button to close the screen,
 * sets the title and attaches a WithdrawAdapter to the pull-to-refresh list. The activity itself
 * starts no data request and sets no refresh listener. mMoney is looked up in initUI and not used
 * anywhere else in the class.
 */
package com.talnemex.uupark.user.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.adapter.WithdrawAdapter;

/**
 * 提现记录
 */
public class WithdrawRecordActivity extends AppCompatActivity{
    private ImageView mBack;
    private TextView mTitle, mMoney;
    private PullToRefreshListView mRefreshListView;
    private WithdrawAdapter mWithdrawAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdraw_record_layout);

        initUI();
        // Registers the screen with the APP singleton's activity list, as the other screens do.
        APP.getInstance().addActivity(this);
    }


    private void initUI() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mMoney = (TextView) findViewById(R.id.money);
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.list);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("提现记录");

        // The adapter gets the base context, not the activity, and is created empty by this class.
        mWithdrawAdapter = new WithdrawAdapter(getBaseContext());
        mRefreshListView.setAdapter(mWithdrawAdapter);
    }
}
