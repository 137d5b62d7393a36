/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts the service, sends it
 * action intents or binds to it, and runs every worker service it starts through host, with a
 * local HTTP server serving the audio. The tests check the AudioCache broadcasts the service
 * relays, the files it writes and its map.
 */
package com.jallevo.soylunamusica.mu623048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest {
    
    /**
     * Prefix of every action and extra name the code under test uses.
     */
    static final String PKG = "com.jallevo.soylunamusica.mu623048.";
    
    static final String EXTRA = PKG + "extra.";
    
    /** URIs that are never fetched */
    static final String WEB = "http://example.test/";
    
    Application app;
    
    /** The service's own broadcasts, as a client receives them */
    final List< Intent > heard = new ArrayList<>();
    
    /** Serves "audio of " and the path; a path with "missing" is not found, one with "page" is HTML */
    HttpServer server;
    
    /**
     * Counts requests the server answers, so a test can show that a download was never fetched.
     */
    final AtomicInteger requests = new AtomicInteger();
    
    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process: no broadcast manager or registered map lives on from another.
        ReflectionHelpers.setStaticField( LocalBroadcastManager.class, "mInstance", null );
        ReflectionHelpers.setStaticField( AudioCacheService.class, "maps", null );
        // Makes external storage read as mounted, since the cache directory and its downloads live
        // there.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        final IntentFilter filter = new IntentFilter();
        // Only the service's own AudioCache events are recorded, not the workers' broadcasts.
        for ( String event : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED", "STATUS_CHANGE" } ) {
            filter.addAction( PKG + "AudioCache.broadcast." + event );
        }
        // The broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the filter
        // lists every category the intent carries.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        receive( filter, heard::add );
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = ( "audio of " + path ).getBytes( StandardCharsets.UTF_8 );
            // A page path answers text/html with a charset parameter; the refusal test expects
            // such a download to end in ERROR.
            exchange.getResponseHeaders().set( "Content-Type", path.contains( "page" ) ? "text/html; charset=utf-8" : "audio/mpeg" );
            // The body is sent even with a 404, so a refused download must come from the status
            // code, not from an empty body.
            exchange.sendResponseHeaders( path.contains( "missing" ) ? 404 : 200, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
    }
    
    @After
    public void tearDown() {
        server.stop( 0 );
    }
    
    /**
     * A one-method callback, so tests can register receivers as lambdas.
     */
    interface Receiver {
        void onReceive( Intent intent );
    }
    
    void receive( final IntentFilter filter, final Receiver receiver ) {
        // Registered with the app's LocalBroadcastManager, the same one the code under test sends
        // through.
        LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver() {
            @Override
            public void onReceive( final Context context, final Intent intent ) {
                receiver.onReceive( intent );
            }
        }, filter );
    }
    
    String url( final String name ) {
        // A loopback URL on the server's chosen port, so downloads reach the test server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }
    
    AudioCacheService start() {
        // Creates the service and delivers one START command with flags 0 and start id 1,
        // returning the live instance so tests can call it directly.
        return Robolectric.buildService( AudioCacheService.class, new Intent( PKG + "AudioCache.action.START" ) ).create().startCommand( 0, 1 ).get();
    }
    
    static Intent action( final String name ) {
        // An intent named after one of the service's actions, such as DOWNLOAD or SAVE_CACHE.
        return new Intent( PKG + "AudioCache.action." + name );
    }
    
    @SuppressWarnings( "unchecked" )
    static AudioCache bind( final AudioCacheService service ) {
        // The cast is unchecked because the binder's type argument is erased at run time.
        return ( (LocalBinder< AudioCache >) service.onBind( new Intent() ) ).getService();
    }
    
    /** Plays the host: runs each service that the code starts and idles the main looper, until done */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    void host( final BooleanSupplier done ) throws Exception {
        // Gives up with a failed assertion after ten seconds.
        final long end = System.currentTimeMillis() + 10000;
        while ( !done.getAsBoolean() ) {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            // Takes, and removes, the oldest service start that Robolectric recorded.
            final Intent next = shadowOf( app ).getNextStartedService();
            if ( next != null ) {
                // Creates the named IntentService for that one intent, hands it the command, then
                // destroys it.
                Robolectric.buildIntentService( (Class) Class.forName( next.getComponent().getClassName() ), next ).create().startCommand( 0, 1 ).destroy();
            }
            else Thread.sleep( 5 );
            // Runs the main-thread work posted so far, which includes local broadcast delivery.
            shadowOf( Looper.getMainLooper() ).idle();
        }
    }
    
    List< Intent > heard( final String event ) {
        final List< Intent > found = new ArrayList<>();
        // Keeps the recorded broadcasts of one event, in the order they were heard.
        for ( Intent intent : heard ) {
            if ( intent.getAction().equals( PKG + "AudioCache.broadcast." + event ) ) found.add( intent );
        }
        return found;
    }
    
    /** Puts a cached item with a file into the service's map, returning its path */
    static String cache( final AudioCacheService service, final String uri ) throws IOException {
        // The file name comes from AudioCacheService.getFileName, and getPath below joins it to
        // the cache directory.
        service.cacheMap.setFileName( uri, AudioCacheService.getFileName( uri ) );
        new File( service.getCacheDirectory() ).mkdirs();
        // createNewFile returns false if the file already exists, so each call must start from a
        // new file.
        assertTrue( new File( service.getPath( uri ) ).createNewFile() );
        // After pinning, the tests expect isCached to be true for the item.
        service.setPinned( uri, true );
        return service.getPath( uri );
    }
    
    @Test
    public void startsJoinedToItsHost() {
        final AudioCacheService service = start();
        // Starting the service is expected to create the audio_cache channel, the one the workers'
        // foreground notification uses.
        assertNotNull( ( (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE ) ).getNotificationChannel( "audio_cache" ) );
        final Intent downloading = new Intent( PKG + "FileDownloader.broadcast.DOWNLOADING" ).addCategory( Intent.CATEGORY_DEFAULT );
        downloading.putExtra( EXTRA + "FROM_URI", WEB + "a.mp3" ).putExtra( EXTRA + "AUDIO_CACHE_FILENAME", "" );
        // A faked worker DOWNLOADING broadcast. The service is expected to mark the item
        // DOWNLOADING and relay the event as its own, with the same extras.
        LocalBroadcastManager.getInstance( app ).sendBroadcast( downloading );
        // Local broadcasts are delivered on the main looper, so nothing is heard until it idles.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( CacheItem.Status.DOWNLOADING, service.getItem( WEB + "a.mp3" ).getStatus() );
        assertEquals( WEB + "a.mp3", heard( "DOWNLOADING" ).get( 0 ).getStringExtra( EXTRA + "FROM_URI" ) );
    }
    
    @Test
    public void downloadsIntoTheCache() throws Exception {
        final AudioCacheService service = start();
        final List< String > shown = new ArrayList<>();
        final IntentFilter progress = new IntentFilter( PKG + "FileDownloader.broadcast.PROGRESS" );
        progress.addCategory( Intent.CATEGORY_DEFAULT );
        // The service's receiver, registered first, has updated the notification by then.
        receive( progress, intent -> shown.add( shadowOf( (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE ) ).getNotification( R.id.audio_download_notification ).extras.getString( Notification.EXTRA_TEXT ) ) );
        // Both downloads ask to autoplay through this pending intent, and each send is counted
        // below.
        final PendingIntent autoplay = PendingIntent.getBroadcast( app, 0, new Intent( "test.AUTOPLAY" ), PendingIntent.FLAG_IMMUTABLE );
        for ( String name : new String[] { "one.mp3", "two.mp3" } ) {
            // onStartCommand is called on the instance itself, so reusing start id 1 for every
            // request is harmless here.
            service.onStartCommand( action( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", url( name ) ).putExtra( EXTRA + "AUTOPLAY", true ).putExtra( EXTRA + "AUTOPLAY_INTENT", autoplay ), 0, 1 );
        }
        host( () -> heard( "DOWNLOADED" ).size() == 2 );
        for ( String name : new String[] { "one.mp3", "two.mp3" } ) {
            final String path = service.getPath( url( name ) );
            // The file is named after the URL's last segment and placed in the cache directory.
            assertEquals( new File( service.getCacheDirectory(), name ).getPath(), path );
            assertEquals( "audio of /" + name, new String( Files.readAllBytes( new File( path ).toPath() ), StandardCharsets.UTF_8 ) );
            assertTrue( service.isCached( url( name ) ) );
            assertEquals( CacheItem.Status.DOWNLOADED, service.getItem( url( name ) ).getStatus() );
            // Each download's file name appeared in the notification text at some PROGRESS event.
            assertTrue( shown.contains( name ) );
        }
        // Downloads finish in request order: the second DOWNLOADED is for two.mp3, and it carries
        // that request's extras.
        assertEquals( url( "two.mp3" ), heard( "DOWNLOADED" ).get( 1 ).getStringExtra( EXTRA + "FROM_URI" ) );
        assertEquals( service.getPath( url( "two.mp3" ) ), heard( "DOWNLOADED" ).get( 1 ).getStringExtra( EXTRA + "TO_PATH" ) );
        // The autoplay pending intent was sent once per finished download.
        assertEquals( 2, shadowOf( app ).getBroadcastIntents().stream().filter( intent -> "test.AUTOPLAY".equals( intent.getAction() ) ).count() );
        // A forced download of a cached file goes to the downloader as one.
        service.onStartCommand( action( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", url( "one.mp3" ) ).putExtra( EXTRA + "OVERWRITE", true ), 0, 1 );
        // peek leaves the intent queued, so host still runs this download.
        assertTrue( shadowOf( app ).peekNextStartedService().getBooleanExtra( EXTRA + "OVERWRITE", false ) );
        host( () -> heard( "DOWNLOADED" ).size() == 3 );
    }
    
    @Test
    public void refusesDownloadsThatItCannotCache() throws Exception {
        final AudioCacheService service = start();
        final String path = cache( service, url( "cached.mp3" ) );
        service.onStartCommand( action( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", url( "cached.mp3" ) ), 0, 1 );
        // A download of a cached URI is answered with ALREADY_IN_CACHE and the existing path, with
        // no worker started and no foreground notification.
        host( () -> heard( "ALREADY_IN_CACHE" ).size() == 1 );
        assertEquals( path, heard( "ALREADY_IN_CACHE" ).get( 0 ).getStringExtra( EXTRA + "TO_PATH" ) );
        assertNull( shadowOf( app ).getNextStartedService() );
        assertNull( shadowOf( service ).getLastForegroundNotification() );
        for ( String name : new String[] { "missing.mp3", "page.mp3" } ) {
            // missing.mp3 gets a 404 and page.mp3 an HTML type, so both should fail.
            service.onStartCommand( action( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", url( name ) ), 0, 1 );
        }
        host( () -> heard( "ERROR" ).size() == 2 );
        // Only these two reached the server; the cached URI was never fetched.
        assertEquals( 2, requests.get() );
        for ( String name : new String[] { "missing.mp3", "page.mp3" } ) {
            assertEquals( CacheItem.Status.ERROR, service.getItem( url( name ) ).getStatus() );
            // FileDownloader deletes its file on error, so neither failure leaves one behind.
            assertFalse( new File( service.getCacheDirectory(), name ).exists() );
        }
        assertNull( shadowOf( service ).getLastForegroundNotification() );
    }
    
    @Test
    public void savesTheMapToItsFile() throws Exception {
        final AudioCacheService service = start();
        // Two changes to the current map: a status, and a pin that makes the item cached.
        service.setStatus( WEB + "s1.mp3", CacheItem.Status.QUEUED );
        service.setPinned( WEB + "s2.mp3", true );
        // SAVE_CACHE starts a worker that host runs, and SAVED echoes the FILENAME it was given.
        service.onStartCommand( action( "SAVE_CACHE" ).putExtra( EXTRA + "FILENAME", "saved" ), 0, 1 );
        host( () -> heard( "SAVED" ).size() == 1 );
        assertEquals( "saved", heard( "SAVED" ).get( 0 ).getStringExtra( EXTRA + "FILENAME" ) );
        // Read straight from the file, apart from the service's own map.
        final AudioCacheMap saved = AudioCacheMap.load( app, "saved" );
        assertEquals( CacheItem.Status.QUEUED, saved.getItem( WEB + "s1.mp3" ).getStatus() );
        assertTrue( saved.isCached( WEB + "s2.mp3" ) );
        // Nothing changed since the last save, so ONLY_IF_CHANGED is expected to start no worker.
        service.onStartCommand( action( "SAVE_CACHE" ).putExtra( EXTRA + "FILENAME", "saved" ).putExtra( EXTRA + "ONLY_IF_CHANGED", true ), 0, 1 );
        assertNull( shadowOf( app ).getNextStartedService() );
    }
    
    @Test
    public void loadsAMapFileAsTheCurrentOne() throws Exception {
        final AudioCacheService saving = start();
        saving.setPinned( WEB + "l1.mp3", true );
        saving.setStatus( WEB + "l2.mp3", CacheItem.Status.ERROR );
        saving.onStartCommand( action( "SAVE_CACHE" ).putExtra( EXTRA + "FILENAME", "a" ), 0, 1 );
        host( () -> heard( "SAVED" ).size() == 1 );
        saving.onDestroy();
        // A new process: the map saved in "a" is registered nowhere.
        AudioCacheService.registerCacheMap( "a", null );
        final AudioCacheService service = start();
        // LOAD_CACHE makes the map in file a the current one.
        service.onStartCommand( action( "LOAD_CACHE" ).putExtra( EXTRA + "FILENAME", "a" ), 0, 1 );
        host( () -> heard( "LOADED" ).size() == 1 );
        assertTrue( service.isCached( WEB + "l1.mp3" ) );
        assertEquals( CacheItem.Status.ERROR, service.getItem( WEB + "l2.mp3" ).getStatus() );
        service.setStatus( WEB + "l3.mp3", CacheItem.Status.QUEUED );
        // With no FILENAME, SAVE_CACHE is expected to write back to the file last loaded, which
        // the check below reads.
        service.onStartCommand( action( "SAVE_CACHE" ), 0, 1 );
        host( () -> heard( "SAVED" ).size() == 2 );
        assertTrue( AudioCacheMap.load( app, "a" ).contains( WEB + "l3.mp3" ) );
    }
    
    @Test
    public void deletesCachedFiles() throws Exception {
        final AudioCacheService service = start();
        // The same service reached through its binder, as a client would reach it.
        final AudioCache cache = bind( service );
        final String first = cache( service, WEB + "d1.mp3" );
        final String second = cache( service, WEB + "d2.mp3" );
        // One delete goes through a DELETE command and one through the binder. Both end in a
        // DELETED broadcast, heard only once host has run the pending work.
        service.onStartCommand( action( "DELETE" ).putExtra( EXTRA + "FROM_URI", WEB + "d1.mp3" ), 0, 1 );
        assertTrue( cache.delete( WEB + "d2.mp3" ) );
        host( () -> heard( "DELETED" ).size() == 2 );
        for ( String path : new String[] { first, second } ) {
            assertFalse( new File( path ).exists() );
        }
        assertFalse( cache.isCached( WEB + "d1.mp3" ) );
        assertFalse( cache.isCached( WEB + "d2.mp3" ) );
        // The command's delete is heard first, and each broadcast carries the URI and the deleted
        // path.
        assertEquals( WEB + "d1.mp3", heard( "DELETED" ).get( 0 ).getStringExtra( EXTRA + "FROM_URI" ) );
        assertEquals( second, heard( "DELETED" ).get( 1 ).getStringExtra( EXTRA + "TO_PATH" ) );
        // delete returns false for a URI the map does not hold.
        assertFalse( cache.delete( WEB + "d3.mp3" ) );
    }
    
    @Test
    public void answersABoundClient() {
        final AudioCache cache = bind( start() );
        final List< String > told = new ArrayList<>();
        cache.setListener( ( uri, status ) -> told.add( uri + " " + status ) );
        // download queues the item and returns true, and the status stays QUEUED because host
        // never runs the worker here.
        assertTrue( cache.download( WEB + "b1.mp3" ) );
        cache.setStatus( WEB + "b2.mp3", CacheItem.Status.ERROR );
        cache.setPinned( WEB + "b2.mp3", true );
        // setOrder with a status adds b3 at the front and reports once, with the new status.
        cache.setOrder( WEB + "b3.mp3", 0, CacheItem.Status.DOWNLOADED );
        // b1 moves to position 1, and its report repeats QUEUED.
        cache.setOrder( WEB + "b1.mp3", 1 );
        // Delivers the STATUS_CHANGE broadcasts queued by the calls above.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( CacheItem.Status.QUEUED, cache.getItem( WEB + "b1.mp3" ).getStatus() );
        // A missing URI yields the empty item, whose key is empty.
        assertEquals( "", cache.getItem( WEB + "none.mp3" ).getKey() );
        assertTrue( cache.contains( WEB + "b3.mp3" ) );
        assertFalse( cache.contains( WEB + "none.mp3" ) );
        assertTrue( cache.isCached( WEB + "b2.mp3" ) );
        // b1 already has a file name from download, though nothing was fetched; b2 has none, so
        // its path is empty.
        assertEquals( cache.getCacheDirectory() + File.separator + "b1.mp3", cache.getPath( WEB + "b1.mp3" ) );
        assertEquals( "", cache.getPath( WEB + "b2.mp3" ) );
        assertEquals( WEB + "b2.mp3", cache.getKey( WEB + "b2.mp3" ) );
        // b2 is reported twice: once by setStatus, then by setPinned, which reports the unchanged
        // status. The listener and the broadcasts see the same events in the same order.
        final List< String > expected = List.of( WEB + "b1.mp3 QUEUED", WEB + "b2.mp3 ERROR", WEB + "b2.mp3 ERROR", WEB + "b3.mp3 DOWNLOADED", WEB + "b1.mp3 QUEUED" );
        assertEquals( expected, told );
        final List< String > broadcast = new ArrayList<>();
        for ( Intent intent : heard( "STATUS_CHANGE" ) ) {
            // STATUS holds the status name as a string.
            broadcast.add( intent.getStringExtra( EXTRA + "FILE" ) + " " + intent.getStringExtra( EXTRA + "STATUS" ) );
        }
        assertEquals( expected, broadcast );
    }
    
    @Test
    public void mergesAnOldMapFile() throws Exception {
        final AudioCacheService service = start();
        service.setStatus( WEB + "m1.mp3", CacheItem.Status.QUEUED );
        // A map of its own, never registered, written to the file old.
        final AudioCacheMap old = new AudioCacheMap( 10, null );
        old.setCached( WEB + "m2.mp3", true );
        old.setStatus( WEB + "m3.mp3", CacheItem.Status.ERROR );
        old.save( app, "old" );
        for ( String name : new String[] { "old", "gone" } ) {
            // Two loads with MERGE_AND_DELETE: the file old exists and gone does not.
            app.startService( new Intent( app, AudioCacheLoader.class ).putExtra( EXTRA + "FILENAME", name ).putExtra( EXTRA + "MERGE_AND_DELETE", true ) );
        }
        // Done when only old has produced LOADED, its file is removed after the merge, and the
        // missing gone is noted as true under notfound_gone in the service's preferences.
        host( () -> heard( "LOADED" ).size() == 1 && !app.getFileStreamPath( "old" ).exists() && app.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE ).getBoolean( "notfound_gone", false ) );
        // m1, set before the merge, is kept, because the old items are merged in rather than
        // swapped in.
        assertTrue( service.contains( WEB + "m1.mp3" ) );
        assertTrue( service.isCached( WEB + "m2.mp3" ) );
        assertEquals( CacheItem.Status.ERROR, service.getItem( WEB + "m3.mp3" ).getStatus() );
    }
    
    @Test
    public void marksADownloadForAnotherMapInItsFile() throws Exception {
        final AudioCacheService service = start();
        // No file named first exists, so this load ends in ERROR. Even so, the download below is
        // later recorded in first.
        service.onStartCommand( action( "LOAD_CACHE" ).putExtra( EXTRA + "FILENAME", "first" ), 0, 1 );
        host( () -> heard( "ERROR" ).size() == 1 );
        service.onStartCommand( action( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", url( "other.mp3" ) ), 0, 1 );
        // The current map changes to second before host runs the download.
        service.onStartCommand( action( "LOAD_CACHE" ).putExtra( EXTRA + "FILENAME", "second" ), 0, 1 );
        host( () -> heard( "DOWNLOADED" ).size() == 1 );
        assertEquals( url( "other.mp3" ), heard( "DOWNLOADED" ).get( 0 ).getStringExtra( EXTRA + "FROM_URI" ) );
        final AudioCacheMap first = AudioCacheMap.load( app, "first" );
        // The finished download was recorded in file first, cached and DOWNLOADED, and not in the
        // current map.
        assertTrue( first.isCached( url( "other.mp3" ) ) );
        assertEquals( CacheItem.Status.DOWNLOADED, first.getItem( url( "other.mp3" ) ).getStatus() );
        assertFalse( service.contains( url( "other.mp3" ) ) );
    }
    
    @Test
    public void dropsTheFirstItemPastTheSize() throws Exception {
        final AudioCacheService service = start();
        final String path = cache( service, WEB + "first.mp3" );
        // With size N, first.mp3 plus N more items make N + 1, so the map drops index 0,
        // first.mp3, and deletes its file.
        for ( int i = 0; i < AudioCacheService.cacheSize(); i++ ) {
            service.setStatus( WEB + i, CacheItem.Status.QUEUED );
        }
        host( () -> heard( "DELETED" ).size() == 1 );
        assertEquals( WEB + "first.mp3", heard( "DELETED" ).get( 0 ).getStringExtra( EXTRA + "FROM_URI" ) );
        assertFalse( new File( path ).exists() );
        assertFalse( service.contains( WEB + "first.mp3" ) );
        // The first of the new items is still held.
        assertTrue( service.contains( WEB + "0" ) );
    }
    
    @Test
    public void savesAChangedMapWhenDestroyed() throws Exception {
        final AudioCacheService service = start();
        // No file named kept exists, so the load fails, but the later save is expected to use that
        // name.
        service.onStartCommand( action( "LOAD_CACHE" ).putExtra( EXTRA + "FILENAME", "kept" ), 0, 1 );
        host( () -> heard( "ERROR" ).size() == 1 );
        service.setStatus( WEB + "k.mp3", CacheItem.Status.QUEUED );
        // Destroying the service with unsaved changes is expected to start a save to kept.
        service.onDestroy();
        host( () -> app.getFileStreamPath( "kept" ).exists() );
        assertTrue( AudioCacheMap.load( app, "kept" ).contains( WEB + "k.mp3" ) );
    }
}
