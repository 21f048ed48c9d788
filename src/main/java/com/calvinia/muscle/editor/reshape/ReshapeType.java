/*
 * Lists the reshape tools and classifies them through static predicates: brush tools versus mask
 * tools, the zoom tool, and which mask tools add or remove. Each constant carries a mutable brush
 * radius.
 */
package com.calvinia.muscle.editor.reshape;

/**
 * The tools of the reshape panel, in the order of its main menu: four brush tools that move the
 * picture, then the mask tools (freeze paints the protected area, erase removes it, fill and
 * clear act on the whole mask). Each keeps its own brush radius, a fraction of the picture width.
 */
public enum ReshapeType {
    RESHAPE, REFINE, RESIZE, RESTORE, FREEZE, ERASE, FILL, CLEAR;

    /**
     * Enum constants are single instances, so a radius set here is shared by every user for the
     * life of the process. The default on a 1080-pixel-wide picture is about 47 pixels.
     */
    private float radius = 0.0435f;

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * The brush tools that deform the picture, as opposed to the mask tools.
     */
    public static boolean isReshapeMode(ReshapeType type) {
        // This is true exactly for the first four constants; the mask tools return false.
        return type == RESHAPE || type == REFINE || type == RESIZE || type == RESTORE;
    }

    /**
     * The pinch tool, which shows the zoom toggle instead of the size bar.
     */
    public static boolean isZoomType(ReshapeType type) {
        return type == RESIZE;
    }

    /**
     * Tools that add to the freeze mask.
     */
    public static boolean isFreeze(ReshapeType type) {
        // FILL counts as adding to the mask even though it works on the whole mask rather than
        // with the brush.
        return type == FREEZE || type == FILL;
    }

    /**
     * Fill works on the mask as the freeze brush does.
     */
    public static boolean mapsToFreeze(ReshapeType type) {
        // Only FILL maps to freeze; FREEZE itself returns false here.
        return type == FILL;
    }

    /**
     * Clear works on the mask as the erase brush does.
     */
    public static boolean mapsToErase(ReshapeType type) {
        // Only CLEAR maps to erase; ERASE itself returns false here.
        return type == CLEAR;
    }
}
