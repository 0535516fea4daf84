/*
 * Robolectric tests of the settings screen, driven by tapping list rows by position. They cover
 * the switches that enable and describe the reminder times, the event_action flag set to 1 on
 * every change, the TimePreference dialog saving or discarding a time, and the up arrow. Each test
 * starts from the defaults in the preference XML: reminders on, illness off, third reminder at
 * 20:00.
 */
package com.veldera.theultimateremedy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    // Rows of pref_general, in order.
    private static final int ALLOW_REMINDER = 0;
    private static final int IS_ILLNESS = 1;
    private static final int IS_FATAL = 2;
    /**
     * Rows 3 to 5 are not tapped, so only these three positions must stay in step with the layout.
     */
    private static final int THIRD_REMINDER = 6;

    private SharedPreferences prefs;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(SettingsActivity.class);
    }

    private void tap(int row) {
        // Clicks the row by position, then runs posted work so dialogs and listeners have finished
        // before the assertions.
        activity.getListView().performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
    }

    private Preference pref(String key) {
        return activity.findPreference(key);
    }

    private String summary(String key) {
        // String.valueOf keeps a null summary from throwing; it becomes the text "null".
        return String.valueOf(pref(key).getSummary());
    }

    private void assertReminders(boolean first, boolean second, boolean third) {
        assertEquals(first, pref("first_reminder").isEnabled());
        assertEquals(second, pref("second_reminder").isEnabled());
        assertEquals(third, pref("third_reminder").isEnabled());
    }

    @Test
    public void switchesSetEnabledStatesAndSummaries() {
        String needsIllness = activity.getString(R.string.pref_summary_help_reminder_and_illness);
        // With illness off, the first two reminders are disabled and say they need illness, while
        // the third shows its time.
        assertReminders(false, false, true);
        assertEquals(pref("third_reminder").toString(), summary("third_reminder"));
        assertEquals(needsIllness, summary("first_reminder"));
        assertEquals(activity.getString(R.string.pref_summary_help_illness), summary("is_fatal"));
        assertEquals(activity.getString(R.string.pref_summary_help_illness), summary("is_paralysis"));

        tap(IS_ILLNESS);
        // Illness on enables all three, and each summary becomes its formatted time.
        assertReminders(true, true, true);
        assertEquals(pref("first_reminder").toString(), summary("first_reminder"));
        assertEquals(pref("second_reminder").toString(), summary("second_reminder"));
        assertEquals(activity.getString(R.string.pref_summary_fatal), summary("is_fatal"));
        assertEquals(activity.getString(R.string.pref_summary_paralysis), summary("is_paralysis"));

        tap(ALLOW_REMINDER);
        assertFalse(prefs.getBoolean("allow_reminder", true));
        // Reminders off disables all three, whatever illness is.
        assertReminders(false, false, false);
        assertEquals(activity.getString(R.string.pref_summary_help_reminder), summary("third_reminder"));
        assertEquals(needsIllness, summary("first_reminder"));
        assertEquals(needsIllness, summary("second_reminder"));
    }

    @Test
    public void everyChangeFlagsTheRemindersForRebuild() {
        // Opening the screen already leaves event_action at 1.
        assertEquals(1, prefs.getInt("event_action", -1));
        tap(IS_ILLNESS);

        // Set to 2 so the next tap must write 1 again.
        prefs.edit().putInt("event_action", 2).commit();
        tap(IS_FATAL);
        assertTrue(((SwitchPreference) pref("is_fatal")).isChecked());
        assertTrue(prefs.getBoolean("is_fatal", false));
        assertEquals(1, prefs.getInt("event_action", -1));
    }

    private TimePicker openThirdReminder() {
        tap(THIRD_REMINDER);
        // The picker is created in code, not from a layout id, so it is found by type in the
        // dialog's view tree.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Depth-first: the instanceof test runs before each cast, so a plain view ends the loop at
        // once; returns the first match, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void close(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reminderTimeIsPickedInADialog() {
        TimePicker picker = openThirdReminder();
        // Hour 20 and minute 0 come from the third_reminder default.
        assertEquals(20, (int) picker.getCurrentHour());
        assertEquals(0, (int) picker.getCurrentMinute());

        picker.setCurrentHour(9);
        picker.setCurrentMinute(30);
        close(DialogInterface.BUTTON_POSITIVE);
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(prefs.getLong("third_reminder", 0));
        assertEquals(9, stored.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, stored.get(Calendar.MINUTE));
        assertEquals(pref("third_reminder").toString(), summary("third_reminder"));
        // In 12-hour format the text reads 9:30 AM, in 24-hour 09:30; both contain 9:30.
        assertTrue(summary("third_reminder").contains("9:30"));

        picker = openThirdReminder();
        assertEquals(9, (int) picker.getCurrentHour());
        picker.setCurrentHour(10);
        // Cancel keeps both the stored long and the summary at 9:30, though the picker showed hour
        // 10.
        close(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(stored.getTimeInMillis(), prefs.getLong("third_reminder", 0));
        assertTrue(summary("third_reminder").contains("9:30"));
    }

    @Test
    public void upArrowReturnsToMainActivity() {
        ImageButton up = find(activity.findViewById(R.id.stoolbar), ImageButton.class);
        up.performClick();
        // Robolectric has no task to go up in: the activity finishes towards its parent.
        assertTrue(activity.isFinishing());
        // The parent name comes from the activity's manifest declaration.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }
}
