/*
 * Sends report payloads over HTTP and picks the server URLs a message is sent to. post and get
 * each open a connection, set an optional connect timeout, read the whole reply into a byte array,
 * and disconnect in finally. getServerUrls builds two URLs to try in order from the shared
 * configuration. sendAsync starts one thread per message, and the transmit task calls every
 * listener in the static list for each send event.
 */
package com.report.tools;

import android.support.annotation.NonNull;

import com.tm.monitor.TmConfiguration;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.util.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ServerClient {

	private static HttpURLConnection openConnection(@NonNull final URL url) throws IOException {
	    
	    // A null URL gives a null connection, and callers then return null without making a
	    // request.
	    if (url == null){
	        return null;
	    }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		return connection;
	}

	public static byte[] post(String hostURL, String sendData, int timeOut ) throws IOException {
		HttpURLConnection connection = openConnection( new URL(hostURL ) );
        if ( connection == null ){
            return null;
        }	
	
		InputStream is = null;
		ByteArrayOutputStream bos = null;
	
		try {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// getBytes uses the platform default charset, and Content-Length is the byte count, so
			// characters that take several bytes are counted correctly.
			byte[] sendBytes = sendData.getBytes();
			connection.setRequestProperty("Content-Length", String.valueOf(sendBytes.length));
			
			// A zero or negative timeout keeps the connection's default, and only the connect
			// phase is limited.
			if ( timeOut > 0 ){
				connection.setConnectTimeout(timeOut);
			}
			
			connection.connect();
	
			// The body is written and its stream closed before getInputStream is called to read
			// the server's reply.
			OutputStream os = connection.getOutputStream();
			os.write(sendBytes);
			os.flush();
			os.close();
	
			is = connection.getInputStream();
	
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads until read returns -1 at end of stream, copying only the len bytes filled on
			// each pass.
			for (int len = is.read(buffer); len > -1; len = is.read(buffer)) {
				bos.write(buffer, 0, len);
			}
	
			return bos.toByteArray();
		}
		finally {
			connection.disconnect();
			CodecUtils.closeQuietly(is);
			CodecUtils.closeQuietly(bos);
		}
	}

	public static byte[] get(String hostURL, String getData, int timeOut) throws IOException {
		// getData is appended to hostURL unchanged, so it must already hold any query separator
		// and URL encoding.
		HttpURLConnection connection = openConnection( new URL( hostURL+getData ) );
        if ( connection == null ){
            return null;
        }		
	
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
	
			if ( timeOut > 0 ){
				connection.setConnectTimeout(timeOut);
			}
			
			connection.connect();
	
			is = connection.getInputStream();
	
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int len = is.read(buffer); len > -1; len = is.read(buffer)) {
				bos.write(buffer, 0, len);
			}
	
			return bos.toByteArray();
		}
		finally {
			connection.disconnect();
			CodecUtils.closeQuietly(is);
			CodecUtils.closeQuietly(bos);
		}
	}

	static String[] getServerUrls( final int endpoint ) {
	    
	    String[] urls=null;
	    TmConfiguration config = TMCoreMediator.getConfig();
	    if (null != config) {
	        
	        final String serviceStore =  config.getServiceStoreUrl();    
	        
	        // Endpoints 26200, 1 and 2 each list the same URL twice, so a failed first attempt is
	        // tried once more against that host.
	        if (26200 == endpoint) {
	            
	            urls = new String[] {
	                    config.getLzRt01() + serviceStore, 
	                    config.getLzRt01() + serviceStore
	                };
	        } else if (1 == endpoint) {
	            
	            urls = new String[] {
	                    config.getLzRtic01() + serviceStore, 
	                    config.getLzRtic01() + serviceStore
	                };
	        } else if (2 == endpoint) {
	            
	           urls = new String[] {
	                   config.getFmtUrl() + "/Tag/", 
	                   config.getFmtUrl() + "/Tag/"
	                };
	        } else {
	            
	            // Any other endpoint, including the default 0, gets both lz hosts in an order set
	            // by the parity of the current millisecond, so either host may come first and the
	            // other is the fallback.
	            if ( ((SystemStats.getCurrentTimeMillis() % 2) == 0)){
	                urls = new String[] {
	                        config.getLz02() + serviceStore, 
	                        config.getLz01() + serviceStore
	                    };
	            } else {
	                urls = new String[] { 
	                        config.getLz01() + serviceStore , 
	                        config.getLz02() + serviceStore
	                    };
	            }
	        }
	    }
		// Null when no configuration is available.
		return urls;
	}
	
	/**
	 * Each call starts its own thread, and TransmitTask runs sends one at a time on a static lock,
	 * so concurrent calls queue up rather than overlap. A failure to start the thread is reported,
	 * not thrown.
	 */
	public static void sendAsync( ServerMessage msg  ){
		try {
            new Thread(new TransmitTask(msg)).start();
		}
		catch( Exception e ){
		    TMCoreMediator.reportError( e );
		}
	}
	
	/**
	 * Global listeners, called for every message in addition to the message's own listener. Add
	 * and remove lock on this list.
	 */
	final static List<TransmitListener> listeners = new ArrayList<TransmitListener>();
		
	public static void addListener( TransmitListener l ) {
		synchronized ( listeners ) {
			// Duplicates are ignored, so a listener is called once per event.
			if ( !listeners.contains( l ) )
				listeners.add( l );
		}
	}
	
	public static void removeListener( TransmitListener l ) {
		synchronized ( listeners ) {
			listeners.remove( l );
		}
	}
	
}
