/*
 * Posts a "Free access" notification when WorkManager runs this job, provided the app holds the
 * notification permission and the "notification" preference is on. doWork first loads the app's
 * private preferences into the field, then checks both conditions before calling showNotification.
 * showNotification builds the tap action, makes sure the channel exists and posts the
 * notification. Tapping the notification opens MainActivity with the fromEnterPremiumHome extra
 * set to true. Every failure is logged and swallowed, so the job always finishes as a success.
 */
package com.ixnonor.crafts.work_manager;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixnonor.crafts.activity.MainActivity;

import draw.animals.stepbystep.tutorial.R;

public class EnterPremiumHome extends Worker {

    // Preferences (Shared Preference)
    SharedPreferences preferences;

    /**
     * WorkManager builds the worker through this constructor; no state is prepared here, and
     * preferences stays null until doWork assigns it.
     */
    public EnterPremiumHome(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    //notification
    private void showNotification(Context context) {

        // Title and text are fixed English strings rather than string resources, so they do not
        // follow the device language.
        String description = "Hurray, check out the videos.";
        String title = "Free access";
        try {

            Log.d("enterLastPage", "notification top");
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            //intent is opened for main activity
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("fromEnterPremiumHome", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // if activity is in background, bring it to foreground. and it will not create a new instance.
            // Activity for pendingIntent
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The manager is used twice below: first to register the channel on Android O and
            // later, then to post the notification.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            //notification channel is created
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence notificationChannelName = "Notification";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // The channel id "16467" must match the id given to the builder below, or the
                // notification has no channel on Android O and later; creating a channel whose id
                // already exists keeps its current importance.
                NotificationChannel notificationChannel = new NotificationChannel("16467", notificationChannelName, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Show notification
            Notification notification = new NotificationCompat.Builder(context, "16467").
                    setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setColor(Color.RED)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            // Id 1 is also used by the other workers in this package, so this notification
            // replaces any of theirs still showing.
            notificationManager.notify(1, notification);
            Log.d("enterLastPage", "notification endgame");
        } catch (Exception ex) {
            // Any failure while building or posting lands here, so doWork still returns normally.
            Log.d("enterLastPage", "notification error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        try {
            // The preferences file is named after the package, so this reads the same store as any
            // other code that opens it by package name.
            preferences = getApplicationContext().getSharedPreferences(
                    getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            Log.d("enterintroPage", "notification finished");
            //show notification
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && preferences.getBoolean("notification", true)) {
                // Reached only when both checks pass; the "notification" preference counts as on
                // when it was never written.
                showNotification(getApplicationContext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned even after a caught exception, so WorkManager never retries this job.
        return Result.success();

    }
}
