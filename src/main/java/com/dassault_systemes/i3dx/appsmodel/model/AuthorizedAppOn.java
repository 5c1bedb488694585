/*
 * Links an application to a platform under the key AuthorizedAppOn|app|platform, keeping both full
 * keys in the from and to attributes.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

/**
 * The relationship that authorizes an app on a platform.
 */
public class AuthorizedAppOn extends BusinessObject {

    public AuthorizedAppOn(Application application, ComputingEnvironment platform) {
        super("AuthorizedAppOn", application.getName(), platform.getName());
        setAttribute("from", application.getKey());
        setAttribute("to", platform.getKey());
    }

    /**
     * Returns a new Application holding only the name, with no attributes fetched.
     */
    public Application getApplication() {
        return new Application(getName());
    }
}
