/*
 * Holds the playback state of one track: a title, an int file identifier, start and last dates in
 * milliseconds, and counters for plays per day, plays heard and days remaining. Every field is set
 * only through the constructor or a plain setter, with no checks or derived values. Callers must
 * keep the counters and dates consistent themselves.
 */
package com.veldera.theultimateremedy.model;

public class Track {

    private String title;
    /**
     * An int identifier, not a path; it is stored and returned unchanged.
     */
    private int file;
    private long startDateMillis;
    private long lastDateMillis;
    private int nrTimesPerDay;
    private int nrTimesHeard;
    /**
     * Not derived from the two dates; nothing here updates it when they change.
     */
    private int nrDaysRemaining;

    /**
     * Arguments map one to one onto the fields in declaration order; negative counters or a last
     * date before the start date are accepted.
     */
    public Track(String _title, int _file, long _startDate, long _lastDate, int _nrTimesPerDay, int _nrTimesHeard, int _nrDaysRemaining) {
        this.title = _title;
        this.file = _file;
        this.startDateMillis = _startDate;
        this.lastDateMillis = _lastDate;
        this.nrTimesPerDay = _nrTimesPerDay;
        this.nrTimesHeard = _nrTimesHeard;
        this.nrDaysRemaining = _nrDaysRemaining;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getFile() {
        return file;
    }

    public void setFile(int file) {
        this.file = file;
    }

    public long getStartDateMillis() {
        return startDateMillis;
    }

    public void setStartDateMillis(long startDate) {
        this.startDateMillis = startDate;
    }

    public long getLastDateMillis() {
        return lastDateMillis;
    }

    public void setLastDateMillis(long lastDate) {
        this.lastDateMillis = lastDate;
    }

    public int getNrTimesPerDay() {
        return nrTimesPerDay;
    }

    public void setNrTimesPerDay(int nrTimesPerDay) {
        this.nrTimesPerDay = nrTimesPerDay;
    }

    public int getNrTimesHeard() {
        return nrTimesHeard;
    }

    public void setNrTimesHeard(int nrTimesHeard) {
        this.nrTimesHeard = nrTimesHeard;
    }

    public int getNrDaysRemaining() {
        return nrDaysRemaining;
    }

    public void setNrDaysRemaining(int nrDaysRemaining) {
        this.nrDaysRemaining = nrDaysRemaining;
    }

}
