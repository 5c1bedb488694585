/*
 * Carries an order agreement's identifier, which setAgreement writes to a platform's Agreement
 * attribute.
 */
package com.dassault_systemes.i3dx.appsmodel.model.bean;

/**
 * The agreement of an order.
 */
public class OrderAgreement {

    private final String id;

    public OrderAgreement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
