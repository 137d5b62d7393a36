/*
 * Runs a background service that tracks which audio files, keyed by URI, are cached on the device,
 * keeps that state in a current AudioCacheMap, and hands the work of loading, saving, downloading
 * and updating stored maps to separate worker services. Commands arrive as start intents
 * dispatched in onStartCommand or as direct calls through the local binder. Workers report back
 * with local broadcasts, which the four inner receivers turn into map updates, the service's own
 * broadcasts and listener calls. Maps are kept per storage filename in a static registry, and one
 * of them is current at a time. A change timestamp compared with a save timestamp decides when the
 * current map is written out, and a counter plus a set of pending URIs keeps one foreground
 * notification up while downloads run.
 */
package com.jallevo.soylunamusica.mu623048;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Audio Cache Service
 *
 * <ul>
 *   <li>
 * Keeps a map of the cached audio files and their status.
 * </li>
 *   <li>
 * Loads and saves that map (using an AudioCacheLoader and an AudioCacheSaver).
 * </li>
 *   <li>
 * Downloads audio files to the cache directory (using a FileDownloader).
 * </li>
 *   <li>
 * Deletes files from the cache (using an AudioCacheFileDeleter).
 * </li>
 * </ul>
 * <p>
 * The user can use a local binder to interact with the service, via
 * its methods and listeners (defined in AudioCache).
 * Alternatively, the user can send Intents with commands and be
 * notified of results via its local broadcasts.
 */
@SuppressWarnings( {"UnusedDeclaration", "JavaDoc"} )
public class AudioCacheService extends Service implements AudioCache {
    
    
    /**
     * The system notification manager
     */
    private NotificationManager notificationManager;
    
    /**
     * The background notification builder
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * The user-defined listener for status changes
     */
    private AudioCache.Listener listener;
    
    /**
     * The listener for status changes of the cache map's items
     */
    private AudioCache.Listener itemListener = new AudioCache.Listener() {
        
        @Override
        public final void onStatusChange( final String filename, final CacheItem.Status newStatus ) {
            // Each status change reported by the current map is timestamped first, so hasChanged
            // sees it and the next saveIfChanged writes the map. It is then broadcast locally and
            // passed on to the user listener last, if one is set.
            markChanged();
            broadcastStatusChange( filename, newStatus );
            if ( listener != null ) listener.onStatusChange( filename, newStatus );
        }
    };
    
    
    /**
     * The Local Broadcast Manager
     */
    LocalBroadcastManager localBroadcastManager;
    
    /**
     * The filename of the current cache map
     */
    String currentFilename = "";
    
    /**
     * The listener for files deleted by the cache map
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        
        @Override
        public final void onDeleted( final String uri, final String path, final boolean deleted ) {
            // The map reports each file it tries to delete. A success goes out as a DELETED
            // broadcast with the URI and path, and a failure as an ERROR broadcast carrying a
            // localized message that names the path.
            if ( deleted ) {
                broadcastDeleted( uri, path );
                return;
            }
            broadcastErrorMessage( uri, getString( R.string.unable_to_delete_file, path ) );
        }
    };
    
    /**
     * The map which tracks the state of the audio cache
     */
    AudioCacheMap cacheMap = new AudioCacheMap( cacheSize(), mapListener );
    
    /**
     * The current set of URIs whose downloads hold the foreground notification
     */
    private Set< String > pendingDownloads;
    
    /**
     * The count of currently running foreground downloads
     */
    private int foregroundCount;
    
    /**
     * The last time the map was changed
     */
    private long lastChangeTime;
    
    /**
     * The last time the map was saved
     */
    private long lastSaveTime;
    
    /**
     * The filename of a cache to load once the running save has finished
     */
    private String pendingSaveFilename = "";
    
    /**
     * The filename of the map being saved
     */
    private String savingFilename;
    
    /**
     * The filename of the map being loaded
     */
    private String loadingFilename;
    
    /**
     * The global cache of maps, by filename
     */
    private static Map< String, AudioCacheMap > maps;
    
    // Each of the four receiver fields is null while its receiver is unregistered. onCreate
    // registers only the null ones, and onDestroy unregisters them and sets them back to null, so
    // each receiver is registered at most once per instance.
    private FileDownloaderReceiver downloaderReceiver;
    
    private AudioCacheSaverReceiver saverReceiver;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * The maximum number of items of a cache map
     */
    static int cacheSize() {
        // Capacity passed to every AudioCacheMap this service creates, 1024 items.
        return 1024;
    }
    
