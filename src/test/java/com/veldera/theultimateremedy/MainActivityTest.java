/*
 * Robolectric tests of the main screen. They cover launch routing; how the profile switches choose
 * the tab, title and description; the play button's progress and times; the days-remaining counter
 * and its restart after a missed day; and volume, share and the settings menu. Each test commits
 * the profile to default SharedPreferences before launching, since the activity reads it when it
 * starts or resumes. play() clicks the button and advances the main looper, so Device's 3000 ms
 * and 4000 ms tracks play out on Robolectric's clock.
 */
package com.veldera.theultimateremedy;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One hour in milliseconds, used to place the last listening 25 hours back.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.install();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void profile(boolean ill, boolean fatal, boolean paralysed) {
        // first_run false keeps launch from opening settings; commit makes the values visible to
        // the next launch at once.
        prefs.edit().putBoolean("first_run", false).putBoolean("is_illness", ill)
                .putBoolean("is_fatal", fatal).putBoolean("is_paralysis", paralysed).commit();
    }

    private MainActivity launch() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.mtoolbar)).getTitle().toString();
    }

    private static int tab(MainActivity activity) {
        return ((TabHost) activity.findViewById(R.id.tabhost)).getCurrentTab();
    }

    /** Taps play and lets the clock run; returns when the given time has passed. */
    private static void play(MainActivity activity, long millis) {
        activity.findViewById(R.id.playButton).performClick();
        // Advancing the main looper runs posted progress updates and lets the player reach the end
        // of its track, as real time would.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static int playImage(MainActivity activity) {
        // The drawable resource the button was created from tells whether it shows play or stop.
        return shadowOf(activity.findViewById(R.id.playButton).getBackground()).getCreatedFromResId();
    }

    @Test
    public void firstLaunchOnlyOpensSettings() {
        // With no first_run stored, the first launch starts SettingsActivity.
        ShadowActivity first = shadowOf(launch());
        assertEquals(SettingsActivity.class.getName(),
                first.getNextStartedActivity().getComponent().getClassName());

        ShadowActivity second = shadowOf(launch());
        // The second launch starts nothing, so the first launch must have recorded that the first
        // run is over.
        assertNull(second.getNextStartedActivity());
    }

    @Test
    public void mainScreenFollowsTheProfile() {
        // Different counts for the two tabs show which counter is on screen.
        prefs.edit().putInt("surah_days_remaining", 5).putInt("qaseeda_days_remaining", 3).commit();

        profile(false, false, false);
        MainActivity activity = launch();
        assertEquals(0, tab(activity));
        assertEquals("Surah", title(activity));
        assertEquals("Days Remaining: 5", text(activity, R.id.counter));
        assertTrue(text(activity, R.id.surah_desc).contains("once"));
        assertTrue(text(activity, R.id.qaseeda_desc).contains("Qaseeda"));

        profile(true, false, false);
        // Illness asks for the surah twice.
        assertTrue(text(launch(), R.id.surah_desc).contains("twice"));

        profile(true, true, false);
        // Illness and fatal ask for it three times.
        assertTrue(text(launch(), R.id.surah_desc).contains("three times"));

        profile(true, false, true);
        activity = launch();
        // Illness with paralysis opens on the qaseeda tab with its own count.
        assertEquals(1, tab(activity));
        assertEquals("Qaseeda", title(activity));
        assertEquals("Days Remaining: 3", text(activity, R.id.counter));
    }

    @Test
    public void comingBackFromSettingsReadsEverySwitch() {
        profile(true, false, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(text(controller.get(), R.id.surah_desc).contains("twice"));

        // The pause and resume stand for a visit to settings; only is_fatal changes, and resume
        // must still pick it up.
        controller.pause();
        profile(true, true, false);
        controller.resume();
        assertTrue(text(controller.get(), R.id.surah_desc).contains("three times"));
    }

    @Test
    public void counterAndTitleFollowTheTab() {
        profile(false, false, false);
        prefs.edit().putInt("surah_days_remaining", 5).putInt("qaseeda_days_remaining", 3).commit();
        MainActivity activity = launch();
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);

        tabs.setCurrentTab(1);
        assertEquals("Days Remaining: 3", text(activity, R.id.counter));
        assertEquals("Qaseeda", title(activity));

        tabs.setCurrentTab(0);
        assertEquals("Days Remaining: 5", text(activity, R.id.counter));
        assertEquals("Surah", title(activity));
    }

    @Test
    public void playShowsProgressOfTheTabsTrackAndStopResets() {
        profile(false, false, false);
        MainActivity activity = launch();
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);

        play(activity, 1100);
        assertEquals(R.mipmap.ic_stop, playImage(activity));
        assertEquals(Device.SURAH_MILLIS, progress.getMax());
        // After 1100 ms of a 3000 ms track, progress lies between 1000 and 1100, which leaves room
        // for the update interval.
        assertTrue(progress.getProgress() >= 1000 && progress.getProgress() <= 1100);
        assertEquals("00:01", text(activity, R.id.elapsedTime));
        // Times show whole seconds rounded down: 1000 to 1100 ms elapsed shows 00:01, and 1900 to
        // 2000 ms remaining also shows 00:01.
        assertEquals("00:01", text(activity, R.id.remainingTime));

        // A second tap stops playback, so no time needs to pass.
        play(activity, 0);
        assertEquals(R.mipmap.ic_play, playImage(activity));
        assertEquals(0, progress.getProgress());
        assertEquals("00:00", text(activity, R.id.elapsedTime));
        assertEquals("00:00", text(activity, R.id.remainingTime));

        ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
        play(activity, 100);
        assertEquals(Device.QASEEDA_MILLIS, progress.getMax());
        // 4000 ms less about 100 ms rounds down to 00:03.
        assertEquals("00:03", text(activity, R.id.remainingTime));
        // Stops the qaseeda so the test ends with nothing playing.
        play(activity, 0);
    }

    @Test
    public void eachListeningTakesADayOffWhenNotIll() {
        profile(false, false, false);
        prefs.edit().putInt("surah_days_remaining", 1).commit();
        MainActivity activity = launch();

        // Running 100 ms past the 3000 ms track lets the completion fire.
        play(activity, Device.SURAH_MILLIS + 100);
        assertEquals("Days Remaining: 0", text(activity, R.id.counter));
        // Completion puts the play image back.
        assertEquals(R.mipmap.ic_play, playImage(activity));
        assertEquals(0, prefs.getInt("surah_days_remaining", -1));
        assertEquals(1, prefs.getInt("surah_nr_times_heard", -1));

        // Never below zero.
        play(activity, Device.SURAH_MILLIS + 100);
        assertEquals("Days Remaining: 0", text(activity, R.id.counter));
        // The heard count still rises when the days are already at zero.
        assertEquals(2, prefs.getInt("surah_nr_times_heard", -1));
    }

    @Test
    public void whenIllADayGoesOffForEachFullSetOfListenings() {
        // No day count is stored, and when ill the surah is heard twice a day, so the first
        // listening leaves 7 and the second makes it 6.
        profile(true, false, false);
        MainActivity activity = launch();

        play(activity, Device.SURAH_MILLIS + 100);
        assertEquals("Days Remaining: 7", text(activity, R.id.counter));
        play(activity, Device.SURAH_MILLIS + 100);
        assertEquals("Days Remaining: 6", text(activity, R.id.counter));
        assertEquals(6, prefs.getInt("surah_days_remaining", -1));

        // The qaseeda is heard three times a day.
        ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
        play(activity, Device.QASEEDA_MILLIS + 100);
        play(activity, Device.QASEEDA_MILLIS + 100);
        assertEquals("Days Remaining: 7", text(activity, R.id.counter));
        play(activity, Device.QASEEDA_MILLIS + 100);
        assertEquals("Days Remaining: 6", text(activity, R.id.counter));
        assertEquals(6, prefs.getInt("qaseeda_days_remaining", -1));
        // All three qaseeda listenings are counted.
        assertEquals(3, prefs.getInt("qaseeda_nr_times_heard", -1));
    }

    @Test
    public void aMissedDayRestartsTheSevenDays() {
        profile(false, false, false);
        long now = System.currentTimeMillis();
        prefs.edit().putInt("surah_days_remaining", 4).putInt("surah_nr_times_heard", 3)
                .putLong("surah_last_date", now - 25 * HOUR).commit();
        MainActivity activity = launch();

        // The alert is the latest dialog shown during launch.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.missed_day_alert_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Days Remaining: 7", text(activity, R.id.counter));
        assertEquals(7, prefs.getInt("surah_days_remaining", -1));
        assertEquals(0, prefs.getInt("surah_nr_times_heard", -1));
        // The last date moves to launch time or later, so the missed day is not reported again.
        assertTrue(prefs.getLong("surah_last_date", 0) >= now);
    }

    @Test
    public void aMissedDayOfAUserParalysedButNotIllRestartsTheSurah() {
        // Paralysis without illness still keeps the surah counter, and that counter restarts like
        // any other.
        profile(false, false, true);
        prefs.edit().putInt("surah_days_remaining", 4)
                .putLong("surah_last_date", System.currentTimeMillis() - 25 * HOUR).commit();
        MainActivity activity = launch();

        assertEquals("Days Remaining: 7", text(activity, R.id.counter));
        assertEquals(7, prefs.getInt("surah_days_remaining", -1));
    }

    @Test
    public void lessThanTwentyFiveHoursIsNoMissedDay() {
        profile(false, false, false);
        prefs.edit().putInt("surah_days_remaining", 4)
                .putLong("surah_last_date", System.currentTimeMillis() - 25 * HOUR + 60000).commit();
        MainActivity activity = launch();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Days Remaining: 4", text(activity, R.id.counter));
    }

    @Test
    public void volumeBarSetsTheMusicVolume() {
        profile(false, false, false);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) launch().findViewById(R.id.volumeBar);
        // The bar's range is the music stream's own range, so each step of progress is one volume
        // step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());

        // Progress set from code is still applied to the stream, even though no user touched the
        // bar.
        volume.setProgress(volume.getMax() - 1);
        assertEquals(volume.getMax() - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void shareOffersTheShareText() {
        profile(false, false, false);
        MainActivity activity = launch();
        activity.findViewById(R.id.shareButton).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsMenuItemOpensSettings() {
        profile(false, false, false);
        MainActivity activity = launch();
        // Robolectric delivers the click as if chosen from the options menu.
        shadowOf(activity).clickMenuItem(R.id.action_settings);

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
