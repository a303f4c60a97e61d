/*
 * Declares lookups that turn resource ids such as "@drawable/", "@string/", layout and view ids
 * into drawables, texts, styles, arrays and file paths. ResourceManager2 implements it; there, the
 * overloads without an app argument use the current app.
 */
package com.obrolio.resources;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;

import java.io.File;

/**
 * Interface fuer die Aufloesung von ObrolioResourcen vom Typ @drawable/, @string/, @layout/ oder @view/
 */

public interface ResourceProvider {
    GnDrawable loadDrawable(String drawableId);

    GnDrawable loadDrawable(ObrolioApp app, String drawableId);

    String loadString(ObrolioApp app, String stringId);

    GnStyle loadStyle(ObrolioApp app, String styleId);

    String loadLayout(String layoutId);

    String loadControlLayout(String viewId);

    String[] loadStringArray(String stringArrayId);

    GnDrawable loadNinePatchDrawable(String drawableId);

    /**
     * In ResourceManager2, getFile and getPath resolve the drawable id within the current app
     * only.
     */
    File getFile(String drawableId);

    String getPath(String drawableId);

    GnStyle loadStyle(String styleId);

    String[] loadArray(String arrayId);
}
