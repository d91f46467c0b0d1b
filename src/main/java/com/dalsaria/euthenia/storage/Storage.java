package com.dalsaria.euthenia.storage;

import android.os.Environment;

import java.io.File;

public class Storage {
    /**
     * The shared storage folder, where the log file lives.
     */
    public static File getDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
