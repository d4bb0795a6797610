/*
 * View and menu item IDs. onCreate finds the vibration checkbox and the version text by them, and
 * onOptionsItemSelected compares the chosen item with options, info and selectDevice.
 */
package de.talnofen.lib.bluetooth;

/**
 * View and menu item resource ids.
 */
public final class ResId {
    public static final int bt_connect = 0x7f0b0003;
    public static final int bt_reload = 0x7f0b0001;
    public static final int devicefound = 0x7f0b0004;
    public static final int info = 0x7f0b0016;
    public static final int infotext = 0x7f0b0018;
    public static final int linearLayout1 = 0x7f0b0000;
    public static final int menu_bt_on_off = 0x7f0b001e;
    public static final int menu_bt_refresh = 0x7f0b001d;
    /**
     * Selecting this item shows the second-to-last flipper page and hides the message area.
     */
    public static final int options = 0x7f0b001f;
    public static final int progressBar1 = 0x7f0b0002;
    public static final int selectDevice = 0x7f0b0020;
    public static final int textLicense = 0x7f0b001a;
    public static final int toggleVibrate = 0x7f0b001b;
    public static final int version_info = 0x7f0b0019;
}
