/*
 * Keeps one value in the Value attribute of a CacheManager object with an empty revision;
 * Cache.expire stores a millisecond time there.
 */
package com.dassault_systemes.i3dx.appsmodel.repository;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

/**
 * A named value kept for the servers.
 */
public class CacheManager extends BusinessObject {

    public CacheManager(String name) {
        super("CacheManager", name, "");
    }

    public String getValue() {
        return getAttribute("Value");
    }

    public void setValue(String value) {
        setAttribute("Value", value);
    }
}
