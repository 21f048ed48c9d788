/*
 * Static helpers that query the device: model, CPU hardware name, total and available RAM, free
 * external storage, Java heap headroom and region. The hardware name and total RAM are computed
 * once and kept in static fields. The RAM queries need App.appContext to be set.
 */
package com.calvinia.muscle.editor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.calvinia.muscle.editor.App;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * 获得设备信息
 */
public class DeviceInfo {
    private static int cachedRamGb;
    private static String cachedHardware;

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static boolean isTabletDevice() {
        return false;
    }

    public static String getCpuHardware() {
        if (cachedHardware != null) {
            return cachedHardware;
        }

        FileReader fr;
        try {
            String line;
            fr = new FileReader("/proc/cpuinfo");

            BufferedReader br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                // Each matching line overwrites the one before, so the last line containing
                // "Hardware" wins; only its text after the first colon is kept.
                if (line.contains("Hardware")) {
                    cachedHardware = line.split(":")[1];
                }
            }
            br.close();
        } catch (Exception ignored) {
        } finally {
            // Runs even after an exception, so an unreadable /proc/cpuinfo falls back to
            // Build.HARDWARE.
            cachedHardware = cachedHardware != null ? cachedHardware : Build.HARDWARE;
        }

        if (cachedHardware != null) {
            // Strips every "vendor" substring and the surrounding whitespace from whichever value
            // was chosen.
            cachedHardware = cachedHardware.replace("vendor", "").trim();
        }
        return cachedHardware;
    }

    /**
     * 获取RAM
     */
    public static int getTotalRamGb() {
        // The cache is used only when positive, so a result of 0 is recomputed on every call.
        if (cachedRamGb > 0) {
            return cachedRamGb;
        }

        int ramGb = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) App.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(memInfo);

            // Counts in units of 10^9 bytes: 5,800,000,000 bytes gives 5.8, rounded to 6.
            ramGb = Math.round(memInfo.totalMem * 1F / 1000 / 1000 / 1000);
        } else {
            FileReader fr;

            try {
                fr = new FileReader("/proc/meminfo");
                BufferedReader br = new BufferedReader(fr, 2048);
                String memoryLine = br.readLine();
                String[] memoryParts = memoryLine.split("\\s+");
                for (String part : memoryParts) {
                    Log.i(memoryLine, part + "\t");
                }

                // Takes the number from the first line, e.g. "MemTotal: 3891256 kB" gives 3891256,
                // and 3891256/1024/1024 = 3.71 truncates to 3. On failure the default of 2 stays.
                int ramKb = Integer.valueOf(memoryParts[1]);
                br.close();
                ramGb = (int) (ramKb * 1F / 1024 / 1024);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        cachedRamGb = ramGb;
        return ramGb;
    }

    public static long getFreeStorageBytes() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Block size times available blocks. If the query fails, Long.MAX_VALUE means
            // unknown storage is treated as unlimited.
            return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Long.MAX_VALUE;
    }

    public static float getAvailableRamGb() {
        ActivityManager activityManager = (ActivityManager) App.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        return outInfo.availMem / 1024f / 1024 / 1024;
    } // 获取os的ram

    public static long getAvailableJavaMemoryMb() {
        // The heap still obtainable is the part not yet grown (max - total) plus the free space in
        // the current heap, e.g. 512 MiB max, 200 total and 50 free gives 362 MiB.
        long availableMemory = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) +
                Runtime.getRuntime().freeMemory();
        return (long) (availableMemory / 1048576f);
    } // 获取java可分配的ram

    public static boolean isChineseRegion() {
        // Both checks read Locale.getDefault(); the country is compared by its display name, which
        // getDisplayCountry() renders in that same locale's language.
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) && "中国".equals(Locale.getDefault().getDisplayCountry());
    }

    /**
     * The home screen shows the one-line "Body Beauty"/"Face Beauty" labels instead of the
     * two-line ones where the short split words don't fit the language: the Chinese region.
     */
    public static boolean useBeautyLabels() {
        return isChineseRegion();
    }
}
