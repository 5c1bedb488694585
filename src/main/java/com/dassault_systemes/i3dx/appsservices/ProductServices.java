/*
 * Grants a license's product to a person as a user role on a tenant, adding the prerequisite
 * product's role when the repository lacks it.
 */
package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.Person;
import com.dassault_systemes.i3dx.appsmodel.repository.FactoryRepository;
import com.dassault_systemes.i3dx.appsmodel.repository.UserRole;
import com.dassault_systemes.i3dx.appsmodel.repository.UserRoleRepository;

/**
 * Grants products to users.
 */
public class ProductServices {

    /**
     * Gives the person a role for the license's product, and for its prerequisite when the person lacks it.
     */
    public static void grantProduct(Matrix matrix, Person person, String tenant, License license) throws MQLException {
        UserRoleRepository repository = FactoryRepository.getInstance().getUserRoleRepository(matrix);
        UserRole role = repository.getUserRole(license.getTrigram(), person.getName(), tenant);
        // The license's casual hours are stored on the role as a string attribute, set before
        // creation so they are written with it.
        role.setAttribute("Casual Hour", String.valueOf(license.getCasualHour()));
        // The product role is created with no existence check, unlike the prerequisite below.
        matrix.create(role);
        // A license with no prerequisite stops after its own role.
        if (license.getPrerequisite() == null) {
            return;
        }
        // The prerequisite role is looked up by the prerequisite product's name, not by a trigram.
        UserRole prerequisite = repository.getUserRole(license.getPrerequisite().getName(), person.getName(), tenant);
        // Created only when absent, so a prerequisite the person already holds is left as it is.
        if (!repository.exists(prerequisite)) {
            matrix.create(prerequisite);
        }
    }
}
