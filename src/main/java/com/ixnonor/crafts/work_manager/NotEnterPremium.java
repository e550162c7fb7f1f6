/*
 * Posts a "Select your goals" notification that opens OnBoardingMainActivity when tapped. When
 * WorkManager runs the job, doWork loads the app's private preferences and checks the notification
 * permission and the "notification" preference. If both pass, it calls showNotification. That
 * method picks the message text by package name, makes sure the channel exists and posts the
 * notification. Failures are logged and swallowed, and the job always reports success.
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

import com.ixnonor.crafts.onboarding_activity.OnBoardingMainActivity;

import draw.animals.stepbystep.tutorial.R;

public class NotEnterPremium extends Worker {

    // Preferences (Shared Preference)
    SharedPreferences preferences;

    public NotEnterPremium(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    //notification
    private void showNotification(Context context) {

        // This default text is kept for every package except the one checked below.
        String description = "Select your goals to get a personalized creative learning experience.";
        String title = "Select your goals";
        try {
            // This check has its own try, so if it fails the default text stays and the
            // notification is still posted.
            try {
                if(getApplicationContext().getPackageName().equals("com.ixnonor.ketorecipes")){
                    description = "Select your goals to get personalized keto diet recipes.";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            Log.d("enterLastPage", "notification top");
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            //intent is opened for onboarding activity
            Intent intent = new Intent(context, OnBoardingMainActivity.class);
            // The fromNotEnter extra tells OnBoardingMainActivity that it was opened from this
            // notification.
            intent.putExtra("fromNotEnter", true);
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
                // The channel id "16466" must match the builder's id below; re-creating an
                // existing channel keeps its current importance.
                NotificationChannel notificationChannel = new NotificationChannel("16466", notificationChannelName, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Show notification
            Notification notification = new NotificationCompat.Builder(context, "16466").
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
            // Id 1 is shared with the other workers in this package, so this notification replaces
            // any of theirs still showing.
            notificationManager.notify(1, notification);
            Log.d("enterLastPage", "notification endgame");
        } catch (Exception ex) {
            // Any failure while building or posting is caught here, so doWork still returns
            // normally.
            Log.d("enterLastPage", "notification error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        try {
            // The preferences file is named after the package, the same store the other workers
            // here read.
            preferences = getApplicationContext().getSharedPreferences(
                    getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            Log.d("enterLastPage", "notification finished");
            //show notification
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && preferences.getBoolean("notification", true)) {
                // Runs only when the permission is granted and the "notification" preference is
                // true; the preference counts as true when it was never written.
                showNotification(getApplicationContext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned even after a caught exception, so WorkManager never retries this job.
        return Result.success();

    }
}
