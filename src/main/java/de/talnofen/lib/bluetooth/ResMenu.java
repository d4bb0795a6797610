/*
 * Menu resource IDs. onCreateOptionsMenu inflates menu_handschalter into the action bar.
 */
package de.talnofen.lib.bluetooth;

/**
 * Menu resource ids.
 */
public final class ResMenu {
    public static final int menu_btsearch = 0x7f0a0000;
    public static final int menu_handschalter = 0x7f0a0001;
}
