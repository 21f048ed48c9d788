/*
 * Starts the application: onCreate stores the application context in a static field, wires one
 * AnalyticsManager instance into the analytics bridge and the event reporter, initializes MMKV,
 * and leaves the rest to the StartupHelper callback. That callback runs initLibraries. It sets up
 * ads using the stored personalized-ad consent, loads native libraries and OpenCV, and then hands
 * config, model, detection, analytics and billing setup to a background thread. Order matters
 * here: appContext must be set before any initializer reads it, and MMKV must be initialized
 * before UserStats opens its store.
 */
package com.calvinia.muscle.editor;

import android.content.Context;

import base.app.BaseApplication;

import lib.core.AdConfig;
import lib.core.AdSdk;
import lib.core.analytics.AnalyticsBridge;
import lib.core.init.SdkInitializer;
import lib.core.media.MediaLibs;
import lib.core.settings.GlobalSettings;

import com.calvinia.muscle.editor.analytics.AnalyticsManager;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.ConfigManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.ModelFiles;
import com.calvinia.muscle.editor.helper.ActivityHistory;
import com.calvinia.muscle.editor.helper.AdHelper;
import com.calvinia.muscle.editor.helper.StartupHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.util.AssetLoader;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.tencent.mmkv.MMKV;

import org.opencv.android.OpenCVLoader;

public class App extends BaseApplication {

    /**
     * Assigned at the start of onCreate and null before that, so static readers must run after
     * Application.onCreate.
     */
    public static Context appContext;

    private void initLibraries() {
        AdConfig adConfig = AppConfig.createAdConfig(appContext);
        AdSdk.init(appContext, adConfig);
        // Ad personalization follows the consent saved in storage, which reads as true when
        // nothing has been saved yet.
        AdHelper.init(appContext, adConfig, UserStats.isIndividuationAgreed());

        // A failed native load is only logged and startup continues, so the problem shows up later
        // when native code is called.
        loadNativeLibs();
        OpenCVLoader.initDebug();  // 加载OpenCV

        AssetLoader.instance.init(this);
        initEditor();
        ActivityHistory.init(this);
        SdkInitializer.init(false, this);
    }

    private void initEditor() {
        // Runs off the main thread, so these managers are not guaranteed to be ready when
        // initLibraries returns; the steps inside still run in the order written.
        ThreadUtils.execute(() -> {
            GlobalSettings.enabled = false;
            ConfigManager.loadAll();
            ModelFiles.init();
            DetectSettings.init();
            EditStatus.reset();
            AnalyticsManager.getInstance().init(appContext);
            BillingManager.getInstance().init(App.this);
        });
    }

    private void initMmkv() {
        MMKV.initialize(this);
        MMKV.defaultMMKV();
    }

    private void loadNativeLibs() {
        try {
            MediaLibs.init(appContext);
            System.loadLibrary("exceptionhandle");
            System.loadLibrary("exceptionhandle2");
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        AnalyticsManager.getInstance().attach(appContext);
        AnalyticsBridge.setAnalytics(AnalyticsManager.getInstance());

        EventReporter.setReporter(AnalyticsManager.getInstance());

        // Comes before StartupHelper.init so that the consent lookup in initLibraries can open the
        // MMKV store.
        initMmkv();
        StartupHelper.init(result -> initLibraries());
    }

}
