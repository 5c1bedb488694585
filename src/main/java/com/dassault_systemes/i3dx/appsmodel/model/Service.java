/*
 * Stores a service under Service|type|platform and exposes its URL, credentials and owning
 * environment as attributes.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

/**
 * A service of a platform, keyed by its type and its platform.
 */
public class Service extends BusinessObject {

    public Service(ComputingEnvironment platform, String type) {
        // The constructor does not set Service CEnv; ServiceUtil filters on that attribute, so
        // setComputingEnvironment must be called before create for the service to be found.
        super("Service", type, platform.getName());
    }

    public String getUrl() {
        return getAttribute("Service URL");
    }

    public void setUrl(String url) {
        setAttribute("Service URL", url);
    }

    public String getCredentials() {
        return getAttribute("Service Credentials");
    }

    public void setCredentials(String credentials) {
        setAttribute("Service Credentials", credentials);
    }

    public String getComputingEnvironment() {
        return getAttribute("Service CEnv");
    }

    public void setComputingEnvironment(ComputingEnvironment computingEnvironment) {
        setAttribute("Service CEnv", computingEnvironment.getName());
    }
}
