package com.tm.v.query;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection details parcelable.
 */
public class ConnectionDetails implements Parcelable
{
	/**
	 * Numbers start at -1 and strings at empty, so a value never set can be told apart from a real
	 * 0.
	 */
	private String hostAddress = "";
	private int protocolVersion = -1;
	private int uploadBandwidth = -1;
	private int downloadBandwidth = -1;
	private int latency = -1;
	private int packetSize = -1;
	private int mtu = -1;
	private int ttl = -1;
	private String serverName = "";
	private String serverRegion = "";
	private String serverCountry = "";
	/**
	 * Starts as an empty list. withAddresses may replace it with null, which the parcel code
	 * carries across as null.
	 */
	private List<InetAddress> addresses = new ArrayList<InetAddress>(0);

	/**
	 * Set host address
	 *
	 * @param hostAddress Host address.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withHostAddress(String hostAddress)
	{
		this.hostAddress = hostAddress;
		return this;
	}

	/**
	 * Set protocol version.
	 *
	 * @param protocolVersion Protocol version.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withProtocolVersion(int protocolVersion)
	{
		this.protocolVersion = protocolVersion;
		return this;
	}

	/**
	 * Set upload bandwidth
	 *
	 * @param uploadBandwidth Upload bandwidth.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withUploadBandwidth(int uploadBandwidth)
	{
		this.uploadBandwidth = uploadBandwidth;
		return this;
	}

	/**
	 * Set download bandwidth
	 *
	 * @param downloadBandwidth Download bandwidth.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withDownloadBandwidth(int downloadBandwidth)
	{
		this.downloadBandwidth = downloadBandwidth;
		return this;
	}

	/**
	 * Set latency
	 *
	 * @param latency Latency.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withLatency(int latency)
	{
		this.latency = latency;
		return this;
	}

	/**
	 * Set packet size
	 *
	 * @param packetSize Packet size.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withPacketSize(int packetSize)
	{
		this.packetSize = packetSize;
		return this;
	}

	/**
	 * Set MTU size
	 *
	 * @param mtu MTU.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withMtu(int mtu)
	{
		this.mtu = mtu;
		return this;
	}
	
	/**
	 * Set Server name
	 *
	 * @param serverName String with server name.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withServerName(final String serverName)
	{
		this.serverName = serverName;
		return this;
	}
	
	/**
	 * Set Server country
	 *
	 * @param serverCountry String with server country
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withServerCountry(final String serverCountry)
	{
		this.serverCountry = serverCountry;
		return this;
	}

	/**
	 * Set addresses
	 *
	 * @param addresses List of resolved addresses.
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withAddresses(final List<InetAddress> addresses)
	{
		this.addresses = addresses;
		return this;
	}

	/**
	 * @return returns host address string
	 */
	public String getHostAddress()
	{
		return hostAddress;
	}

	/**
	 * @return returns protocol version
	 * @see ConnectionDetails#withProtocolVersion(int)
	 */
	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	/**
	 *
	 * @return returns download bandwidth
	 */
	public int getDownloadBandwidth()
	{
		return downloadBandwidth;
	}

	/**
	 *
	 * @return returns latency
	 */
	public int getLatency()
	{
		return latency;
	}

	/**
	 * @return returns Time To live property of the internet connection
	 */
	public int getTtl()
	{
		return ttl;
	}
	
	/**
	 *
	 * @return returns server name
	 */
	public String getServerName()
	{
		return serverName;
	}

	/**
	 *
	 * @return returns server country name
	 */
	public String getServerCountry()
	{
		return serverCountry;
	}

	/**
	 *
	 * @return List of {@link InetAddress}, may be null.
	 */
	public List<InetAddress> getAddresses()
	{
		return addresses;
	}

	/**
	 *
	 * @return returns upload bandwidth
	 */
	public int getUploadBandwidth()
	{
		return uploadBandwidth;
	}

	/**
	 *
	 * @return returns packet size
	 */
	public int getPacketSize()
	{
		return packetSize;
	}

	/**
	 *
	 * @return returns MTU size
	 */
	public int getMtu()
	{
		return mtu;
	}

	/**
	 * Set Time to live property of the internet connection
	 *
	 * @param ttl Time to live
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withTtl(final int ttl)
	{
		this.ttl = ttl;
		return this;
	}

	/**
	 * Set Server region name
	 *
	 * @param serverRegion String with server region
	 *
	 * @return Fluent builder instance.
	 */
	public ConnectionDetails withServerRegion(final String serverRegion)
	{
		this.serverRegion = serverRegion;
		return this;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field in one method without the other shifts every later value.
	 */
	private ConnectionDetails(Parcel in)
	{
		hostAddress = in.readString();
		protocolVersion = in.readInt();
		uploadBandwidth = in.readInt();
		downloadBandwidth = in.readInt();
		latency = in.readInt();
		packetSize = in.readInt();
		mtu = in.readInt();
		ttl = in.readInt();
		serverName = in.readString();
		serverRegion = in.readString();
		serverCountry = in.readString();
		// A leading byte tells a null list (0) from a present one (1), so an empty list comes back
		// empty rather than null.
		if (in.readByte() == 0x01)
		{
			addresses = new ArrayList<InetAddress>();
			in.readList(addresses, InetAddress.class.getClassLoader());
		} else
		{
			addresses = null;
		}
	}

	@Override
	public int describeContents()
	{
		// Returns 0 because no file descriptors are written.
		return 0;
	}
	
	public ConnectionDetails(){};

	/**
	 * A string set to null is written as null and read back as null, not as the empty default.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(hostAddress);
		dest.writeInt(protocolVersion);
		dest.writeInt(uploadBandwidth);
		dest.writeInt(downloadBandwidth);
		dest.writeInt(latency);
		dest.writeInt(packetSize);
		dest.writeInt(mtu);
		dest.writeInt(ttl);
		dest.writeString(serverName);
		dest.writeString(serverRegion);
		dest.writeString(serverCountry);
		if (addresses == null)
		{
			dest.writeByte((byte) 0x00);
		} else
		{
			dest.writeByte((byte) 0x01);
			dest.writeList(addresses);
		}
	}

	/**
	 * Parcelable requires a public static field with exactly this name; renaming it breaks
	 * unparceling.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static final Creator<ConnectionDetails> CREATOR = new Creator<ConnectionDetails>()
	{

		@Override
		public ConnectionDetails createFromParcel(Parcel source)
		{
			return new ConnectionDetails(source);
		}

		@Override
		public ConnectionDetails[] newArray(int size)
		{
			return new ConnectionDetails[size];
		}
	};
}
