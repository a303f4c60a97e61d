/*
 * Holds a list of media addresses and can turn the first one into Base64 text, reading the bytes
 * either straight from a file path or from the current application's file storage. The address
 * list also round-trips through the shared JSON mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.storage.StorageManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DtMedia implements DtDataType {
    private List<MediaAddress> mediaAddresses = new ArrayList<>();

    public DtMedia() {
    }

    /**
     * The given list is stored as is, so later changes made by the caller show up here.
     */
    public DtMedia(List<MediaAddress> mediaAddress) {
        this.mediaAddresses = mediaAddress;
    }

    public List<MediaAddress> getMediaAddress() {
        return mediaAddresses;
    }

    public void setMediaAddress(List<MediaAddress> mediaAddress) {
        this.mediaAddresses = mediaAddress;
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtMedia.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }

    /**
     * Only the first address is used; an empty list, a missing file or any storage error is caught
     * and printed, and the method then returns null.
     */
    public String convertImageToBase64String() {
        String imageAsBase64 = null;
        try {
            MediaAddress mediaAddress = mediaAddresses.get(0);
            // PATH addresses are read as local file paths through FileInputStream.
            if (mediaAddress.getMediaSourceType() == MediaAddress.MediaSourceType.PATH) {
                String mediaPath = mediaAddress.getMediaAddress();

                InputStream is = new FileInputStream(mediaPath);

                byte[] bytes = IOUtils.toByteArray(is);

                imageAsBase64 = Base64.getEncoder().encodeToString(bytes);
            } else {
                String mediaPath;
                // Prefers the file info id as the storage key.
                if (mediaAddress.getFileInfo() != null) {
                    mediaPath = mediaAddress.getFileInfo().getId();
                } else {
                    // Without file info, the media address is used as the storage lookup key.
                    mediaPath = mediaAddress.getMediaAddress();
                }
                // The storage is chosen by the current app's id, and the same key is passed as
                // both arguments of getFileById.
                byte[] bytes = IOUtils.toByteArray(StorageManager.getInstance()
                        .getFileStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())
                        .getFileById(mediaPath, mediaPath));

                imageAsBase64 = Base64.getEncoder().encodeToString(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageAsBase64;
    }
}
