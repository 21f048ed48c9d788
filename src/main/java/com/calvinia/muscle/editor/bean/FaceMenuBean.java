/*
 * A menu entry for a face shape that adds the half-face flag to the MenuBean fields it passes to
 * super.
 */
package com.calvinia.muscle.editor.bean;

/**
 * A face shape menu; supportHalfFace tells whether its left and right sides can be edited apart.
 */
public class FaceMenuBean extends MenuBean {
    public boolean supportHalfFace;

    public FaceMenuBean(int id, String name, int iconId, boolean pro, String innerName,
                        boolean supportHalfFace) {
        super(id, name, iconId, pro, innerName);
        this.supportHalfFace = supportHalfFace;
    }
}
