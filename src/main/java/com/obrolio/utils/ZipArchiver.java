/*
 * Writes zip archives from local files in three ways: an instance gathers file paths with
 * collectFiles and then writes them with writeZip, zipFile stores one file under its own name, and
 * zipEntries stores each map value's file under its key as entry name. Each copies in 1 KB chunks,
 * closes each input stream before the next entry, and prints rather than rethrows IOExceptions, so
 * a failed write returns normally and may leave a partial file at the target.
 */
package com.obrolio.utils;

import com.obrolio.logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {

    private static final String TAG = ZipArchiver.class.getName();

    /**
     * Grows with every collectFiles call and is not cleared by writeZip, so writing twice repeats
     * the same files.
     */
    private List<String> files = new ArrayList<String>();

    //zips all files packed in 'files' List into a target destination file
    public void writeZip(String target) {
        ZipOutputStream zos = null;

        FileInputStream in = null;

        try {
            byte[] buffer = new byte[1024];
            zos = new ZipOutputStream(new FileOutputStream(target));

            Set<String> entryNames = new HashSet<String>();
            for (String file : this.files) {
                // Entries are named by the last path segment; when that name is already used,
                // the file's path is used instead so entry names stay distinct.
                String path_parts[] = file.split("/");
                // split drops trailing empty strings, so "dir/sub/" yields "sub" as its last part
                // and the slash is added back below.
                String filename = path_parts[path_parts.length - 1];
                if (file.endsWith("/")) {
                    filename = path_parts[path_parts.length - 1] + "/";
                }
                // Example: "/a/x.txt" and then "/b/x.txt" give entries "x.txt" and "b/x.txt"; if
                // that path is also taken, putNextEntry throws a duplicate-entry ZipException and
                // the whole write stops in the catch below.
                if (!entryNames.add(filename)) {
                    filename = file.replaceFirst("^/+", "");
                    entryNames.add(filename);
                }
                zos.putNextEntry(new ZipEntry(filename));

                try {
                    in = new FileInputStream(file);

                    int len;
                    // read returns -1 at end of file, which ends the copy loop.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }

            // Earlier entries were closed by each following putNextEntry, so this closes only the
            // last one.
            zos.closeEntry();
            Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "Generated zip: " + new File(target).getName());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // remember close it
            try {
                if (zos != null) {
                    // close finishes the archive by writing its central directory, so the zip is
                    // complete only after this.
                    zos.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    //adding all files and subfiles in the list 'files'
    public void collectFiles(File file) {
        // A path that is neither a file nor a directory, such as one that does not exist, adds
        // nothing.
        if (file.isFile()) {
            files.add(file.toString()); //add file
        }

        if (file.isDirectory()) {  //iterate over each file in a folder
            String[] children = file.list();
            for (String child : children) {
                // Recurses depth-first, so within each folder files are listed in the order
                // File.list returns them.
                collectFiles(new File(file, child));
            }
        }
    }

    //zips a single file into the destination file
    public static void zipFile(File file, File destinationFile) {
        ZipOutputStream zos = null;

        FileInputStream in = null;

        byte[] buffer = new byte[1024];
        try {
            zos = new ZipOutputStream(new FileOutputStream(destinationFile));

                // The entry takes only the file's name, without its folders.
                zos.putNextEntry(new ZipEntry(file.getName()));

                try {
                    in = new FileInputStream(file);

                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }

            zos.closeEntry();
            Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "Generated zip: " + destinationFile.getName());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // remember close it
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }


    //zips all files in a Map and maps zipped files to a defined name in a destination file
    public static void zipEntries(Map<String, String> files, String target) {
        ZipOutputStream zos = null;

        FileInputStream in = null;

        try {
            byte[] buffer = new byte[1024];
            zos = new ZipOutputStream(new FileOutputStream(target));

            // Entries are written in the map's iteration order.
            for (Map.Entry<String, String> m : files.entrySet()) {
                zos.putNextEntry(new ZipEntry((m.getKey())));

                try {
                    in = new FileInputStream(m.getValue());

                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }

            zos.closeEntry();
            Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "Generated zip: " + new File(target).getName());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // remember close it
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
