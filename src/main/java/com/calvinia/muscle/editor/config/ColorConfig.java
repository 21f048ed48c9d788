/*
 * Holds the fixed hex color used as the default background.
 */
package com.calvinia.muscle.editor.config;

/**
 * 颜色配置处理
 */
public class ColorConfig {
    public static String defaultBackgroundColor() {
        return "#fff8d9";
    }
}
