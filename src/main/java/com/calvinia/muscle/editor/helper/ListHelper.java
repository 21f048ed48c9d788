/*
 * Builds the photo editor's MenuBean lists from the shared builders in ListUtils. loadMenus fills
 * the main menu and gathers every sub menu, and hasMenu searches a lazily built copy. The
 * per-panel methods append fixed entries in display order. Several of them only forward to
 * ListUtils, so the photo and video editors share those entries and ids. Where a panel reads
 * entries by position, the order here must stay as it is.
 */
package com.calvinia.muscle.editor.helper;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.AttachableMenu;
import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.MultiStateMenuBean;
import com.calvinia.muscle.editor.bean.NotClickableMenu;
import com.calvinia.muscle.editor.bitmap.reshape.FaceReshapeType;

import java.util.ArrayList;
import java.util.List;

import static com.calvinia.muscle.editor.helper.ListUtils.addAutoManual;
import static com.calvinia.muscle.editor.helper.ListUtils.list;
import static com.calvinia.muscle.editor.helper.ListUtils.menu;
import static com.calvinia.muscle.editor.helper.ListUtils.pro;
import static com.calvinia.muscle.editor.helper.ListUtils.parent;
import static com.calvinia.muscle.editor.helper.ListUtils.string;

/**
 * The menus of the photo editor: the two-level main menu, whose ids are the keys of
 * ImageEditActivity's panel map, and the menu of each photo panel. Lists are filled, never
 * cleared first.
 */
public class ListHelper {

    /**
     * Built on the first hasMenu call under the class lock, and never rebuilt after that.
     */
    private static List<MenuBean> mainMenus;

    /** The main menu (body 1, face 2, filter 5, adjust 6) into menus, every sub menu into subMenus. */
    public static void loadMenus(List<MenuBean> menus, List<MenuBean> subMenus) {
        // Abs and pectorals are built separately so that needToBilling can be set before they are
        // put into the list.
        MenuBean abs = menu(1001, string(R.string.menu_abs), "abs");
        abs.needToBilling = true;
        MenuBean pectorals = menu(1002, string(R.string.menu_pectorals), "chest");
        pectorals.needToBilling = true;
        // parent also appends the body entries to subMenus, so subMenus ends up with the body
        // entries first and the face entries after them.
        menus.add(parent(1, "Body", R.drawable.menu_body, "body", list(
                menu(42, "Auto", "auto"),
                menu(39, "Height", "height"),
                menu(8, "Slim", "slim"),
                menu(16, "Belly", "belly"),
                menu(13, "Chest", "muscle"),
                menu(40, "Arms", "arms"),
                menu(10, "Legs", "legs"),
                menu(11, "Hip", "hip"),
                menu(34, "Skin", "skin"),
                abs,
                pectorals,
                menu(20, string(R.string.menu_tattoo), "tattoo"),
                menu(4101, "Transform", "transform")), subMenus));
        menus.add(parent(2, "Face", R.drawable.menu_face, "face", list(
                menu(7, "Retouch", "retouch"),
                menu(14, "Touch up", "touchup"),
                menu(24, "Reshape", "reshape"),
                menu(48, string(R.string.menu_beard), "beard"),
                menu(4102, "Transform", "transform")), subMenus));
        menus.add(menu(5, "Filter", R.drawable.menu_filter, "filter"));
        menus.add(menu(6, "Adjust", R.drawable.menu_adjust, "editparams"));
    }

    /** Whether the photo editor has a main or sub menu with this id. */
    public static synchronized boolean hasMenu(int menuId) {
        // loadMenus reads string resources through App.appContext, so the first call needs the
        // application context to be set.
        if (mainMenus == null) {
            mainMenus = new ArrayList<>();
            loadMenus(mainMenus, new ArrayList<>());
        }
        // Searches main and sub menus at every depth, so both 1 and 1001 are found. Panel ids such
        // as 3001 are not in this tree.
        return ListUtils.contains(mainMenus, menuId);
    }

    public static void fillStereoMenus(List<MenuBean> menus) {
        ListUtils.addStereo(menus);
    }

    public static void addLegsMenus(List<MenuBean> menus) {
        // Auto 1002 and manual 1003, the same ids the video legs menu uses.
        addAutoManual(menus, 1002, 1003);
    }

    /**
     * Sticker tools: adjust (2263), eraser/brush (2265, its state 0 = eraser) and the one-shot
     * flips (2266 horizontal, 2267 vertical), which don't stay selected.
     */
    private static void addStickerTools(List<MenuBean> menus) {
        // Tattoo, beard, abs and pectorals all get this same list, so a change here reaches all
        // four.
        menus.add(menu(2263, "Adjust", "adjust"));
        menus.add(new AttachableMenu(2265, "Eraser", R.drawable.edit_icon_adjust_erase,
                "Brush", R.drawable.edit_icon_adjust_smear, false, "eraser"));
        // The divider separates the two lasting tools from the flips.
        menus.add(new DivideMenuBean());
        menus.add(new NotClickableMenu(2266, "Flip H", 0, false, "fliph"));
        menus.add(new NotClickableMenu(2267, "Flip V", 0, false, "flipv"));
    }

