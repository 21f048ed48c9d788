/*
 * Provides the bundled sample model videos. init creates a private model folder and copies the
 * model asset folder into it. defaultModels then describes three of those files by name, local
 * path and dimensions.
 */
package com.calvinia.muscle.editor.config;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.ModelBean;
import com.calvinia.muscle.editor.util.AssetFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModelFiles {

    private static final File filesDir = App.appContext.getFilesDir();
    private static final File modelDir = new File(filesDir, "model");

    private static void ensureModelDir() {
        if (!modelDir.exists()) {
            modelDir.mkdirs();
        }
    }

    /**
     * The paths point into the copied folder, so the files exist only after init has run. Each
     * call builds new beans.
     */
    public static List<ModelBean> defaultModels() {
        List<ModelBean> models = new ArrayList<>(5);
        models.add(new ModelBean("model_1.mp4", modelFile("model_1.mp4").getPath(), 1080, 1920, true, 4000));
        models.add(new ModelBean("model_2.mp4", modelFile("model_2.mp4").getPath(), 1920, 1080, true, 3500));
        models.add(new ModelBean("model_3.mp4", modelFile("model_3.mp4").getPath(), 1080, 1920, true, 4000));
        return models;
    }

    public static void init() {
        ensureModelDir();
        registerModelDir();
    }

    private static void registerModelDir() {
        AssetFileReader.copyAssetDir("model", modelDir.getPath());
    }

    public static File modelFile(String fileName) {
        return new File(modelDir, fileName);
    }

}
