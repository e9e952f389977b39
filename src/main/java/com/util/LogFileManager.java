/*
 * Keeps a process-wide singleton that writes log text into files named pid_session_sequence.log,
 * with runtime logs under log_runtime and crash logs under log_crash in the app files dir. write
 * opens a file lazily and starts a new one once the current file reaches 2 MiB. Each new runtime
 * file first prunes the oldest runtime logs. startNewSession bumps the session and resets the
 * sequence, so names stay unique within one process.
 */
package com.util;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFileManager {
    private static LogFileManager instance = null;
    /**
     * Matches only all-digit names such as "1234_0_2.log"; the listing filter accepts any ".log"
     * name, so parseFileName can return null for a file that was listed.
     */
    private static final Pattern fileNamePattern = Pattern.compile("^(\\d+)_(\\d+)_(\\d+)\\.log$");
    private File currentFile;
    private final File runtimeDir;
    private final File crashDir;
    private final int maxFileSize = 2097152;
    private final int maxFiles = 4;
    private final int processId;
    /**
     * Starts at -1 so that the constructor's startNewSession makes the first session 0.
     */
    private int session = -1;
    /**
     * Shared by runtime and crash files, so each crash file uses up a number and leaves a gap in
     * the runtime sequence.
     */
    private int sequence;

    private LogFileManager() {
        File filesDir = AppInfo.getContext().getFilesDir();
        this.runtimeDir = new File(filesDir, "log_runtime");
        FileUtil.makeDirs(this.runtimeDir);
        this.crashDir = new File(filesDir, "log_crash");
        FileUtil.makeDirs(this.crashDir);
        this.processId = android.os.Process.myPid();
        this.startNewSession();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LogFileManager getInstance() {
        if (instance == null) {
            instance = new LogFileManager();
        }

        return instance;
    }

    private Comparator<File> fileComparator() {
        return (first, second) -> compareByModified(first, second);
    }

    private FilenameFilter fileFilter() {
        return (dir, name) -> acceptLogFile(dir, name);
    }

    private static int compareByModified(File first, File second) {
        return Long.compare(first.lastModified(), second.lastModified());
    }

    private static boolean acceptLogFile(File dir, String name) {
        return name.endsWith(".log");
    }

    private File nextFileIn(final File dir) {
        String fileName = String.format("%d_%d_%d.log", this.processId, this.session, this.sequence);
        ++this.sequence;
        return new File(dir, fileName);
    }

    private File nextLogFile() {
        this.pruneOldFiles();
        return this.nextFileIn(this.runtimeDir);
    }

    private LogFileId parseFileName(File file) {
        Matcher matcher = fileNamePattern.matcher(file.getName());
        if (matcher.matches()) {
            int pid = Integer.parseInt(matcher.group(1));
            int session = Integer.parseInt(matcher.group(2));
            int sequence = Integer.parseInt(matcher.group(3));
            return new LogFileId(pid, session, sequence);
        } else {
            Log.w("LogFileManager", "skip unparseable log file: " + file.getName());
            return null;
        }
    }

    // Deletes the oldest runtime logs so that a new file keeps the count within maxFiles.
    private void pruneOldFiles() {
        File[] files = this.runtimeDir.listFiles(this.fileFilter());
        if (files != null && files.length >= this.maxFiles) {
            // Ascending lastModified order puts the oldest files first for deletion.
            Arrays.sort(files, this.fileComparator());
            // With maxFiles 4 and five existing files, removeCount is 5 - 4 + 1 = 2, which leaves
            // three, so the file about to be created brings the count to four.
            int removeCount = files.length - this.maxFiles + 1;

            for (int index = 0; index < removeCount; ++index) {
                if (!files[index].delete()) {
                    Log.w("LogFileManager", "failed to remove stale log file: " + files[index].getName());
                }
            }
        }

    }

    public File[] listCrashFiles() {
        return this.crashDir.listFiles(this.fileFilter());
    }

    public File[] listRuntimeFiles() {
        return this.runtimeDir.listFiles(this.fileFilter());
    }

    public synchronized void write(String text, boolean skipSharding) {
        // currentFile is null after construction, startNewSession or onFileDeleted, and the next
        // write then gets a new name and prunes.
        if (this.currentFile == null) {
            Log.d("LogFileManager", "init latest log file");
            this.currentFile = this.nextLogFile();
        }

        // With skipSharding the current file keeps growing past maxFileSize.
        if (!skipSharding && this.currentFile.length() >= this.maxFileSize) {
            Log.d("LogFileManager", "oversize, sharding log file");
            this.currentFile = this.nextLogFile();
        }

        // appendText creates the file if it does not yet exist, so the first write to a new name
        // brings it onto disk.
        FileUtil.appendText(this.currentFile, text);
    }

    /**
     * Clearing the reference makes the next write pick a new name and prune, instead of recreating
     * the deleted file under its old name.
     */
    public synchronized void onFileDeleted(File file) {
        if (this.currentFile != null && this.currentFile.equals(file)) {
            this.currentFile = null;
        }
    }

    public synchronized void rotate() {
        this.currentFile = this.nextLogFile();
        // Appending nothing creates the empty file at once, so it exists for listing and pruning
        // before any text arrives.
        FileUtil.appendText(this.currentFile, "");
    }

    public int getProcessId() {
        return this.processId;
    }

    public int getSession() {
        return this.session;
    }

    public LogFileId parseRuntimeLogName(File file) {
        return this.parseFileName(file);
    }

    public LogFileId parseCrashLogName(File file) {
        return this.parseFileName(file);
    }

    public synchronized void writeCrash(String text) {
        // Each call writes a new crash file, and the crash dir is never pruned here.
        FileUtil.appendText(nextFileIn(crashDir), text);
    }

    /**
     * Clearing currentFile puts off creating the new session's first file until the next write or
     * rotate.
     */
    public synchronized void startNewSession() {
        ++this.session;
        this.sequence = 0;
        this.currentFile = null;
    }

    public static class LogFileId {
        public final int pid;
        public final int session;
        public final int sequence;

        public LogFileId(int pid, int session, int sequence) {
            this.pid = pid;
            this.session = session;
            this.sequence = sequence;
        }
    }
}
