/*
 * Gives each stored object an identity made of type, name and revision joined by '|', and a string
 * map of attributes that Matrix fills and saves directly through the package-private field.
 * Equality and hashing use only that key, so two instances with different attributes but the same
 * key are equal.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An object of the database, keyed by type, name and revision, holding its attributes.
 */
public abstract class BusinessObject {

    private final String type;
    private final String name;
    private final String revision;
    final Map<String, String> attributes = new HashMap<>();

    protected BusinessObject(String type, String name, String revision) {
        this.type = type;
        this.name = name;
        this.revision = revision;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return type + "|" + name + "|" + revision;
    }

    public String getAttribute(String attribute) {
        // A missing attribute reads as an empty string, never null.
        return attributes.getOrDefault(attribute, "");
    }

    public void setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BusinessObject && getKey().equals(((BusinessObject) o).getKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getKey());
    }

    @Override
    public String toString() {
        return getKey();
    }
}
