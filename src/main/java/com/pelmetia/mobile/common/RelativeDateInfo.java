/*
 * Immutable result of DateFormatter.getRelativeInfo. The constructor is package-private, so only
 * code in this package builds it. When absolute is true the unit is null and the value is 0;
 * otherwise the value is at least 1.
 */
package com.pelmetia.mobile.common;

/**
 * A date told as a count of one unit from now ("3 days"), or marked absolute when it can't be.
 * The unit is one entry of R.array.relative_date_units_entries.
 */
public class RelativeDateInfo {
    private final boolean absolute;
    private final String unit;
    private final int value;

    RelativeDateInfo(boolean absolute, String unit, int value) {
        this.absolute = absolute;
        this.unit = unit;
        this.value = value;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public String getUnit() {
        return unit;
    }

    public int getValue() {
        return value;
    }
}
