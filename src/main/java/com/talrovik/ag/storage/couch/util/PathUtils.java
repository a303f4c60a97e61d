/*
 * Returns the path after its first slash; a/b/c gives b/c, and no slash returns the whole string.
 */
package com.talrovik.ag.storage.couch.util;

public class PathUtils {
    public static String stripFirstSegment(String p) {
        return p.substring(p.indexOf("/") + 1);
    }
}
