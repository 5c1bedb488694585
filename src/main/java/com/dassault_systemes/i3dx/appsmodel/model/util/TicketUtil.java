/*
 * Counts tickets whose name equals the tenant; each key's second part becomes the name and its
 * third the Type, and a third part that names no Type constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.Ticket;

import matrix.db.Context;

/**
 * Queries of the tickets.
 */
public class TicketUtil {

    public static int countOnTenant(Context context, String tenant) throws MQLException {
        return new Matrix(context).query("Ticket", key -> new Ticket(key[1], Ticket.Type.valueOf(key[2])), t -> t.getName().equals(tenant), null).size();
    }
}
