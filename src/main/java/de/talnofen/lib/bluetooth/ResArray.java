package de.talnofen.lib.bluetooth;

/**
 * Array resource ids.
 */
public final class ResArray {
    public static final int bt_names;
    static {
        // Looked up by id at runtime, so it must equal the packaged resource's id.
        bt_names = 0x7f040000;
    }
}
