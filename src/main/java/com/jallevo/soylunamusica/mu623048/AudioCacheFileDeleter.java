/*
 * Deletes files on a background thread, then reports on the main thread, through the Callback
 * given at construction, whether all of them went.
 */
package com.jallevo.soylunamusica.mu623048;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then hands the result to its callback
 * on the main thread
 */
public class AudioCacheFileDeleter extends AsyncTask< String, Void, Boolean > {
    
    interface Callback {
        void onComplete( boolean result );
    }
    
    private final Callback callback;
    
    AudioCacheFileDeleter( final Callback callback ) {
        this.callback = callback;
    }
    
    /**
     * True when every file is deleted
     */
    @Override
    protected Boolean doInBackground( final String... paths ) {
        boolean deleted = true;
        for ( String path : paths ) {
            // The non-short-circuit &= still tries every path after a failure. For example, with
            // three paths where only the second fails, the result is false and the other two are
            // gone. No paths yields true.
            deleted &= new File( path ).delete();
        }
        return deleted;
    }
    
    @Override
    protected void onPostExecute( final Boolean result ) {
        callback.onComplete( result );
    }
}
