/*
 * Checks ResourceManager and ResourcePaths lookups for the app "shop" against files copied into
 * app folders. Before each test the shipped $defaultApp and the test's shop app are copied into
 * place, shop is made current, and the resource cache is cleared. Anything shop lacks must come
 * from $defaultApp. Strings follow the default locale and drawables follow StorageManager's
 * density label.
 */
package com.obrolio.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage2.AppFiles;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

/**
 * Strings, layouts, styles and drawables of the current app, by locale and density, falling back
 * to the shipped default app (src/main/assets-src/$defaultApp).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceLookupTest {

    /**
     * The app whose folder receives /shop/shop and which becomes the current app.
     */
    private final ObrolioApp shop = new ObrolioApp("shop");

    @Before
    public void deploy() throws Exception {
        // The default app is copied from the source tree, so the test runs from the module
        // directory.
        FileUtils.copyDirectory(new File("src/main/assets-src/$defaultApp"), AppFiles.INSTANCE.getAppFolder(new ObrolioApp("$defaultApp")));
        FileUtils.copyDirectory(new File(getClass().getResource("/shop/shop").toURI()), AppFiles.INSTANCE.getAppFolder(shop));
        ObrolioLauncherApplication.getInstance().setCurrentApp(shop);
        StorageManager.init(RuntimeEnvironment.getApplication());
        // Clearing the cache keeps lookups from an earlier test, in another locale, from being
        // returned.
        ResourceCache.getInstance().clearExcept(null);
    }

    @After
    public void resetLocale() {
        // The German test changes the JVM-wide default locale, so it is set back to English after
        // each test.
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void findsTheAppsResourceOrElseTheDefaultAppsOne() {
        ResourceManager resources = ResourceManager.getInstance();
        assertEquals("Shop", resources.loadString(shop, "@string/title"));
        // shop has no noApp string, so this text is the default app's.
        assertEquals("No app is open.", resources.loadString(shop, "@string/noApp"));
        assertTrue(resources.loadLayout("shop.xml").contains("@+id/shop"));
        // main.xml is not in shop, so the layout comes from the default app.
        assertTrue(resources.loadLayout("main.xml").contains("@string/appName"));
        assertEquals("24sp", resources.loadStyle("@style/Title").getAttributeValues().get("android:textSize"));
    }

    @Test
    public void followsTheLocaleAndTheDensity() throws Exception {
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Keine App geöffnet.", ResourceManager.getInstance().loadString(shop, "@string/noApp"));

        File app = AppFiles.INSTANCE.getAppFolder(shop);
        // Empty files are enough, since only the path is checked; with both densities present the
        // label decides.
        FileUtils.touch(new File(app, "drawable-hdpi/icon.png"));
        FileUtils.touch(new File(app, "drawable-xhdpi/icon.png"));
        StorageManager.getInstance().densityLabel = "xhdpi";
        assertEquals(new File(app, "drawable-xhdpi/icon.png").getAbsolutePath(), ResourcePaths.getDrawablePath("shop", "@drawable/icon"));
    }
}
