/*
 * Static helpers over the app's storage files: UTF-8 text reads and writes through Commons IO,
 * extension lookup, a recursive size listing, zip packing with ZipUtil, and FileProvider share
 * URIs. Read, write and pack failures are logged in the EXCEPTION group and come back as null, so
 * callers must check for null rather than catch.
 */
package com.obrolio.files;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.obrolio.logging.Logger2;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the text files of the app's storage and packs folders; failures are logged
 * and reported as null.
 */
public class ZipStreams {

    /**
     * The fully qualified class name, used as the log tag for every failure message here.
     */
    private static final String TAG = ZipStreams.class.getName();

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readAsString(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the text as UTF-8; in append mode it is added as a line of its own. Returns the
     * file, or null when it cannot be written.
     */
    public static File writeText(File file, String text, boolean append) {
        try {
            // In append mode the newline goes after the text, so appending "a" and then "b" leaves
            // "a\nb\n". Without append the file is replaced by exactly the text, with no newline.
            FileUtils.writeStringToFile(file, append ? text + "\n" : text, StandardCharsets.UTF_8, append);
            return file;
        } catch (IOException e) {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Cannot write " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The extension (with its dot) of the first file in the folder named name plus an extension,
     * e.g. ".ttf" for the font "roboto"; "" when there is none.
     */
    public static String getExtension(String folder, String name) {
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                // Matching the name plus a dot keeps "roboto" from matching "roboto2.ttf".
                // listFiles gives no order, so when several files match, which one is returned is
                // not fixed.
                if (file.getName().startsWith(name + ".")) {
                    // Cutting off the name's length keeps the dot and everything after it, so
                    // "roboto.tar.gz" gives ".tar.gz".
                    return file.getName().substring(name.length());
                }
            }
        }
        return "";
    }

    /**
     * Lists the folder's files and sub-folders, one a line with its size, each level indented by
     * one more tab than the level given.
     */
    public static String buildFileList(File folder, int level) {
        StringBuilder list = new StringBuilder();
        // listFiles returns null for a missing path or a non-directory, which here yields an empty
        // string instead of an exception.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                list.append(StringUtils.repeat('\t', level)).append(file.getName());
                if (file.isDirectory()) {
                    // For example, at level 0 a folder "docs" holding a 12-byte "note.txt" gives
                    // "docs/\n\tnote.txt (12)\n".
                    list.append("/\n").append(buildFileList(file, level + 1));
                } else {
                    list.append(" (").append(file.length()).append(")\n");
                }
            }
        }
        return list.toString();
    }

    /**
     * Packs the folder into a zip of the same name beside it; null when the folder is missing or
     * cannot be packed.
     */
    public static File zipDirectory(File folder) {
        // The zip goes beside the folder, so /x/logs becomes /x/logs.zip. ZipUtil signals failure
        // with unchecked exceptions, which is why RuntimeException is what gets caught.
        File zip = new File(folder.getParentFile(), folder.getName() + ".zip");
        try {
            ZipUtil.pack(folder, zip);
            return zip;
        } catch (RuntimeException e) {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Cannot pack " + folder + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A content URI another app may read the file through (the manifest's file provider), as the
     * receiver of a share intent needs it.
     */
    public static Uri getShareUri(Context context, File file) {
        // The authority is the package name plus ".files" and must match the provider in the
        // manifest. getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
    }
}
