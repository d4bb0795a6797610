/*
 * String resource IDs. These are plain int constants, so each must equal the ID the app's
 * resources carry for that string. A string ID passed to showMessage is resolved by
 * MessageRunnable, which either sets it on the message view or shows it as a toast.
 */
package de.talnofen.lib.bluetooth;

/**
 * String resource ids.
 */
public final class ResString {
    public static final int bt_device_search = 0x7f070002;
    public static final int bt_going_off = 0x7f070003;
    public static final int bt_search_title = 0x7f07000d;
    public static final int connected = 0x7f070006;
    public static final int connected_with = 0x7f070000;
    public static final int connecting = 0x7f070007;
    public static final int info = 0x7f070005;
    public static final int licence = 0x7f07000e;
    public static final int noDevice = 0x7f070009;
    public static final int options = 0x7f070004;
    public static final int please_activate_bt = 0x7f07000c;
    public static final int selectDevice = 0x7f070008;
    public static final int str_menu_bt_on_off = 0x7f07000b;
    public static final int str_menu_bt_refresh = 0x7f07000a;
    public static final int vibration_on_off = 0x7f070001;
}
