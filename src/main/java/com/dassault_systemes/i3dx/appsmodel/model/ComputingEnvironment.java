/*
 * Holds a computing environment's attributes behind typed accessors, keyed
 * ComputingEnvironment|name| with an empty revision.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

/**
 * A computing environment: a tenant's platform, or an EMP.
 */
public class ComputingEnvironment extends BusinessObject {

    public static final String EMP = "EMP";

    public ComputingEnvironment(String name) {
        super("ComputingEnvironment", name, "");
    }

    public String getOTT() {
        return getAttribute("OTT");
    }

    public String getGeo() {
        return getAttribute("Geo");
    }

    public void setGeo(String geo) {
        setAttribute("Geo", geo);
    }

    public String getOnlineInstance() {
        return getAttribute("Online Instance");
    }

    public void setOnlineInstance(String onlineInstance) {
        setAttribute("Online Instance", onlineInstance);
    }

    public boolean isDSTenant() {
        // Only a value of true, in any case, counts; a missing attribute gives false.
        return Boolean.parseBoolean(getAttribute("DS Tenant"));
    }

    public boolean isPlatform() {
        // Anything whose Environment Type is not exactly EMP, including an unset one, counts as a
        // platform.
        return !EMP.equals(getAttribute("Environment Type"));
    }
}
