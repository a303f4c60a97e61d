/*
 * Reports whether a tag's technology list contains a given name, compared case-insensitively; an
 * empty list gives false.
 */
package com.obrolio.android.nfcservice.nfc;

import android.nfc.Tag;

public class TagTechChecker {
    public static boolean hasTech(Tag currentTag, String targetTech) {
        for (String tech : currentTag.getTechList()) {
            if (tech.equalsIgnoreCase(targetTech)) {
                return true;
            }
        }
        return false;
    }
}
