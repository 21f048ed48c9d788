/*
 * Appends the hip panel's two entries, auto then manual, to a list the caller owns, without
 * clearing it first. The two public ids let callers tell the entries apart.
 */
package com.calvinia.muscle.editor.data;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.MenuBean;

import java.util.List;

/**
 * Menu lists of the video panels.
 */
public class MenuData {
    public static final int BUTT_AUTO = 2010;
    public static final int BUTT_MANUAL = 2011;

    /**
     * The hip panel's menus: the automatic lift of the whole body (2010) and the manual area (2011).
     */
    public static void addButtMenus(List<MenuBean> menus) {
        menus.add(new MenuBean(BUTT_AUTO, "Auto", R.drawable.ph_icon, false, "auto"));
        menus.add(new MenuBean(BUTT_MANUAL, "Manual", R.drawable.ph_icon, true, "manual"));
    }
}
