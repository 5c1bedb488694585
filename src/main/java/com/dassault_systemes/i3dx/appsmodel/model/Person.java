package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

/**
 * A user of one platform, keyed by login and platform.
 */
public class Person extends BusinessObject {

    public Person(String login, String platform) {
        super("Person", login, platform);
    }
}
