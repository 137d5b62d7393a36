/*
 * Keeps the cache's items in a list whose order decides which go first once the cap is passed.
 * Every new item is added at the end, and the oldest are dropped from the front, deleting their
 * files. Mutators and readers are synchronized on the map, and each status or cached-flag change
 * is passed to statusListener on the calling thread. load and save convert the map to and from a
 * UTF-8 text file in app-private storage.
 */
package com.jallevo.soylunamusica.mu623048;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The ordered map of the audio cache's items, by URI
 * <p>
 * Its text form has one line an item, in order: the key, the file name, the cached flag and the
 * status, split by tabs.
 */
public class AudioCacheMap {
    
    /**
     * Told of each file deleted when an item is dropped from the map
     */
    interface DeleteListener {
        void onDeleted( String uri, String path, boolean deleted );
    }
    
    /**
     * A map that holds no item
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );
    
    /**
     * Told of each status or cached flag that is set
     */
    AudioCache.Listener statusListener;
    
    /**
     * Null for maps made by load, so their drops delete files without telling anyone.
     */
    DeleteListener deleteListener;
    
    /**
     * The items, in order
     */
    private final ArrayList< CacheItem > items = new ArrayList<>();
    
    /**
     * The maximum number of items
     */
    private final int size;
    
    AudioCacheMap( final int size, final DeleteListener listener ) {
        this.size = size;
        deleteListener = listener;
    }
    
    /**
     * Linear scan by equals on the key; a null uri matches nothing.
     */
    private CacheItem find( final String uri ) {
        for ( CacheItem item : items ) {
            if ( item.key.equals( uri ) ) return item;
        }
        return null;
    }
    
    /*
     * Get the item of a URI, adding it when it is missing
     */
    private CacheItem obtain( final String uri ) {
        CacheItem item = find( uri );
        if ( item == null ) {
            item = new CacheItem( uri );
            add( item );
        }
        return item;
    }
    
    /*
     * Add an item at the end of the order, dropping the first ones past the size and deleting
     * their cached files
     */
    private void add( final CacheItem item ) {
        items.add( item );
        // Drops from index 0. For example, with size 2 and items [a, b], adding c drops a.
        while ( items.size() > size ) {
            final CacheItem dropped = items.remove( 0 );
            // Only a cached item with a file name has a file to delete; deleted is false when the
            // file was already gone.
            if ( dropped.cached && dropped.fileName.length() > 0 ) {
                final String path = getPath( dropped );
                final boolean deleted = new File( path ).delete();
                if ( deleteListener != null ) deleteListener.onDeleted( dropped.key, path, deleted );
            }
        }
    }
    
    private void tellStatus( final CacheItem item ) {
        // Runs inside the synchronized setters, so the listener is called while this map's lock is
        // held.
        if ( statusListener != null ) statusListener.onStatusChange( item.key, item.status );
    }
    
    final synchronized void setStatus( final String uri, final CacheItem.Status status ) {
        // A missing URI is added at the end, which may drop the first item.
        final CacheItem item = obtain( uri );
        item.status = status;
        tellStatus( item );
    }
    
    final synchronized void setCached( final String uri, final boolean cached ) {
        final CacheItem item = obtain( uri );
        item.cached = cached;
        tellStatus( item );
    }
    
    final synchronized void setFileName( final String uri, final String fileName ) {
        // Unlike the other setters, this tells no listener.
        obtain( uri ).fileName = fileName;
    }
    
    /**
     * Move an item to a position in the order
     */
    final synchronized void setOrder( final String uri, final int position ) {
        final CacheItem item = obtain( uri );
        // The position counts after the removal and must lie within 0 to the remaining size, else
        // add throws IndexOutOfBoundsException. For example, [a, b, c] with setOrder(c, 0) becomes
        // [c, a, b].
        items.remove( item );
        items.add( position, item );
        tellStatus( item );
    }
    
    final synchronized void setOrder( final String uri, final int position, final CacheItem.Status status ) {
        // The status is set first, so the single report made by setOrder already carries it.
        obtain( uri ).status = status;
        setOrder( uri, position );
    }
    
    final synchronized boolean contains( final String uri ) {
        return find( uri ) != null;
    }
    
    final synchronized boolean isCached( final String uri ) {
        final CacheItem item = find( uri );
        return item != null && item.cached;
    }
    