    /**
     * Register the receivers and the notification channel
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        //Create a notification channel for Android 8.0+:
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        // The channel id audio_cache must match the id used in getNotificationBuilder, or
        // notifications built there have no channel on Android 8.0 and later. The channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            final NotificationChannel channel = new NotificationChannel( "audio_cache", getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }
        // Fields initialize in declaration order, so mapListener is already set when the field
        // initializer builds the first map. The map is replaced here only when it is null or the
        // shared EMPTY instance.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap( cacheSize(), mapListener );
        }
        // The status listener is attached after creation. Without it, status changes would neither
        // mark the map changed nor be broadcast.
        cacheMap.statusListener = itemListener;
        // These receivers are registered with LocalBroadcastManager, so only broadcasts sent
        // inside this process reach them. Each filter lists every result action one worker sends.
        if ( downloaderReceiver == null ) {
            final IntentFilter downloadFilter = new IntentFilter( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.DOWNLOADED" );
            downloadFilter.addAction( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.DOWNLOADING" );
            downloadFilter.addAction( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.PROGRESS" );
            downloadFilter.addAction( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.CANCELLED" );
            downloadFilter.addAction( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.ERROR" );
            downloadFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver( downloaderReceiver, downloadFilter );
        }
        if ( saverReceiver == null ) {
            final IntentFilter saveFilter = new IntentFilter( "com.jallevo.soylunamusica.mu623048.AudioCacheSaver.broadcast.SAVED" );
            saveFilter.addAction( "com.jallevo.soylunamusica.mu623048.AudioCacheSaver.broadcast.CANCELLED" );
            saveFilter.addAction( "com.jallevo.soylunamusica.mu623048.AudioCacheSaver.broadcast.ERROR" );
            saveFilter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver( saverReceiver, saveFilter );
            // No save is in flight when the saver receiver is first registered. startSaver skips a
            // filename equal to savingFilename, so the field starts out cleared.
            savingFilename = "";
        }
        if ( loaderReceiver == null ) {
            final IntentFilter loadFilter = new IntentFilter( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast.LOADED" );
            loadFilter.addAction( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            loadFilter.addAction( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast.CANCELLED" );
            loadFilter.addAction( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast.ERROR" );
            loadFilter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver( loaderReceiver, loadFilter );
            loadingFilename = "";
        }
        if ( updaterReceiver == null ) {
            final IntentFilter updateFilter = new IntentFilter( "com.jallevo.soylunamusica.mu623048.AudioCacheUpdater.broadcast.SAVED" );
            updateFilter.addAction( "com.jallevo.soylunamusica.mu623048.AudioCacheUpdater.broadcast.CANCELLED" );
            updateFilter.addAction( "com.jallevo.soylunamusica.mu623048.AudioCacheUpdater.broadcast.ERROR" );
            updateFilter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver( updaterReceiver, updateFilter );
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public void onDestroy() {
        // Receivers are removed first, so results of saves, loads and downloads that are still
        // running are no longer seen by this instance.
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFilename = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFilename = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }
        // This runs after savingFilename is cleared, so a save already in flight for the same file
        // cannot block this final save. It also runs before cacheMap is nulled, because startSaver
        // ignores a null map. The saver's reply will not reach this instance, as its receiver is
        // already gone.
        saveIfChanged();
        if ( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Detaching both listeners first keeps the map, which may still sit in the static
        // registry, from calling back into this destroyed service.
        cacheMap = null;
        super.onDestroy();
    }
    
    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        super.onTaskRemoved( rootIntent );
    }
    
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        // Each start intent must carry an action, because equals is called on it. Unknown actions
        // fall through and do nothing.
        final String action = intent.getAction();
        //The service creation, nothing to do
        if ( action.equals( "com.jallevo.soylunamusica.mu623048.AudioCache.action.START" ) ) {
        }
        
        //Save the cache map to storage
        else if ( action.equals( "com.jallevo.soylunamusica.mu623048.AudioCache.action.SAVE_CACHE" ) ) {
            String newFilename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
            // An empty or missing FILENAME extra falls back to the current file. If there is no
            // current file either, startSaver ignores the null name.
            if ( ( newFilename == null || newFilename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 ) {
                newFilename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if the last change is newer than the
            // last save. For example, lastChangeTime 5000 with lastSaveTime 4000 saves, while 4000
            // with 5000 does not. Without the flag, the map goes to startSaver regardless of
            // changes.
            if ( !intent.getBooleanExtra( "com.jallevo.soylunamusica.mu623048.extra.ONLY_IF_CHANGED", false ) || hasChanged() ) saveToCache( newFilename );
        }
        
        //Load the cache map from storage (the current filename, if none is passed)
        else if ( action.equals( "com.jallevo.soylunamusica.mu623048.AudioCache.action.LOAD_CACHE" ) ) {
            String newFilename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
            // Same fallback to the current file as SAVE_CACHE. A null name with no current file
            // reaches loadCache, which ignores it.
            if ( ( newFilename == null || newFilename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 ) newFilename = currentFilename;
            // Another file becomes the current one, loaded unless a map is registered for it.
            if ( newFilename != null && !newFilename.equals( currentFilename ) ) setCurrentFile( newFilename, false );
            else loadCache( newFilename );
        }
        
        //Setting an item is not handled here
        else if ( action.equals( "com.jallevo.soylunamusica.mu623048.AudioCache.action.SET_ITEM" ) ) {
        }
        
        //Start downloading a file to the cache
        else if ( action.equals( "com.jallevo.soylunamusica.mu623048.AudioCache.action.DOWNLOAD" ) ) {
            // The URI, the overwrite and autoplay flags, and the PendingIntent to fire on
            // completion come straight from the extras. startDownload handles a missing URI.
            startDownload( intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI" ), intent.getBooleanExtra( "com.jallevo.soylunamusica.mu623048.extra.OVERWRITE", false ), intent.getBooleanExtra( "com.jallevo.soylunamusica.mu623048.extra.AUTOPLAY", false ), intent.getParcelableExtra( "com.jallevo.soylunamusica.mu623048.extra.AUTOPLAY_INTENT" ) );
        }
        
        //Delete a file from the cache
        else if ( action.equals( "com.jallevo.soylunamusica.mu623048.AudioCache.action.DELETE" ) ) {
            delete( intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI" ) );
        }
        
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to continue these commands.
        return START_NOT_STICKY;
    }
    
    /*
     * Search for a cache map for a file
     */
    public static AudioCacheMap getCacheMap( final String filename ) {
        // Returns null for a null or empty name, before any map has been registered, or when no
        // map is registered under the name.
        return ( filename != null && filename.length() > 0 && maps != null ) ? maps.get( filename ) : null;

    }
    
