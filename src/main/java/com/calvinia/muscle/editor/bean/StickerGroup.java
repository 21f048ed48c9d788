/*
 * Holds one sticker group from a config and gives its shown name and a sticker list that is never
 * null.
 */
package com.calvinia.muscle.editor.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A group of a sticker config: its key name and shown names, colour, type key, new-pack flag and
 * stickers.
 */
public class StickerGroup {
    public String name;
    public String displayName;
    public Map<String, String> localizedNames;
    public String color;
    public String type;
    public boolean newPack;
    public List<StickerBean> stickers;

    public String getDisplayNameByLanguage() {
        return LanguageText.pick(localizedNames, displayName != null ? displayName : name);
    }

    public List<StickerBean> getStickers() {
        // The empty list is stored back, so items added through the returned list stay in the
        // group.
        if (stickers == null) stickers = new ArrayList<>(0);
        return stickers;
    }
}
