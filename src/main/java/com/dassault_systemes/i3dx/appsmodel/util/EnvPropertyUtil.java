/*
 * Stores deployment flags as global environment variables through Matrix.
 */
package com.dassault_systemes.i3dx.appsmodel.util;

import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;

/**
 * The deployment's global environment variables.
 */
public class EnvPropertyUtil {

    private static final String VPC = "VPC";
    private static final String CLUSTER_ID = "CLUSTER_ID";

    public static void setVPC(Matrix matrix, boolean vpc) {
        // Saved as true or false text, which isVPC parses back; an unset VPC reads as false.
        matrix.setGlobalEnv(VPC, String.valueOf(vpc));
    }

    public static boolean isVPC(Matrix matrix) {
        return Boolean.parseBoolean(matrix.getGlobalEnv(VPC));
    }

    public static void setClusterId(Matrix matrix, String clusterId) {
        // A null cluster id deletes the variable.
        matrix.setGlobalEnv(CLUSTER_ID, clusterId);
    }
}
