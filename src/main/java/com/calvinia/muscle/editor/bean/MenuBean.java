/*
 * Carries what a menu panel needs for one entry; the flags are public fields that panels set and
 * read directly, with no change notice.
 */
package com.calvinia.muscle.editor.bean;

import java.util.List;

/**
 * One entry of an edit menu: its id, the shown name and icon, the name used in analytics events,
 * and the flags the panels keep on it (pro feature, used in the current edit, opens billing).
 * A top menu may hold sub menus.
 */
public class MenuBean {
    public int id;
    public String name;
    public int iconId;
    public String innerName;
    public boolean pro;
    public boolean used;
    public boolean needToBilling;
    public List<MenuBean> subMenuBeans;

    public MenuBean() {
    }

    public MenuBean(int id, String name, int iconId, String innerName) {
        // Entries built this way are not pro unless pro is set afterwards.
        this(id, name, iconId, false, innerName);
    }

    public MenuBean(int id, String name, int iconId, boolean pro, String innerName) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.pro = pro;
        this.innerName = innerName;
    }

    public boolean hasSubMenus() {
        // False for both a null list and an empty one.
        return subMenuBeans != null && !subMenuBeans.isEmpty();
    }

    /**
     * True while any sub menu that is a pro feature is marked used.
     */
    public boolean isSubMenusUsedPro() {
        // A null list gives false, and null entries inside the list are skipped rather than
        // failing.
        if (subMenuBeans == null) return false;
        for (MenuBean sub : subMenuBeans) {
            if (sub != null && sub.pro && sub.used) return true;
        }
        return false;
    }
}
