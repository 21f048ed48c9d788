/*
 * Checks that a top menu's isSubMenusUsedPro depends on which of its sub menus are used.
 */
package com.calvinia.muscle.editor.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class MenuBeanTest {

    @Test
    public void aTopMenuCountsAsUsedProOnlyWhileAProSubMenuIsUsed() {
        // EditActivity.updateMenuUsed keeps the top menu's used dot on through this.
        MenuBean top = new MenuBean(1, "Body", 0, "body");
        MenuBean free = new MenuBean(2, "Free", 0, false, "free");
        MenuBean pro = new MenuBean(3, "Pro", 0, true, "pro");
        top.subMenuBeans = Arrays.asList(free, pro);
        free.used = true;
        // A used sub menu that isn't pro leaves the result false.
        assertFalse(top.isSubMenusUsedPro());
        pro.used = true;
        assertTrue(top.isSubMenusUsedPro());
    }
}
