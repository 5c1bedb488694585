package com.dassault_systemes.i3dx.appsmodel.licenses;

import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;

import java.util.Map;

/**
 * A product granted for a number of casual hours (0: a full license), with its prerequisite once hydrated.
 */
public class License {

    private final String trigram;
    private final int casualHour;
    private Product prerequisite;

    public License(String trigram, int casualHour) {
        this.trigram = trigram;
        this.casualHour = casualHour;
    }

    public String getTrigram() {
        return trigram;
    }

    public int getCasualHour() {
        return casualHour;
    }

    public Product getPrerequisite() {
        return prerequisite;
    }

    public void hydrate(Map<Product, Product> prerequisites) {
        prerequisite = prerequisites.get(new Product(trigram));
    }
}
