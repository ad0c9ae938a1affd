/*
 * Keeps a running sum and count of added values and returns their mean, for example 3.0 after
 * adding 2 and 4, or NaN before any value is added.
 */
package com.tm.util;

public class Average {
	
	private double sum = 0.0;
	private int num = 0;
	
	public void add(double value) {
		sum+=value;
		num++;
	}
	
	public double average() {
		return num > 0 ? sum/(1.0*num) : Double.NaN;  
	}
	
	public String toString() {
		final StringBuilder sb = new StringBuilder("Average{");
		sb.append("sum=").append(sum);
		sb.append(", count=").append(num);
		sb.append(", avg=").append(average());
		sb.append('}');
		return sb.toString();
	}
}
