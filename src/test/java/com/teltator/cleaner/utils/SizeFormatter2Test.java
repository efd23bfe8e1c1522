package com.teltator.cleaner.utils;

import com.teltator.cleaner.AppTestCase;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SizeFormatter2Test extends AppTestCase {

    @Test
    public void sizesGetTheLargestUnitBelow1024() {
        assertArrayEquals(new String[]{"500", "B"}, SizeFormatter2.formatSize(500));
        assertArrayEquals(new String[]{"1.5", "KB"}, SizeFormatter2.formatSize(1536));
        assertArrayEquals(new String[]{"12", "MB"}, SizeFormatter2.formatSize(12L * 1024 * 1024));
        assertArrayEquals(new String[]{"2.3", "GB"}, SizeFormatter2.formatSize(2470000000L));
        assertEquals("1.5KB", SizeFormatter2.format(1536));
        assertEquals(1.5, SizeFormatter2.getSizeValue(1536), 0.0001);
        assertEquals("1GB/4GB", SizeFormatter2.formatStorageUsage(null, 3L << 30, 4L << 30).toString());
        assertEquals(25, SizeFormatter2.getStorageUsagePercent(3L << 30, 4L << 30));
    }
}
