/*
 * Formats localized messages from a resource bundle chosen once by name and locale.
 */
package com.dassault_systemes.i3dx.appsservices.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The messages of a catalog, in a locale.
 */
public class NLSCatalog {

    private final ResourceBundle bundle;

    public NLSCatalog(String name, Locale locale) {
        // Uses the standard bundle lookup with locale fallback; no matching bundle throws
        // MissingResourceException.
        bundle = ResourceBundle.getBundle(name, locale);
    }

    public String getMessage(String key, String argument) {
        // The argument fills {0} in the pattern; a missing key throws MissingResourceException,
        // and single quotes in the pattern act as MessageFormat escapes.
        return MessageFormat.format(bundle.getString(key), argument);
    }
}
