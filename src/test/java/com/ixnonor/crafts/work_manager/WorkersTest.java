/*
 * Tests three WorkManager workers end to end under Robolectric, checking the notification each
 * posts and the preferences it writes. Before each test, a real WorkManager instance is installed
 * with an executor that runs tasks on the submitting thread, the notification permission is
 * granted, and the app's preference file is opened. Each test then optionally seeds prices or
 * flags in that file, runs one worker through run, and inspects notification id 1 or the
 * preferences afterwards.
 */
package com.ixnonor.crafts.work_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.ixnonor.crafts.activity.MainActivity;
import com.ixnonor.crafts.onboarding_activity.OnBoardingMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each worker as the app does: enqueued on a real WorkManager, with Robolectric as host. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void startWorkManager() {
        app = RuntimeEnvironment.getApplication();
        // Runnable::run runs each submitted task on the calling thread, so work starts during
        // enqueue rather than on a background pool.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).build();
        // Installing this as the delegate makes WorkManager.getInstance(app) in run return it.
        // This must happen before any worker is enqueued.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
        // Granted for every test; permissionNotGrantedPostsNothing revokes it again to cover the
        // denied case.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The file named after the package. Tests write prices and flags here before a worker runs
        // and read the worker's writes back afterwards.
        preferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Enqueues the worker, waits for it to succeed and returns notification 1, or null. */
    private Notification run(Class<? extends ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        WorkManager workManager = WorkManager.getInstance(app);
        workManager.enqueue(request);
        WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
        // Polls at most 200 times, 50 ms apart, so a worker gets about 10 seconds to finish before
        // the state assertion below fails.
        for (int i = 0; i < 200 && !info.getState().isFinished(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle(); // WorkManager hands each result on to the main thread
            info = workManager.getWorkInfoById(request.getId()).get();
        }
        // Even cases that expect no notification require the work to succeed, so a worker that
        // posts nothing must still return success.
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under id 1, which the negative tests rely on.
        return shadowOf(manager).getNotification(1);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so a comparison fails cleanly instead
        // of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Checks the notification's title and channel, and that its tap opens the screen with the extra. */
    private void assertPosted(Notification notification, String title, String channel,
                              Class<? extends Activity> screen, String extra) {
        assertEquals(title, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(channel, notification.getChannelId());
        // Reads the intent wrapped inside the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(extra, false));
        // Actually launches the target screen with the tap intent and checks it did not finish
        // itself at once.
        assertFalse(Robolectric.buildActivity(screen, tap).setup().get().isFinishing());
    }

    private Notification offer(String intro, String month) throws Exception {
        // apply updates the in-memory preferences immediately, so the worker started next already
        // sees both prices.
        preferences.edit().putString("actualIntroprice", intro).putString("actualmonthprice", month).apply();
        return run(EnterPremiumIntro.class);
    }

    @Test
    public void enterPremiumHomePostsFreeAccess() throws Exception {
        Notification notification = run(EnterPremiumHome.class);
        assertPosted(notification, "Free access", "16467", MainActivity.class, "fromEnterPremiumHome");
        assertEquals("Hurray, check out the videos.", text(notification));
    }

    @Test
    public void enterPremiumIntroPostsOfferWithDiscount() throws Exception {
        Notification notification = offer("45", "100");
        // Intro 45 against monthly 100 gives 100 − 45 = 55 percent.
        assertEquals("You've won 55% off on premium. Get it now.", text(notification));
        assertPosted(notification, "Claim one-time offer", "102", MainActivity.class, "fromEnterPremiumIntro");
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent()
                .getBooleanExtra("fromOneTimeNotifiacation", false));
        // Besides posting, the intro worker records an open count of 1 and an alarm flag.
        assertEquals(1, preferences.getInt("appOpenedtime", 0));
        assertTrue(preferences.getBoolean("alarmset", false));
    }

    @Test
    public void notEnterPremiumPostsGoalsToOnboarding() throws Exception {
        Notification notification = run(NotEnterPremium.class);
        assertPosted(notification, "Select your goals", "16466", OnBoardingMainActivity.class, "fromNotEnter");
        assertEquals("Select your goals to get a personalized creative learning experience.", text(notification));
    }

    @Test
    public void notificationPreferenceOffPostsNothingButIntroStillWritesItsPreferences() throws Exception {
        preferences.edit().putBoolean("notification", false).apply();
        // With notifications switched off, nothing is posted, but the worker still succeeds and
        // still writes its preferences.
        assertNull(run(EnterPremiumIntro.class));
        assertEquals(1, preferences.getInt("appOpenedtime", 0));
        assertTrue(preferences.getBoolean("alarmset", false));
    }

    @Test
    public void permissionNotGrantedPostsNothing() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(run(EnterPremiumHome.class));
    }

    @Test
    public void introAboveMonthlyPriceIsShownFlipped() throws Exception {
        // Intro 150 above monthly 100 is expected to read as 50 percent, not as a negative
        // discount.
        assertEquals("You've won 50% off on premium. Get it now.", text(offer("150", "100")));
    }

    @Test
    public void equalPricesFallBackTo84() throws Exception {
        // Equal prices would give 0 percent; the expected text shows 84 instead.
        assertEquals("You've won 84% off on premium. Get it now.", text(offer("100", "100")));
    }

    @Test
    public void oneDigitDiscountIsPadded() throws Exception {
        // 100 − 95 = 5, expected as "05", padded to two digits.
        assertEquals("You've won 05% off on premium. Get it now.", text(offer("95", "100")));
    }

    @Test
    public void priceThatIsNotANumberPostsNothing() throws Exception {
        // A price that does not parse as a number still ends in success, but no notification is
        // posted.
        assertNull(offer("free", "100"));
    }
}
