/*
 * Ties each feature that has a tutorial to its config tag and its analytics suffix; callers read
 * them through getTag and getEvent.
 */
package com.calvinia.muscle.editor.bean;

/**
 * The features that have a tutorial video. The tag matches the "tag" of an entry in the tutorial
 * config; the event is the suffix used in analytics events.
 */
public enum Tutorials {
    SLIM("slim", "slim"),
    WAIST("waist", "waist"),
    BELLY("belly", "belly"),
    HIP("hip", "hip"),
    LEGS("legs", "legs"),
    ARMS("arms", "arms"),
    TALLER("taller", "taller"),
    BODIES("bodies", "bodies"),
    /**
     * Tag and event can differ: the tag keeps its underscores while the event drops them, and
     * MUSCLE_ENHANCER shortens to "muscle", so each must be read from its own getter and a new
     * constant needs a tag that exists in the tutorial config.
     */
    BODY_PERFECTION("body_perfection", "bodyperfection"),
    MUSCLE_ENHANCER("muscle_enhancer", "muscle"),
    ABS("abs", "abs"),
    PECTORALS("pectorals", "pectorals"),
    TATTOO("tattoo", "tattoo"),
    BEARD("beard", "beard"),
    FACES("faces", "faces"),
    FACIAL_FEATURES("facial_features", "facialfeatures"),
    BEAUTIFY_FACE("beautify_face", "beautify"),
    TOUCH_UP("touch_up", "touchup"),
    SKIN("skin", "skin"),
    RESHAPE_BODY("reshape_body", "reshapebody"),
    RESHAPE_FACE("reshape_face", "reshapeface");

    private final String tag;
    private final String event;

    Tutorials(String tag, String event) {
        this.tag = tag;
        this.event = event;
    }

    public String getTag() {
        return tag;
    }

    public String getEvent() {
        return event;
    }
}
