/*
 * Checks that deploying a zipped set replaces the installed one only when its app_version is
 * newer, and that a deployment also clears the app's resource cache. shopZip builds each zip from
 * the shop test set with a chosen version. The test reads each outcome from whether
 * layout/shop.xml exists in the app folder.
 */
package com.obrolio.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.resources.ResourceCache;
import com.obrolio.storage2.AppFiles;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Deploying a configuration set zip: the version check against the installed set, unzipping into
 * apps/<appId> and loading it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSetDeployerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The test set shop/shop as shop.zip, with this app_version.
     */
    private File shopZip(String version) throws Exception {
        // Each call gets fresh temporary folders, so zips of different versions never share files.
        File set = tmp.newFolder();
        FileUtils.copyDirectory(new File(getClass().getResource("/shop/shop").toURI()), set);
        FileUtils.writeStringToFile(new File(set, "settings/common.xml"),
                "<resources><string name=\"app_version\">" + version + "</string></resources>", StandardCharsets.UTF_8);
        File zip = new File(tmp.newFolder(), "shop.zip");
        ZipUtil.pack(set, zip);
        return zip;
    }

    @Test
    public void deploysOnlyASetNewerThanTheInstalledOne() throws Exception {
        // The layout file works as a marker: it exists only if a zip was unpacked into the app
        // folder.
        File layout = new File(AppFiles.INSTANCE.getAppFolder(new ObrolioApp("shop")), "layout/shop.xml");
        ResourceCache.getInstance().putEntry("shop", "en", "@string/title", "cached");

        ConfigSetDeployer.deployZipIfNeeded(shopZip("1.5"), "shop", false, false);
        assertTrue(layout.exists());
        // loading the new set drops the resources cached from the old one
        assertNull(ResourceCache.getInstance().getEntry("shop", "en", "@string/title"));

        // Deleting the marker lets the next two calls show that they unpacked nothing: 1.5 equals
        // the installed version and 1.4 is older.
        layout.delete();
        ConfigSetDeployer.deployZipIfNeeded(shopZip("1.5"), "shop", false, false);
        ConfigSetDeployer.deployZipIfNeeded(shopZip("1.4"), "shop", false, false);
        assertFalse(layout.exists());

        // "2" beats "1.5" even though it has fewer parts, so a missing part does not block the
        // comparison.
        ConfigSetDeployer.deployZipIfNeeded(shopZip("2"), "shop", false, false);
        assertTrue(layout.exists());
    }
}
