package com.veldera.theultimateremedy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * Stand-in for the phone's calendar provider (CalendarContract.AUTHORITY), which Robolectric does
 * not have. It keeps the events and reminders it is given in an in-memory SQLite database: insert
 * returns the new row's Uri, query answers with the rows that match, and delete removes the event
 * of the Uri's id with its reminders. Only what MainActivity calls.
 */
public class CalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                + Events.EVENT_TIMEZONE + " TEXT, " + Events.RRULE + " TEXT)");
        db.execSQL("CREATE TABLE reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, " + Reminders.METHOD + " INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection is ignored, unlike the calendar provider; the id is always the Uri's last
        // segment.
        String[] id = {uri.getLastPathSegment()};
        db.delete("reminders", Reminders.EVENT_ID + " = ?", id);
        return db.delete(table(uri), Events._ID + " = ?", id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The calendar provider allows updates; this stub throws.
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
