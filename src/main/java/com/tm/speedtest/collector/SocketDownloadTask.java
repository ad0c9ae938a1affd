/*
 * Fetches one response from a host over a raw TCP socket. It sends the request text built by
 * UpnpRequests to the UPnP port, copies every byte up to end of stream into a buffer, and posts
 * the decoded text to the handler as message 99. stop() only clears the loop flag.
 */
package com.tm.speedtest.collector;

import android.os.Handler;

import com.tm.v.d.router.UpnpRequests;
import com.tm.util.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketDownloadTask
	extends SpeedTestTask
{
	private final Handler handler;
	private final String host;
	private boolean running = true;
	
	public SocketDownloadTask( Handler handler, String host )
	{
		this.handler = handler;
		this.host = host;
	}
	
	@Override
	public void run()
	{
        int port = UpnpRequests.getUpnpPort();
		String getRequest = UpnpRequests.getCommonLinkRequest(host);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Both the success path and the IOException path clear running, so at most one connection
		// is attempted. If stop() cleared the flag before run() started, the loop is skipped and
		// an empty string is posted.
		while( running )
		{
			Socket socket = new Socket();
			InputStream in = null;
			OutputStream out = null;
			try
			{
				// A read that waits longer than 1000 ms throws SocketTimeoutException, an
				// IOException, so the bytes already copied into baos are still posted.
				socket.setSoTimeout( 1000 );
				socket.connect( new InetSocketAddress( host, port ), 1000 );
				socket.setReceiveBufferSize( 8 * 1024 );
				socket.setKeepAlive( false );
				
				in = socket.getInputStream();
				out = socket.getOutputStream();
				
				out.write( getRequest.getBytes() );
				out.flush();
				
				int read;
				byte[] buffer = new byte[1024];
				read = in.read( buffer );
				while( read > 0 )
				{
					baos.write( buffer, 0, read );
					read = in.read( buffer );
				}
				running = false;
			}
			catch( IOException ignored )
			{
				running = false;
			}
			finally
			{
				CodecUtils.closeQuietly( in );
				CodecUtils.closeQuietly( out );
				if( socket != null )
				{
					try
					{
						socket.close();
					}
					catch( IOException ignored )
					{
					}
				}
			}
		}
		String strResponse = baos.toString();
		CodecUtils.closeQuietly( baos );
		
		handler.obtainMessage( 99, strResponse ).sendToTarget();
	}
	
	@Override
	public void stop()
	{
		running = false;
	}
}
