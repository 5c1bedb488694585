/*
 * Hands out a new CacheManager for a name without reading anything stored.
 */
package com.dassault_systemes.i3dx.appsmodel.repository;

/**
 * The CacheManager entries.
 */
public class CacheManagerRepository {

    public CacheManager getCacheManager(String name) {
        return new CacheManager(name);
    }
}
