/*
 * Builds the settings screen from the pref_general resource and keeps it consistent with the
 * stored reminder and condition choices. onCreate looks up seven preferences by key and attaches
 * change listeners to them. Every listener ends in resetEvents, which writes event_action = 1 to
 * the default shared preferences. toggleReminder and toggleIllness recompute which time pickers
 * are enabled and what each summary says. They run on resume and after the reminder or illness
 * switch changes, so the screen always reflects the switch states.
 */
package com.veldera.theultimateremedy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import com.veldera.theultimateremedy.widget.TimePreference;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Assigned in onCreate by key lookup and null before it; the toggle methods and listeners read
     * them, so none of those may run earlier.
     */
    private SwitchPreference allowReminder;
    private SwitchPreference isIllness;
    private SwitchPreference isFatal;
    private SwitchPreference isParalysis;
    private TimePreference firstReminder;
    private TimePreference secondReminder;
    private TimePreference thirdReminder;

    /**
     * A preference value change listener that updates an EditTextPreference's summary
     * to reflect its new value and marks the events for update.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For time preferences the value arrives as a boxed Long from
            // bindPreferenceSummaryToValue, so the string is its decimal form, e.g. "0" when
            // nothing is stored yet.
            String stringValue = value.toString();

            if (preference instanceof EditTextPreference) {
                preference.setSummary(stringValue);
            }

            // This also runs for the immediate call made while binding, so opening the screen
            // alone writes event_action three times, once per bound time preference.
            resetEvents();
            // Returning true lets the framework persist the new value.
            return true;
        }
    };

    /**
     * Attaches the shared listener and then calls it once with the stored value, so summaries and
     * event_action are set before the user changes anything.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof TimePreference) {
            // Time preferences are stored as longs; SharedPreferences.getString on a long entry
            // throws ClassCastException, so they are read with getLong and default 0.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getLong(preference.getKey(), 0));
        } else {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.stoolbar));

        //Add 'preference' screen
        addPreferencesFromResource(R.xml.pref_general);

        // Show the Up button in the action bar.
        setupActionBar();

        // Keys must match pref_general: a missing key yields null and fails at the first listener
        // call, and a different preference type fails this cast.
        allowReminder = (SwitchPreference) this.findPreference("allow_reminder");
        isParalysis = (SwitchPreference) this.findPreference("is_paralysis");
        isIllness = (SwitchPreference) this.findPreference("is_illness");
        isFatal = (SwitchPreference) this.findPreference("is_fatal");
        firstReminder = (TimePreference) this.findPreference("first_reminder");
        secondReminder = (TimePreference) this.findPreference("second_reminder");
        thirdReminder = (TimePreference) this.findPreference("third_reminder");

        // Only the time preferences use the summary binder; each switch gets its own listener
        // below.
        bindPreferenceSummaryToValue(firstReminder);
        bindPreferenceSummaryToValue(secondReminder);
        bindPreferenceSummaryToValue(thirdReminder);

        allowReminder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the framework stores the new value, so the switch is
                // set first; toggleReminder reads the new state through isChecked.
                allowReminder.setChecked((Boolean) newValue);
                toggleReminder();
                resetEvents();
                return true;
            }
        });

        isIllness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same ordering as the reminder switch: set the state first so toggleIllness sees
                // it.
                isIllness.setChecked((Boolean) newValue);
                toggleIllness();
                resetEvents();
                return true;
            }
        });

        isFatal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                isFatal.setChecked((Boolean) newValue);
                resetEvents();
                return false;
            }
        });

        isParalysis.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                isParalysis.setChecked((Boolean) newValue);
                resetEvents();
                return true;
            }
        });
    }

    /**
     * The third time picker depends only on the reminder switch; the first two also depend on the
     * illness switch, so that part is delegated to toggleIllness.
     */
    public void toggleReminder() {
        thirdReminder.setEnabled(allowReminder.isChecked());
        toggleIllness();
        if (allowReminder.isChecked()) {
            thirdReminder.setSummary(thirdReminder.toString());
        } else {
            thirdReminder.setSummary(R.string.pref_summary_help_reminder);
        }
    }

    public void toggleIllness() {
        // Example: reminders on and illness off gives false, so the first two pickers are disabled
        // with the combined help text while the third stays enabled.
        boolean isReminderIllness = (isIllness.isChecked() && allowReminder.isChecked());

        firstReminder.setEnabled(isReminderIllness);
        secondReminder.setEnabled(isReminderIllness);
        if (isReminderIllness) {
            firstReminder.setSummary(firstReminder.toString());
            secondReminder.setSummary(secondReminder.toString());
        } else {
            firstReminder.setSummary(R.string.pref_summary_help_reminder_and_illness);
            secondReminder.setSummary(R.string.pref_summary_help_reminder_and_illness);
        }

        // These summaries follow the illness switch alone, whatever the reminder switch says.
        if (isIllness.isChecked()) {
            isParalysis.setSummary(R.string.pref_summary_paralysis);
            isFatal.setSummary(R.string.pref_summary_fatal);
        } else {
            isParalysis.setSummary(R.string.pref_summary_help_illness);
            isFatal.setSummary(R.string.pref_summary_help_illness);
        }

        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        // The adapter refresh just above makes the list redraw the summaries changed here.
        Log.w("TheUltimateRemedy", "toggle AllowReminder: " + allowReminder.isChecked() + ", illness: " + isIllness.isChecked());
    }

    /**
     * Set up the {@link ActionBar}, if one is available.
     */
    private void setupActionBar() {
        // getSupportActionBar can be null, for example when no toolbar was set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // If the parent does not handle Up itself, navigate to the parent activity; Up always
            // counts as handled.
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            handled = true;
        } else {
            handled = super.onMenuItemSelected(featureId, item);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        // onCreate never calls the toggles, so this first run after creation is what sets enabled
        // states and summaries, and it resyncs them on every return.
        super.onResume();
        this.toggleReminder();
    }

    public void resetEvents() {
        //save parameters
        Log.d("ultimateevent", "event action updated");
        // Always writes 1 and never clears the key here; apply saves in the background without
        // blocking the UI thread.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("event_action", 1); //put the value
        editor.apply();
    }

}
