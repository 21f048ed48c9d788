/*
 * Holds the package-private builders that ListHelper reuses, and the video editor's own lists.
 * Each builder call creates a new MenuBean, so separate lists never share entries, except through
 * parent's flat list. addFaceGroups derives tabs and ids from FaceReshapeType names and ordinals,
 * so renaming or reordering that enum changes the face menu and its ids. The lazily built
 * mainMenus answers hasMenu for the video editor only, apart from the one in ListHelper.
 */
package com.calvinia.muscle.editor.helper;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.FaceMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bitmap.reshape.FaceReshapeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The menus of the video editor: the two-level main menu (body, face, filter, adjust) and the
 * menu of each video panel. Ids are the ones the panels and EditActivity switch on; the
 * innerName is the short name used in analytics events. Lists are filled, never cleared first.
 */
public class ListUtils {

    // ---- shared builders, also used by ListHelper and MenuHelper ----

    static MenuBean menu(int id, String name, String innerName) {
        // A plain entry has icon 0 and the flag false; pro builds the same entry with the flag
        // true.
        return new MenuBean(id, name, 0, false, innerName);
    }

    static MenuBean menu(int id, String name, int iconId, String innerName) {
        return new MenuBean(id, name, iconId, false, innerName);
    }

    static MenuBean pro(int id, String name, String innerName) {
        return new MenuBean(id, name, 0, true, innerName);
    }

    static MenuBean parent(int id, String name, int iconId, String innerName, List<MenuBean> subs, List<MenuBean> allSubs) {
        MenuBean bean = menu(id, name, iconId, innerName);
        bean.subMenuBeans = subs;
        // The same bean objects go into both the parent and the flat list, not copies, so a change
        // to one bean shows in both.
        allSubs.addAll(subs);
        return bean;
    }

    static String string(int resId) {
        // Needs App.appContext to be set; while it is null, this call throws a
        // NullPointerException.
        return App.appContext.getString(resId);
    }

    static List<MenuBean> list(MenuBean... beans) {
        // Returns a growable ArrayList, so callers such as tones can append to it.
        List<MenuBean> list = new ArrayList<>(beans.length);
        for (MenuBean bean : beans) {
            list.add(bean);
        }
        return list;
    }

    static boolean contains(List<MenuBean> menus, int menuId) {
        for (MenuBean bean : menus) {
            // Depth first: an entry's own id is checked before its sub menus, and the first match
            // at any depth returns.
            if (bean.id == menuId) {
                return true;
            }
            if (bean.subMenuBeans != null && contains(bean.subMenuBeans, menuId)) {
                return true;
            }
        }
        return false;
    }

