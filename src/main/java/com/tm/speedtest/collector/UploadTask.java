/*
 * Runs one HTTP upload measurement. It opens a chunked streaming output connection to url, pushes
 * 1 KB slices of a random buffer while timing each write into the shared SampleBuffer, and then
 * drains the server response. Along the way it stamps monitor snapshots 0 to 4 with elapsed time
 * and the device TX byte counter, records the resolved IP and DNS servers into the caller's
 * collections, and maps the failing stage to a result code. Every pass ends in break or stop(), so
 * the outer loop runs once, and monitor.onTaskFinished is called last with the code, which is 0 on
 * success.
 */
package com.tm.speedtest.collector;

import android.net.TrafficStats;

import com.tm.netstate.SystemStats;
import com.talravan.measure.NetUtils;
import com.tm.util.CodecUtils;
import com.tm.util.DnsUtils;
import com.tm.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class UploadTask
	extends SpeedTestTask
{
	
	private final SpeedTestCollector monitor;
	private final SpeedTestCollector.SampleBuffer stats;
	private final String url;
	private final ArrayList<String> urls;
	private final List<TaskResult2> results;
	/**
	 * These are volatile so that a stop() call from another thread is seen by the write loop at
	 * its next check.
	 */
	private volatile boolean running = true;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private volatile HttpURLConnection connection = null;
	private Set<InetAddress> addresses;
	
	
	UploadTask( SpeedTestCollector monitor, SpeedTestCollector.SampleBuffer stats, String url,
		ArrayList<String> urls, Set<InetAddress> addresses, List<TaskResult2> results )
	{
		this.monitor = monitor;
		this.stats = stats;
		this.url = url;
		this.urls = urls;
		this.addresses = addresses;
		this.results = results;
	}
	
	
	@Override
	public void run()
	{
		Logger.logDebug( "RO.ULMultiTask", "run()" );
		int result = 0;
		String resultMessage = "";
		
		Thread currentThread = Thread.currentThread();
		// Holds 614,400 bytes of pseudo-random data seeded from the wall clock; the write loop
		// cycles through this one array instead of allocating per chunk.
		byte[] buffer = new byte[1024 * 60 * 10];
		new Random( SystemStats.getCurrentTimeMillis() ).nextBytes( buffer );
		
		while( (!currentThread.isInterrupted()) && running )
		{
			//	snapshot test start
			monitor.setSnapshot( 0, SystemStats.getElapsedRealtime(), TrafficStats
				.getTotalTxBytes() );
			
			//	get url object
			URL url_object;
			try
			{
				Logger.logDebug( "RO.ULMultiTask", "URL=" + url );
				url_object = new URL( url );
				
				//	snapshot url parsed
				monitor.setSnapshot( 1, SystemStats.getElapsedRealtime(), TrafficStats
					.getTotalTxBytes() );
			}
			catch( Exception e )
			{
				// The result code tells which stage failed: 501 parsing the URL, 502 opening or
				// connecting, 504 getting the output stream, 505 writing. addError also calls
				// stop(), and break then goes straight to onTaskFinished.
				result = 501;
				resultMessage = e.getMessage();
				addError( TaskResult2.ofException( result, e ) );
				Logger.reportException( "RO.ULMultiTask", e );
				break;
			}
			
			//	create connection for the test (before the measurement start)
			try
			{
				connection = (HttpURLConnection)url_object.openConnection();
				connection.setDoOutput( true );
				// A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the
				// body is streamed rather than buffered in memory before sending.
				connection.setChunkedStreamingMode( 0 );
				
				//	snapshot connection created
				monitor.setSnapshot( 2, SystemStats.getElapsedRealtime(), TrafficStats
					.getTotalTxBytes() );
				
				connection.connect();
				
				//	snapshot connected
				monitor.setSnapshot( 3, SystemStats.getElapsedRealtime(), TrafficStats
					.getTotalTxBytes() );
				
			}
			catch( Exception e )
			{
				result = 502;
				resultMessage = e.getMessage();
				addError( TaskResult2.ofException( result, e ) );
				Logger.reportException( "RO.ULMultiTask", e );
				break;
			}
			
			//	add url to list
			urls.add( NetUtils.resolveIp( url_object ) );
			
			addresses.addAll( DnsUtils.getDnsServers() );
			
			try
			{
				outputStream = connection.getOutputStream();
				
				//	snapshot output stream created
				monitor.setSnapshot( 4, SystemStats.getElapsedRealtime(), TrafficStats
					.getTotalTxBytes() );
				
			}
			catch( Exception e )
			{
				//	report error											
				result = 504;
				resultMessage = e.getMessage();
				addError( TaskResult2.ofException( result, e ) );
				Logger.reportException( "RO.ULMultiTask", e );
				break;
			}
			try
			{
				int pos = 0;
				int buffer_length = 1024;
				
				//	upload a single chunk for latency measurement
				long ua = SystemStats.getElapsedRealtime();
				outputStream.write( buffer, pos, buffer_length );
				long ub = SystemStats.getElapsedRealtime();
				
				stats.add( ua, ub, buffer_length );
				
				pos += buffer_length;
				
				long now;
				// Writes continue until stop(), an interrupt or monitor.isFinished(). Each write
				// is timed on its own, so stats receives one (start, end, 1024) record per slice.
				while( (!currentThread.isInterrupted()) && running )
				{
					now = SystemStats.getElapsedRealtime();
					outputStream.write( buffer, pos, buffer_length );
					ub = SystemStats.getElapsedRealtime();
					stats.add( now, ub, buffer_length );
					
					pos += buffer_length;
					
					// Wrap example: when pos reaches 613,376, pos + 1024 equals the buffer length,
					// so pos resets to 0. Slices therefore start at offsets 0 through 612,352.
					if( pos + buffer_length >= buffer.length )
					{
						pos = 0;
					}
					if( monitor.isFinished() )
					{
						break;
					}
				}
				
			}
			catch( Exception e )
			{
				result = 505;
				resultMessage = e.getMessage();
				addError( TaskResult2.ofException( result, e ) );
				Logger.reportException( "RO.ULMultiTask", e );
				break;
			}
			
			//	create input stream of connection
			try
			{
				// A non-200 status reads the error stream instead, so the response body is
				// consumed either way. The two snapshots around the drain bracket the time spent
				// waiting for it.
				if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
				{
					inputStream = connection.getErrorStream();
				}
				else
				{
					inputStream = connection.getInputStream();
				}
				byte[] buffer2 = new byte[10];
				
				monitor.addSnapshot( SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes() );
				
				// The body is discarded 10 bytes at a time; a null error stream skips the loop.
				while( null != inputStream && 0 < inputStream.read( buffer2 ) )
				{
				}
				
				//	add snapshot task finished
				monitor.addSnapshot( SystemStats.getElapsedRealtime(), TrafficStats.getTotalTxBytes() );
				
			}
			catch( Exception e )
			{
				// A failure while reading the response is only logged and leaves result unchanged.
				Logger.reportException( "RO.ULMultiTask", e );
			}
			
			// Ends the single pass: running is now false, so the outer loop exits.
			stop();
		}
		
		monitor.onTaskFinished( result, resultMessage );
		
	}
	
	@Override
	public void stop()
	{
		running = false;
		Logger.logDebug( "RO.ULMultiTask", "Interrupt()" );
		CodecUtils.closeQuietly( inputStream );
		CodecUtils.closeQuietly( outputStream );
		// Copied to a local so that a concurrent stop() setting the field to null cannot cause a
		// null dereference between the check and disconnect().
		HttpURLConnection current = connection;
		if( current != null )
		{
			Logger.logDebug( "RO.ULMultiTask", "Disconnect HttpURLConnection." );
			try
			{
				current.disconnect();
				connection = null;
			}
			catch( Exception e )
			{
				Logger.reportExceptionDetailed( "RO.ULMultiTask", e, "Could not disconnect." );
			}
		}
		Logger.logDebug( "RO.ULMultiTask", "Interrupt done." );
	}
	
	public void addError( TaskResult2 error )
	{
		// A null list or a null error only skips recording. stop() runs regardless, so every
		// reported error also ends the upload.
		if( results != null && error != null )
		{
			results.add( error );
		}
		stop();
	}
	
}
