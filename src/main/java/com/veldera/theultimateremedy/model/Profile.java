/*
 * Holds one user's state in memory: a name, three condition flags, a reminder switch, three
 * reminder times stored as longs, and two Track objects. The flags and times parallel the switches
 * and time preferences on the settings screen, which stores its times as longs too. The
 * constructor and setters store values and references exactly as given, with no checks or copies,
 * so a Track passed in is shared with the caller.
 */
package com.veldera.theultimateremedy.model;

public class Profile {

    /**
     * A public constant of 7 shared with other code; nothing in this class reads it.
     */
    public static final int TOTAL_DAYS = 7;
    private String name;
    private boolean isIll;
    private boolean isFatal;
    private boolean isParalysed;
    private boolean allowReminder;
    /**
     * Each reminder field is independent of allowReminder; turning reminders off does not clear
     * these values.
     */
    private long firstReminder;
    private long secondReminder;
    private long thirdReminder;
    /**
     * May be null, since neither the constructor nor the setter checks it.
     */
    private Track surah;
    private Track qaseeda;

    /**
     * Parameter order matters: three booleans and three longs sit next to each other, so swapped
     * arguments still compile.
     */
    public Profile(String name, boolean isIll, boolean isFatal, boolean isParalysed, boolean allowReminder, long firstReminder, long secondReminder, long thirdReminder, Track surah, Track qaseeda) {
        this.name = name;
        this.isIll = isIll;
        this.isFatal = isFatal;
        this.isParalysed = isParalysed;
        this.allowReminder = allowReminder;
        this.firstReminder = firstReminder;
        this.secondReminder = secondReminder;
        this.thirdReminder = thirdReminder;
        this.surah = surah;
        this.qaseeda = qaseeda;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIll() {
        return isIll;
    }

    public void setIll(boolean ill) {
        isIll = ill;
    }

    public boolean isFatal() {
        return isFatal;
    }

    public void setFatal(boolean fatal) {
        isFatal = fatal;
    }

    public boolean isParalysed() {
        return isParalysed;
    }

    public void setParalysed(boolean paralysed) {
        isParalysed = paralysed;
    }

    public boolean isAllowReminder() {
        return allowReminder;
    }

    public void setAllowReminder(boolean allowReminder) {
        this.allowReminder = allowReminder;
    }

    public long getFirstReminder() {
        return firstReminder;
    }

    public void setFirstReminder(long firstReminder) {
        this.firstReminder = firstReminder;
    }

    public long getSecondReminder() {
        return secondReminder;
    }

    public void setSecondReminder(long secondReminder) {
        this.secondReminder = secondReminder;
    }

    public long getThirdReminder() {
        return thirdReminder;
    }

    public void setThirdReminder(long thirdReminder) {
        this.thirdReminder = thirdReminder;
    }

    public Track getSurah() {
        return surah;
    }

    public void setSurah(Track surah) {
        this.surah = surah;
    }

    public Track getQaseeda() {
        return qaseeda;
    }

    public void setQaseeda(Track qaseeda) {
        this.qaseeda = qaseeda;
    }
}
