package com.dassault_systemes.i3dx.appsmodel.util;

import com.dassault_systemes.i3dx.appsmodel.licenses.License;

import java.util.List;

/**
 * The products that users hold on a set of environments.
 */
public class EnvironmentProducts {

    private final List<License> licenses;

    public EnvironmentProducts(List<License> licenses) {
        this.licenses = licenses;
    }

    public List<License> getLicenses() {
        return licenses;
    }
}
