/*
 * Holds one cache entry. AudioCacheMap changes its package-private fields under the map's lock,
 * while other packages only read them through the getters.
 */
package com.jallevo.soylunamusica.mu623048;

/**
 * An item of the audio cache: its key (the URI), its file name, its cached flag and its status
 */
public class CacheItem {
    
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
    
    String key;
    
    /**
     * An empty file name means no file, and AudioCacheMap.getPath then yields an empty path.
     */
    String fileName = "";
    
    boolean cached;
    
    Status status = Status.READY;
    
    CacheItem( final String key ) {
        this.key = key;
    }
    
    /**
     * An item with no key, no file, not cached and READY
     */
    static CacheItem empty() {
        return new CacheItem( "" );
    }
    
    public String getKey() {
        return key;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public boolean isCached() {
        return cached;
    }
    
    public Status getStatus() {
        return status;
    }
}
