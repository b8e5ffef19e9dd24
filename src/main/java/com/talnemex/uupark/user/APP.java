/*
 * Application subclass that exposes itself through a static instance, creates the photo folder at
 * startup and keeps a list of the activities that register themselves.
 */
package com.talnemex.uupark.user;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口，记录打开过的页面
 */
public class APP extends Application {
    /**
     * Null until onCreate has run.
     */
    private static APP instance;
    private List<Activity> activityList = new LinkedList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The photo folder under external storage that PersonalActivity and BaoxiaoActivity write into
        new File(LecoConstant.SDCARD_PATH_PHOTO).mkdirs();
    }

    public static APP getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }
}
