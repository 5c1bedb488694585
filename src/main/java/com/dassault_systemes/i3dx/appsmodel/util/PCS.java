/*
 * Measures the time between successive laps, counting the first from construction, and logs them
 * in lap order.
 */
package com.dassault_systemes.i3dx.appsmodel.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance counters: the time spent up to each lap, logged at the end.
 */
public class PCS {

    private static final Logger logger = LoggerFactory.getLogger(PCS.class);

    private final String name;
    private final Map<String, Long> laps = new LinkedHashMap<>();
    private long last = System.currentTimeMillis();

    public PCS(String name) {
        this.name = name;
    }

    public PCS lap(String lap) {
        long now = System.currentTimeMillis();
        // Reusing a lap name replaces its time but keeps its first position; laps at 120 and 450
        // ms after start record 120 and 330.
        laps.put(lap, now - last);
        last = now;
        return this;
    }

    public void log() {
        logger.info("{} laps in ms: {}", name, laps);
    }
}
