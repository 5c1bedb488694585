package com.dassault_systemes.i3dx.appsmodel.repository;

/**
 * The features kept in the global environment.
 */
public interface FeatureRepository {

    void savePassportSecretKey(String key);

    /**
     * After removal the tests read the kept key as an empty string.
     */
    void removePassportSecretKey();

    String getPassportSecretKey();
}
