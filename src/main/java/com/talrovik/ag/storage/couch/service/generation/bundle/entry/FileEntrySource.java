/*
 * Walks a directory tree and presents every file and directory under the root, the root included,
 * as FileEntry objects that share that root for path calculation.
 */
package com.talrovik.ag.storage.couch.service.generation.bundle.entry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileEntrySource implements EntrySource {

    private final File root;

    public FileEntrySource(File root) {
        this.root = root;
    }

    @Override
    public Iterator<Entry> iterator() {
        // The whole tree is listed once, when iterator() is called, so that iterator does not see
        // later changes on disk.
        final Iterator<File> files = this.listRecursively(this.root).iterator();
        return new Iterator<Entry>() {

            @Override
            public boolean hasNext() {
                return files.hasNext();
            }

            @Override
            public Entry next() {
                return new FileEntry(files.next(), root);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove is not allowed");
            }

        };
    }

    /**
     * Pre-order: a directory comes before its children, so the first entry is the root with path
     * /, and a root that is a plain file yields just itself.
     */
    private List<File> listRecursively(File file) {
        if (file.isDirectory()) {
            List<File> files = new ArrayList<File>();
            files.add(file);
            for (File f : file.listFiles()) {
                files.addAll(this.listRecursively(f));
            }
            return files;
        } else {
            return Arrays.asList(file);
        }
    }

}
