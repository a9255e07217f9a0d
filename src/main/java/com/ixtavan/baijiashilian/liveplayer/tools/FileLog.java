package com.ixtavan.baijiashilian.liveplayer.tools;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The player's log file, in the app's own storage (files/avlog). While started, each line goes to
 * the current file; a file is written for at most maxLogFileLong milliseconds before a new one is
 * begun, and the oldest files are deleted while all of them together hold more than
 * maxLogFileLength bytes.
 */
public class FileLog {

    private static final FileLog instance = new FileLog();

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private long maxLogFileLength = 10 * 1024 * 1024;
    private long maxLogFileLong = 24 * 60 * 60 * 1000L;
    private File logDir;
    private File logFile;
    private long logFileStart;
    private int fileSequence = 0;
    private Writer writer;

    public static FileLog getInstance() {
        return instance;
    }

    public synchronized void start(Context context) {
        if (writer != null) {
            return;
        }
        logDir = new File(context.getFilesDir(), "avlog");
        logDir.mkdirs();
        openNewFile();
    }

    public synchronized void stop() {
        closeFile();
    }

    public synchronized String getLogFilePath() {
        return logFile == null ? null : logFile.getAbsolutePath();
    }

    /** The most bytes all log files may hold together. */
    public synchronized void setMaxLogFileLength(long totalLogLength) {
        maxLogFileLength = totalLogLength;
    }

    /** How many milliseconds one file is written before a new one is begun. */
    public synchronized void setMaxLogFileLong(long fileLogLong) {
        maxLogFileLong = fileLogLong;
    }

    public static void d(Class<?> cls, String tag, String message) {
        instance.write("D", cls, tag, message);
    }

    public static void i(Class<?> cls, String tag, String message) {
        instance.write("I", cls, tag, message);
    }

    public static void w(Class<?> cls, String tag, String message) {
        instance.write("W", cls, tag, message);
    }

    public static void e(Class<?> cls, String tag, String message) {
        instance.write("E", cls, tag, message);
    }

    private synchronized void write(String level, Class<?> cls, String tag, String message) {
        if (writer == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - logFileStart >= maxLogFileLong) {
            openNewFile();
        }
        try {
            writer.write(timeFormat.format(new Date(now)) + " " + level + "/" + tag + " ("
                    + cls.getSimpleName() + "): " + message + "\n");
            writer.flush();
        } catch (IOException e) {
            AVLogger.e("FileLog", e);
        }
        trim();
    }

    private void openNewFile() {
        closeFile();
        logFileStart = System.currentTimeMillis();
        logFile = new File(logDir, String.format(Locale.US, "avlog-%013d-%03d.log", logFileStart, fileSequence++ % 1000));
        try {
            writer = new BufferedWriter(new FileWriter(logFile, true));
        } catch (IOException e) {
            AVLogger.e("FileLog", e);
        }
    }

    private void closeFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                AVLogger.e("FileLog", e);
            }
            writer = null;
        }
    }

    /** Deletes the oldest files, the current one last (a new one takes its place), until the total fits. */
    private void trim() {
        File[] files = logDir.listFiles();
        Arrays.sort(files);
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (File file : files) {
            if (total <= maxLogFileLength) {
                break;
            }
            if (file.equals(logFile)) {
                openNewFile();
            }
            total -= file.length();
            file.delete();
        }
    }
}
