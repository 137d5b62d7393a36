/*
 * MEDIA_MOUNTED means external storage, where the cache directory lives, is present and mounted
 * for reading and writing.
 */
package com.jallevo.soylunamusica.mu623048;

import android.os.Environment;

/**
 * External storage checks
 */
final class StorageUtils {
    
    /**
     * Check that external storage is mounted
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
}
