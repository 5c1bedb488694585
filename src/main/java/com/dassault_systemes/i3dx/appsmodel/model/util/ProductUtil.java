package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.licenses.License;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;

import java.util.Map;

import matrix.db.Context;

/**
 * Products of the platforms and of the kernel's persons.
 */
public class ProductUtil {

    private static final String PLATFORM_LICENSE = "IFW";

    public static String getPlatformLicenseFirstManager() {
        return PLATFORM_LICENSE;
    }

    /**
     * Removes the casual-hour entries of a product on a tenant from a kernel person.
     */
    public static void removeProduct(Matrix matrix, String user, String tenant, License license) {
        Context context = matrix.getContext();
        String key = "person|" + user + "|";
        Map<String, String> person = context.get(key);
        if (person == null) {
            return;
        }
        String prefix = "onlineinstance[" + tenant + "].casualhour[";
        person.entrySet().removeIf(e -> e.getKey().startsWith(prefix) && e.getValue().equals(license.getTrigram()));
        context.put(key, person);
    }
}
