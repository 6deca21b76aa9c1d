/*
 * Starts Crashlytics through Fabric when the application is created and gives activities static
 * helpers that send Google Analytics events through a tracker cached per TrackerType. Each helper
 * reaches the tracker by casting the activity's Application to FaceFunApp, so it works only when
 * this class is the running application. sendAppError is sendEvent with the category fixed to
 * AppError.
 */
package com.brirato.facefun;

import android.app.Activity;
import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import io.fabric.sdk.android.Fabric;

public class FaceFunApp extends Application {
    
    public static int sessionCount = 0;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        
    }
    
    public static void sendEvent(String category, String action, String label, Activity activity) {
        FaceFunApp application = (FaceFunApp) activity.getApplication();
        Tracker tracker = application.getTracker(TrackerType.APP_TRACKER);
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
    }
    
    public static void sendAppError(String action, String label, Activity activity) {
        sendEvent("AppError", action, label, activity);
    }
    
    /**
     * Builds the same AppError event as sendAppError but adds a numeric value, which the Integer
     * supplies through unboxing.
     */
    public static void sendAppErrorWithValue(String action, String label, Integer value, Activity activity) {
        FaceFunApp application = (FaceFunApp) activity.getApplication();
        Tracker tracker = application.getTracker(TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("AppError")
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
    
    /**
     * One Tracker per TrackerType; every type is built from the same tracker_app configuration,
     * yet each key gets its own instance.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<>();
    
    //create each tracker only once and reuse it afterwards
    final synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker_app);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }
    
}
