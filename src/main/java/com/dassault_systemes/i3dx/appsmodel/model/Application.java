package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

/**
 * An app that can be authorized on platforms.
 */
public class Application extends BusinessObject {

    public Application(String name) {
        super("Application", name, "");
    }
}
