/*
 * Recharge screen that loads the offered top-up amounts into a single-choice list and, on submit,
 * posts a recharge order for the chosen product and payment way. rechargeProductList fills two
 * parallel lists once on create, ids and display names at the same index, so the checked list
 * position picks the product id. userRecharge sends the session's user id, token, product id and
 * pay way, then shows the server's message as a toast whatever the reply code.
 */
package com.talnemex.uupark.user.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.roundview.RoundTextView;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.LecoConstant;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.cache.UserCache;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.user.networking.LecoOkHttpUtil;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 充值：选充值金额和支付方式，生成充值订单
 */
public class RechargeActivity extends AppCompatActivity {
    private ListView mList;
    private RadioGroup mPayWay;
    /**
     * Same order as mProductNames and the list rows: row i is product mProductIds.get(i).
     */
    private List<Integer> mProductIds = new ArrayList<Integer>();
    private List<String> mProductNames = new ArrayList<String>();
    private UserCache mUserCache;
    private LecoOkHttpUtil mLecoOkHttpUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_layout);
        mUserCache = UserCache.getInstance(this);
        mLecoOkHttpUtil = new LecoOkHttpUtil(this);
        ImageView mBack = (ImageView) findViewById(R.id.back);
        TextView mTitle = (TextView) findViewById(R.id.title);
        mList = (ListView) findViewById(R.id.list);
        mPayWay = (RadioGroup) findViewById(R.id.pay_way);
        RoundTextView mSubmit = (RoundTextView) findViewById(R.id.submit);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("充值");
        // Single choice makes getCheckedItemPosition report the tapped row.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mList.getCheckedItemPosition();
                MobileUserSession session = mUserCache.getmUserSession();
                // INVALID_POSITION means no row is checked yet, which includes the time before the
                // product list has loaded.
                if (position == ListView.INVALID_POSITION) {
                    Toast.makeText(getBaseContext(), "请选择充值金额", Toast.LENGTH_SHORT).show();
                } else if (session == null) {
                    Toast.makeText(getBaseContext(), "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    // Any checked id other than the weixin button, or no checked button at all,
                    // sends the Alipay way.
                    String payWay = mPayWay.getCheckedRadioButtonId() == R.id.weixin ? LecoConstant.PAY_WAY_WEIXIN : LecoConstant.PAY_WAY_ALIPAY;
                    userRecharge(session, mProductIds.get(position), payWay);
                }
            }
        });
        rechargeProductList();
        APP.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLecoOkHttpUtil.onDestroy();
    }

    /**
     * 充值金额列表
     */
    private void rechargeProductList() {
        // On failure nothing is shown and the list stays empty, so submit keeps asking for an
        // amount.
        mLecoOkHttpUtil.post().url(UrlConstant.rechargeProductList).build().execute(mLecoOkHttpUtil, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                MLog.e("充值金额 result = " + response);
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response);
                    // Only a 200 reply with data fills the lists; any other reply leaves them
                    // empty.
                    if (object.getInt("code") == 200 && !object.isNull("data")) {
                        JSONArray array = object.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject product = array.getJSONObject(i);
                            mProductIds.add(product.getInt("id"));
                            // Amounts arrive in fen: money 5000 is shown as 50.00 yuan.
                            String name = "充值" + yuan(product.getInt("money")) + "元";
                            // optInt gives 0 when the field is missing, so the bonus suffix is
                            // added only for a positive bonus.
                            if (product.optInt("handsel_money") > 0) {
                                name += "  送" + yuan(product.getInt("handsel_money")) + "元";
                            }
                            mProductNames.add(name);
                        }
                        // The adapter wraps mProductNames and is set only once both lists are
                        // complete.
                        mList.setAdapter(new ArrayAdapter<String>(RechargeActivity.this, android.R.layout.simple_list_item_single_choice, mProductNames));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 生成充值订单，支付由支付方完成
     */
    private void userRecharge(MobileUserSession session, int productId, String payWay) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        // Back can dismiss the progress dialog; outside touches cannot.
        alertDialog.setCancelable(true);
        alertDialog.setContentView(R.layout.progress_layout);
        mLecoOkHttpUtil.post().url(UrlConstant.userRecharge)
                .addParams("user_id", "" + session.getUser().getId())
                .addParams("client_type", "android")
                .addParams("token", "" + session.getToken())
                .addParams("product_id", "" + productId)
                .addParams("pay_way", payWay)
                .build().execute(mLecoOkHttpUtil, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                alertDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                alertDialog.dismiss();
                MLog.e("充值 result = " + response);
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response);
                    // The message is shown for any reply code, and a reply without msg throws so
                    // nothing is shown.
                    Toast.makeText(getBaseContext(), "" + object.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns integer fen into a two-decimal yuan string: 1234 gives 12.34 and 5 gives 0.05.
     */
    private static String yuan(int fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }
}