    /**
     * Get the item of a URI, or an empty item when it is missing
     */
    final synchronized CacheItem getItem( final String uri ) {
        final CacheItem item = find( uri );
        // Returns the live item, so later changes to the map show through it.
        return ( item != null ) ? item : CacheItem.empty();
    }
    
    final synchronized String getKey( final String uri ) {
        return getItem( uri ).key;
    }
    
    /**
     * Get the path of an item's file, or "" when it has no file name
     */
    final synchronized String getPath( final String uri ) {
        return getPath( getItem( uri ) );
    }
    
    private String getPath( final CacheItem item ) {
        // For example, the file name a.mp3 gives <external storage>/AudioCache/a.mp3.
        return ( item.fileName.length() > 0 ) ? getDirectory() + File.separator + item.fileName : "";
    }
    
    /**
     * The cache folder on external storage, the same for every map
     */
    final String getDirectory() {
        return new File( Environment.getExternalStorageDirectory(), "AudioCache" ).getAbsolutePath();
    }
    
    /**
     * Make a file name from the URI's last path segment that no file in the cache directory has,
     * adding a number where one has
     */
    final String generateFileName( final String uri ) {
        String name = Uri.parse( uri ).getLastPathSegment();
        if ( name == null || name.length() == 0 ) name = "audio";
        final int dot = name.lastIndexOf( '.' );
        // dot > 0 keeps a name such as .mp3, whose only dot comes first, whole as the base with no
        // extension.
        final String base = ( dot > 0 ) ? name.substring( 0, dot ) : name;
        final String extension = ( dot > 0 ) ? name.substring( dot ) : "";
        String fileName = name;
        // For example, if song.mp3 and song-1.mp3 exist, the loop stops at song-2.mp3.
        for ( int i = 1; new File( getDirectory(), fileName ).exists(); i++ ) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }
    
    /**
     * Put every item of another map into this one, replacing the item of the same URI
     */
    final synchronized void mergeFrom( final AudioCacheMap other ) {
        for ( CacheItem item : other.items ) {
            // When the key is missing, find returns null and indexOf(null) gives -1, since the
            // list holds no nulls.
            final int index = items.indexOf( find( item.key ) );
            // The replaced item keeps its position, and both maps then hold the same CacheItem
            // object.
            if ( index >= 0 ) items.set( index, item );
            else add( item );
        }
    }
    
    /**
     * Read a map from its text form in the app's private file
     */
    static AudioCacheMap load( final Context context, final String filename ) throws IOException {
        // The cap comes from AudioCacheService.cacheSize(). Lines past it trim the earliest items
        // through add, as any add does.
        final AudioCacheMap map = new AudioCacheMap( AudioCacheService.cacheSize(), null );
        try ( BufferedReader reader = new BufferedReader( new InputStreamReader( context.openFileInput( filename ), StandardCharsets.UTF_8 ) ) ) {
            for ( String line = reader.readLine(); line != null; line = reader.readLine() ) {
                // A limit of -1 keeps empty fields, so a line with an empty file name still yields
                // four fields.
                final String[] fields = line.split( "\t", -1 );
                if ( fields.length != 4 ) throw new IOException( "Not a cache map line: " + line );
                final CacheItem item = new CacheItem( fields[ 0 ] );
                item.fileName = fields[ 1 ];
                // Any text but true, in any case, reads as false.
                item.cached = Boolean.parseBoolean( fields[ 2 ] );
                // valueOf throws IllegalArgumentException on an unknown name, which
                // AudioCacheLoader and AudioCacheUpdater catch.
                item.status = CacheItem.Status.valueOf( fields[ 3 ] );
                map.add( item );
            }
        }
        return map;
    }
    
    /**
     * Write the map in its text form to the app's private file
     */
    final synchronized void save( final Context context, final String filename ) throws IOException {
        // MODE_PRIVATE replaces the whole file rather than appending.
        try ( Writer writer = new OutputStreamWriter( context.openFileOutput( filename, Context.MODE_PRIVATE ), StandardCharsets.UTF_8 ) ) {
            for ( CacheItem item : items ) {
                writer.write( item.key + '\t' + item.fileName + '\t' + item.cached + '\t' + item.status.name() + '\n' );
            }
        }
    }
}
