/*
 * Reads and deletes UserRole records by tenant and product through the shared user-role
 * repository.
 */
package com.dassault_systemes.i3dx.appsmodel.util;

import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.repository.FactoryRepository;
import com.dassault_systemes.i3dx.appsmodel.repository.UserRole;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * The users' roles by environment and product.
 */
public class UserRoleUtil {

    public static EnvironmentProducts getProductsForEnvironment(Matrix matrix, Set<String> environments) throws MQLException {
        // Collects the distinct products held on any of the environments, in first-seen order,
        // each as a License with zero casual hours, that is a full license.
        return new EnvironmentProducts(FactoryRepository.getInstance().getUserRoleRepository(matrix)
                .find(r -> environments.contains(r.getTenant())).stream()
                .map(UserRole::getProduct).distinct().map(p -> new License(p, 0)).collect(Collectors.toList()));
    }

    public static void removeAllUsersFromProduct(Matrix matrix, String environment, License license) throws MQLException {
        for (UserRole userRole : FactoryRepository.getInstance().getUserRoleRepository(matrix)
                .find(r -> r.getTenant().equals(environment) && r.getProduct().equals(license.getTrigram()))) {
            // Deletes each role of the product on that environment; the persons themselves are
            // left.
            matrix.delete(userRole);
        }
    }
}
