/*
 * Requests Android runtime permissions and reacts to the user's answers, using the context held by
 * StorageManager both for permission checks and as the Activity that asks and shows dialogs.
 * requestPermissions narrows a permission array to the ones not yet granted and asks the system
 * for them. checkPermissionResults takes the arrays of a permission result and, for the first
 * denied permission, shows either an explanation or a hint to enable it manually, chosen by
 * permission and request code. checkAllPermissions reads a permissions.xml settings file and
 * requests each listed group through the static group and request-code tables. Static flags,
 * shared by every call, limit several manual-enable hints to one showing while the class stays
 * loaded.
 */
package com.obrolio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obrolio.R;
import com.obrolio.entities.xml.GnPermission;
import com.obrolio.entities.xml.GnPermissions;
import com.obrolio.storage2.AppFiles;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.simpleframework.xml.core.Persister;

/**
 * Util class used to help request runtime permissions.
 */
public class PermissionUtils {
    //***************************** Class members
    public static final String TAG = "com.obrolio.utils.PermissionUtils";
    /**
     * Group name to request code, used by checkAllPermissions when it asks for a group. It holds
     * the same two keys as PERMISSION_GROUPS, and checkAllPermissions looks a name up here only
     * after finding it there, so the Integer it unboxes is not null.
     */
    private static final Map<String, Integer> REQUEST_CODES;
    /**
     * Group name to one or more Android permission strings; ArrayListValuedHashMap allows several
     * permissions under one key, and get returns all of them in insertion order. It is not wrapped
     * as unmodifiable, but after the static block this class only reads it.
     */
    private static final MultiValuedMap<String, String> PERMISSION_GROUPS;

    static {
        Map<String, Integer> requestCodes = new HashMap<>();
        requestCodes.put("Phone", 103);
        // 1023 is also a case in showManualPermissionMessage, so a camera permission that
        // checkAllPermissions requests and the user denies gets the camera messages listed under
        // that code.
        requestCodes.put("Camera", 1023);
        REQUEST_CODES = Collections.unmodifiableMap(requestCodes);
        MultiValuedMap<String, String> permissionGroups = new ArrayListValuedHashMap<>();
        permissionGroups.put("Phone", Manifest.permission.CALL_PHONE);
        permissionGroups.put("Camera", Manifest.permission.CAMERA);
        PERMISSION_GROUPS = permissionGroups;
    }

    //***************************** Members
    private static boolean writeStorageNotified = false;
    /**
     * These flags are set to true the first time their manual-enable hint is shown and are never
     * reset in this class, so a repeated permanent denial does not reopen the same dialog.
     * cameraQrNotified guards only request code 1023.
     */
    private static boolean readPhoneStateNotified = false;
    private static boolean getAccountsNotified = false;
    private static boolean locationNotified = false;
    private static boolean phoneNotified = false;
    private static boolean cameraQrNotified = false;
    private static boolean postNotificationsNotified = false;


    //**************************************** Methods ********************************************
    //************************************* Public Methods ****************************************
    /**
     * Request the permissions provided for withe specified request code.
     *
     * @param requestCode The request code
     * @param permissions The permissions
     *
     * @return True if all permissions are granted
     */
    public static boolean requestPermissions(int requestCode, String[] permissions) {
        // API 22 and below grant permissions at install time, so there is nothing to ask and
        // everything counts as granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return true;
        // Only permissions not yet granted are passed to the system, so an array that is fully
        // granted produces no dialog.
        ArrayList<String> missingPermissions = PermissionUtils.filterMissingPermissions(permissions);
        if (missingPermissions.size() > 0) {
            // The context held by StorageManager must be an Activity at this point, or the cast
            // throws. The user's answer arrives later through the activity's permission result
            // callback, so false here means "asked, answer pending", not "denied".
            ActivityCompat.requestPermissions((Activity) StorageManager.getInstance().getContext(),
                    missingPermissions.toArray(new String[0]), requestCode);
            return false;
        }
        // Reached when nothing is missing, including for an empty input array.
        return true;
    }

    /**
     * Check the list of permissions
     *
     * @param permissions The permissions to check.
     *
     * @return The list of the missing permissions. {@code String}
     */
    public static ArrayList<String> filterMissingPermissions(String[] permissions) {
        // Keeps the input order and any duplicates. A null array throws NullPointerException at
        // the loop.
        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // The context is fetched from StorageManager again on each pass instead of using a
            // Context parameter, so it must be set before this is called.
            if (isPermissionMissing(StorageManager.getInstance().getContext(), permission)) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }

