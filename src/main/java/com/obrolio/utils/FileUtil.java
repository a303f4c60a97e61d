/*
 * Collects static helpers for files on Android: writing bitmaps as JPEG, reading assets and XML
 * input, packing the app's databases into a zip for export, and turning content Uris into
 * file-system paths. getPathFromUri branches on a Uri's authority and scheme. For download
 * documents it cannot query, it falls back to getDisplayName, createUniqueFile and copyUriToFile
 * to copy the content into a cache folder. getDataPath takes a different route and inserts an
 * image into the MediaStore when the provider reports no data path. The class has no fields, so no
 * state is kept between calls.
 */
package com.obrolio.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

import com.obrolio.files.ZipStreams;
import com.obrolio.storage2.AppFiles;
import com.obrolio.logging.ToastManager;
import com.obrolio.storage.StorageManager;

public class FileUtil {

    /**
     * Deletes any file already at the path, writes the bitmap as JPEG at quality 100, then
     * recycles the bitmap, so the caller must not draw or reuse bm afterwards. Exceptions are
     * printed and swallowed, and the caller gets no return value to check.
     */
    public static void saveBitmap(String filePath, Bitmap bm) {
        try {
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            bm.recycle();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument form but with a caller-chosen JPEG quality, which Bitmap.compress
     * accepts from 0 to 100; bm is recycled here too.
     */
    public static void saveBitmap(String filePath, Bitmap bm, int quality) {
        try {
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bm.recycle();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. Any
     * IOException, such as an asset name that does not exist, gives null.
     */
    public static String readAsset(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Non-silent export under the default archive name in the debug folder.
     */
    public static File exportDatabase() {
        return exportDatabase(null, false);
    }

    /**
     * Zips the main SQLite database, each CouchDB-folder database whose folder name starts with
     * app_ or system, a listing of their attachments and a preferences report. Returns the zip
     * file, or null on any failure. silent selects the misc folder and no toast; otherwise the
     * debug folder is used and a toast reports the result.
     */
    public static File exportDatabase(String customFileName, boolean silent) {
        File data = null;
        try {

            File zipDestination;

            if (silent){
                zipDestination = AppFiles.INSTANCE.getMiscFolder().createFile("obrolioDatabase.zip");
            } else {
                zipDestination = AppFiles.INSTANCE.getDebugFolder().createFile("obrolioDatabase.zip");
            }

            // Create map of files to zip
            HashMap<String, String> files = new HashMap<>();
            // Keys are entry names inside the zip and values are source paths, so a later put with
            // the same name replaces the earlier file.
            data = AppFiles.INSTANCE.getDatabasesFolder().child("obrolio.sqlite");
            if (data.exists()) {
                files.put(data.getName(), data.toString());
            }

            // Add also attachments and external databases
            StringBuilder attachmentsList = new StringBuilder();
            for (File file : AppFiles.INSTANCE.getCouchDbFolder().listFiles()) {
                // Entry names use the folder name up to its first dot plus a suffix, so a folder
                // app_notes.db yields app_notes.sqlite3, app_notes.sqlite3-wal and
                // app_notes.sqlite3-shm; a name without a dot is used whole.
                if (file.getName().startsWith("app_") || file.getName().startsWith("system")) {
                    File dataFile = AppFiles.INSTANCE.getCouchDbFolder().child(file.getName() + "/db.sqlite3");
                    if (dataFile.exists()) {
                        files.put(StringUtils.substringBefore(file.getName(), ".") + ".sqlite3", dataFile.toString());
                        File attachemntsDirectory = AppFiles.INSTANCE.getCouchDbFolder().child(file.getName() + "/attachments");
                        if (attachemntsDirectory.exists()) {
                            // Each database that has an attachments folder adds its short name on
                            // one line, followed by the file list ZipStreams builds for that
                            // folder. Attachments are listed only when db.sqlite3 exists.
                            attachmentsList.append(StringUtils.substringBefore(file.getName(), ".")).append("\n").append(ZipStreams.buildFileList(attachemntsDirectory, 1));
                        }
                    }
                    // The write-ahead log and shared-memory files go in with the database because
                    // committed pages can still sit in the WAL and not yet in db.sqlite3.
                    File dataJournalFile = AppFiles.INSTANCE.getCouchDbFolder().child(file.getName() + "/db.sqlite3-wal");
                    if (dataJournalFile.exists()) {
                        files.put(StringUtils.substringBefore(file.getName(), ".") + ".sqlite3-wal", dataJournalFile.toString());
                    }
                    File dataShmFile = AppFiles.INSTANCE.getCouchDbFolder().child(file.getName() + "/db.sqlite3-shm");
                    if (dataShmFile.exists()) {
                        files.put(StringUtils.substringBefore(file.getName(), ".") + ".sqlite3-shm", dataShmFile.toString());
                    }
                }
            }

            // Create and add a list of attachments

            File attachmentsListFile = null;

            if (attachmentsList.length() > 0) {
                // The list file is written only when at least one attachments folder was found,
                // which is why its later delete is guarded by a null check.
                attachmentsListFile = ZipStreams.writeText(AppFiles.INSTANCE.getDebugFolder().createFile("attachmentsList.txt"), attachmentsList.toString(), false);
                files.put(attachmentsListFile.getName(), attachmentsListFile.toString());
            }

            // Create and add preferences report
            File preferencesReport = ZipStreams.writeText(AppFiles.INSTANCE.getDebugFolder().createFile("com.obrolio_preferences.txt"),
                    AgPreferences.buildParameterReport(StorageManager.getInstance().getContext(), false), false);
            files.put(preferencesReport.getName(), preferencesReport.toString());

            // A custom name replaces the destination chosen above and always lands in the debug
            // folder, even in silent mode.
            if (customFileName != null) {
                zipDestination = AppFiles.INSTANCE.getDebugFolder().createFile(customFileName);
            }

            // Zipping must finish before the temporary list and report files are deleted below,
            // since the archive reads them from disk; afterwards they exist only inside the zip.
            ZipArchiver.zipEntries(files, zipDestination.getAbsolutePath());

            // Delete attachments list if created
            if (attachmentsListFile != null) {
                attachmentsListFile.delete();
            }

            // Delete preferences report
            preferencesReport.delete();

            // The toast runs in its own try, so a failure while showing it cannot turn a completed
            // export into a null return.
            try {
                if (!silent) {
                    // Show message
                    if (StorageManager.getInstance().getContext() != null) {
                        // Shows the toast only when the stored context is an Activity that has not
                        // been destroyed; an application context or a finished screen gets no
                        // message.
                        if (StorageManager.getInstance().getContext() instanceof Activity && !((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
                            ToastManager.show(StorageManager.getInstance().getContext(), "()", "Database successfully extracted.", Toast.LENGTH_LONG);
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            return zipDestination;

        } catch (Exception e) {
            // On failure the non-silent path shows the exception message under the same Activity
            // check, and the silent path only prints the stack trace; either way null is returned.
            try {
                if (!silent) {
                    if (StorageManager.getInstance().getContext() != null) {
                        if (StorageManager.getInstance().getContext() instanceof Activity && !((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
                            ToastManager.show(StorageManager.getInstance().getContext(), "()", "EXCEPTION: " + e.getMessage(), Toast.LENGTH_LONG);
                        }
                    }
                } else {
                    e.printStackTrace();
                }
            } catch (Exception e2){
                e2.printStackTrace();
            }
            return null;
        }
    }

    // Convert a file to a DOM InputSource object
    public static InputSource readInputSource(String filePathName) {
        // The \A delimiter makes Scanner return the whole file as one token, whose text is
        // re-encoded with the platform default charset for the InputSource. An empty or missing
        // file throws and yields null.
        try {
            File file = new File(filePathName);
            Scanner s = new Scanner(file, "UTF-8").useDelimiter("\\A");
            InputStream is = new ByteArrayInputStream(s.next().getBytes());
            s.close();
            return new InputSource(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves a Uri to a readable file path: on KitKat and later, document Uris are handled by
     * provider authority and all others by scheme. The path may point at a copy in the app cache
     * rather than at the source, and null means no path was found.
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        // Check here to KITKAT or new version
        boolean isKitKatOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String selection = null;
        String[] selectionArgs = null;

        // DocumentProvider
        if (isKitKatOrAbove && DocumentsContract.isDocumentUri(context, uri)) {
            Uri dataUri;
            // ExternalStorageProvider
            if (isExternalStorageUri(uri)) {
                // External storage document ids have the form volume:relative path, so
                // primary:Download/a.pdf resolves to the external storage directory followed by
                // /Download/a.pdf.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsUri(uri)) {

                String id = DocumentsContract.getDocumentId(uri);
                // A raw: id already carries an absolute path, so stripping the four-character
                // prefix turns raw:/sdcard/Download/x.pdf into /sdcard/Download/x.pdf.
                if (id != null && id.startsWith("raw:")) {
                    return id.substring(4);
                }
                String[] contentUriPrefixesToTry = new String[]{
                        "content://downloads/public_downloads",
                        "content://downloads/my_downloads",
                        "content://downloads/all_downloads"
                };
                // Each downloads content root is tried in turn with the numeric id appended, and
                // the first query that yields a data path wins. Query errors are ignored so the
                // next root is still tried.
                for (String contentUriPrefix : contentUriPrefixesToTry) {
                    try {
                        // Long.valueOf throws for non-numeric ids; such ids fall through to the
                        // cache copy below.
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.valueOf(id));
                        String path = queryDataColumn(context, contentUri, null, null);
                        if (path != null) {
                            return path;
                        }
                    } catch (Exception e) {}
                }

                // path could not be retrieved using ContentResolver, therefore copy file to accessible cache using streams
                String fileName = getDisplayName(context, uri);
                File cacheDir = getDocumentsCacheDir(context);
                File file = createUniqueFile(fileName, cacheDir);
                String destinationPath = null;
                // createUniqueFile gives null when no usable name exists or the file cannot be
                // created; nothing is copied then and null is returned.
                if (file != null) {
                    destinationPath = file.getAbsolutePath();
                    copyUriToFile(context, uri, destinationPath);
                }
                return destinationPath;

            } else if (isMediaUri(uri)) {
                // Media document ids look like image:42: the prefix picks the MediaStore table and
                // the number after the colon is matched against _id.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    dataUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    dataUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    dataUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Unknown media types have no content Uri to query, so no path is returned.
                    return null;
                }

                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
                return queryDataColumn(context, dataUri, selection, selectionArgs);
            } else {
                return null;
            }
        } else {
            // Non-document content Uris are queried for their data column directly; file and any
            // other scheme return the Uri's path component unchanged.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return queryDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            } else {
                return uri.getPath();
            }
        }
    }
    /**
     * Queries the data column of the Uri. When the provider returns null there, the image is
     * decoded and inserted into the MediaStore, and the new entry is queried instead. Any
     * exception, including one from an empty cursor, gives null.
     */
    public static String getDataPath(Context context, Uri uri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(proj[0]));
            if (path == null) {
                Uri newUri = copyImageToMediaStore(context, uri);
                cursor = context.getContentResolver().query(newUri, proj, null, null, null);
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(proj[0]));
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the data column of the first matching row, or null when the query gives no cursor or
     * no rows. getColumnIndexOrThrow throws if the provider lacks that column, and that exception
     * reaches the caller; the cursor is closed either way.
     */
    private static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * These three authority checks match the system document providers for external storage,
     * downloads and media, and they pick the branches in getPathFromUri.
     */
    private static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * Inserts the bitmap into the MediaStore image table under the title Title and parses the
     * returned string as the new entry's Uri.
     */
    private static Uri insertBitmapIntoMediaStore(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Only Uris with an authority are copied. The whole image is decoded into memory first, and a
     * Uri that cannot be opened leaves the result null.
     */
    private static Uri copyImageToMediaStore(Context context, Uri uri) {
        Uri returnUri = null;
        if (uri.getAuthority() != null) {
            Bitmap bmp = null;
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(is);
                returnUri = insertBitmapIntoMediaStore(context, bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnUri;
    }

    /**
     * Get file display name for a Uri. A supported Uri is defined as either a content or file scheme.
     *
     * @param context Context.
     * @param uri     File Uri.
     * @return File display name.
     */
    private static String getDisplayName(Context context, Uri uri) {
        // When the resolver reports no MIME type, the name comes from a resolved path or from the
        // Uri text. Otherwise it is read from the DISPLAY_NAME column of the first row, and it
        // stays null if the query gives no cursor.
        String name = null;
        if (context.getContentResolver().getType(uri) == null && context != null) {
            // Downloads Uris skip getPathFromUri, which would call back here for them.
            String path = isDownloadsUri(uri) ? null : getPathFromUri(context, uri);
            if (path == null) {
                name = getFileNameFromPath(uri.toString());
            } else {
                File file = new File(path);
                name = file.getName();
            }

        } else {
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            if (returnCursor != null) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                returnCursor.moveToFirst();
                name = returnCursor.getString(nameIndex);
                returnCursor.close();
            }
        }

        return name;
    }

    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }

        int separator = path.lastIndexOf('/');
        return path.substring(separator + 1);
    }

    /**
     * Get documents cache directory.
     *
     * @param context Context.
     * @return Documents cache dir.
     */
    private static File getDocumentsCacheDir(Context context) {
        // Files copied by getPathFromUri go into a documents folder under the app cache, which is
        // created on first use.
        File cacheDir = new File(context.getCacheDir(), "documents");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    /**
     * Creates an empty new file in dir named after name, inserting a counter before the extension
     * when that name is taken. Returns null for a null or unusable name, or when the file cannot
     * be created.
     */
    private static File createUniqueFile(String name, File dir) {
        if (name == null) {
            return null;
        }

        // Only the last path segment is kept, so ../x/report.pdf becomes report.pdf and the file
        // stays inside dir; empty, . and .. names are rejected.
        name = new File(name).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }

        File file = new File(dir, name);
        if (file.exists()) {
            String fileName = name;
            String extension = "";
            // A dot at index 0 is not treated as an extension separator, so .profile becomes
            // .profile(1); report.pdf becomes report(1).pdf, then report(2).pdf and so on.
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex > 0) {
                fileName = name.substring(0, dotIndex);
                extension = name.substring(dotIndex);
            }

            int index = 0;

            while (file.exists()) {
                index++;
                name = fileName + '(' + index + ')' + extension;
                file = new File(dir, name);
            }
        }

        try {
            // createNewFile returns false if another file took the name after the exists check,
            // and that case is reported as null.
            if (!file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        return file;
    }

    /**
     * Streams the Uri content into destinationPath in 1 KB chunks, truncating any existing file.
     * IOExceptions are printed, not rethrown, and the file keeps whatever was written up to that
     * point.
     */
    private static void copyUriToFile(Context context, Uri uri, String destinationPath) {
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new BufferedOutputStream(
                    new FileOutputStream(destinationPath, false));
            byte[] buf = new byte[1024];
            int read;
            while ((read = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed here; closing the buffered output also flushes its last
                // partial chunk to the file.
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
