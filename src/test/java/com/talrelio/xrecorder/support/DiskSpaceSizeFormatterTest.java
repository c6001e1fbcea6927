package com.talrelio.xrecorder.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrelio.xrecorder.support.DiskSpaceSizeFormatter.SpaceSize;
import com.talrelio.xrecorder.support.DiskSpaceSizeFormatter.UNIT;

import org.junit.jupiter.api.Test;

class DiskSpaceSizeFormatterTest {

    @Test
    void sizeShowsTheLargestUnitAndReadsBackThroughTheDialogsParse() {
        long dvd = 4_700_000_000L;
        SpaceSize size = DiskSpaceSizeFormatter.size(dvd);
        assertEquals(UNIT.GB, size.unit);
        assertEquals("4.38", size.formattedSize);
        assertEquals("4.38 GB", DiskSpaceSizeFormatter.formatSize(dvd));
        // the dialog parses the text with Float.valueOf and multiplies by the unit again
        long back = DiskSpaceSizeFormatter.getBytes(Float.valueOf(size.formattedSize), size.unit);
        assertEquals(dvd, back, dvd * 0.005);
        assertEquals(3L << 30, DiskSpaceSizeFormatter.getBytes(3f, UNIT.GB));
    }

    @Test
    void unitChangesExactlyAtEachPowerOf1024() {
        assertEquals("1023 B", DiskSpaceSizeFormatter.formatSize(1023));
        assertEquals("1 KB", DiskSpaceSizeFormatter.formatSize(1024));
        assertEquals("1 MB", DiskSpaceSizeFormatter.formatSize(1L << 20));
        assertEquals("1.5 TB", DiskSpaceSizeFormatter.formatSize(3L << 39));
        assertEquals("0 B", DiskSpaceSizeFormatter.formatSize(0));
    }
}
