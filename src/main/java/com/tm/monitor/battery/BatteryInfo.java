/*
 * Holds one battery sample with its timestamp, charge readings and power-management states, and
 * renders it in two text forms. Fields default to -1 or to an UNKNOWN state so that an empty or
 * partly filled sample is recognisable. toLogFormat writes the compact bi{...} record that
 * BatteryTracker uploads; toString writes a readable line for logs. Instances are only filled
 * through constructors and have no setters.
 */
package com.tm.monitor.battery;

import com.tm.util.DateUtils;

public class BatteryInfo
{
	private final String TAG = "RO.BatteryTrace";

	/**
	 * Stays -1 for samples built with the no-argument constructor, which BatteryTracker uses when
	 * no battery intent is available.
	 */
	private long time = -1;
	private int level = -1;
	/**
	 * 1 is the Android BatteryManager "unknown" value for both status and health, matching the
	 * fallbacks BatteryTracker passes to getIntExtra.
	 */
	private int status = 1;
	private int voltage = -1;
	private int temperature = -1;
	private String technology = "";
	private int health = 1;
	private int plugged = -1;
	private int scale = -1;
	/**
	 * BatteryTracker fills this with its samplingMode: 0 before the first refresh, 1 or 2
	 * afterwards.
	 */
	private int displayState = 0;
	private BatteryStates.DozeState dozeState = BatteryStates.DozeState.UNKNOWN;
	private BatteryStates.PowerSaveState powerSaveState = BatteryStates.PowerSaveState.UNKNOWN;
	private BatteryStates.OptimizationState optimizationState = BatteryStates.OptimizationState.UNKNOWN;
	
	/**
	 * Leaves every field at its default, including time -1 and the UNKNOWN states.
	 */
	public BatteryInfo()
	{
		super();
	}
	
	/**
	 * Delegates with technology "", health 1, plugged -1 and scale -1, i.e. the same defaults as
	 * the fields.
	 */
	public BatteryInfo(final long time, final int level, final int status, final int voltage, final int temperature, final int displayState , final BatteryStates.DozeState dozeState , final BatteryStates.PowerSaveState powerSaveState, final BatteryStates.OptimizationState optimizationState)
	{
		this(time, level, status, voltage, temperature, "", 1, -1, -1, displayState , dozeState , powerSaveState, optimizationState);
	}

	public BatteryInfo(final long time, final int level, final int status, final int voltage, final int temperature, final String technology, final int health, final int plugged, final int scale, final int displayState, final BatteryStates.DozeState dozeState, final BatteryStates.PowerSaveState powerSaveState, final BatteryStates.OptimizationState optimizationState)
	{
		super();
		this.time = time;
		this.level = level;
		this.status = status;
		this.voltage = voltage;
		this.temperature = temperature;
		this.technology = technology;
		this.health = health;
		this.plugged = plugged;
		this.scale = scale;
		this.displayState = displayState;
		this.dozeState = dozeState;
		this.powerSaveState = powerSaveState;
		this.optimizationState = optimizationState;
	}

	/**
	 * @return Get the collection timestamp
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * @return Battery's charging level or -1 if not defined
	 */
	public int getLevel()
	{
		return level;

	}

	/**
	 * @return Battery status according to Android API definition
	 */
	public int getStatus()
	{
		return status;

	}

	/**
	 * @return Battery voltage or -1 if not defined
	 */
	public int getVoltage()
	{
		return voltage;
	}

	/**
	 * @return Battery temperature or -1 if not defined
	 */
	public int getTemperature()
	{
		return temperature;

	}


	/**
	 * @return Power source the battery is plugged into or -1 if not defined
	 */
	public int getPlugged()
	{
		return plugged;

	}

	/**
	 * @return Max battery level or -1 if not defined
	 */
	public int getScale()
	{
		return scale;
	}

	public int getDisplayState(){ return this.displayState; }
	public BatteryStates.DozeState getDozeState() { return this.dozeState; }
	public BatteryStates.PowerSaveState getPowerSaveState() { return this.powerSaveState; }
	public BatteryStates.OptimizationState getOptimizationState() { return this.optimizationState; }

	/**
	 * Builds bi{t{...}lv{..}...opt{..}}; technology and scale are not written. For example, level
	 * 80, status 2 and active doze give ...lv{80}st{2}...doz{2}..., because the enums are written
	 * as their ints rather than their names.
	 */
	public String toLogFormat()
	{
		StringBuilder builder = new StringBuilder(128);

		builder.append("bi{");

		// Uses the offset time format, whereas toString uses formatDateTime.
		builder.append("t{").append(DateUtils.formatTimeWithOffset(time)).append("}");
		builder.append("lv{").append(level).append("}");
		builder.append("st{").append(status).append("}");
		builder.append("vo{").append(voltage).append("}");
		builder.append("tp{").append(temperature).append("}");
		builder.append("he{").append(health).append("}");
		builder.append("pl{").append(plugged).append("}");
		builder.append("dis{").append(displayState).append("}");
		// Each state is written through getValue: 0 unknown, 1 inactive, 2 active.
		builder.append("doz{").append(dozeState.getValue()).append("}");
		builder.append("psm{").append(powerSaveState.getValue()).append("}");
		builder.append("opt{").append(optimizationState.getValue()).append("}");

		builder.append("}");

		return builder.toString();
	}

	/**
	 * Unlike toLogFormat it includes technology and prints enum names instead of numbers; scale is
	 * left out here too.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(256);
		builder.append("t: ").append(DateUtils.formatDateTime(time)).append(" ");
		builder.append("level: ").append(level).append(" ");
		builder.append("status: ").append(status).append(" ");
		builder.append("voltage: ").append(voltage).append(" ");
		builder.append("temperature: ").append(temperature).append(" ");
		builder.append("technology: ").append(technology).append(" ");
		builder.append("health: ").append(health).append(" ");
		builder.append("plugged: ").append(plugged).append(" ");
		builder.append("displaystate: ").append(displayState).append(" ");
		builder.append("dozeMode: ").append(dozeState).append(" ");
		builder.append("powerSaveMode ").append(powerSaveState).append(" ");
		builder.append("batteryOptimization ").append(optimizationState).append(" ");
		return builder.toString();
	}
}
