/*
 * Config and run-time state of one filter. The name and cover getters pick a localised entry
 * through LanguageText with a fallback, proBean reads the pro flag, and instanceCopy makes a
 * field-by-field copy. LastEditBean supplies a default parameter array when none was saved.
 */
package com.calvinia.muscle.editor.bean;

import com.calvinia.muscle.editor.util.DownloadState;

import java.util.Map;

/**
 * One filter of the filter config: its LUT and optional blend image, cover, shown names, the
 * strength range and the pro flag (1 = pro). groupName and colorStr are copied from its group
 * when the config is loaded; downloadState, collected and the last-edit fields are kept at run time.
 */
public class FilterBean {
    public String name;
    public String displayName;
    public Map<String, String> localizedNames;
    public String lutName;
    public String imageName;
    public String coverName;
    public Map<String, String> localizedCovers;
    public int blendMode;
    public float max;
    public int pro;
    public int intensityPro = 100;
    public boolean hotPackage;

    public String groupName;
    public String colorStr;
    public boolean collected;
    public boolean lastEdit;
    public LastEditBean lastEditBean;
    /** FAIL until the file is on the device: a tap on a FAIL item starts its download. */
    public DownloadState downloadState = DownloadState.FAIL;

    public String getDisplayNameByLanguage() {
        // Falls back to displayName, or to name when displayName is null; LanguageText.pick
        // decides which language entry is used.
        return LanguageText.pick(localizedNames, displayName != null ? displayName : name);
    }

    public String getCoverNameByLanguage() {
        return LanguageText.pick(localizedCovers, coverName);
    }

    public boolean isHotPackageBean() {
        return hotPackage;
    }

    public boolean proBean() {
        // Only the exact value 1 counts as pro; 0, 2 or any other value does not.
        return pro == 1;
    }

    /**
     * A shallow copy: it shares the localizedNames and localizedCovers maps and the lastEditBean
     * with the original, so changing one of those through either object changes both.
     */
    public FilterBean instanceCopy() {
        FilterBean copy = new FilterBean();
        copy.name = name;
        copy.displayName = displayName;
        copy.localizedNames = localizedNames;
        copy.lutName = lutName;
        copy.imageName = imageName;
        copy.coverName = coverName;
        copy.localizedCovers = localizedCovers;
        copy.blendMode = blendMode;
        copy.max = max;
        copy.pro = pro;
        copy.intensityPro = intensityPro;
        copy.hotPackage = hotPackage;
        copy.groupName = groupName;
        copy.colorStr = colorStr;
        copy.collected = collected;
        copy.lastEdit = lastEdit;
        copy.lastEditBean = lastEditBean;
        copy.downloadState = downloadState;
        return copy;
    }

    /**
     * The parameters the filter was last used with; params[0] is the strength as a fraction.
     */
    public static class LastEditBean {
        public float[] params;

        public float[] getParams() {
            // With no saved params this returns a new one-element array {0}, meaning strength 0.
            // That array isn't stored, so writes to it are lost.
            return params != null ? params : new float[]{0f};
        }
    }
}
