/*
 * Boolean resource IDs. onCreate reads splashScreen to decide whether to show the splash page.
 */
package de.talnofen.lib.bluetooth;

/**
 * Boolean resource ids.
 */
public final class ResBool 
{
	public static final int demo_mode = 0x7F060000;
	public static final int splashScreen = 0x7F060001;
}
