/*
 * Keeps one process-wide list of activities that callers register with addActivity and drop with
 * removeActivity. finish asks every listed activity to end, and finishNeither asks all of them
 * except instances of one class.
 */
package com.torsavio.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * activity管理工具类
 */
public class MActivityManager {

    public static MActivityManager activityManager = null;
    ArrayList<Activity> mActivities = new ArrayList<Activity>();

    private MActivityManager() {
    }

    public static MActivityManager getInstant() {
        if (activityManager == null) {
            activityManager = new MActivityManager();
        }
        return activityManager;
    }

    public void addActivity(Activity act) {
        mActivities.add(act);
    }

    public void removeActivity(Activity act) {
        mActivities.remove(act);
    }

    public void finish() {
        for (Activity a : mActivities) {
            a.finish();
        }
    }

    public void finishNeither(Class<?> clz) {
        for (Activity a : mActivities) {
            // The match is by class name, so every listed instance of clz stays open, and
            // subclasses of clz are finished.
            if (!clz.getName().equals(a.getClass().getName()))
                a.finish();
        }
    }

}
