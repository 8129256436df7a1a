/*
 * Lists the three PCA output roles, each tied to the string name used in recipe descriptions.
 * PROJECTIONS is named "main", while the other two names match their constants in lower case.
 */
package com.daltetra.dip.recipes.eda;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum PCARecipeOutputRole {
    PROJECTIONS("main"), EIGENVECTORS("eigenvectors"), EIGENVALUES("eigenvalues");
    public final String name;

    PCARecipeOutputRole(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    /**
     * Matches on the string name, exactly and case-sensitively: from("main") returns PROJECTIONS,
     * while from("PROJECTIONS") and from(null) throw, listing "main, eigenvectors, eigenvalues".
     */
    public static PCARecipeOutputRole from(String name) {
        for (PCARecipeOutputRole role : PCARecipeOutputRole.values()) {
            if (role.name.equals(name)) {
                return role;
            }
        }
        String validNames = Arrays.stream(PCARecipeOutputRole.values()).map(r -> r.name).collect(Collectors.joining(", "));
        throw new IllegalArgumentException(String.format("Invalid PCA recipe output role name: %s. Valid options are: %s", name, validNames));
    }
}
