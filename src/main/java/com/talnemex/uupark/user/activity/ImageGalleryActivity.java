/*
 * Shows a swipeable pager of images whose paths arrive in the launching intent under "imgPaths",
 * opens at the page given by "index", and keeps an "n/total" counter in step with the selected
 * page. onCreate reads the extras and closes the screen at once when the list is missing or empty.
 * The inner adapter builds one ImageFragment per path. onPause saves the current page into
 * mCurrentIndex and onResume restores it, so coming back to the screen reopens the same image.
 */
package com.talnemex.uupark.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.fragment.ImageFragment;

import java.util.ArrayList;

public class ImageGalleryActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{
    private static final String TAG = "ImageGalleryActivity";

    private ArrayList<String> mImgPathList = new ArrayList<>();
    private ViewPager mPager;
    private TextView mTextPageNumber;
    private ImageFragmentPagerAdapter mAdapter;
    /**
     * Page to show on resume: first the "index" extra, later the page that was showing at the last
     * pause.
     */
    private int mCurrentIndex;

    private ImageView mBack;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery_layout);

        mPager = (ViewPager) findViewById(R.id.view_pager);
        mTextPageNumber = (TextView) findViewById(R.id.image_number);
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("查看图片");
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Intent intent = getIntent();
        if (intent != null) {
            mImgPathList = intent.getStringArrayListExtra("imgPaths");
            // A missing or empty list ends the activity, and the return skips the adapter setup,
            // which would otherwise call size() on the list.
            if (mImgPathList == null || mImgPathList.size() <= 0) {
                finish();
                return;
            } else {
                mCurrentIndex = intent.getIntExtra("index", 0);
            }
        }

        mAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        // The counter always starts at 1. When index is non-zero, setCurrentItem in onResume fires
        // onPageSelected and corrects it, so index 2 of 5 paths shows 3/5.
        mTextPageNumber.setText("1/"+mImgPathList.size());
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first, so this line is also what applies the "index"
        // extra.
        mPager.setCurrentItem(mCurrentIndex);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mCurrentIndex = mPager.getCurrentItem();
        super.onPause();
    }

    private class ImageFragmentPagerAdapter extends FragmentStatePagerAdapter {
        FragmentManager fm;
        public ImageFragmentPagerAdapter(FragmentManager _fm) {
            super(_fm);
            fm = _fm;
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem  position = "+ position);
            return ImageFragment.newInstance(mImgPathList.get(position));
        }

        @Override
        public int getCount() {
            Log.i(TAG, "getCount  mImgPathList.size() = "+ mImgPathList.size());
            return mImgPathList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged runs, so fragments are rebuilt rather than kept.
            return POSITION_NONE;
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected position= "+ position);
        // position is zero-based, so the first of 4 images shows 1/4.
        mTextPageNumber.setText(position + 1 +"/" + mImgPathList.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
