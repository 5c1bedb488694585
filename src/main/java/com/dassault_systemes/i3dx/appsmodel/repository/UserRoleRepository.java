/*
 * Builds, checks and finds UserRole objects through one Matrix.
 */
package com.dassault_systemes.i3dx.appsmodel.repository;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;

import java.util.Set;
import java.util.function.Predicate;

/**
 * The users' roles.
 */
public class UserRoleRepository {

    private final Matrix matrix;

    public UserRoleRepository(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * Creates the object in memory only; nothing is read or stored.
     */
    public UserRole getUserRole(String product, String person, String tenant) {
        return new UserRole(product, person, tenant);
    }

    public boolean exists(UserRole userRole) throws MQLException {
        return matrix.exists(userRole);
    }

    public Set<UserRole> find(Predicate<UserRole> where) throws MQLException {
        return matrix.query("UserRole", key -> {
            // Splits the revision at the first colon: T1:ABC gives tenant T1 and product ABC, so a
            // tenant name must not contain a colon.
            String[] tenantAndProduct = key[2].split(":", 2);
            return new UserRole(tenantAndProduct[1], key[1], tenantAndProduct[0]);
        }, where, null);
    }
}
