package com.teltator.cleaner.values;

/**
 * The extras of one ACTION_BATTERY_CHANGED broadcast; temperature is in tenths of a degree
 * Celsius, as the system reports it.
 */
public class BatteryStatus {
	public int level;
	public int scale;
	public int plugged;
	public int health;
	public int status;
	public int temperature;
	public int voltage;
	public boolean present;
	public String technology;
	public long timestamp;

	public BatteryStatus() {
		super();
	}

}
