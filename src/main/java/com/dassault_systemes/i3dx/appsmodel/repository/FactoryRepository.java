/*
 * Single shared entry point that builds a new repository object on each call, bound to the given
 * Matrix for the feature and user-role repositories.
 */
package com.dassault_systemes.i3dx.appsmodel.repository;

import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;

/**
 * Gives the repositories.
 */
public class FactoryRepository {

    /**
     * Created eagerly when the class loads; getInstance always returns this instance.
     */
    private static final FactoryRepository INSTANCE = new FactoryRepository();

    public static FactoryRepository getInstance() {
        return INSTANCE;
    }

    public FeatureRepository getFeatureRepository(Matrix matrix) {
        return new FeatureRepositoryImpl(matrix);
    }

    public CacheManagerRepository getCacheManagerRepository(Matrix matrix) {
        return new CacheManagerRepository();
    }

    public UserRoleRepository getUserRoleRepository(Matrix matrix) {
        return new UserRoleRepository(matrix);
    }
}
