/*
 * Robolectric tests of small helpers: JsonListUtil parsing a JSON array into objects of a given
 * class, FileUtil and FileUtils writing, appending and reading text and bytes, and FileSizes
 * formatting byte counts.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import media.FileSizes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Plain target class for JSON parsing; its fields are matched by name.
     */
    static class Item {
        String name;
        int count;
    }

    @Test
    public void fromJsonListParsesEachElementIntoTheClass() {
        List<?> items = JsonListUtil.fromJsonList("[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":2}]", Item.class);
        // fromJsonList returns List<?>, hence the cast.
        Item second = (Item) items.get(1);
        assertEquals(2, items.size());
        assertEquals("b", second.name);
        assertEquals(2, second.count);
    }

    @Test
    public void fileUtilWritesReplacesAppendsAndReads() {
        File file = new File(context.getCacheDir(), "a/b/c.txt");
        // writeText creates the missing a/b parent dirs and replaces existing content.
        assertTrue(FileUtil.writeText(file, "old text"));
        assertTrue(FileUtil.writeText(file, "one\n"));
        FileUtil.appendText(file, "two");
        // The file holds "one\n" followed by "two", yet reads back as onetwo, so readText joins
        // lines without their breaks.
        assertEquals("onetwo", FileUtil.readText(file));
        // A missing file reads as null.
        assertNull(FileUtil.readText(new File(context.getCacheDir(), "none")));

        File bytes = new File(context.getCacheDir(), "d/e.bin");
        // Null bytes return false and create no file.
        assertFalse(FileUtil.writeBytes(bytes, null));
        assertFalse(bytes.exists());
        assertTrue(FileUtil.writeBytes(bytes, new byte[] {'h', 'i'}));
        assertEquals("hi", FileUtil.readText(bytes));
    }

    @Test
    public void fileUtilsWritesAndReadsWholeFilesInTheLogDir() {
        String dir = FileUtils.getLogDir(context, "pkg");
        // The log dir for this package is the app cache dir.
        assertEquals(context.getCacheDir().getAbsolutePath(), dir);
        String path = dir + "/log.txt";
        FileUtils.writeFile(path, "old text");
        FileUtils.writeFile(path, "a\nb");
        // Unlike FileUtil.readText, readFile keeps the newline.
        assertEquals("a\nb", FileUtils.readFile(path));
        assertNull(FileUtils.readFile(dir + "/none"));
    }

    @Test
    public void formatBytesUsesB_KB_MB_GB() {
        assertEquals("512 B", FileSizes.formatBytes(512));
        // 1536 is 1.5 × 1024 and prints with two decimals; 3L << 19 is 1.5 MiB and 3L << 30 is 3
        // GiB. Values below 1024 print as whole bytes with a space before B, and the sign is kept.
        assertEquals("1.50KB", FileSizes.formatBytes(1536));
        assertEquals("1.50MB", FileSizes.formatBytes(3L << 19));
        assertEquals("3.00GB", FileSizes.formatBytes(3L << 30));
        assertEquals("-1.50KB", FileSizes.formatBytes(-1536));
        // With -1 as the second argument, 1536 prints without decimals, rounded to 2KB.
        assertEquals("2KB", FileSizes.formatBytesPrecise(1536, -1));
    }
}
