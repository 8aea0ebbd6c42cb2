/*
 * Builds the app's shared objects once per process and installs a default font for inflated views.
 * Other code reads the public static fields directly, so they are null until this onCreate has
 * run.
 */
package com.quaderix.nissanleaf;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quaderix.nissanleaf.data.PlugShareDataSource;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

/**
 * Holds the app-wide analytics, crash log and data source, all set in onCreate, and makes
 * Verdana the default font of inflated views.
 */
public class NissanApp extends Application {

    public static FirebaseAnalytics firebaseAnalytics;
    public static FirebaseCrashlytics firebaseCrashlytics;
    public static PlugShareDataSource plugShareDataSource;

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // The data source reads its base URLs from string resources, so it needs a Context. The
        // Application context is used because it lives as long as the process, and one instance
        // serves every screen.
        plugShareDataSource = new PlugShareDataSource(this);

        // ViewPump.init is global. A screen gets the default font only if it wraps its base
        // context with ViewPumpContextWrapper, as SearchActivity does in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Verdana.ttf")
                        .setFontAttrId(io.github.inflationx.calligraphy3.R.attr.fontPath)
                        .build()))
                .build());
    }
}
