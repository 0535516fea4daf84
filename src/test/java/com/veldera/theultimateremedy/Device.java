package com.veldera.theultimateremedy;

import android.Manifest;
import android.app.Application;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone gives the installed app and Robolectric does not: the calendar permissions granted
 * at install (the app targets SDK 22), the length of each raw track, which the phone's decoder
 * would read from the file, and a calendar (the stand-in in stubs/).
 */
public final class Device {

    /**
     * Track lengths in milliseconds; tests play each for this plus 100 ms so completion fires.
     */
    public static final int SURAH_MILLIS = 3000;
    public static final int QASEEDA_MILLIS = 4000;

    private Device() {
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // Events and Reminders URIs resolve through this authority.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        addTrack(app, R.raw.surah, SURAH_MILLIS);
        addTrack(app, R.raw.qaseeda_m, QASEEDA_MILLIS);
    }

    private static void addTrack(Application app, int resId, int millis) {
        // The key has to equal, character for character, the data source the player is given, or
        // the player knows no duration for it. The 0 is the preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + resId),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }
}
