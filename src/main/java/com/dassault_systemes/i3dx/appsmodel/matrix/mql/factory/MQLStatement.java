package com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory;

/**
 * An MQL command built by MQLFactory.
 */
public class MQLStatement {

    private final String command;

    MQLStatement(String command) {
        this.command = command;
    }

    @Override
    public String toString() {
        return command;
    }
}
