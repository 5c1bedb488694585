package com.dassault_systemes.i3dx.appsmodel.licenses;

/**
 * The last usage of a product by a user, as DSLS reports it.
 */
public class DSLSLicenseUsage {

    private final String trigram;
    private final String user;
    private final Long nbDaysSinceLastUsage;

    public DSLSLicenseUsage(String trigram, String user, Long nbDaysSinceLastUsage) {
        this.trigram = trigram;
        this.user = user;
        this.nbDaysSinceLastUsage = nbDaysSinceLastUsage;
    }

    public String getTrigram() {
        return trigram;
    }

    public String getUser() {
        return user;
    }

    public Long getNBDaysSinceLastUsage() {
        return nbDaysSinceLastUsage;
    }
}
