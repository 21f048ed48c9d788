/*
 * Manages filter resources on local storage. It copies the bundled filter assets into a private
 * folder and parses the bundled filter config into groups of FilterBean. For each bean it decides
 * whether its LUT and optional background image are on disk or must be fetched from remote URLs
 * built by ResourceUrls. init must run first so the folders and copied assets exist. Download
 * state is kept on each bean, and collected filters are matched against ids from CollectionHelper,
 * which are either plain LUT names or LUT names prefixed with "ho_".
 */
package com.calvinia.muscle.editor.config;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.JsonUtil;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.bean.FilterGroup;
import com.calvinia.muscle.editor.util.AssetFileReader;
import com.calvinia.muscle.editor.util.ConfigDownloader;
import com.calvinia.muscle.editor.util.DownloadState;

import core.remote.resource.ResourceUrls;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FilterFiles {

    private static final File filterDir = new File(ConfigManager.filesDir, "filter");
    private static final File coversDir = new File(filterDir, "covers");
    private static final File materialsDir = new File(filterDir, "materials");
    private static final File imagesDir = new File(filterDir, "images");

    private static void ensureDirs() {
        if (!filterDir.exists()) {
            filterDir.mkdirs();
        }
        if (!coversDir.exists()) {
            coversDir.mkdirs();
        }
    }

    private static void registerDirectory() {
        AssetFileReader.copyAssetDir("filter", filterDir.getPath());
    }

    /**
     * Prefers the local cover, named by coverName; otherwise it returns a remote URL built from
     * the language-specific cover name, so the result is either a file path or a URL.
     */
    public static String coverPath(FilterBean filterBean) {
        File coverFile = coverFile(filterBean);
        if (coverFile.exists()) {
            return coverFile.getPath();
        } else {
            return coverUrl(filterBean);
        }
    }

    /**
     * Order matters: the folders must exist before assets are copied into them.
     */
    public static void init() {
        ensureDirs();
        registerDirectory();
        loadGroups(0);
        loadGroups(2);
    }

    private static String configFileName() {
        return "filter_config.json";
    }

    private static String imageUrl(FilterBean filterBean) {
        String remotePath = "filter/images/" + filterBean.imageName;
        return ResourceUrls.getInstance().getUrl(true, remotePath);
    }

    public static File imageFile(FilterBean filterBean) {
        if (TextUtils.isEmpty(filterBean.imageName)) {
            return null;
        }
        return new File(imagesDir, filterBean.imageName);
    }

    private static String lutUrl(FilterBean filterBean) {
        String path = "filter/materials/" + filterBean.lutName;
        return ResourceUrls.getInstance().getUrl(true, path);
    }

    public static File lutFile(FilterBean filterBean) {
        return new File(materialsDir, filterBean.lutName);
    }

    /**
     * Only ever promotes the bean to SUCCESS when its files are found; otherwise the state last
     * stored on the bean is returned unchanged.
     */
    public static DownloadState downloadState(FilterBean filterBean) {
        if (isDownloaded(filterBean)) {
            filterBean.downloadState = DownloadState.SUCCESS;
        }
        return filterBean.downloadState;
    }

    private static String coverUrl(FilterBean filterBean) {
        String remotePath = "filter/covers/" + filterBean.getCoverNameByLanguage();
        return ResourceUrls.getInstance().getUrl(true, remotePath);
    }

    /**
     * Checks only the last group and is true when the bean is its final filter. An empty last
     * group also gives true, since indexOf returns -1 and size minus one is -1. Null or empty
     * groups give false.
     */
    public static boolean isLastInGroup(List<FilterGroup> groups, FilterBean filterBean) {
        if (groups != null && groups.size() != 0) {
            FilterGroup filterGroup = groups.get(groups.size() - 1);
            return filterGroup.filters.indexOf(filterBean) == filterGroup.filters.size() - 1;
        }
        return false;
    }

    /**
     * Each call parses the bundled config again and returns new bean objects; root does not change
     * which file is read. Group name and colour are copied onto every bean, so code holding only a
     * bean can read them.
     */
    public static List<FilterGroup> loadGroups(int root) {
        String filePath = "config/" + configFileName();
        String rawJson = AssetFileReader.readAssetText(filePath);
        try {
            if (!TextUtils.isEmpty(rawJson)) {
                List<FilterGroup> groupList = JsonUtil.readValue(rawJson, new TypeReference<List<FilterGroup>>() {
                });
                for (FilterGroup filterGroup : groupList) {
                    for (FilterBean filterBean : filterGroup.filters) {
                        filterBean.groupName = filterGroup.name;
                        filterBean.colorStr = filterGroup.color;
                        // A max of 0.0 becomes 1.0.
                        if (filterBean.max == 0.0f) {
                            filterBean.max = 1.0f;
                        }
                    }
                }
                return groupList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty text or any parse failure yields an empty list, never null.
        return new ArrayList<>(0);
    }

    private static File coverFile(FilterBean filterBean) {
        return new File(coversDir, filterBean.coverName);
    }

    public static LinkedList<FilterBean> collectFilters(List<FilterGroup> groups) {
        return collectFiltersByType(groups, CollectionHelper.CollectionType.FILTER);
    }

    /**
     * Builds the result in the order of the stored ids and sets collected on every matched bean. A
     * plain id matches a bean outside a hot package by lutName; a ho_ id matches a hot-package
     * bean by ho_ plus lutName.
     */
    public static LinkedList<FilterBean> collectFiltersByType(List<FilterGroup> rootGroups, CollectionHelper.CollectionType type) {
        if (rootGroups == null) {
            return new LinkedList<>();
        }
        List<String> collections = CollectionHelper.getItemsByType(type);
        if (collections.isEmpty()) {
            return new LinkedList<>();
        }

        // "ho_" 收藏项：第一个匹配的滤镜不在热门包分组中时记为未配对
        List<String> unPaired = new ArrayList<>();
        for (String id : collections) {
            if (id.startsWith("ho_")) {
                boolean paired = false;
                boolean isOnline = false;
                search:
                for (FilterGroup rootGroup : rootGroups) {
                    for (FilterBean filterBean : rootGroup.filters) {
                        if (rootGroup.isHotPackage()) {
                            if (id.equals("ho_" + filterBean.lutName)) {
                                paired = true;
                                isOnline = true;
                                break search;
                            }
                        }

                        if (id.equals("ho_" + filterBean.lutName)) {
                            isOnline = true;
                            break search;
                        }
                    }
                }
                // Example: if ho_x is stored and the first bean with lutName x sits in a group
                // that is not a hot package, ho_x is recorded as unpaired. A first match inside a
                // hot package, or no match at all, leaves it out.
                if (!paired && isOnline) {
                    unPaired.add(id);
                }
            }
        }

        LinkedList<FilterBean> collectFilters = new LinkedList<>();
        for (String id : collections) {
            for (FilterGroup rootGroup : rootGroups) {
                for (FilterBean filterBean : rootGroup.filters) {
                    // Any bean whose lutName equals the id without its ho_ prefix is flagged
                    // collected, even when it is not added to the result.
                    String realLut = id.startsWith("ho_") ? id.substring(3) : id;
                    if (realLut.equals(filterBean.lutName)) {
                        filterBean.collected = true;
                    }

                    String badge = "ho_" + filterBean.lutName;

                    boolean offline = !filterBean.isHotPackageBean() && id.equals(filterBean.lutName);
                    boolean online = filterBean.isHotPackageBean() && id.equals(badge);
                    // Both the id and this bean's badge must still be unpaired; removing the badge
                    // afterwards means each unpaired badge adds a bean at most once.
                    boolean pairLeft = unPaired.contains(id) && unPaired.contains(badge);
                    if (online || offline) {
                        filterBean.collected = true;
                        collectFilters.add(filterBean);
                        // This break leaves only the current group's loop, so later groups are
                        // still searched for the same id.
                        break;
                    } else if (pairLeft) {
                        unPaired.remove(badge);
                        filterBean.collected = true;
                        collectFilters.add(filterBean);
                    }
                }
            }
        }
        return collectFilters;
    }

    /**
     * A bean with a LUT needs its LUT file, and a bean with an image also needs the image. A bean
     * with neither counts as downloaded.
     */
    public static boolean isDownloaded(FilterBean filterBean) {
        if (!TextUtils.isEmpty(filterBean.lutName)) {
            if (!lutFile(filterBean).exists()) {
                return false;
            }
        }

        if (TextUtils.isEmpty(filterBean.imageName)) {
            return true;
        }
        File bgFile = imageFile(filterBean);
        if (bgFile == null) {
            return false;
        }
        return bgFile.exists();
    }

    /**
     * Matches by filter name, not by identity, and returns the first group holding a bean with
     * that name, or null.
     */
    public static FilterGroup findGroup(List<FilterGroup> rootGroups, FilterBean filterBean) {
        if (rootGroups != null && filterBean != null) {
            for (FilterGroup filterGroup : rootGroups) {
                for (FilterBean bean : filterGroup.filters) {
                    if (bean.name.equals(filterBean.name)) {
                        return filterGroup;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Files already present are reported at once as SUCCESS with an empty key and zero sizes.
     * Otherwise the state becomes ING and up to two downloads start, for the LUT and the image,
     * both reporting to the same listener.
     */
    public static void download(FilterBean filterBean, ConfigDownloader.DownloadListener listener) {
        File dstFile = lutFile(filterBean);
        if (isDownloaded(filterBean)) {
            listener.onDownloadUpdate("", 0L, 0L, filterBean.downloadState = DownloadState.SUCCESS);
            return;
        }

        filterBean.downloadState = DownloadState.ING;

        if (!TextUtils.isEmpty(filterBean.lutName)) {
            String lutUrl = lutUrl(filterBean);
            ConfigDownloader.getInstance().download("", lutUrl, dstFile, listener);
        }

        if (!TextUtils.isEmpty(filterBean.imageName)) {
            File bgFile = imageFile(filterBean);
            if (bgFile == null) {
                return;
            }
            // An image already on disk is not fetched again, even when the LUT is being
            // downloaded.
            if (bgFile.exists()) {
                return;
            }
            String bgUrl = imageUrl(filterBean);
            ConfigDownloader.getInstance().download("", bgUrl, bgFile, listener);
        }
    }

}
