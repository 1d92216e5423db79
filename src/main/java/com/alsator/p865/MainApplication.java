package com.alsator.p865;

import android.app.Application;

import com.alsator.p865.notificationCenter.NotificationCenter;

/**
 * The application. MainActivity reports its resume and pause here; observers (e.g. a playing
 * video) hear them through the NotificationCenter.
 */
public class MainApplication extends Application {

    public void onMainActivityResumed() {
        NotificationCenter.postNotification(NotificationCenter.NotificationApplicationDidResume);
    }

    public void onMainActivityPaused() {
        NotificationCenter.postNotification(NotificationCenter.NotificationApplicationDidPause);
    }
}
