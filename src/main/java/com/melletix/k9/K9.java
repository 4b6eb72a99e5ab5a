/*
 * Holds app-wide settings in static fields, filled by loadPrefs from the settings storage and read
 * through static getters, all synchronized on the class. init fetches the storage from DI, so the
 * container must be started first; loadPrefs can run again at any time to refresh the values.
 * isQuietTime parses the stored start and end times on every call instead of caching them.
 */
package com.melletix.k9;

import java.util.Calendar;

import android.content.Context;

/**
 * Global (not per account) settings, read from the settings storage by {@link #init(Context)}.
 */
public final class K9 {
    /**
     * Initial values equal the loadPrefs defaults, so before init the settings read as they would
     * from an empty storage.
     */
    private static boolean quietTimeEnabled = false;
    private static boolean notificationDuringQuietTimeEnabled = true;
    /**
     * Stored as hour:minute text and parsed by minutesOfDay each time isQuietTime runs.
     */
    private static String quietTimeStarts = "21:00";
    private static String quietTimeEnds = "7:00";
    private static boolean messageViewFixedWidthFont = false;
    private static boolean hideTimeZone = false;
    private static boolean confirmDelete = false;
    private static boolean confirmDeleteStarred = false;
    private static boolean colorizeMissingContactPictures = true;

    private K9() {
    }

    /** Called once at start, after the DI container is up. */
    public static synchronized void init(Context context) {
        loadPrefs(DI.get(com.melletix.k9.preferences.Preferences.class));
    }

    public static synchronized void loadPrefs(com.melletix.k9.preferences.Preferences storage) {
        quietTimeEnabled = storage.getBoolean("quietTimeEnabled", false);
        notificationDuringQuietTimeEnabled = storage.getBoolean("notificationDuringQuietTimeEnabled", true);
        quietTimeStarts = storage.getString("quietTimeStarts", "21:00");
        quietTimeEnds = storage.getString("quietTimeEnds", "7:00");
        messageViewFixedWidthFont = storage.getBoolean("messageViewFixedWidthFont", false);
        hideTimeZone = storage.getBoolean("hideTimeZone", false);
        confirmDelete = storage.getBoolean("confirmDelete", false);
        confirmDeleteStarred = storage.getBoolean("confirmDeleteStarred", false);
        colorizeMissingContactPictures = storage.getBoolean("colorizeMissingContactPictures", true);
    }

    /**
     * True when quiet time is on and the current time of day lies between its start and end
     * ("HH:mm"; an end before the start spans midnight).
     */
    public static synchronized boolean isQuietTime() {
        if (!quietTimeEnabled) {
            return false;
        }
        // Example: 21:00 gives 1260 and 7:00 gives 420; an unparseable or equal pair of bounds
        // means never quiet.
        Integer start = minutesOfDay(quietTimeStarts);
        Integer end = minutesOfDay(quietTimeEnds);
        if (start == null || end == null || start.equals(end)) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Same-day window with an exclusive end: 9:00 to 17:00 is quiet for 540 <= minutes < 1020.
        if (start < end) {
            return minutes >= start && minutes < end;
        }
        // Window crossing midnight: with 1260 and 420, 23:30 (1410) and 6:59 (419) are quiet, and
        // 7:00 (420) is not.
        return minutes >= start || minutes < end;
    }

    /**
     * Splits on the colon, needs exactly two parts and trims each: " 7 : 05 " gives 425, while 7,
     * 7:00:00 or 7:xx give null.
     */
    private static Integer minutesOfDay(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether new mail still notifies while quiet time is on. */
    public static synchronized boolean isNotificationDuringQuietTimeEnabled() {
        return notificationDuringQuietTimeEnabled;
    }

    /** Plain-text messages are shown in a monospace font. */
    public static synchronized boolean messageViewFixedWidthFont() {
        return messageViewFixedWidthFont;
    }

    /** Outgoing Date headers are written in UTC so the sender's time zone is not revealed. */
    public static synchronized boolean hideTimeZone() {
        return hideTimeZone;
    }

    /** Ask before deleting a message. */
    public static synchronized boolean confirmDelete() {
        return confirmDelete;
    }

    /** Ask before deleting a flagged (starred) message. */
    public static synchronized boolean confirmDeleteStarred() {
        return confirmDeleteStarred;
    }

    /** Senders without a contact picture get a coloured letter avatar (else a grey one). */
    public static synchronized boolean isColorizeMissingContactPictures() {
        return colorizeMissingContactPictures;
    }
}
