/*
 * Supplies the home-screen banner list and resolves where each banner image lives.
 * loadBannerConfig picks a downloaded config file or the bundled asset copy, parses it, filters it
 * by a fixed app version code and the device country, and caches the result in the shared static
 * banners list. checkBannerUpdate downloads a newer config when the remote version number is
 * higher than the stored one, and reloads it on success. refresh reloads the config and then
 * deletes any downloaded image under files/banner that no current banner names.
 */
package com.calvinia.muscle.editor.config;

import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.bean.VersionBean;
import com.calvinia.muscle.editor.util.AssetFileReader;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ConfigDownloader;
import com.calvinia.muscle.editor.util.DownloadState;

import sdk.common.resource.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BannerManager {
    public static final File bannerDir = App.appContext.getFilesDir();
    private static final File configDir = ConfigManager.configFileDir;

    /**
     * Shared cache written only by loadBannerConfig; null until the first load, and an empty list
     * (never null) after any load, even a failed one.
     */
    private static List<BannerConfig.BannerBean> banners;

    public static void refresh() {
        loadBannerConfig();
        // Must run after loadBannerConfig so the cleanup compares files against the freshly loaded
        // list, not a stale one.
        deleteUnusedBannerFiles(banners);
    }

    public static String getBannerPath(String bgName) {
        if (AssetFileReader.exists("banner", bgName)) {

            String languageName = DeviceInfo.isChineseRegion() ? bgName.replace("_en.webp", "_cn.webp") : bgName;

            return "file:///android_asset/banner" +
                    File.separator + languageName;
        } else {
            return new File(bannerDir, "banner" +
                    File.separator + bgName).getPath();
        }
    }

    public static String getLocalBannerPath(String bgName) {
        return new File(bannerDir, "banner" +
                File.separator + bgName).getPath();
    }

    /**
     * With no cache yet, or when loadLocal is set, the config is reloaded on a background thread
     * and the callback runs on that thread; otherwise a copy of the cache is delivered at once on
     * the caller's thread.
     */
    public static synchronized void loadBanners(boolean loadLocal, Consumer<List<BannerConfig.BannerBean>> callback) {
        if (banners == null || loadLocal) {
            ThreadUtils.runBackground(() -> callback.accept(loadBannerConfig()));
        } else {
            if (callback != null) {
                callback.accept(new ArrayList<>(banners));
            }
        }
    }

    public static synchronized List<BannerConfig.BannerBean> loadBannerConfig() {
        VersionBean localVersion = ConfigManager.getLocalVersion();
        int localVersionOfRelease = localVersion != null ? localVersion.bannerVersion : 0;
        int cacheVersionOfRelease = ConfigManager.getInt("bannerVersion", 0);

        String content = null;
        File localFile = new File(configDir, "banner_config_beta_2.json");

        // The downloaded file wins only if its stored version is newer than the bundled one, e.g.
        // bundled 3 and stored 5 reads the file, while stored 3 falls back to the asset.
        if (localFile.exists()) {
            if (cacheVersionOfRelease > localVersionOfRelease) {
                content = FileUtil.readText(localFile.getPath());
            }
        }

        // An unreadable or empty downloaded file also falls through to the asset copy.
        if (TextUtils.isEmpty(content)) {
            content = AssetFileReader.readFile("config/banner_config_beta_2.json");
        }

        List<BannerConfig.BannerBean> config = null;
        try {
            if (!TextUtils.isEmpty(content)) {
                List<BannerConfig> allConfigs = JsonUtil.readValue(content, new TypeReference<List<BannerConfig>>() {
                });
                config = filterByVersionAndCountry(allConfigs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A parse failure leaves config null, so the cache becomes empty rather than keeping the
        // previous list.
        if (config != null) {
            banners = new ArrayList<>(config);
        } else {
            banners = new ArrayList<>(0);
        }
        return new ArrayList<>(banners);
    }

    /**
     * A file is kept only if its full path equals the path getLocalBannerPath builds for some
     * image of some banner; every other entry in files/banner is deleted.
     */
    private static void deleteUnusedBannerFiles(List<BannerConfig.BannerBean> banners) {
        if (banners == null) {
            return;
        }
        File dir = new File(bannerDir, "banner");
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            boolean used = false;
            for (BannerConfig.BannerBean banner : banners) {
                for (String image : banner.getImagesName()) {
                    String path = getLocalBannerPath(image);
                    if (path.equals(file.getPath())) {
                        used = true;
                        break;
                    }
                }
                if (used) {
                    break;
                }
            }

            if (!used) {
                FileUtil.deleteFile(file);
            }
        }
    }


    public static void checkBannerUpdate(VersionBean versionBean) {
        int cacheVersionOfRelease = ConfigManager.getInt("bannerVersion", 0);
        if (versionBean != null) {
            int bannerVersion = versionBean.bannerVersion;
            // The new version is stored only after a successful download, so a failed download is
            // retried on the next check.
            if (cacheVersionOfRelease < bannerVersion) {
                File file = new File(configDir, "banner_config_beta_2.json");
                String bannerUrl = ResourceManager.getInstance().getUrl(true, "config_gp/banner_config_beta_2.json");
                ConfigDownloader.getInstance().download("", bannerUrl, file, (tag, progress, current, state) -> {
                    if (state == DownloadState.SUCCESS) {
                        ConfigManager.putInt("bannerVersion", bannerVersion);
                        loadBannerConfig();
                    }
                });
            }
        }
    }

    private static List<BannerConfig.BannerBean> filterByVersionAndCountry(List<BannerConfig> oriBannerConfig) {
        if (oriBannerConfig == null) return null;

        List<BannerConfig.BannerBean> result = new ArrayList<>();
        String country = Locale.getDefault().getCountry();
        // Entries are matched against this fixed version code; a max of zero or less means no
        // upper bound, so min 10 and max 0 accepts 14.
        int versionCode = 14;

        for (BannerConfig config : oriBannerConfig) {
            int min = config.minVersionCode;
            int max = config.maxVersionCode;
            if (max <= 0) max = Integer.MAX_VALUE;

            if (versionCode >= min && versionCode <= max) {
                List<String> countries = config.countries;
                // An entry with no country list is used only if nothing has been collected yet, so
                // the first matching generic entry wins.
                if (countries == null || countries.isEmpty()) {
                    if (result.isEmpty()) {
                        result.addAll(config.bannerBeans);
                    }
                } else if (config.isContainCountry(country)) {
                    result.clear();
                    result.addAll(config.bannerBeans);
                    break;
                }
            }
        }

        return result;
    }
}
