/*
 * Reads and writes feature switches and the passport key as named global environment variables
 * through Matrix, each a single string.
 */
package com.dassault_systemes.i3dx.appsmodel.repository.mql;

import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.repository.FeatureRepository;

/**
 * Features kept as global environment variables of the kernel.
 */
public class FeatureRepositoryImpl implements FeatureRepository {

    private static final String PASSPORT_SECRET_KEY = "PASSPORT_SECRET_KEY";
    private static final String PUSH_SGI = "PUSH_SGI";

    private final Matrix matrix;

    public FeatureRepositoryImpl(Matrix matrix) {
        this.matrix = matrix;
    }

    public static boolean isPushToSGIActivated(Matrix matrix) {
        // True only when PUSH_SGI holds true in any case; an unset variable reads as empty and so
        // gives false.
        return Boolean.parseBoolean(matrix.getGlobalEnv(PUSH_SGI));
    }

    @Override
    public void savePassportSecretKey(String key) {
        matrix.setGlobalEnv(PASSPORT_SECRET_KEY, key);
    }

    @Override
    public void removePassportSecretKey() {
        // Passing null makes setGlobalEnv delete the variable.
        matrix.setGlobalEnv(PASSPORT_SECRET_KEY, null);
    }

    @Override
    public String getPassportSecretKey() {
        // Returns an empty string when the key was never saved or was removed.
        return matrix.getGlobalEnv(PASSPORT_SECRET_KEY);
    }
}
