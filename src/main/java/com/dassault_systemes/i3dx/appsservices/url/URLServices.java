/*
 * Maps a platform's services to their URLs, keyed either by service name or, for older platforms,
 * by the upper-cased Service Name attribute. Both go through urls(), which fetches the services
 * once and can drop those without a URL.
 */
package com.dassault_systemes.i3dx.appsservices.url;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.Service;
import com.dassault_systemes.i3dx.appsmodel.model.util.ServiceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The URLs of a platform's services.
 */
public class URLServices {

    /**
     * Only these two attributes are fetched with each service.
     */
    private static final Set<String> ATTRIBUTES = Set.of("Service Name", "Service URL");

    /**
     * URLs by service type.
     */
    public static Map<String, String> getServiceURL(Matrix matrix, String platform, boolean onlyWithUrl) throws MQLException {
        return urls(matrix, platform, onlyWithUrl, Service::getName);
    }

    /**
     * URLs by service name, as older platforms name them.
     */
    public static Map<String, String> getServiceURLOLD(Matrix matrix, String platform, boolean onlyWithUrl) throws MQLException {
        // A Service Name of "3dpassport" gives the key "3DPASSPORT", the form callers look up.
        return urls(matrix, platform, onlyWithUrl, s -> s.getAttribute("Service Name").toUpperCase());
    }

    /**
     * Builds a new map per call; two services with the same key leave only the last one met.
     */
    private static Map<String, String> urls(Matrix matrix, String platform, boolean onlyWithUrl, Function<Service, String> key) throws MQLException {
        Map<String, String> urls = new HashMap<>();
        for (Service service : ServiceUtil.fetchAllServices(matrix, platform, ATTRIBUTES)) {
            // With onlyWithUrl false every service is kept, including those mapped to an empty
            // URL; with true, those are dropped.
            if (!onlyWithUrl || !service.getUrl().isEmpty()) {
                urls.put(key.apply(service), service.getUrl());
            }
        }
        return urls;
    }
}
