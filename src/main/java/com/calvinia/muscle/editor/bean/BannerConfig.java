/*
 * One banner rule loaded from JSON: a version range, a country list and the banners, with a
 * case-insensitive country test and a null-safe image list.
 */
package com.calvinia.muscle.editor.bean;

import java.util.List;

/**
 * One entry of the banner config: the app versions and countries it applies to, and its banners.
 * Read from JSON.
 */
public class BannerConfig {
    public int minVersionCode;
    public int maxVersionCode;
    public List<String> countries;
    public List<BannerBean> bannerBeans;

    public boolean isContainCountry(String country) {
        // False when either the list or the country is null; otherwise the comparison ignores
        // case, so "us" matches "US".
        if (countries == null || country == null) return false;
        for (String c : countries) {
            if (country.equalsIgnoreCase(c)) return true;
        }
        return false;
    }

    /**
     * One home screen banner: its name for events, the images it shows, and the menu it opens for
     * the media type.
     */
    public static class BannerBean {
        public String name;
        public MediaType mediaType;
        public int menuId;
        public List<String> imagesName;

        public List<String> getImagesName() {
            // Returns a new empty list when none was loaded, so callers can iterate without a null
            // check. The new list isn't stored, so adding to it doesn't change the bean.
            return imagesName != null ? imagesName : new java.util.ArrayList<>(0);
        }
    }
}
