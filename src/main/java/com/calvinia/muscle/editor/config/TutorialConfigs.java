/*
 * Loads the tutorial list once from the bundled asset into a static cache, and gives each tutorial
 * a download state and a keyword list built from all its localized titles and contents. Tutorial
 * files live in filesDir/tutorials under getNameByLanguage and come from the CDN tutorials/ path.
 * Loading starts a download for every tutorial whose file is missing. visibleTutorials filters out
 * hidden entries, and findTutorial matches entries by tag.
 */
package com.calvinia.muscle.editor.config;

import android.text.TextUtils;

import cdn.resource.url.ResourceUrlManager;
import common.json.util.JsonHelper;

import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.util.AssetFileReader;
import com.calvinia.muscle.editor.util.ConfigDownloader;
import com.calvinia.muscle.editor.util.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * tutorial教程配置文件处理
 */
public class TutorialConfigs {
    /**
     * tutorialDir and tutorialDirPath name the same folder: one as a File, the other as a string
     * ending in a slash for concatenation.
     */
    private static final File tutorialDir = new File(ConfigManager.filesDir, "tutorials");
    public static final String tutorialDirPath = ConfigManager.filesDir + File.separator + "tutorials/";

    /**
     * Null until the first load, and it stays null if the asset is empty or parsing fails;
     * allTutorials then tries loading again on each call.
     */
    private static List<TutorialBean> tutorialList;

    /**
     * 可用的tutorial视频
     *
     * @return 列表
     */
    public static List<TutorialBean> visibleTutorials() {
        // Works on a copy so removing hidden entries leaves the cached list intact; collecting
        // first and removing in a second pass avoids changing the list while iterating it.
        List<TutorialBean> tutorialBeans = new ArrayList<>(TutorialConfigs.allTutorials());
        List<TutorialBean> deleteBeans = new ArrayList<>();
        for (TutorialBean bean : tutorialBeans) {
            if (bean.isNoDisplay()) {
                deleteBeans.add(bean);
            }
        }
        for (TutorialBean deleteBean : deleteBeans) {
            tutorialBeans.remove(deleteBean);
        }
        return tutorialBeans;
    }

    public static List<TutorialBean> allTutorials() {
        if (tutorialList == null) {
            loadConfig();
        }
        return tutorialList;
    }

    /**
     * Always reloads, replacing the cache with freshly parsed beans and starting downloads again
     * for files that are missing.
     */
    public static void initDirs() {
        loadConfig();
        if (!tutorialDir.exists()) {
            tutorialDir.mkdirs();
        }
    }

    private static void loadConfig() {
        String json = AssetFileReader.readAsString("config/tutorials_config.json");
        try {
            if (!TextUtils.isEmpty(json)) {
                tutorialList = JsonHelper.parseList(json, TutorialBean.class);
                if (tutorialList != null) {
                    for (TutorialBean tutorial : tutorialList) {
                        TutorialConfigs.initDownloadState(tutorial);
                        addKeywords(tutorial);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener copies only final states, so the bean keeps the ING set by downloadTutorial
     * until the download finishes or fails.
     */
    public static void initDownloadState(TutorialBean tutorial) {
        File file = new File(ConfigManager.filesDir + File.separator + "tutorials/", tutorial.getNameByLanguage());
        if (file.exists()) {
            tutorial.downloadState = DownloadState.SUCCESS;
        } else {
            downloadTutorial(tutorial, (tag, task1, task2, state) -> {
                if (state == DownloadState.ING) return;
                tutorial.downloadState = state;
            });
        }
    }

    public static File tutorialFile(TutorialBean bean) {
        return new File(tutorialDir, bean.getNameByLanguage());
    }

    public static String tutorialUrl(TutorialBean bean) {
        String path = "tutorials/" + bean.getNameByLanguage();
        return ResourceUrlManager.getInstance().getUrl(true, path);
    }

    /**
     * Appends to the tutorial's keyword list whatever each getter returns: eleven localized
     * titles, then eleven localized contents.
     */
    private static void addKeywords(TutorialBean tutorial) {
        tutorial.getKeywords().add(tutorial.getTitle());
        tutorial.getKeywords().add(tutorial.getTitleCN());
        tutorial.getKeywords().add(tutorial.getTitleHK());
        tutorial.getKeywords().add(tutorial.getTitleDE());
        tutorial.getKeywords().add(tutorial.getTitleES());
        tutorial.getKeywords().add(tutorial.getTitlePT());
        tutorial.getKeywords().add(tutorial.getTitleFR());
        tutorial.getKeywords().add(tutorial.getTitleRU());
        tutorial.getKeywords().add(tutorial.getTitleKO());
        tutorial.getKeywords().add(tutorial.getTitleIT());
        tutorial.getKeywords().add(tutorial.getTitleJP());
        tutorial.getKeywords().add(tutorial.getContent());
        tutorial.getKeywords().add(tutorial.getContentCN());
        tutorial.getKeywords().add(tutorial.getContentHK());
        tutorial.getKeywords().add(tutorial.getContentDE());
        tutorial.getKeywords().add(tutorial.getContentES());
        tutorial.getKeywords().add(tutorial.getContentPT());
        tutorial.getKeywords().add(tutorial.getContentFR());
        tutorial.getKeywords().add(tutorial.getContentRU());
        tutorial.getKeywords().add(tutorial.getContentKO());
        tutorial.getKeywords().add(tutorial.getContentIT());
        tutorial.getKeywords().add(tutorial.getContentJP());
    }

    /**
     * Same location as tutorialFile, returned as a string path.
     */
    public static String tutorialPath(TutorialBean bean) {
        return tutorialDirPath + bean.getNameByLanguage();
    }

    /**
     * Unlike StickerConfigs.downloadMaterial, the listener may be null here; an existing file
     * still sets SUCCESS.
     */
    public static void downloadTutorial(final TutorialBean bean, ConfigDownloader.DownloadListener listener) {
        File file = tutorialFile(bean);
        if (file.exists()) {
            bean.downloadState = DownloadState.SUCCESS;
            if (listener != null) {
                listener.onUpdate("", 0, 0, bean.downloadState);
            }
            return;
        }
        bean.downloadState = DownloadState.ING;
        String url = tutorialUrl(bean);
        ConfigDownloader.getInstance().download("", url, file, listener);
    }

    /**
     * Returns the first tutorial whose non-empty tag equals the entity's tag; a null entity or no
     * match gives null.
     */
    public static TutorialBean findTutorial(Tutorials tutorialsEntity) {
        for (TutorialBean bean : TutorialConfigs.allTutorials()) {
            if (tutorialsEntity != null && bean != null && !TextUtils.isEmpty(bean.getTag()) && bean.getTag().equals(tutorialsEntity.getTag())) {
                return bean;
            }
        }
        return null;
    }
}
