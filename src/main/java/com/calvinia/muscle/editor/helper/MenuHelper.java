/*
 * Hands the caller's list straight to ListUtils.addBeautyBody; no menu entries are built in this
 * class.
 */
package com.calvinia.muscle.editor.helper;

import com.calvinia.muscle.editor.bean.MenuBean;

import java.util.List;

/**
 * The body-shape menu of the video auto body panel.
 */
public class MenuHelper {

    public static void addBeautyBodyMenus(List<MenuBean> menus) {
        ListUtils.addBeautyBody(menus);
    }
}
