/*
 * Sends the statement's text to the kernel through Context.mql and wraps the whole reply in a
 * StringReader, so callers read it as a stream.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix;

import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;

import java.io.Reader;
import java.io.StringReader;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Runs MQL statements on the kernel.
 */
public class MQLCommand {

    public static Reader executeStreamed(Context context, MQLStatement statement) throws MatrixException {
        return new StringReader(context.mql(statement.toString()));
    }
}
