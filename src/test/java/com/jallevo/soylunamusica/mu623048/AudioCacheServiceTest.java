package com.jallevo.soylunamusica.mu623048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest {
    
    static final String PKG = "com.jallevo.soylunamusica.mu623048.";
    
    Application app;
    
    /** The service's own broadcasts, as a client receives them */
    final List< Intent > heard = new ArrayList<>();
    
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for ( String event : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED", "STATUS_CHANGE" } ) {
            filter.addAction( PKG + "AudioCache.broadcast." + event );
        }
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver() {
            @Override
            public void onReceive( final Context context, final Intent intent ) {
                heard.add( intent );
            }
        }, filter );
    }
    
    AudioCacheService start() {
        return Robolectric.buildService( AudioCacheService.class, new Intent( PKG + "AudioCache.action.START" ) ).create().startCommand( 0, 1 ).get();
    }
    
    Intent heard( final String event ) {
        for ( Intent intent : heard ) {
            if ( intent.getAction().equals( PKG + "AudioCache.broadcast." + event ) ) return intent;
        }
        return null;
    }
    
    @Test
    public void startsJoinedToItsHost() {
        final AudioCacheService service = start();
        assertNotNull( ( (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE ) ).getNotificationChannel( "audio_cache" ) );
        final Intent downloading = new Intent( PKG + "FileDownloader.broadcast.DOWNLOADING" ).addCategory( Intent.CATEGORY_DEFAULT );
        downloading.putExtra( PKG + "extra.FROM_URI", "http://example.test/a.mp3" ).putExtra( PKG + "extra.AUDIO_CACHE_FILENAME", "" );
        LocalBroadcastManager.getInstance( app ).sendBroadcast( downloading );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( CacheItem.Status.DOWNLOADING, service.getItem( "http://example.test/a.mp3" ).getStatus() );
        assertEquals( "http://example.test/a.mp3", heard( "DOWNLOADING" ).getStringExtra( PKG + "extra.FROM_URI" ) );
    }
}
