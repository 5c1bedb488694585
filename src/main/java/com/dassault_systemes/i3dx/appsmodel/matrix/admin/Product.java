/*
 * A product is keyed by type "product", its trigram and an empty revision, and exists and delete
 * just hand this object to the matching Matrix calls.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix.admin;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;

/**
 * A kernel product, named by its trigram.
 */
public class Product extends BusinessObject {

    public Product(String name) {
        super("product", name, "");
    }

    public boolean exists(Matrix matrix) throws MQLException {
        return matrix.exists(this);
    }

    public void delete(Matrix matrix) throws MQLException {
        matrix.delete(this);
    }
}
