/*
 * Resolves resource ids for drawables, nine-patch images, strings, string arrays, styles and
 * layout texts by reading files located through ResourcePaths and parsed with XmlUtils or
 * BitmapUtils. Most loaders look first in the requested or current app and then fall back to the
 * same locations under the app id "$defaultApp". Drawables, strings, string arrays and styles are
 * kept in the shared ResourceCache singleton, keyed by app id and, for strings and arrays, also by
 * the current locale code, so a repeated lookup skips the file reads. Layout texts and loadArray
 * results are read from files on every call.
 */
package com.obrolio.resources;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.files.ZipStreams;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.logging.Logger2;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.DeviceUtils.DensityBucket;
import com.obrolio.utils.FileUtil;
import com.obrolio.utils.XmlUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceManager2 implements ResourceProvider {
    ResourceManager sourceLoader;
    private static String logTag = "com.obrolio.resources.ResourceManager2";

    public ResourceManager2(ResourceManager resourceManager) {
        this.sourceLoader = resourceManager;
    }


    @Override
    public GnDrawable loadDrawable(String drawableId) {
        // Delegates with the app returned by getCurrentApp, so the "$defaultApp" fallback of the
        // two-argument overload applies here too.
        return loadDrawable(ObrolioLauncherApplication.getInstance().getCurrentApp(), drawableId);
    }


    @Override
    public GnDrawable loadDrawable(ObrolioApp app, String drawableId) {
        // t1 only feeds the SPEED log lines, which report elapsed time in seconds: (now - t1) /
        // 1000d, e.g. 250 ms is logged as 0.25.
        long t1 = System.currentTimeMillis();
        // A null id returns before app is dereferenced, so this is the one case where a null app
        // does not throw.
        if (drawableId == null) {
            return null;
        }
        String appId = app.getAppId();
        GnDrawable gnDrawable = ResourceCache.getInstance().getDrawable(appId, drawableId);
        // An entry counts as a hit when it holds either a bitmap drawable or a nine-patch
        // drawable, so an entry stored by loadNinePatch also satisfies this lookup.
        if (gnDrawable != null && (gnDrawable.getDrawable() != null || gnDrawable.getNinePatchDrawable() != null)) {
            Logger2.logGroup(Logger2.LogGroup.SPEED, logTag,
                    "signup_parseSuccessLoadXmlLayoutResourceDataCached END: " + (System.currentTimeMillis() -
                            t1) / 1000d);
            return gnDrawable;
        } else {
            // getDrawablePath searches only this app's folders and returns null on a miss; the
            // cast requires BitmapUtils.loadDrawable to yield a BitmapDrawable or null, since any
            // other Drawable type throws ClassCastException here.
            BitmapDrawable drawable =
                    (BitmapDrawable) BitmapUtils.loadDrawable(ResourcePaths.getDrawablePath(appId, drawableId));
            if (drawable == null || drawable.getBitmap() == null) {
                // Retry with the other density buckets and scale the result to the device density
                String densityName = DeviceUtils.getDensityName();
                drawable = (BitmapDrawable) BitmapUtils.loadDrawable(ResourcePaths.getDrawablePath(appId, drawableId));
                if (drawable == null) {
                    // Buckets are visited in enum order, skipping ResourceManager.DENSITY. Each
                    // iteration that still has no bitmap loads again and records that bucket's
                    // label in densityName; the first iteration that finds a bitmap breaks out, so
                    // densityName ends as the label of the last bucket attempted.
                    for (DensityBucket density : DensityBucket.values()) {
                        if (density.equals(ResourceManager.DENSITY)) {
                            continue;
                        } else if (drawable == null || drawable.getBitmap() == null) {
                            drawable =
                                    (BitmapDrawable) BitmapUtils.loadDrawable(ResourcePaths.getDrawablePath(appId, drawableId));
                            densityName = density.getLabel();
                        } else {
                            break;
                        }
                    }
                }
                // Scales only when a bitmap was obtained and the recorded bucket label differs
                // from the device's density name, using the scale DeviceUtils gives for that
                // label.
                if (drawable != null && drawable.getBitmap() != null &&
                        !densityName.equals(DeviceUtils.getDensityName())) {
                    // returns the density scale of the loaded resource.
                    float densityDrawable = DeviceUtils.getDensityScale(densityName);
                    drawable = BitmapUtils.scaleDrawable(densityDrawable, drawable, drawableId);
                }
            }
            // A second scaling step, independent of the first, uses the density label stored in
            // StorageManager; both steps can apply in one call. The bucket != null check skips it
            // when fromLabel yields null.
            DensityBucket bucket =
                    DensityBucket.fromLabel(StorageManager.getInstance().densityLabel);
            if (drawable != null && drawable.getBitmap() != null && bucket != null &&
                    !bucket.getLabel().equals(DeviceUtils.getDensityName())) {
                // returns the density scale of the loaded resource.
                float densityDrawable = DeviceUtils.getDensityScale(bucket.getLabel());
                drawable = BitmapUtils.scaleDrawable(densityDrawable, drawable, drawableId);

            }
            // Only a null drawable falls through to the fallback below; the wrapped result is
            // cached under the requesting app id.
            if (drawable != null) {
                gnDrawable = new GnDrawable(drawable);
                ResourceCache.getInstance().putDrawable(appId, drawableId, gnDrawable);
                Logger2.logGroup(Logger2.LogGroup.SPEED, logTag,
                        "signup_parseSuccessLoadXmlLayoutResourceDataLoaded END: " + (System.currentTimeMillis() -
                                t1) / 1000d);
                return gnDrawable;
            }
        }
        Logger2.logGroup(Logger2.LogGroup.SPEED, logTag,
                "signup_parseSuccessLoadXmlLayoutResourceDataNull END: " + (System.currentTimeMillis() - t1) /
                        1000d);
        // Retries once under "$defaultApp". That call caches its own result under "$defaultApp",
        // not under the original id, and its own miss returns null, so the recursion is at most
        // one level deep.
        return appId.equals("$defaultApp") ? null : loadDrawable(new ObrolioApp("$defaultApp"), drawableId);
    }

    @Override
    public GnDrawable loadNinePatchDrawable(String drawableId) {
        return loadNinePatch(ObrolioLauncherApplication.getInstance().getCurrentApp(), drawableId);
    }

    /**
     * Unlike loadDrawable, only a cached entry that holds a nine-patch counts as a hit; a
     * bitmap-only entry left by loadDrawable is replaced by the newly built one.
     */
    public GnDrawable loadNinePatch(ObrolioApp app, String drawableId) {
        long t1 = System.currentTimeMillis();
        if (drawableId == null) {
            return null;
        }
        String appId = app.getAppId();
        GnDrawable gnDrawable = ResourceCache.getInstance().getDrawable(appId, drawableId);
        if (gnDrawable != null && gnDrawable.getNinePatchDrawable() != null) {
            Logger2.logGroup(Logger2.LogGroup.SPEED, logTag,
                    "signup_parseSuccessLoadXmlLayoutResourceDataNineCached END: " + (System.currentTimeMillis() -
                            t1) / 1000d);
            return gnDrawable;
        } else {
            // The bitmap is read through loadScreenSizedBitmap from this app's drawable path; when
            // the resulting nine-patch is null, the same id is tried under "$defaultApp".
            NinePatchDrawable nDrawable = BitmapUtils.toNinePatchDrawable(
                    BitmapUtils.loadScreenSizedBitmap(ResourcePaths.getDrawablePath(appId, drawableId)));
            if (nDrawable == null) {
                nDrawable = BitmapUtils.toNinePatchDrawable(BitmapUtils.loadScreenSizedBitmap(
                        ResourcePaths.getDrawablePath("$defaultApp", drawableId)));
                if (nDrawable == null) {
                    Logger2.logGroup(Logger2.LogGroup.SPEED, logTag,
                            "signup_parseSuccessLoadXmlLayoutResourceDataNineNull1 END: " +
                                    (System.currentTimeMillis() - t1) / 1000d);
                    return null;
                }
            }
            if (nDrawable != null) {
                gnDrawable = new GnDrawable(nDrawable);
                // A result found under "$defaultApp" is still cached under the requesting app id,
                // so later calls for this app hit the cache directly.
                ResourceCache.getInstance().putDrawable(appId, drawableId, gnDrawable);
                Logger2.logGroup(Logger2.LogGroup.SPEED, logTag,
                        "signup_parseSuccessLoadXmlLayoutResourceDataNineLoaded END: " +
                                (System.currentTimeMillis() - t1) / 1000d);
                return gnDrawable;
            }
            Logger2.logGroup(Logger2.LogGroup.SPEED, logTag,
                    "signup_parseSuccessLoadXmlLayoutResourceDataNineNull2 END: " +
                            (System.currentTimeMillis() - t1) / 1000d);
        }
        return null;
    }

    static Pattern stringRefPattern = Pattern.compile("@string\\/\\w+");


    @Override
    public String loadString(ObrolioApp obrolioApp, String stringId) {
        long t1 = System.currentTimeMillis();

        // Null app and null id both log under EXCEPTION and return null before any cache or file
        // access.
        if (obrolioApp == null) {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, logTag,
                    "loadString obrolio appId must be provided. Returning null"
            );
            return null;
        }

        if (stringId == null) {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, logTag, "loadString stringId must be provided. " +
                            "Returning null"
            );
            return null;
        }
        // An id without the "@string/" prefix is handed back unchanged, so plain literal text
        // passes through; nothing is cached for it.
        if (!stringId.startsWith(ResourcePaths.stringPrefix)) {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, logTag, "loadString stringId must start with " +
                            ResourcePaths.stringPrefix + ", problem : " + stringId + ". Returning " +
                            "null"
            );
            return stringId;
        }
        String appId = obrolioApp.getAppId();
        // key is the part after the last slash, e.g. "@string/app_title" gives "app_title"; the
        // cache below uses the full, untrimmed stringId instead.
        String key = ResourcePaths.getFileName(stringId.trim());
        // The cache key includes the current locale code, so after a locale change the same id
        // misses and is read again from files.
        String entry =
                (String) ResourceCache.getInstance().getEntry(appId, ObrolioLauncherApplication.getLocaleCode(), stringId);
        if (entry != null) {
            return entry;
        }
        boolean textNotFound = true;
        String text;
        // For an app other than "$defaultApp", eight sources are tried in order: this app's
        // VALUES_XX strings.xml, VALUES_XX string_constants.xml, VALUES strings.xml, VALUES
        // string_constants.xml, then the same four for "$defaultApp". The first non-empty,
        // non-null result sets textNotFound to false.
        if (!obrolioApp.getAppId().equals("$defaultApp")) {
            text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath(appId, ResourcePaths.ValuesDirType.VALUES_XX, ResourcePaths.StringFileType.STRINGS)), key);
            if (text == "" || text == null) {
                text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath(appId, ResourcePaths.ValuesDirType.VALUES_XX, ResourcePaths.StringFileType.CONSTANTS)), key);
                if (text == "" || text == null) {
                    text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath(appId, ResourcePaths.ValuesDirType.VALUES, ResourcePaths.StringFileType.STRINGS)), key);
                    if (text == "" || text == null) {
                        text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath(appId, ResourcePaths.ValuesDirType.VALUES, ResourcePaths.StringFileType.CONSTANTS)), key);
                        if (text == "" || text == null) {
                            text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES_XX, ResourcePaths.StringFileType.STRINGS)), key);
                            if (text == "" || text == null) {
                                text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES_XX, ResourcePaths.StringFileType.CONSTANTS)), key);
                                if (text == "" || text == null) {
                                    text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES, ResourcePaths.StringFileType.STRINGS)), key);
                                    if (text == "" || text == null) {
                                        text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES, ResourcePaths.StringFileType.CONSTANTS)), key);
                                        if (text == "" || text == null) {
                                            // When every source misses, the id itself becomes the
                                            // text, textNotFound stays true, and the id is still
                                            // cached below, so later calls return it without
                                            // rereading files.
                                            text = stringId;
                                        } else {
                                            textNotFound = false;
                                        }
                                    } else {
                                        textNotFound = false;
                                    }
                                } else {
                                    textNotFound = false;
                                }
                            } else {
                                textNotFound = false;
                            }
                        } else {
                            textNotFound = false;
                        }
                    } else {
                        textNotFound = false;
                    }
                } else {
                    textNotFound = false;
                }
            } else {
                textNotFound = false;
            }
        } else {
            // For "$defaultApp" itself only its four values files are tried, in the same order.
            text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES_XX, ResourcePaths.StringFileType.STRINGS)), key);
            if (text == "" || text == null) {
                text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES_XX, ResourcePaths.StringFileType.CONSTANTS)), key);
                if (text == "" || text == null) {
                    text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES, ResourcePaths.StringFileType.STRINGS)), key);
                    if (text == "" || text == null) {
                        text = XmlUtils.getStringResourceFromSource(FileUtil.readInputSource(ResourcePaths.getValuesFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES, ResourcePaths.StringFileType.CONSTANTS)), key);
                        if (text == "" || text == null) {
                            text = stringId;
                        } else {
                            textNotFound = false;
                        }
                    } else {
                        textNotFound = false;
                    }
                } else {
                    textNotFound = false;
                }
            } else {
                textNotFound = false;
            }
        }
        // A found text may reference further @string/ entries; resolve them recursively
        if (!textNotFound && (text != null)) {
            // Each embedded reference is resolved by a recursive loadString with the same app and
            // every occurrence replaced, e.g. "Hi @string/name" with name = "Ann" becomes "Hi
            // Ann". The matcher keeps scanning the text as it was before replacement; an
            // unresolved reference comes back as its own id and stays in place.
            Matcher m = stringRefPattern.matcher(text);
            while (m.find()) {
                String t = this.loadString(obrolioApp, m.group(0));
                text = text.replace(m.group(0), t);
            }
        }

        if (text != null) {
            // Cached under the same app id, locale code and untrimmed stringId used by the lookup
            // at the top.
            ResourceCache.getInstance().putEntry(appId, ObrolioLauncherApplication.getLocaleCode(), stringId, text);
        }
        // Unlike the drawable loaders, this PARSING log reports elapsed milliseconds without
        // converting to seconds.
        Logger2.logGroup(Logger2.LogGroup.PARSING, logTag, "loadString(): " + stringId + " - " + (System.currentTimeMillis() -
                t1));
        return text;
    }

    @Override
    public String loadLayout(String layoutId) {
        String text;

        // Search order: this app's layout folder, then its control folder, then the layout and
        // control folders of "$defaultApp". layoutId is trimmed for each lookup, so a null id
        // throws NullPointerException.
        StorageFile file = AppFiles.INSTANCE.getLayoutFolder().child(layoutId.trim());
        if (!file.exists())
            file = AppFiles.INSTANCE.getControlFolder().child(layoutId.trim());

        if (!file.exists()) {
            file = AppFiles.INSTANCE.getLayoutFolder(new ObrolioApp("$defaultApp")).child(layoutId.trim());
            if (!file.exists())
                file = AppFiles.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).child(layoutId.trim());
        }

        if (file != null)
            text = ZipStreams.readAsString(file);
        else {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, logTag,
                    "loadLayout(): Layout " + layoutId + " not found!");
            return null;
        }


        return text;
    }

    @Override
    public String loadControlLayout(String viewId) {
        String text = null;

        // Only control folders are searched, this app's first and then "$defaultApp"'s, and viewId
        // is used without trimming, unlike loadLayout.
        StorageFile file = AppFiles.INSTANCE.getControlFolder().child(viewId);
        if (!file.exists())
            file = AppFiles.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).child(viewId);

        if (file != null)
            text = ZipStreams.readAsString(file);
        else {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, logTag,
                    "loadControlLayout(): Layout " + viewId + " not found!");
            return null;
        }

        return text;
    }

    @Override
    public String[] loadStringArray(String arrayId) {
        if (arrayId == null) {
            return null;
        }
        // Arrays always resolve against the current app; there is no overload taking an app.
        String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        String[] sArray = (String[]) ResourceCache.getInstance().getEntry(appId,
                ObrolioLauncherApplication.getLocaleCode(), arrayId);
        // An empty cached array counts as a miss and triggers a fresh read.
        if ((sArray != null) && (sArray.length > 0)) {
            return sArray;
        }
        // Order: this app's VALUES_XX arrays.xml, its VALUES arrays.xml, then the same two for
        // "$defaultApp"; the first non-null, non-empty array wins.
        sArray = XmlUtils.readLocalizedStringArray(FileUtil.readInputSource(ResourcePaths.getArraysFilePath(appId, ResourcePaths.ValuesDirType.VALUES_XX)), ResourcePaths.getFileName(arrayId));
        if ((sArray == null) || (sArray.length == 0)) {
            sArray = XmlUtils.readLocalizedStringArray(FileUtil.readInputSource(ResourcePaths.getArraysFilePath(appId, ResourcePaths.ValuesDirType.VALUES)), ResourcePaths.getFileName(arrayId));
            if ((sArray == null) || (sArray.length == 0)) {
                sArray = XmlUtils.readLocalizedStringArray(FileUtil.readInputSource(ResourcePaths.getArraysFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES_XX)), ResourcePaths.getFileName(arrayId));
                if ((sArray == null) || (sArray.length == 0)) {
                    sArray = XmlUtils.readLocalizedStringArray(FileUtil.readInputSource(ResourcePaths.getArraysFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES)), ResourcePaths.getFileName(arrayId));
                }
            }
        }

        // Any non-null result is cached, including an empty array from the last source.
        if (sArray != null) {
            ResourceCache.getInstance().putEntry(appId,
                    ObrolioLauncherApplication.getLocaleCode(), arrayId, sArray);
        }
        return sArray;
    }

    @Override
    public File getFile(String id) {
        String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        // No "$defaultApp" fallback here: getDrawablePath returns null when nothing matches, and
        // java.io.File's String constructor throws NullPointerException for a null pathname.
        return new File(ResourcePaths.getDrawablePath(appId, id));
    }

    @Override
    public String getPath(String id) {
        // Same lookup as getFile without the File wrapper, so this returns null when nothing is
        // found in the current app's folders.
        return ResourcePaths.getDrawablePath(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), id);
    }

    @Override
    public GnStyle loadStyle(String styleId) {
        return loadStyle(ObrolioLauncherApplication.getInstance().getCurrentApp(), styleId);
    }

    @Override
    public GnStyle loadStyle(ObrolioApp obrolioApp, String styleId) {
        String appId = obrolioApp.getAppId();
        // Styles are cached by app id and full styleId only, without the locale code used for
        // strings and arrays.
        GnStyle gnStyle = ResourceCache.getInstance().getStyle(appId, styleId);

        if (gnStyle != null)
            return gnStyle;

        // Keeps the part after the last slash, e.g. "@style/Title" gives "Title"; with no slash
        // lastIndexOf is -1 and the whole id is kept.
        String name = styleId.substring(styleId.lastIndexOf("/") + 1);

        // Order: this app's VALUES_XX styles.xml, its VALUES styles.xml, then the same two for
        // "$defaultApp"; getStylesFile returns null for a missing file.
        gnStyle =
                XmlUtils.getStyleByName(ResourcePaths.getStylesFile(appId, ResourcePaths.ValuesDirType.VALUES_XX), name);
        if (gnStyle == null) {
            gnStyle =
                    XmlUtils.getStyleByName(ResourcePaths.getStylesFile(appId, ResourcePaths.ValuesDirType.VALUES), name);
        }
        if (gnStyle == null) {
            gnStyle =
                    XmlUtils.getStyleByName(ResourcePaths.getStylesFile("$defaultApp", ResourcePaths.ValuesDirType.VALUES_XX), name);
            if (gnStyle == null) {
                gnStyle =
                        XmlUtils.getStyleByName(ResourcePaths.getStylesFile("$defaultApp", ResourcePaths.ValuesDirType.VALUES), name);
            }
        }

        if (gnStyle != null) {
            // A style found under "$defaultApp" is cached under the requesting app id and styleId.
            ResourceCache.getInstance().putStyle(appId, styleId, gnStyle);
        }

        return gnStyle;
    }

    @Override
    public String[] loadArray(String arrayId) {
        if (arrayId == null) {
            return null;
        }
        String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        // Same four-source order as loadStringArray, but read with XmlUtils.readStringArray and
        // never cached, so every call rereads the files.
        String[] sArray = XmlUtils.readStringArray(FileUtil.readInputSource(ResourcePaths.getArraysFilePath(appId, ResourcePaths.ValuesDirType.VALUES_XX)), ResourcePaths.getFileName(arrayId));
        if ((sArray == null) || (sArray.length == 0)) {
            sArray = XmlUtils.readStringArray(FileUtil.readInputSource(ResourcePaths.getArraysFilePath(appId, ResourcePaths.ValuesDirType.VALUES)), ResourcePaths.getFileName(arrayId));
            if ((sArray == null) || (sArray.length == 0)) {
                sArray = XmlUtils.readStringArray(FileUtil.readInputSource(ResourcePaths.getArraysFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES_XX)), ResourcePaths.getFileName(arrayId));
                if ((sArray == null) || (sArray.length == 0)) {
                    sArray = XmlUtils.readStringArray(FileUtil.readInputSource(ResourcePaths.getArraysFilePath("$defaultApp", ResourcePaths.ValuesDirType.VALUES)), ResourcePaths.getFileName(arrayId));
                }
            }
        }

        return sArray;
    }

}
