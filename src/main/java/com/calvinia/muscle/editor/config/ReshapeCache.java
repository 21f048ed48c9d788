/*
 * Stores reshape vertex data as JSON files in a reshape_cache folder under the app cache
 * directory. Reads and writes run on a background thread and report through ReshapeCallback.
 */
package com.calvinia.muscle.editor.config;

import com.alibaba.fastjson.JSON;
import com.prilaren.utils.FileUtil;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.io.File;

public class ReshapeCache {

    private static final String cacheDir = App.appContext.getCacheDir() + File.separator + "reshape_cache";

    public interface ReshapeCallback {
        void onResult(String name, byte[] ret);
    }

    /**
     * The callback runs on the background thread and receives null when the file is missing or
     * when reading or parsing fails.
     */
    public static void load(String name, ReshapeCallback callback) {
        ThreadUtils.runBackground(() -> {
            try {
                String filePath = cacheDir + File.separator + name;
                File file = new File(filePath);
                byte[] b = null;
                if (file.exists()) {
                    String content = FileUtil.readString(file.getPath());
                    b = JSON.parseObject(content, byte[].class);
                }
                if (callback != null) {
                    callback.onResult(name, b);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onResult(name, null);
                }
            }
        });
    }

    /**
     * The file name comes from the current time in milliseconds. The callback receives that name
     * and the original bytes even when writing fails, so it cannot tell success from failure.
     */
    public static void save(byte[] vertexInfo, ReshapeCallback callback) {
        ThreadUtils.runBackground(() -> {
            String name = System.currentTimeMillis() + ".json";
            try {
                String content = JSON.toJSONString(vertexInfo);
                FileUtil.writeString(content, cacheDir + File.separator + name);
                if (callback != null) {
                    callback.onResult(name, vertexInfo);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onResult(name, vertexInfo);
                }
            }
        });
    }

}
