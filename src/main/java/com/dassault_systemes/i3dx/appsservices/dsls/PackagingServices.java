/*
 * Reads packaging.properties from the classpath once per instance, each key a product and its
 * value that product's prerequisite. prerequisite() turns the entries into a
 * product-to-prerequisite map, and platformProducts() lists every key.
 */
package com.dassault_systemes.i3dx.appsservices.dsls;

import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The packaging of the products (packaging.properties): each product with its prerequisite.
 */
public class PackagingServices {

    /**
     * Filled once by the constructor and only read afterwards.
     */
    private final Properties packaging = new Properties();

    public PackagingServices() {
        // A missing resource gives a null stream, which Properties.load rejects with
        // NullPointerException; read errors are rethrown unchecked.
        try (InputStream in = PackagingServices.class.getResourceAsStream("/packaging.properties")) {
            packaging.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds a new map on each call; keys whose value is empty are left out, so "A=B" with "C="
     * gives only A→B.
     */
    public Map<Product, Product> prerequisite() {
        Map<Product, Product> prerequisites = new HashMap<>();
        for (String product : packaging.stringPropertyNames()) {
            String prerequisite = packaging.getProperty(product, "");
            if (!prerequisite.isEmpty()) {
                prerequisites.put(new Product(product), new Product(prerequisite));
            }
        }
        return prerequisites;
    }

    public Map<Product, Product> prerequisite(Matrix matrix, ComputingEnvironment platform) {
        return prerequisite();
    }

    /**
     * Includes products with no prerequisite; Properties returns this key set unmodifiable.
     */
    public Set<String> platformProducts() {
        return packaging.stringPropertyNames();
    }
}
