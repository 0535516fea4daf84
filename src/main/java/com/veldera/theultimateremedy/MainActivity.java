/*
 * Plays one of two bundled audio tracks picked by tab, shows its progress, counts completed
 * listens and days remaining per track, and sets up recurring calendar reminders. onCreate wires
 * the views; each onResume rebuilds the Profile from default SharedPreferences through
 * readProfile, which runs manageNotifications to delete and re-create calendar events
 * (scheduleNotifications, addEvent, setReminder), and then checkDays restarts the course if the
 * active track was last heard more than 24 hours ago. The play button creates a MediaPlayer and
 * starts the updateProgress loop, which reposts itself every 100 ms while audio plays; on
 * completion trackCompleted updates and saves the counts before playerStop frees the player. The
 * static player and activeTrack fields outlive any one activity instance, while profile mirrors
 * the stored preferences and is written back through saveTrack.
 */
package com.veldera.theultimateremedy;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.veldera.theultimateremedy.model.Profile;
import com.veldera.theultimateremedy.model.Track;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Playback state lives in static fields so it survives the activity being recreated, while the
 * Profile is refreshed from preferences on every resume.
 */
public class MainActivity extends AppCompatActivity {

    // Values stored under pref_key_event_action
    private static final int REMOVE_ALL_AND_ADD = 0;
    private static final int UPDATE_ALL = 1;
    /**
     * manageNotifications rebuilds the calendar events when it reads UPDATE_ALL or
     * REMOVE_ALL_AND_ADD, then stores ADD_NEW, so later plain calls leave the events alone until
     * the stored action changes or a rebuild is forced.
     */
    private static final int ADD_NEW = 2;

    // Day offsets passed to extractDateTime
    private static final int PRESENT_DAY = 0;
    /**
     * FUTURE_DAY moves a reminder to tomorrow when today's time for it has already passed.
     */
    private static final int FUTURE_DAY = 1;

    // Length of a calendar reminder event: 30 minutes
    private static final long REMINDER_DURATION = 1800000L;

    /**
     * Default listen count for a track with no stored value, and the value checkDays resets it to.
     */
    private static final int ZERO_TIMES_HEARD = 0;
    /**
     * Default course length in days, used for new tracks, for a restarted course and as the
     * recurrence count in scheduleNotificationsAlt.
     */
    private static final int REMAINING_DAYS = 7;

    private ImageButton play;
    private ImageButton share;
    private TextView counter;
    private TextView elapsedTime;
    private TextView remainingTime;
    private ProgressBar progressBar;
    private SeekBar volumeBar;
    private TabHost tabs;
    /**
     * Null means nothing is playing; the play button uses this to decide between starting and
     * stopping.
     */
    private static MediaPlayer player;
    /**
     * Duration, position and time left in milliseconds, refreshed on each updateProgress pass.
     */
    private double total;
    private double elapsed;
    private double remaining;
    /**
     * Set when playback starts and cleared by trackCompleted, so one completion is counted once
     * against the track that was playing.
     */
    private static Track activeTrack;
    private Profile profile;
    /**
     * Created with the activity, so UpdateSongTime runs on the main thread and may touch the
     * views.
     */
    private Handler myHandler = new Handler();
    private Toolbar myToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Opens the settings screen on first launch; this activity still finishes onCreate and
        // resumes when the user comes back.
        isFirstRun();

        myToolbar = (Toolbar) findViewById(R.id.mtoolbar);
        setSupportActionBar(myToolbar);

