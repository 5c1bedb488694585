/*
 * Wraps a kernel Context and treats it as a map from a BusinessObject's key to its attribute map:
 * exists, fetch, create, update and delete each work on one key, and query scans every key. The
 * context must be set, through the constructor or authenticateAsDBAdmin, before the transaction
 * and data methods run. Global environment variables live as one more attribute map under a fixed
 * key, read and written whole.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the model's objects onto a kernel context.
 */
public class Matrix {

    private static final Logger logger = LoggerFactory.getLogger(Matrix.class);
    private static final String GLOBAL_ENV = "env|global|";

    private Context context;

    /**
     * Leaves the context null; authenticateAsDBAdmin must follow before use.
     */
    public Matrix() {
    }

    public Matrix(Context context) {
        this.context = context;
    }

    public void authenticateAsDBAdmin() throws MatrixException {
        context = new Context();
    }

    public Context getContext() {
        return context;
    }

    public void beginTransactionReadWrite() throws MatrixException {
        context.start();
    }

    public void commit() throws MatrixException {
        context.commit();
    }

    public boolean commitWithCheck() {
        try {
            context.commit();
            return true;
        } catch (MatrixException e) {
            logger.error("Commit failed: {}", e.getMessage());
            return false;
        }
    }

    public void abort() throws MatrixException {
        context.abort();
    }

    public boolean exists(BusinessObject object) throws MQLException {
        return context.get(object.getKey()) != null;
    }

    public void fetch(BusinessObject object) throws MQLException {
        Map<String, String> stored = context.get(object.getKey());
        if (stored == null) {
            throw new MQLException(object.getKey() + " does not exist");
        }
        // Stored values overwrite local ones of the same name; local attributes the store lacks
        // are kept.
        object.attributes.putAll(stored);
    }

    public boolean existsAndFetch(BusinessObject object) throws MQLException {
        if (!exists(object)) {
            return false;
        }
        fetch(object);
        return true;
    }

    public void create(BusinessObject object) throws MQLException {
        context.put(object.getKey(), object.attributes);
    }

    public void update(BusinessObject object) throws MQLException {
        Map<String, String> stored = context.get(object.getKey());
        if (stored == null) {
            throw new MQLException(object.getKey() + " does not exist");
        }
        // Merges the object's attributes over the stored map, so stored attributes the object does
        // not carry keep their values.
        stored.putAll(object.attributes);
        context.put(object.getKey(), stored);
    }

    public void delete(BusinessObject object) throws MQLException {
        context.remove(object.getKey());
    }

    /**
     * The objects of a type, made by factory from the parts of their key, that match where; with select, only
     * those attributes are copied.
     */
    public <T extends BusinessObject> Set<T> query(String type, Function<String[], T> factory, Predicate<T> where, Set<String> select) throws MQLException {
        // Results keep the context's key order, and duplicates by key collapse.
        Set<T> found = new LinkedHashSet<>();
        for (String key : context.keys()) {
            // The -1 limit keeps trailing empty parts: Application|X| splits into Application, X
            // and an empty revision, so key[2] exists for factories.
            String[] parts = key.split("\\|", -1);
            if (!parts[0].equals(type)) {
                continue;
            }
            T object = factory.apply(parts);
            // Each candidate is fetched in full before the filter runs, so where sees every stored
            // attribute even when select later trims them.
            fetch(object);
            if (where.test(object)) {
                if (select != null) {
                    // Attributes outside select are dropped from the returned object only; the
                    // stored map is not touched.
                    object.attributes.keySet().retainAll(select);
                }
                found.add(object);
            }
        }
        return found;
    }

    public String getGlobalEnv(String name) {
        Map<String, String> env = context.get(GLOBAL_ENV);
        // A missing map or a missing name both read as an empty string.
        return env == null ? "" : env.getOrDefault(name, "");
    }

    public void setGlobalEnv(String name, String value) {
        Map<String, String> env = context.get(GLOBAL_ENV);
        if (env == null) {
            env = new TreeMap<>();
        }
        // A null value deletes the variable instead of storing null.
        if (value == null) {
            env.remove(name);
        } else {
            env.put(name, value);
        }
        // The whole map is written back after each change.
        context.put(GLOBAL_ENV, env);
    }
}
