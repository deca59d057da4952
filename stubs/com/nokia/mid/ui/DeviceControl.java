package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device control, which no registry serves: a desktop has no
 * vibra motor, so this does nothing.
 */
public class DeviceControl
{
	public static void startVibra(int freq, long duration)
	{
	}
}
