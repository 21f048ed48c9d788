/*
 * Loads app config version info and starts the follow-up config work at startup. loadAll opens the
 * "config_version" MMKV store, ensures the config folder, reads the bundled version file, starts
 * an async fetch of the remote version file, then refreshes banners and initialises the tutorial
 * and filter folders. When the remote fetch succeeds, banner and sticker configs are checked
 * against it. getInt and putInt give other config classes shared access to the stored version
 * numbers.
 */
package com.calvinia.muscle.editor.config;

import android.text.TextUtils;
import android.util.Log;

import sdk.common.resource.ResourceManager;

import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.VersionBean;
import com.calvinia.muscle.editor.util.AssetFileReader;
import com.calvinia.muscle.editor.util.net.JsonNetLoader;
import com.calvinia.muscle.editor.util.net.error.JsonLoadError;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.IOException;

public class ConfigManager {
    public static final File filesDir = App.appContext.getFilesDir();
    public static final File configFileDir = new File(filesDir, "config");

    private static MMKV mmkv;

    /**
     * Parsed from the bundled asset; BannerManager compares downloaded config versions against it.
     */
    private static VersionBean localVersion;
    /**
     * Set only when the remote fetch succeeds; null until then and after a failure.
     */
    private static VersionBean netVersion;

    private static void ensureConfigDir() {
        if (!configFileDir.exists()) {
            configFileDir.mkdirs();
        }
    }

    public static VersionBean getLocalVersion() {
        return localVersion;
    }

    public static boolean isShowRateUs() {
        // The remote value overrides the bundled one; with neither loaded the answer is false.
        if (netVersion != null) {
            return netVersion.showRateUs;
        }
        return localVersion != null ? localVersion.showRateUs : false;
    }

    public static void loadAll() {
        initMmkv();
        ensureConfigDir();

        // The local version must be loaded before BannerManager.refresh, which reads it; the
        // remote fetch is async, so that refresh sees only the bundled version.
        loadLocalVersionConfig();
        fetchNetVersionConfig();

        BannerManager.refresh();

        TutorialConfigs.initDirs();

        FilterFiles.init();
    }

    private static synchronized void initMmkv() {
        if (mmkv == null) {
            mmkv = MMKV.mmkvWithID("config_version");
        }
    }

    private static void applyVersionConfig() {
        BannerManager.checkBannerUpdate(netVersion);
        StickerConfigs.updateConfigs(netVersion);
    }

    private static void loadLocalVersionConfig() {
        String content = AssetFileReader.readFile("config/version_config.json");
        try {
            if (!TextUtils.isEmpty(content)) {
                localVersion = JsonUtil.readObject(content, VersionBean.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void fetchNetVersionConfig() {
        JsonNetLoader.load(ResourceManager.getInstance().getUrl(true, "config_gp/version_config.json"),
                VersionBean.class,
                new JsonNetLoader.Callback<VersionBean>() {
                    @Override
                    public void onFailure(JsonLoadError error) {
                        Log.e("ConfigManager", "readNetVersionConfig onFailure: ");
                    }

                    @Override
                    public void onSuccess(VersionBean result) {
                        netVersion = result;
                        applyNetConfig();
                    }
                });
    }

    static void applyNetConfig() {
        applyVersionConfig();
    }

    /**
     * Lazily opens the store so callers that run before loadAll still work.
     */
    public static int getInt(String key, int defValue) {
        if (mmkv == null) {
            initMmkv();
        }
        return mmkv.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        if (mmkv == null) {
            initMmkv();
        }
        mmkv.putInt(key, value);
    }

}
