/*
 * A foreground service whose lifetime brackets the ReplicationNotifier updates. Creation promotes
 * it to the foreground with an ongoing notification, every start command starts the updates, and
 * destruction stops them. It cannot be bound. A static helper reports whether a given service
 * class is among the services the system lists as running.
 */
package com.obrolio.services.android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obrolio.R;
import com.obrolio.activities.StartActivity;
import com.obrolio.services.ReplicationNotifier;

public class ObrolioService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per instance, before the first onStartCommand, so the notification is up
        // before updates begin.
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ReplicationNotifier.getInstance().startUpdates();
            // START_STICKY has the system recreate the service after it is killed, which calls
            // onCreate and then this method again.
            return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ReplicationNotifier.getInstance().stopUpdates();
        super.onDestroy();
    }

    private void startForegroundNotification() {
        try {
            Intent notificationIntent = new Intent(this, StartActivity.class);
            // Tapping the notification opens StartActivity in a fresh task, clearing any existing
            // one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            // On Android 8 and later this is shown only if a channel with this id already exists.
            Notification notification = new NotificationCompat.Builder(this, "ObrolioServiceChannel")
                    .setContentTitle("")
                    .setContentText("")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher_notificationbar_turquoise_turquoise)
                    .setOngoing(true)
                    .build();
            startForeground(1, notification);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id 1 as startForeground, so this replaces that notification rather
            // than adding a second one.
            notificationManager.notify(1, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every listed service. Matching is on the fully qualified
        // class name, and an empty list gives false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