    /**
     * Checks the permission and return true if missing.
     *
     * @param context The context
     * @param permission The permission
     *
     * @return True if missing
     */
    public static boolean isPermissionMissing(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as missing.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check the results of the permissions request.
     *
     * @param requestCode The request code
     * @param permissions The permissions
     * @param grantResults The grant results
     *
     * @return True if no permission issues.
     */
    public static boolean checkPermissionResults(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array is how Android reports an interrupted request, so it is
        // treated as not granted, and no dialog is shown.
        if (permissions.length == 0) return false; // No permissions results
        // Walks the results by index into permissions and stops at the first denial, so each
        // result set shows at most one dialog. Example: permissions [CAMERA, RECORD_AUDIO] with
        // results [GRANTED, DENIED] shows the RECORD_AUDIO message for the request code and
        // returns false.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                showManualPermissionMessage(requestCode, permissions[i]);
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a message for a denied permission: an explanation while the system still asks,
     * otherwise a hint to enable the permission manually.
     *
     * @param requestCode The request code
     * @param permission The denied permission
     */
    private static void showManualPermissionMessage(int requestCode, String permission) {
        // shouldShowRequestPermissionRationale is true when the user has denied before but can
        // still be asked. That branch explains why the permission is needed. It is false when the
        // permission was never requested or the user chose not to be asked again, and that branch
        // points the user to enabling it manually.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) StorageManager.getInstance().getContext(), permission)) {
            switch (permission) {
                case android.Manifest.permission.READ_PHONE_STATE: {
                    // Messages come first from ResourceManager. A result that still begins with
                    // "@string/" is treated as unresolved and replaced by the packaged string
                    // resource of the same name.
                    String msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionReadPhoneState");
                    if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionReadPhoneState);
                    DialogHelper.showErrorDialogWithOptions(msg, true, true);
                    break;
                }

                // Coarse and fine location share one message.
                case android.Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION: {
                    String msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionLocation");
                    if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionLocation);
                    DialogHelper.showErrorDialogWithOptions(msg, true, true);
                    break;
                }

                case android.Manifest.permission.BLUETOOTH_CONNECT:
                case Manifest.permission.BLUETOOTH_SCAN:
                    // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31, the level after
                    // R, so older devices show nothing for them.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        String msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionBluetooth");
                        if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionBluetooth);
                        DialogHelper.showErrorDialogWithOptions(msg, true, true);
                    }
                    break;
                case android.Manifest.permission.GET_ACCOUNTS:
                    // Declared in the switch block itself and not in braces, so the cases below
                    // assign to this same variable. Wrapping this case in braces would leave them
                    // without a declaration.
                    String msg;
                    msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionGetAccounts");
                    if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionGetAccounts);
                    DialogHelper.showErrorDialogWithOptions(msg, false, true);
                    break;

                case android.Manifest.permission.CALL_PHONE:
                    msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionPhone");
                    DialogHelper.showErrorDialogWithOptions(msg, true, true);
                    break;

                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionWriteExternalStorage");
                    if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionWriteExternalStorage);
                    DialogHelper.showErrorDialogWithOptions(msg, true, true);
                    break;

                // The camera message depends on the request code. Codes 102, 105, 1022 and 1023
                // each have their own text, and any other code shows nothing.
                case Manifest.permission.CAMERA:
                    switch (requestCode) {
                        case 102:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionCameraPhoto");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                        case 105:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionCameraVideo");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                        case 1022:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionCameraQrBarcode");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                        // 1023 is the code checkAllPermissions uses for the "Camera" group.
                        case 1023:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionCameraQrBarcodeRequired");
                            DialogHelper.showErrorDialogWithOptions(msg, true, true);
                            break;
                    }
                    break;

                // Code 105 also appears under CAMERA. Because checkPermissionResults stops at the
                // first denial, a request holding both permissions shows only one of the two
                // messages.
                case Manifest.permission.RECORD_AUDIO:
                    switch (requestCode) {
                        case 104:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionMicrophoneAudio");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                        case 105:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionMicrophoneVideo");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                    }
                    // This switch has no default, so a permission not listed here, such as
                    // POST_NOTIFICATIONS, shows no explanation dialog.
                    break;
            }
        } else {
            // Manual-enable hints. Cases that have a flag show their hint once; the others show it
            // on every denial.
            switch (permission) {
                case android.Manifest.permission.READ_PHONE_STATE:
                    if (!readPhoneStateNotified) {
                        String msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableReadPhoneState");
                        if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableReadPhoneState);
                        DialogHelper.showErrorDialogWithOptions(msg, true, true);
                        readPhoneStateNotified = true;
                    }
                    break;

                // Both location permissions share locationNotified, so denying one and then the
                // other shows the hint only once.
                case android.Manifest.permission.ACCESS_COARSE_LOCATION:
                case android.Manifest.permission.ACCESS_FINE_LOCATION:
                    if (!locationNotified) {
                        String msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableLocation");
                        if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableLocation);
                        DialogHelper.showErrorDialogWithOptions(msg, true, true);
                        locationNotified = true;
                    }
                    break;

                case android.Manifest.permission.BLUETOOTH_CONNECT:
                case Manifest.permission.BLUETOOTH_SCAN:
                    // Same API 31 guard as in the explanation branch.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        if (!locationNotified) {
                            String msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableBluetooth");
                            if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableBluetooth);
                            DialogHelper.showErrorDialogWithOptions(msg, true, true);
                            locationNotified = true;
                        }
                    }
                    break;
                case android.Manifest.permission.GET_ACCOUNTS:
                    // A separate switch block from the one above, so this declaration is needed
                    // again; the later cases reuse it.
                    String msg;
                    if (!getAccountsNotified) {
                        msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableGetAccounts");
                        if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableGetAccounts);
                        DialogHelper.showErrorDialogWithOptions(msg, true, true);
                        getAccountsNotified = true;
                    }
                    break;

                case android.Manifest.permission.CALL_PHONE:
                    if (!phoneNotified) {
                        msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnablePhone");
                        DialogHelper.showErrorDialogWithOptions(msg, true, true);
                        phoneNotified = true;
                    }
                    break;

                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (!writeStorageNotified) {
                        msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableWriteExternalStorage");
                        if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableWriteExternalStorage);
                        DialogHelper.showErrorDialogWithOptions(msg, true, true);
                        writeStorageNotified = true;
                    }
                    break;

                // As in the explanation branch, the request code selects the message. Only 1023 is
                // limited to one showing by cameraQrNotified; 102, 105 and 1022 repeat on every
                // denial.
                case Manifest.permission.CAMERA:
                    switch (requestCode) {
                        case 102:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableCameraPhoto");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                        case 105:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableCameraVideo");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                        case 1022:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableCameraQrBarcode");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                        case 1023:
                            if (!cameraQrNotified) {
                                msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableCameraQrBarcodeRequired");
                                DialogHelper.showErrorDialogWithOptions(msg, true, true);
                                cameraQrNotified = true;
                            }
                            break;
                    }
                    break;

                // Only request codes 104 and 105 produce a microphone hint here.
                case Manifest.permission.RECORD_AUDIO:
                    switch (requestCode) {
                        case 104:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableMicrophoneAudio");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                        case 105:
                            msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnableMicrophoneVideo");
                            DialogHelper.showErrorDialogWithOptions(msg, false, true);
                            break;
                    }
                    break;

                // POST_NOTIFICATIONS is handled only in this branch and not in the explanation
                // branch.
                case Manifest.permission.POST_NOTIFICATIONS:
                    if (!postNotificationsNotified) {
                        msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPermissionManuallyEnablePostNotifications");
                        if (msg.startsWith("@string/")) msg = StorageManager.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableGetAccounts);
                        DialogHelper.showErrorDialogWithOptions(msg, true, true);
                        postNotificationsNotified = true;
                    }
                    break;

                // Unlisted permissions show their raw name, for example "Manually enable:
                // android.permission.READ_CONTACTS". This is repeated on every denial because no
                // flag guards it.
                default:
                    DialogHelper.showErrorDialogWithOptions("Manually enable: " + permission, false, true);
            }
        }
    }

    /**
     * Reads the application permissions from the settings file.
     *
     * @return {@code GnPermissions}
     */
    private static GnPermissions loadPermissions() {
        // The file is named permissions.xml and sits in the app's settings folder.
        File settingsFile = AppFiles.INSTANCE.getSettingsFolder().child("permissions.xml");
        GnPermissions gnPermissions = null;
        try {
            if (settingsFile.exists()) {
                // Simple XML's Persister maps the file onto GnPermissions. A missing file skips
                // parsing and leaves the result null.
                gnPermissions = new Persister().read(GnPermissions.class, settingsFile);
            }
        } catch (Exception e) {
            // A parse or read failure is printed and swallowed, so callers see the same null as
            // for a missing file.
            e.printStackTrace();
        }

        return gnPermissions;
    }

    /**
     * Check all application permissions.
     *
     * @return True if all permissions are granted.
     */
    public static boolean checkAllPermissions() {
        // Check all permissions that have previously been defined by the settings
        GnPermissions permissions = PermissionUtils.loadPermissions();
        // This one list is reused for every entry and cleared at the top of each pass.
        Collection<String> groupPermissions = new ArrayList<>();
        boolean granted = true;
        // With no settings file, or one that could not be parsed, nothing is requested and the
        // method returns true.
        if (permissions != null) {
            for (GnPermission permission : permissions.getGnPermissionList() ) {
                groupPermissions.clear();
                // Check if permission belongs to group, if so check all permissions in group
                if (PERMISSION_GROUPS.containsKey(permission.getValue())) {
                    groupPermissions.addAll(PERMISSION_GROUPS.get(permission.getValue()));
                }
                if (!groupPermissions.isEmpty()) {
                    // A false from requestPermissions means a system request is now pending, not
                    // that the user refused.
                    if (!PermissionUtils.requestPermissions(REQUEST_CODES.get(permission.getValue()), groupPermissions.toArray(new String[0]))) {
                        try {
                            // Pauses the calling thread for 200 ms after each group that triggered
                            // a request, before the next entry is checked.
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        granted = false;
                    }
                }
            }
        }

        // True only if every listed group was already granted, or if there was nothing to check or
        // the API level is 22 or below. False means at least one request is still awaiting the
        // user's answer.
        return granted;
    }
}
