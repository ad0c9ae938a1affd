/*
 * Empty type; each SpeedTestResult holds one instance in a final field.
 */
package com.tm.v.speedtest;

class ResultLock
{

	public ResultLock()
	{
		super();
	}
	
}
