/*
 * Extends java.io.File so that storage paths can name their children and create folders and files
 * on demand. Each helper builds a new StorageFile from the joined path and returns it, whatever
 * the boolean results of mkdirs and createNewFile were.
 */
package com.obrolio.files;

import java.io.File;
import java.io.IOException;

/**
 * A file or folder of the app's storage, with helpers for the entries inside a folder.
 */
public class StorageFile extends File {

    public StorageFile(String path) {
        super(path);
    }

    /**
     * The entry with this name (or relative path) inside this folder; it need not exist.
     */
    public StorageFile child(String name) {
        return new StorageFile(new File(this, name).getPath());
    }

    /**
     * Creates the folder with this name, and this folder, when missing.
     */
    public StorageFile createFolder(String name) {
        StorageFile folder = child(name);
        folder.mkdirs();
        return folder;
    }

    /**
     * Creates an empty file with this name, and this folder, when missing; an existing file is
     * kept as it is.
     */
    public StorageFile createFile(String name) {
        StorageFile file = child(name);
        // The parent folder is made first because createNewFile throws an IOException when the
        // folder is missing. A name with sub-folders, such as "a/b.txt", makes "a" as well.
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
