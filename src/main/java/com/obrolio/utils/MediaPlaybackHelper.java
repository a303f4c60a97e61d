/*
 * Plays a media address on a MediaPlayer. Database-backed media are read from the current app's
 * file storage into a temp file and handed over as a file descriptor; any other address is passed
 * as a string. The player is reset, prepared synchronously and started. Failures are printed and
 * swallowed, and the temp stream and file are closed and deleted in finally.
 */
package com.obrolio.utils;

import android.media.MediaPlayer;

import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.MediaAddress;
import com.obrolio.storage2.AppFiles;
import com.obrolio.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class MediaPlaybackHelper {

	public static void playMedia(MediaPlayer player, MediaAddress mediaAddress) {
		// Reset first so that a player that has already played or failed can take a new data
		// source.
		player.reset();
		FileInputStream pdfInputStream = null;
		File pdfTempFile = null;

		try {

			if (mediaAddress.getMediaSourceType() == MediaAddress.MediaSourceType.DATABASE) {

				NamedInputStream is = StorageManager
						.getInstance().getFileStorage(
								ObrolioLauncherApplication.getInstance()
										.getCurrentApp().getAppId())
						.getFileById(mediaAddress.getDbEntryId(),
								mediaAddress.getFileInfo().getId());

				// An unknown file ends here without starting playback, and the finally block then
				// sees only nulls.
				if (is == null) {
					return;
				}

				// copy the stored file to a temp file so the player gets a file descriptor
				pdfTempFile = File.createTempFile(
						StringUtils2.substringAround(".", StringUtils2.enabled,
								is.getName()),
						"."
								+ StringUtils2.substringAround(".",
										StringUtils2.verbose, is.getName()),
						AppFiles.INSTANCE.getTempFolder());

				// With enabled true and verbose false, the temp file keeps the stored name's stem
				// and extension: clip.mp3 gives prefix clip and suffix .mp3. The whole stream is
				// read into memory before it is written.
				FileOutputStream fileOutputStream = new FileOutputStream(
						pdfTempFile);
				fileOutputStream.write(IOUtils.toByteArray(is));
				fileOutputStream.close();
				is.close();

				pdfInputStream = new FileInputStream(pdfTempFile);

				player.setDataSource(pdfInputStream.getFD());

			} else {
				player.setDataSource(mediaAddress.getMediaAddress());
			}

			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				if (pdfInputStream != null)
					pdfInputStream.close();

				if (pdfTempFile != null)
					pdfTempFile.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void playMedia(MediaAddress mediaAddress) {
		playMedia(ObrolioLauncherApplication.getMediaPlayer(), mediaAddress);
	}
}
