package com.peldeto.ixapp.settings;

/**
 * These are compile-time constants that javac inlines into callers, so changing one means
 * recompiling the code that reads it.
 */
public class ConfigurableFeatures {
    /**
     * enable announcement feature
     */
    public static final boolean PAGING_ENABLED = true;
    /**
     * enable picker that set network preferences
     */
    public static final boolean NETWORK_PREFERENCES_ENABLED = true;
    /**
     * enable proximity support
     */
    public static final boolean PROXIMITY_SUPPORT_ENABLED = true;

    /**
     * enable SIF
     */
    public static final boolean SIF_ENABLED = true;

    /**
     * enable wired headset
     */
    public static final boolean HEADSET_WIRED_ENABLED = true;
    /**
     * enable bluetooth headset
     */
    public static final boolean HEADSET_BLUETOOTH_ENABLED = true;

}
