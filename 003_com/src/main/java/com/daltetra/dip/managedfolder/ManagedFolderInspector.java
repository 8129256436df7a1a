/*
 * Static helper that compares two managed folders by their connection names; the private
 * constructor throws, so it is never instantiated.
 */
package com.daltetra.dip.managedfolder;

import java.util.Objects;

public class ManagedFolderInspector {

    private ManagedFolderInspector() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Check if two managed folder have the same connection
     */
    public static boolean sameConnection(ManagedFolder mf1, ManagedFolder mf2) {
        // The same reference, including both null, gives true, and a single null gives false.
        // Missing params count as a null connection, so two folders with no connection match.
        if (mf1 == mf2)
            return true;
        if (mf1 == null || mf2 == null)
            return false;
        String connection1 = mf1.getParams() != null ? mf1.getParams().getConnection() : null;
        String connection2 = mf2.getParams() != null ? mf2.getParams().getConnection() : null;
        return Objects.equals(connection1, connection2);
    }

}
