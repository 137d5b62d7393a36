/*
 * Fetches one URI per intent on the worker thread and streams the body into the file at TO_PATH.
 * It sends the intent's Accept header and refuses non-2xx responses and listed MIME types. Every
 * broadcast reuses the starting intent's extras, so receivers can tell which request it belongs
 * to.
 */
package com.jallevo.soylunamusica.mu623048;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a URI over HTTP to a file, off the main thread
 * <p>
 * Broadcasts DOWNLOADING, PROGRESS while it writes, then DOWNLOADED, or ERROR (leaving no file),
 * each carrying the extras of the intent that started it.
 */
public class FileDownloader extends IntentService {
    
    public FileDownloader() {
        super( "FileDownloader" );
    }
    
    @Override
    protected void onHandleIntent( final Intent intent ) {
        send( broadcast( "DOWNLOADING", intent ) );
        final File file = new File( intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.TO_PATH" ) );
        try {
            // openConnection does not connect; the request goes out when getResponseCode is first
            // read.
            final HttpURLConnection connection = (HttpURLConnection) new URL( intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.FROM_URI" ) ).openConnection();
            connection.setRequestProperty( "Accept", intent.getStringExtra( "com.jallevo.soylunamusica.mu623048.extra.ACCEPT_HEADER" ) );
            try {
                // Integer division keeps the status class: 200 or 204 give 2 and pass, while 404
                // gives 4 and throws.
                if ( connection.getResponseCode() / 100 != 2 ) throw new IOException( "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() );
                // The type is compared without its parameters, such as "; charset=utf-8".
                final String type = String.valueOf( connection.getContentType() ).split( ";" )[ 0 ].trim();
                final ArrayList< String > unacceptableTypes = intent.getStringArrayListExtra( "com.jallevo.soylunamusica.mu623048.extra.UNACCEPTABLE_MIME_TYPES" );
                if ( unacceptableTypes != null && unacceptableTypes.contains( type ) ) throw new IOException( "Unacceptable type: " + type );
                // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
                final long totalBytes = connection.getContentLengthLong();
                // The output file is opened only after the status and type checks pass.
                try ( InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream( file ) ) {
                    final byte[] buffer = new byte[ 65536 ];
                    long progressBytes = 0;
                    for ( int count = input.read( buffer ); count >= 0; count = input.read( buffer ) ) {
                        output.write( buffer, 0, count );
                        progressBytes += count;
                        // One PROGRESS per read. For example, a 150000-byte body read in full
                        // buffers reports 65536, 131072, then 150000.
                        send( broadcast( "PROGRESS", intent ).putExtra( "com.jallevo.soylunamusica.mu623048.extra.PROGRESS_BYTES", progressBytes ).putExtra( "com.jallevo.soylunamusica.mu623048.extra.TOTAL_BYTES", totalBytes ) );
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            // Sent after both streams are closed and the connection is released, so the file is
            // complete when receivers see it.
            send( broadcast( "DOWNLOADED", intent ) );
        }
        catch ( IOException e ) {
            // Removes whatever part of the file was written. The message can be null when the
            // exception carries none.
            file.delete();
            send( broadcast( "ERROR", intent ).putExtra( "com.jallevo.soylunamusica.mu623048.extra.ERROR_MESSAGE", e.getMessage() ) );
        }
    }
    
    /*
     * Make a broadcast of the downloader carrying the extras of the intent that started it
     */
    private Intent broadcast( final String event, final Intent intent ) {
        return new Intent( "com.jallevo.soylunamusica.mu623048.FileDownloader.broadcast." + event ).addCategory( Intent.CATEGORY_DEFAULT ).putExtras( intent );
    }
    
    private void send( final Intent broadcast ) {
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
    }
}
