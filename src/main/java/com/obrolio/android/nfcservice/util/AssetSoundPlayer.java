/*
 * Plays a sound once and does not wait for it: play creates a MediaPlayer, picks either a file on
 * disk or an asset as its source, prepares it on the calling thread and starts it. Each player is
 * released either by its own completion listener or, on an IOException, right away. isAvailable
 * checks beforehand whether an asset name can be opened.
 */
package com.obrolio.android.nfcservice.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a feedback sound from a file path or from the app's assets.
 */
public class AssetSoundPlayer {
    private static final String logTag = "com.obrolio.android.nfcservice.util.AssetSoundPlayer";

    /**
     * A path to an existing file is played from there, anything else as an asset name. The player
     * releases itself when the sound ends.
     */
    public static void play(Context context, String soundFile) {
        MediaPlayer player = new MediaPlayer();
        try {
            // A path that exists on disk wins over an asset of the same name; only when no such
            // file exists is the string treated as an asset name.
            if (new File(soundFile).exists()) {
                player.setDataSource(soundFile);
            } else {
                AssetFileDescriptor descriptor = context.getAssets().openFd(soundFile);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed as soon as setDataSource has returned, because the
                // player holds its own reference to the data by then.
                descriptor.close();
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            // prepare blocks the calling thread until the source is ready to play.
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.d(logTag, "Cannot play " + soundFile + ": " + e.getMessage());
            // No completion will ever fire for a player that failed here, so without this release
            // it would stay allocated.
            player.release();
        }
    }

    /**
     * Opening and closing a stream is enough to tell whether the asset exists; any IOException,
     * including a name that is not there, gives false.
     */
    public static boolean isAvailable(Context context, String assetName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
