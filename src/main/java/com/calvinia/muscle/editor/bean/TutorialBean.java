/*
 * Describes one tutorial video with a title and a body text per supported language, kept as flat
 * fields with getters and setters for mapping from JSON. getTitleByLanguage and
 * getContentByLanguage choose the field for the current language through LanguageText.language and
 * fall back to the English field. The keywords list and downloadState are run-time state only.
 */
package com.calvinia.muscle.editor.bean;

import android.text.TextUtils;

import com.calvinia.muscle.editor.util.DownloadState;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the tutorial config: the video file name, the tag of the feature it explains,
 * whether it is hidden from the list, and its title and text in each language. Read from JSON;
 * keywords and downloadState are filled at run time.
 */
public class TutorialBean {
    /**
     * Video file name; getNameByLanguage returns it unchanged for every language.
     */
    private String name;
    private String tag;
    private boolean noDisplay;
    /**
     * The unsuffixed field is the English text and the fallback for every other language; the
     * suffixes follow the codes handled in byLanguage, with the HK field serving both "hk" and
     * "tw".
     */
    private String title, titleCN, titleHK, titleDE, titleES, titlePT, titleFR, titleRU, titleKO, titleIT, titleJP;
    private String content, contentCN, contentHK, contentDE, contentES, contentPT, contentFR, contentRU, contentKO, contentIT, contentJP;
    /**
     * Final and created empty, so callers fill it through the live list from getKeywords;
     * transient keeps it out of the stored form.
     */
    private final transient List<String> keywords = new ArrayList<>();
    /**
     * Starts null, unlike StickerBean whose state starts at FAIL, so readers must handle null
     * until it is set.
     */
    public transient DownloadState downloadState;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public boolean isNoDisplay() { return noDisplay; }
    public void setNoDisplay(boolean noDisplay) { this.noDisplay = noDisplay; }
    /**
     * Returns the list itself, not a copy.
     */
    public List<String> getKeywords() { return keywords; }

    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getTitleCN() { return titleCN; }
    public void setTitleCN(String v) { titleCN = v; }
    public String getTitleHK() { return titleHK; }
    public void setTitleHK(String v) { titleHK = v; }
    public String getTitleDE() { return titleDE; }
    public void setTitleDE(String v) { titleDE = v; }
    public String getTitleES() { return titleES; }
    public void setTitleES(String v) { titleES = v; }
    public String getTitlePT() { return titlePT; }
    public void setTitlePT(String v) { titlePT = v; }
    public String getTitleFR() { return titleFR; }
    public void setTitleFR(String v) { titleFR = v; }
    public String getTitleRU() { return titleRU; }
    public void setTitleRU(String v) { titleRU = v; }
    public String getTitleKO() { return titleKO; }
    public void setTitleKO(String v) { titleKO = v; }
    public String getTitleIT() { return titleIT; }
    public void setTitleIT(String v) { titleIT = v; }
    public String getTitleJP() { return titleJP; }
    public void setTitleJP(String v) { titleJP = v; }

    public String getContent() { return content; }
    public void setContent(String v) { content = v; }
    public String getContentCN() { return contentCN; }
    public void setContentCN(String v) { contentCN = v; }
    public String getContentHK() { return contentHK; }
    public void setContentHK(String v) { contentHK = v; }
    public String getContentDE() { return contentDE; }
    public void setContentDE(String v) { contentDE = v; }
    public String getContentES() { return contentES; }
    public void setContentES(String v) { contentES = v; }
    public String getContentPT() { return contentPT; }
    public void setContentPT(String v) { contentPT = v; }
    public String getContentFR() { return contentFR; }
    public void setContentFR(String v) { contentFR = v; }
    public String getContentRU() { return contentRU; }
    public void setContentRU(String v) { contentRU = v; }
    public String getContentKO() { return contentKO; }
    public void setContentKO(String v) { contentKO = v; }
    public String getContentIT() { return contentIT; }
    public void setContentIT(String v) { contentIT = v; }
    public String getContentJP() { return contentJP; }
    public void setContentJP(String v) { contentJP = v; }

    /**
     * The video is the same for every language.
     */
    public String getNameByLanguage() {
        return name;
    }

    public String getTitleByLanguage() {
        // The argument order must match the parameters of byLanguage: English first, then cn, hk,
        // de, es, pt, fr, ru, ko, it, jp.
        return byLanguage(title, titleCN, titleHK, titleDE, titleES, titlePT, titleFR, titleRU, titleKO, titleIT, titleJP);
    }

    public String getContentByLanguage() {
        return byLanguage(content, contentCN, contentHK, contentDE, contentES, contentPT, contentFR, contentRU, contentKO, contentIT, contentJP);
    }

    // Traditional Chinese ("hk" and "tw") share the HK text; a missing translation gives English.
    private static String byLanguage(String en, String cn, String hk, String de, String es, String pt,
                                     String fr, String ru, String ko, String it, String jp) {
        String text;
        // Codes not listed here, "en" among them, take the English text.
        switch (LanguageText.language()) {
            case "cn": text = cn; break;
            case "hk":
            case "tw": text = hk; break;
            case "de": text = de; break;
            case "es": text = es; break;
            case "pt": text = pt; break;
            case "fr": text = fr; break;
            case "ru": text = ru; break;
            case "ko": text = ko; break;
            case "it": text = it; break;
            case "jp": text = jp; break;
            default: text = en;
        }
        // A null or empty translation also falls back: under "tw" with an empty titleHK the
        // English title is returned, and null when that is missing too.
        return TextUtils.isEmpty(text) ? en : text;
    }
}
