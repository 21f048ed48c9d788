/*
 * Maps each of the four sticker types to its config JSON name, stored version key, cover and
 * material folders, and CDN paths. loadStickerGroups sets the shared currentType and reads either
 * a downloaded config or the bundled asset, depending on which is newer. The cover, material and
 * download helpers all read currentType, so they must run after loadStickerGroups or
 * setCurrentType for the same type. updateConfigs runs separately: it fetches newer configs for
 * every type and records their versions through ConfigManager, and the next load then uses them.
 */
package com.calvinia.muscle.editor.config;

import android.text.TextUtils;

import cdn.resource.url.ResourceUrlManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerGroup;
import com.calvinia.muscle.editor.bean.VersionBean;
import com.calvinia.muscle.editor.util.AssetFileReader;
import com.calvinia.muscle.editor.util.ConfigDownloader;
import com.calvinia.muscle.editor.util.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerConfigs {
    private static final File configDir = ConfigManager.configFileDir;
    /**
     * Each type has a folder under ConfigManager.filesDir with covers and materials subfolders,
     * mirroring the relative CDN paths built by currentCoversPath and currentMaterialsPath.
     */
    private static final File absDir = new File(ConfigManager.filesDir, "sticker/abs");
    private static final File tattooDir = new File(ConfigManager.filesDir, "sticker/tattoo");
    private static final File pectoralsDir = new File(ConfigManager.filesDir, "sticker/pectorals");
    private static final File beardDir = new File(ConfigManager.filesDir, "sticker/beard");
    private static final File absCoversDir = new File(absDir, "covers");
    private static final File tattooCoversDir = new File(tattooDir, "covers");
    private static final File pectoralsCoversDir = new File(pectoralsDir, "covers");
    private static final File beardCoversDir = new File(beardDir, "covers");
    private static final File absMaterialsDir = new File(absDir, "materials");
    private static final File tattooMaterialsDir = new File(tattooDir, "materials");
    private static final File pectoralsMaterialsDir = new File(pectoralsDir, "materials");
    private static final File beardMaterialsDir = new File(beardDir, "materials");

    /**
     * Private and written only here: set to false when a type is loaded, and to true when a
     * download of that type's config succeeds in updateConfigs.
     */
    private static Map<StickerType, Boolean> downloadedTypes = new HashMap<>();

    /**
     * Read by every current* helper, so their results always follow the last setCurrentType call;
     * ABS until one is made.
     */
    private static StickerType currentType = StickerType.ABS;

    /**
     * The default branch covers ABS. The same name is used for the bundled asset under
     * config/sticker/, for the downloaded file in configDir, and for the config_gp/ download URL.
     */
    private static String configFileName(StickerType type) {
        switch (type) {
            default:
                return "abs_config.json";
            case TATTOO:
                return "tattoo_config.json";
            case PECTORALS:
                return "pectorals_config.json";
            case BEARD:
                return "beard_config.json";
        }
    }

    private static String currentConfigFileName() {
        return configFileName(currentType);
    }

    private static String currentVersionKey() {
        return versionKey(currentType);
    }

    /**
     * Relative CDN path with a trailing slash, so coverUrl can append the cover file name
     * directly.
     */
    private static String currentCoversPath() {
        switch (currentType) {
            default:
                return "sticker/abs/covers/";
            case TATTOO:
                return "sticker/tattoo/covers/";
            case PECTORALS:
                return "sticker/pectorals/covers/";
            case BEARD:
                return "sticker/beard/covers/";
        }
    }

    private static String currentMaterialsPath() {
        switch (currentType) {
            default:
                return "sticker/abs/materials/";
            case TATTOO:
                return "sticker/tattoo/materials/";
            case PECTORALS:
                return "sticker/pectorals/materials/";
            case BEARD:
                return "sticker/beard/materials/";
        }
    }

    /**
     * ABS shares the default branch, so any type without its own case resolves to the ABS folders.
     */
    private static File currentCoversDir() {
        switch (currentType) {
            default:
            case ABS:
                return absCoversDir;
            case TATTOO:
                return tattooCoversDir;
            case PECTORALS:
                return pectoralsCoversDir;
            case BEARD:
                return beardCoversDir;
        }
    }

    private static File currentMaterialsDir() {
        switch (currentType) {
            default:
            case ABS:
                return absMaterialsDir;
            case TATTOO:
                return tattooMaterialsDir;
            case PECTORALS:
                return pectoralsMaterialsDir;
            case BEARD:
                return beardMaterialsDir;
        }
    }

    /**
     * mkdirs also creates missing parents, so creating each covers folder brings its type folder
     * into being too.
     */
    private static void ensureDirs() {
        if (!absDir.exists()) {
            absDir.mkdirs();
        }
        if (!tattooCoversDir.exists()) {
            tattooCoversDir.mkdirs();
        }
        if (!pectoralsCoversDir.exists()) {
            pectoralsCoversDir.mkdirs();
        }
        if (!beardCoversDir.exists()) {
            beardCoversDir.mkdirs();
        }
    }

    /**
     * Key of the ConfigManager int that holds the version of the last successfully downloaded
     * config for that type; readers default it to 0.
     */
    private static String versionKey(StickerType type) {
        switch (type) {
            case ABS:
                return "stickerVersionAbs";
            case TATTOO:
                return "stickerVersionTattoo";
            case PECTORALS:
                return "stickerVersionPectorals";
            case BEARD:
                return "stickerVersionBeard";
        }
        return null;
    }


    /**
     * Picks the config source by version. Example: bundled version 3 and stored downloaded version
     * 5, with the file present, reads the downloaded file; a stored version of 3 or lower falls
     * back to the asset. A parse failure, or no readable JSON at all, yields an empty list. Sets
     * currentType as a side effect.
     */
    public static List<StickerGroup> loadStickerGroups(StickerType type) {
        ensureDirs();
        setCurrentType(type);
        // Marks the type as not freshly downloaded.
        downloadedTypes.put(type, false);

        VersionBean versionBean = ConfigManager.getLocalVersion();
        int inApkVersion = 0;
        if (versionBean != null) {
            inApkVersion = currentVersion(versionBean);
        }
        int downloadedVersion = ConfigManager.getInt(currentVersionKey(), 0);

        File downloadedConfigFile = new File(configDir, currentConfigFileName());
        String json = null;
        // The downloaded file is used only when its version is strictly newer than the one bundled
        // in the APK.
        if (downloadedConfigFile.exists() && downloadedVersion > inApkVersion) {
            json = FileUtil.readFile(downloadedConfigFile.getPath());
        }
        // Also covers a downloaded file that exists but reads as empty.
        if (TextUtils.isEmpty(json)) {
            json = AssetFileReader.readAsString("config/sticker/" + currentConfigFileName());
        }
        if (!TextUtils.isEmpty(json)) {
            try {
                List<StickerGroup> groups = JsonUtil.readValue(json, new TypeReference<List<StickerGroup>>() {
                });
                // Copies group name, type and color into each sticker so a sticker carries them on
                // its own; a null stickers list throws inside the try and ends in the empty list.
                for (StickerGroup group : groups) {
                    for (StickerBean st : group.stickers) {
                        st.groupName = group.name;
                        st.type = group.type;
                        st.colorStr = group.color;
                    }
                }
                return groups;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>(0);
    }

    public static void setCurrentType(StickerType type) {
        StickerConfigs.currentType = type;
    }

    /**
     * Both URL builders depend on currentType through the path helpers.
     */
    private static String coverUrl(StickerBean st) {
        String path = currentCoversPath() + st.coverName;
        return ResourceUrlManager.getInstance().getUrl(true, path);
    }

    private static String materialUrl(StickerBean st) {
        String path = currentMaterialsPath() + st.imageName;
        return ResourceUrlManager.getInstance().getUrl(true, path);
    }

    /**
     * Returns the local file path when the cover is already in the type's covers folder, otherwise
     * the remote URL, so callers may receive either form.
     */
    public static String coverPath(StickerBean st) {
        File file = coverFile(st);
        if (file.exists()) {
            return file.getPath();
        }
        return coverUrl(st);
    }

    private static File coverFile(StickerBean st) {
        return new File(currentCoversDir(), st.coverName);
    }

    public static File materialFile(StickerBean st) {
        return new File(currentMaterialsDir(), st.imageName);
    }


    /**
     * For each type, compares the stored version with the one in versionBean. Example: stored 2
     * and remote 4 downloads the config into configDir, then stores 4 on success. A null
     * versionBean downloads nothing. Because the key is written only on success, a failed download
     * is tried again on the next call.
     */
    public static void updateConfigs(final VersionBean versionBean) {
        for (StickerType type : StickerType.values()) {
            final String key = versionKey(type);
            final String fileName = configFileName(type);
            int downloadedVersion = ConfigManager.getInt(key, 0);
            int netVersion = versionBean != null ? versionFor(versionBean, type) : 0;
            if (versionBean != null && downloadedVersion < netVersion) {
                final File file = new File(configDir, fileName);
                String url = ResourceUrlManager.getInstance().getUrl(true, "config_gp/" + fileName);
                ConfigDownloader.getInstance().download("", url, file,
                        (tag, task, task1, state) -> {
                            // Other states, including progress reports, leave the stored version
                            // and the flag untouched.
                            if (state == DownloadState.SUCCESS) {
                                ConfigManager.putInt(key, netVersion);
                                downloadedTypes.put(type, true);
                            }
                        });
            }
        }
    }

    /**
     * Promotes the bean to SUCCESS when the material file exists; otherwise returns whatever state
     * the bean already holds, such as ING from an earlier call.
     */
    public static DownloadState downloadStateOf(StickerBean st) {
        File file = materialFile(st);
        if (file.exists()) {
            st.downloadState = DownloadState.SUCCESS;
        }
        return st.downloadState;
    }

    /**
     * When the file exists, the listener is called at once, without a null check, with zero
     * counters and SUCCESS. Otherwise the bean is marked ING and the downloader reports to the
     * listener; later state changes are left to that listener.
     */
    public static void downloadMaterial(final StickerBean st, ConfigDownloader.DownloadListener listener) {
        File file = materialFile(st);
        if (file.exists()) {
            listener.onUpdate("", 0, 0, st.downloadState = DownloadState.SUCCESS);
            return;
        }

        st.downloadState = DownloadState.ING;
        String url = materialUrl(st);
        ConfigDownloader.getInstance().download("", url, file, listener);
    }

    /**
     * Remote or bundled version for the current type, used by loadStickerGroups.
     */
    private static int currentVersion(VersionBean versionBean) {
        return versionFor(versionBean, currentType);
    }

    /**
     * Returns the VersionBean field matching the type; the trailing 0 is reached only if no case
     * matches.
     */
    private static int versionFor(VersionBean versionBean, StickerType type) {
        switch (type) {
            case ABS:
                return versionBean.absConfigVersion;
            case TATTOO:
                return versionBean.tattooConfigVersion;
            case PECTORALS:
                return versionBean.pectoralsConfigVersion;
            case BEARD:
                return versionBean.beardConfigVersion;
        }
        return 0;
    }

    public enum StickerType {ABS, TATTOO, PECTORALS, BEARD}
}
