package com.talrelio.xrecorder.support;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Turns byte counts into a number and a unit for display and editing, and back.
 */
public class DiskSpaceSizeFormatter {

    public enum UNIT {
        /**
         * Binary units: 1 KB is 1024 bytes, 1 GB is 1073741824 bytes.
         */
        B(1L), KB(1L << 10), MB(1L << 20), GB(1L << 30), TB(1L << 40);

        final long bytes;

        UNIT(long bytes) {
            this.bytes = bytes;
        }
    }

    public static class SpaceSize {
        public UNIT unit;
        /**
         * The number in that unit, with a point as decimal separator so that Float.valueOf reads it.
         */
        public String formattedSize;
    }

    /**
     * The largest unit in which the size is at least 1, with up to two decimals.
     */
    public static SpaceSize size(long bytes) {
        UNIT unit = UNIT.B;
        for (UNIT u : UNIT.values()) {
            // Relies on the constants staying in ascending order: the last unit not above the size
            // wins. The absolute value makes negative sizes pick by magnitude; 0 stays in B,
            // giving "0 B".
            if (Math.abs(bytes) >= u.bytes) {
                unit = u;
            }
        }
        SpaceSize spaceSize = new SpaceSize();
        spaceSize.unit = unit;
        // Example: 1536 bytes gives KB and "1.5"; 1610612736 gives GB and "1.5".
        spaceSize.formattedSize = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT))
                .format((double) bytes / unit.bytes);
        return spaceSize;
    }

    public static String formatSize(long bytes) {
        SpaceSize spaceSize = size(bytes);
        return spaceSize.formattedSize + " " + spaceSize.unit;
    }

    public static long getBytes(float size, UNIT unit) {
        // Example: 1.5 and GB give 1610612736; rounding absorbs the float's small error.
        return Math.round((double) size * unit.bytes);
    }
}
