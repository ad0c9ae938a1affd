/*
 * Holds one APN setting (APN name, proxy and an integer type that defaults to 2) with equality and
 * hashing over all three fields. appendTo writes it into a shared StringBuilder as a numbered APN
 * record.
 */
package com.tm.util;

public class ApnConfig {
	
	private String apn = "";
	private String proxy = "";
	private int type = 2;
	
	@Override
	public int hashCode()
	{
		return ((17 + apn.hashCode()) * 31 + proxy.hashCode()) * 13 + type;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		else if (obj instanceof ApnConfig)
		{
			ApnConfig conf = (ApnConfig)obj;
			return apn.equals(conf.apn) && proxy.equals(conf.proxy) && type == conf.type;
		}
		
		return false;
	}

	public void setApn(String apn)
	{
		this.apn = apn;
	}

	public void setProxy(String proxy)
	{
		this.proxy = proxy;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	public void appendTo(StringBuilder b, int cnt)
	{
		b.append("APN").append(cnt).append("{");
		// Braces in the values become parentheses so a value cannot close the APN{...} record
		// early, and null values are written as empty.
		b.append(apn == null ? "" : apn.replace("{", "(").replace("}", ")"));
		b.append("|").append(proxy == null ? "" : proxy.replace("{", "(").replace("}", ")"));
		b.append("|").append(type);
		b.append("}");
	}
}
