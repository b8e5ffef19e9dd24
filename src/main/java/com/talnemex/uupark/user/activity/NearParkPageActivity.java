/*
 * Shows the nearby-parking screen as three tabs, one per class of parking lot, over a pager from
 * the talnemex viewpager library. initUI binds the indicator and pager through IndicatorViewPager
 * and installs MyAdapter, which supplies the tab labels and, for each page, a UUParkFragment told
 * its tab index through a "position" bundle argument. The selected tab text and the scroll bar
 * share the btn_n colour.
 */
package com.talnemex.uupark.user.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.lib.viewpager.ViewPager;
import com.talnemex.lib.viewpager.view.indicator.Indicator;
import com.talnemex.lib.viewpager.view.indicator.IndicatorViewPager;
import com.talnemex.lib.viewpager.view.indicator.slidebar.ColorBar;
import com.talnemex.lib.viewpager.view.indicator.transition.OnTransitionTextListener;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.fragment.UUParkFragment;

public class NearParkPageActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private Indicator indicator;
    private IndicatorViewPager indicatorViewPager;
    private ImageView mBack;
    private TextView mTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.near_park_fm_layout);

        initUI();
        APP.getInstance().addActivity(this);
    }

    private void initUI() {
        mBack=(ImageView)findViewById(R.id.back);
        mTitle=(TextView)findViewById(R.id.title);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("附近停车场");

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        indicator = (Indicator) findViewById(R.id.viewpager_indicator);
        int selectColorId = R.color.btn_n;
        int unSelectColorId = R.color.text_color_main;
        // The bar colour equals the selected-tab text colour, so the marker and the active label
        // match.
        indicator.setScrollBar(new ColorBar(getBaseContext(), getResources().getColor(R.color.btn_n),5));
        indicator.setOnTransitionListener(new OnTransitionTextListener().setColorId(getBaseContext(), selectColorId, unSelectColorId));
        indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        indicatorViewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        viewPager.setCanScroll(false);
        viewPager.setOffscreenPageLimit(3);//3个页面预加载
        viewPager.setPrepareNumber(0);
    }
    /**
     * Tab order is fixed by tabNames, and the constants name positions 0, 1 and 2 in that order;
     * getCount follows the array length, so adding a tab needs only a new name.
     */
    private class MyAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

        private static final int UUPARK=0;
        private static final int OTHER = 1;
        private static final int ALL =2;

        private String[] tabNames = {"联盟停车场","其他停车场", "全部停车场"};
        private LayoutInflater inflater;

        public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            inflater = LayoutInflater.from(getBaseContext());
        }
        @Override
        public int getCount() {
            return tabNames.length;
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // Reuses the given tab view and inflates tab_main only when none is passed; the
            // layout's root must be a TextView or this cast fails.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) inflater.inflate(R.layout.tab_main, container, false);
            }
            textView.setText(tabNames[position]);
            return textView;
        }

        @Override
        public Fragment getFragmentForPage(int position) {
            // Each call builds a new fragment carrying its tab index under "position", which is
            // how the shared UUParkFragment tells the three lists apart.
            Bundle bundle=new Bundle();
            bundle.putInt("position",position);
            return UUParkFragment.getInstance(bundle);
        }
    }
}
