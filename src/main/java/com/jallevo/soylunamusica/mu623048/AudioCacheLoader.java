/*
 * Handles one load request per intent on the IntentService worker thread. It reads the named map
 * file, registers the map with AudioCacheService, and reports the outcome as a local broadcast
 * that carries back the request's extras.
 */
package com.jallevo.soylunamusica.mu623048;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file of a filename, off the main thread, registers it
 * under that filename, then broadcasts LOADED; FILE_NOT_FOUND or ERROR where it can't
 */
public class AudioCacheLoader extends IntentService {
    
    public AudioCacheLoader() {
        super( "AudioCacheLoader" );
    }
    
    @Override
    protected void onHandleIntent( final Intent intent ) {
        final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
        String result = "LOADED";
        try {
            // The map is registered before the broadcast goes out, so a receiver of LOADED can
            // already look it up.
            AudioCacheService.registerCacheMap( filename, AudioCacheMap.load( this, filename ) );
        }
        catch ( FileNotFoundException e ) {
            // FileNotFoundException is a subtype of IOException, so it must be caught first.
            // Nothing is registered on any failure.
            result = "FILE_NOT_FOUND";
        }
        catch ( IOException | IllegalArgumentException e ) {
            // IllegalArgumentException comes from an unknown status name in the file.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast." + result ).addCategory( Intent.CATEGORY_DEFAULT ).putExtras( intent ) );
    }
}
