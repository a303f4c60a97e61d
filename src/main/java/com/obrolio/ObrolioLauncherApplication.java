/*
 * Starts the launcher process and keeps what the whole process shares: itself in a static field,
 * the open app, JSON mappers, one HTTP client, a lazily made media player and a count of resumed
 * activities. onCreate sets the static instance before initialising storage, so code reached
 * during StorageManager.init can already call getInstance, and then starts counting activity
 * resumes and pauses for isAppActive. Static helpers give other classes the executor, the locale
 * code and the media player without their needing a context.
 */
package com.obrolio;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;

import java.util.Locale;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

/**
 * The launcher's Application: holds the app that is open now and the objects the whole process shares.
 * It gives WorkManager its configuration (the libraries' manifests, with WorkManager's own start-up
 * entry, are not merged).
 */
public class ObrolioLauncherApplication extends Application implements Configuration.Provider {

    /**
     * Null until onCreate runs; getInstance and isAppActive read it.
     */
    public static ObrolioLauncherApplication instance;
    /**
     * Milliseconds at the moment this class was loaded, fixed for the life of the process.
     */
    public static final long createdAt = System.currentTimeMillis();

    /**
     * Plain mappers without modules; Action2.entryValues uses mapper to turn typed values into
     * plain maps, lists and scalars before storing them.
     */
    public static final ObjectMapper mapper = new ObjectMapper();
    public static final ObjectMapper objectMapper = new ObjectMapper();
    /** Reads the map services' answers into the Kotlin entities, which name only the fields used. */
    public static final ObjectMapper config = new ObjectMapper().registerModule(new KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * One client for the whole process, so its connections are pooled; Action2 downloads
     * attachments with it.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Created on first use by getMediaPlayer and then shared by every caller.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Resumed minus paused activities; only the lifecycle callbacks registered in onCreate change
     * it.
     */
    private int resumedActivities;

    /**
     * The default app is the open one until setCurrentApp replaces it.
     */
    private ObrolioApp currentApp = new ObrolioApp("$defaultApp");

    public static ObrolioLauncherApplication getInstance() {
        return instance;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static Executor getExecutor() {
        // AsyncTask's shared thread pool; Action2 runs map service calls and attachment downloads
        // on it.
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * The UI language's code: the one chosen on the settings screen (PREF_KEY_LOCALE), else the
     * device's; German is the base language, Arabic is "eg" as ResourceManager knows it.
     */
    public static String getLocaleCode() {
        // Example: a device set to ar with no stored choice gives eg, one set to fr gives fr; a
        // stored PREF_KEY_LOCALE wins in either case.
        String language = Locale.getDefault().getLanguage();
        return AgPreferences.getString("PREF_KEY_LOCALE", language.equals("ar") ? "eg" : language);
    }

    /** True while one of the app's activities is in the foreground. */
    public static boolean isAppActive() {
        // Android pauses the leaving activity before it resumes the next one, so the count can
        // briefly be 0 while one screen replaces another.
        return instance != null && instance.resumedActivities > 0;
    }

    /**
     * synchronized so two threads cannot both see null and create two players.
     */
    public static synchronized MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    public ObrolioApp getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(ObrolioApp currentApp) {
        this.currentApp = currentApp;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // A fresh configuration with WorkManager's defaults is built each time WorkManager asks
        // for one.
        return new Configuration.Builder().build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything started below, storage included, can already reach the
        // instance.
        instance = this;
        // the storage facade's context until a screen opens: boot, the update alarm and the broadcasts run without one
        StorageManager.init(this);
        // Only resume and pause matter here; they move the counter behind isAppActive.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { resumedActivities++; }
            @Override public void onActivityPaused(Activity activity) { resumedActivities--; }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        // the channel of the foreground services' notifications (KioskService, ObrolioService)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("ObrolioServiceChannel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
