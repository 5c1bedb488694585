package com.dassault_systemes.i3dx.appsmodel;

/**
 * Names shared by the apps management.
 */
public class AppsMngtConstants {

    public enum ServiceName {
        SPACE, DRIVE, EBOM, COMMENT, SWYM, MYSOLIDWORKS, MYSOLIDWORKSAPI
    }
}
