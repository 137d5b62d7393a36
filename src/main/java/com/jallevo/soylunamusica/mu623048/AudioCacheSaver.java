/*
 * Saves one registered map per intent on the worker thread and reports SAVED or ERROR as a local
 * broadcast carrying the request's extras. While it exists, it runs in the foreground with a
 * notification on the audio_cache channel. showWorking is shared with AudioCacheUpdater, which
 * starts the same way.
 */
package com.jallevo.soylunamusica.mu623048;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a filename to the app's private file of that name, off
 * the main thread, then broadcasts SAVED, or ERROR where there is no map or the write fails
 */
public class AudioCacheSaver extends IntentService {
    
    public AudioCacheSaver() {
        super( "AudioCacheSaver" );
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Shown in onCreate, before any intent is handled, so the notification is up as soon as
        // the service exists.
        showWorking( this );
    }
    
    /*
     * Show the notification that a service started with startForegroundService must show while it
     * works, under an id of its own beside the download notification's
     */
    static void showWorking( final Service service ) {
        service.startForeground( 1, new NotificationCompat.Builder( service, "audio_cache" ).setSmallIcon( android.R.drawable.stat_notify_sync ).build() );
    }
    
    @Override
    protected void onHandleIntent( final Intent intent ) {
        final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
        final AudioCacheMap map = AudioCacheService.getCacheMap( filename );
        String result = "ERROR";
        if ( map != null ) {
            try {
                // save holds the map's lock, so changes made on other threads wait until the file
                // is written.
                map.save( this, filename );
                result = "SAVED";
            }
            catch ( IOException e ) {
            }
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "com.jallevo.soylunamusica.mu623048.AudioCacheSaver.broadcast." + result ).addCategory( Intent.CATEGORY_DEFAULT ).putExtras( intent ) );
    }
}
