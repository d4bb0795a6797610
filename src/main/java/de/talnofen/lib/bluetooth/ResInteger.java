/*
 * orientation: 0 follows the current display, 1 forces portrait, 2 forces landscape.
 */
package de.talnofen.lib.bluetooth;

public final class ResInteger 
{
	public static final int orientation = 0x7F050000;
}
