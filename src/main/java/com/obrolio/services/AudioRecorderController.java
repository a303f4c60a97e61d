/*
 * Drives one MediaRecorder recording. start creates a timestamped .m4a file in the audio folder,
 * sets microphone input with MPEG-4/AAC, prepares and starts the recorder, then shows a
 * non-cancelable dialog whose only button calls stop. stop releases the recorder, records the stop
 * time and notifies the listener; after that, getOutputPath and getDurationSeconds describe the
 * finished file.
 */
package com.obrolio.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;

import com.obrolio.resources.ResourceManager;
import com.obrolio.storage2.AppFiles;

import java.io.IOException;

/**
 * Records audio from the microphone with MediaRecorder into the audio folder. While it records, a
 * dialog offers the stop button; stopping tells the listener.
 */
public class AudioRecorderController {

    public interface RecordingStoppedListener {
        void recordingStopped();
    }

    private Context context;
    private RecordingStoppedListener listener;
    private MediaRecorder recorder = null;
    private boolean recording = false;
    private String outputPath = null;
    private long startTimeMillis = 0;
    private long stopTimeMillis = 0;

    public AudioRecorderController(Context context, RecordingStoppedListener listener, int requestId) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void start() {
        // The empty file is created first, which also makes the audio folder. Its name carries the
        // current milliseconds so that each recording gets its own file.
        outputPath = AppFiles.INSTANCE.getAudioFolder().createFile("audio_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(outputPath);
        try {
            recorder.prepare();
        } catch (IOException e) {
            // When prepare fails, the recorder is released and dropped, no dialog appears and the
            // listener is not told.
            e.printStackTrace();
            recorder.release();
            recorder = null;
            recording = false;
            return;
        }
        recorder.start();
        startTimeMillis = System.currentTimeMillis();

        // setCancelable(false) leaves the stop button as the only way out of the dialog, so the
        // recording ends through stop.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$gnMediaActionStopAudio"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stop();
                    }
                })
                .show();
    }

    private void stop() {
        // A MediaRecorder must be stopped before it is released. The listener is called last,
        // after the stop time is set, so it can already read the duration.
        recorder.stop();
        recorder.release();
        recorder = null;
        stopTimeMillis = System.currentTimeMillis();
        recording = false;
        listener.recordingStopped();
    }

    public String getOutputPath() {
        return outputPath;
    }

    public long getDurationSeconds() {
        // Whole seconds, truncated: a 2900 ms recording gives 2. Before any stop, stopTimeMillis
        // is still 0, so the result is negative.
        return (stopTimeMillis - startTimeMillis) / 1000;
    }

    public long getStopTimeMillis() {
        return stopTimeMillis;
    }
}
