/*
 * Tests that bind menus into real view holders under a Robolectric RecyclerView and read back the
 * pro badge, the used dot, the item alpha and the selection. withMenus loads the beans into an
 * adapter, and bind creates and binds a fresh holder for one position. After each change to a bean
 * or adapter setting, the test binds again, so every assertion reads a newly bound view and not a
 * stale one.
 */
package com.calvinia.muscle.editor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The menu rules the panels rely on, through the menu adapters: the pro badge, the used dot,
 * disabled items, and a selection the panel's listener may veto.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {
    /**
     * Parent for every created holder, built on the Robolectric application context. Each test
     * instance gets its own.
     */
    private final RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());

    {
        // The instance initializer gives the parent a layout manager before any holder is created
        // against it.
        parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
    }

    /**
     * Passes a resizable ArrayList rather than the fixed-size Arrays.asList view. Returning the
     * same adapter as T keeps subclass methods such as setShowProBadge reachable without a cast.
     */
    private static <T extends MenuAdapter> T withMenus(T adapter, MenuBean... menus) {
        adapter.setData(new ArrayList<>(Arrays.asList(menus)));
        return adapter;
    }

    private View bind(MenuAdapter adapter, int position) {
        // Asks for the view type at this position so the holder matches the kind of item there,
        // such as the DivideMenuBean at position 0 in the used-dot test.
        ItemViewHolder<MenuBean> holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static int visibility(View item, int id) {
        return item.findViewById(id).getVisibility();
    }

    @Test
    public void proBadgeShowsOnlyOnProMenusWhileBadgesAreOn() {
        MenuBean pro = new MenuBean(1, "Pro", 0, true, "pro");
        MenuBean free = new MenuBean(2, "Free", 0, false, "free");
        DividedMenuAdapter adapter = withMenus(new DividedMenuAdapter(), pro, free);
        // Badges start off, so even a pro menu binds its badge as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, visibility(bind(adapter, 0), R.id.iv_pro));
        adapter.setShowProBadge(true);
        assertEquals(View.VISIBLE, visibility(bind(adapter, 0), R.id.iv_pro));
        // With badges on, the free menu at position 1 still keeps its badge hidden.
        assertEquals(View.INVISIBLE, visibility(bind(adapter, 1), R.id.iv_pro));
    }

    @Test
    public void usedDotFollowsTheUsedFlagUnlessUsedIsHidden() {
        MenuBean menu = new MenuBean(1, "Slim", 0, "slim");
        // The divider at position 0 pushes the menu to position 1, so the used dot is checked on
        // an item that follows a divider.
        DividedMenuAdapter adapter = withMenus(new DividedMenuAdapter(), new DivideMenuBean(), menu);
        assertEquals(View.INVISIBLE, visibility(bind(adapter, 1), R.id.iv_pro_dot));
        // The flag is changed on the bean itself, and the next bind picks it up with no call to
        // the adapter.
        menu.used = true;
        assertEquals(View.VISIBLE, visibility(bind(adapter, 1), R.id.iv_pro_dot));
        // setShowUsed(false) hides the dot even though menu.used is still true.
        adapter.setShowUsed(false);
        assertEquals(View.INVISIBLE, visibility(bind(adapter, 1), R.id.iv_pro_dot));
    }

    @Test
    public void aDisabledToggleMenuIsDimmedAndHidesItsUsedDot() {
        MenuBean menu = new MenuBean(5, "Auto", 0, "auto");
        menu.used = true;
        ToggleMenuAdapter adapter = withMenus(new ToggleMenuAdapter(), menu);
        View item = bind(adapter, 0);
        assertEquals(View.VISIBLE, visibility(item, R.id.iv_pro_dot));
        assertEquals(1f, item.getAlpha(), 0f);
        // Disables by id, and 5 is this menu's id. After a rebind the item sits at alpha 0.5 and
        // its dot is hidden, even though used stays true.
        adapter.setItemEnabled(5, false);
        item = bind(adapter, 0);
        assertEquals(View.INVISIBLE, visibility(item, R.id.iv_pro_dot));
        assertEquals(0.5f, item.getAlpha(), 0f);
    }

    @Test
    public void aTapSelectsOnlyWhenTheListenerAgreesAndATapOnTheSelectedMenuIsIgnored() {
        MenuBean menu = new MenuBean(3, "Belly", 0, "belly");
        ToggleMenuAdapter adapter = withMenus(new ToggleMenuAdapter(), menu);
        List<Integer> asked = new ArrayList<>();
        // A one-element array lets the lambda read a value the test changes later, since captured
        // locals must be effectively final.
        boolean[] allow = {false};
        adapter.setOnItemSelectListener((position, item, isClick) -> {
            asked.add(position);
            return allow[0];
        });
        View item = bind(adapter, 0);
        // The listener is asked for position 0 and returns false, so nothing is selected.
        item.performClick();
        assertNull(adapter.getSelectedItem());
        allow[0] = true;
        item.performClick();
        assertSame(menu, adapter.getSelectedItem());
        // A tap on the menu that is already selected never reaches the listener, so asked ends
        // with just the two earlier calls.
        item.performClick();
        assertEquals(Arrays.asList(0, 0), asked);
    }

    @Test
    public void selectByIdSelectsTheMenuWithThatId() {
        MenuBean a = new MenuBean(1, "A", 0, "a"), b = new MenuBean(2, "B", 0, "b");
        MenuAdapter adapter = withMenus(new MenuAdapter(), a, b);
        // Id 2 belongs to b at position 1, so the lookup goes by id and not by position.
        adapter.selectById(2, false);
        assertSame(b, adapter.getSelectedItem());
    }
}