    /*
     * Register or purge a cache map for a file
     */
    public static void registerCacheMap( final String filename, final AudioCacheMap map ) {
        if ( filename != null && filename.length() > 0 ) {
            // The registry is static, so every instance of the service in the process shares it
            // and it survives onDestroy. It is created on first registration, and null or empty
            // names are ignored. ConcurrentHashMap rejects null values, so a null map removes the
            // entry instead.
            if ( maps == null ) maps = new ConcurrentHashMap<>();
            if ( map != null ) maps.put( filename, map );

            //Purge the cache map, if it is null
            else maps.remove( filename );

        }
    }
    
    /**
     * Show the download notification in the foreground, counting the foreground downloads
     */
    private void startForegroundNotification( final Notification notification ) {
        // Every call raises foregroundCount by one and must be balanced by exactly one
        // finishDownload. The same notification id is reused, so repeated calls replace the single
        // notification instead of adding more.
        foregroundCount++;
        startForeground( R.id.audio_download_notification, notification );
    }
    
    /**
     * Lazy create the notification builder for downloading
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        
        // The builder is built once and reused, with the channel id created in onCreate. It keeps
        // whatever each caller set last, so callers set the content text they need before each
        // build.
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( NotificationCompat.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
            
        }
        return notificationBuilder;
    }
    
    /**
     * Add a download to the pending list
     */
    private void addPending( final String filename ) {
        // The set is created lazily. Adding a URI that is already present changes nothing.
        if ( pendingDownloads == null ) pendingDownloads = new ArraySet<>();
        pendingDownloads.add( filename );
    }
    
    /**
     * Remove a download from the pending list
     */
    private void removePending( final String filename ) {
        if ( pendingDownloads != null ) {
            pendingDownloads.remove( filename );
            // Dropping the emptied set keeps null as the only empty state, which addPending and
            // isPending both check for.
            if ( pendingDownloads.isEmpty() ) pendingDownloads = null;

        }
    }
    
    /*
     * Check to see if a URI is pending a download foreground notification
     */
    final boolean isPending( final String uri ) {
        // Null-safe on both the set and the URI, and false whenever nothing is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains( uri );
    }
    
