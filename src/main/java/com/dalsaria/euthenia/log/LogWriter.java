/*
 * Appends timestamped lines to a log file in the Storage directory, doing all file work on one
 * background thread so callers do not wait for the write. The File is resolved lazily and cached,
 * and it is recreated when it has vanished. At that moment, an existing file above the size limit
 * is deleted and started afresh.
 */
package com.dalsaria.euthenia.log;

import androidx.annotation.Nullable;
import android.util.Log;

import com.dalsaria.euthenia.storage.Storage;
import com.dalsaria.euthenia.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Description : 写 log 到日志文件
 */
public final class LogWriter {
    private static final String LOG_FILE_NAME = ".euthenia.txt";
    private static final String TAG = LogWriter.class.getSimpleName();

    private static final int MAX_FILE_SIZE = 9 * 1024 * 1024;   // 日志文件最大 9 M

    private ExecutorService executor;
    @Nullable
    private File file;
    private SimpleDateFormat dateFormat;

    private LogWriter() {
        // One thread writes in call order and is the only user of dateFormat, which matters
        // because SimpleDateFormat is not thread-safe.
        executor = Executors.newSingleThreadExecutor();
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
    }

    public static LogWriter getInstance() {
        return InstanceHolder.instance;
    }

    public void log(final String message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken when the task runs, not when log was called, so a queued
                // message can show a later time.
                String msg = dateFormat.format(new Date()) + "  :" + message + " \r\n";

                FileOutputStream outputStream = null;
                try {
                    // A null File from createFile makes this constructor throw
                    // NullPointerException, which the catch prints, so that message is dropped.
                    outputStream = new FileOutputStream(getLogFile(), true);
                    outputStream.write(msg.getBytes("UTF-8"));
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(outputStream);
                }
            }
        });
    }

    private File getLogFile() throws Throwable{
        // The size limit is checked only here, when no file is cached or the cached one was
        // deleted, not on every write.
        if (file == null || !file.exists()) {
            file = createFile(Storage.getDirectory().getAbsolutePath(), LOG_FILE_NAME);
        }

        return file;
    }

    @Nullable
    private File createFile(String filePath, String name) throws Throwable{
        File result = null;
        File file = new File(filePath);
        if (file.exists() || file.mkdirs()) {
            boolean isCreateSuccessful = false;
            File logFile = new File(file, name);
            // 9 MB is 9,437,184 bytes; a failed delete is only logged, and appending continues on
            // the oversized file.
            if (logFile.length() > MAX_FILE_SIZE && !logFile.delete()) {
                Log.e(TAG, "logFile.delete 失败！");
            }
            if (!logFile.exists()) {
                try {
                    isCreateSuccessful = logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                isCreateSuccessful = true;
            }
            if (isCreateSuccessful) {
                result = logFile;
            }
        }
        return result;
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * creates exactly one instance without explicit locking.
     */
    private static class InstanceHolder {
        private static LogWriter instance = new LogWriter();
    }
}
