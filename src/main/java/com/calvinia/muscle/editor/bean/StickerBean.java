/*
 * Holds one sticker from a sticker config together with the group data copied onto it and its
 * download state; instanceCopy gives a separate bean that can be changed on its own.
 */
package com.calvinia.muscle.editor.bean;

import com.calvinia.muscle.editor.util.DownloadState;

import java.util.Map;

/**
 * One sticker of a sticker config: its image and cover, shown names, the pro flag (1 = pro), the
 * default brightness, and for face stickers (beards) the landmark type with the image size and
 * the anchor position in the image. groupName, type and colorStr are copied from its group.
 */
public class StickerBean {
    public String name;
    public String displayName;
    public Map<String, String> localizedNames;
    public String imageName;
    public String coverName;
    public int pro;
    public int intensityPro;
    public int customType;
    public int[] imageSize;
    public int[] originPosition;

    public String groupName;
    public String type;
    public String colorStr;
    /** FAIL until the file is on the device: a tap on a FAIL item starts its download. */
    public DownloadState downloadState = DownloadState.FAIL;

    public String getDisplayNameByLanguage() {
        // Localized text for the app language first, then displayName, then the key name.
        return LanguageText.pick(localizedNames, displayName != null ? displayName : name);
    }

    public boolean proBean() {
        // Only the exact value 1 counts as pro; 0, 2 or any other value does not, and intensityPro
        // is not considered.
        return pro == 1;
    }

    public StickerBean instanceCopy() {
        StickerBean copy = new StickerBean();
        copy.name = name;
        copy.displayName = displayName;
        // The map is shared by reference, not copied, so a change to it shows in both beans.
        copy.localizedNames = localizedNames;
        copy.imageName = imageName;
        copy.coverName = coverName;
        copy.pro = pro;
        copy.intensityPro = intensityPro;
        copy.customType = customType;
        // The arrays are cloned so changing the copy's size or anchor does not move the original;
        // a null array stays null.
        copy.imageSize = imageSize != null ? imageSize.clone() : null;
        copy.originPosition = originPosition != null ? originPosition.clone() : null;
        copy.groupName = groupName;
        copy.type = type;
        copy.colorStr = colorStr;
        copy.downloadState = downloadState;
        return copy;
    }
}