    /** "RESHAPE_TYPE_SHAPE_OVAL" part "SHAPE_OVAL" shown as "Shape oval". */
    static String title(String part) {
        // Locale.US keeps the lowercasing independent of the device language; only the first
        // letter is raised again.
        String s = part.replace('_', ' ').toLowerCase(Locale.US);
        // An empty part stays empty instead of failing on charAt(0).
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Face reshape tabs from the reshape types: a type named RESHAPE_TYPE_X is the tab of group X
     * and every RESHAPE_TYPE_X_Y is an entry of that tab, its id the type's ordinal. Only face
     * shapes act on the whole face; the other entries can be applied to one half.
     */
    static void addFaceGroups(List<MenuBean> tabs, String[] names) {
        final String prefix = "RESHAPE_TYPE_";
        Map<String, MenuBean> byGroup = new HashMap<>();
        for (int ordinal = 0; ordinal < names.length; ordinal++) {
            // Names without the prefix get no entry but still use up their ordinal, so the ids of
            // later entries do not change.
            if (!names[ordinal].startsWith(prefix)) {
                continue;
            }
            String part = names[ordinal].substring(prefix.length());
            int cut = part.indexOf('_');
            // The group is the first word after the prefix: SHAPE_OVAL gives group SHAPE and entry
            // OVAL. A name with no further underscore is the group's own type.
            String group = cut < 0 ? part : part.substring(0, cut);
            MenuBean tab = byGroup.get(group);
            if (tab == null) {
                // A group without a type of its own gets an id outside the ordinals.
                tab = menu(cut < 0 ? ordinal : 1000 + ordinal, title(group), group.toLowerCase(Locale.US));
                tab.subMenuBeans = new ArrayList<>();
                byGroup.put(group, tab);
                // Tabs are appended in the order of their first type; the map only looks them up.
                tabs.add(tab);
            } else if (cut < 0) {
                // A later plain group type replaces the placeholder id. For example, SHAPE_OVAL at
                // ordinal 3 followed by SHAPE at ordinal 7 gives the tab 1003 first and then 7.
                tab.id = ordinal;
            }
            if (cut >= 0) {
                String sub = part.substring(cut + 1);
                // The innerName is the whole part in lowercase, such as "shape_oval".
                tab.subMenuBeans.add(new FaceMenuBean(ordinal, title(sub), 0, false,
                        part.toLowerCase(Locale.US), !"SHAPE".equals(group)));
            }
        }
    }

    static void addStereo(List<MenuBean> menus) {
        menus.add(menu(1900, "One-key", "onekey"));
        menus.add(new DivideMenuBean());
        menus.add(pro(1901, "Brow", "brow"));
        menus.add(pro(1902, "Nose", "nose"));
        menus.add(pro(1903, "Mouth", "mouth"));
        menus.add(pro(1904, "Forehead", "forehead"));
        menus.add(pro(1905, "Cheek", "cheek"));
        menus.add(pro(1906, "Jaw", "jaw"));
    }

    static void addAutoManual(List<MenuBean> menus, int autoId, int manualId) {
        menus.add(menu(autoId, "Auto", "auto"));
        menus.add(menu(manualId, "Manual", "manual"));
    }

    static void addSlim(List<MenuBean> menus) {
        // Auto modes 0..3 are 1201, 1203, 1200 and 1202 (see WaistPanel.autoModeOf).
        menus.add(menu(1201, "Slim 1", "slim1"));
        menus.add(menu(1203, "Slim 2", "slim2"));
        menus.add(menu(1200, "Slim 3", "slim3"));
        menus.add(menu(1202, "Slim 4", "slim4"));
        menus.add(new DivideMenuBean());
        menus.add(menu(1204, "Manual", "manual"));
    }

    static List<MenuBean> tones(boolean withVignette) {
        // Builds the same thirteen tones for both editors; only vignette depends on the flag.
        List<MenuBean> menus = list(
                menu(1600, "Brightness", "brightness"),
                menu(1601, "Contrast", "contrast"),
                menu(1602, "Saturation", "saturation"),
                menu(1701, "Exposure", "exposure"),
                menu(1605, "Ambiance", "ambiance"),
                menu(1606, "Highlights", "highlights"),
                menu(1607, "Shadows", "shadows"),
                menu(1609, "Temperature", "temperature"),
                menu(1702, "Hue", "hue"),
                menu(1604, "Sharpen", "sharpen"),
                menu(1603, "Structure", "structure"),
                menu(1700, "Grain", "grain"),
                menu(1705, "Fade", "fade"));
        if (withVignette) {
            menus.add(menu(1706, "Vignette", "vignette"));
        }
        return menus;
    }

    static void addBeautyBody(List<MenuBean> menus) {
        // BeautyBodyPanel relies on this order: 3400, 3402, 3403 at positions 0, 1, 2.
        menus.add(menu(3400, "Natural", "natural"));
        menus.add(pro(3402, "Banana", "banana"));
        menus.add(pro(3403, "Top", "top"));
    }

    // ---- video editor ----

    private static List<MenuBean> mainMenus;

    /** The main menu (body 1, face 2, filter 5, adjust 6) into menus, every sub menu into subMenus. */
    public static void fillMenus(List<MenuBean> menus, List<MenuBean> subMenus) {
        // Same Body and Face ids as the photo editor, but without arms, tattoo, abs, pectorals,
        // beard and transform. The chest entry is named Muscle here and comes before Legs, which
        // follows Hip.
        menus.add(parent(1, "Body", R.drawable.menu_body, "body", list(
                menu(42, "Auto", "auto"),
                menu(39, "Height", "height"),
                menu(8, "Slim", "slim"),
                menu(16, "Belly", "belly"),
                menu(13, "Muscle", "muscle"),
                menu(11, "Hip", "hip"),
                menu(10, "Legs", "legs"),
                menu(34, "Skin", "skin")), subMenus));
        menus.add(parent(2, "Face", R.drawable.menu_face, "face", list(
                menu(7, "Retouch", "retouch"),
                menu(14, "Touch up", "touchup"),
                menu(24, "Reshape", "reshape")), subMenus));
        menus.add(menu(5, "Filter", R.drawable.menu_filter, "filter"));
        menus.add(menu(6, "Adjust", R.drawable.menu_adjust, "editparams"));
    }

    /** Whether the video editor has a main or sub menu with this id. */
    public static synchronized boolean hasMenu(int menuId) {
        // Built once on first use under the class lock, separately from ListHelper's copy, so each
        // editor answers only for its own menu.
        if (mainMenus == null) {
            mainMenus = new ArrayList<>();
            fillMenus(mainMenus, new ArrayList<>());
        }
        return contains(mainMenus, menuId);
    }

    public static void addStereoMenus(List<MenuBean> menus) {
        addStereo(menus);
    }

    public static void addFaceMenus(List<MenuBean> menus) {
        // Same ordinal-indexed name array as ListHelper.addFaceReshapeMenus, so both editors get
        // identical reshape tabs and ids.
        FaceReshapeType[] types = FaceReshapeType.values();
        String[] names = new String[types.length];
        for (FaceReshapeType type : types) {
            names[type.ordinal()] = type.name();
        }
        addFaceGroups(menus, names);
    }

    /** Belly. */
    public static void ensureList(List<MenuBean> menus) {
        // Adds the belly entries, auto 600 and manual 601, the same ids as
        // ListHelper.addBellyMenus.
        addAutoManual(menus, 600, 601);
    }

    public static List<MenuBean> getToneMenus() {
        // Passes false, so the video tone list has no vignette.
        return tones(false);
    }

    public static void addSlimMenus(List<MenuBean> menus) {
        addSlim(menus);
    }

    /** Face retouch. */
    public static void initBeautyMenus(List<MenuBean> menus) {
        // The video retouch list has no acne, blemish or even tools, has more entries built with
        // pro, and has no divider before skin.
        menus.add(menu(400, "Smooth", "smooth"));
        menus.add(menu(406, "Texture", "texture"));
        menus.add(menu(402, "Eye bags", "eyebags"));
        menus.add(menu(403, "Nasolabial", "nasolabial"));
        menus.add(menu(407, "Matte", "matte"));
        menus.add(pro(401, "Teeth", "teeth"));
        menus.add(pro(2200, "Bright eyes", "brighteyes"));
        menus.add(pro(411, "Lips", "lips"));
        menus.add(pro(409, "Highlight", "highlight"));
        menus.add(pro(413, "Tuning", "tuning"));
        menus.add(menu(414, "Skin", "skin"));
    }

    public static void addChestMenus(List<MenuBean> menus) {
        addAutoManual(menus, 800, 801);
    }

    public static void addFreeStretchMenus(List<MenuBean> menus) {
        // Direction comes first, so auto and manual sit at positions 1 and 2 here but at 0 and 1
        // in the photo stretch menu.
        menus.add(menu(3000, "Direction", R.drawable.stretch_icon_direction_un_down, "direction"));
        menus.add(menu(3001, "Auto", R.drawable.tall_icon_auto_off, "auto"));
        menus.add(menu(3002, string(R.string.menu_free_stretch_manual), R.drawable.stretch_manual_close, "manual"));
    }

    /** Legs. */
    public static void initialize(List<MenuBean> menus) {
        // Adds the legs entries, auto 1002 and manual 1003, the same ids as
        // ListHelper.addLegsMenus.
        addAutoManual(menus, 1002, 1003);
    }
}
