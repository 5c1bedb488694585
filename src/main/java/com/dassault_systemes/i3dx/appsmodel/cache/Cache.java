package com.dassault_systemes.i3dx.appsmodel.cache;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.repository.CacheManager;

/**
 * The servers' caches: expiring one stamps the time on its CacheManager entry, so servers reload it.
 */
public enum Cache {
    spread;

    public void expire(Matrix matrix) throws MQLException {
        CacheManager cacheManager = new CacheManager(name());
        cacheManager.setValue(String.valueOf(System.currentTimeMillis()));
        matrix.create(cacheManager);
    }
}
