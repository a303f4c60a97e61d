/*
 * Runs the pick-and-copy flow for one document. openPicker stores this instance in the static
 * pending slot and starts the system picker with the caller's request id. The host activity
 * forwards its onActivityResult arguments to deliverResult, which matches the id, clears the slot
 * and, on success, copies the chosen content into the attachments folder.
 */
package com.obrolio.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.obrolio.files.StorageFile;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.storage2.AppFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user pick a document (ACTION_OPEN_DOCUMENT), copies it into the attachments folder under
 * its own name and hands the copy's path to the listener as "DOCUMENT_DATA". The host activity
 * passes the result to deliverResult.
 */
public class DocumentPicker {
    /**
     * The one picker awaiting a result; a later openPicker replaces it.
     */
    private static DocumentPicker pending = null;

    private Context context;
    private BundleCallback listener;
    private int requestId;

    public DocumentPicker(Context context, BundleCallback listener, int requestId) {
        this.context = context;
        this.listener = listener;
        this.requestId = requestId;
    }

    public void openPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // pending is set before launching so that the result can find this instance. The cast on
        // the next line requires context to be an Activity.
        pending = this;
        ((Activity) context).startActivityForResult(intent, requestId);
    }

    /**
     * @return false when the result is not for the document that was asked for last
     */
    public static boolean deliverResult(int requestCode, int resultCode, Intent data) {
        DocumentPicker picker = pending;
        if (picker == null || requestCode != picker.requestId) {
            return false;
        }
        // The slot is cleared before copying, so a repeated delivery returns false. A cancelled
        // pick still returns true, but nothing reaches the listener.
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            picker.copy(data.getData());
        }
        return true;
    }

    private void copy(Uri source) {
        String name = "document_" + System.currentTimeMillis();
        // Try-with-resources closes the cursor. A provider that returns no row or a null name
        // leaves the timestamp name in place.
        try (Cursor cursor = context.getContentResolver().query(source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // Keeping only the last path segment and refusing "", "." and ".." keeps the copy
                // inside the attachments folder, so "../../x.pdf" becomes "x.pdf".
                String displayName = new File(cursor.getString(0)).getName();
                if (!displayName.isEmpty() && !displayName.equals(".") && !displayName.equals("..")) {
                    name = displayName;
                }
            }
        }
        // createFile keeps an existing file of that name and the FileOutputStream then truncates
        // it, so picking a second document with the same name replaces the first copy.
        StorageFile file = AppFiles.INSTANCE.getAttachmentsFolder().createFile(name);
        try {
            VideoCapture.copyStream(context.getContentResolver().openInputStream(source), new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            // When the copy fails, the listener is never called.
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("DOCUMENT_DATA", file.getAbsolutePath());
        listener.processFinish(bundle);
    }
}
