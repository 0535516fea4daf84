/*
 * Stores a time of day picked in a TimePicker dialog as a long in milliseconds, and keeps the
 * current value in a Calendar. onSetInitialValue seeds that Calendar from the default hour and
 * then from any persisted long. onBindDialogView copies its hour and minute into the picker.
 * onDialogClosed writes a confirmed choice back, persists it and shows it as the summary through
 * toString.
 */
package com.veldera.theultimateremedy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A preference whose dialog is a time picker. The time is stored as a long in milliseconds,
 * which the settings screen and MainActivity.readProfile read with getLong. With nothing stored,
 * the time is the whole hour given as android:defaultValue.
 */
public class TimePreference extends DialogPreference {

    /**
     * Shared by binding, saving and toString; its date part is whatever day it was created or
     * restored, and only hour and minute come from the picker.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Built anew each time the dialog view is created, and null until the dialog is first opened.
     */
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Works on a copy, so a change the listener rejects leaves the current time and the
            // stored value untouched.
            Calendar picked = (Calendar) calendar.clone();
            picked.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            picked.set(Calendar.MINUTE, picker.getCurrentMinute());
            if (callChangeListener(picked.getTimeInMillis())) {
                calendar = picked;
                persistLong(calendar.getTimeInMillis());
                setSummary(toString());
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is kept as a string and later parsed as an hour of day, so a default of "20"
        // means 20:00.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (defaultValue != null) {
            // A default that is not a whole number makes parseInt throw NumberFormatException
            // here.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String) defaultValue));
            calendar.set(Calendar.MINUTE, 0);
        }
        // A persisted value wins over the default; with none stored, the time set just above is
        // kept.
        calendar.setTimeInMillis(getPersistedLong(calendar.getTimeInMillis()));
    }

    @Override
    public String toString() {
        return DateFormat.getTimeFormat(getContext()).format(calendar.getTime());
    }
}
