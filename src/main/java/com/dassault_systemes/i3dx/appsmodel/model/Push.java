package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

/**
 * The push settings of a platform.
 */
public class Push extends BusinessObject {

    public Push(String name) {
        super("Push", name, "");
    }
}