    /**
     * Indicate a foreground download's completion
     */
    private void finishDownload() {
        // Releases one slot taken by startForegroundNotification. With two downloads running, the
        // first finish leaves the count at 1 and the notification up. The second brings it to 0,
        // saves the map if it changed, and removes the notification. The clamp keeps extra calls
        // from driving the count below zero.
        foregroundCount--;
        if ( foregroundCount <= 0 ) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground( true );
        }
    }
    
    /*
     * Record the time of a change of the map
     */
    private void markChanged() {
        // Wall-clock milliseconds, compared with lastSaveTime by hasChanged.
        lastChangeTime = System.currentTimeMillis();
    }
    
    /*
     * Check if the current map has changed since its last save
     */
    private boolean hasChanged() {
        // The comparison is strictly greater, so a change and a save in the same millisecond count
        // as saved. Both fields start at 0, so a fresh instance reports no change until
        // markChanged runs.
        return lastChangeTime > lastSaveTime;
    }
    
    /*
     * Save the current map if it has been changed
     */
    private void saveIfChanged() {
        // Writes the current map under currentFilename. With no current file, the empty name makes
        // startSaver do nothing.
        if ( hasChanged() ) startSaver( currentFilename, cacheMap );
    }
    
    /*
     * Start saving the current map to file storage
     */
    final void saveToCache( final String newFilename ) {
        // Saves the current map under the given name even if nothing changed.
        startSaver( newFilename, cacheMap );
    }
    
    /*
     * Trigger a save of the file
     */
    private void startSaver( final String newFilename, final AudioCacheMap map ) {
        // Skips null or empty names, a null map, and a name whose save is already in flight. A
        // different name can start while another save runs, and savingFilename then follows the
        // newest one, so the saver receiver matches only that save's result.
        if ( newFilename != null && newFilename.length() > 0 && map != null && !newFilename.equals( savingFilename ) ) {
            final Intent saverIntent = new Intent( this, AudioCacheSaver.class );
            // The saver is given only the filename, so the map to write is registered under that
            // name in the static registry first.
            registerCacheMap( newFilename, map );
            saverIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME", newFilename );
            savingFilename = newFilename;
            // startForegroundService is used, which on Android 8.0 and later requires the started
            // service to call startForeground promptly.
            ContextCompat.startForegroundService( this, saverIntent );

        }
    }
    
    /*
     * Notify of a save of the file
     */
    private void broadcastSaved( final String filename ) {
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    /*
     * Notify of a cancellation of a load or save of the file
     */
    final void broadcastCancelled( final String filename ) {
        // The same action is used for cancelled loads and cancelled saves, so listeners can tell
        // them apart only by the filename.
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    /*
     * Notify of an error
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Generic error with an empty FILE extra and no message, sent when no detail is available.
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    /*
     * Notify of an error, passing the given text as the file extra
     */
    private void broadcastError( final String file ) {
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The given text goes in the FILE extra. The downloader error path passes its error
        // message here, so listeners find that message under FILE rather than ERROR_MESSAGE.
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILE", file );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    /*
     * Merge the map loaded from the given file into the current map and delete the file
     */
    private boolean switchCacheMap( final String mergeFilename ) {
        //Don't switch, if we have no merge filename, or it is already the current filename
        if ( mergeFilename == null || mergeFilename.length() <= 0 || mergeFilename.equals( currentFilename ) ) return false;

        else {
            // Only a map already registered under the merge name can be switched to. Otherwise
            // nothing changes and false is returned.
            final AudioCacheMap existingMap = getCacheMap( mergeFilename );
            if ( existingMap != null ) {
                existingMap.deleteListener = mapListener;
                existingMap.statusListener = itemListener;
                if ( existingMap != cacheMap ) {
                    // The current map's items are merged into the registered map, which then
                    // becomes current. Merging is skipped when both are the same object or when
                    // there is no current map.
                    if ( cacheMap != null ) existingMap.mergeFrom( cacheMap );

                }
                cacheMap = existingMap;
                // The adopted map is registered under the current filename, so later lookups by
                // that name find it.
                registerCacheMap( currentFilename, cacheMap );

                // getFileStreamPath resolves the name in the app's private files directory. The
                // stored file there is deleted in the background, and the result of the deletion
                // is ignored.
                File oldFile = getFileStreamPath( mergeFilename );
                final String oldPath = oldFile.getAbsolutePath();
                if ( oldFile.exists() ) {
                    AudioCacheFileDeleter deleter = new AudioCacheFileDeleter( new AudioCacheFileDeleter.Callback() {
                        @Override
                        public void onComplete( boolean result ) {}
                    } );
                    deleter.execute( oldPath );
                }
                // The merged name is flagged in shared preferences and removed from the registry,
                // so a later switch with the same name finds no map and returns false.
                markNotFound( this, mergeFilename );
                registerCacheMap( mergeFilename, null );
                return true;

            }
        }
        return false;
    }
    
    // Sets the boolean notfound_ followed by the filename to true in the private AudioCacheService
    // preferences. apply writes it asynchronously. Null or empty names are ignored.
    private static void markNotFound( final Context context, final String filename ) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if ( prefsEdit != null ) {
                    prefsEdit.putBoolean( "notfound_" + filename, true );
                    prefsEdit.apply();
                }
            }
        }
    }
    
    /*
     * Start loading a map from file storage
     */
    final void loadCache( final String filename ) {
        // Ignores null or empty names and a name that is already loading, so repeated LOAD_CACHE
        // commands start one loader. loadingFilename stays set until the loader receiver handles
        // the result, a cancellation or a failure.
        if ( filename != null && filename.length() > 0 && !filename.equals( loadingFilename ) ) {
            final Intent loaderIntent = new Intent( this, AudioCacheLoader.class );
            loaderIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME", filename );
            loadingFilename = filename;
            startService( loaderIntent );
            // A load started directly also covers a load deferred until the current save ends, so
            // that deferred load is dropped.
            if ( filename.equals( pendingSaveFilename ) ) pendingSaveFilename = "";

        }
    }
    /*
     Set the current filename for the cache, either using its registered map (merging the current one into it, if asked) or starting a new map and loading it
     */
    final void setCurrentFile( final String filename, final boolean merge ) {
        // With no registered map, an empty map is created, registered and loaded from storage, and
        // its LOADED result comes back through the loader receiver. With a registered map, that
        // map is adopted directly, and the current map is merged into it first if asked and it is
        // a different object.
        AudioCacheMap existingMap = getCacheMap( filename );
        if ( existingMap == null ) {
            cacheMap = new AudioCacheMap( cacheSize(), mapListener );
            cacheMap.statusListener = itemListener;
            registerCacheMap( filename, cacheMap );
            loadCache( filename );
        }
        else {
            existingMap.deleteListener = mapListener;
            existingMap.statusListener = itemListener;
            if ( merge && cacheMap != null && existingMap != cacheMap ) {
                existingMap.mergeFrom( cacheMap );
            }
            cacheMap = existingMap;
        }
        // The loader receiver accepts an ordinary load only for currentFilename, so this must hold
        // the new name by the time its LOADED broadcast is handled.
        currentFilename = filename;
    }
    
    /**
     * Queue a download of a URI into the cache, unless it is already cached
     */
    public final boolean startDownload( final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent ) {
        
        // A URI that is already pending returns true at once without touching the notification
        // count, so duplicate requests do not start a second download.
        if ( isPending( uri ) )
        return true;

        // The foreground slot is taken before any check. The content text is reset to empty
        // because the shared builder may still show the name of an earlier file.
        startForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );

        // Each path that starts no download ends the notification, as a finished download does.
        if ( cacheMap == null || uri == null || uri.length() <= 0 ) {
            finishDownload();
            return false;
        }

        // Skip the download if the file is already in the cache

        else if ( overwrite || !cacheMap.isCached( uri ) ||
                !new File( cacheMap.getPath( uri ) ).exists() ) {

            // With storage unavailable nothing is queued and the method falls through to finish
            // the notification and return false.
            if ( StorageUtils.isAvailable() ) {
                // The item is marked queued and given a generated file name inside the map's
                // directory, which is created first if missing.
                cacheMap.setStatus( uri, CacheItem.Status.QUEUED );
                new File( cacheMap.getDirectory() ).mkdirs();
                cacheMap.setFileName( uri, cacheMap.generateFileName( uri ) );
                Intent downloadIntent = new Intent( this, FileDownloader.class );
                downloadIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI", uri );
                // TO_PATH is read after setFileName, so it is the path of the newly named file.
                downloadIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH", cacheMap.getPath( uri ) );
                downloadIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.ACCEPT_HEADER", "audio/*" );
                downloadIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.AUTOPLAY", autoplay );
                // The current filename tags the download with the map it belongs to. The receiver
                // compares it with currentFilename to decide whether the result belongs to the
                // current map or must go to AudioCacheUpdater.
                downloadIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.AUDIO_CACHE_FILENAME", currentFilename );
                downloadIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.TIMESTAMP", System.currentTimeMillis() );
                if ( pendingIntent != null ) downloadIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.AUTOPLAY_INTENT", pendingIntent );
                downloadIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.OVERWRITE", overwrite );
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add( "text/html" );
                downloadIntent.putStringArrayListExtra( "com.jallevo.soylunamusica.mu623048.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
                startService( downloadIntent );

                // A queued download keeps its foreground slot. That slot is released when the
                // DOWNLOADED, CANCELLED or ERROR broadcast for this URI is handled.
                addPending( uri );
                return true;

            }
        }
        else {
            // When the item is cached and its file exists, it is set READY and ALREADY_IN_CACHE is
            // broadcast, and true is returned without downloading.
            final String path = cacheMap.getPath( uri );
            cacheMap.setStatus( uri, CacheItem.Status.READY );
            broadcastAlreadyInCache( uri, path );
            finishDownload();
            return true;

        }
        // Reached only when a download was needed but storage is unavailable.
        finishDownload();
        return false;
    }
    
    /*
     * Receives the broadcasts of the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.AUDIO_CACHE_FILENAME" );
            // True when the download was started for the current map. For example, with
            // currentFilename main.cache, a result tagged other.cache is not accepted, but it
            // still updates the current map if that map holds the URI.
            final boolean acceptDownload = filename != null && filename.equals( currentFilename );
            
            //Set the status to downloading:
            if ( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                
                final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI" );
                
                // cacheMap is used without a null check in these handlers, so they rely on it
                // being set while the receiver is registered. onDestroy unregisters the receivers
                // before clearing it.
                if ( uri != null && uri.length() > 0 && ( acceptDownload || cacheMap.contains( uri ) ) ) {

                    final String filePath = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH" );

                    cacheMap.setStatus( uri, CacheItem.Status.DOWNLOADING );

                    // The URI is added to the pending set, so further requests for it return early
                    // in startDownload.
                    addPending( uri );

                    broadcastDownloading( uri, filePath );


                }
                
            }
            //Complete the file addition to the cache:
            if ( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                
                final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI" );
                
                if ( uri != null && uri.length() > 0 ) {

                    if ( acceptDownload || cacheMap.contains( uri ) ) {
                        final String filePath = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH" );

                        // The item is marked cached before its status becomes DOWNLOADED.
                        cacheMap.setCached( uri, true );
                        cacheMap.setStatus( uri, CacheItem.Status.DOWNLOADED );

                        //See if we are supposed to play the media
                        if ( intent.getBooleanExtra( "com.jallevo.soylunamusica.mu623048.extra.AUTOPLAY", false ) ) {
                            PendingIntent pendingIntent = intent.getParcelableExtra( "com.jallevo.soylunamusica.mu623048.extra.AUTOPLAY_INTENT" );
                            if ( pendingIntent != null ) {
                                try {
                                    // The autoplay intent is fired after the map is updated. A
                                    // PendingIntent that has been cancelled is ignored.
                                    pendingIntent.send();
                                }
                                catch ( PendingIntent.CanceledException e ) {
                                }
                            }
                        }

                        // This is evaluated before removePending, which would otherwise make
                        // isPending false. Downloads for the current map always release a slot;
                        // others release one only if they were pending.
                        boolean hasForegroundCount = acceptDownload || isPending( uri );
                        removePending( uri );

                        broadcastDownloaded( uri, filePath );

                        if ( hasForegroundCount ) {
                            finishDownload();
                        }

                    }
                    //The download belongs to another cache map, so update that one in storage
                    if ( !acceptDownload ) {
                        final String filePath = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH" );
                        // This runs whenever the download was tagged with another file, even if
                        // the current map also took the result above. AudioCacheUpdater is then
                        // given that filename, the URI and the path.
                        startUpdater( filename, uri, filePath, intent );
                    }
                }
                
            }
            //Update the download progress:
            else if ( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                
                final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 ) {
                    
                    if ( acceptDownload || cacheMap.contains( uri ) ) {
                        long progressBytes = intent.getLongExtra( "com.jallevo.soylunamusica.mu623048.extra.PROGRESS_BYTES", 0 );
                        long sizeBytes = intent.getLongExtra( "com.jallevo.soylunamusica.mu623048.extra.TOTAL_BYTES", 0 );
                        
                        final String filePath = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH" );
                        String displayName = ( filePath != null ) ? getFileName( filePath ) : "";
                        
                        // Byte counts are narrowed to int for the progress bar, and missing extras
                        // default to 0. Only the file name part of the path is shown, so
                        // /x/cache/song.mp3 shows as song.mp3.
                        final Notification notification = getNotificationBuilder().setContentText( displayName ).setProgress( (int) sizeBytes, (int) progressBytes, false ).build();
                        // Posting with the foreground id updates, in place, the notification shown
                        // by startForeground.
                        notificationManager.notify( R.id.audio_download_notification, notification );
                        
                    }
                    
                }
                
            }
            else if ( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                
                final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 ) {
                    
                    if ( acceptDownload || cacheMap.contains( uri ) ) {
                        
                        cacheMap.setStatus( uri, CacheItem.Status.CANCELLED );
                        
                        // The item is marked cancelled in any case. The slot is given back only
                        // for current-map downloads or pending ones.
                        if ( acceptDownload || isPending( uri ) ) {
                            removePending( uri );
                            finishDownload();

                        }
                    }
                    
                }
            }
            else if ( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast.ERROR".equals( action ) ) {
                
                final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 && ( acceptDownload || cacheMap.contains( uri ) ) ) {
                    
                    cacheMap.setStatus( uri, CacheItem.Status.ERROR );
                    
                    String message = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.ERROR_MESSAGE" );
                    if ( message != null && message.length() > 0 ) {
                        
                        // A message from the downloader is passed on. Otherwise the generic error
                        // without details goes out.
                        broadcastError( message );

                    }
                    else {
                        
                        broadcastError();

                    }
                    if ( acceptDownload || isPending( uri ) ) {
                        removePending( uri );
                        finishDownload();

                    }
                }
                
            }
            
        }
        
    }
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            
            // Loader results are matched by filename. Merge loads go through switchCacheMap,
            // ordinary loads count only for the current file, and cancellations or failures count
            // only for the load in flight.
            final String action = intent.getAction();
            if ( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                
                final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
                
                if ( filename != null && filename.length() > 0 ) {
                    
                    //Merge the loaded map into the current one
                    if ( intent.getBooleanExtra( "com.jallevo.soylunamusica.mu623048.extra.MERGE_AND_DELETE", false ) ) {
                        // A merge result is applied only if a map is registered under the loaded
                        // name. On success the map is marked changed, so the merged items get
                        // saved, and LOADED is broadcast. loadingFilename is left as it is.
                        if ( switchCacheMap( filename ) ) {
                            markChanged();
                            broadcastLoaded( filename );
                        }
                    } //The current file has been loaded
                    else if ( filename.equals( currentFilename ) ) {
                        // Adopts the map registered under the current file. If that map is a
                        // different object from the current map, the current map is merged into it
                        // first.
                        setCurrentFile( filename, true );
                        if ( filename.equals( pendingSaveFilename ) ) pendingSaveFilename = "";
                        // Marking the map changed after a load makes the next saveIfChanged write
                        // it back, even if the load itself changed nothing.
                        markChanged();
                        broadcastLoaded( filename );
                        loadingFilename = "";
                    }
                }
            }
            else if ( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                
                final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
                
                // Only the load in flight is reported. Cancellations of older loads are dropped.
                if ( filename != null && filename.equals( loadingFilename ) ) {
                    
                    broadcastCancelled( filename );
                    
                    loadingFilename = "";

                }
            }
            else if ( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                
                // A missing file for a merge only flags the name in preferences. A missing file
                // for the load in flight ends that load with the generic error.
                final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );

                //Handle a failed attempt to merge a file which doesn't exist
                if ( intent.getBooleanExtra( "com.jallevo.soylunamusica.mu623048.extra.MERGE_AND_DELETE", false ) ) markNotFound( AudioCacheService.this, filename );

                else if ( filename != null && filename.equals( loadingFilename ) ) {

                    broadcastError();

                    loadingFilename = "";

                }
            }
            else if ( "com.jallevo.soylunamusica.mu623048.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                
                final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
                
                // Errors of merge loads are dropped. Only the load in flight reports an error and
                // is cleared.
                if ( !intent.getBooleanExtra( "com.jallevo.soylunamusica.mu623048.extra.MERGE_AND_DELETE", false ) && filename != null && filename.equals( loadingFilename ) ) {
                    
                    broadcastError();
                    
                    loadingFilename = "";

                }
            }
        }
    }
    
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive( Context context, Intent intent ) {
            // The updater's results carry the URI under KEY and the file path under PATH. SAVED
            // fires the autoplay intent if requested and broadcasts DOWNLOADED. Every outcome
            // releases the foreground slot only if the URI is still pending.
            final String action = intent.getAction();
            if ( "com.jallevo.soylunamusica.mu623048.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.KEY" );
                if ( uri != null && uri.length() > 0 ) {
                    final String path = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.PATH" );
                    //See if we are supposed to play the media
                    if ( intent.getBooleanExtra( "com.jallevo.soylunamusica.mu623048.extra.AUTOPLAY", false ) ) {
                        PendingIntent pendingIntent = intent.getParcelableExtra( "com.jallevo.soylunamusica.mu623048.extra.AUTOPLAY_INTENT" );
                        if ( pendingIntent != null ) {
                            try {
                                pendingIntent.send();
                            }
                            catch ( PendingIntent.CanceledException e ) {
                            }
                        }
                    }
                    if ( isPending( uri ) ) {
                        removePending( uri );
                        broadcastDownloaded( uri, path );
                        finishDownload();
                    }
                    else broadcastDownloaded( uri, path );

                }
            } else if ( "com.jallevo.soylunamusica.mu623048.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.KEY" );
                if ( uri != null && uri.length() > 0 ) {
                    if ( isPending( uri ) ) {
                        removePending( uri );
                        finishDownload();
                    }
                }
            } else if ( "com.jallevo.soylunamusica.mu623048.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                final String uri = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.KEY" );
                if ( uri != null && uri.length() > 0 ) {
                    if ( isPending( uri ) ) {
                        removePending( uri );
                        finishDownload();
                    }
                }
            }
        }

    }
    
    // Needs a non-empty filename, URI and path, and does nothing otherwise.
    private void startUpdater( String filename, final String uri, final String path, final Intent originalIntent ) {
        if ( filename != null && !filename.isEmpty() ) {
            if ( uri != null && !uri.isEmpty() ) {
                if ( path != null && !path.isEmpty() ) {
                    final Intent updateIntent = new Intent( "com.jallevo.soylunamusica.mu623048.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
                    // All extras of the downloader broadcast are copied first, including the
                    // autoplay flag and intent. The three puts that follow override any copies
                    // under those keys.
                    if ( originalIntent != null ) updateIntent.putExtras( originalIntent.getExtras() );
                    updateIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.AUDIO_CACHE_FILENAME", filename );
                    updateIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.KEY", uri );
                    updateIntent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.PATH", path );
                    // Started as a foreground service, like the saver.
                    ContextCompat.startForegroundService( this, updateIntent );
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            
            // Only the result for savingFilename counts, so results of saves superseded by a newer
            // name are ignored. After each counted outcome, the deferred load in
            // pendingSaveFilename, if any, is started.
            final String action = intent.getAction();
            if ( "com.jallevo.soylunamusica.mu623048.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                
                final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
                
                if ( filename != null && filename.equals( savingFilename ) ) {
                    
                    // Only a successful save moves lastSaveTime. Changes made while the save was
                    // running are older than this time and also count as saved. For example, a
                    // change at 1000, a save started at 1100, another change at 1200 and SAVED
                    // handled at 1300 leave hasChanged false.
                    lastSaveTime = System.currentTimeMillis();
                    
                    broadcastSaved( filename );
                    
                    savingFilename = "";
                    
                    if ( pendingSaveFilename != null && pendingSaveFilename.length() > 0 ) {
                        
                        // Started after savingFilename is cleared. loadCache also skips the name
                        // if it is already loading.
                        loadCache( pendingSaveFilename );
                        
                        pendingSaveFilename = "";
                        
                    }
                }
                
            }
            else if ( "com.jallevo.soylunamusica.mu623048.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                
                final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
                
                // A cancelled save leaves lastSaveTime alone, so the map still counts as changed
                // and the next saveIfChanged tries again.
                if ( filename != null && filename.equals( savingFilename ) ) {
                    
                    broadcastCancelled( filename );
                    
                    savingFilename = "";

                    if ( pendingSaveFilename != null && pendingSaveFilename.length() > 0 ) {

                        loadCache( pendingSaveFilename );

                        pendingSaveFilename = "";
                    }
                }
                
            }
            else if ( "com.jallevo.soylunamusica.mu623048.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                
                final String filename = intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME" );
                
                if ( filename != null && filename.equals( savingFilename ) ) {
                    
                    broadcastError();

                    savingFilename = "";

                    if ( pendingSaveFilename != null && pendingSaveFilename.length() > 0 ) {

                        loadCache( pendingSaveFilename );

                        pendingSaveFilename = "";
                    }
                }
            }
        }
    }
    
    // Returns the text after the last '/', or after the last '\' only when there is no '/'. For
    // example, /a/b/song.mp3 gives song.mp3, C:\m\a.ogg gives a.ogg, and x/y\z gives y\z. A name
    // without separators comes back unchanged, and null gives an empty string.
    static String getFileName( final String filePath ) {
        
        if ( filePath == null ) return "";
        
        int currentSlash = filePath.lastIndexOf( '/' );
        if ( currentSlash < 0 ) currentSlash = filePath.lastIndexOf( '\\' );
        if ( currentSlash >= 0 ) {
            return filePath.substring( currentSlash + 1 );
        }
        else return filePath;
        
    }
    
    // Reports a deleted cache file with its URI and path. Both the map's delete listener and
    // delete use it.
    final void broadcastDeleted( final String uri, final String filePath ) {
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI", uri );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH", filePath );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    // Uses the same ERROR action as broadcastError, but puts the message under ERROR_MESSAGE and
    // the URI under FILE.
    final void broadcastErrorMessage( final String uri, final String message ) {
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.ERROR_MESSAGE", message );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILE", uri );
        localBroadcastManager.sendBroadcast( intent );
    }

    // Sent both for downloads applied to the current map and for those completed through the
    // updater.
    final void broadcastDownloaded( final String uri, final String filePath ) {
        //Broadcast a download completion intent, for any relevant listeners:
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI", uri );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH", filePath );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    // Sent after an ordinary load of the current file and after a successful merge.
    final void broadcastLoaded( final String filename ) {
        //Broadcast a load completion intent, for any relevant listeners:
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    private void broadcastDownloading( final String uri, final String filePath ) {
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI", uri );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH", filePath );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    private void broadcastAlreadyInCache( final String uri, final String filePath ) {
        //Broadcast a status intent, for any relevant listeners:
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI", uri );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH", filePath );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    private void broadcastStatusChange( final String uri, final CacheItem.Status status ) {
        //Broadcast a status intent, for any relevant listeners:
        final Intent intent = new Intent();
        intent.setAction( "com.jallevo.soylunamusica.mu623048.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is sent by its enum name, so it must not be null. The URI travels under FILE.
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.STATUS", status.name() );
        intent.putExtra( "com.jallevo.soylunamusica.mu623048.extra.FILE", uri );
        localBroadcastManager.sendBroadcast( intent );
    }
    
    /**
     * Set an item's cached flag
     */
    public final void setPinned( final String uri, final boolean isPinned ) {
        
        // Pinning sets the same cached flag that a completed download sets through setCached. With
        // no map, the call is ignored.
        if ( cacheMap != null ) cacheMap.setCached( uri, isPinned );
        
    }
    
    /**
     * Set an item's position in the cache map
     */
    public final void setOrder( final String uri, int position ) {
        
        // These setters do nothing while no map is set, for example after onDestroy.
        if ( cacheMap != null ) cacheMap.setOrder( uri, position );
        
    }
    
    /**
     * Set an item's position and status in the cache map
     */
    public final void setOrder( final String uri, final int position, final CacheItem.Status status ) {
        
        if ( cacheMap != null ) cacheMap.setOrder( uri, position, status );
        
    }
    
    /**
     * Set an item's status in the cache map
     */
    public final void setStatus( final String uri, final CacheItem.Status status ) {
        
        if ( cacheMap != null ) cacheMap.setStatus( uri, status );
        
    }
    
    /**
     * Delete a file in the cache
     */
    public final boolean delete( final String uri ) {
        // Returns false with no map, an empty URI, unavailable storage, or an item that is not
        // cached. A cached item returns true even when its path is empty and nothing is done.
        if ( cacheMap == null || uri == null || uri.length() <= 0 || !StorageUtils.isAvailable() ) return false;

        else if ( cacheMap.isCached( uri ) ) {
            final String path = cacheMap.getPath( uri );
            if ( path != null && path.length() > 0 ) {
                if ( new File( path ).exists() ) {
                    // Deletion runs asynchronously. On success the item is uncached, set READY and
                    // DELETED is broadcast; otherwise an error naming the path goes out. The
                    // callback reads the cacheMap field when it completes, so it acts on whichever
                    // map is current at that time.
                    AudioCacheFileDeleter deleter = new AudioCacheFileDeleter( new AudioCacheFileDeleter.Callback() {
                        @Override
                        public void onComplete( boolean result ) {
                            if ( result ) {
                                cacheMap.setCached( uri, false );
                                cacheMap.setStatus( uri, CacheItem.Status.READY );
                                broadcastDeleted( uri, path );
                            }
                            else broadcastErrorMessage( uri, getString( R.string.unable_to_delete_file, path ) );
                        }
                    } );
                    deleter.execute( path );
                }
                else {
                    // A cached item whose file is already gone is only reset in the map, without a
                    // DELETED broadcast.
                    cacheMap.setCached( uri, false );
                    cacheMap.setStatus( uri, CacheItem.Status.READY );
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Download a URI without overwriting and without autoplay
     */
    public final boolean download( final String uri ) {

        // Same as startDownload with overwrite and autoplay off and no intent, so a cached file
        // that is present is reported rather than fetched again.
        return startDownload( uri, false, false, null );

    }
    
    /**
     * Get the cache item of a URI
     */
    public final CacheItem getItem( final String uri ) {
        // The query methods fall back to CacheItem.empty(), false or an empty string while no map
        // is set.
        if ( cacheMap != null ) return cacheMap.getItem( uri );

        return CacheItem.empty();

    }
    
    /**
     * Check if an item is in the cache
     */
    public final boolean contains( final String uri ) {
        if ( cacheMap != null ) return cacheMap.contains( uri );

        return false;
    }
    
    /**
     * Convenience method, check if an item is cached
     */
    public final boolean isCached( final String uri ) {
        if ( cacheMap != null ) return cacheMap.isCached( uri );

        return false;
    }
    
    /**
     * Convenience method, get an item's path
     */
    public final String getPath( final String uri ) {
        if ( cacheMap != null ) return cacheMap.getPath( uri );

        return "";
    }
    
    /**
     * Convenience method, get an item's key
     */
    public final String getKey( final String uri ) {
        if ( cacheMap != null ) return cacheMap.getKey( uri );

        return "";
    }
    
    /**
     * Set the listener told of each status change
     */
    public final void setListener( final AudioCache.Listener listener ) {
        // Only one listener is kept. Setting another replaces it, and null removes it.
        // itemListener calls it after each status broadcast.
        this.listener = listener;
    }
    
    public final String getCacheDirectory() {
        // Empty while no map is set.
        if ( cacheMap != null ) return cacheMap.getDirectory();

        return "";
    }

    @Override
    public IBinder onBind( final Intent intent ) {
        // Each bind gets a new LocalBinder around this service, so bound clients in the same
        // process call its methods directly.
        return new LocalBinder<>( this );
    }

    @Override
    public boolean onUnbind( final Intent intent ) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }
    
}
