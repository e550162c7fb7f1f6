/*
 * Posts a one-time premium discount notification whose percentage comes from two prices held in
 * preferences. When WorkManager runs the job, doWork loads the preferences and resets two flags.
 * If the notification permission and the "notification" preference allow it, doWork calls
 * showOfferNotification. That method reads the preferences field, so it depends on doWork having
 * assigned the field first. It computes the discount, posts the notification, which opens
 * MainActivity, and then logs an analytics event.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnonor.crafts.activity.MainActivity;

import draw.animals.stepbystep.tutorial.R;

import java.text.DecimalFormat;
import java.util.Locale;

public class EnterPremiumIntro extends Worker {

    // Preferences (Shared Preference)
    SharedPreferences preferences;

    public EnterPremiumIntro(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // premium offer
    private void showOfferNotification(Context context) {
        try {
            // offerName is used only as the analytics title; the notification itself has a fixed
            // title.
            String offerName = context.getString(R.string.get_it_now);

            // Prices are stored as strings, and 37 and 100 are used when the keys are missing.
            // Text that is not a number makes parseDouble throw, the outer catch takes it, and no
            // notification is posted.
            String introoffer = preferences.getString("actualIntroprice", "37");
            String monthoffer = preferences.getString("actualmonthprice", "100");
            // These values apply only when getString returns null; otherwise the parsed strings
            // replace them.
            double introPrice = 10;
            double monthPrice = 100;
            if (introoffer != null) {
                introPrice = Double.parseDouble(introoffer);
            }
            if (monthoffer != null) {
                monthPrice = Double.parseDouble(monthoffer);
            }
            // Gives the intro price as a percentage of the monthly price, and the discount is the
            // rest. For example, the defaults 37 and 100 give 37.0, so finaloffer becomes 100 - 37
            // = 63.
            double doubleOffer = (introPrice / monthPrice) * 100;
            int finaloffer = 10;
            try {
                finaloffer = 100 - (int) Math.round(doubleOffer);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String description = "You've won 10% off on premium. Get it now.";

            // Keeps the shown discount in the range 1 to 99. An intro price above the monthly one,
            // such as 150 against 100, gives -50, which is flipped to 50. Equal prices give 0,
            // which becomes 84. A value over 99 comes only from a rounded percentage below 1, for
            // example an intro price of 0, and also becomes 84.
            if(finaloffer<=0){
                finaloffer = finaloffer*-1;
                if(finaloffer==0){
                    finaloffer = 84;
                }
            } else if(finaloffer>99){
                finaloffer = 84;
            }
            // The "00" pattern pads single digits, so 5 shows as "05". The replace swaps the "10"
            // in the text, giving for example "You've won 63% off on premium."
            DecimalFormat df = new DecimalFormat("00");
            description = description.replace("10", df.format(finaloffer));

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("fromEnterPremiumIntro", true);
            notificationIntent.putExtra("fromOneTimeNotifiacation", true);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The target and request code 100 match those in EnterPremiumHome, and intent matching
            // ignores extras. The two workers therefore share one PendingIntent, and
            // FLAG_UPDATE_CURRENT puts these extras on it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Notification";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // The channel id "102" must match the builder's id below.
                NotificationChannel notificationChannel = new NotificationChannel("102", name, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = new NotificationCompat.Builder(context, "102").
                    setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle("Claim one-time offer")
                    .setContentText(description)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            // Id 1 is shared with the other workers here, so this notification replaces any of
            // theirs still showing.
            notificationManager.notify(1, notification);
            try {
                // Analytics runs in its own try, so a failure there only logs. The notification is
                // already posted by then, and the event carries the fixed message text, not the
                // computed percentage.
                Bundle bundle = new Bundle();
                bundle.putString("language",
                        Locale.getDefault().getLanguage());
                bundle.putString("title", offerName);
                bundle.putString("message", "You've won 10% off on premium. Get it now.");
                FirebaseAnalytics.getInstance(context).logEvent("oneTimeOfferNotificationShown",
                        bundle);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        try {
            preferences = getApplicationContext().getSharedPreferences(
                    getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            Log.d("enterintroPage", "notification finished");
            // Both writes happen before the permission check, so they take effect even when no
            // notification is posted.
            preferences.edit().putInt("appOpenedtime", 1).apply(); //app opened count reset
            preferences.edit().putBoolean("alarmset", true).apply(); //alarm on

            //show notification
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && preferences.getBoolean("notification", true)) {
                showOfferNotification(getApplicationContext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned even after a caught exception, so WorkManager never retries this job.
        return Result.success();

    }
}