    /** Tattoo and beard. */
    public static void fillMenus(List<MenuBean> menus) {
        addStickerTools(menus);
    }

    /** Abs and pectorals stickers. */
    public static void populateMenus(List<MenuBean> menus) {
        addStickerTools(menus);
    }

    public static void fillWaistMenus(List<MenuBean> menus) {
        ListUtils.addSlim(menus);
    }

    /** Face reshape tabs with their entries. */
    public static void addFaceReshapeMenus(List<MenuBean> menus) {
        FaceReshapeType[] types = FaceReshapeType.values();
        String[] names = new String[types.length];
        for (FaceReshapeType type : types) {
            // Names are stored by ordinal, so the index that addFaceGroups sees for each name is
            // the type's ordinal, which becomes its menu id.
            names[type.ordinal()] = type.name();
        }
        ListUtils.addFaceGroups(menus, names);
    }

    /** Height (free stretch): auto-protect and manual areas. */
    public static void initStretchMenus(List<MenuBean> menus) {
        // Same ids as the video stretch menu, but without its direction entry, so auto sits at
        // position 0 here.
        menus.add(menu(3001, "Auto", R.drawable.tall_icon_auto_off, "auto"));
        menus.add(menu(3002, string(R.string.menu_free_stretch_manual), R.drawable.stretch_manual_close, "manual"));
    }

    /** Belly. */
    public static void addBellyMenus(List<MenuBean> menus) {
        addAutoManual(menus, 600, 601);
    }

    /** Arms: all arms, the four parts, then a custom area. */
    public static void initArmsMenus(List<MenuBean> menus) {
        menus.add(menu(3100, "All", "allarms"));
        menus.add(new DivideMenuBean());
        // Ids do not follow screen order: left upper is 3102 but is listed before left fore at
        // 3101.
        menus.add(menu(3102, "Left upper", "leftupperarm"));
        menus.add(menu(3101, "Left fore", "leftforearm"));
        menus.add(menu(3104, "Right upper", "rightupperarm"));
        menus.add(menu(3103, "Right fore", "rightforearm"));
        menus.add(new DivideMenuBean());
        menus.add(menu(3105, "Custom", "custom"));
    }

    public static void initReshapeMenus(List<MenuBean> menus) {
        menus.add(menu(2080, "Reshape", "reshape"));
        menus.add(menu(2081, "Refine", "refine"));
        menus.add(new MultiStateMenuBean(2082, "Resize", "pinch", 0, 0, 0));
        menus.add(menu(2083, "Restore", "restore"));
        // Built with pro, so unlike the entries above it carries the flag set to true.
        menus.add(pro(2084, "Freeze", "freeze"));
    }

    /** The freeze sub menu: back (5) at 0, a divider at 1, then freeze, erase, fill and clear. */
    public static void initFreezeMenus(List<MenuBean> menus) {
        // Ids 5 to 8 here repeat main menu ids, so they mean something only inside the freeze
        // panel.
        menus.add(menu(5, "Back", "back"));
        menus.add(new DivideMenuBean());
        menus.add(menu(6, "Freeze", "freeze"));
        menus.add(menu(7, "Erase", "erase"));
        menus.add(menu(8, "Fill", "fill"));
        menus.add(menu(9, "Clear", "clear"));
    }

    /** Hip. */
    public static void addHipMenus(List<MenuBean> menus) {
        addAutoManual(menus, 2010, 2011);
    }

    /** Auto body shapes. */
    public static void addBeautyBodyMenus(List<MenuBean> menus) {
        ListUtils.addBeautyBody(menus);
    }

    public static List<MenuBean> getToneMenuList() {
        // The photo list passes true, so vignette (1706) is added at the end, unlike the video
        // list.
        return ListUtils.tones(true);
    }

    /** Face retouch; 408 is the manual blemish tool, which has no strength. */
    public static void addRetouchMenus(List<MenuBean> menus) {
        menus.add(menu(400, "Smooth", "smooth"));
        menus.add(menu(405, "Acne", "acne"));
        menus.add(menu(408, "Blemish", "blemish"));
        menus.add(menu(406, "Texture", "texture"));
        menus.add(menu(410, "Even", "even"));
        menus.add(menu(402, "Eye bags", "eyebags"));
        menus.add(menu(403, "Nasolabial", "nasolabial"));
        menus.add(menu(407, "Matte", "matte"));
        // Teeth is the only entry in this list created with pro.
        menus.add(ListUtils.pro(401, "Teeth", "teeth"));
        menus.add(new DivideMenuBean());
        // The divider sets skin apart from the face retouch tools.
        menus.add(menu(414, "Skin", "skin"));
    }

    public static void initChestMenus(List<MenuBean> menus) {
        // Chest uses auto 800 and manual 801, the same ids as the video chest menu.
        addAutoManual(menus, 800, 801);
    }
}
