package com.dassault_systemes.i3dx.appsservices.util;

/**
 * URL helpers.
 */
public class URLUtil {

    /**
     * An empty url gives "/"; null throws NullPointerException.
     */
    public static String addSlashIfNeeded(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
