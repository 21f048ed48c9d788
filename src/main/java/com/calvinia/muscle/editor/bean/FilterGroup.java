/*
 * Holds one group of filters as read from the filter config, and picks the name to show for the
 * app language through LanguageText.
 */
package com.calvinia.muscle.editor.bean;

import java.util.List;
import java.util.Map;

/**
 * A group of the filter config: its key name and shown names, its colour, whether it is a new or
 * hot pack, its type key for the recent-pack store, and its filters.
 */
public class FilterGroup {
    public String name;
    public String displayName;
    public Map<String, String> localizedNames;
    public String color;
    public String type;
    public boolean newPack;
    public boolean hotPackage;
    public List<FilterBean> filters;

    public String getDisplayNameByLanguage() {
        // Falls back first to displayName and then to the key name, so a group with no localized
        // entry and a null displayName shows its name.
        return LanguageText.pick(localizedNames, displayName != null ? displayName : name);
    }

    public boolean isHotPackage() {
        return hotPackage;
    }
}
