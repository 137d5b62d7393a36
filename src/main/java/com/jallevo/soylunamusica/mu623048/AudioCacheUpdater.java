/*
 * Records a finished download in a map that is not the current one. It changes the registered map
 * in memory when there is one, or else loads it from its file, then saves it and broadcasts the
 * result with the request's extras. While it exists, it shows the same foreground notification as
 * AudioCacheSaver.
 */
package com.jallevo.soylunamusica.mu623048;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a download of a map other than the current one in that map and its file, off the main
 * thread, then broadcasts SAVED, or ERROR where it fails
 */
public class AudioCacheUpdater extends IntentService {
    
    public AudioCacheUpdater() {
        super( "AudioCacheUpdater" );
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showWorking( this );
    }
    
    /*
     * Set the KEY cached and DOWNLOADED, with the file name of PATH, in the map of
     * AUDIO_CACHE_FILENAME: the registered one, or else the one in its file
     */
    @Override
    protected void onHandleIntent( final Intent intent ) {
        final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.AUDIO_CACHE_FILENAME" );
        final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.KEY" );
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap( filename );
            // A missing file throws FileNotFoundException, an IOException, so the result is ERROR
            // and nothing is saved.
            if ( map == null ) map = AudioCacheMap.load( this, filename );
            // The file name is set before the cached flag and status, and save comes last, so the
            // written file holds all three.
            map.setFileName( uri, AudioCacheService.getFileName( intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.PATH" ) ) );
            map.setCached( uri, true );
            map.setStatus( uri, CacheItem.Status.DOWNLOADED );
            map.save( this, filename );
        }
        catch ( IOException | IllegalArgumentException e ) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "com.jallevo.soylunamusica.mu623048.AudioCacheUpdater.broadcast." + result ).addCategory( Intent.CATEGORY_DEFAULT ).putExtras( intent ) );
    }
}
