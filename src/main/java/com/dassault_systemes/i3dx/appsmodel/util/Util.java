/*
 * Holds stateless string helpers.
 */
package com.dassault_systemes.i3dx.appsmodel.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Small helpers.
 */
public class Util {

    public static Set<String> csvToSet(String csv) {
        // Trims each piece and drops empties and duplicates, keeping first order: " a, ,b,a" gives
        // a and b.
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
