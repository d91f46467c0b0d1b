package com.dalsaria.euthenia.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes closeable, if there is one, and ignores a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
