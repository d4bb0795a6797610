package de.talnofen.lib.bluetooth;

/**
 * Array resource ids.
 */
public final class ResArray {
    // Looked up by id at runtime, so it must equal the packaged resource's id.
    public static final int bt_names = 0x7f040000;
}
