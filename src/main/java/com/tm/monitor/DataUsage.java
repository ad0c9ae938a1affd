/*
 * Adds up byte counts per network class and gives each class's share of the total as a percentage
 * passed through roundTwoDecimals, or -1 while the total is 0. UNKNOWN traffic is dropped before
 * the total is updated. Any other class without a bucket counts toward the total only.
 */
package com.tm.monitor;

import com.tm.network.NetworkTypes.NetworkClass;

public class DataUsage
{
  private long totalBytes = 0;
  
	private long bytes2g = 0; 
	private long bytes3g = 0;  
	private long bytes4g = 0;
	private long bytesWifi = 0;
	
	public DataUsage()
	{
	}
	
	public void addBytes(NetworkClass nc, long bytes) {
	  if(nc == NetworkClass.UNKNOWN) {
	    return;
	  }
	  totalBytes +=bytes;
		switch (nc) {
		case CLASS_2G:
			bytes2g += bytes;
			break;
		case CLASS_3G:
			bytes3g += bytes;
			break;
		case CLASS_4G:
			bytes4g += bytes;
			break;
		case CLASS_WIFI:
			bytesWifi += bytes;
			break;
		default:
			break;
		}
	}
	
	/**
	 * For example, 300 bytes of 2G out of a total of 1200 gives 300*100.0/1200 = 25.0.
	 */
	private double percentOf(double b) {
	  return (totalBytes>0)?MetricsQuery.roundTwoDecimals(b*100.0/totalBytes):-1;
	}

  public double get2gPercent() {
    return percentOf(bytes2g);
  }

  public double get3gPercent() {
    return percentOf(bytes3g);
  }

  public double get4gPercent() {
    return percentOf(bytes4g);
  }

  public double getWifiPercent() {
    return percentOf(bytesWifi);
  }
}