        play = (ImageButton) findViewById(R.id.playButton);
        share = (ImageButton) findViewById(R.id.shareButton);
        elapsedTime = (TextView) findViewById(R.id.elapsedTime);
        remainingTime = (TextView) findViewById(R.id.remainingTime);
        counter = (TextView) findViewById(R.id.counter);
        volumeBar = (SeekBar) findViewById(R.id.volumeBar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Must come before onResume, which sets the current tab and reads the tab views, and
        // before any tap on play, which reads the current tab.
        initVolumeControl();
        initialiseTabHost();

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 0 is the surah and tab 1 the qaseeda, the order in which initialiseTabHost
                // adds them.
                if (player == null) {
                    play.setBackgroundResource(R.mipmap.ic_stop);
                    if(tabs.getCurrentTab() == 0){
                        activeTrack = profile.getSurah();
                    } else {
                        activeTrack = profile.getQaseeda();
                    }
                    // The completion listener is set before start so a short track cannot finish
                    // unnoticed.
                    player = MediaPlayer.create(MainActivity.this, activeTrack.getFile());
                    player.setOnCompletionListener(onTrackCompletion);
                    player.start();
                    // Starts the refresh loop; it keeps reposting itself only while the player
                    // reports it is playing.
                    updateProgress();
                } else if (player != null) {
                    if (player.isPlaying() == true) {
                        playerStop();
                    }
                }
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a plain-text share message to the system chooser, so the user picks the
                // app that sends it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_title)));
            }
        });
    }


    /**
     * Releases the player and nulls the field so the next tap on play creates a new one; a pending
     * UpdateSongTime then finds player null and does not repost, which ends the refresh loop.
     * Labels and bar go back to zero.
     */
    public void playerStop() {
        play.setBackgroundResource(R.mipmap.ic_play);
        player.stop();
        player.reset();
        player.release();
        player = null;
        remainingTime.setText("00:00");
        elapsedTime.setText("00:00");
        progressBar.setProgress(0);
    }

    /**
     * Records the listen first, while activeTrack is still set, and only then frees the player.
     */
    private MediaPlayer.OnCompletionListener onTrackCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            trackCompleted();
            playerStop();
        }
    };

    /**
     * Posted by updateProgress to call it again 100 ms later, which forms the refresh loop.
     */
    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {

            updateProgress();
        }
    };

    /**
     * Turns milliseconds into mm:ss by taking whole minutes, then the seconds left over after
     * those minutes. Example: 125,400 ms left gives toMinutes 2 and toSeconds 125 minus 120 = 5,
     * so the label shows 02:05. Minutes are not wrapped at 60, so 75 minutes shows as 75:00.
     */
    private void updateProgress() {
        if (player != null) {
            if (player.isPlaying() == true) {
                total = player.getDuration();
                elapsed = player.getCurrentPosition();
                remaining = total - elapsed;
                progressBar.setMax((int) total);
                remainingTime.setText(padToTwoDigits(TimeUnit.MILLISECONDS.toMinutes((long) remaining)).
                        concat(":").
                        concat(padToTwoDigits(TimeUnit.MILLISECONDS.toSeconds((long) remaining) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remaining)))));
                elapsedTime.setText(padToTwoDigits(TimeUnit.MILLISECONDS.toMinutes((long) elapsed)).
                        concat(":").
                        concat(padToTwoDigits(TimeUnit.MILLISECONDS.toSeconds((long) elapsed) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) elapsed)))));

                progressBar.setProgress((int) elapsed);
                // Reposts only inside the isPlaying branch, so once playback stops or the player
                // is released, the chain ends.
                myHandler.postDelayed(UpdateSongTime, 100);
            }
        }


    }

    /**
     * Always stamps the last-heard time and adds one to the listen count, then lowers the days
     * remaining by at most one and never below zero, and saves the track.
     */
    public void trackCompleted() {
        if(activeTrack != null) {
            activeTrack.setLastDateMillis(System.currentTimeMillis());
            activeTrack.setNrTimesHeard(activeTrack.getNrTimesHeard()+1);
            Log.d("ultimateevent", "trackCompleted: Times Heard: "+activeTrack.getNrTimesHeard()+", Times Per Day: "+activeTrack.getNrTimesPerDay());
            // When ill, a day counts as done only after the full number of daily listens. Example:
            // 3 per day, listens go 1, 2, 3, so the remainder is 0 on the third and days go from 7
            // to 6.
            if (profile.isIll() == true && activeTrack.getNrDaysRemaining() > 0) {
                int remainder = activeTrack.getNrTimesHeard() % activeTrack.getNrTimesPerDay();
                Log.d("ultimateevent", "trackCompleted - remainder: " + remainder);
                if (remainder == 0) {
                    activeTrack.setNrDaysRemaining(activeTrack.getNrDaysRemaining() - 1);
                }
            } else if (activeTrack.getNrDaysRemaining() > 0) {
                activeTrack.setNrDaysRemaining(activeTrack.getNrDaysRemaining() - 1);
            }

            // saveTrack also puts the track back into the profile; clearing activeTrack afterwards
            // keeps a second completion event from counting again.
            counter.setText(String.format("Days Remaining: %d", activeTrack.getNrDaysRemaining()));
            saveTrack(activeTrack);
            activeTrack = null;
        }
    }

    /**
     * Maps the seek bar one to one onto the STREAM_MUSIC volume range, starting from the device's
     * current level.
     */
    private void initVolumeControl() {
        final AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(max);
        volumeBar.setProgress(now);

        volumeBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Flags of 0 change the volume without showing the system volume panel or
                        // playing a sound.
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC, progress, 0);
                    }
                }
        );
    }

    /**
     * The order of addTab sets the indexes the rest of the class relies on: surah at 0, qaseeda at
     * 1.
     */
    private void initialiseTabHost() {
        tabs = (TabHost) findViewById(R.id.tabhost);
        tabs.setup();

        TabHost.TabSpec surah = tabs.newTabSpec("Surah");
        surah.setContent(R.id.surah);
        surah.setIndicator("Surah");
        // The second setIndicator call replaces the plain text label with the inflated custom
        // view.
        surah.setIndicator(getTabIndicator(tabs.getContext(), "Surah"));
        tabs.addTab(surah);

        TabHost.TabSpec qaseeda = tabs.newTabSpec("Qaseeda");
        qaseeda.setContent(R.id.qaseeda);
        qaseeda.setIndicator("Qaseeda");
        qaseeda.setIndicator(getTabIndicator(tabs.getContext(), "Qaseeda"));
        tabs.addTab(qaseeda);

        // On a tab switch the counter and toolbar title change to the selected track, which keeps
        // the screen in step with the track the play button will start.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String str){
                Log.d("ultimateRemedy", "onTabChanged: "+str);
                if (str == "Surah"){
                    counter.setText(String.format("Days Remaining: %d", profile.getSurah().getNrDaysRemaining()));
                    myToolbar.setTitle(R.string.pref_key_surah_title);
                } else if (str == "Qaseeda"){
                    counter.setText(String.format("Days Remaining: %d", profile.getQaseeda().getNrDaysRemaining()));
                    myToolbar.setTitle(R.string.pref_key_qaseeda_title);
                }
            }
        });
    }

    /**
     * Inflates the tab label layout without a parent and puts the title into its text view.
     */
    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_widget_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    /**
     * Adds one leading zero below 10, so 5 becomes 05 and 12 stays 12; values of 100 or more print
     * all digits.
     */
    private String padToTwoDigits(long value) {
        if (value < 10) {
            return String.format("0%d", value);
        } else {
            return String.format("%d", value);
        }
    }

    /**
     * Only the settings item is handled here; other items go to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledEvent;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Create intent to start the settings activity
                Intent modifySettings = new Intent(this, SettingsActivity.class);
                startActivity(modifySettings);
                handledEvent = true;
                break;
            default:
                handledEvent = super.onOptionsItemSelected(item);
        }
        return handledEvent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The player may play on; the next instance's onResume restarts the progress loop.
        myHandler.removeCallbacks(UpdateSongTime);
        super.onDestroy();
    }

    /**
     * Runs on every return to the screen, so changes made in the settings screen show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Must come first: the code below and checkDays all read the refreshed profile, and
        // readProfile also rebuilds calendar events if needed.
        readProfile();
        // Ill and paralysed users get the qaseeda tab; all others get the surah tab.
        // scheduleNotifications and checkDays pick the active track by the same rule.
        if(profile.isIll() && profile.isParalysed()){
            tabs.setCurrentTab(1);
            counter.setText(String.format("Days Remaining: %d", profile.getQaseeda().getNrDaysRemaining()));
            myToolbar.setTitle(R.string.pref_key_qaseeda_title);
        } else {
            tabs.setCurrentTab(0);
            counter.setText(String.format("Days Remaining: %d", profile.getSurah().getNrDaysRemaining()));
            myToolbar.setTitle(R.string.pref_key_surah_title);
        }

        // The description follows the same split as the default daily count in readProfile: ill
        // and fatal, ill only, or not ill.
        TextView desc = (TextView) findViewById(R.id.surah_desc);
        if(profile.isIll() && profile.isFatal()){
            desc.setText(Html.fromHtml(getResources().getString(R.string.surah_desc_thrice)));
        } else if(profile.isIll() && !profile.isFatal()){
            desc.setText(Html.fromHtml(getResources().getString(R.string.surah_desc_twice)));
        } else{
            desc.setText(Html.fromHtml(getResources().getString(R.string.surah_desc_once)));
        }

        TextView qDesc = (TextView) findViewById(R.id.qaseeda_desc);
        qDesc.setText(Html.fromHtml(getResources().getString(R.string.qaseeda_desc_thrice)));

        // The player field is static and can outlive this activity instance, so the play button,
        // the progress loop and the completion listener are restored here when audio is still
        // playing.
        if(player != null && player.isPlaying() == true){
            // The listener is set again because this instance's onTrackCompletion is a new object,
            // and the earlier one belongs to the instance that started playback.
            play.setBackgroundResource(R.mipmap.ic_stop);
            player.setOnCompletionListener(onTrackCompletion);
            updateProgress();
        } else {
            play.setBackgroundResource(R.mipmap.ic_play);
        }

        // Runs last so a missed day can override the counter and events set above.
        checkDays();
    }

    /**
     * Builds or refreshes the Profile and both Tracks from default SharedPreferences, using
     * built-in defaults for any key not yet stored, then calls manageNotifications.
     */
    public void readProfile() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean allowReminder = sharedPrefs.getBoolean(getResources().getString(R.string.pref_key_allow_reminder), true);
        boolean isIllness = sharedPrefs.getBoolean(getResources().getString(R.string.pref_key_is_illness), false);
        boolean isFatal = sharedPrefs.getBoolean(getResources().getString(R.string.pref_key_is_fatal), false);
        boolean isParalysis = sharedPrefs.getBoolean(getResources().getString(R.string.pref_key_is_paralysis), false);

        // The default reminder hours are stored as hour strings and turned into a timestamp for
        // today at that hour; a stored value under the key takes its place.
        long timeLong = hourToMilliseconds(getResources().getString(R.string.pref_default_first_reminder));
        long firstReminder = sharedPrefs.getLong(getResources().getString(R.string.pref_key_first_reminder), timeLong);
        timeLong = hourToMilliseconds(getResources().getString(R.string.pref_default_second_reminder));
        long secondReminder = sharedPrefs.getLong(getResources().getString(R.string.pref_key_second_reminder), timeLong);
        timeLong = hourToMilliseconds(getResources().getString(R.string.pref_default_third_reminder));
        long thirdReminder = sharedPrefs.getLong(getResources().getString(R.string.pref_key_third_reminder), timeLong);

        // Default daily listens for the surah: 3 when ill and fatal, 2 when ill only, else 1. It
        // applies only while no value is stored, so a saved count wins even after the illness
        // settings change.
        int nrTimes = 1;
        if (isIllness == true && isFatal == true) {
            nrTimes = 3;
        } else if (isIllness == true && isFatal == false) {
            nrTimes = 2;
        }

        String sTitle = getResources().getString(R.string.pref_key_surah_title);
        int sFile = R.raw.surah;
        int sNrTimesPerDay = sharedPrefs.getInt(getResources().getString(R.string.pref_key_surah_timer_per_day), nrTimes);
        int sNrTimesHeard = sharedPrefs.getInt(getResources().getString(R.string.pref_key_surah_nr_times_heard), ZERO_TIMES_HEARD);
        int sNrDaysRemaining = sharedPrefs.getInt(getResources().getString(R.string.pref_key_surah_days_remaining), REMAINING_DAYS);
        // Missing dates default to now, so on a fresh install checkDays sees zero hours since the
        // last listen and does not restart the course.
        long sStartDate = sharedPrefs.getLong(getResources().getString(R.string.pref_key_surah_start_date), System.currentTimeMillis());
        long sLastHeard = sharedPrefs.getLong(getResources().getString(R.string.pref_key_surah_last_date), System.currentTimeMillis());

        String qTitle = getResources().getString(R.string.pref_key_qaseeda_title);
        int qFile = R.raw.qaseeda_m;
        int qNrTimesPerDay = sharedPrefs.getInt(getResources().getString(R.string.pref_key_qaseeda_timer_per_day), 3);
        int qNrTimesHeard = sharedPrefs.getInt(getResources().getString(R.string.pref_key_qaseeda_nr_times_heard), ZERO_TIMES_HEARD);
        int qNrDaysRemaining = sharedPrefs.getInt(getResources().getString(R.string.pref_key_qaseeda_days_remaining), REMAINING_DAYS);
        long qStartDate = sharedPrefs.getLong(getResources().getString(R.string.pref_key_qaseeda_start_date), System.currentTimeMillis());
        long qLastHeard = sharedPrefs.getLong(getResources().getString(R.string.pref_key_qaseeda_last_date), System.currentTimeMillis());

        // Made only on the first call; later calls change the existing objects so references such
        // as activeTrack keep pointing at the same Track.
        if (profile == null) {
            Track surah = new Track(sTitle, sFile, sStartDate, sLastHeard, sNrTimesPerDay, sNrTimesHeard, sNrDaysRemaining);
            Track qaseeda = new Track(qTitle, qFile, qStartDate, qLastHeard, qNrTimesPerDay, qNrTimesHeard, qNrDaysRemaining);
            profile = new Profile("", isIllness, isFatal, isParalysis, allowReminder, firstReminder, secondReminder, thirdReminder,
                    surah, qaseeda);

        } else {
            profile.setAllowReminder(allowReminder);
            profile.setIll(isIllness);
            profile.setFatal(isFatal);
            profile.setParalysed(isParalysis);
            profile.setFirstReminder(firstReminder);
            profile.setSecondReminder(secondReminder);
            profile.setThirdReminder(thirdReminder);
            Track surah = profile.getSurah();
            surah.setNrDaysRemaining(sNrDaysRemaining);
            surah.setNrTimesHeard(sNrTimesHeard);
            surah.setNrTimesPerDay(sNrTimesPerDay);
            surah.setStartDateMillis(sStartDate);
            surah.setLastDateMillis(sLastHeard);
            Track qaseeda = profile.getQaseeda();
            qaseeda.setNrDaysRemaining(qNrDaysRemaining);
            qaseeda.setNrTimesHeard(qNrTimesHeard);
            qaseeda.setNrTimesPerDay(qNrTimesPerDay);
            qaseeda.setStartDateMillis(qStartDate);
            qaseeda.setLastDateMillis(qLastHeard);
            profile.setSurah(surah);
            profile.setQaseeda(qaseeda);
        }
        // Called on every profile read, but it only rebuilds events when the stored action or a
        // forced flag asks for it.
        manageNotifications();
    }

    /**
     * Picks the key set by the track's raw resource id: the surah file uses the surah keys and any
     * other file the qaseeda keys. apply writes in the background; the profile gets the track at
     * once.
     */
    public void saveTrack(Track track) {
        if(track != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (track.getFile() == R.raw.surah) {
                editor.putInt(getResources().getString(R.string.pref_key_surah_timer_per_day), track.getNrTimesPerDay());
                editor.putInt(getResources().getString(R.string.pref_key_surah_nr_times_heard), track.getNrTimesHeard());
                editor.putInt(getResources().getString(R.string.pref_key_surah_days_remaining), track.getNrDaysRemaining());
                editor.putLong(getResources().getString(R.string.pref_key_surah_start_date), track.getStartDateMillis());
                editor.putLong(getResources().getString(R.string.pref_key_surah_last_date), track.getLastDateMillis());
                profile.setSurah(track);
            } else {
                editor.putInt(getResources().getString(R.string.pref_key_qaseeda_timer_per_day), track.getNrTimesPerDay());
                editor.putInt(getResources().getString(R.string.pref_key_qaseeda_nr_times_heard), track.getNrTimesHeard());
                editor.putInt(getResources().getString(R.string.pref_key_qaseeda_days_remaining), track.getNrDaysRemaining());
                editor.putLong(getResources().getString(R.string.pref_key_qaseeda_start_date), track.getStartDateMillis());
                editor.putLong(getResources().getString(R.string.pref_key_qaseeda_last_date), track.getLastDateMillis());
                profile.setQaseeda(track);
            }
            editor.apply();
        }
    }

    private void manageNotifications() {
        manageNotifications(false);
    }

    /**
     * When a rebuild is due, it deletes every stored event id, schedules new events, stores their
     * ids and sets the action to ADD_NEW. forceUpdate comes from checkDays after a course restart.
     */
    private void manageNotifications(boolean forceUpdate) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Event ids are kept as decimal strings in a string set, which is why they are parsed back
        // with Long.parseLong.
        Set<String> eventSet = sharedPrefs.getStringSet(getResources().getString(R.string.pref_key_event_alarms), null);
        // With no stored action the default is REMOVE_ALL_AND_ADD, so the first run always creates
        // events.
        int eventAction = sharedPrefs.getInt(getResources().getString(R.string.pref_key_event_action), REMOVE_ALL_AND_ADD);

        List<String> events = new ArrayList<>();
        Log.d("ultimateevent", "manageNotifications - eventaction: "+ eventAction);
        if (eventAction == UPDATE_ALL || eventAction == REMOVE_ALL_AND_ADD || forceUpdate == true) {
            if (eventSet != null) {
                events.addAll(eventSet);
                Log.d("ultimateevent", "manageNotifications removeevent size: "+ events.size());
                // The set is copied into a list first so it can be walked by index.
                for (int i = 0; i < events.size(); i++) {
                    removeEvent(this, Long.parseLong(events.get(i)));
                }
            }
            events = scheduleNotifications();
            if (events != null) {
                Set<String> newEventSet = new HashSet<>();
                newEventSet.addAll(events);
                Log.d("ultimateevent", "manageNotifications saveevent size: "+events.size());
                editor.putStringSet(getResources().getString(R.string.pref_key_event_alarms), newEventSet);
            } else {
                // A null set removes the key, which happens when reminders are turned off and
                // scheduleNotifications returns null.
                editor.putStringSet(getResources().getString(R.string.pref_key_event_alarms), null);
            }
            editor.putInt(getResources().getString(R.string.pref_key_event_action), ADD_NEW);
            editor.apply();
        }
    }

    /**
     * Returns null when there is no profile or reminders are off; otherwise a list of the ids of
     * the events created, which may be empty. Ill gives the first reminder, ill and fatal or
     * paralysed adds the second, and the third is always added, so 1, 2 or 3 daily events.
     */
    private List<String> scheduleNotifications() {
        List<String> eventAlarmList = null;
        long eventId = -1;
        if (profile != null && profile.isAllowReminder()) {
            eventAlarmList = new ArrayList<>();
            long first, second, third;
            int nrDaysRemaining;
            // Each event repeats daily for as many days as the active track has left, with the
            // active track chosen as in onResume.
            if(profile.isIll() && profile.isParalysed()) {
                nrDaysRemaining = profile.getQaseeda().getNrDaysRemaining();
            } else {
                nrDaysRemaining = profile.getSurah().getNrDaysRemaining();
            }
            if (profile.isIll()) {
                first = extractDateTime(PRESENT_DAY, profile.getFirstReminder());
                // A time already past today moves to tomorrow. Example: first reminder at 06:00
                // and the time now 09:00 gives tomorrow at 06:00.
                if(isTimeInFuture(first) == false){
                    first = extractDateTime(FUTURE_DAY, profile.getFirstReminder());
                }
                eventId = addEvent(first, first + REMINDER_DURATION, nrDaysRemaining);
                if (eventId > 0) {
                    eventAlarmList.add(eventId + "");
                }
                // The ids are kept only when above zero, because addEvent returns -1 when it could
                // not insert.
                if (profile.isFatal() || profile.isParalysed()) {
                    second = extractDateTime(PRESENT_DAY, profile.getSecondReminder());
                    if(isTimeInFuture(second) == false){
                        second = extractDateTime(FUTURE_DAY, profile.getSecondReminder());
                    }
                    eventId = addEvent(second, second + REMINDER_DURATION, nrDaysRemaining);
                    if (eventId > 0) {
                        eventAlarmList.add(eventId + "");
                    }
                }
            }
            third = extractDateTime(PRESENT_DAY, profile.getThirdReminder());
            if(isTimeInFuture(third) == false){
                third = extractDateTime(FUTURE_DAY, profile.getThirdReminder());
            }
            eventId = addEvent(third, third + REMINDER_DURATION, nrDaysRemaining);
            if (eventId > 0) {
                eventAlarmList.add(eventId + "");
            }
        }

        return eventAlarmList;
    }

    /**
     * Walks day by day from today, adding the first and second reminders when ill and the third
     * always, each with a recurrence of REMAINING_DAYS, and skips any time not in the future. The
     * counter i advances once per pass and once more per added slot, while index counts the day
     * offset.
     */
    private List<String> scheduleNotificationsAlt() {
        List<String> eventAlarmList = null;
        long eventId = -1;
        long first, second, third;
        int nrTimes = 1;
        int index = 0;
        if (profile != null && profile.isAllowReminder()) {
            if (profile.isIll()) {
                nrTimes = 3;
            }
            eventAlarmList = new ArrayList<>();
            // With nrTimes 3 for illness, the bound is three times Profile.TOTAL_DAYS counted
            // slots.
            for (int i = 0; i < nrTimes * Profile.TOTAL_DAYS; i++) {
                if (profile.isIll()) {
                    first = extractDateTime(index, profile.getFirstReminder());
                    if(isTimeInFuture(first) == true){
                        eventId = addEvent(first, first + REMINDER_DURATION, REMAINING_DAYS);
                        if (eventId > 0) {
                            eventAlarmList.add(eventId + "");
                        }
                        i++;
                    }
                    second = extractDateTime(index, profile.getSecondReminder());
                    if(isTimeInFuture(second) == true){
                        eventId = addEvent(second, second + REMINDER_DURATION, REMAINING_DAYS);
                        if (eventId > 0) {
                            eventAlarmList.add(eventId + "");
                        }
                        i++;
                    }
                }
                third = extractDateTime(index, profile.getThirdReminder());
                if(isTimeInFuture(third) == true){
                    eventId = addEvent(third, third + REMINDER_DURATION, REMAINING_DAYS);
                    if (eventId > 0) {
                        eventAlarmList.add(eventId + "");
                    }
                    i++;
                }
                index++;
                Log.d("ultimateevent", "scheduleNotifications: " + index + ", index: " + i);
            }
        }

        return eventAlarmList;
    }

    /**
     * Inserts one event into the calendar provider that repeats daily for the given number of
     * days, then adds an alert to it. Returns the new event id, or -1 when WRITE_CALENDAR is not
     * granted or any step throws.
     */
    public long addEvent(long start, long end, int days) {
        Log.d("ultimateevent", "addEvent: " + start + ", days:" + days);
        long eventID = -1;
        try {
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, start);
            values.put(CalendarContract.Events.DTEND, end);
            values.put(CalendarContract.Events.TITLE, getResources().getString(R.string.app_name));
            values.put(CalendarContract.Events.DESCRIPTION, getResources().getString(R.string.notification_reminder));
            // The event goes into the calendar whose id is 1.
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            // The device's default time zone is used, so start and end are read as local times.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
            // A recurrence rule such as FREQ=DAILY;COUNT=7 makes one row cover seven daily events.
            values.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=" + days);
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_CALENDAR);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                // The provider returns the new row's URI, and its last path segment is the numeric
                // event id; a null URI throws here and the catch leaves the id at -1.
                eventID = Long.parseLong(uri.getLastPathSegment());
                // Adds an alert 5 minutes before each event starts.
                setReminder(cr, eventID, 5);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventID;
    }

    /**
     * Inserts a reminder row tied to the event id, then reads the reminders back and logs the
     * first minutes value. Insert and query run only with WRITE_CALENDAR granted; any exception is
     * caught and printed.
     */
    public void setReminder(ContentResolver cr, long eventID, int timeBefore) {
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.MINUTES, timeBefore);
            values.put(CalendarContract.Reminders.EVENT_ID, eventID);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_CALENDAR);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                // Reminders.query returns the reminder rows for this event id, with only the
                // minutes column.
                Cursor c = CalendarContract.Reminders.query(cr, eventID, new String[]{
                        CalendarContract.Reminders.MINUTES});
                if (c.moveToFirst()) {
                    System.out.println("calendar" + c.getInt(c.getColumnIndex(CalendarContract.Reminders.MINUTES)));
                }
                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one event row by id from the calendar provider; an id that no longer exists deletes
     * zero rows, which is only logged.
     */
    public void removeEvent(Context context, long eventId) {
        Uri eventsUri;
        // SDK levels up to 7 use the older calendar authority; all later levels use
        // com.android.calendar.
        if (Build.VERSION.SDK_INT <= 7) {// Android 2 (Eclair)
            eventsUri = Uri.parse("content://calendar/events");
        } else {// Android 2+
            eventsUri = Uri.parse("content://com.android.calendar/events");
        }
        ContentResolver cr = context.getContentResolver();
        Uri eventUri = ContentUris.withAppendedId(eventsUri, eventId);
        int iNumRowsDeleted = cr.delete(eventUri, null, null);
        Log.d("Ultimateevent", "Deleted " + iNumRowsDeleted + " calendar entry.");
    }

    /**
     * Keeps only the time of day from timeMillis, moves it onto today's date and adds interval
     * days. Example: a stored 07:00 timestamp from any earlier day with interval 1 gives tomorrow
     * at 07:00.
     */
    public long extractDateTime(int interval, long timeMillis) {
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        // Sets year, month and date only, so hour, minute, second and millisecond still come from
        // timeMillis.
        cal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        cal.add(Calendar.DATE, interval);
        return cal.getTimeInMillis();
    }

    /**
     * True only when the time is strictly later than now; a time equal to now counts as past.
     */
    public boolean isTimeInFuture(long time){
        Calendar cal = Calendar.getInstance();
        if(cal.getTimeInMillis() < time){
            return true;
        }
        return false;
    }

    /**
     * A missing flag counts as first run. commit writes the flag at once, before the settings
     * screen opens.
     */
    private void isFirstRun() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstRun = sharedPrefs.getBoolean(getResources().getString(R.string.pref_key_first_run), true);
        if (isFirstRun == true) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(getResources().getString(R.string.pref_key_first_run), false);
            editor.commit();
            Intent modifySettings = new Intent(this, SettingsActivity.class);
            startActivity(modifySettings);
        }
    }

    /**
     * Uses the same active-track rule as onResume. If the last listen is more than 24 whole hours
     * old, it shows the missed-day alert, restarts the course from now with zero listens and seven
     * days, saves it and forces a rebuild of the calendar events.
     */
    private void checkDays(){
        Log.d("ultimateevent", "checkDays: ");
        if(profile != null) {
            Track track;
            if (profile.isIll() && profile.isParalysed()) {
                track = profile.getQaseeda();
            } else {
                track = profile.getSurah();
            }
            // Because difference drops partial hours, a gap of 24 hours 59 minutes still gives 24,
            // so a restart needs at least 25 hours.
            if (difference(track.getLastDateMillis(), System.currentTimeMillis()) > 24) {
                showAlert();
                track.setStartDateMillis(System.currentTimeMillis());
                track.setLastDateMillis(System.currentTimeMillis());
                track.setNrTimesHeard(ZERO_TIMES_HEARD);
                track.setNrDaysRemaining(REMAINING_DAYS);
                saveTrack(track);
                // Forced because the stored action is usually ADD_NEW after readProfile, which
                // would otherwise skip the rebuild for the new day count.
                manageNotifications(true);
                if (track.getFile() == R.raw.surah) {
                    profile.setSurah(track);
                } else {
                    profile.setQaseeda(track);
                }
                // The number is joined to the text before formatting, so the format string holds
                // no placeholder.
                counter.setText(String.format("Days Remaining: " + track.getNrDaysRemaining()));
            }
        }
    }

    /**
     * Whole hours between two timestamps, with each division dropping the remainder. Example:
     * 89,999,999 ms is 89,999 s, then 1,499 min, then 24 h. A lastHeard later than now gives a
     * negative result.
     */
    private long difference(long lastHeard, long now){
        long elapsedHours;
        long periodSeconds = (now - lastHeard)/1000;
        elapsedHours = (periodSeconds / 60) / 60;
        Log.d("ultimateevent", "difference: "+elapsedHours+", periodSeconds: "+periodSeconds+", lastDateMillis: "+lastHeard+", now: "+now);
        return elapsedHours;
    }

    /**
     * Cannot be dismissed by tapping outside or pressing back; the OK button only closes it.
     */
    public void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.missed_day_alert_title)
                .setMessage(R.string.missed_day_alert_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns today's date at the given hour with minutes at zero, while seconds and milliseconds
     * keep the current clock's values. Example: "7" gives today at 07:00 plus the current seconds.
     * A string that is not a whole number makes Integer.parseInt throw NumberFormatException.
     */
    public long hourToMilliseconds(String time) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time));
        cal.set(Calendar.MINUTE, 0);
        return cal.getTimeInMillis();
    }
}
