/*
 * Holds one account's notification choices (ring with its ringtone URI, LED with its color,
 * vibration with a pattern index and a repeat count) behind synchronized getters and setters, so
 * threads read and write them under the object's lock. The static getVibration builds the timing
 * array from a pattern index and a repeat count, taking the base pair from getVibrationPattern. It
 * reads no instance state, so callers pass the stored index and count in themselves.
 */
package com.melletix.k9;

/**
 * How new-mail notifications of an account behave: ring, vibration, light.
 */
public class NotificationSetting {
    private boolean ring = true;
    private String ringtoneUri = "content://settings/system/notification_sound";
    private boolean led = true;
    private int ledColor = 0xff0000ff;
    private boolean vibrate = false;
    /**
     * Pattern index 0. Indexes with no case in getVibrationPattern fall back to the same pair as
     * 0.
     */
    private int vibratePattern = 0;
    /**
     * Default repeat count. getVibration treats any value below 1 as 1.
     */
    private int vibrateTimes = 5;

    public synchronized boolean shouldRing() {
        return ring;
    }

    public synchronized void setRing(boolean ring) {
        this.ring = ring;
    }

    public synchronized String getRingtone() {
        return ringtoneUri;
    }

    public synchronized void setRingtone(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public synchronized boolean isLed() {
        return led;
    }

    public synchronized void setLed(boolean led) {
        this.led = led;
    }

    public synchronized int getLedColor() {
        return ledColor;
    }

    public synchronized void setLedColor(int ledColor) {
        this.ledColor = ledColor;
    }

    public synchronized boolean shouldVibrate() {
        return vibrate;
    }

    public synchronized void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** Index of the vibration pattern (see {@link #getVibration(int, int)}). */
    public synchronized int getVibratePattern() {
        return vibratePattern;
    }

    public synchronized void setVibratePattern(int vibratePattern) {
        this.vibratePattern = vibratePattern;
    }

    /** How many times the pattern repeats. */
    public synchronized int getVibrateTimes() {
        return vibrateTimes;
    }

    public synchronized void setVibrateTimes(int vibrateTimes) {
        this.vibrateTimes = vibrateTimes;
    }

    /**
     * The vibrator timings (off, on, off, on ...) for a pattern index repeated the given number
     * of times.
     */
    public static long[] getVibration(int pattern, int times) {
        long[] selectedPattern = getVibrationPattern(pattern);
        // A count of 0 or below still yields one copy, so the array is never empty and writing
        // index 0 below cannot fail.
        int repeats = Math.max(1, times);
        long[] repeatedPattern = new long[selectedPattern.length * repeats];
        for (int n = 0; n < repeats; n++) {
            // Copy n lands at offset n times the pattern length. For example, pattern 1 ({100,
            // 200}) repeated 3 times gives {100, 200, 100, 200, 100, 200}, which becomes {0, 200,
            // 100, 200, 100, 200} once the first entry is zeroed.
            System.arraycopy(selectedPattern, 0, repeatedPattern, n * selectedPattern.length, selectedPattern.length);
        }
        // Do not wait before starting the vibration pattern.
        repeatedPattern[0] = 0;
        return repeatedPattern;
    }

    private static long[] getVibrationPattern(int pattern) {
        // Unknown indexes, negatives included, take the default branch and get the same pair as
        // index 0.
        switch (pattern) {
            case 1:
                return new long[] { 100, 200 };
            case 2:
                return new long[] { 100, 500 };
            case 3:
                return new long[] { 200, 200 };
            case 4:
                return new long[] { 200, 500 };
            case 5:
                return new long[] { 500, 500 };
            case 0:
            default:
                return new long[] { 300, 200 };
        }
    }
}
