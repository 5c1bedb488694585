/*
 * Stores a role under UserRole|person|tenant:product, so tenant and product together form the
 * revision; for example product ABC for u1 on T1 is UserRole|u1|T1:ABC.
 */
package com.dassault_systemes.i3dx.appsmodel.repository;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;

/**
 * One product granted to one person on one tenant.
 */
public class UserRole extends BusinessObject {

    private final String product;
    private final String tenant;

    public UserRole(String product, String person, String tenant) {
        super("UserRole", person, tenant + ":" + product);
        this.product = product;
        this.tenant = tenant;
    }

    public String getProduct() {
        return product;
    }

    public String getTenant() {
        return tenant;
    }
}
