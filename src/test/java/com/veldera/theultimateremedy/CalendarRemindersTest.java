/*
 * Robolectric tests that MainActivity writes one daily calendar event per reminder the profile
 * needs, each with a single five-minute alert, and replaces them when the profile changes. setUp
 * installs the device setup and stores a profile past its first run, with 5 and 3 days remaining.
 * events() reads back every event, checks its fields, checks that its ids match the stored
 * event_alarms set, and returns the start hours sorted. change() imitates a settings edit made
 * between pause and resume.
 */
package com.veldera.theultimateremedy;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarRemindersTest {

    /**
     * One day in milliseconds; every event must start within the next day.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private SharedPreferences prefs;
    private ContentResolver calendar;

    @Before
    public void setUp() {
        Device.install();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        calendar = app.getContentResolver();
        // first_run false keeps launch on the main screen; the day counts become the repeat count
        // that events() checks.
        prefs.edit().putBoolean("first_run", false).putInt("surah_days_remaining", 5)
                .putInt("qaseeda_days_remaining", 3).commit();
    }

    /**
     * Checks each event in the calendar against what the app writes and the ids it stored, and
     * returns the events' hours in order.
     */
    private List<Integer> events(int days) {
        Set<String> ids = new HashSet<>();
        List<Integer> hours = new ArrayList<>();
        long now = System.currentTimeMillis();
        try (Cursor c = calendar.query(Events.CONTENT_URI, null, null, null, Events.DTSTART)) {
            while (c.moveToNext()) {
                long start = c.getLong(c.getColumnIndex(Events.DTSTART));
                // The start must lie in the next 24 hours, so each event is the next coming
                // occurrence of its reminder time.
                assertTrue(start > now && start <= now + DAY);
                assertEquals(30 * 60000L, c.getLong(c.getColumnIndex(Events.DTEND)) - start);
                // The repeat count equals the days passed in: 5 days remaining gives
                // FREQ=DAILY;COUNT=5.
                assertEquals("FREQ=DAILY;COUNT=" + days, c.getString(c.getColumnIndex(Events.RRULE)));
                assertEquals(app.getString(R.string.app_name), c.getString(c.getColumnIndex(Events.TITLE)));
                long id = c.getLong(c.getColumnIndex(Events._ID));
                try (Cursor r = Reminders.query(calendar, id, new String[]{Reminders.MINUTES, Reminders.METHOD})) {
                    assertTrue(r.moveToFirst());
                    assertEquals(1, r.getCount());
                    assertEquals(5, r.getInt(0));
                    assertEquals(Reminders.METHOD_ALERT, r.getInt(1));
                }
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(start);
                hours.add(time.get(Calendar.HOUR_OF_DAY));
                ids.add(Long.toString(id));
            }
        }
        // Events come back in DTSTART order, which is not hour order once a time has passed
        // midnight, so hours are sorted before comparing.
        Collections.sort(hours);
        Set<String> stored = prefs.getStringSet("event_alarms", null);
        // A missing set counts as empty, so a calendar with no events matches an app that stored
        // nothing.
        assertEquals(ids, stored == null ? Collections.<String>emptySet() : stored);
        // Whatever change() wrote, the activity must have left event_action at 2 after syncing.
        assertEquals(2, prefs.getInt("event_action", -1));
        return hours;
    }

    /** Changes the profile as the settings screen does, and comes back to the main screen. */
    private void change(ActivityController<MainActivity> main, String key, boolean value) {
        main.pause();
        // Writes event_action 1, as SettingsActivity does on every change, so resume sees a
        // pending change.
        prefs.edit().putBoolean(key, value).putInt("event_action", 1).commit();
        main.resume();
    }

    @Test
    public void eachProfileGetsItsDailyRemindersInPlaceOfTheOldOnes() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Default profile: only the reminder at hour 20.
        assertEquals(Arrays.asList(20), events(5));
        Set<String> ids = prefs.getStringSet("event_alarms", null);

        // Nothing changed: the events stay.
        main.pause().resume();
        // The same ids show the events were not deleted and written again when nothing changed.
        assertEquals(ids, prefs.getStringSet("event_alarms", null));

        change(main, "is_illness", true);
        // Illness adds a reminder at hour 7.
        assertEquals(Arrays.asList(7, 20), events(5));

        change(main, "is_fatal", true);
        // Fatal adds one at hour 13.
        assertEquals(Arrays.asList(7, 13, 20), events(5));

        change(main, "is_fatal", false);
        change(main, "is_paralysis", true);
        // Paralysis switches to the qaseeda with 3 days remaining, so the count drops to 3 while
        // the hours stay.
        assertEquals(Arrays.asList(7, 13, 20), events(3));
    }

    @Test
    public void aMissedDayRebuildsTheRemindersForSevenDays() {
        // 25 hours since the last listening is a missed day, so the count restarts at 7 instead of
        // the stored 5.
        prefs.edit().putLong("surah_last_date", System.currentTimeMillis() - 25 * 3600000L).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(Arrays.asList(20), events(7));
    }

    @Test
    public void noEventsWhenRemindersAreOffOrWithoutPermission() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, events(5).size());

        change(main, "allow_reminder", false);
        assertEquals(0, events(5).size());
        // Reminders off removes the stored id set altogether rather than leaving it empty.
        assertNull(prefs.getStringSet("event_alarms", null));

        // Without WRITE_CALENDAR no events are written, even with reminders switched back on.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        change(main, "allow_reminder", true);
        assertEquals(0, events(5).size());
    }
}
