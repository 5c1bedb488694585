/*
 * Keys a ticket by name and type, Ticket|name|TYPE, so a name holds at most one ticket of each
 * type.
 */
package com.dassault_systemes.i3dx.appsmodel.model;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;
import com.dassault_systemes.i3dx.config.configuration.service.MarketPlaceServiceConfig;

/**
 * A ticket of a platform, one by type.
 */
public class Ticket extends BusinessObject {

    public enum Type {
        PLATFORM, MAKE, PARTSUPPLY;

        public static Type byRole(String role) {
            // Maps the role's EMP type to the ticket type of the same name; valueOf throws
            // IllegalArgumentException when no constant matches.
            return valueOf(MarketPlaceServiceConfig.getEMPType(role).name());
        }
    }

    public enum Status {
        NEW
    }

    public Ticket(String name, Type type) {
        super("Ticket", name, type.name());
    }

    public void setStatus(Status status) {
        setAttribute("Status", status.name());
    }

    public void setSequence(int sequence) {
        setAttribute("Sequence", String.valueOf(sequence));
    }
}
