package com.dassault_systemes.i3dx.config;

import java.util.Set;

/**
 * The Power'By V5 apps, authorized on every platform.
 */
public class PowerByV5Config {

    public static final Set<String> APPS = Set.of("PowerByV5_CATIA", "PowerByV5_ENOVIA");

    public static boolean isPowerBy(String application) {
        return APPS.contains(application);
    }
}
