package de.talnofen.lib.bluetooth;

/**
 * Resource root class.
 */
public final class ResourceRoot {}
