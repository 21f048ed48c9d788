/*
 * Each test writes a JSON file into ConfigManager.configFileDir and stores a version with
 * ConfigManager.putInt, then calls the loader and checks the beans it returns. The default locale
 * is captured per test instance and restored after each test, because banner selection depends on
 * it.
 */
package com.calvinia.muscle.editor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The config managers read a downloaded config (written here, as ConfigDownloader would leave it)
 * when its stored version is newer than the bundled one, and parse it into the beans.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadedConfigTest {
    /**
     * JUnit builds a new instance per test, so this holds the locale as it was before that test
     * ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Restores the locale so that Locale.US set by one test does not leak into the next.
        Locale.setDefault(locale);
    }

    /**
     * Creates the directory if it is missing and overwrites any earlier file of the same name,
     * writing UTF-8.
     */
    private static void writeConfig(String name, String json) throws IOException {
        ConfigManager.configFileDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(ConfigManager.configFileDir, name))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void bannersComeFromTheEntryForThisVersionAndCountry() throws IOException {
        Locale.setDefault(Locale.US);
        // Of the four entries, only the lower-case "us" one is expected under Locale.US, whose
        // country is "US". So the country match ignores case, and only that entry's banners are
        // returned.
        writeConfig("banner_config_beta_2.json", "["
                + "{\"minVersionCode\":20,\"bannerBeans\":[{\"name\":\"later\"}]},"
                + "{\"minVersionCode\":1,\"maxVersionCode\":0,\"bannerBeans\":[{\"name\":\"all\",\"menuId\":3}]},"
                + "{\"minVersionCode\":1,\"countries\":[\"DE\"],\"bannerBeans\":[{\"name\":\"de\"}]},"
                + "{\"minVersionCode\":1,\"countries\":[\"us\"],\"bannerBeans\":"
                + "[{\"name\":\"us\",\"menuId\":7,\"imagesName\":[\"us_en.webp\"]}]}]");
        ConfigManager.putInt("bannerVersion", 2);

        List<BannerConfig.BannerBean> banners = BannerManager.loadBannerConfig();
        assertEquals(1, banners.size());
        assertEquals("us", banners.get(0).name);
        assertEquals(7, banners.get(0).menuId);
        // imagesName is read through getImagesName, and the list keeps its JSON order.
        assertEquals("us_en.webp", banners.get(0).getImagesName().get(0));
    }

    @Test
    public void stickerGroupsHandTheirNameTypeAndColourToTheirStickers() throws IOException {
        writeConfig("tattoo_config.json", "[{\"name\":\"ink\",\"type\":\"tattoo\",\"color\":\"#112233\","
                + "\"stickers\":[{\"name\":\"t1\",\"imageName\":\"t1.png\",\"pro\":1},{\"name\":\"t2\"}]}]");
        ConfigManager.putInt("stickerVersionTattoo", 3);

        List<StickerGroup> groups = StickerConfigs.loadStickerGroups(StickerConfigs.StickerType.TATTOO);
        assertEquals(1, groups.size());
        StickerBean first = groups.get(0).stickers.get(0), second = groups.get(0).stickers.get(1);
        // The second sticker's JSON gives only a name. Its group name, type and colour come from
        // the enclosing group.
        assertEquals("ink", second.groupName);
        assertEquals("tattoo", second.type);
        assertEquals("#112233", second.colorStr);
        // "pro":1 counts as pro. The second sticker has no pro field and is not pro.
        assertTrue(first.proBean());
        assertEquals(false, second.proBean());
        // The material file is built from the sticker type's folder and the sticker's imageName.
        assertTrue(StickerConfigs.materialFile(first).getPath().endsWith("sticker/tattoo/materials/t1.png"));
    }

    @Test
    public void aDownloadedConfigThatIsNotNewerIsIgnored() throws IOException {
        writeConfig("beard_config.json", "[{\"name\":\"old\",\"stickers\":[]}]");
        // Version 0 is not newer, so the "old" group is ignored and the bundled config's single
        // group, "basic", is returned.
        ConfigManager.putInt("stickerVersionBeard", 0);
        List<StickerGroup> groups = StickerConfigs.loadStickerGroups(StickerConfigs.StickerType.BEARD);
        assertEquals(1, groups.size());
        assertEquals("basic", groups.get(0).name);
    }
}
