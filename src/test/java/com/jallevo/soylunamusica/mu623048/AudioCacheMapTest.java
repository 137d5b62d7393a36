/*
 * Unit tests of AudioCacheMap under Robolectric. They cover trimming to the size with file
 * deletion, file name generation, merging, and the round trip through its text file in app-private
 * storage.
 */
package com.jallevo.soylunamusica.mu623048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheMapTest {
    
    final Application app = RuntimeEnvironment.getApplication();
    
    @Test
    public void newItemsGoLastAndTheFirstAreDroppedPastTheSize() throws IOException {
        final List< String > deleted = new ArrayList<>();
        // The size is 2, and each deletion is recorded as uri, path and result.
        final AudioCacheMap map = new AudioCacheMap( 2, ( uri, path, done ) -> deleted.add( uri + " " + path + " " + done ) );
        // createNewFile below fails unless the cache directory exists.
        new File( map.getDirectory() ).mkdirs();
        map.setFileName( "a", "a.mp3" );
        map.setCached( "a", true );
        final File file = new File( map.getPath( "a" ) );
        assertTrue( file.createNewFile() );
        map.setStatus( "b", CacheItem.Status.QUEUED );
        // Adding c makes three items, past the size of 2, so a, the first, is dropped and its
        // cached file deleted.
        map.setStatus( "c", CacheItem.Status.QUEUED );
        assertFalse( map.contains( "a" ) );
        assertFalse( file.exists() );
        assertEquals( List.of( "a " + file.getPath() + " true" ), deleted );
        // c moves before b, so b is the last one left when d is added
        map.setOrder( "c", 0 );
        map.setStatus( "d", CacheItem.Status.QUEUED );
        assertFalse( map.contains( "c" ) );
        assertTrue( map.contains( "b" ) );
        // c was dropped but was never cached, so no second deletion is reported.
        assertEquals( 1, deleted.size() );
    }
    
    @Test
    public void generatesAFileNameThatNoFileHas() throws IOException {
        final AudioCacheMap map = new AudioCacheMap( 10, null );
        // No file of that name exists yet, so the name is the last path segment unchanged.
        assertEquals( "song.mp3", map.generateFileName( "http://example.test/x/song.mp3" ) );
        new File( map.getDirectory() ).mkdirs();
        assertTrue( new File( map.getDirectory(), "song.mp3" ).createNewFile() );
        // With song.mp3 taken, generateFileName yields song-1.mp3; the test checks only that the
        // name differs and is free.
        final String other = map.generateFileName( "http://example.test/y/song.mp3" );
        assertNotEquals( "song.mp3", other );
        assertFalse( new File( map.getDirectory(), other ).exists() );
    }
    
    @Test
    public void mergeReplacesAndAdds() {
        final AudioCacheMap map = new AudioCacheMap( 10, null );
        map.setStatus( "a", CacheItem.Status.QUEUED );
        final AudioCacheMap other = new AudioCacheMap( 10, null );
        other.setStatus( "a", CacheItem.Status.DOWNLOADED );
        other.setCached( "b", true );
        // a is replaced by the other map's item, and b, missing here, is added at the end.
        map.mergeFrom( other );
        assertEquals( CacheItem.Status.DOWNLOADED, map.getItem( "a" ).getStatus() );
        assertTrue( map.isCached( "b" ) );
    }
    
    @Test
    public void readsBackWhatItWrites() throws IOException {
        final AudioCacheMap map = new AudioCacheMap( 10, null );
        map.setStatus( "http://example.test/b.mp3", CacheItem.Status.ERROR );
        map.setFileName( "http://example.test/a.mp3", "a.mp3" );
        map.setCached( "http://example.test/a.mp3", true );
        // Items are written in the order they were added: b, then a.
        map.save( app, "written" );
        final AudioCacheMap read = AudioCacheMap.load( app, "written" );
        assertEquals( "a.mp3", read.getItem( "http://example.test/a.mp3" ).getFileName() );
        assertTrue( read.isCached( "http://example.test/a.mp3" ) );
        assertEquals( CacheItem.Status.ERROR, read.getItem( "http://example.test/b.mp3" ).getStatus() );
        // Saving what was read gives the same bytes, which shows that load keeps the order and
        // every field.
        read.save( app, "again" );
        assertArrayEquals( Files.readAllBytes( app.getFileStreamPath( "written" ).toPath() ), Files.readAllBytes( app.getFileStreamPath( "again" ).toPath() ) );
        Files.write( app.getFileStreamPath( "broken" ).toPath(), "not a map".getBytes() );
        // "not a map" splits into one field, not four, so load throws.
        assertThrows( IOException.class, () -> AudioCacheMap.load( app, "broken" ) );
    }
}
