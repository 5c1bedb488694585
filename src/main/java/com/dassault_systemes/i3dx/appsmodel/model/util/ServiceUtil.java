/*
 * Finds services by the platform named in their Service CEnv attribute, optionally narrowed to one
 * type.
 */
package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Service;

import java.util.Collections;
import java.util.Set;

/**
 * Queries of the platforms' services; only the attributes asked for are fetched.
 */
public class ServiceUtil {

    public static Set<Service> fetchServices(Matrix matrix, Set<String> platforms, String type, Set<String> attributes) throws MQLException {
        // key[1] is the type and key[2] the platform; the type match ignores case, so drive finds
        // DRIVE, and a null type takes all.
        return matrix.query("Service", key -> new Service(new ComputingEnvironment(key[2]), key[1]),
                s -> platforms.contains(s.getComputingEnvironment()) && (type == null || type.equalsIgnoreCase(s.getName())), attributes);
    }

    public static Set<Service> fetchServices(Matrix matrix, Set<String> platforms, Set<String> attributes) throws MQLException {
        return fetchServices(matrix, platforms, null, attributes);
    }

    /**
     * Wraps the single platform name in a one-element set; a null attributes set returns every
     * attribute.
     */
    public static Set<Service> fetchAllServices(Matrix matrix, String platform, Set<String> attributes) throws MQLException {
        return fetchServices(matrix, Collections.singleton(platform), null, attributes);
    }
}
