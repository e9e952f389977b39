/*
 * Wraps text and byte file I/O so that failures are logged and turned into null or false instead
 * of exceptions. The writers create the file and any missing parent directories, then overwrite
 * its contents, while appendText adds to the end. readText decodes UTF-8 and returns null on any
 * error.
 */
package com.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public abstract class FileUtil {

    /**
     * FileWriter in append mode creates the file if it is missing, but not its parent directories.
     */
    public static void appendText(File file, String text) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e("FileUtil", "appendFile, e = " + e);
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            // The result of delete is ignored, so a failed delete goes unreported.
            file.delete();
        }
    }

    public static void makeDirs(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Does nothing for null or an existing file; otherwise it creates the parent directories and
     * then an empty file.
     */
    public static void createFile(File file) {
        if (file != null && !file.exists()) {
            File parent = file.getParentFile();
            makeDirs(parent);

            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("FileUtil", "e = " + e.getMessage());
            }
        }

    }

    public static String readText(final File file) {
        FileInputStream stream = null;
        InputStreamReader reader = null;
        BufferedReader buffer = null;

        try {
            stream = new FileInputStream(file);
            reader = new InputStreamReader(stream, "UTF-8");
            buffer = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = buffer.readLine()) != null) {
                // Line terminators are dropped, so a file holding "ab\ncd" reads back as "abcd".
                builder.append(line);
            }

            return builder.toString();
        } catch (Exception e) {
            Log.e("FileUtil", "e = " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(stream);
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(buffer);
        }

        // Reached only after an exception, so null means the file could not be opened or read,
        // while an empty file yields "".
        return null;
    }

    public static String readText(String path) {
        return readText(new File(path));
    }

    public static boolean writeBytes(final File file, final byte[] bytes) {
        FileOutputStream stream = null;

        try {
            // A null array returns false before the file is created.
            if (bytes == null) {
                return false;
            }

            createFile(file);
            stream = new FileOutputStream(file);
            stream.write(bytes);
            stream.flush();
            return true;

        } catch (Exception e) {
            Log.e("FileUtil", "e = " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(stream);
        }

        return false;
    }

    public static boolean writeText(final File file, final String text) {
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        BufferedWriter buffer = null;

        try {
            createFile(file);
            // FileOutputStream without append truncates the file, so the previous content is
            // replaced.
            stream = new FileOutputStream(file);
            writer = new OutputStreamWriter(stream, "UTF-8");
            buffer = new BufferedWriter(writer);
            buffer.write(text);
            buffer.flush();
            return true;
        } catch (Exception e) {
            Log.e("FileUtil", "e = " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(stream);
            IoUtils.closeQuietly(writer);
            IoUtils.closeQuietly(buffer);
        }

        return false;
    }

    public static boolean writeText(String path, String text) {
        return writeText(new File(path), text);
    }
}
