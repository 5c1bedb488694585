/*
 * Recognizes marketplace role codes and maps each to a type with a lowercase value name.
 */
package com.dassault_systemes.i3dx.config.configuration.service;

import java.util.Arrays;
import java.util.Set;

/**
 * The EMP (marketplace) roles of an order, each giving a computing environment of its own.
 */
public class MarketPlaceServiceConfig {

    public enum EMPType {
        /**
         * Each constant pairs the role code it matches with the value getValue() returns.
         */
        MAKE("MKM", "make"), PARTSUPPLY("MKP", "partsupply");

        private final String role;
        private final String value;

        EMPType(String role, String value) {
            this.role = role;
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Case-sensitive linear search: "MKP" gives PARTSUPPLY, while "mkp" or an unknown code gives
     * null.
     */
    public static EMPType getEMPType(String role) {
        return Arrays.stream(EMPType.values()).filter(e -> e.role.equals(role)).findFirst().orElse(null);
    }

    public static boolean isEMP(String role) {
        return getEMPType(role) != null;
    }

    /**
     * True if any role is a known code; an empty set gives false.
     */
    public static boolean hasEMPRoles(Set<String> roles) {
        return roles.stream().anyMatch(MarketPlaceServiceConfig::isEMP);
    }
}
