/*
 * Sorts the device into a performance tier from its CPU hardware string, and checks two specific
 * device models. detectLevel runs once, on the first tier query, and caches the tier in level; it
 * matches the space-stripped, lower-cased hardware string against high-end then mid-range name
 * lists. loadCpuConfig returns null, so the built-in lists are always used.
 */
package com.calvinia.muscle.editor.config;

import android.os.Build;

import com.calvinia.muscle.editor.bean.CPUModelConfig;
import com.calvinia.muscle.editor.util.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PerformanceLevel {
    private static String cachedModel;

    /**
     * -1 means not yet detected; each tier query detects once on first use.
     */
    private static int level;

    static {
        File configDir = ConfigManager.configFileDir;
        level = -1;
    }

    public static String getDeviceModel() {
        if (cachedModel == null) {
            cachedModel = DeviceInfo.getCpuHardware();
            // Runs of spaces are removed so the string matches the list entries, e.g. "Qualcomm
            // Technologies, Inc SM8250" becomes "QualcommTechnologies,IncSM8250".
            cachedModel = cachedModel != null ? cachedModel.replaceAll(" +", "") : null;
        }
        return cachedModel;
    }

    private static List<String> getHighEndModels() {
        List<String> models = new ArrayList<>(50);
        models.add("HisiliconKirin9000E");
        models.add("HisiliconKirin9000");
        models.add("HisiliconKirin990E");
        models.add("HisiliconKirin990");
        models.add("HisiliconKirin985");
        models.add("HisiliconKirin980");
        models.add("HisiliconKirin970");
        models.add("HisiliconKirin810");
        models.add("HisiliconKirin820");
        models.add("kirin990E");
        models.add("kirin990");
        models.add("kirin985");
        models.add("kirin980");
        models.add("kirin970");
        models.add("kirin9000");
        models.add("kirin9000E");
        models.add("kirin820");
        models.add("kirin810");
        // This short entry matches any hardware string containing "qcom", so those devices land in
        // the high tier unless an earlier entry already matched.
        models.add("qcom");
        models.add("VenusbasedonQualcommTechnologies,IncSM8350");
        models.add("QualcommTechnologies,IncSM8350");
        models.add("QualcommTechnologies,IncKONA");
        models.add("QualcommTechnologies,IncSM8250");
        models.add("QualcommTechnologies,IncSM8250_Plus");
        models.add("QualcommTechnologies,IncSM8250AB");
        models.add("QualcommTechnologies,IncSM8250AC");
        models.add("QualcommTechnologies,IncSM8150_Plus");
        models.add("QualcommTechnologies,IncSM8150");
        models.add("QualcommTechnologies,IncSM8150P");
        models.add("QualcommTechnologies,IncSDM845");
        models.add("QualcommTechnologies,IncSDM730GAIE");
        models.add("QualcommTechnologies,IncSDM730");
        models.add("QualcommTechnologies,IncSDM768GAIE");
        models.add("QualcommTechnologies,IncSDM765");
        models.add("QualcommTechnologies,IncSDM765GATE");
        models.add("QualcommTechnologies,IncMSM8998");
        models.add("samsungexynos2100");
        models.add("SAMSUNGExynos9820");
        models.add("SAMSUNGExynos9810");
        models.add("SAMSUNGExynos990");
        models.add("SAMSUNGExynos9825");
        models.add("SAMSUNGExynos9820");
        models.add("SAMSUNGExynos980");
        models.add("SAMSUNGExynos1080");
        models.add("MT6893");
        models.add("MT6891Z");
        models.add("MT6889Z/CZA");
        models.add("MT6877");
        return models;
    }

    private static List<String> getMidEndModels() {
        List<String> models = new ArrayList<>(36);
        models.add("QualcommTechnologies,IncSDM636");
        models.add("QualcommTechnologies,IncSDM660");
        models.add("QualcommTechnologies,IncSDM665");
        models.add("QualcommTechnologies,IncSDM670");
        models.add("QualcommTechnologies,IncSDM675");
        models.add("QualcommTechnologies,IncMSM8996");
        models.add("QualcommTechnologies,IncMSM8996pro");
        models.add("QualcommTechnologies,IncSM7125");
        models.add("QualcommTechnologies,IncSM6150");
        models.add("QualcommTechnologies,IncMSM8976SG");
        models.add("QualcommTechnologies,IncSM7150");
        models.add("HisiliconKirin710");
        models.add("HisiliconKirin960");
        models.add("HisiliconKirin950");
        models.add("HisiliconKirin955");
        models.add("HisiliconKirin965");
        models.add("samsungexynos8890");
        models.add("SAMSUNGExynos8895");
        models.add("samsungexynos890");
        models.add("MT6885");
        models.add("MT6875");
        models.add("MT6873");
        models.add("MT6853");
        models.add("MTK6785");
        models.add("MT6771");
        models.add("MT6768");
        models.add("MT6762");
        models.add("MT6763");
        models.add("MT6785V/CC");
        return models;
    }

    public static boolean isHighLevel() {
        if (level == -1) {
            detectLevel();
        }
        return level == 3;
    }

    public static boolean isMediumLevel() {
        if (level == -1) {
            detectLevel();
        }
        return level == 1;
    }

    public static boolean isLowLevel() {
        if (level == -1) {
            detectLevel();
        }
        return level == 2;
    }

    public static boolean isSm7070() {
        String model = DeviceInfo.getDeviceModel();
        if (model == null) {
            model = "";
        }
        return model.equals("SM-A7070");
    }

    // 3 = listed high-end chip, 2 = listed mid-range chip, 1 = anything else
    private synchronized static void detectLevel() {
        String model = getDeviceModel();
        // Without a hardware string the tier is 1 and no list is checked.
        if (model == null) {
            level = 1;
            return;
        }
        CPUModelConfig cpuConfig = loadCpuConfig();
        if (cpuConfig == null) {
            cpuConfig = new CPUModelConfig();
        }
        cpuConfig.highList = cpuConfig.highList != null ? cpuConfig.highList : getHighEndModels();
        cpuConfig.mediumList = cpuConfig.mediumList != null ? cpuConfig.mediumList : getMidEndModels();
        // Matching ignores case and works both ways as substrings, e.g. "kirin990" matches a
        // hardware string "hisiliconkirin990"; an empty hardware string matches the first entry.
        model = model.toLowerCase();

        // The high list is checked first, so a string matching both lists counts as high.
        for (String highModel : cpuConfig.highList) {
            highModel = highModel.toLowerCase();
            if (highModel.contains(model) || model.contains(highModel)) {
                level = 3;
                return;
            }
        }

        for (String highModel : cpuConfig.mediumList) {
            highModel = highModel.toLowerCase();
            if (highModel.contains(model) || model.contains(highModel)) {
                level = 2;
                return;
            }
        }

        level = 1;
    }

    public static boolean isPbam00() {
        List<String> pbam00Models = new ArrayList<>(1);
        pbam00Models.add("PBAM00");
        String model = Build.MODEL;
        return model != null && pbam00Models.contains(model);
    }

    private static CPUModelConfig loadCpuConfig() {
        return null;
    }
}
