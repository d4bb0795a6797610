/*
 * Layout resource IDs, grouped by resource type like the other Res classes.
 */
package de.talnofen.lib.bluetooth;

/**
 * Layout resource ids.
 */
public final class ResLayout {
    public static final int bluetoothsuche = 0x7f030000;
    public static final int info = 0x7f030003;
    public static final int options = 0x7f030004;
}
