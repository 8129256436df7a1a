package com.daltetra.dip.security.impersonation;

public class UserImpersonationUtils {

    // Get the name of the DSS user for impersonation purposes
    public static String getDSSUser() {
        // The JVM user.name property wins; USER is used only when that property is unset.
        return System.getProperty("user.name", System.getenv("USER"));
    }

}
