/*
 * Reads computing environments and their authorized-app relations through Matrix.query, rebuilding
 * each object from its key parts before the filter runs.
 */
package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.Application;
import com.dassault_systemes.i3dx.appsmodel.model.AuthorizedAppOn;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Queries of the computing environments.
 */
public class ComputingEnvironmentUtil {

    public static Set<ComputingEnvironment> fetchAllPlatforms(Matrix matrix) throws MQLException {
        // Keeps every environment that isPlatform accepts, so EMPs are skipped; select is null, so
        // all attributes come back.
        return matrix.query("ComputingEnvironment", key -> new ComputingEnvironment(key[1]), ComputingEnvironment::isPlatform, null);
    }

    public static List<AuthorizedAppOn> getAuthorizedAppOnRelations(Matrix matrix, ComputingEnvironment platform, String application, Set<String> attributes) throws MQLException {
        // Matches on the to attribute, which holds the platform's full key; a null application
        // accepts any app, otherwise the relation name must equal it exactly.
        return new ArrayList<>(matrix.query("AuthorizedAppOn", key -> new AuthorizedAppOn(new Application(key[1]), new ComputingEnvironment(key[2])),
                r -> platform.getKey().equals(r.getAttribute("to")) && (application == null || application.equals(r.getName())), attributes));
    }

    public static ComputingEnvironment instanceOFSCE(Matrix matrix, String name) throws MQLException {
        // fetch throws MQLException when no environment of that name is stored.
        ComputingEnvironment computingEnvironment = new ComputingEnvironment(name);
        matrix.fetch(computingEnvironment);
        return computingEnvironment;
    }
}
