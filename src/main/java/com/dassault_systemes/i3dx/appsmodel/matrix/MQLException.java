package com.dassault_systemes.i3dx.appsmodel.matrix;

/**
 * A failed data call of the model.
 */
public class MQLException extends Exception {

    /**
     * Keeps only the message; no cause exception is attached.
     */
    public MQLException(String message) {
        super(message);
    }
}
