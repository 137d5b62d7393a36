/*
 * Declares the operations a bound client calls on the audio cache, each keyed by an item's URI,
 * plus a Listener for status changes. The service tests reach an implementation by casting the
 * binder from onBind to LocalBinder<AudioCache> and calling getService.
 */
package com.jallevo.soylunamusica.mu623048;

import android.app.PendingIntent;

/**
 * The calls of the audio cache, for a client bound through a LocalBinder
 */
public interface AudioCache {
    
    /**
     * Told of each status change of a cache item
     */
    interface Listener {
        /**
         * AudioCacheMap passes the item's key, its URI, as the first argument.
         */
        void onStatusChange( String filename, CacheItem.Status newStatus );
    }
    
    void setPinned( String uri, boolean isPinned );
    
    void setOrder( String uri, int position );
    
    void setOrder( String uri, int position, CacheItem.Status status );
    
    void setStatus( String uri, CacheItem.Status status );
    
    boolean delete( String uri );
    
    boolean download( String uri );
    
    boolean startDownload( String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent );
    
    CacheItem getItem( String uri );
    
    boolean contains( String uri );
    
    boolean isCached( String uri );
    
    String getPath( String uri );
    
    String getKey( String uri );
    
    String getCacheDirectory();
    
    void setListener( AudioCache.Listener listener );
}
